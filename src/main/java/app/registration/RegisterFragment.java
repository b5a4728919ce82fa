/*
 * Checks a registration against the auth/Cek-Register endpoint using a
 * challenge-then-signed-request exchange, hosted in a retained fragment. startHandshake runs
 * HandshakeTask, whose unauthenticated GET collects the WWW-Authenticate challenge into the shared
 * authorization object, and whose onPostExecute launches RegisterTask to POST the register data as
 * JSON with a signed Authorization header. A 401 on that POST starts one more handshake and POST;
 * the retried flag travels from task to task rather than living on the fragment, so every chain
 * gets at most one retry. Outcomes go to the attached activity through RegisterListener, and
 * loading is true while a task is running.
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
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class RegisterFragment extends BaseFragment {
    private RegisterListener listener;
    private boolean loading = false;
    /**
     * Sent to showProgress when each task starts.
     */
    private String progressMessage = " ";
    private Context context;
    private iReapApplication app;
    /**
     * Holds challenge state between the two tasks: the handshake fills it, the register task
     * completes and signs with it; they run one after another because each is launched from the
     * previous task's onPostExecute.
     */
    private KiosBankAuthorization authorization = new KiosBankAuthorization();

    static final HostnameVerifier trustAllHosts = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Invoked before each connection, resetting the default factory for all HttpsURLConnections in
     * the process.
     */
    static void setUpSsl() {
        installSsl();
    }

    /**
     * The type is stored under the "tag" key so it is restored along with the fragment.
     */
    public static RegisterFragment newInstance(String registrationType) {
        RegisterFragment fragment = new RegisterFragment();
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
     * The activity must implement this; onRegisterResult is given either an error or a response,
     * never both.
     */
    public interface RegisterListener {
        void showProgress(String progressMessage);

        void onRegisterResult(ErrorInfo errorInfo, KiosBankResponse entity);
    }

    /**
     * The new handshake's retried starts false, so this chain may retry once after a 401.
     */
    public void startHandshake(KiosBankRegister register) {
        RegisterFragment.HandshakeTask task = new RegisterFragment.HandshakeTask(register);
        task.execute();
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement RegisterListener fails here with
        // ClassCastException.
        this.listener = (RegisterFragment.RegisterListener) activity;
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment, and the tasks referring to it, alive across activity recreation.
        setRetainInstance(true);
        // The tasks dereference app, so the fragment must be created while attached to an
        // activity.
        if (getActivity() != null)
            this.app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, finished tasks skip their callbacks until a new activity
        // attaches.
        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Mirrors the Activity overload so the listener is set whichever one the platform calls.
        this.listener = (RegisterFragment.RegisterListener) context;
        this.context = context;
    }

    class RegisterTask extends AsyncTask<Void, Void, KiosBankResponse> {

        KiosBankRegister register;
        // Set on the worker thread and handled in onPostExecute on the main thread.
        ErrorInfo error;
        /**
         * Set only when the POST gets a 401.
         */
        boolean retry;
        /**
         * Copied from the handshake that launched this task; true means this is already the second
         * attempt.
         */
        boolean retried;

        RegisterTask(KiosBankRegister register) {
            this.register = register;
        }

        protected KiosBankResponse doInBackground(Void... params) {
            HttpsURLConnection urlConnection = null;
            StringBuffer sb = new StringBuffer();
            try {
                URL url = new URL(AppUtils.buildLocalUrl("auth/Cek-Register"));
                RegisterFragment.setUpSsl();
                urlConnection = (HttpsURLConnection) url.openConnection();
                // 15 * 1000 ms is a 15-second timeout for both connect and read.
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setReadTimeout(15 * 1000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(true);


                // Every field must be set before getAuthorization; the URI path matches the
                // endpoint URL, and a new random nonce count is used each time.
                authorization.setClientNonce(app.getStoreName());
                authorization.setNonceCount(app.generateRandomCode());
                authorization.setRequestURI("/auth/Cek-Register");
                authorization.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", authorization.getAuthorization());

                // Obtaining the output stream opens the connection and the body is sent as UTF-8
                // JSON; connect() afterwards changes nothing.
                OutputStream os = urlConnection.getOutputStream();
                os.write(app.getGson().toJson(register).getBytes("UTF-8"));
                os.close();

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // 200 fills sb for parsing; 401 leaves sb empty and sets retry; anything else
                // reports an error without parsing.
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
                    while ((line = reader.readLine()) != null) {

                        sb.append(line);
                        sb.append("\n");
                    }

                    // An empty 200 body returns null with no error, which onPostExecute reports as
                    // code 0.
                    if (sb.length() == 0) {
                        //stream was empty. No point in parsing.
                        return null;
                    }
                }
                else if (responseCode == 401) {
                    // onPostExecute starts one new handshake, which sends this request again.
                    retry = true;
                } else {
                    // The error body is not parsed; it only decides between code 2 (non-empty) and
                    // the code-0 fallback (empty), e.g. a 404 with an HTML page gives 2.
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
                // Resetting the buffer ensures a half-read body is never parsed.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
                e.printStackTrace();
                sb.setLength(0);

            } finally {
                // Disconnects on every path, early returns included.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            // Gson returns null for an empty string, so the 401 path, or an IOException, yields null.
            try {
                return app.getGson().fromJson(sb.toString(), KiosBankResponse.class);
            } catch (JsonParseException e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
                return null;
            }
        }

        protected void onPostExecute(KiosBankResponse result) {
            super.onPostExecute(result);

            loading = false;

            // Trace: first POST gets 401 with retried false, so a handshake flagged retried runs
            // and passes that flag to the next RegisterTask; if that POST also gets 401, this
            // check fails and the listener receives the code-0 error.
            if (retry && !retried) {
                RegisterFragment.HandshakeTask handshake = new RegisterFragment.HandshakeTask(register);
                handshake.retried = true;
                handshake.execute();
                return;
            }
            if (listener != null) {
                // An error status is reported as code 2; a null result from an empty body or an
                // I/O error as code 0.
                if (result != null) {
                    listener.onRegisterResult(null, result);
                } else if (error != null) {
                    listener.onRegisterResult(error, null);
                } else {
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(0);
                    errorInfo.setUrl("");
                    errorInfo.setExceptionMessage("error preparing request object");
                    errorInfo.setInternalMessage("error preparing request object");

                    if (listener != null) {
                        listener.onRegisterResult(errorInfo, null);
                    }
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Called on the launching thread before the background work begins.
            loading = true;

            if (listener != null) {
                listener.showProgress(progressMessage);
            }
        }
    }

    class HandshakeTask extends AsyncTask<Void, Void, KiosBankResponse> {
        KiosBankRegister register;
        /**
         * Carried into the RegisterTask this handshake launches; false when started by
         * startHandshake.
         */
        boolean retried;

        HandshakeTask(KiosBankRegister register) {
            this.register = register;
        }

        /**
         * GET without credentials to the same endpoint, sent only to receive the 401 challenge. It
         * uses the same timeouts as the register request.
         */
        protected KiosBankResponse doInBackground(Void... params) {
            HttpsURLConnection urlConnection;
            StringBuffer sb = new StringBuffer();
            try {
                URL url = new URL(AppUtils.buildLocalUrl("auth/Cek-Register"));
                RegisterFragment.setUpSsl();
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(15 * 1000);
                urlConnection.setReadTimeout(15 * 1000);
                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                // Any status other than 401 leaves authorization unchanged, so the POST reuses the
                // last stored challenge.
                if (responseCode == 401) {
                    String wwwAuthHeader = urlConnection.getHeaderField("WWW-Authenticate");
                    authorization.parsingAuthenticate(wwwAuthHeader);
                }


                urlConnection.disconnect();

            } catch (IOException e) {
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
                e.printStackTrace();

            }
            // Nothing is appended to sb, so Gson returns null; onPostExecute ignores the value.
            return app.getGson().fromJson(sb.toString(), KiosBankResponse.class);
        }

        protected void onPostExecute(KiosBankResponse result) {
            super.onPostExecute(result);

            // The register task's onPreExecute runs inside execute() below, setting loading back
            // to true straight away.
            loading = false;

            RegisterFragment.RegisterTask task = new RegisterFragment.RegisterTask(register);
            // Passing the flag on is what limits each chain to one retry.
            task.retried = retried;
            task.execute();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading = true;

            if (listener != null) {
                listener.showProgress(progressMessage);
            }
        }
    }

}
