/*
 * Retained fragment that checks a one-time password against the local auth/Cek-OTP endpoint in two
 * steps. submitOtp starts an AuthChallengeTask, which connects without credentials and, on a 401,
 * loads the WWW-Authenticate challenge into the shared authorization object. When that task
 * finishes it starts an OtpSubmitTask, which POSTs the OTP as JSON with an Authorization header
 * built from that object. A 401 on the first submit runs the pair once more. Results and errors
 * reach the host through OtpListener, and loading tracks whether a task is running.
 */
package app.registration;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ErrorInfo;
import com.rallalin.ireap.model.KiosBankAuthorization;
import com.rallalin.ireap.model.KiosBankOTP;
import com.rallalin.ireap.model.KiosBankResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class OtpFragment extends BaseFragment {
  private OtpListener           		listener;
  private boolean               		loading 		= false;
  private String                		loadingMessage  = " ";
  /**
   * Shared by both tasks: the challenge writes the server's parameters into it, and the submit
   * adds nonce and request fields before reading the header, so a submit relies on a challenge
   * having run first.
   */
  private KiosBankAuthorization		authorization 	= new KiosBankAuthorization();
  private Context 						context;
  private iReapApplication        app;



  /**
   * Called before each connection, replacing the process-wide default socket factory for
   * HttpsURLConnection each time.
   */
  static void initSecurity() {
    initSslContext();
  }

  public static OtpFragment newInstance(String tag) {
    OtpFragment fragment = new OtpFragment();
    Bundle bundle 		 = new Bundle();
    bundle.putString("tag", tag);
    fragment.setArguments(bundle);
     return fragment;
  }

  // Installs a default TLS context that verifies certificates and host names
  private static void initSslContext() {
    try {
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, null, new SecureRandom());
      // The new default applies to every HttpsURLConnection opened afterwards in the process; any
      // failure is ignored, leaving the previous default in place.
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
    }
  }

  /**
   * AsyncTask.execute must be called on the UI thread; the listener hears back later on that same
   * thread.
   */
  public void submitOtp(KiosBankOTP kiosOTP) {
  	AuthChallengeTask task = new AuthChallengeTask(kiosOTP);
  	task.execute();

  }

  public boolean isLoading() {
    return loading;
  }


  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity) {
  	super.onAttach(activity);
    // The host must implement OtpListener or this cast throws ClassCastException; both onAttach
    // overloads set listener and context, so either call path is enough.
    listener 		= (OtpListener) activity;
    this.context 	= activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept across configuration changes so a running task can report to the next host; callbacks
    // that arrive while detached are dropped because onDetach clears the listener.
    setRetainInstance(true);
    if(getActivity() != null)
    	app = (iReapApplication) getActivity().getApplication();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    listener = (OtpListener) context;
    this.context = context;
  }
  public interface OtpListener {
    void onMessage(String result);
    void onOtpChecked(ErrorInfo error, KiosBankResponse response);
  }

  class OtpSubmitTask extends AsyncTask<Void, Void, KiosBankResponse> {
    KiosBankOTP kiosOTP;
    // Set on the worker thread and handled in handleResponse on the main thread.
    ErrorInfo error;
    /**
     * retry is set by a 401 reply; retried marks the second attempt, so the pair is repeated at
     * most once.
     */
    boolean retry;
    boolean retried;

    OtpSubmitTask(KiosBankOTP kiosOTP) {
      this.kiosOTP = kiosOTP;
    }

    protected KiosBankResponse submitRequest(Void... params) {
      KiosBankResponse kiosResponse = null;
      String       	inputLine;
      StringBuffer    result = new StringBuffer();
      HttpsURLConnection myConn = null;

      try {
        URL myUrl = new URL(AppUtils.buildLocalUrl("auth/Cek-OTP"));

        initSecurity();

        myConn= (HttpsURLConnection) myUrl.openConnection();
        myConn.setConnectTimeout(15000);
        myConn.setReadTimeout(15000);

        myConn.setRequestMethod("POST");
        myConn.setDoOutput(true);
        myConn.setDoInput(true);
        myConn.setUseCaches(true);
        // The client nonce comes from the store name and the nonce count from a new random code on
        // every submit; both must be set before getAuthorization builds the header.
        authorization.setClientNonce(app.getStoreName());
        authorization.setNonceCount(app.generateRandomCode());
        authorization.setRequestURI("/auth/Cek-OTP");
        authorization.setRequestMethod("POST");

        myConn.setRequestProperty("Content-Type", "application/json");

        myConn.setRequestProperty("Authorization", authorization.getAuthorization());

        // The body is written before connect(); getOutputStream already opens the connection, so
        // the later connect call adds nothing.
        OutputStream os = myConn.getOutputStream();
        byte[] input = app.getGson().toJson(kiosOTP).getBytes("UTF-8");

        os.write(input);
        os.close();

        myConn.connect();

        int    respCode = myConn.getResponseCode();
        // A 200 reply is read line by line into result, each line followed by a newline; an empty
        // body returns null, which handleResponse reports as a code-0 error.
        if (respCode == 200) {
          InputStream in = myConn.getInputStream();

          if (in == null) {
            return null;
          }

          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((in)));
          while ((inputLine = bufferedReader.readLine()) != null) {
            result.append(inputLine).append("\n");
          }

          if (result.length() == 0) {
            return null;
          }
        }
        else if(respCode == 401){
        	// A 401 leaves result empty and falls through to parsing, which gives null, so
        	// handleResponse sees retry set and no error.
        	retry = true;

        }else {
          // Any other status reads the error body only to see that it has content, then reports a
          // fixed code-2 ErrorInfo; an empty or missing body returns null with no error, which
          // becomes code 0.
          InputStream errorStream = myConn.getErrorStream();

          if(errorStream == null){
            return null;
          }

          BufferedReader bufferedReader = new BufferedReader(new InputStreamReader((errorStream)));
          while ((inputLine = bufferedReader.readLine()) != null) {
            result.append(inputLine).append("\n");
          }

          if (result.length() == 0) {
            return null;
          }

          ErrorInfo error = new ErrorInfo();
          error.setCode(2);
          error.setUrl(""); 
          error.setExceptionMessage("error preparing request object");
          error.setInternalMessage("error preparing request object");

          this.error = error;
          return null;
        }

      }
      catch (IOException e) {
        Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        e.printStackTrace();
        return null;
      }
      finally {
        // Runs on every path, including the early returns above, so the connection is always
        // released.
        if (myConn != null)
          myConn.disconnect();
      }

      try {
        // Malformed JSON returns null, which reaches the listener as a code-0 error.
        kiosResponse = app.getGson().fromJson(result.toString(), KiosBankResponse.class);
      } catch (JsonSyntaxException e) {
        return null;
      }

      return kiosResponse;
    }

    /**
     * Runs on the UI thread. An error status is delivered as code 2, any other null response as
     * a code-0 error, and nothing is delivered while no listener is attached.
     */
    protected void handleResponse(KiosBankResponse kiosResponse) {
      super.onPostExecute(kiosResponse);
      // Cleared before any restart; the new task's onPreExecute sets it again.
      loading = false;

      // A first 401 starts a new challenge, which submits once more.
      if(retry && !retried) {
        // The challenge passes retried=true on to the submit it spawns, so a second 401 reaches
        // the listener as a code-0 error instead of looping.
        AuthChallengeTask challenge = new AuthChallengeTask(kiosOTP);
        challenge.retried = true;
        challenge.execute();
        return;
      }
      if(listener != null) {
        if(kiosResponse != null)
          listener.onOtpChecked(null, kiosResponse);
        else if(error != null)
          listener.onOtpChecked(error, null);
        else {
          ErrorInfo error = new ErrorInfo();
          error.setCode(0);
          error.setUrl(""); 
          error.setExceptionMessage("error preparing request object");
          error.setInternalMessage("error preparing request object");

          if(listener != null)
              listener.onOtpChecked(error, null);
        }
      }
    }

    @Override
    protected KiosBankResponse doInBackground(Void... params) {
      return submitRequest(params);
    }

    @Override
    protected void onPostExecute(KiosBankResponse result) {
      handleResponse(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Runs on the UI thread before the request starts; the listener receives loadingMessage, a
      // single space unless changed.
      loading = true;
      if(listener != null)
        listener.onMessage(loadingMessage);
    }

  }

  class AuthChallengeTask extends AsyncTask<Void, Void, KiosBankResponse> {
    KiosBankOTP kiosOTP;
    boolean retried;

    AuthChallengeTask(KiosBankOTP kiosOTP) {
      this.kiosOTP = kiosOTP;
    }

    protected KiosBankResponse requestChallenge(Void... params) {
      StringBuffer    result = new StringBuffer();

      try {
        URL myUrl = new URL(AppUtils.buildLocalUrl("auth/Cek-OTP"));

        initSecurity();
        // A plain request with no body or Authorization header; only a 401 reply changes any
        // state.
        HttpsURLConnection myConn= (HttpsURLConnection) myUrl.openConnection();
        myConn.setConnectTimeout(15000);
        myConn.setReadTimeout(15000);
        myConn.connect();
        int healthCheckResponse = myConn.getResponseCode();
        if (healthCheckResponse == 401) {
        	String header = myConn.getHeaderField("WWW-Authenticate");
        	authorization.parsingAuthenticate(header);
        	
        }

        // If an IOException occurs it is logged, this line is skipped, and the submit still
        // follows with whatever challenge the authorization object already holds.
        myConn.disconnect();

      } catch (IOException e) {
        Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        e.printStackTrace();
      }

      // result stays empty here, so Gson returns null; handleChallenge ignores the value anyway.
      return app.getGson().fromJson(result.toString(), KiosBankResponse.class);
    }

    protected void handleChallenge(KiosBankResponse kiosResponse) {
      super.onPostExecute(kiosResponse);
      loading = false;

      // The submit always follows the challenge, whatever it returned, and carries the retried
      // flag forward.
      OtpSubmitTask task = new OtpSubmitTask(kiosOTP);
      task.retried = retried;
      task.execute();
    }

    @Override
    protected KiosBankResponse doInBackground(Void... params) {
      return requestChallenge(params);
    }

    @Override
    protected void onPostExecute(KiosBankResponse result) {
      handleChallenge(result);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      loading = true;
      if(listener != null)
        listener.onMessage(loadingMessage);
    }

  }

}
