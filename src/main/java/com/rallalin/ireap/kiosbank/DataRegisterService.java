/*
 * Runs on the IntentService worker thread. It reads a JSON-encoded KiosBankData from the
 * "KeyKiosBank" extra, stamps it with the current create and update times and a fixed author
 * label, and serialises it again. It then posts the result as a JSON body to the databank "post"
 * endpoint through the shared request queue. InsertOTPActivity.onResult starts it after
 * registration succeeds, and the method queues the request without waiting for any reply.
 */
package com.rallalin.ireap.kiosbank;

import app.registration.RequestManager;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.KiosBankData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRegisterService extends IntentService {

    public DataRegisterService() {
        // The name given to the superclass labels the worker thread that runs onHandleIntent.
        super("KiosBankIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // String literals are interned, so this lock is shared with any other code that
        // synchronizes on the same literal text.
        synchronized ("KiosBankIntentService") {
            Bundle extras = intent.getExtras();
            // An intent without extras or without the "KeyKiosBank" key is dropped, and nothing is
            // posted.
            if (extras != null && extras.containsKey("KeyKiosBank")) {
                iReapApplication app = (iReapApplication) getApplication();
                KiosBankData kiosBankData = app.getGson().fromJson(extras.getString("KeyKiosBank"), KiosBankData.class);

                Gson gson = app.getGson();
                // Both timestamps come from the device clock at handling time, not from the
                // caller, so the create and update times are always equal here.
                kiosBankData.setCreateTime(new Date());
                kiosBankData.setUpdateTime(new Date());
                kiosBankData.setCreateBy("iReap Lite");
                kiosBankData.setUpdateBy("iReap Lite");
                // The application's Gson writes the date fields in whatever format that instance
                // uses, and the same instance parsed the incoming extra.
                String payload = gson.toJson(kiosBankData);

                // Appends a "post" segment to the base from AppUtils.buildProUrl, giving that base
                // followed by /post.
                String url = Uri.parse(AppUtils.buildProUrl("iReapMobileServer/databank")).buildUpon()
                        .appendPath("post")
                        .build()
                        .toString();

                // If the Gson output cannot be parsed as JSON, obj stays null and the exception is
                // only logged, but the request below is still built with it.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(payload);
                } catch (JSONException ex) {
                    Log.e("SubmitIntentService", String.valueOf(ex.getMessage()), ex);
                }

                // Both the response listener and the error listener are empty, so the outcome of
                // the post has no effect in the app.
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, obj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

                // The request is handed to the shared queue rather than sent inline, so
                // onHandleIntent returns right after this.
                RequestManager.getInstance().addToQueue(jsonObjReq);

            }
        }
    }

}
