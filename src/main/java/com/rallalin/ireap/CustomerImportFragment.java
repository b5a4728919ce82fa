/*
 * Imports customers from a delimited text file chosen by URI, off the main thread, and hands the
 * resulting partner objects to the hosting activity. startImport creates an ImportTask, which
 * reads the file twice: first to count lines for the progress maximum, then to check the
 * nine-column header and turn each record into a new or existing CUSTOMER partner. The task
 * reports start, progress, cancellation and the final result through ImportListener, which is the
 * attached activity. The shared state field stops a second import from starting until the running
 * task finishes or is cancelled.
 */
package com.rallalin.ireap;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.ProgressMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Retained fragment that starts a new import only while idle; its listener is the current activity
 * and is null while detached, so events raised then are dropped.
 */
public class CustomerImportFragment extends Fragment {


    // -------------------------------------------------------------------------
    // Inner Types
    // -------------------------------------------------------------------------

    private class ImportTask extends AsyncTask<String, ProgressMessage, Boolean> {

        private String fileName;
        private Uri fileUri;
        /**
         * Partners built from the records read so far; the listener gets them even when the import
         * fails.
         */
        private List partners = new ArrayList();
        /**
         * Messages for the listener: file, header and record problems, and on success the final
         * summary message as well.
         */
        private List<String> errors = new ArrayList();

        public ImportTask(String fileName, Uri uri) {

            this.fileName = fileName;
            this.fileUri = uri;

        }

        /**
         * The task reads its strings from the application: the retained fragment is detached from
         * its activity for a moment when the screen turns or is left, and the task runs on.
         */
        private Resources getResources() {
            return application.getResources();
        }

        /**
         * Removes the byte order mark that some editors put at the start of a UTF-8 file, which
         * would otherwise stop the first header name from equalling Email; every U+FEFF in the
         * string is removed, not only the leading one.
         */
        private String stripBom(String inString) {

            if (inString.startsWith("\uFEFF")) inString = inString.replace("\uFEFF", "");
            return inString;
        }

        /**
         * Returns true only when both passes read without an I/O error, the header matches and no
         * record has a bad field count; params is not used because the file comes from fileUri.
         */
        protected Boolean parseFile(String... params) {

            // Counts every line, header included, and later becomes the progress maximum.
            int recCount = 0;
            boolean validSheet = true;
            BufferedReader br = null;

            try {

                InputStream is = application.getContentResolver().openInputStream(this.fileUri);
                br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String nextLine;

                while ((nextLine = br.readLine()) != null) {
                    recCount++;

                    // only need the 1st pass to just generate a record count. This is 1st pass
                }

            } catch (FileNotFoundException exNotFound) {
                Log.e(getClass().getSimpleName(), "file not found", exNotFound);
                errors.add(getResources().getString(R.string.importParseFileNotFound));
                validSheet = false;
            } catch (IOException exIO) {
                Log.e(getClass().getSimpleName(), "io error", exIO);
                errors.add(getResources().getString(R.string.importParseFileIo));
                validSheet = false;
            } finally {
                //close file
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ex) {
                        // not a concern
                    }
                }
            }

            // A failed first pass returns here, so the second pass never runs.
            if (!validSheet) return false;

            // Only a file with no lines at all is rejected here; a header alone passes and yields
            // an empty partner list.
            if (recCount == 0) {
                errors.add(getResources().getString(R.string.importParseFileEmptyFile));
                return false;
            }

            validSheet = true;
            int dataCount = 0;
            // The first reader was closed in finally, so the second pass reopens the URI to read
            // from the start again.
            br = null;

            try {

                InputStream is = application.getContentResolver().openInputStream(this.fileUri);
                br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String nextLine;

                while ((nextLine = br.readLine()) != null) {
                    dataCount++;

                    // Expected columns:
                    // Email,Name,Address,City,State,Country,Postal,Phone,Fax

                    String[] rec = nextLine.split(",", -1);

                    // first line must be the header and should fail this test if using a different separator
                    if (dataCount == 1) {

                        // The limit -1 in the split keeps trailing empty fields, so a line whose
                        // last columns are blank still yields 9 fields; a semicolon file split on
                        // commas gives another count and is retried with ';'.
                        if (rec.length != 9) {
                            // try the semi-colon
                            rec = nextLine.split(";", -1);

                            // Neither separator gives nine fields: the header error is recorded
                            // and the loop ends before any record is read.
                            if (rec.length != 9) {
                                StringBuffer expectHeaderError = new StringBuffer();
                                expectHeaderError.append(getResources().getString(R.string.importParseFileBadHeader) + "\n");

                                errors.add(expectHeaderError.toString());
                                validSheet = false;
                                break;
                            }

                            // Header names are compared ignoring case and surrounding spaces, with
                            // the byte order mark stripped from the first one.
                            if ("Email".equalsIgnoreCase(stripBom(rec[0]).trim()) &&
                                    "Name".equalsIgnoreCase(rec[1].trim()) &&
                                    "Address".equalsIgnoreCase(rec[2].trim()) &&
                                    "City".equalsIgnoreCase(rec[3].trim()) &&
                                    "State".equalsIgnoreCase(rec[4].trim()) &&
                                    "Country".equalsIgnoreCase(rec[5].trim()) &&
                                    "Postal".equalsIgnoreCase(rec[6].trim()) &&
                                    "Phone".equalsIgnoreCase(rec[7].trim()) &&
                                    "Fax".equalsIgnoreCase(rec[8].trim())) {

                                // all good
                            } else {
                                StringBuffer expectHeaderError = new StringBuffer();
                                expectHeaderError.append(getResources().getString(R.string.importParseFileBadHeader) + "\n");

                                errors.add(expectHeaderError.toString());
                                validSheet = false;
                                break;
                            }

                        } else {

                            if ("Email".equalsIgnoreCase(stripBom(rec[0]).trim()) &&
                                    "Name".equalsIgnoreCase(rec[1].trim()) &&
                                    "Address".equalsIgnoreCase(rec[2].trim()) &&
                                    "City".equalsIgnoreCase(rec[3].trim()) &&
                                    "State".equalsIgnoreCase(rec[4].trim()) &&
                                    "Country".equalsIgnoreCase(rec[5].trim()) &&
                                    "Postal".equalsIgnoreCase(rec[6].trim()) &&
                                    "Phone".equalsIgnoreCase(rec[7].trim()) &&
                                    "Fax".equalsIgnoreCase(rec[8].trim())) {

                                // good
                            } else {
                                StringBuffer expectHeaderError = new StringBuffer();
                                expectHeaderError.append(getResources().getString(R.string.importParseFileBadHeader) + "\n");
                                errors.add(expectHeaderError.toString());
                                validSheet = false;
                                break;
                            }
                        }

                        // header is all good
                        continue;
                    }

                    // Once a record has failed, parsing goes on to collect further errors, but
                    // stops when the list holds more than 100 messages.
                    if (!validSheet) {
                        if (errors.size() > 100) {
                            // stop after too many errors
                            break;
                        }
                    }

                    // Each record is split on its own, comma first and then semicolon, whichever
                    // separator the header used.
                    if (rec.length != 9) {
                        // try the semi-colon
                        rec = nextLine.split(";", -1);
                        if (rec.length != 9) {
                            StringBuffer badRec = new StringBuffer();
                            badRec.append(getResources().getString(R.string.importParseFileIncorrectFieldCount) + "\n");
                            badRec.append(getResources().getString(R.string.importParseFileRecordNum) + " " + dataCount + "\n");
                            badRec.append(nextLine);

                            // A bad record is reported with its line number and raw text and
                            // skipped; validSheet stays false, so the import fails, yet later
                            // records are still parsed and added.
                            errors.add(badRec.toString());
                            validSheet = false;
                            continue;
                        }
                    }

                    // Values are kept exactly as read, spaces included; only the header fields are
                    // trimmed.
                    String email = rec[0];
                    String name = rec[1];
                    String address = rec[2];
                    String city = rec[3];
                    String state = rec[4];
                    String country = rec[5];
                    String postal = rec[6];
                    String phone = rec[7];
                    String fax = rec[8];

                    // Use name as the unique key; an existing customer is updated

                    Partner partner = dataManager.partnerDao.findPartner(name, "CUSTOMER");

                    // When findPartner returns null a new CUSTOMER partner is created; otherwise
                    // the returned object takes every field from the file, so blank columns
                    // overwrite its values with empty strings.
                    if (partner == null) {
                        partner = new Partner();
                        partner.setType("CUSTOMER");
                    }

                    partner.setName(name);
                    partner.setEmail(email);
                    partner.setAddress(address);
                    partner.setCity(city);
                    partner.setState(state);
                    partner.setCountry(country);
                    partner.setPostal(postal);
                    partner.setPhone(phone);
                    partner.setFax(fax);

                    // add to list
                    partners.add(partner);

                    // Progress is the current line against the total line count, labelled with the
                    // record's name column.
                    ProgressMessage pm = new ProgressMessage();
                    pm.setMax(recCount);
                    pm.setProgress(dataCount);

                    pm.setMessage(rec[1]);

                    publishProgress(pm);

                    // Checked after each accepted record; AsyncTask then calls onCancelled instead
                    // of onPostExecute, so the partial list is not delivered.
                    if (isCancelled()) break;
                }

            } catch (FileNotFoundException exNotFound) {
                Log.e(getClass().getSimpleName(), "file not found", exNotFound);
                errors.add(getResources().getString(R.string.importParseFileNotFound));
                validSheet = false;
            } catch (IOException exIO) {
                Log.e(getClass().getSimpleName(), "io error", exIO);
                errors.add(getResources().getString(R.string.importParseFileIo));
                validSheet = false;
            } finally {
                //close file
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception ex) {
                        // not a concern
                    }
                }
            }

            // A failed second pass still reaches the listener with whatever partners were built
            // before the failure.
            if (!validSheet) return false;

            // The summary goes into the same message list, and its count includes the header line.
            errors.add(getResources().getString(R.string.importParseFileSuccessful, String.valueOf(dataCount)));
            return true;
        }

        /**
         * Runs on the main thread through onPostExecute; resetting state lets startImport run
         * again.
         */
        protected void reportResult(Boolean result) {

            if (listener != null) {
                listener.onImportFinished(result, errors, partners);
            }

            state = idleState;
        }

        /**
         * Only the first message of each delivered batch is forwarded.
         */
        protected void reportProgress(ProgressMessage... pm) {

            if (listener != null) {
                listener.onProgress(pm[0]);
            }
        }

        @Override
        protected Boolean doInBackground(String[] objects) {
            // startImport calls execute with no arguments, so this array is empty.
            return parseFile(objects);
        }

        @Override
        protected void onCancelled() {

            // Runs on the main thread after a cancelled task's background work returns; the
            // listener gets neither errors nor partners.
            if (listener != null) {
                listener.onImportCancelled();
            }

            state = idleState;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            reportResult(result);
        }

        @Override
        protected void onPreExecute() {

            // Runs on the main thread before the background work starts.
            if (listener != null) {
                listener.onImportStarted(fileName);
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
    public static interface ImportListener {

        void onImportStarted(String fileName);

        void onProgress(ProgressMessage pm);

        void onImportCancelled();

        /**
         * errors also carries the success summary when isSuccess is true, and partners may be
         * non-empty when it is false.
         */
        void onImportFinished(boolean isSuccess, List errors, List partners);
    }


    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    public final int busyState = 0;
    public final int idleState = 1;

    // -------------------------------------------------------------------------
    // Attributes
    // -------------------------------------------------------------------------

    private ImportListener listener;
    /**
     * Set busy by startImport and back to idle by the task's result or cancellation callback, all
     * on the main thread.
     */
    private int state = idleState;

    private AppDatabase dataManager;
    private iReapApplication application;

    /**
     * The most recently started task; it is kept after finishing, and cancelling a finished
     * AsyncTask has no effect.
     */
    private ImportTask importTask;

    // -------------------------------------------------------------------------
    // Interface: Methods
    // -------------------------------------------------------------------------

    public void cancelImport() {

        // Passing true also interrupts the background thread; parsing otherwise stops at the next
        // isCancelled check.
        if (importTask != null) {
            importTask.cancel(true);
        }
    }

    public boolean startImport(String fileName, Uri uri) {

        boolean result = false;

        // Returns false and starts nothing while an earlier task has not yet reported its result
        // or cancellation.
        if (state == idleState) {

            importTask = new ImportTask(fileName, uri);
            importTask.execute();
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
        // Throws ClassCastException if the activity does not implement ImportListener.
        listener = (ImportListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its task survive activity recreation, and onCreate is not run again, so
        // dataManager and application are set once.
        setRetainInstance(true);

        dataManager = AppDatabase.getInstance(getActivity());
        // The task uses the application for resources and the content resolver because the
        // activity can go away while it runs.
        application = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving while no activity is attached are skipped by the null
        // checks.
        listener = null;
    }
}
