/*
 * Holds one Volley RequestQueue for the whole process. initialize must run before getInstance
 * returns anything but null, and later calls to initialize are ignored. Each request added through
 * addToQueue is given a five-second timeout with no retries.
 */
package app.registration;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;

import com.android.volley.toolbox.Volley;

public class RequestManager {
	private static RequestManager instance;
	private RequestQueue requestQueue;

	private int    timeoutMs = 5000;
	/**
	 * DefaultRetryPolicy(5000, 0, 1.0F) means a 5000 ms initial timeout, zero retries and a
	 * backoff multiplier of 1, shared by every queued request.
	 */
	private RetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 0, 1.0F);

	private RequestManager(Context context) {
		requestQueue = Volley.newRequestQueue(context);
	}
	
	public static RequestManager getInstance() {
		return instance;
	}

	public static void initialize(Context context) {
		if(instance==null)
			instance = new RequestManager(context);
	}

	public void addToQueue(Request request) {
		request.setRetryPolicy(retryPolicy);  
		requestQueue.add(request);
	}
	
}
