/*
 * Sends one JSON POST at a time through a shared Volley queue. The calling thread polls a volatile
 * flag every 30 ms until Volley's success or error listener clears it. The method returns the
 * response body, or null on error, with the error text available from getError until the next call
 * resets it.
 */
package net.alrato.omnisinterface;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Single process-wide instance holding one Volley queue. sendPostRequest makes the caller wait
 * until the reply or error arrives; callers on several threads take their turn.
 */
public class HTTPHandler {
  // Implement HTTPHandler as Singleton
  // Instantiation of the RequestQueue or a request queue only.
  private final RequestQueue mNetworkQueue;
  /**
   * Written by the Volley listener and read by the waiting caller, hence volatile.
   */
  private volatile boolean mRequestInProgress = false;
  // Default timeout for POST requests - 10 seconds
  private int mTimeout = 10000;
  /**
   * Reset to "" at the start of each call, so a failed call returns null rather than an earlier
   * body.
   */
  private String mStringResponse = "";
  private static HTTPHandler mInstance;
  private String mError = "";

  private HTTPHandler(Context context) {
    mNetworkQueue = Volley.newRequestQueue(context);
  }

  public static HTTPHandler getOrCreateInstance(Context context) {
    if (mInstance == null) {
      mInstance = new HTTPHandler(context);
    }
    return mInstance;
  }

  static HTTPHandler getInstance() {
    return mInstance;
  }

  /**
   * Synchronized, so a second caller waits until the first reply or error has arrived.
   */
  public synchronized String sendPostRequest(String url, final String body) {
    mRequestInProgress = true;
    mStringResponse = "";
    mError = "";
    //volley setup
    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                                    new Response.Listener<String>() {
                                                      @Override
                                                      public void onResponse(String response) {
                                                        mStringResponse = response;
                                                        mRequestInProgress = false;
                                                      }
                                                    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        mStringResponse = null;
        setError(error.getLocalizedMessage());
        mRequestInProgress = false;
      }
    }) {
      @Override
      public String getBodyContentType() {
        return "application/json; charset=UTF-8";
      }

      @Override
      public byte[] getBody() throws AuthFailureError {
        return body.getBytes();
      }
    };
    // The current timeout with no retries and no backoff. Example: with the default 10000 a
    // request fails after about 10 s and is not resent. A new value from setTimeout applies from
    // the next call.
    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
        mTimeout,
        0,
        0.0F)).setShouldCache(false);
    mNetworkQueue.add(stringRequest);

    // Loops until a listener fires; an interrupt is printed and the wait goes on.
    while (mRequestInProgress) {
      try {
        Thread.sleep(30, 0);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    return mStringResponse;
  }

  public void setTimeout(int msTimeout) {
    mTimeout = msTimeout;
  }

  private void setError(String err) {
    mError = err;
  }

  public String getError() {
    return mError;
  }
}
