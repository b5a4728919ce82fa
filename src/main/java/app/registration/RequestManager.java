package app.registration;

import android.content.Context;

import q0.n_2;
import q0.o_2;
import q0.r_2;

import r0.m_2;

public class RequestManager {
	private static RequestManager instance;
	private o_2 requestQueue;

	private int    timeoutMs = 5000;
	private r_2 retryPolicy = new q0.e_2(5000, 0, 1.0F);

	private RequestManager(Context context) {
		requestQueue = m_2.a(context);
	}
	
	/**
	 * Returns null until initialize() has run; later initialize() calls keep the first instance.
	 */
	public static RequestManager getInstance() {
		return instance;
	}

	public static void initialize(Context context) {
		if(instance==null)
			instance = new RequestManager(context);
	}

	public void addToQueue(n_2 request) {
		// Every request gets the shared retry policy before it is queued.
		request.R(retryPolicy);  
		requestQueue.a(request);
	}
	
}
