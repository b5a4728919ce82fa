/*
 * Hosts the app's home screen. onCreate attaches a headless ReportSyncFragment and a HomeFragment
 * of menu tiles, then posts a StartupTask one second later. That task reads default
 * SharedPreferences and the database to choose one of: the logo-migration dialog, the
 * business-model sheet, the intro video, a periodic share dialog, or a report-summary sync. Tiles
 * and options-menu entries for receipts, issues, sales and reports pass the same gate first:
 * articles must exist, then a backup reminder may step in. Sync progress arrives through the
 * SyncCallback methods, which drive one shared ProgressDialog, and a finished sync sets a
 * preference that later launches read.
 */
package com.rallalin.ireap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireap.introduction.PictureInPictureIntroActivity;
import com.rallalin.ireap.issue.ObroVoActivity;
import com.rallalin.ireap.kiosbank.IntroduceKiosBankActivity;
import com.rallalin.ireap.main.ReportOptionsSheet;
import com.rallalin.ireap.main.ReportSyncFragment;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.CurrencyExchangeRate;
import com.rallalin.ireap.model.ForceUpdateChecker;
import com.rallalin.ireap.model.ProgressMessage;
import com.rallalin.ireap.model.ReportSummary;
import com.rallalin.ireap.receipt.GoodReceiptActivity;
import com.rallalin.ireap.report.ReportActivity;
import com.rallalin.ireap.sales.SalesActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to three collaborators: ForceUpdateChecker calls onUpdateNeeded; ReportOptionsSheet
 * calls onBusinessModelSelected, onIndustrySelected and onDismiss; the ReportSyncFragment
 * registered under the tag "RecalculateFragment" calls onSyncStarted, onProgress, onSyncFinished
 * and onSyncCancelled.
 */
public class MainActivity extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener, ReportOptionsSheet.OptionListener, ReportSyncFragment.SyncCallback {

    /**
     * Set in onCreate; StartupTask, the sync and analytics helpers and the menu gate all query its
     * DAOs, so none of them may run before onCreate has assigned it.
     */
    private AppDatabase database;

    /**
     * The Application instance, cast in onCreate; it supplies the date-time format, currency and
     * Gson used by the helpers and receives the installation id as its store code name.
     */
    private iReapApplication app;

    private Toolbar toolbar;

    private FirebaseAnalytics analytics;

    /**
     * True only between onPostResume and onPause; StartupTask reads it so the business-model sheet
     * is shown only while the activity is in the foreground, since fragment transactions after the
     * state is saved throw.
     */
    private boolean resumed;

    /**
     * Shared by every sync callback; created in onCreate and recreated when a callback finds it
     * null.
     */
    private ProgressDialog progressDialog;

    /**
     * Uses reflection to set the ViewConfiguration field sHasPermanentMenuKey to false for this
     * context, so the toolbar acts as if the device had no hardware menu key and shows its
     * overflow button; a reflection failure is only printed and the default behavior stays.
     */
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the first call's time under "last_date_first_open" and returns false on that call.
     * Later calls return true once that date passes isOlderThanWeek. This method writes the key
     * only while it is empty, so once it turns true it stays true until a backup date is stored
     * under "last_date_backup": from then on the backup-age check alone applies.
     */
    static boolean isFirstOpenRecent(iReapApplication app, Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences((context));
        if (!defaultPrefs.getString("last_date_backup", "").isEmpty())
            return false;
        SharedPreferences.Editor editorPref = defaultPrefs.edit();

        String lastDateString = defaultPrefs.getString("last_date_first_open", "");
        if (lastDateString.equalsIgnoreCase("")) {
            // Written in the app's shared date-time format, the same one isBackupRecent parses, so
            // both stored keys must use that format.
            editorPref.putString("last_date_first_open", app.getDateTimeFormat().format(new Date()));
            editorPref.apply();
        }
        else {
            SimpleDateFormat sdf = app.getDateTimeFormat();
            Date lastDate = null;
            try {
                lastDate = sdf.parse(lastDateString);
            } catch (Exception e) {
                Log.e("MAIN", "failed parsing from date: " + lastDateString);
            }
            // A value that fails to parse leaves lastDate null, so an unreadable stored date gives
            // false rather than throwing; a first open stored eight calendar days ago gives true.
            if (lastDate != null && isOlderThanWeek(lastDate))
                return true;
        }

        return false;
    }
    /**
     * Returns true when a stored backup date is seven or more calendar days old, which callers
     * take as the cue for the overdue-backup reminder. With no date stored it returns false, and
     * isFirstOpenRecent decides instead.
     */
    static boolean isBackupRecent(iReapApplication app, Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences((context));
        String lastDateString = defaultPrefs.getString("last_date_backup", "");
        if (lastDateString.equalsIgnoreCase(""))
            return false;

        SimpleDateFormat sdf = app.getDateTimeFormat();
        // parse throws before assigning, so on failure lastDate keeps today's date; that is zero
        // days apart, so an unreadable value returns false.
        Date lastDate = new Date();
        try {
            lastDate = sdf.parse(lastDateString);
        } catch (Exception e) {
            Log.e("MAIN", "failed parsing from date: " + lastDateString);
        }
        if (lastDate != null && isOlderThanWeek(lastDate)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if the app needs logo migration (Android 13+)
     * Returns true if Android 13+ and logo path exists and doesn't start with "content://"
     */
    private boolean needsLogoMigration() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }

        String logoPath = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pathLogo", "");

        if (logoPath.isEmpty()) {
            return false;
        }

        return !logoPath.startsWith("content://");
    }

    /**
     * Compares calendar dates, not elapsed hours. Today is formatted and parsed back through
     * yyyy-MM-dd to drop the time, and the Joda LocalDate conversion drops the input's time.
     * Example: input on day D and today D+7 gives 7 > 6, true; D+6 gives false. A future input
     * gives a negative count, so false.
     */
    static boolean isOlderThanWeek(Date input) {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new Date());
        try {
            now = sdf.parse(date);
        } catch (Exception e) {
            // If the reparse fails, now keeps the current time, which the LocalDate conversion
            // cuts to the same date anyway.
            e.printStackTrace();
        }
        org.joda.time.LocalDate tempLast = new org.joda.time.LocalDate(input);
        org.joda.time.LocalDate tempNow = new org.joda.time.LocalDate(now);
        org.joda.time.Days daysBetween = org.joda.time.Days.daysBetween(tempLast, tempNow);

        if (daysBetween.getDays() > 6) {
            return true;
        }
        else {
            return false;
        }
    }

    private void showLogoMigrationDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        String logoPath = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pathLogo", "");

        if (logoPath.isEmpty() || logoPath.startsWith("content://")) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.logo_migration_title));
        builder.setMessage(getResources().getString(R.string.logo_migration_message));
        // The dialog can't be cancelled, so the user must press a button. Later leaves pathLogo
        // unchanged, and the next StartupTask run finds migration still pending and asks again.
        builder.setCancelable(false);

        builder.setNegativeButton(getResources().getString(R.string.later_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss, will ask again later
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.pick_logo_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens SettingActivity; pathLogo is not changed by this method.
                        Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        startActivity(intent);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens an email chooser addressed to support, with the version name in the subject and the
     * body seeded with the Android release and device name. A failed version lookup leaves the
     * version empty instead of aborting.
     */
    private void sendSupportEmail() {
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainActivity", "Error retrieving version information", e);
        } catch (Exception e) {
            Log.e("MainActivity", "Other error");
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "iReap Lite Question, Version " + versionName);
        intent.putExtra(Intent.EXTRA_TEXT, "Android " + android.os.Build.VERSION.RELEASE + ", " + AppUtils.getDeviceName() + ": \n");
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));

        // With no installed mail handler, the chooser launch throws ActivityNotFoundException,
        // which becomes a short toast.
        try {
            startActivity(Intent.createChooser(intent, ""));
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
            Log.e(getClass().getName(), "no intent to handle email");
            Toast.makeText(this, "No intent registered to send email, thank you", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the backup reminder for one of four target screens: 1 goods receipt, 2
     * ObroVoActivity, 3 sales, 4 report. The proceed button opens that screen with show_banner
     * set, so the user can still go on without backing up; any other option gets no proceed
     * button. The negative button opens MasterActivity with backup set to true. firstTime picks
     * the first-open text; otherwise the text includes the stored backup date.
     */
    static void showBackupReminder(int option, boolean firstTime, Context context) {
        FirebaseAnalytics.getInstance(context);
        String text;
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences((context));
        String lastDateBackupString = defaultPrefs.getString("last_date_backup", "");
        if (firstTime) {
            text = context.getResources().getString(R.string.remind_backup_first_open);
        }
        else {
            text = context.getResources().getString(R.string.remind_backup, lastDateBackupString);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.title_remind));
        builder.setMessage(text);

        if (option == 1) {
            builder.setNeutralButton(R.string.proceed_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, GoodReceiptActivity.class);
                            intent.putExtra("show_banner", true);
                            context.startActivity(intent);
                        }
                    });
        }
        else if (option == 2) {
            builder.setNeutralButton(R.string.proceed_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, ObroVoActivity.class);
                            intent.putExtra("show_banner", true);
                            context.startActivity(intent);
                        }
                    });
        }
        else if (option == 3) {
            builder.setNeutralButton(R.string.proceed_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, SalesActivity.class);
                            intent.putExtra("show_banner", true);
                            context.startActivity(intent);
                        }
                    });
        }
        else if (option == 4) {
            builder.setNeutralButton(R.string.proceed_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, ReportActivity.class);
                            intent.putExtra("show_banner", true);
                            context.startActivity(intent);
                        }
                    });
        }

        builder.setNegativeButton(R.string.cancel_backup_date_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(context, MasterActivity.class);
                        i.putExtra("backup", true);
                        context.startActivity(i);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Computes the sales total for the last 30 days and converts it with a remote-config rate when
     * the store currency isn't IDR. It cuts the result to a whole number, records it as a user
     * property, and logs one of two promotion events when the total reaches a remote threshold.
     * Exceptions are caught and printed, so a failure here doesn't reach the caller.
     */
    private void sendSalesAnalytics() {
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // The same label names the Firestore document written by syncReportSummaries, tying
            // analytics and uploaded summaries to one id.
            String userId = MovingAverageSettings.getInstance().getLabel();

            Date now = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // The window starts exactly 30 days before now, time of day included.
            cal.add(Calendar.DAY_OF_YEAR, -30);
            Date daysAgo = cal.getTime();

            double currentValue = database.salesDao.getTotalSalesAmount(daysAgo, now);
            double currencyMultiplier = 1.0;
            if (!app.getCurrency().equalsIgnoreCase("IDR")) {
                // currency_exchange_rate must hold a JSON array of CurrencyExchangeRate objects. A
                // parse error returns early, so on that run neither the user id nor the sales
                // property is set.
                String exchangeRateJson = mFirebaseRemoteConfig.getString("currency_exchange_rate");
                Gson gson = app.getGson();
                List<CurrencyExchangeRate> currencyExchangeRateList;
                try {
                    currencyExchangeRateList = gson.fromJson(exchangeRateJson, new TypeToken<List<CurrencyExchangeRate>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("MainActivity", "error parse currency rate: ", e);
                    return;
                }
                // The first entry whose currency matches, ignoring case, supplies the multiplier;
                // with no match the total stays unconverted at 1.0.
                for (CurrencyExchangeRate r : currencyExchangeRateList) {
                    if (r.getCurrency().equalsIgnoreCase(app.getCurrency())) {
                        currencyMultiplier = r.getValue();
                        break;
                    }
                }
            }

            // toBigInteger drops the fraction instead of rounding, so 1234.9 becomes 1234; a total
            // of 100 with a multiplier of 15000 reports 1500000.
            BigDecimal bigDecimal = BigDecimal.valueOf(currentValue * currencyMultiplier);
            BigInteger bigSales = bigDecimal.toBigInteger();
            BigInteger threshold = BigDecimal.valueOf(0).toBigInteger();
            analytics.setUserId(userId);
            analytics.setUserProperty("total_amount_trx_sales", String.valueOf(bigSales));
            try {
                // The remote threshold must parse as an int; any failure leaves it at 0, so every
                // non-negative total qualifies.
                threshold = BigDecimal.valueOf(Integer.parseInt(mFirebaseRemoteConfig.getString("min_total_amount_sales"))).toBigInteger();
            } catch (Exception e) {
                Log.e("MainActivity", String.valueOf(e.getMessage()));
            }

            // Example: with a threshold of 1000000, a total of 1500000 logs an event and 999999
            // doesn't; which event depends on whether a business model has been saved.
            if (bigSales.compareTo(threshold) >= 0) {
                String value = PreferenceManager.getDefaultSharedPreferences(this).getString("business_model", "");
                if (value == null || value.isEmpty()) {
                    analytics.logEvent("open_promoted_without_business_model", null);
                } else {
                    analytics.logEvent("open_promoted_ireap_pro", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all pending summaries as a list of maps under the field "Report Summary" of the users
     * document named by the label. It uses set, which replaces that document's existing fields.
     * Local rows are deleted only in the success listener, so a failed write leaves them pending
     * for the next call.
     */
    private void syncReportSummaries(List reports) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> rs = new HashMap<>();
        List array = new ArrayList<>();
        for (Object report : reports) {
            Map<String, Object> reportMap = new HashMap<>();
            // Each raw element is cast to ReportSummary; the map keys become the Firestore field
            // names.
            reportMap.put("id", ((ReportSummary) report).getId());
            reportMap.put("key_report", ((ReportSummary) report).getKeyReport());
            reportMap.put("value_report_string", ((ReportSummary) report).getValueReportString());
            reportMap.put("value_report_number", ((ReportSummary) report).getValueReportNumber());
            reportMap.put("mon", ((ReportSummary) report).getMon());
            reportMap.put("year", ((ReportSummary) report).getYear());

            array.add(reportMap);
        }
        rs.put("Report Summary", array);

        db.collection("users").document(MovingAverageSettings.getInstance().getLabel())
                .set(rs)
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object object) {
                        handleSuccess((Void) object);
                    }

                    // Deletes only the ids that were uploaded, so rows stored after
                    // getPendingSummaries ran wait for a later sync.
                    public void handleSuccess(Void v) {
                        String userId = MovingAverageSettings.getInstance().getLabel();
                        for (Object report : reports) {
                            database.reportSummaryDao.deleteById(((ReportSummary) report).getId());
                        }
                    }
                });
    }

    /**
     * Returns without a network write when nothing is pending; failures in the DAO or Firestore
     * setup are printed and dropped.
     */
    private void syncPendingSummaries() {
        try {
            List reports = database.reportSummaryDao.getPendingSummaries();
            if (reports == null || reports.isEmpty()) {
                return;
            }
            syncReportSummaries(reports);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A platform (android.app) fragment that onCreate places in R.id.content. It inflates the tile
     * grid and wires each tile to its screen, using the same article and backup gate as the
     * options menu.
     */
    public static class HomeFragment extends Fragment {

        LinearLayout settingsButton;

        LinearLayout masterButton;

        LinearLayout salesButton;

        LinearLayout goodReceiptButton;

        LinearLayout reportButton;

        LinearLayout obroVoButton;

        LinearLayout kiosBankButton;

        LinearLayout exportButton;

        AppDatabase database;

        TextView kiosBankLabel;

        iReapApplication app;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_main, container, false);
            // Both are fetched from the attached activity here, so the click handlers below rely
            // on onCreateView having run.
            database = AppDatabase.getInstance(getActivity());
            app = (iReapApplication) getActivity().getApplication();

            settingsButton = (LinearLayout) v.findViewById(R.id.setting);

            masterButton = (LinearLayout) v.findViewById(R.id.master);

            salesButton = (LinearLayout) v.findViewById(R.id.sales);

            goodReceiptButton = (LinearLayout) v.findViewById(R.id.good_receipt);

            reportButton = (LinearLayout) v.findViewById(R.id.report);

            obroVoButton = (LinearLayout) v.findViewById(R.id.good_issue);

            exportButton = (LinearLayout) v.findViewById(R.id.export);

            kiosBankButton = (LinearLayout) v.findViewById(R.id.kiosbank);

            kiosBankLabel = (TextView) v.findViewById(R.id.kiosbank_text);


            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // The payment tile stays only when the SIM country code is ID; an empty code, as
            // without a SIM, also hides it, while a missing telephony service leaves it shown.
            if (tm != null && !tm.getSimCountryIso().toUpperCase().equals("ID")) {
                kiosBankButton.setVisibility(View.GONE);
            }

            // The kiosBank flag picks the label now; the click handler reads it again on each tap
            // to choose between the payment app and the introduction screen.
            boolean enabledKiosBank = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("kiosBank",
                    false);

            if (enabledKiosBank) {
                kiosBankLabel.setText(getResources().getString(R.string.kiosbank_payment));
            } else {
                kiosBankLabel.setText(getResources().getString(R.string.kiosbank_signup));
            }

            masterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), MasterActivity.class));
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                }
            });

            goodReceiptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The gate runs in order. Without articles the user sees only an error. Next,
                    // a backup seven or more days old shows the reminder. Next, with no backup
                    // ever, a first open seven or more days back shows the first-time reminder.
                    // Only then does the screen open. The first call of isFirstOpenRecent also
                    // stores the first-open date.
                    if (!database.articleDao.hasArticles()) {
                        MessageUtils.showMessage(getResources().getString(R.string.article_not_found_error), getActivity());
                    }
                    else if (isBackupRecent(app, getActivity())) {
                        showBackupReminder(1, false, getActivity());
                    } else if (isFirstOpenRecent(app, getActivity())) {
                        showBackupReminder(1, true, getActivity());
                    }
                    else {
                        startActivity(new Intent(getActivity(), GoodReceiptActivity.class));
                    }
                }
            });

            salesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same gate as the goods receipt tile, with option 3, so the reminder's
                    // proceed button leads to sales.
                    if (!database.articleDao.hasArticles()) {
                        MessageUtils.showMessage(getResources().getString(R.string.article_not_found_error), getActivity());
                    }
                    else if (isBackupRecent(app, getActivity())) {
                        showBackupReminder(3, false, getActivity());
                    } else if (isFirstOpenRecent(app, getActivity())) {
                        showBackupReminder(3, true, getActivity());
                    }
                    else {
                        startActivity(new Intent(getActivity(), SalesActivity.class));
                    }
                }
            });

            reportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports skip the article check, so the report screen can open with an empty
                    // catalog; the backup gate uses option 4.
                    if (isBackupRecent(app, getActivity())) {
                        showBackupReminder(4, false, getActivity());
                    } else if (isFirstOpenRecent(app, getActivity())) {
                        showBackupReminder(4, true, getActivity());
                    }
                    else {
                        startActivity(new Intent(getActivity(), ReportActivity.class));
                    }
                }
            });

            obroVoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Option 2 sends the reminder's proceed button to ObroVoActivity.
                    if (!database.articleDao.hasArticles()) {
                        MessageUtils.showMessage(getResources().getString(R.string.article_not_found_error), getActivity());
                    }
                    else if (isBackupRecent(app, getActivity())) {
                        showBackupReminder(2, false, getActivity());
                    } else if (isFirstOpenRecent(app, getActivity())) {
                        showBackupReminder(2, true, getActivity());
                    }
                    else {
                        startActivity(new Intent(getActivity(), ObroVoActivity.class));
                    }
                }
            });

            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), ExportActivity.class));
                }
            });

            kiosBankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean enabledKiosBank = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("kiosBank",
                            false);

                    if (enabledKiosBank) {
                        openPaymentApp();
                    } else {
                        startActivity(new Intent(getActivity(), IntroduceKiosBankActivity.class));
                    }
                }
            });

            TextView termsAndCondition = v.findViewById(R.id.terms_and_condition);
            // The label is rendered from an HTML string resource; a tap opens the Indonesian or
            // English terms page, chosen by the language resource.
            termsAndCondition.setText(Html.fromHtml(getString(R.string.terms_and_condition)));
            termsAndCondition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = getResources().getString(R.string.language).equalsIgnoreCase("Id") ? "https://www.vendor.example/id/term-of-services.html" : "https://www.vendor.example/en/term-of-services.html";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            });

            return v;
        }


        /**
         * getLaunchIntentForPackage returns null when the payment app isn't installed, so addFlags
         * throws and the catch chain takes over. The chain makes a second identical launch
         * attempt, then opens a market: store link, and finally the web store page when no app
         * handles market: links.
         */
        private void openPaymentApp() {
            try {
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.dji.ireappay");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(launchIntent);
            } catch (Exception e) {
                try {
                    Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.dji.ireappay");
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(launchIntent);
                } catch (Exception exc) {
                    try {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.dji.ireappay"));
                        storeIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        startActivity(storeIntent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.dji.ireappay"));
                        storeIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                        startActivity(storeIntent);
                    }
                }
            }
        }
    }

    /**
     * Posted to a main-thread Handler one second after onCreate, so preferences, views, dialogs
     * and database checks all run on the UI thread. As an inner class it reads the activity's
     * resumed flag, database and helper methods directly.
     */
    class StartupTask implements Runnable {

        private Context context;

        public StartupTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Boolean displayGuide = prefs.getBoolean("displayGuide", true);
            boolean showShareMenu = prefs.getBoolean("displayShare", true);

            int appVersion = prefs.getInt("appVersion", 0);
            // numLaunch is read before the increment, so the share check below sees 0 on the first
            // launch, then 30, 60 and so on.
            int numberLaunch = prefs.getInt("numLaunch", 0);

            String businessModel = prefs.getString("business_model", "");

            SharedPreferences.Editor editorPref = prefs.edit();
            editorPref.putInt("numLaunch", numberLaunch + 1);
            // commit writes synchronously, so the new count is stored before the checks below run.
            editorPref.apply();
            editorPref.commit();

            int currentVersion = 0;
            try {
                // If the lookup fails, currentVersion stays 0, which makes appVersion >=
                // currentVersion true for any stored version.
                currentVersion = context.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(getClass().getName(), "failed retrieving version code", e);
            }

            // With no sales yet, the guide counts as due even if displayGuide was stored as false.
            if (!database.salesDao.hasSales()) {
                displayGuide = true;
            }

            // At most one of these happens per launch: pending logo migration first, then choosing
            // a business model, then the guide, share dialog or sync.
            if (needsLogoMigration()) {
                showLogoMigrationDialog();
            }
            else if (businessModel == null || businessModel.isEmpty()) {
                // When not resumed, the sheet is skipped; business_model stays empty, so the next
                // launch offers it again.
                if (resumed) {
                    try {
                        FragmentManager fm = getSupportFragmentManager();
                        ReportOptionsSheet reportOptionsSheet = new ReportOptionsSheet(MainActivity.this);
                        reportOptionsSheet.show(fm, "bottom sheet");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            else {
                if (displayGuide) {
                    showGuideOrRecalculate();
                }
                else if (appVersion >= currentVersion) {
                    // Example: a stored count of 30 shows the share dialog and stores 31, and the
                    // next 29 launches sync instead; with displayShare off, every such launch
                    // syncs.
                    if ((numberLaunch % 30 == 0)  && showShareMenu) {
                        new DataMenuDialog(context, app).show();
                    }
                    else {
                        // Until one full sync has finished, the headless ReportSyncFragment
                        // recalculates; after that, only pending summaries are uploaded and
                        // analytics sent. If no fragment is registered under the tag, nothing
                        // starts.
                        boolean alreadySync = prefs.getBoolean("report_summary_already_sync", false);
                        if (alreadySync) {
                            syncPendingSummaries();
                            sendSalesAnalytics();
                        } else {
                            ReportSyncFragment fragment = (ReportSyncFragment) getFragmentManager()
                                    .findFragmentByTag("RecalculateFragment");
                            if (fragment != null)
                                fragment.startSync(MainActivity.this);
                        }
                    }
                }
            }

            // Saved after the checks above, so those compare against the version seen on the
            // previous launch.
            if (appVersion != currentVersion) {
                editorPref.putInt("appVersion", currentVersion);
                editorPref.commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app = (iReapApplication) getApplication();

        // Must follow setContentView, because setupToolbar finds the toolbar and content container
        // by id.
        setupToolbar();

        // Generate or retrieve the installation id
        try {
            String installationId = InstallationId.getInstallationId(this);
            app.setStoreCodeName(installationId);
        } catch (Exception e) {
            app.setStoreCodeName(null);
            Log.e(getClass().getName(), "Error generate/retrieving installation id", e);
        }

        analytics = FirebaseAnalytics.getInstance(this);
        database = AppDatabase.getInstance(this);
        // A closed database only shows a toast; later DAO calls still go ahead.
        if (!database.isDatabaseOpen()) {
            Toast.makeText(this, "Failed connecting to DB", Toast.LENGTH_SHORT).show();
        }

        createProgressDialog();

        // Looked up by tag before adding, so after recreation the instance the FragmentManager
        // restored is reused instead of a second one being added; StartupTask and
        // showGuideOrRecalculate find it by the same tag.
        ReportSyncFragment fragment = (ReportSyncFragment) getFragmentManager()
                .findFragmentByTag("RecalculateFragment");

        if (fragment == null) {
            fragment = new ReportSyncFragment();
            getFragmentManager().beginTransaction().add(fragment, "RecalculateFragment").commit();
        }

        disablePermanentMenuKey();
        // On recreation the FragmentManager restores HomeFragment itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content, new HomeFragment())
                    .commit();
        }

        // check version
        Handler handler = new Handler();
        Runnable r = new MainActivity.StartupTask(this);
        // The one-second delay lets the activity reach onPostResume, so resumed is normally true
        // when the task checks it.
        handler.postDelayed(r, 1000);

        // Runs alongside StartupTask; a needed update is reported through onUpdateNeeded.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check();

        logFirstUseEvents();

        FirebaseInAppMessaging.getInstance().setMessagesSuppressed(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDismiss() {
        // Closing the options sheet leads to the same guide-or-sync step as choosing a business
        // model.
        showGuideOrRecalculate();
    }

    @Override
    public void onSyncFinished() {
        if (progressDialog != null)
            progressDialog.dismiss();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        // Setting report_summary_already_sync makes later StartupTask runs and
        // showGuideOrRecalculate upload pending summaries instead of starting a full sync.
        editor.putBoolean("report_summary_already_sync", true);
        editor.apply();
        editor.commit();
    }

    @Override
    public void onSyncStarted() {
        // Reuses the existing dialog and only shows it if hidden; when none exists yet, one is
        // created with the processing message.
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getString(R.string.processing));
                progressDialog.show();
            }
        }
        else {
            createProgressDialog();
            progressDialog.setMessage(getResources().getString(R.string.processing));
            progressDialog.show();
        }
    }

    @Override
    public void onProgress(ProgressMessage msg) {
        // Each message sets the bar's maximum, position and text, and shows the dialog again if an
        // earlier callback had closed it.
        progressDialog.setMax(msg.getMax());
        msg.getProgress();
        msg.getMax();

        if (progressDialog != null) {
            if (!progressDialog.isShowing())
                progressDialog.show();
            progressDialog.setProgress(msg.getProgress());
            progressDialog.setMessage(msg.getMessage());
        }
        else {
            createProgressDialog();
            progressDialog.setProgress(msg.getProgress());
            progressDialog.setMessage(msg.getMessage());
            progressDialog.show();
        }
    }

    @Override
    public void onSyncCancelled() {
        // Cancelling only closes the dialog; report_summary_already_sync stays false, so the next
        // launch starts the full sync again.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions mirror the HomeFragment tiles, with the same article check, backup gate and
        // option numbers; every item then falls through to the superclass result.
        int id = item.getItemId();

        if (id == R.id.action_support) {
            sendSupportEmail();
        }
        else if (id == R.id.action_setting) {
            startActivity(new Intent(MainActivity.this, SettingActivity.class));
        }
        else if (id == R.id.action_master) {
            startActivity(new Intent(MainActivity.this, MasterActivity.class));
        }
        else if (id == R.id.action_good_receipt) {
            if (!database.articleDao.hasArticles()) {
                MessageUtils.showMessage(getResources().getString(R.string.article_not_found_error), this);
            }
            else if (isBackupRecent(app, this)) {
                showBackupReminder(1, false, this);
            } else if (isFirstOpenRecent(app, this)) {
                showBackupReminder(1, true, this);
            }
            else {
                startActivity(new Intent(this, GoodReceiptActivity.class));
            }
        }
        else if (id == R.id.action_good_issue) {
            if (!database.articleDao.hasArticles()) {
                MessageUtils.showMessage(getResources().getString(R.string.article_not_found_error), this);
            }
            else if (isBackupRecent(app, this)) {
                showBackupReminder(2, false, this);
            } else if (isFirstOpenRecent(app, this)) {
                showBackupReminder(2, true, this);
            }
            else {
                startActivity(new Intent(this, ObroVoActivity.class));
            }
        }
        else if (id == R.id.action_sales) {
            if (!database.articleDao.hasArticles()) {
                MessageUtils.showMessage(getResources().getString(R.string.article_not_found_error), this);
            }
            else if (isBackupRecent(app, this)) {
                showBackupReminder(3, false, this);
            } else if (isFirstOpenRecent(app, this)) {
                showBackupReminder(3, true, this);
            }
            else {
                startActivity(new Intent(this, SalesActivity.class));
            }
        }
        else if (id == R.id.action_report) {
            if (isBackupRecent(app, this)) {
                showBackupReminder(4, false, this);
            } else if (isFirstOpenRecent(app, this)) {
                showBackupReminder(4, true, this);
            }
            else {
                startActivity(new Intent(this, ReportActivity.class));
            }
        }
        else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        else if (id == R.id.action_share) {
            // Sends plain text through a chooser; the subject and text come from string resources,
            // with the app's store address appended to the text.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " https://play.google.com/store/apps/details?id=com.rallalin.ireap");
            startActivity(Intent.createChooser(shareIntent, "Share iReap Lite via "));
        }
        else if (id == R.id.action_export) {
            startActivity(new Intent(this, ExportActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The model string is also a messaging topic name. The old topic is left before subscribing to
     * the new one, so choosing again moves the subscription instead of adding one. A null model
     * leaves the preference and topics unchanged, but the analytics user property is still written
     * with it.
     */
    void saveBusinessModel(String model) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        String alreadyValue = prefs.getString("business_model", "");
        if (model != null) {
            if (alreadyValue != null && !alreadyValue.isEmpty())
                FirebaseMessaging.getInstance().unsubscribeFromTopic(alreadyValue);
            FirebaseMessaging.getInstance().subscribeToTopic(model);
            editor.putString("business_model", model);
        }
        editor.apply();

        try {
            String userId = MovingAverageSettings.getInstance().getLabel();
            analytics.setUserId(userId);
            analytics.setUserProperty("business_model", model);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBusinessModelSelected(int which) {
        // Positions 1 to 7 map to fixed model keys; any other value saves nothing but still goes
        // on to the guide-or-sync step.
        if (which == 1) {
            saveBusinessModel("food_and_beverage");
        }
        else if (which == 2) {
            saveBusinessModel("barbershop");
        }
        else if (which == 3) {
            saveBusinessModel("retail");
        }
        else if (which == 4) {
            saveBusinessModel("fashion");
        }
        else if (which == 5) {
            saveBusinessModel("clinic_and_spa");
        }
        else if (which == 6) {
            saveBusinessModel("service");
        }
        else if (which == 7) {
            saveBusinessModel("distribution");
        }

        showGuideOrRecalculate();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
    }

    @Override
    public void onIndustrySelected(int position) {
        // Reads a remote-config URL for the industry at positions 1 to 7, with an _id suffix when
        // locale_string is id and _en otherwise; other positions keep the default site address.
        // Example: position 3 on an Indonesian locale reads retail_id.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String url = "https://www.vendor.example/";
        if (position == 1) {
            url = getResources().getString(R.string.locale_string).equals("id") ?
                    mFirebaseRemoteConfig.getString("food_and_beverage_id") : mFirebaseRemoteConfig.getString("food_and_beverage_en");
        }
        else if (position == 2) {
            url = getResources().getString(R.string.locale_string).equals("id") ?
                    mFirebaseRemoteConfig.getString("barbershop_id") : mFirebaseRemoteConfig.getString("barbershop_en");
        }
        else if (position == 3) {
            url = getResources().getString(R.string.locale_string).equals("id") ?
                    mFirebaseRemoteConfig.getString("retail_id") : mFirebaseRemoteConfig.getString("retail_en");
        }
        else if (position == 4) {
            url = getResources().getString(R.string.locale_string).equals("id") ?
                    mFirebaseRemoteConfig.getString("fashion_id") : mFirebaseRemoteConfig.getString("fashion_en");
        }
        else if (position == 5) {
            url = getResources().getString(R.string.locale_string).equals("id") ?
                    mFirebaseRemoteConfig.getString("clinic_and_spa_id") : mFirebaseRemoteConfig.getString("clinic_and_spa_en");
        }
        else if (position == 6) {
            url = getResources().getString(R.string.locale_string).equals("id") ?
                    mFirebaseRemoteConfig.getString("service_id") : mFirebaseRemoteConfig.getString("service_en");
        }
        else if (position == 7) {
            url = getResources().getString(R.string.locale_string).equals("id") ?
                    mFirebaseRemoteConfig.getString("distribution_id") : mFirebaseRemoteConfig.getString("distribution_en");
        }
        openLink(url);
    }

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        toolbar.inflateMenu(R.menu.menu_main);
        setSupportActionBar(toolbar);

        // Draws edge to edge: the decor stops fitting system windows, InsetsPaddingHelper pads the
        // toolbar and main content by the bar insets, and both system bars turn transparent over
        // them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyToolbarInsets(toolbar);
        InsetsPaddingHelper.applyContentInsets(findViewById(R.id.main_content));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    void openLink(String link) {
        // Any failure to start a viewer, such as no app for the link, shows the no_default_app
        // toast.
        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(link));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.no_default_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The intro video plays at most once per install. It needs youtube_already_played false and
     * either displayGuide set or no sales, and both flags are written before launch. Otherwise it
     * takes the same sync branch as StartupTask.
     */
    void showGuideOrRecalculate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean displayGuide = prefs.getBoolean("displayGuide", true);
        boolean alreadyOpenVideo = prefs.getBoolean("youtube_already_played", false);
        SharedPreferences.Editor editorPref = prefs.edit();
        if (!database.salesDao.hasSales()) {
            displayGuide = true;
        }

        if (!alreadyOpenVideo && displayGuide) {
            editorPref.putBoolean("displayGuide", false);
            editorPref.putBoolean("youtube_already_played", true);
            editorPref.apply();

            // The video id comes from remote config by locale and is passed as videoId to the
            // picture-in-picture intro screen.
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            String id;
            if (getResources().getString(R.string.locale_string).equals("id")) {
                id = mFirebaseRemoteConfig.getString("videoid_id");
            } else {
                id = mFirebaseRemoteConfig.getString("videoid_en");
            }
            startActivity(new Intent(this, PictureInPictureIntroActivity.class).putExtra("videoId", id));
        }
        else {
            boolean alreadySync = prefs.getBoolean("report_summary_already_sync", false);
            if (alreadySync) {
                syncPendingSummaries();
                sendSalesAnalytics();
            } else {
                ReportSyncFragment fragment = (ReportSyncFragment) getFragmentManager()
                        .findFragmentByTag("RecalculateFragment");
                if (fragment != null)
                    fragment.startSync(this);
            }
        }
    }

    /**
     * Turns each make_a_* flag on once matching records exist and never turns one off, so each
     * flag records that a milestone was reached at least once. All changes are saved by the single
     * apply at the end.
     */
    void logFirstUseEvents() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editorPref = prefs.edit();
        if (!prefs.getBoolean("make_a_product", false)) {
            if (database.articleDao.hasArticles()) {
                editorPref.putBoolean("make_a_product", true);
            }
        }

        if (!prefs.getBoolean("make_a_category", false)) {
            if (!database.categoryDao.hasCategories()) {
                Category category = new Category();
                category.setName("No Category");
                database.categoryDao.insert(category);
            }

            // The flag is set whether or not a category existed, so the default No Category entry
            // is created at most once, on the first run that finds the category table empty.
            editorPref.putBoolean("make_a_category", true);
        }

        if (!prefs.getBoolean("make_a_customer", false)) {
            if (database.partnerDao.hasCustomer()) {
                editorPref.putBoolean("make_a_customer", true);
            }
        }

        if (!prefs.getBoolean("make_a_supplier", false)) {
            if (database.partnerDao.hasSupplier()) {
                editorPref.putBoolean("make_a_supplier", true);
            }
        }

        if (!prefs.getBoolean("make_a_sales", false)) {
            if (database.salesDao.hasSales()) {
                editorPref.putBoolean("make_a_sales", true);
            }
        }

        if (!prefs.getBoolean("make_a_return", false)) {
            if (database.salesDao.hasReturns()) {
                editorPref.putBoolean("make_a_return", true);
            }
        }

        if (!prefs.getBoolean("make_a_gr", false)) {
            if (database.goodsReceiptDao.hasReceipts()) {
                editorPref.putBoolean("make_a_gr", true);
            }
        }

        if (!prefs.getBoolean("make_a_gi", false)) {
            if (database.goodsIssueDao.exists()) {
                editorPref.putBoolean("make_a_gi", true);
            }
        }

        // Guarded by already_first_open, so event_the_first_time is logged on the first run only.
        if (!prefs.getBoolean("already_first_open", false)) {
            // user opens our app at 1st time
            editorPref.putBoolean("already_first_open", true);
            analytics.logEvent("event_the_first_time", null);
        }
        editorPref.apply();
    }

    /**
     * Horizontal, non-cancelable dialog with a maximum of 100 until onProgress applies the
     * message's own maximum.
     */
    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.message_sync);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Cancel and outside touches are disabled, so the dialog closes only through
        // onSyncFinished or onSyncCancelled.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onUpdateNeeded(String updateUrl, boolean forceFlag, String message) {
        String dismissLabel = forceFlag ? getResources().getString(R.string.exit_button) :
                getResources().getString(R.string.update_later_button);
        // The message uses <br> as a line separator; each piece is put on its own line, so
        // "A<br>B" shows A and B on two lines plus a trailing newline.
        List<String> items = new ArrayList<>(Arrays.asList(message.split("<br>")));
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            builder.append(item).append("\n");
        }

        // The dialog can't be cancelled, so the user must press a button. With forceFlag the
        // negative button reads exit and finishes the activity; otherwise it reads later and only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.update_available))
                .setMessage(builder.toString())
                .setPositiveButton(getResources().getString(R.string.update_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openUrl(updateUrl);
                            }
                        }).setNegativeButton(dismissLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (forceFlag)
                                finish();
                            //User does not want to update; proceed to the app
                        }
                    }).setCancelable(false).create().show();
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task, apart from this activity's
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
