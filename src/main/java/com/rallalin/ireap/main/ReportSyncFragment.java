/*
 * Rebuilds report summary rows in the local database on a background thread and forwards its
 * progress to the host activity. startSync stores a Context and starts a SyncTask only when the
 * fragment is idle. The task writes the store name, business model and location, then per-month
 * sales amount and transaction counts from 2016 to the current month, publishing ProgressMessage
 * updates as it goes. The task's UI-thread callbacks forward start, progress, finish and cancel to
 * the SyncCallback held in listener; finish and cancel set the state back to idle.
 * setRetainInstance keeps the running task and its state across activity recreation, while
 * onAttach and onDetach swap the listener.
 */
package com.rallalin.ireap.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.CurrencyExchangeRate;
import com.rallalin.ireap.model.ProgressMessage;
import com.rallalin.ireap.model.ReportSalesSummary;
import com.rallalin.ireap.model.ReportSummary;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A retained fragment for doing syncing in background
 */
public class ReportSyncFragment extends Fragment {
  private static final String TAG = "b";
  public final int STATE_BUSY = 0;
  public final int STATE_IDLE = 1;
  private AppDatabase database;
  private iReapApplication app;
  private SyncCallback listener;
  private SyncTask syncTask;
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Read by the task to open the default shared preferences, so startSync must assign it before
   * the task starts, which it does.
   */
  private Context context;
  /**
   * Guards against overlapping runs. startSync sets it busy, and notifyFinished or onCancelled set
   * it idle again on the UI thread.
   */
  private int syncState = STATE_IDLE;

  public void startSync(Context context) {
    this.context = context;

    // A call while busy starts nothing, though the context above is still replaced.
    if (syncState == STATE_IDLE) {
      syncTask = new SyncTask();
      // The single empty-string argument is ignored by runSync.
      syncTask.execute("");
      syncState = STATE_BUSY;
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Throws ClassCastException if the activity does not implement SyncCallback.
    this.listener = (SyncCallback) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance lets syncTask and syncState outlive a configuration change, so
    // database and app are set only once here.
    setRetainInstance(true);

    this.database = AppDatabase.getInstance(this.getActivity());
    this.app = (iReapApplication) this.getActivity().getApplication();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Progress, finish and cancel that arrive while detached are dropped, because every task
    // callback checks listener for null.
    listener = null;
  }

  public interface SyncCallback {
    void onSyncStarted();
    void onProgress(ProgressMessage progressMessage);
    void onSyncFinished();
    void onSyncCancelled();
  }

  private class SyncTask extends AsyncTask<String, ProgressMessage, Boolean> {
    /**
     * Each section follows one pattern. It looks up a row by key, year and month; if the value
     * differs it updates the row and marks it unsynced, if the row is missing it inserts one, and
     * if the value is equal it leaves the row alone. An exception in any section skips all later
     * sections, and the result is still true.
     */
    protected Boolean runSync(String... params) {
      ProgressMessage initMessage = new ProgressMessage();
      // A max of 0 marks the initializing step before any real work.
      initMessage.setMax(0);
      initMessage.setProgress(0);
      initMessage.setMessage(app.getResources().getString(R.string.msg_initializing));
      publishProgress(initMessage);

      try {

        //region SETTING STORE NAME
        if (app.getStoreName() != null && !app.getStoreName().isEmpty()) {

          // setting progress
          ProgressMessage prStoreName = new ProgressMessage();
          prStoreName.setMax(1);
          prStoreName.setProgress(0);
          prStoreName.setMessage(app.getResources().getString(R.string.msg_settings_store_name));
          publishProgress(prStoreName);

          // Store-level rows use year 0 and month 0 to set them apart from monthly rows.
          ReportSummary summaryStore = database.reportSummaryDao.findReportSummary("STORE_NAME", 0, 0);

          // update store name in summary
          if (summaryStore != null && !summaryStore.getValueReportString().equalsIgnoreCase(app.getStoreName().trim())) {
            summaryStore.setValueReportString(app.getStoreName().trim());
            summaryStore.setSynced(false);
            database.reportSummaryDao.updateReportSummary(summaryStore);
          } else if (summaryStore == null) { // insert store name into summary

            ReportSummary rs = new ReportSummary();
            rs.setKeyReport("STORE_NAME"); // key = store name
            rs.setValueReportString(app.getStoreName().trim());
            rs.setMon(0);
            rs.setYear(0);
            database.reportSummaryDao.insertReportSummary(rs);
          }

          // update progress
          ProgressMessage prStoreNameDone = new ProgressMessage();
          prStoreNameDone.setMax(1);
          prStoreNameDone.setProgress(1);
          prStoreNameDone.setMessage(app.getResources().getString(R.string.msg_settings_store_name));
          publishProgress(prStoreNameDone);
        }
        //endregion

        //region SETTING BUSINESS MODEL
        String businessModel = PreferenceManager.getDefaultSharedPreferences(context).getString("business_model", "");

        if (businessModel != null && !businessModel.isEmpty()) {
          // setting progress
          ProgressMessage prStoreBusiness = new ProgressMessage();
          prStoreBusiness.setMax(1);
          prStoreBusiness.setProgress(0);
          prStoreBusiness.setMessage(app.getResources().getString(R.string.msg_settings_store_business));
          publishProgress(prStoreBusiness);

          ReportSummary summaryBusinessName = database.reportSummaryDao.findReportSummary("STORE_BUSINESS", 0, 0);

          // update business name
          if (summaryBusinessName != null && !summaryBusinessName.getValueReportString().equalsIgnoreCase(businessModel.trim())) {
            summaryBusinessName.setValueReportString(businessModel.trim());
            summaryBusinessName.setSynced(false);
            database.reportSummaryDao.updateReportSummary(summaryBusinessName);
          } else if (summaryBusinessName == null) { // insert business name
            ReportSummary rs = new ReportSummary();
            rs.setKeyReport("STORE_BUSINESS");
            rs.setValueReportString(businessModel.trim());
            rs.setMon(0);
            rs.setYear(0);
            database.reportSummaryDao.insertReportSummary(rs);
          }

          // update progress
          ProgressMessage prStoreBusinessDone = new ProgressMessage();
          prStoreBusinessDone.setMax(1);
          prStoreBusinessDone.setProgress(1);
          prStoreBusinessDone.setMessage(app.getResources().getString(R.string.msg_settings_store_business));
          publishProgress(prStoreBusinessDone);

        }
        //endregion

        //region SETTING BUSINESS LOCATION
        String storeLocation;

        // Builds "city - state - country". With city "Bandung", state "West Java" and country
        // "Indonesia" it gives "Bandung - West Java - Indonesia"; with no city it begins with " -
        // ".
        if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
          storeLocation = app.getStoreCity() + "";
        } else {
          storeLocation = "";
        }

        if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
          storeLocation += " - " + app.getStoreState();
        }

        if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
          storeLocation += " - " + app.getStoreCountry();
        }

        // When all three parts are empty, the section is skipped and an existing STORE_CITY row
        // keeps its old value.
        if (!storeLocation.isEmpty()) {
          // setting progress
          ProgressMessage prStoreCity = new ProgressMessage();
          prStoreCity.setMax(1);
          prStoreCity.setProgress(0);
          prStoreCity.setMessage(app.getResources().getString(R.string.msg_settings_store_city));
          publishProgress(prStoreCity);

          ReportSummary summaryCity = database.reportSummaryDao.findReportSummary("STORE_CITY", 0, 0);

          // update store location
          if (summaryCity != null && !summaryCity.getValueReportString().equalsIgnoreCase(storeLocation)) {
            summaryCity.setValueReportString(storeLocation);
            summaryCity.setSynced(false);
            database.reportSummaryDao.updateReportSummary(summaryCity);
          } else if (summaryCity == null) { // insert store location
            ReportSummary rs = new ReportSummary();
            rs.setKeyReport("STORE_CITY");
            rs.setValueReportString(storeLocation);
            rs.setMon(0);
            rs.setYear(0);
            database.reportSummaryDao.insertReportSummary(rs);
          }

          // update progress
          ProgressMessage prStoreCityDone = new ProgressMessage();
          prStoreCityDone.setMax(1);
          prStoreCityDone.setProgress(1);
          prStoreCityDone.setMessage(app.getResources().getString(R.string.msg_settings_store_city));
          publishProgress(prStoreCityDone);
        }
        //endregion

        //region SALES AMOUNT AND TOTAL TRANSACTIONS
        // setting progress
        ProgressMessage prSalesSummary = new ProgressMessage();
        prSalesSummary.setMax(1);
        prSalesSummary.setProgress(0);
        prSalesSummary.setMessage(app.getResources().getString(R.string.msg_update_summary_exchanged_rate));
        publishProgress(prSalesSummary);

        // get exchange rate
        double exchangedRate = 1;

        // get exchange rate
        FirebaseRemoteConfig firebaseRemote = FirebaseRemoteConfig.getInstance();

        if (!app.getCurrency().equalsIgnoreCase("IDR")) {
          String exchangeRateString = firebaseRemote.getString("currency_exchange_rate");
          Gson gson = app.getGson();
          Type listType = new TypeToken<List<CurrencyExchangeRate>>() {
          }.getType();
          List<CurrencyExchangeRate> exchangeRates = new ArrayList<>();

          try {
            // If parsing throws, exchangeRates keeps the empty list created above.
            exchangeRates = gson.fromJson(exchangeRateString, listType);
          } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error parse currency rate: ", e);
          }

          // an empty remote value parses to null
          if (exchangeRates == null) {
            exchangeRates = new ArrayList<>();
          }

          // The first case-insensitive currency match wins.
          for (CurrencyExchangeRate rate : exchangeRates) {
            if (rate.getCurrency().equalsIgnoreCase(app.getCurrency())) {
              exchangedRate = rate.getValue();
              break;
            }
          }
        }

        Calendar calendar = Calendar.getInstance();
        int yearLast = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 to match the m loop.
        int monthLast = calendar.get(Calendar.MONTH) + 1;

        // Counts loop years from 0, offsetting each year's progress by 12.
        int iYear = 0;
        // Progress max is 12 per year from 2016 plus the current month. In year 2024, month 3,
        // that is 12 * 8 + 3 = 99.
        int totalYearBack = (yearLast - 2016);
        int totalMonthBack = 12 * totalYearBack;

        // Every past year from 2016 covers all 12 months; the current year ends at the current month.
        for (int y = 2016; y <= yearLast; y++) {

          for (int m = 1; m <= (y == yearLast ? monthLast : 12); m++) {

            // setting progress
            ProgressMessage prSalesProcessingMonth = new ProgressMessage();
            prSalesProcessingMonth.setMax(totalMonthBack + monthLast);
            // For example, in the third loop year (iYear 2) at month 3, progress goes from 2*12+3-1
            // = 26 before to 27 after.
            prSalesProcessingMonth.setProgress((iYear * 12) + m - 1);
            prSalesProcessingMonth.setMessage(app.getResources().getString(R.string.msg_update_summary_exchanged_rate));
            publishProgress(prSalesProcessingMonth);

            // get summary sales from transaction in year - month
            // Amount * Rate
            // retrieve summary
            ReportSalesSummary summarySales = database.reportSummaryDao.getSalesSummary(m, y);

            if (summarySales != null) {

              // toBigInteger drops the fraction, so 1234.9 becomes 1234.
              Double convertedAmount = Double.valueOf(summarySales.getAmount() * exchangedRate);
              BigInteger wholeAmount = BigDecimal.valueOf(convertedAmount).toBigInteger();

              ReportSummary summaryAmount = database.reportSummaryDao.findReportSummary("AMOUNT", y, m);

              // update report summary amount
              if (summaryAmount != null && summaryAmount.getValueReportNumber() != wholeAmount.longValue()) {
                summaryAmount.setValueReportNumber(wholeAmount.longValue());
                summaryAmount.setSynced(false);
                database.reportSummaryDao.updateReportSummary(summaryAmount);
              } else if (summaryAmount == null) { // insert total amount

                ReportSummary rs = new ReportSummary();
                rs.setKeyReport("AMOUNT"); // key = amount
                rs.setValueReportNumber(wholeAmount.longValue());
                rs.setMon(m);
                rs.setYear(y);

                database.reportSummaryDao.insertReportSummary(rs);
              }
            }

            // get total transactions..
            int totalTrx = database.reportSummaryDao.countSalesTransactions(m, y);

            // insert into summary
            if (totalTrx > 0) {
              ReportSummary summaryTotalTrx = database.reportSummaryDao.findReportSummary("TRX_SALES", y, m);

              // check current sales summary
              if (summaryTotalTrx != null && summaryTotalTrx.getValueReportNumber() != totalTrx) {
                summaryTotalTrx.setValueReportNumber(totalTrx);
                summaryTotalTrx.setSynced(false);
                database.reportSummaryDao.updateReportSummary(summaryTotalTrx);
              } else if (summaryTotalTrx == null) { // insert total transactions

                ReportSummary rs = new ReportSummary();
                rs.setKeyReport("TRX_SALES"); // key = total transactions
                rs.setValueReportNumber(totalTrx);
                rs.setMon(m);
                rs.setYear(y);

                database.reportSummaryDao.insertReportSummary(rs);
              }
            }

            // update progress
            ProgressMessage prSalesProcessedMonth = new ProgressMessage();
            prSalesProcessedMonth.setMax(totalMonthBack + monthLast);
            prSalesProcessedMonth.setProgress((iYear * 12) + m);
            prSalesProcessedMonth.setMessage(app.getResources().getString(R.string.msg_update_summary_exchanged_rate));
            publishProgress(prSalesProcessedMonth);
          }

          iYear++;
        }
        //endregion

      } catch (Exception e) {
        e.printStackTrace();
      }

      return true;
    }

    @Override
    protected Boolean doInBackground(String... params) {
      // Runs on a worker thread, and publishProgress calls inside runSync reach onProgressUpdate
      // on the UI thread.
      return runSync(params);
    }

    /**
     * Runs on the UI thread before doInBackground starts.
     */
    protected void onPreExecute() {
      // Proxy the call to the Activity.
      if (listener != null) {
        listener.onSyncStarted();
      }
    }

    protected void notifyProgress(ProgressMessage... values) {
      // Proxy the call to the Activity.
      if (listener != null) {
        // Only the first value is forwarded, which is enough because runSync publishes one message
        // per call.
        listener.onProgress(values[0]);
      }
    }

    protected void onProgressUpdate(ProgressMessage... values) {
      notifyProgress(values);
    }

    protected void notifyFinished(Boolean result) {
      // Proxy the call to the Activity.
      if (listener != null) {
        listener.onSyncFinished();
      }
      // Allow a new sync to start.
      syncState = STATE_IDLE;
    }

    protected void onPostExecute(Boolean result) {
      // AsyncTask calls this only when the task was not cancelled, and calls onCancelled instead
      // otherwise.
      notifyFinished(result);
    }

    protected void onCancelled() {
      // Proxy the call to the Activity.
      if (listener != null) {
        listener.onSyncCancelled();
      }
      // Allow a new sync to start.
      syncState = STATE_IDLE;
    }
  }
}
