/*
 * Keeps one printer link at a time, over a Bluetooth RFCOMM socket, a TCP socket or a USB
 * connection, and sends it command bytes and encoded text. A connect method opens the link,
 * records it in connectionType and, for Bluetooth and TCP, starts a ConnectedThread that reads
 * replies into recvBuffer. printText and lineFeed assemble a packet and pass it to writeBytes,
 * which splits it into chunks for the current link. A TCP link is closed after each job but
 * connectionType stays set, so reconnect can reopen it with the saved host and port. With msgType
 * 2 the reader hands framed replies to parseReply, which fills bufferA to bufferC.
 */
package printer.bxl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import charset.Cp437Charset;
import charset.Cp737Charset;
import charset.Cp775Charset;
import charset.Cp850Charset;
import charset.Cp852Charset;
import charset.Cp855Charset;
import charset.Cp857Charset;
import charset.Cp860Charset;
import charset.Cp862Charset;
import charset.Cp863Charset;
import charset.Cp864Charset;
import charset.Cp865Charset;
import charset.Cp866Charset;
import charset.Windows1251Charset;
import charset.Windows1252Charset;
import charset.Windows1253Charset;
import charset.Windows1254Charset;
import charset.Windows1255Charset;
import charset.Windows1256Charset;
import charset.Windows1257Charset;
import charset.Windows1258Charset;

/**
 * Public methods return 0 on success and a numeric code otherwise. writeBytes, the connect
 * methods, getStatus and reconnect are synchronized on the instance. printText,
 * printTextInCharset, lineFeed, connectUsb and disconnect are not, so they can run at the same
 * time as one of those on another thread.
 */
public class BxlService
{
  private BluetoothAdapter btAdapter;
  private BluetoothDevice btDevice;
  /**
   * ConnectThread writes this field and the polling loop in connectBluetooth reads it. A non-null
   * value once that thread has ended is what counts as a successful Bluetooth connection.
   */
  private BluetoothSocket btSocket;
  /**
   * inStream and outStream are set by the ConnectedThread constructors and closed and nulled by
   * ConnectedThread.cancel. Writes use outStream on the caller's thread while the reader blocks on
   * inStream.
   */
  private InputStream inStream;
  private OutputStream outStream;
  /**
   * For Bluetooth this thread is started to open the socket. connectWifi only constructs it,
   * because its TCP constructor opens the socket itself.
   */
  private ConnectThread connectThread;
  private ConnectedThread connectedThread;
  private Socket wifiSocket;
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * Cleared by any failed write, read, stream setup or close. The print methods call reconnect
   * when it is false.
   */
  private boolean connected;
  /**
   * Reassembly buffer for replies: three full 1024-byte reads plus two bytes fit before the reader
   * resets its fill position. The same array is also handed to UsbConnection.
   */
  private byte[] recvBuffer;
  /**
   * Each read takes at most 1024 bytes into this array before they are appended to recvBuffer.
   */
  private byte[] readChunk;
  /**
   * Chunk size writeBytes uses for every deviceType other than 2, with a 20 ms pause after each
   * chunk.
   */
  private byte[] sendBufferLarge;
  /**
   * Chunk size writeBytes uses when deviceType is 2, with a 60 ms pause after each full chunk.
   */
  private byte[] sendBufferSmall;
  /**
   * wifiHost and wifiPort are stored only after connectWifi succeeds, and reconnect reuses them.
   */
  private String wifiHost;
  private int wifiPort;
  /**
   * Starts at 600. Only the value 604 changes behaviour: the print paths then set msgType to 2, so
   * replies are parsed as framed messages.
   */
  private int modelCode;
  /**
   * pageCode and internationalSet supply the third bytes of the ESC t and ESC R commands in
   * buildStyleCommand. Only their low 8 bits are sent.
   */
  private int pageCode;
  private int internationalSet;
  private boolean debugEnabled;
  // 0 = none, 1 = Bluetooth, 2 = WiFi, 3 = USB
  private int connectionType;
  /**
   * Set to 2 only for one Build.MODEL value, otherwise 1. In writeBytes, 2 selects 256-byte chunks
   * with 60 ms pauses instead of 4096-byte chunks with 20 ms pauses.
   */
  private int deviceType;
  /**
   * Any non-zero value makes lineFeed and printTextInCharset return that value at once without
   * sending anything.
   */
  private int printerStatus;
  /**
   * bufferA, bufferB and bufferC each hold up to 200 bytes of a field taken from a reply by
   * parseReply. hasDataA to hasDataC are 1 only for buffers filled by the latest accepted reply.
   */
  private byte[] bufferA;
  private byte[] bufferB;
  private byte[] bufferC;
  private int hasDataA;
  private int hasDataB;
  private int hasDataC;
  /**
   * Static, so it is shared by every instance and by every reader thread. It is set true before
   * each write and when the reader completes a counted reply, and false when a model-604 path
   * selects msgType 2. The reader only logs it and gathers bytes either way.
   */
  static boolean discardReceived = true;
  private byte[] extraBuffer;
  private byte[] extraBuffer2;
  private int extraLength;
  private int extraLength2;
  private byte[] txBuffer;
  private int txLength;
  private int txPosition;
  private ByteBuffer byteBuffer;
  /**
   * Delay in milliseconds that getStatus passes to disconnect before the link is torn down.
   */
  private int sleepMs;
  /**
   * The reader loop checks this only between reads. Teardown paths set it, and it must be cleared
   * before a new ConnectedThread starts, or that reader leaves its loop at once.
   */
  private boolean stopRequested;
  private int pendingCount;
  private static final byte[] statusRequestA = { 16, 4, 2 };

  private static final byte[] statusRequestB = { 16, 4, 4 };

  private static final byte[] commandG = { 29, 73, 98 };

  private static final byte[] commandH = { 27, 77, 66 };

  private static final byte[] commandI = { 27, 77, 99 };

  private static final byte[] commandJ = { 31, 83, 18 };

  private static final byte[] commandK = { 31, 83, 17 };

  private static final byte[] commandL = { 31, 83, 23 };

  private static final byte[] commandM = { 27, 77, 73 };

  private static final byte[] carriageReturn = { 13 };
  private static final byte[] lineFeed = { 10 };
  private static final byte[] formFeed = { 12 };
  private static final byte[] terminator = { 3, 13, 10 };
  private static final byte[] commandR = { 31, 83, 21 };

  private static final byte[] escAlignLeft = { 27, 97, 0 };
  private static final byte[] escAlignCenter = { 27, 97, 1 };
  private static final byte[] escAlignRight = { 27, 97, 2 };
  private static final byte[] reverseOn = { 29, 66, 1 };
  private static final byte[] reverseOff = { 29, 66, 0 };
  /**
   * Unlike the other command arrays these two are not final. buildSizeCommand and
   * buildStyleCommand overwrite the third byte of each before copying it out, and the change is
   * seen by all instances.
   */
  private static byte[] escSizeGs = { 29, 33, 0 };
  private static byte[] escPrintMode = { 27, 33, 0 };
  private static final byte[] barcodeHriA = { 8, 76, 76 };
  private static final byte[] barcodeHriB = { 8, 76, 82 };
  private static final byte[] barcodeHriC = { 8, 76, 65 };
  private UsbManager usbManager;
  private Activity activity;
  private Handler handler;
  private UsbConnection usbPrinter;
  private int usbDeviceId;
  private final boolean flagV;
  private final boolean flagW;
  private final boolean flagX;
  private int recvLength;
  /**
   * Chooses when the reader treats the gathered bytes as a complete reply. 0 means after any byte,
   * 1 after 4, 2 after a framed reply ending 3, 13, 10, 3 after 5, and 11 after 11 (then it
   * switches to 1). Any other value never completes, so bytes accumulate until the overflow reset.
   */
  private int msgType;
  private int mode;
  /**
   * When true, buildHeaderPacket writes nothing and returns 0, so packets carry no header.
   */
  private boolean bypass;
  private StatusHolder statusHolder;
  private boolean closePending;
  private String defaultCharset;

  /**
   * Only allocates buffers and chooses deviceType and defaultCharset. No link exists until
   * connectBluetooth, connectWifi or connectUsb is called.
   */
  public BxlService()
  {
    this.btAdapter = null;

    this.btDevice = null;

    this.btSocket = null;

    this.inStream = null;

    this.outStream = null;

    this.connectThread = null;

    this.connectedThread = null;

    this.wifiSocket = null;

    this.connected = false;

    this.recvBuffer = new byte[3074];

    this.readChunk = new byte[1024];

    this.sendBufferLarge = new byte[4096];

    this.sendBufferSmall = new byte[256];

    this.wifiHost = new String();
    this.wifiPort = 0;

    this.modelCode = 600;

    this.pageCode = 0;

    this.internationalSet = 0;

    this.debugEnabled = true;

    this.connectionType = 0;
    this.deviceType = 1;
    this.printerStatus = 0;
    this.bufferA = new byte[200];
    this.bufferB = new byte[200];
    this.bufferC = new byte[200];
    this.hasDataA = 0;
    this.hasDataB = 0;
    this.hasDataC = 0;

    this.extraBuffer = null;
    this.extraBuffer2 = null;
    this.extraLength = 0;
    this.extraLength2 = 0;
    this.txBuffer = null;
    this.txLength = 0;
    this.txPosition = 0;

    this.byteBuffer = null;

    this.sleepMs = 3000;
    this.stopRequested = false;
    this.pendingCount = 0;

    this.flagV = false;

    this.flagW = false;

    this.flagX = false;

    this.mode = 0;
    this.statusHolder = new StatusHolder();

    this.closePending = false;

    DebugLog.Logger.log("BXLSERVICE", "ON Contructor_BxlService");

    String model = Build.MODEL;

    if ("HTC Desire".equals(model))
    {
      this.deviceType = 2;

      DebugLog.Logger.log("BXLSERVICE", model + " " + "HTC Desire".equals(model));
    }
    else
    {
      this.deviceType = 1;

      DebugLog.Logger.log("BXLSERVICE", model + " " + "HTC Desire".equals(model));
    }

    // Fixed from the default locale at construction. Later locale changes do not affect printText,
    // which always uses this value.
    this.defaultCharset = detectCharset();
  }

  /**
   * Blocks the caller for up to time milliseconds by waiting on the Runtime object's monitor. An
   * interrupt only ends the wait early and is swallowed, so the thread's interrupt status is lost.
   */
  private static void pause(int time)
  {
    Runtime runtime = Runtime.getRuntime();
    synchronized (runtime) {
      try {
        runtime.wait(time);
      } catch (InterruptedException iex) {
      }
    }
  }

  /**
   * dstCommand must hold at least 3 bytes. 0, 1 and 2 copy the left, center and right commands.
   * Any other value returns 201 and leaves dstCommand unchanged.
   */
  private int buildAlignCommand(int alignMode, byte[] dstCommand)
  {
    switch (alignMode) {
    case 0:
      for (int i = 0; i < escAlignLeft.length; i++) {
        dstCommand[i] = escAlignLeft[i];
      }

      break;
    case 1:
      for (int i = 0; i < escAlignCenter.length; i++) {
        dstCommand[i] = escAlignCenter[i];
      }

      break;
    case 2:
      for (int i = 0; i < escAlignRight.length; i++) {
        dstCommand[i] = escAlignRight[i];
      }

      break;
    default:
      return 201;
    }

    return 0;
  }

  // Builds 14 bytes: two zero bytes, ESC ! n, GS B n, ESC t (code page), ESC R (international set)
  private int buildStyleCommand(int attribute, byte[] buffer)
  {
    int bufPos = 0;
    // A freshly allocated array is all zeros, so copying it fills buffer[0] and buffer[1] with
    // zeros.
    byte[] styleCmd = new byte[2];
    if ((attribute < 0) || (15 < attribute)) {
      return 201;
    }
    for (int i = 0; i < styleCmd.length; i++) {
      buffer[i] = styleCmd[i];
    }

    bufPos += styleCmd.length;
    // Bit 0 maps to 0x01, bit 1 to 0x08, and bit 2 to 0x80 of ESC ! n. Bit 3 chooses GS B 1 over
    // GS B 0. For example, attribute 13 gives ESC ! 0x81 and GS B 1.
    byte tmp = 0;
    byte reverseLength;
    if ((attribute & 0x1) == 1)
      tmp = (byte)(tmp | 0x1);
    if ((attribute & 0x2) == 2)
      tmp = (byte)(tmp | 0x8);
    if ((attribute & 0x4) == 4) {
      tmp = (byte)(tmp | 0x80);
    }
    // escPrintMode is static and its third byte is overwritten on every call, which affects all
    // instances.
    escPrintMode[2] = tmp;
    // Offset 2 here equals bufPos, because the zero prefix before it is always 2 bytes long.
    for (int k = 0; k < escPrintMode.length; k++) {
      buffer[(2 + k)] = escPrintMode[k];
    }

    bufPos += escPrintMode.length;

    if ((attribute & 0x8) == 8) {
      for (int k = 0; k < reverseOn.length; k++) {
        buffer[(bufPos + k)] = reverseOn[k];
      }

      reverseLength = (byte)reverseOn.length;
    } else {
      for (int k = 0; k < reverseOff.length; k++) {
        buffer[(bufPos + k)] = reverseOff[k];
      }

      reverseLength = (byte)reverseOff.length;
    }

    bufPos += reverseLength;

    // The code page and international-set commands come from instance fields, so every styled
    // block re-sends the values currently set on this instance.
    byte[] codePageSelect = new byte[3];
    codePageSelect[0] = 27;
    codePageSelect[1] = 116;

    codePageSelect[2] = (byte)(this.pageCode & 0xFF);
    byte[] chrSelect = new byte[3];
    chrSelect[0] = 27;
    chrSelect[1] = 82;

    chrSelect[2] = (byte)(this.internationalSet & 0xFF);

    for (int k = 0; k < codePageSelect.length; k++) {
      buffer[(bufPos + k)] = codePageSelect[k];
    }

    bufPos += codePageSelect.length;
    for (int k = 0; k < chrSelect.length; k++) {
      buffer[(bufPos + k)] = chrSelect[k];
    }
    return 0;
  }

  // Accepts width 0-7 combined with height 0-7 in the high nibble (GS ! n)
  private int buildSizeCommand(int size, byte[] buffer)
  {
    // Example: 17 (0x11) passes and writes 29, 33, 17 into buffer. 8 and 120 fail with 201 and
    // leave buffer untouched. buffer needs room for 3 bytes.
    if (((size >= 0) && (size <= 7)) || ((16 <= size) && (size <= 23)) || ((32 <= size) && (size <= 39))
        || ((48 <= size) && (size <= 55)) || ((64 <= size) && (size <= 71)) || ((80 <= size) && (size <= 87))
        || ((96 <= size) && (size <= 103)) || ((112 <= size) && (size <= 119)))
    {
      byte tmp = (byte)(size & 0xFF);
      escSizeGs[2] = tmp;
      for (int i = 0; i < escSizeGs.length; i++) {
        buffer[i] = escSizeGs[i];
      }
      return 0;
    }
    return 201;
  }

  /**
   * Clears all three field buffers and their flags first, so a rejected frame leaves them empty. A
   * frame is accepted only if byte 0 is 2, byte 1 is 65 to 70, byte 2 is 49 and the last three
   * bytes are 3, 13, 10.
   */
  private void parseReply(byte[] source, int length)
  {
    int k;
    for (k = 0; k < this.bufferA.length; k++) {
      this.bufferA[k] = 0;
    }
    this.hasDataA = 0;
    for (k = 0; k < this.bufferB.length; k++) {
      this.bufferB[k] = 0;
    }
    this.hasDataB = 0;
    for (k = 0; k < bufferC.length; k++) {
      bufferC[k] = 0;
    }
    this.hasDataC = 0;
    if ((length < 3) || (source[0] != 2))
      return;
    byte typeCode = source[1];
    if ((65 > typeCode) || (typeCode > 70))
      return;
    byte idRequested = source[2];
    if (idRequested != 49)
      return;
    // This first value is replaced in every branch that accepts the frame.
    int dataCount = length - 3;
    byte registeredEndOfString = source[(length - 3)];
    if ((registeredEndOfString != terminator[0]) || (source[(length - 2)] != terminator[1]) || (source[(length - 1)] != terminator[2]))
    {
      return;
    }
    // Types 65, 66 and 68 carry one field starting at offset 5. length - 8 leaves out the five
    // leading bytes and the 3-byte terminator. Example: a 20-byte frame copies 12 bytes, indices 5
    // to 16.
    if (typeCode <= 65) {
      dataCount = length - 8;
      copyField(source, 5, this.bufferA, dataCount);
      this.hasDataA = 1;
    } else if (typeCode <= 66) {
      dataCount = length - 8;
      copyField(source, 5, this.bufferB, dataCount);
      this.hasDataB = 1;
    } else if (typeCode <= 67) {
      // Field one runs from offset 6 up to the first 0x1C, field two from after it up to the
      // terminator. Example: length 20 with the separator at 10 gives 4 bytes (6 to 9), then start
      // 11 and 20 - 3 - 11 = 6 bytes. With no separator both counts stay 0, so nothing is copied
      // but both flags are still set.
      int tmpLength = 0;
      int start = 0;
      dataCount = 0;

      // fields are separated by 0x1C
      for (k = 6; k < length; k++) {
        if (source[k] == 28) {
          tmpLength = k - 6;
          start = k + 1;
          dataCount = length - 3 - start;
          break;
        }
      }

      copyField(source, 6, this.bufferA, tmpLength);
      this.hasDataA = 1;
      copyField(source, start, this.bufferB, dataCount);
      this.hasDataB = 1;
    } else if (typeCode <= 68) {
      dataCount = length - 8;
      copyField(source, 5, bufferC, dataCount);
      this.hasDataC = 1;
    } else if (typeCode <= 69) {
      int tmpLength = 0;
      int start = 0;
      dataCount = 0;
      for (k = 6; k < length; k++) {
        if (source[k] == 28) {
          tmpLength = k - 6;
          start = k + 1;
          dataCount = length - 3 - start;
          break;
        }
      }

      copyField(source, 6, this.bufferB, tmpLength);
      this.hasDataB = 1;
      copyField(source, start, bufferC, dataCount);
      this.hasDataC = 1;
    } else if (typeCode <= 70) {
      // Splits three fields at two 0x1C bytes. The second search starts just after the first
      // separator, or at index 0 when there is none. The third field runs from after the second
      // separator to the terminator.
      int tmpLength = 0;
      int start = 0;
      for (k = 6; k < length; k++) {
        if (source[k] == 28) {
          tmpLength = k - 6;
          start = k + 1;
          break;
        }
      }

      int tmpLength2 = 0;
      int start2 = 0;
      dataCount = 0;
      for (k = start; k < length; k++) {
        if (source[k] == 28) {
          tmpLength2 = k - start;
          start2 = k + 1;
          dataCount = length - 3 - start2;
          break;
        }
      }

      try
      {
        copyField(source, 6, this.bufferA, tmpLength);
        this.hasDataA = 1;
        copyField(source, start, this.bufferB, tmpLength2);
        this.hasDataB = 1;
        copyField(source, start2, bufferC, dataCount);
        this.hasDataC = 1;
      }
      catch (ArrayIndexOutOfBoundsException ex) {
        DebugLog.Logger.log("BXLSERVICE", ex.toString());
        this.hasDataA = 0;
        this.hasDataB = 0;
        this.hasDataC = 0;
      }
    }
  }

  /**
   * Copies count bytes, clamped to the target's size and to the bytes left in source after start.
   * A zero or negative result copies nothing. Example: count 250 into a 200-byte buffer copies
   * 200. Target bytes past the copy keep their earlier values, which parseReply has already
   * zeroed.
   */
  private static void copyField(byte[] source, int start, byte[] target, int count)
  {
    int n = Math.min(count, target.length);
    n = Math.min(n, source.length - start);
    for (int k = 0; k < n; k++) {
      target[k] = source[(start + k)];
    }
  }

  /**
   * Posts one message to handler for each condition found in the first three status bytes, each
   * carrying activity as its object, so one status can post several messages. Returns true if any
   * was posted. byteBuffer needs at least three bytes.
   */
  static boolean sendStatusMessages(byte[] byteBuffer, Handler handler, Activity activity)
  {
    boolean ret = false;
    try
    {
      if ((byteBuffer[0] & 0x4) == 4) {
        handler.sendMessage(Message.obtain(handler, 608, activity));
        ret = true;
      }
      // This test compares the whole first byte with 16 rather than one bit, so it holds only when
      // no other bit of that byte is set.
      if (byteBuffer[0] == 16) {
        handler.sendMessage(Message.obtain(handler, 607, activity));
        ret = true;
      }
      if ((byteBuffer[0] & 0x20) == 32) {
        handler.sendMessage(Message.obtain(handler, 601, activity));
        ret = true;
      }
      if ((byteBuffer[1] & 0x4) == 4) {
        handler.sendMessage(Message.obtain(handler, 609, activity));
        ret = true;
      }
      if ((byteBuffer[1] & 0x8) == 8) {
        handler.sendMessage(Message.obtain(handler, 610, activity));
        ret = true;
      }
      if ((byteBuffer[1] & 0x20) == 32) {
        handler.sendMessage(Message.obtain(handler, 606, activity));
        ret = true;
      }
      // The two tests on the third byte each need both bits of a pair set: 0x3 for the first and
      // 0xC for the second.
      if ((byteBuffer[2] & 0x3) == 3) {
        handler.sendMessage(Message.obtain(handler, 611, activity));
        ret = true;
      }
      if ((byteBuffer[2] & 0xC) == 12) {
        handler.sendMessage(Message.obtain(handler, 612, activity));
        ret = true;
      }
    }
    catch (NullPointerException ex)
    {
      // A null buffer or handler lands here and is reported as true, the same result as when a
      // message was posted.
      ret = true;
      DebugLog.Logger.log("BXLSERVICE", "transmitLastStatusBack: " + ex.toString());
    }
    return ret;
  }

  // Writes a randomized header that precedes the print data; returns its length
  private int buildHeaderPacket(byte[] buffer)
  {
    // With bypass set the header is empty, and printTextInCharset then starts the packet with the
    // style bytes.
    if (this.bypass) {
      return 0;
    }
    byte[] escFont = { 27, 33, 16 };
    byte[] escAlign = { 27, 97, 2 };
    byte[] gsSize = { 29, 33, 16 };
    byte[] gsCut = { 29, 86, 66 };
    byte[] fsImage = { 28, 113, 1 };
    byte[] masterIndex = { 66, 73, 88, 79, 76, 79, 78, 80, 82, 73, 78, 84, 69, 82, 68, 82, 73, 86, 69, 82,
        83, 82, 80, 6, 51, 53, 48, 80, 108, 117 };

    int seed;
    // Retries until seed is between 81 and 99. randomInRange(0, 300) gives 0 to 300, and % 100
    // maps that to 0 to 99.
    do {
      seed = randomInRange(0, 300) % 100;
    } while ((seed < 81) || (seed >= 100));

    while (true)
    {
      // divisor must be 1 to 29 and must leave a non-zero remainder of seed, otherwise a new
      // divisor is drawn while seed stays.
      int divisor = randomInRange(0, 300) % 30;
      if ((divisor <= 0) || (divisor >= 30))
        continue;
      int remainder = seed % divisor;
      if (remainder == 0)
        continue;

      // Example: seed 85 and divisor 7 give remainder 1, variant 1, sum 1 and totalLength 19.
      // remainder is always 1 to 28, so sum lies between 1 and 8 and totalLength between 12 and
      // 19.
      int variant = remainder % 5;
      int sum = remainder / 5 + variant;
      int totalLength = sum < 10 ? 20 - sum : sum;

      // The first six bytes carry seed and divisor, so the rest of the header is determined by
      // these two values.
      byte[] preamble = { 27, 29, (byte)(seed & 0xFF), 28, 122, (byte)(divisor & 0xFF) };
      int pos = 0;
      for (int offA = 0; offA < preamble.length; offA++) {
        buffer[pos++] = preamble[offA];
      }

      int sourceIndex = 0;
      // Copies the first variant + 2 bytes of masterIndex. sourceIndex keeps counting so the later
      // fill continues from the next table byte.
      for (int offB = 0; offB < variant + 2; offB++) {
        buffer[pos++] = masterIndex[sourceIndex++];
      }

      byte[] inserted;
      // variant is 0 to 4 and picks which 3-byte command is placed inside the table run. 0 falls
      // to the default.
      switch (variant)
      {
      case 1:
        inserted = escAlign;
        break;
      case 2:
        inserted = gsSize;
        break;
      case 3:
        inserted = gsCut;
        break;
      case 4:
        inserted = fsImage;
        break;
      default:
        inserted = escFont;
      }
      for (int offC = 0; offC < 3; offC++) {
        buffer[pos++] = inserted[offC];
      }

      // The fill stops once count reaches totalLength, so totalLength - 3 table bytes are used in
      // all, at most 16 of the 30. The returned length is totalLength + 6, 18 to 25 bytes, which
      // fits the 128-byte header array. In the example: 6 + 3 + 3 + 13 = 25.
      for (int count = sourceIndex + 3; count < totalLength; count++) {
        buffer[pos++] = masterIndex[sourceIndex++];
      }

      return pos;
    }
  }

  /**
   * A new Random is created per call, and nextInt(32767) gives 0 to 32766. The result is that
   * value modulo (max - min + 1), plus min, so (0, 300) yields 0 to 300.
   */
  private int randomInRange(int min, int max)
  {
    Random rand = new Random();
    int result = rand.nextInt(32767);
    if (result < 0) {
      result *= -1;
    }
    return result % (max - min + 1) + min;
  }

  /**
   * Maps the default locale's language, and for Chinese its country, to a charset name. Korean,
   * Japanese, Chinese and Thai each get a multi-byte or national name; anything else gets Cp437.
   * Apart from Cp437, these names are not in printTextInCharset's list, so they go through
   * String.getBytes(String).
   */
  public String detectCharset()
  {
    String charSet = "Cp437";

    Locale locale = Locale.getDefault();
    String lang = locale.getLanguage();
    String country = locale.getCountry();
    DebugLog.Logger.log("BXLSERVICE", "Current language :" + lang + ", country :" + country);
    if (lang.equals(new Locale("ko", "", "").getLanguage())) {
      charSet = "EUC_KR";
    } else if (lang.equals(new Locale("ja", "", "").getLanguage())) {
      charSet = "EUC_JP";
    } else if (lang.equals(new Locale("zh", "", "").getLanguage())) {
      if (country.equals("CN"))
        charSet = "EUC_CN";
      else {
        charSet = "BIG5";
      }

    }
    else if (lang.equals(new Locale("th", "", "").getLanguage()))
    {
      charSet = "ISO-8859-11";
    } else {
      charSet = "Cp437";
    }
    return charSet;
  }

  /**
   * On USB, success means usbPrinter.write returned exactly out.length. Otherwise the USB link is
   * closed and dropped, 402 is returned, and the next USB use needs reconnect. On Bluetooth and
   * TCP the data is written in fixed-size chunks through connectedThread. The method is
   * synchronized, so chunks from two callers cannot interleave.
   */
  public synchronized int writeBytes(byte[] out)
  {
    int ret = 0;

    if (this.connectionType == 3) {
      ret = this.usbPrinter.write(out);
      if (ret == out.length) {
        ret = 0;
      } else {
        ret = 402;
        this.usbPrinter.close();
        this.usbPrinter = null;
      }

    }
    else
    {
      DebugLog.Logger.log("BXLSERVICE", "write out.length " + out.length);
      // deviceType 2 path. An array no longer than 256 bytes goes in one write. Longer ones go as
      // full 256-byte chunks and then one partial chunk, with a 60 ms pause after each.
      if (this.deviceType == 2)
      {
        int numPackets = out.length / this.sendBufferSmall.length;
        int remainderOfPackages = out.length % this.sendBufferSmall.length;
        if (out.length <= this.sendBufferSmall.length)
        {
          DebugLog.Logger.log("BXLSERVICE", "write(outSize<=PackagectsendBuffer1Size)");
          ret = this.connectedThread.write(out);
          SystemClock.sleep(50L);
          return ret;
        }
        else
        {
          DebugLog.Logger.log("BXLSERVICE", "write(outSize>PackagectsendBuffer1Size)");
          for (int wp = 0; wp < numPackets; wp++)
          {
            // The chunk array is reused for every chunk. This only works because
            // connectedThread.write writes and flushes synchronously before the next fill.
            for (int i = 0; i < this.sendBufferSmall.length; i++) {
              this.sendBufferSmall[i] = out[(wp * this.sendBufferSmall.length + i)];
            }
            DebugLog.Logger.log("BXLSERVICE", "write(outSize<=PackagectsendBuffer1Size) :" + wp + " " + numPackets);
            ret = this.connectedThread.write(this.sendBufferSmall);
            if (ret != 0)
              return ret;
            SystemClock.sleep(60L);
          }

          // The tail is copied into a new array of exactly the remaining length, so no bytes left
          // over from the last full chunk are sent.
          if (remainderOfPackages != 0)
          {
            byte[] sendBufferRemaining = new byte[remainderOfPackages];

            DebugLog.Logger.log("BXLSERVICE", "write(outSize<=PackagectsendBuffer1Size) :" + remainderOfPackages);
            for (int zp = 0; zp < remainderOfPackages; zp++) {
              sendBufferRemaining[zp] = out[(numPackets * this.sendBufferSmall.length + zp)];
            }
            DebugLog.Logger.log("BXLSERVICE", "remind : " + remainderOfPackages + " write(RemainderOfPackage1):" + remainderOfPackages);
            // The status of this final partial write becomes the return value. A failed full chunk
            // has already returned its error.
            ret = this.connectedThread.write(sendBufferRemaining);
            SystemClock.sleep(60L);
          }
        }
      }
      else
      {
        // Example: 10000 bytes give two full 4096-byte chunks and a 1808-byte tail. An array of up
        // to 4096 bytes, including an empty one, is written in one call.
        int numPackets = out.length / this.sendBufferLarge.length;
        int remainderOfPackages = out.length % this.sendBufferLarge.length;
        if (out.length <= this.sendBufferLarge.length)
        {
          DebugLog.Logger.log("BXLSERVICE", "write(outSize<=PackagectsendBufferSize):" + out.length);
          ret = this.connectedThread.write(out);
          SystemClock.sleep(20L);
          return ret;
        }
        else {
          for (int wp = 0; wp < numPackets; wp++) {
            for (int i = 0; i < this.sendBufferLarge.length; i++) {
              this.sendBufferLarge[i] = out[(wp * this.sendBufferLarge.length + i)];
            }
            ret = this.connectedThread.write(this.sendBufferLarge);

            DebugLog.Logger.log("BXLSERVICE", "write(outSize>PackagectsendBufferSize):" + this.sendBufferLarge.length);
            if (ret != 0)
              return ret;
            SystemClock.sleep(20L);
          }

          if (remainderOfPackages != 0)
          {
            byte[] sendBufferRemaining = new byte[remainderOfPackages];
            for (int zp = 0; zp < remainderOfPackages; zp++) {
              sendBufferRemaining[zp] = out[(numPackets * this.sendBufferLarge.length + zp)];
            }
            ret = this.connectedThread.write(sendBufferRemaining);
            DebugLog.Logger.log("BXLSERVICE", "remind : " + remainderOfPackages + " write(RemainderOfPackage):" + remainderOfPackages);
            SystemClock.sleep(20L);
          }
        }
      }

      if (this.debugEnabled) {
        DebugLog.Logger.log("BXLSERVICE", "write out.length  " + out.length + "ended..................");
      }
    }
    return ret;
  }

  /**
   * Refuses with 401 while a TCP link is open. Otherwise closes any previous threads and needs an
   * enabled default adapter. Only the first bonded device whose address starts with one of the
   * listed prefixes is tried: every outcome for that device returns, and no bonded match gives
   * 401.
   */
  public synchronized int connectBluetooth()
  {
    DebugLog.setContext(null, 4);

    DebugLog.Logger.log("BXLSERVICE", "Bluetooth connect");
    if (this.connectionType == 2) {
      DebugLog.Logger.log("BXLSERVICE", "fail : Opened Connection of the WiFi_TCP ");
      return 401;
    }

    // Previous links are closed first. Setting stopRequested and sleeping 100 ms gives the old
    // reader a chance to leave its loop before its streams are closed.
    if (this.connectThread != null) {
      this.connectThread.cancel();
      this.connectThread = null;
    }
    if (this.connectedThread != null) {
      this.connectedThread.interrupt();
      this.stopRequested = true;
      SystemClock.sleep(100L);
      this.connectedThread.cancel();
      this.connectedThread = null;
    }

    this.btAdapter = BluetoothAdapter.getDefaultAdapter();

    if (this.btAdapter == null)
    {
      DebugLog.Logger.log("BXLSERVICE", "Device does not support Bluetooth");

      this.connectionType = 0;
      return 401;
    }

    if (!this.btAdapter.isEnabled())
    {
      DebugLog.Logger.log("BXLSERVICE", "Bluetooth is disable...trun on bluetooth.");

      this.connectionType = 0;
      return 401;
    }

    Set<BluetoothDevice> pairedDevices = this.btAdapter.getBondedDevices();
    if (pairedDevices.size() > 0) {
      for (BluetoothDevice device : pairedDevices)
      {
        // only devices with these address prefixes are treated as printers
        if ((!device.getAddress().startsWith("00:06")) && (!device.getAddress().startsWith("00:19")) && (!device.getAddress().startsWith("74:F0")))
        {
          continue;
        }
        DebugLog.Logger.log("BXLSERVICE", "Bluetooth ConnectThread new ConnectThread(device)...");
        this.connectThread = new ConnectThread(device);
        this.connectThread.setDaemon(true);
        this.connectThread.start();

        // Polls every 10 ms, up to 499 times, about 5 seconds. Success needs both a finished
        // thread and a non-null btSocket, because ConnectThread nulls the socket when its connect
        // fails.
        for (int attempt = 1; attempt < 500; attempt++) {
          SystemClock.sleep(10L);
          if ((!this.connectThread.isAlive()) && (this.btSocket != null)) {
            DebugLog.Logger.log("BXLSERVICE", "Bluetooth connect success");

            // recvLength and stopRequested are reset before the reader starts. A stale
            // stopRequested of true would make the new reader exit immediately.
            this.recvLength = 0;
            this.stopRequested = false;
            this.connectedThread = new ConnectedThread(this.btSocket);
            this.connectedThread.setDaemon(true);
            this.connectedThread.start();
            this.connected = true;
            this.connectionType = 1;
            return 0;
          }
          if ((!this.connectThread.isAlive()) && (this.btSocket == null)) {
            DebugLog.Logger.log("BXLSERVICE", "Bluetooth connect exception");

            return 401;
          }
          if (!this.debugEnabled)
            continue;
          DebugLog.Logger.log("BXLSERVICE", "Bluetooth connect waiting...." + attempt * 10 + "msec");
        }

        DebugLog.Logger.log("BXLSERVICE", "Bluetooth connect timeout");
        // On timeout the socket reference is taken and cleared before closing, so btSocket is
        // already null while close runs.
        if (this.connectThread != null) {
          this.connectThread.cancel();
          this.connectThread = null;
        }
        try {
          BluetoothSocket pendingSocket = this.btSocket;
          this.btSocket = null;
          if (pendingSocket != null) {
            pendingSocket.close();
          }
        } catch (IOException e) {
          Log.e("BXLSERVICE", "Bluetooth connect timeout close: " + e.toString());
        }
        return 401;
      }
    }

    DebugLog.Logger.log("BXLSERVICE", "Bluetooth does not exist");

    return 401;
  }

  /**
   * The arguments are stored so reconnect can repeat this call with the same values. recvBuffer is
   * handed to UsbConnection. This method is not synchronized and does not check for an open
   * Bluetooth or TCP link.
   */
  public int connectUsb(UsbManager usbManager, Activity activity, Handler handler, int usbDeviceId)
  {
    DebugLog.setContext(activity, 3);

    this.usbManager = usbManager;
    this.activity = activity;
    this.handler = handler;
    this.usbDeviceId = usbDeviceId;
    this.usbPrinter = new UsbConnection(usbManager, activity, handler, this.recvBuffer, usbDeviceId);

    if (this.usbPrinter.open()) {
      this.connectionType = 3;

      this.connected = true;
      return 0;
    }
    this.usbPrinter = null;

    return 401;
  }

  public synchronized int connectWifi(String address, int port)
  {
    DebugLog.setContext(null, 4);

    DebugLog.Logger.log("BXLSERVICE", "Wifi connect");

    if (this.connectThread != null) {
      this.connectThread.cancel();
      this.connectThread = null;
    }
    if (this.connectedThread != null) {
      this.connectedThread.interrupt();
      this.stopRequested = true;

      this.connectedThread.cancel();
      this.connectedThread = null;
    }

    if (this.connectionType == 1) {
      DebugLog.Logger.log("BXLSERVICE", "fail : Opened Connection of the BlueTooth ");
      return 401;
    }

    // the constructor opens the TCP socket synchronously
    this.connectThread = new ConnectThread(address, port);
    this.connectThread.setDaemon(true);

    // A null wifiSocket means new Socket threw. The constructor has already cleared connected, and
    // 401 is returned without starting a reader.
    if (this.wifiSocket == null)
    {
      DebugLog.Logger.log("BXLSERVICE", "WiFi Connetion Error_Connect(String BtAddr)");

      return 401;
    }

    DebugLog.Logger.log("BXLSERVICE", "WiFi connect success");

    this.recvLength = 0;
    this.stopRequested = false;
    // The reader takes its streams from the TCP socket, and stopRequested is cleared before start
    // so its loop runs.
    this.connectedThread = new ConnectedThread(this.wifiSocket);
    this.connectedThread.setDaemon(true);
    this.stopRequested = false;

    this.connectedThread.start();
    try {
      this.connectedThread.setDaemon(true);
    } catch (IllegalThreadStateException ex) {
      ex.printStackTrace();
      DebugLog.Logger.log("BXLSERVICE", this.connectedThread.getState().toString());
    }
    this.connected = true;
    this.connectionType = 2;
    // Host and port are saved only on success, so reconnect retries the last address that worked.
    this.wifiHost = address;
    this.wifiPort = port;
    return 0;
  }

  /**
   * Writes two lowercase hex digits into out, which needs two chars: 48 is '0' and 87 + 10 is 'a'.
   * Example: 0xAF gives 'a', 'f' and 0x07 gives '0', '7'.
   */
  public void toHexChars(byte in, char[] out)
  {
    byte highNibble = (byte)((in & 0xFF) / 16);
    byte lowNibble = (byte)((in & 0xFF) % 16);
    if (highNibble < 10)
      out[0] = (char)(highNibble + 48);
    else {
      out[0] = (char)(highNibble + 87);
    }
    if (lowNibble < 10)
      out[1] = (char)(lowNibble + 48);
    else
      out[1] = (char)(lowNibble + 87);
  }

  /**
   * On USB it closes and drops the USB link and returns 0. On TCP it makes sure a link exists,
   * sends the 3-byte command 29, 97, 0, then calls disconnect(sleepMs). The reader keeps running
   * during that 3000 ms wait. For Bluetooth or no link it only calls disconnect.
   */
  public synchronized int getStatus()
  {
    int retVal = 0;

    if (this.connectionType == 3) {
      if (this.usbPrinter != null) {
        this.usbPrinter.close();
        this.usbPrinter = null;
      }
      this.connected = false;
      retVal = 0;
    } else {
      if (this.connectionType == 2) {
        if ((this.connected) || (reconnect() == 0)) {
          int statusLength = 3;
          byte[] status = new byte[statusLength];
          status[0] = 29;
          status[1] = 97;
          status[2] = 0;
          if (writeBytes(status) == 0)
            discardReceived = true;
        } else {
          // For model 604 a failed reconnect still switches the reader to framed parsing before
          // 401 is returned.
          if (this.modelCode == 604) {
            discardReceived = false;
            this.msgType = 2;
          }
          DebugLog.Logger.log("BXLSERVICE", "GetStatus_Bluetooth reconnect fail");
          return 401;
        }
      }

      retVal = disconnect(this.sleepMs);
    }
    return retVal;
  }

  /**
   * Sleeps time milliseconds on the caller's thread while the reader still runs, then cancels the
   * reader and then the connect thread. Both cancel methods choose the socket by connectionType,
   * so it must keep its old value until they have run. USB returns 103 at once and leaves the USB
   * link open.
   */
  public int disconnect(int time)
  {
    DebugLog.Logger.log("BXLSERVICE", "Bluetooth disconnect");

    this.stopRequested = true;
    this.closePending = false;
    if (this.connectionType == 3) {
      return 103;
    }
    DebugLog.Logger.log("BXLSERVICE", "Bluetooth disconnect : sleep= " + time);

    if (this.connectionType == 1)
      pause(100);
    try
    {
      if (time > 0)
        Thread.sleep(time);
    }
    catch (InterruptedException ex) {
      ex.printStackTrace();
      DebugLog.Logger.log("BXLSERVICE", ex.getMessage());
    }
    if (this.connectedThread != null) {
      this.connectedThread.interrupt();
      this.stopRequested = true;

      if (this.connectionType == 1) {
        pause(100);
      }
      this.connectedThread.cancel();
      this.connectedThread = null;
    }
    if (this.connectThread != null) {
      this.connectThread.interrupt();
      if (this.connectionType == 1) {
        pause(100);
      }
      this.connectThread.cancel();
      this.connectThread = null;
    }
    if (this.connectionType == 1)
    {
      pause(100);
    }
    // TCP returns with connectionType still 2, which is what lets reconnect reopen it later. Other
    // types are reset to 0.
    if (this.connectionType == 2)
    {
      return 0;
    }
    this.connectionType = 0;
    return 0;
  }

  /**
   * Sends feedNumber line-feed bytes in one write, for example 3 gives 10, 10, 10. 0 sends an
   * empty array. A negative count makes ByteBuffer.allocate throw IllegalArgumentException.
   */
  public int lineFeed(int feedNumber)
  {
    int[] retVal = { 0 };

    DebugLog.Logger.log("BXLSERVICE", "LineFeed");

    int printerStat = this.printerStatus;
    if (printerStat != 0) {
      DebugLog.Logger.log("BXLSERVICE", "LineFeed_Printer status fail : ");
      return printerStat;
    }

    if (!this.connected) {
      // When connectionType is 0, reconnect returns 0 without connecting, so this check passes.
      if (reconnect() != 0)
      {
        if (this.modelCode == 604) {
          discardReceived = false;
          this.msgType = 2;
        }

        return 401;
      }

    }

    if (this.modelCode == 604) {
      discardReceived = false;
      this.msgType = 2;
    }
    retVal[0] = 0;

    ByteBuffer bf = ByteBuffer.allocate(feedNumber * lineFeed.length);
    byte[] printCmd = bf.array();

    // allocate already returns zeros, and the second loop overwrites every byte with the line-feed
    // code.
    for (int k = 0; k < printCmd.length; k++) {
      printCmd[k] = 0;
    }
    for (int k = 0; k < printCmd.length; k++) {
      printCmd[k] = lineFeed[0];
    }

    retVal[0] = 0;
    // recvLength is cleared before sending, so earlier reply counts are not carried into this job.
    discardReceived = true;
    this.recvLength = 0;
    retVal[0] = writeBytes(bf.array());

    bf.clear();

    // After a failed write, both threads are torn down and connected is false, so the next call
    // goes through reconnect.
    if (retVal[0] == 402) {
      this.connected = false;
      DebugLog.Logger.log("BXLSERVICE", "LineFeed_write_ERROR");

      if (this.connectThread != null) {
        this.connectThread.cancel();
        this.connectThread = null;
      }
      if (this.connectedThread != null) {
        this.connectedThread.interrupt();
        this.stopRequested = true;
        SystemClock.sleep(100L);
        this.connectedThread.cancel();
        this.connectedThread = null;
      }

      DebugLog.Logger.log("BXLSERVICE", "LineFeed_Unable to write; closed the socket and get out");
    }

    if (this.modelCode == 604) {
      discardReceived = false;
      this.msgType = 2;
    }

    // A TCP job closes its socket when done unless closePending is set. connectionType stays 2, so
    // the next job reconnects.
    if ((this.connectionType == 2) && (!this.closePending)) {
      disconnect(0);
    }
    return retVal[0];
  }

  /**
   * Reconnects if needed, delegates to printTextInCharset with defaultCharset, then closes a TCP
   * link the same way lineFeed does.
   */
  public int printText(String text, int alignment, int attribute, int size)
  {
    if ((!this.connected) && 
      (reconnect() != 0))
    {
      if (this.modelCode == 604) {
        discardReceived = false;
        this.msgType = 2;
      }
      return 401;
    }

    int retVal = printTextInCharset(text, alignment, attribute, size, this.defaultCharset);

    if ((this.connectionType == 2) && (!this.closePending)) {
      disconnect(0);
    }
    return retVal;
  }

  /**
   * Does not check or reopen the link itself; printText does that. Alignment, style and size are
   * checked in that order, and the first invalid one returns 201 before anything is sent. The
   * packet is header, 14 style bytes, 3 alignment bytes, 3 size bytes, the encoded text and a
   * final zero byte.
   */
  public int printTextInCharset(String text, int alignment, int attribute, int size, String charset)
  {
    byte[] header = new byte[128];
    byte[] align = new byte[3];
    byte[] textStyle = new byte[14];
    byte[] sizeCommand = new byte[3];

    int[] retVal = { 0 };

    DebugLog.Logger.log("BXLSERVICE", "PrintText");

    int printerStat = this.printerStatus;
    if (printerStat != 0) {
      DebugLog.Logger.log("BXLSERVICE", "PrintText_Printer status fail : ");
      return printerStat;
    }
    retVal[0] = 0;

    if (this.modelCode == 604) {
      discardReceived = false;
      this.msgType = 2;
    }

    int headerLength = buildHeaderPacket(header);

    if ((retVal[0] = buildAlignCommand(alignment, align)) == 201)
    {
      if (this.modelCode == 604) {
        discardReceived = false;
        this.msgType = 2;
      }

      return retVal[0];
    }
    if ((retVal[0] = buildStyleCommand(attribute, textStyle)) == 201)
    {
      if (this.modelCode == 604) {
        discardReceived = false;
        this.msgType = 2;
      }
      return retVal[0];
    }
    if ((retVal[0] = buildSizeCommand(size, sizeCommand)) == 201)
    {
      if (this.modelCode == 604) {
        discardReceived = false;
        this.msgType = 2;
      }
      return retVal[0];
    }

    String encodedString = null;
    byte[] encodedBytes = null;
    try
    {
      // The listed single-byte code pages use classes from the charset package. The decoded string
      // built beside the bytes is only logged.
      if (charset.equals("Cp437")) {
        encodedBytes = text.getBytes(new Cp437Charset());
        encodedString = new String(encodedBytes, new Cp437Charset());
      } else if (charset.equals("Cp737")) {
        encodedBytes = text.getBytes(new Cp737Charset());
        encodedString = new String(encodedBytes, new Cp737Charset());
      } else if (charset.equals("Cp775")) {
        encodedBytes = text.getBytes(new Cp775Charset());
        encodedString = new String(encodedBytes, new Cp775Charset());
      } else if (charset.equals("Cp850")) {
        encodedBytes = text.getBytes(new Cp850Charset());
        encodedString = new String(encodedBytes, new Cp850Charset());
      } else if (charset.equals("Cp852")) {
        encodedBytes = text.getBytes(new Cp852Charset());
        encodedString = new String(encodedBytes, new Cp852Charset());
      } else if (charset.equals("Cp855")) {
        encodedBytes = text.getBytes(new Cp855Charset());
        encodedString = new String(encodedBytes, new Cp855Charset());
      } else if (charset.equals("Cp857")) {
        encodedBytes = text.getBytes(new Cp857Charset());
        encodedString = new String(encodedBytes, new Cp857Charset());
      } else if (charset.equals("Cp860")) {
        encodedBytes = text.getBytes(new Cp860Charset());
        encodedString = new String(encodedBytes, new Cp860Charset());
      } else if (charset.equals("Cp862")) {
        encodedBytes = text.getBytes(new Cp862Charset());
        encodedString = new String(encodedBytes, new Cp862Charset());
      } else if (charset.equals("Cp863")) {
        encodedBytes = text.getBytes(new Cp863Charset());
        encodedString = new String(encodedBytes, new Cp863Charset());
      } else if (charset.equals("Cp864")) {
        encodedBytes = text.getBytes(new Cp864Charset());
        encodedString = new String(encodedBytes, new Cp864Charset());
      } else if (charset.equals("Cp865")) {
        encodedBytes = text.getBytes(new Cp865Charset());
        encodedString = new String(encodedBytes, new Cp865Charset());
      } else if (charset.equals("Cp866")) {
        encodedBytes = text.getBytes(new Cp866Charset());
        encodedString = new String(encodedBytes, new Cp866Charset());
      } else if (charset.equals("windows-1251")) {
        encodedBytes = text.getBytes(new Windows1251Charset());
        encodedString = new String(encodedBytes, new Windows1251Charset());
      } else if (charset.equals("windows-1252")) {
        encodedBytes = text.getBytes(new Windows1252Charset());
        encodedString = new String(encodedBytes, new Windows1252Charset());
      } else if (charset.equals("windows-1253")) {
        encodedBytes = text.getBytes(new Windows1253Charset());
        encodedString = new String(encodedBytes, new Windows1253Charset());
      } else if (charset.equals("windows-1254")) {
        encodedBytes = text.getBytes(new Windows1254Charset());
        encodedString = new String(encodedBytes, new Windows1254Charset());
      } else if (charset.equals("windows-1255")) {
        encodedBytes = text.getBytes(new Windows1255Charset());
        encodedString = new String(encodedBytes, new Windows1255Charset());
      } else if (charset.equals("windows-1256")) {
        encodedBytes = text.getBytes(new Windows1256Charset());
        encodedString = new String(encodedBytes, new Windows1256Charset());
      } else if (charset.equals("windows-1257")) {
        encodedBytes = text.getBytes(new Windows1257Charset());
        encodedString = new String(encodedBytes, new Windows1257Charset());
      } else if (charset.equals("windows-1258")) {
        encodedBytes = text.getBytes(new Windows1258Charset());
        encodedString = new String(encodedBytes, new Windows1258Charset());
      }
      else
      {
        // Any other name, including those from detectCharset, goes through the standard named
        // lookup. An unknown name throws UnsupportedEncodingException and falls back to the
        // platform default encoding.
        encodedBytes = text.getBytes(charset);
        encodedString = new String(encodedBytes, charset);
      }

      DebugLog.Logger.log("BXLSERVICE", "encodedString: " + encodedString);
    } catch (NullPointerException ex) {
      // A null charset fails at charset.equals and lands here, so the text is sent in the platform
      // default encoding.
      ex.printStackTrace();
      encodedBytes = text.getBytes();
    }
    catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
      encodedBytes = text.getBytes();
    }

    // Example: a 20-byte header and 5 encoded text bytes give 20 + 3 + 14 + 3 + 5 + 1 = 46 bytes.
    int dataSize = headerLength + align.length + textStyle.length + sizeCommand.length + encodedBytes.length + 1;

    ByteBuffer obb = ByteBuffer.allocate(dataSize);
    byte[] printCmd = obb.array();

    for (int k = 0; k < printCmd.length; k++) {
      printCmd[k] = 0;
    }
    for (int k = 0; k < headerLength; k++) {
      printCmd[k] = header[k];
    }
    // The style block is placed before the alignment block, the reverse of the order used in the
    // size sum. Any offset change must keep the pieces contiguous so they still fill dataSize
    // exactly.
    for (int k = 0; k < textStyle.length; k++) {
      printCmd[(headerLength + k)] = textStyle[k];
    }
    for (int k = 0; k < align.length; k++) {
      printCmd[(headerLength + textStyle.length + k)] = align[k];
    }
    for (int k = 0; k < sizeCommand.length; k++) {
      printCmd[(headerLength + textStyle.length + align.length + k)] = sizeCommand[k];
    }
    for (int k = 0; k < encodedBytes.length; k++) {
      printCmd[(headerLength + textStyle.length + align.length + sizeCommand.length + k)] = encodedBytes[k];
    }
    printCmd[(printCmd.length - 1)] = 0;
    // Cleared just before the write, so the reader's reply state starts fresh for this packet.
    discardReceived = true;
    this.recvLength = 0;
    retVal[0] = writeBytes(obb.array());

    obb.clear();

    if (retVal[0] == 402) {
      DebugLog.Logger.log("BXLSERVICE", "PrintText_write_ERROR");
      this.connected = false;

      if (this.connectThread != null) {
        this.connectThread.cancel();
        this.connectThread = null;
      }
      if (this.connectedThread != null) {
        this.connectedThread.interrupt();
        this.stopRequested = true;
        SystemClock.sleep(100L);
        this.connectedThread.cancel();
        this.connectedThread = null;
      }

      DebugLog.Logger.log("BXLSERVICE", "PrintText_Unable to write; closed the socket and get out");
    }

    if (this.modelCode == 604) {
      discardReceived = false;
      this.msgType = 2;
    }

    return retVal[0];
  }

  /**
   * Reopens the current link type with the stored parameters. When connectionType is 0 nothing is
   * opened and 0 is returned. Calling the synchronized connect methods from here works because
   * Java monitors are reentrant.
   */
  public synchronized int reconnect()
  {
    int[] retVal = { 0 };
    DebugLog.Logger.log("BXLSERVICE", "ReConnect");
    if (this.connectionType == 1) {
      retVal[0] = connectBluetooth();
    } else if (this.connectionType == 2) {
      retVal[0] = connectWifi(this.wifiHost, this.wifiPort);
    } else if (this.connectionType == 3) {
      retVal[0] = connectUsb(this.usbManager, this.activity, this.handler, this.usbDeviceId);
    }
    return retVal[0];
  }

  /**
   * Each constructor prepares one kind of link. The Bluetooth one only creates the socket, and run
   * then connects it. The TCP one connects on the caller's thread, and connectWifi does not start
   * the thread.
   */
  private class ConnectThread extends Thread
  {
    public ConnectThread(BluetoothDevice device)
    {
      DebugLog.Logger.log("BXLSERVICE", "Bluetooth ConnectThread ..");

      BxlService.this.btDevice = device;

      BluetoothSocket tmp = null;

      // insecure RFCOMM socket on channel 1, obtained via reflection
      Method m = null;
      try {
        // If the method lookup fails, btSocket is set to null and construction ends, so the later
        // poll in connectBluetooth reports failure.
        m = BxlService.this.btDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { Integer.TYPE });

        Log.i("BXLSERVICE", "BluetoothDevice.getMethod(createInsecureRfcommSocket): " + m.toString());
      }
      catch (NoSuchMethodException e) {
        Log.e("BXLSERVICE", "getMethod: " + e.toString());
        BxlService.this.btSocket = null;
        return;
      }
      try {
        // A failed invoke leaves tmp null, which is stored in btSocket with the same effect as a
        // failed lookup.
        tmp = (BluetoothSocket)m.invoke(device, new Object[] { Integer.valueOf(1) });
      }
      catch (IllegalArgumentException e) {
        Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
      }
      catch (IllegalAccessException e) {
        Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
      }
      catch (InvocationTargetException e) {
        Log.e("BXLSERVICE", "Method.invoke: " + e.toString());
      }
      BxlService.this.btSocket = tmp;
    }

    public ConnectThread(String hostname, int port)
    {
      // When the Socket constructor throws, wifiSocket stays null, which is what connectWifi
      // checks.
      BxlService.this.wifiSocket = null;
      try {
        BxlService.this.wifiSocket = new Socket(hostname, port);
      } catch (IOException ioex) {
        ioex.printStackTrace();
        BxlService.this.connected = false;
      }
    }

    /**
     * connectionType 1 closes the Bluetooth socket. Any other value closes the TCP socket if
     * present. The closed socket reference is nulled so later teardowns skip it.
     */
    public void cancel() {
      try {
        DebugLog.Logger.log("BXLSERVICE", "ConnectThread close socket");

        BxlService.this.connected = false;
        if (BxlService.this.connectionType == 1) {
          if (BxlService.this.btSocket != null) {
            BxlService.this.btSocket.close();
            BxlService.this.btSocket = null;
          }
        }
        else if (BxlService.this.wifiSocket != null) {
          BxlService.this.wifiSocket.close();
          BxlService.this.wifiSocket = null;
        }

      }
      catch (IOException e)
      {
        Log.e("BXLSERVICE", "ConnectThread.cancel() " + e.toString());
      }
    }

    @Override
    public void run() {
      if (BxlService.this.btAdapter.isDiscovering()) {
        Log.i("BXLSERVICE", ".BluetoothAdapter.cancelDiscovery(): " + BxlService.this.btAdapter.cancelDiscovery());
      }
      try
      {
        DebugLog.Logger.log("BXLSERVICE", "BXLSERVICE connect thread try connect bluetooth socket");

        BxlService.this.btSocket.connect();
      }
      catch (IOException e) {
        Log.e("BXLSERVICE", "ConnectThread.run() connect exception: " + e.toString());
        Log.e("BXLSERVICE", "BluetoothDevice.getBondState(): " + BxlService.this.btDevice.getBondState());

        BxlService.this.connected = false;
        try {
          if (BxlService.this.btSocket != null) {
            BxlService.this.btSocket.close();
            BxlService.this.btSocket = null;
          }
        } catch (IOException e1) {
          Log.e("BXLSERVICE", "ConnectThread.run() close exception: " + e1.toString());
        }

        DebugLog.Logger.log("BXLSERVICE", "BXLSERVICE connection errors");
        return;
      }
      catch (NullPointerException e) {
        e.printStackTrace();
        DebugLog.Logger.log("BXLSERVICE", e.toString());
      }

      DebugLog.Logger.log("BXLSERVICE", "BXLSERVICE connection : mConnectThread connection complete..");
    }
  }

  /**
   * Stores its streams in the outer fields. write runs on the caller's thread while run() reads
   * on this one.
   */
  private class ConnectedThread extends Thread
  {
    /**
     * Scratch pair for toHexChars, reused for each logged byte. Only this reader's run method uses
     * it.
     */
    char[] hexChars = new char[2];

    public ConnectedThread(BluetoothSocket socket) {
      DebugLog.Logger.log("BXLSERVICE", "ConnectedThread_Start");

      // If a getter throws, the stream not yet obtained stays null and is stored as null, and
      // connected is cleared.
      InputStream tmpIn = null;
      OutputStream tmpOut = null;
      try
      {
        tmpIn = socket.getInputStream();
        tmpOut = socket.getOutputStream();
      } catch (IOException e) {
        e.printStackTrace();
        BxlService.this.connected = false;
      }

      BxlService.this.inStream = tmpIn;
      BxlService.this.outStream = tmpOut;
    }

    public ConnectedThread(Socket socket) {
      DebugLog.Logger.log("BXLSERVICE", "ConnectedThread_Start");
      try
      {
        BxlService.this.inStream = socket.getInputStream();
        BxlService.this.outStream = socket.getOutputStream();
      } catch (IOException e) {
        Log.e("BXLSERVICE", "ConnectedThread exception: " + e.toString());
        BxlService.this.connected = false;
      }
    }

    /**
     * Runs on the caller's thread. It writes the whole array and flushes before returning. An
     * IOException clears connected and returns 402, which the print methods treat as a lost link.
     */
    public int write(byte[] data)
    {
      try
      {
        BxlService.this.outStream.write(data);
        BxlService.this.outStream.flush();
      } catch (IOException e) {
        e.printStackTrace();
        BxlService.this.connected = false;

        DebugLog.Logger.log("BXLSERVICE", "Data Write IOException..");
        return 402;
      }
      return 0;
    }

    /**
     * The streams are closed before the socket, and each reference is nulled after closing.
     * Closing them is what ends a read blocked in run, since stopRequested is only checked between
     * reads.
     */
    public void cancel()
    {
      try {
        DebugLog.Logger.log("BXLSERVICE", "ConnectedThread close socket");

        BxlService.this.connected = false;

        if (BxlService.this.inStream != null) {
          BxlService.this.inStream.close();
          BxlService.this.inStream = null;
        }
        if (BxlService.this.outStream != null) {
          BxlService.this.outStream.close();
          BxlService.this.outStream = null;
        }
        if (BxlService.this.connectionType == 1) {
          if (BxlService.this.btSocket != null) {
            DebugLog.Logger.log("BXLSERVICE", "BluetoothSocket close");
            BxlService.this.btSocket.close();
            BxlService.this.btSocket = null;
          }
        }
        else if (BxlService.this.wifiSocket != null) {
          BxlService.this.wifiSocket.close();
          BxlService.this.wifiSocket = null;
        }

      }
      catch (IOException e)
      {
        e.printStackTrace();
        Log.e("BXLSERVICE", "ConnectedThread.cancel(): close exception: " + e.toString());
      }
    }

    @Override
    public void run() {
      // gathered counts the bytes of the current reply held in recvBuffer. It is local to this
      // thread, so only recvLength is visible to other code.
      int gathered = 0;
      DebugLog.Logger.log("BXLSERVICE", "ConnectedThread Run Starated");
      try
      {
        while (!BxlService.this.stopRequested)
          while (!BxlService.this.stopRequested) {
            DebugLog.Logger.log("BXLSERVICE", "ConnectedThread(StandBYGet_message)");
            // The read blocks until data arrives and returns up to 1024 bytes. End of stream is
            // turned into an IOException so the loop exits through the catch and clears connected.
            BxlService.this.recvLength = BxlService.this.inStream.read(BxlService.this.readChunk, 0, 1024);
            if (BxlService.this.recvLength < 0) {
              throw new IOException("end of stream");
            }
            DebugLog.Logger.log("BXLSERVICE", "ConnectedThread(Get_throw away message)");
            // discardReceived only changes what is logged here. The bytes are gathered either way.
            if (BxlService.discardReceived) {
              DebugLog.Logger.log("BXLSERVICE", "throw away message");
            }

            // If the new chunk does not fit after the bytes already gathered, those bytes are
            // dropped and filling restarts at 0. For example, with gathered = 2500 and a 1024-byte read,
            // 1024 > 3074 - 2500 = 574, so the chunk is written from offset 0. A chunk is at most
            // 1024 bytes, so it always fits after the reset.
            if (BxlService.this.recvLength > BxlService.this.recvBuffer.length - gathered) {
              gathered = 0;
            }
            for (int j = 0; j < BxlService.this.recvLength; j++) {
              BxlService.this.recvBuffer[(gathered + j)] = BxlService.this.readChunk[j];
            }
            gathered += BxlService.this.recvLength;

            // With debugEnabled, the default, every read logs each byte gathered so far, so
            // logging grows with the size of the pending reply.
            if (BxlService.this.debugEnabled)
            {
              DebugLog.Logger.log("BXLSERVICE", "Recv Ok : " + BxlService.this.recvLength + " " + gathered);
              for (int i = 0; i < gathered; i++) {
                BxlService.this.toHexChars(BxlService.this.recvBuffer[i], this.hexChars);
                DebugLog.Logger.log("BXLSERVICE", " recvBuffer[" + i + "] = " + "Dec: " + BxlService.this.recvBuffer[i] + " ," + "Hex :0x" + this.hexChars[0] + this.hexChars[1]);
              }
            }

            // msgType selects how many bytes make up a complete reply
            if (BxlService.this.msgType == 0) {
              if (BxlService.this.debugEnabled) {
                DebugLog.Logger.log("BXLSERVICE", "MsgType == 0");
              }
              if (gathered >= 1) {
                DebugLog.Logger.log("BXLSERVICE", "asembly message ok");
                BxlService.this.recvLength = gathered;
                BxlService.discardReceived = true;
                gathered = 0;
              }
            }
            if (BxlService.this.msgType == 1) {
              if (BxlService.this.debugEnabled) {
                DebugLog.Logger.log("BXLSERVICE", "MsgType == 1");
              }
              if (gathered >= 4) {
                DebugLog.Logger.log("BXLSERVICE", "asembly message ok");
                BxlService.this.recvLength = gathered;
                BxlService.discardReceived = true;
                gathered = 0;
              }
            }
            if (BxlService.this.msgType == 2) {
              if (BxlService.this.debugEnabled) {
                DebugLog.Logger.log("BXLSERVICE", "MsgType == 2");
              }
              // A reply completes only once the gathered bytes end with 3, 13, 10, begin with 2,
              // have 49 as the third byte and 65 to 71 as the second. Until then, partial frames
              // keep accumulating across reads.
              if ((gathered >= 3) && (BxlService.this.recvBuffer[(gathered - 3)] == 3) && (BxlService.this.recvBuffer[(gathered - 2)] == 13) && (BxlService.this.recvBuffer[(gathered - 1)] == 10) && (BxlService.this.recvBuffer[0] == 2) && (BxlService.this.recvBuffer[2] == 49) && ((BxlService.this.recvBuffer[1] == 65) || (BxlService.this.recvBuffer[1] == 66) || (BxlService.this.recvBuffer[1] == 67) || (BxlService.this.recvBuffer[1] == 68) || (BxlService.this.recvBuffer[1] == 69) || (BxlService.this.recvBuffer[1] == 70) || (BxlService.this.recvBuffer[1] == 71)))
              {
                BxlService.this.recvLength = gathered;

                // After parsing, both recvLength and gathered return to 0, so the next frame
                // starts at recvBuffer[0]. This branch does not touch discardReceived.
                BxlService.this.parseReply(BxlService.this.recvBuffer, BxlService.this.recvLength);
                BxlService.this.recvLength = 0;
                gathered = 0;
              }

            }

            if (BxlService.this.msgType == 3) {
              if (BxlService.this.debugEnabled) {
                DebugLog.Logger.log("BXLSERVICE", "MsgType == 3");
              }
              if (gathered >= 5) {
                DebugLog.Logger.log("BXLSERVICE", "asembly message ok");
                BxlService.this.recvLength = gathered;
                BxlService.discardReceived = true;
                gathered = 0;
              }
            }
            if (BxlService.this.msgType == 11) {
              if (BxlService.this.debugEnabled) {
                DebugLog.Logger.log("BXLSERVICE", "MsgType == 11");
              }
              if (gathered >= 11) {
                DebugLog.Logger.log("BXLSERVICE", "asembly message ok");
                BxlService.this.recvLength = gathered;
                BxlService.discardReceived = true;
                // After an 11-byte reply the reader switches to 4-byte replies for everything that
                // follows.
                BxlService.this.msgType = 1;
                gathered = 0;
              }
            }
          }
      }
      catch (IOException e) {
        // Any read failure, end of stream or stream closed by cancel ends the thread here with
        // connected cleared. An interrupt alone does not stop a blocked read.
        e.printStackTrace();
        DebugLog.Logger.log("BXLSERVICE", "ConnectedThread IOException.." + e.toString());
        BxlService.this.connected = false;
      }
    }
  }
}
