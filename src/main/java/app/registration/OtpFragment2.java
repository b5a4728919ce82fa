/*
 * Runs OTP submission against the auth/Insert-OTP endpoint as a two-step exchange, hosted in a
 * retained fragment so the work survives activity recreation. startHandshake launches
 * OtpHandshakeTask, a bare GET whose 401 challenge is parsed into the shared authorization object.
 * Its onPostExecute always launches OtpSubmitTask, which signs a JSON POST of the register data
 * with that object. A 401 on the submit triggers one more handshake-then-submit round, limited by
 * the fragment-level retried flag. Results reach the attached activity through OtpListener, and
 * loading shows whether a task is between onPreExecute and onPostExecute.
 */
package app.registration;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ErrorInfo;
import com.rallalin.ireap.model.KiosBankAuthorization;
import com.rallalin.ireap.model.KiosBankRegister;
import com.rallalin.ireap.model.KiosBankResponse;
import com.rallalin.ireap.AppUtils;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class OtpFragment2 extends BaseFragment {
    private OtpListener listener;
    private boolean loading = false;
    /**
     * Fragment-wide limit of one resubmission per startHandshake call: cleared there and set when
     * a submit's 401 launches a second handshake.
     */
    private boolean retried = false;
    /**
     * Passed to onMessage at the start of every task; a single space, not an empty string.
     */
    private String progressMessage = " ";
    private Context context;
    private iReapApplication app;
    /**
     * Shared by both tasks: the handshake stores the server challenge here, and the submit adds
     * nonce, URI and method before building the header, so each submit depends on the handshake
     * that ran just before it.
     */
    private KiosBankAuthorization authorization = new KiosBankAuthorization();


    /**
     * Called before every connection is opened, so the process-wide default socket factory is
     * replaced on each request.
     */
    static void setUpSsl() {
        installSsl();
    }

    /**
     * The arguments bundle is kept by the framework and restored when the fragment is recreated.
     */
    public static OtpFragment2 newInstance(String registrationType) {
        OtpFragment2 fragment = new OtpFragment2();
        Bundle b = new Bundle();
        b.putString("tag", registrationType);
        fragment.setArguments(b);
        return fragment;
    }

    // Installs a socket factory that validates certificates with the platform's default trust store.
    private static void installSsl() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
        }
    }

    /**
     * Must be implemented by the hosting activity; onOtpResult receives exactly one non-null
     * argument.
     */
    public interface OtpListener {
        void onMessage(String message);

        void onOtpResult(ErrorInfo errorInfo, KiosBankResponse entity);
    }

    /**
     * Resetting retried here gives each new submission its own single retry after a 401.
     */
    public void startHandshake(KiosBankRegister register) {
        retried = false;
        OtpFragment2.OtpHandshakeTask task = new OtpFragment2.OtpHandshakeTask(register);
        task.execute();
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OtpListener.
        this.listener = (OtpFragment2.OtpListener) activity;
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps running tasks pointing at this fragment across
        // configuration changes; the new activity re-attaches as listener.
        setRetainInstance(true);
        // app stays unset if no activity is attached at this point, and both tasks need it.
        if (getActivity() != null)
            this.app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks check for null, so results that arrive while detached are dropped rather than
        // delivered.
        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same wiring as the Activity overload, for platforms that call this one.
        this.listener = (OtpFragment2.OtpListener) context;
        this.context = context;
    }

    class OtpSubmitTask extends AsyncTask<Void, Void, KiosBankResponse> {

        KiosBankRegister register;
        // Set on the worker thread and handled in onPostExecute on the main thread.
        ErrorInfo error;
        /**
         * Read in onPostExecute; set only on a 401 status.
         */
        boolean retry;

        OtpSubmitTask(KiosBankRegister register) {
            this.register = register;
        }

        protected KiosBankResponse doInBackground(Void... params) {
            HttpsURLConnection urlConnection = null;
            // Stays empty on the 401 path, so the final parse returns null there.
            StringBuffer sb = new StringBuffer();
            try {
                URL url = new URL(AppUtils.buildLocalUrl("auth/Insert-OTP"));
                OtpFragment2.setUpSsl();
                urlConnection = (HttpsURLConnection) url.openConnection();
                // 15 * 1000 ms gives a 15-second limit for connecting and for each read.
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setReadTimeout(15 * 1000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(true);


                // All four fields must be set before getAuthorization builds the header; the URI
                // matches the path used to build the URL, and each attempt gets a fresh nonce
                // count.
                authorization.setClientNonce(app.getStoreName());
                authorization.setNonceCount(app.generateRandomCode());
                authorization.setRequestURI("/auth/Insert-OTP");
                authorization.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", authorization.getAuthorization());

                // Opening the output stream already connects, so the later connect() does not
                // change the request.
                OutputStream os = urlConnection.getOutputStream();
                os.write(app.getGson().toJson(register).getBytes("UTF-8"));
                os.close();

                urlConnection.connect();

                // Blocks until the status line arrives; the branches below pick one of three
                // outcomes.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == 200) {
                    InputStream inputStream;
                    // get input stream
                    inputStream = urlConnection.getInputStream();
                    // if input stream is null, do nothing
                    if (inputStream == null) {
                        return null;

                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    // Lines are joined with a newline, which does not affect JSON parsing.
                    while ((line = reader.readLine()) != null) {

                        sb.append(line);
                        sb.append("\n");
                    }

                    if (sb.length() == 0) {
                        //stream was empty. No point in parsing.
                        return null;
                    }
                }
                else if (responseCode == 401) {
                    // onPostExecute starts a fresh handshake, which resubmits.
                    retry = true;
                } else {
                    // For any other status the body is read only to test that it is non-empty,
                    // never parsed: a 500 with a body reports code 2, while a 500 with an empty
                    // body returns null with error unset and ends as code 0.
                    InputStream inputStream;
                    // get input stream
                    inputStream = urlConnection.getErrorStream();
                    // if input stream is null, do nothing
                    if (inputStream == null) {
                        return null;

                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {

                        sb.append(line);
                        sb.append("\n");
                    }

                    if (sb.length() == 0) {
                        //stream was empty. No point in parsing.
                        return null;

                    }


                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(2);
                    errorInfo.setUrl("");
                    errorInfo.setExceptionMessage("error preparing request object");
                    errorInfo.setInternalMessage("error preparing request object");

                    error = errorInfo;
                    return null;
                }

            } catch (IOException e) {
                // Clearing the buffer discards any partial body, so an I/O failure parses nothing
                // and is reported as the code-0 fallback.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
                e.printStackTrace();
                sb.setLength(0);

            } finally {
                // Runs on every path, including the early null returns.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            try {
                // Gson returns null for an empty string, and malformed JSON is turned into null,
                // so both end in the code-0 fallback.
                return app.getGson().fromJson(sb.toString(), KiosBankResponse.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }

        protected void onPostExecute(KiosBankResponse result) {
            super.onPostExecute(result);

            loading = false;

            // Checked before the listener so a first 401 reports nothing. Trace: submit gets 401,
            // retried is false, so it is set true and a handshake runs; if that submit also gets
            // 401, retried blocks another round and result and error are both null, giving code 0.
            if (retry && !retried) {
                retried = true;
                new OtpFragment2.OtpHandshakeTask(register).execute();
                return;
            }
            if (listener != null) {
                if (result != null) {
                    listener.onOtpResult(null, result);
                } else if (error != null) {
                    listener.onOtpResult(error, null);
                } else {
                    // Fallback for every null result without a recorded error: empty body, bad
                    // JSON, I/O failure or a repeated 401.
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(0);
                    errorInfo.setUrl("");
                    errorInfo.setExceptionMessage("error preparing request object");
                    errorInfo.setInternalMessage("error preparing request object");

                    if (listener != null) {
                        listener.onOtpResult(errorInfo, null);
                    }
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // AsyncTask runs this on the calling thread before doInBackground starts.
            loading = true;

            if (listener != null) {
                listener.onMessage(progressMessage);
            }
        }
    }

    /**
     * First half of each round; it only refreshes the challenge and then hands off to the submit.
     */
    class OtpHandshakeTask extends AsyncTask<Void, Void, KiosBankResponse> {
        KiosBankRegister register;

        OtpHandshakeTask(KiosBankRegister register) {
            this.register = register;
        }

        /**
         * Plain GET with no Authorization header, made only to get the 401 challenge. Uses the
         * same timeouts as the submit.
         */
        protected KiosBankResponse doInBackground(Void... params) {
            HttpsURLConnection urlConnection;
            StringBuffer sb = new StringBuffer();
            try {
                URL url = new URL(AppUtils.buildLocalUrl("auth/Insert-OTP"));
                OtpFragment2.setUpSsl();
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setReadTimeout(15 * 1000);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // Only a 401 updates the authorization; any other status leaves the previous
                // challenge in place.
                if (responseCode == 401) {
                    String wwwAuthHeader = urlConnection.getHeaderField("WWW-Authenticate");
                    authorization.parsingAuthenticate(wwwAuthHeader);
                }


                urlConnection.disconnect();

            } catch (IOException e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
                e.printStackTrace();

            }
            // sb is never written, so this yields null; the result is not used by onPostExecute.
            return app.getGson().fromJson(sb.toString(), KiosBankResponse.class);
        }

        protected void onPostExecute(KiosBankResponse result) {
            super.onPostExecute(result);

            // execute() below runs the submit's onPreExecute at once, so loading returns to true
            // within the same main-thread call.
            loading = false;

            // The submit starts even if the handshake failed, signing with whatever challenge is
            // stored.
            new OtpFragment2.OtpSubmitTask(register).execute();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading = true;

            if (listener != null) {
                listener.onMessage(progressMessage);
            }
        }
    }

}
