/*
 * Registers with the Services/Registrasi-PP HTTPS endpoint in two steps and reports the outcome to
 * the host. ChallengeTask connects without credentials and, on a 401, parses the WWW-Authenticate
 * header into the shared authorization object. It then always starts RegisterTask, which posts the
 * request as JSON with an Authorization header built from that object and parses the reply into a
 * KiosBankResponse. A 401 on the post triggers one fresh challenge and one more post.
 */
package app.registration;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ErrorInfo;
import com.rallalin.ireap.model.KiosBankAuthorization;
import com.rallalin.ireap.model.KiosBankRegister;
import com.rallalin.ireap.model.KiosBankResponse;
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

public class RegistrationFragment extends BaseFragment
{

  /**
   * Set in onCreate only when an activity is present. Both tasks call getGson on it, so
   * registration must start after onCreate.
   */
  private iReapApplication application;

  /**
   * Assigned from the host on attach and cleared on detach. Each callback checks it for null, so
   * results that arrive while detached are dropped.
   */
  private Listener listener;
  /**
   * True from a task's onPreExecute until its onPostExecute. It is briefly false between
   * ChallengeTask finishing and RegisterTask starting.
   */
  private boolean loading = false;
  private String statusMessage = " ";
  /**
   * Shared by both tasks: ChallengeTask fills it from the server challenge, and RegisterTask adds
   * client fields and reads the header. It keeps its state across a retry.
   */
  private KiosBankAuthorization authorization = new KiosBankAuthorization();
  private Context context;

  /**
   * Implemented by the host. onAttach casts the activity or context to this type, so a host that
   * does not implement it fails with ClassCastException.
   */
  public interface Listener
  {
    void onResult(ErrorInfo errorInfo, KiosBankResponse response);

    void onMessage(String message);
  }

  /**
   * Fetches the server's authentication challenge, then starts the registration.
   */
  class ChallengeTask extends AsyncTask<Void, Void, KiosBankResponse>
  {
    KiosBankRegister request;
    boolean retried;

    ChallengeTask(KiosBankRegister register)
    {
      this.request = register;
    }

    /**
     * Runs on the main thread. The challenge response is not used, and a RegisterTask is started
     * even if the challenge request failed.
     */
    protected void finishChallenge(KiosBankResponse response)
    {
      super.onPostExecute(response);
      RegistrationFragment.this.loading = false;

      RegistrationFragment.RegisterTask task = new RegistrationFragment.RegisterTask(this.request);
      // Carrying the flag forward stops a second 401 from starting a third round.
      task.retried = this.retried;
      task.execute(new Void[0]);
    }

    /**
     * Opens a default GET connection with 15-second timeouts. Only a 401 reply updates the
     * authorization; any other status or an IOException leaves it as it was.
     */
    protected KiosBankResponse requestChallenge(Void[] params)
    {
      StringBuffer buffer = new StringBuffer();

      try
      {
        URL url = new URL(AppUtils.buildLocalUrl("Services/Registrasi-PP"));
        RegistrationFragment.configureSsl();
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.connect();

        if (connection.getResponseCode() != 401)
          connection.disconnect();
        else {
          String header = connection.getHeaderField("WWW-Authenticate");
          RegistrationFragment.this.authorization.parsingAuthenticate(header);
          connection.disconnect();
        }
      } catch (IOException e) {
        Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        e.printStackTrace();
      }

      return RegistrationFragment.this.application.getGson().fromJson(buffer.toString(), KiosBankResponse.class);
    }

    protected KiosBankResponse doInBackground(Void... params)
    {
      return requestChallenge(params);
    }

    protected void onPostExecute(KiosBankResponse response)
    {
      finishChallenge(response);
    }

    protected void onPreExecute()
    {
      super.onPreExecute();
      RegistrationFragment.this.loading = true;
      if (RegistrationFragment.this.listener != null)
        RegistrationFragment.this.listener.onMessage(RegistrationFragment.this.statusMessage);
    }
  }
  class RegisterTask extends AsyncTask<Void, Void, KiosBankResponse>
  {
    KiosBankRegister request;
    // Set on the worker thread and handled in handleRegistrationResult on the main thread.
    ErrorInfo error;
    /**
     * Set on the worker thread when the post returns 401, and read in handleRegistrationResult.
     */
    boolean retry;
    boolean retried;

    RegisterTask(KiosBankRegister register)
    {
      this.request = register;
    }

    /**
     * Runs on the main thread. A non-null response goes to the listener with a null ErrorInfo, an
     * error status as code 2, and any other null one as error code 0.
     */
    protected void handleRegistrationResult(KiosBankResponse response)
    {
      super.onPostExecute(response);

      RegistrationFragment.this.loading = false;

      // Allows one retry round. A first 401 gives retry true and retried false, so a new
      // ChallengeTask runs with retried true. If its RegisterTask also gets a 401, both flags are
      // true and the listener receives the code 0 error.
      if (this.retry && !this.retried)
      {
        RegistrationFragment.ChallengeTask challenge = new RegistrationFragment.ChallengeTask(this.request);
        challenge.retried = true;
        challenge.execute(new Void[0]);
        return;
      }
      if (RegistrationFragment.this.listener != null)
        if (response != null)
        {
          RegistrationFragment.this.listener.onResult(null, response);
        }
        else if (this.error != null)
        {
          RegistrationFragment.this.listener.onResult(this.error, null);
        }
        else
        {
          // Code 0 covers the remaining null results: an IOException, a missing or empty body, a
          // JSON parse failure, or a second 401.
          ErrorInfo errorInfo = new ErrorInfo();
          errorInfo.setCode(0);
          errorInfo.setUrl("");
          errorInfo.setExceptionMessage("error preparing request object");
          errorInfo.setInternalMessage("error preparing request object");
          if (RegistrationFragment.this.listener != null)
            RegistrationFragment.this.listener.onResult(errorInfo, null);
        }
    }

    /**
     * Runs on the worker thread. It posts the request as UTF-8 JSON with 15-second timeouts and
     * returns the parsed reply, or null with error either set or unset.
     */
    protected KiosBankResponse sendRegistration(Void[] params)
    {
      StringBuffer buffer = new StringBuffer();
      HttpsURLConnection connection = null;
      try
      {
        URL url = new URL(AppUtils.buildLocalUrl("Services/Registrasi-PP"));
        RegistrationFragment.configureSsl();
        connection = (HttpsURLConnection)url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(true);

        // The client nonce comes from the store name and the nonce count from generateRandomCode.
        // Both are set before getAuthorization reads them.
        RegistrationFragment.this.authorization.setClientNonce(RegistrationFragment.this.application.getStoreName());
        RegistrationFragment.this.authorization.setNonceCount(RegistrationFragment.this.application.generateRandomCode());
        RegistrationFragment.this.authorization.setRequestURI("/Services/Registrasi-PP");
        RegistrationFragment.this.authorization.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", RegistrationFragment.this.authorization.getAuthorization());

        // getOutputStream opens the connection, so the body is written first; the later connect
        // call is ignored because the connection is already open.
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(RegistrationFragment.this.application.getGson().toJson(this.request).getBytes("UTF-8"));
        outputStream.close();
        connection.connect();
        int responseCode = connection.getResponseCode();

        // A 200 body is read line by line, with a newline appended after each line.
        if (responseCode == 200) {
          InputStream inputStream = connection.getInputStream();
          if (inputStream == null)
          {
            return null;
          }

          BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
          String line;
          while ((line = reader.readLine()) != null)
          {
            buffer.append(line);
            buffer.append("\n");
          }

          if (buffer.length() == 0)
          {
            return null;
          }

        }
        else if (responseCode == 401) {
          // Authorization rejected: handleRegistrationResult fetches a new challenge and
          // registers again once
          this.retry = true;
        }
        else {
          // Other statuses read the error stream. If it is missing or empty, the method returns
          // null with error unset, and the listener gets code 0 instead of 2.
          InputStream inputStream = connection.getErrorStream();
          if (inputStream == null)
          {
            return null;
          }

          BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
          String line;
          while ((line = reader.readLine()) != null)
          {
            buffer.append(line);
            buffer.append("\n");
          }
          if (buffer.length() == 0)
          {
            return null;
          }

          // Code 2 marks a non-200, non-401 status and sets it apart from code 0 for a null
          // response. handleRegistrationResult reports it on the main thread.
          ErrorInfo errorInfo = new ErrorInfo();
          errorInfo.setCode(2);
          errorInfo.setUrl("");
          errorInfo.setExceptionMessage("error preparing request object");
          errorInfo.setInternalMessage("error preparing request object");
          this.error = errorInfo;
          return null;
        }

      }
      catch (IOException e)
      {
        Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        e.printStackTrace();
        return null;
      }
      finally
      {
        if (connection != null)
          connection.disconnect();
      }

      // Reached after a 200 or a 401. An empty buffer or a JsonParseException yields null, which
      // the main thread reports as code 0.
      try
      {
        return RegistrationFragment.this.application.getGson().fromJson(buffer.toString(), KiosBankResponse.class);
      }
      catch (JsonParseException e)
      {
        Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        return null;
      }
    }

    protected KiosBankResponse doInBackground(Void... params)
    {
      return sendRegistration(params);
    }

    protected void onPostExecute(KiosBankResponse response)
    {
      handleRegistrationResult(response);
    }

    protected void onPreExecute()
    {
      super.onPreExecute();
      RegistrationFragment.this.loading = true;
      if (RegistrationFragment.this.listener != null)
        RegistrationFragment.this.listener.onMessage(RegistrationFragment.this.statusMessage);
    }
  }

  static final HostnameVerifier allowAllHostnames = new HostnameVerifier()
  {
    public boolean verify(String hostname, SSLSession session)
    {
      return true;
    }
  };

  static void configureSsl()
  {
    installDefaultSslContext();
  }

  public static RegistrationFragment newInstance(String tag)
  {
    RegistrationFragment fragment = new RegistrationFragment();
    Bundle bundle = new Bundle();
    bundle.putString("tag", tag);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Builds an SSLContext with the default key and trust managers (the null arguments) and installs
   * its socket factory as the process-wide default for HttpsURLConnection instances created
   * afterwards.
   */
  private static void installDefaultSslContext() {
    try {
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, null, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
    catch (Exception e)
    {
    }
  }

  public boolean isLoading() {
    return this.loading;
  }

  public void startRegistration(KiosBankRegister register) {
    new ChallengeTask(register).execute(new Void[0]);
  }

  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    this.listener = ((Listener)activity);
    this.context = activity;
  }

  /**
   * Retaining the instance keeps the fragment and its running tasks across configuration changes,
   * while onAttach rebinds the listener so results reach the new activity.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
    if (getActivity() != null)
      this.application = ((iReapApplication)getActivity().getApplication());
  }

  /**
   * Clearing the listener stops finished tasks from calling a detached host; their results are
   * dropped, not queued.
   */
  public void onDetach()
  {
    super.onDetach();
    this.listener = null;
  }

  public void onAttach(Context context)
  {
    super.onAttach(context);
    this.listener = ((Listener)context);
    this.context = context;
  }
}
