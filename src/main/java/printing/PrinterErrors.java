/*
 * Turns ePOS2 printer exceptions and status snapshots into display text built from string
 * resources. getErrorMessage names the exception's error code through errorCodeName.
 * getPrinterStatus collects every matching fault message, and getPaperStatus collects the
 * paper-near-end and battery-level messages. Both status methods join their messages with no
 * separator and return an empty string when nothing matches.
 */
package printing;

import android.content.Context;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.rallalin.ireap.R;

public abstract class PrinterErrors {
  /**
   * Maps the listed codes to their constant names; any other code, such as 42, comes back as its
   * decimal text "42".
   */
  private static String errorCodeName(int errorCode) {
    switch (errorCode) {
      case 1:
        return "ERR_PARAM";
      case 2:
        return "ERR_CONNECT";
      case 3:
        return "ERR_TIMEOUT";
      case 4:
        return "ERR_MEMORY";
      case 5:
        return "ERR_ILLEGAL";
      case 6:
        return "ERR_PROCESSING";
      case 7:
        return "ERR_NOT_FOUND";
      case 8:
        return "ERR_IN_USE";
      case 9:
        return "ERR_TYPE_INVALID";
      case 10:
        return "ERR_DISCONNECT";
      case 11:
        return "ERR_ALREADY_OPENED";
      case 12:
        return "ERR_ALREADY_USED";
      case 13:
        return "ERR_BOX_COUNT_OVER";
      case 14:
        return "ERR_BOX_CLIENT_OVER";
      case 15:
        return "ERR_UNSUPPORTED";
      case 255:
        return "ERR_FAILURE";
    }
    return String.format("%d", errorCode);
  }

  /**
   * For an Epos2Exception, builds four lines: the method-error message, the tab-indented code
   * name, the troubleshooting message and the tab-indented method name. Any other exception falls
   * back to its toString.
   */
  public static String getErrorMessage(Exception e, String method, Context activity) {
    if (e instanceof Epos2Exception) {
      return String.format("%s\n\t%s\n%s\n\t%s", activity.getString(R.string.methodErrMsg), errorCodeName(((Epos2Exception) e).getErrorStatus()), activity.getString(R.string.troubleShootErrMsg), method);
    }
    return e.toString();
  }

  /**
   * Each field is checked independently, so several messages can accumulate in check order. status
   * must not be null here, unlike getPaperStatus, which returns an empty string for null.
   */
  public static String getPrinterStatus(PrinterStatusInfo status, Context activity) {
    String msg = "";
    if (status.getOnline() == 0) {
      msg += activity.getString(R.string.handlingmsg_offline);
    }
    if (status.getConnection() == 0) {
      msg += activity.getString(R.string.handlingmsg_noResponse);
    }
    if (status.getCoverOpen() == 1) {
      msg += activity.getString(R.string.handlingmsg_coverOpen);
    }
    if (status.getPaper() == 2) {
      msg += activity.getString(R.string.handlingmsg_receiptEnd);
    }
    if ((status.getPaperFeed() == 1) || (status.getPanelSwitch() == 1)) {
      msg += activity.getString(R.string.handlingmsg_panelSwitch);
    }
    // Error status 1 or 2 adds two messages and 3 adds one; 4 adds messages chosen by the
    // auto-recover error value (0 to 3); other values add none.
    if ((status.getErrorStatus() == 1) || (status.getErrorStatus() == 2)) {
      msg += activity.getString(R.string.handlingmsg_mechanicalError);
      msg += activity.getString(R.string.handlingmsg_noRecovery);
    }
    if (status.getErrorStatus() == 3) {
      msg += activity.getString(R.string.handlingmsg_autocutterError);
    }
    if (status.getErrorStatus() == 4) {
      if (status.getAutoRecoverError() == 0) {
        msg += activity.getString(R.string.handlingmsg_unrecoverError);
        msg += activity.getString(R.string.handlingmsg_headTemp);
      }
      if (status.getAutoRecoverError() == 1) {
        msg += activity.getString(R.string.handlingmsg_unrecoverError);
        msg += activity.getString(R.string.handlingmsg_voltage);
      }
      if (status.getAutoRecoverError() == 2) {
        msg += activity.getString(R.string.handlingmsg_unrecoverError);
        msg += activity.getString(R.string.handlingmsg_head);
      }
      if (status.getAutoRecoverError() == 3) {
        msg += activity.getString(R.string.handlingmsg_Overheat);
      }
    }
    // Only a battery level of exactly 0 adds the low-battery message.
    if (status.getBatteryLevel() == 0) {
      msg += activity.getString(R.string.handlingmsg_lowBattery);
    }
    return msg;
  }

  /**
   * A null status gives an empty string. Otherwise a paper value of 1 and a battery level of 1
   * each add their own message.
   */
  public static String getPaperStatus(PrinterStatusInfo status, Context activity) {
    String msg = "";
    if (status == null) {
      return msg;
    }
    if (status.getPaper() == 1) {
      msg += activity.getString(R.string.handlingmsg_paperNearEnd);
    }
    if (status.getBatteryLevel() == 1) {
      msg += activity.getString(R.string.handlingmsg_highBattery);
    }
    return msg;
  }
}
