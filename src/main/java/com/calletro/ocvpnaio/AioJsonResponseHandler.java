/*
 * Bundles the callbacks for one request: one kind of success listener (JSON object, string or
 * stream), an optional failure listener and an optional retry listener, all set through the
 * constructors. AioHttp reads these fields directly and calls the listeners itself. The
 * status-code methods below are a separate entry point that forwards to the same listeners,
 * catching and logging anything a listener throws.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import java.io.InputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AioJsonResponseHandler {

    static final String TAG = "AioJsonResponseHandler";

    /**
     * Each constructor sets at most one of the three success fields; AioHttp prefers the stream
     * listener, then the JSON one, then the string one.
     */
    OnSuccessListener successListener;
    OnFailtureListener failtureListener;
    OnRetryListener retryListener;
    OnSuccessListenerStr successListenerStr;
    OnSuccessListenerStream successListenerStream;

    public AioJsonResponseHandler() {
    }

    public AioJsonResponseHandler(OnSuccessListener successListener) {
        this.successListener = successListener;
    }

    public AioJsonResponseHandler(OnSuccessListenerStr successListenerStr) {
        this.successListenerStr = successListenerStr;
    }

    public AioJsonResponseHandler(OnSuccessListenerStream successListenerStream) {
        this.successListenerStream = successListenerStream;
    }

    public AioJsonResponseHandler(OnSuccessListenerStream successListenerStream, OnFailtureListener failtureListener) {
        this.successListenerStream = successListenerStream;
        this.failtureListener = failtureListener;
    }

    public AioJsonResponseHandler(OnSuccessListenerStr successListenerStr, OnFailtureListener failtureListener) {
        this.successListenerStr = successListenerStr;
        this.failtureListener = failtureListener;
    }

    public AioJsonResponseHandler(OnSuccessListener successListener, OnFailtureListener failtureListener) {
        this.successListener = successListener;
        this.failtureListener = failtureListener;
    }

    public AioJsonResponseHandler(OnSuccessListener successListener, OnFailtureListener failtureListener, OnRetryListener retryListener) {
        this.successListener = successListener;
        this.failtureListener = failtureListener;
        this.retryListener = retryListener;
    }

    /**
     * Forwards to the failure listener and logs any exception it throws instead of rethrowing; the
     * status code, headers and error body are ignored.
     */
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
        if (failtureListener != null) {
            try {
                failtureListener.onFailure();
            } catch (Exception e) {
                Log.d(TAG, "onFailure err");
                e.printStackTrace();
            }

        }
    }

    /**
     * Same forwarding and logging as the JSONObject overload.
     */
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        if (failtureListener != null) {
            try {

                failtureListener.onFailure();
            } catch (Exception e) {
                Log.d(TAG, "onFailure err");
                e.printStackTrace();
            }

        }
    }

    /**
     * Same forwarding as the other overloads; the unbraced if guards the whole try statement.
     */
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

        if (failtureListener != null)
            try {

                failtureListener.onFailure();
            } catch (Exception e) {
                Log.d(TAG, "onFailure err");
                e.printStackTrace();
            }
    }

    /**
     * Passes the attempt number to the retry listener, if any, and swallows its exceptions.
     */
    public void onRetry(int retryNo) {
        if (retryListener != null) {
            try {

                retryListener.onRetry(retryNo);
            } catch (Exception e) {
                Log.d(TAG, "onRetry err");
                e.printStackTrace();
            }
        }
    }

    public void onFinish() {
    }

    /**
     * The only success overload that reaches a listener; the response is passed through as
     * received.
     */
    public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
        if (successListener != null) {
            try {
                successListener.onSuccess(response);
            } catch (Exception e) {
                Log.d(TAG, "onSuccess err");
                e.printStackTrace();
            }

        }
    }

    public void onStart() {
    }

    /**
     * Logs the array without calling any listener, not even the JSON one.
     */
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        Log.d("AioJson", "onSuccess JSONArray " + response);
    }

    /**
     * Logs the string without calling the string listener.
     */
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        Log.d("AioJson", "onSuccess responseString " + responseString);
    }

    public interface OnSuccessListener {
        public void onSuccess(org.json.JSONObject response);
    }

    public interface OnSuccessListenerStr {
        public void onSuccess(String response);
    }

    /**
     * Receives the open body stream; AioHttp closes the response as soon as this returns.
     */
    public interface OnSuccessListenerStream {
        public void onSuccess(InputStream response);
    }

    public interface OnFailtureListener {
        public void onFailure();
    }

    public interface OnRetryListener {
        public void onRetry(int retryNo);
    }
}
