/*
 * Stores a list of partners through the database's partner DAO on a background AsyncTask, one at a
 * time, reporting progress after each. startSave runs a SaveTask only while the fragment is idle;
 * the task counts each partner as new or updated by whether it had an id, records a message for
 * each one that throws, and delivers the counts and messages to the attached SaveListener
 * activity. The fragment is retained across activity recreation, and state returns to idle when
 * the task finishes or is cancelled.
 */
package com.rallalin.ireap;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.ProgressMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment responsible for saving a list of partners to the database in a background task
 */
public class PartnerSaveFragment extends Fragment {

    // -------------------------------------------------------------------------
    // Inner Types
    // -------------------------------------------------------------------------

    private class SaveTask extends AsyncTask<List, ProgressMessage, Boolean> {

        /**
         * One message per partner whose save threw.
         */
        private List<String> errors = new ArrayList();

        /**
         * After each partner, processed equals saved + updated + failed.
         */
        int processed = 0;
        int saved = 0;
        int updated = 0;
        int failed = 0;

        /**
         * Returns false if any partner failed, but a failure does not stop the loop. An empty list
         * skips the loop and returns true with all counts zero.
         */
        protected Boolean saveInBackground(List... params) {

            boolean errorsFound = false;
            List<Partner> partners = params[0];
            int total = partners.size();

            for (Partner partner : partners) {

                this.processed++;

                try {
                    // A partner without id is new; one found by name on import is updated.
                    boolean isNew = partner.getId() == 0;
                    // store it
					dataManager.partnerDao.savePartner(partner);
                    // Counted only after savePartner returns; isNew was read before the call, so
                    // it reflects whether the partner had an id going in.
                    if (isNew) this.saved++;
                    else this.updated++;

                } catch (Throwable t) {

                    // Any Throwable marks just this partner as failed; the message names it and
                    // gives its 1-based position in the list, so the third partner reports 3.
                    StringBuffer error = new StringBuffer();
                    error.append(application.getString(R.string.importFailedToSaveCustomer, partner.getName()) + "\n");
                    error.append(application.getString(R.string.importParseFileRecordNum) + processed);
                    errors.add(error.toString());

                    this.failed++;
                    errorsFound = true;
                    // something went wrong
                }

                ProgressMessage pm = new ProgressMessage();
                // Progress is against the list size: three partners give 1/3, 2/3 and 3/3.
                pm.setMax(total);

                pm.setProgress(processed);
                pm.setMessage(partner.getName());

                publishProgress(pm);

                // Checked after each partner; on cancellation onCancelled runs instead of
                // onPostExecute, so the counts are not reported.
                if (isCancelled()) break;
            }

            if (errorsFound) {
                return false;
            }

            return true;
        }

        protected void reportResult(Boolean result) {

            if (listener != null) {
                listener.onSaveFinished(result, saved, updated, failed, errors);
            }

            // Back to idle on the main thread so startSave can run again.
            state = idleState;
        }

        protected void reportProgress(ProgressMessage... pm) {

            if (listener != null) {
                listener.onProgress(pm[0]);
            }
        }

        @Override
        protected Boolean doInBackground(List[] lists) {
            // lists[0] is the list that startSave passed to execute.
            return saveInBackground(lists);
        }

        @Override
        protected void onCancelled() {

            if (listener != null) {
                listener.onSaveCancelled();
            }

            state = idleState;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            reportResult(result);
        }

        @Override
        protected void onPreExecute() {

            if (listener != null) {
                listener.onSaveStarted();
            }
        }

        @Override
        protected void onProgressUpdate(ProgressMessage[] values) {
            reportProgress(values);
        }
    }

    // ---------------------------------------------------------------
    // Interfaces
    // ---------------------------------------------------------------

    /**
     * Interface used to notify the activity of major events
     */
    public static interface SaveListener {

        void onSaveStarted();

        void onProgress(ProgressMessage pm);

        void onSaveCancelled();

        void onSaveFinished(boolean isSuccess, int saved, int updated, int failed, List errors);
    }


    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public final int busyState = 0;
    public final int idleState = 1;

    // -------------------------------------------------------------------------
    // Attributes
    // -------------------------------------------------------------------------

    private SaveListener listener;
    private int state = idleState;

    private AppDatabase dataManager;
    private iReapApplication application;

    private SaveTask saveTask;

    // -------------------------------------------------------------------------
    // Interface: Methods
    // -------------------------------------------------------------------------

    public void cancelSave() {

        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }

    public boolean startSave(List partners) {

        boolean result = false;

        // Returns false and starts nothing while an earlier save has not yet reported its result
        // or cancellation.
        if (state == idleState) {

            saveTask = new SaveTask();
            saveTask.execute(partners);
            state = busyState;

            result = true;
        }

        return result;
    }

    // -------------------------------------------------------------------------
    // Fragment: Methods
    // -------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement SaveListener.
        listener = (SaveListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its running task across activity recreation; onCreate runs once,
        // so dataManager and application are set once.
        setRetainInstance(true);

        dataManager = AppDatabase.getInstance(getActivity());
        application = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving while no activity is attached are skipped.
        listener = null;
    }
}
