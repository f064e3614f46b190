/*
 * Adapts the HTTP client's callbacks to small listener interfaces. A successful response with a
 * byte body is decoded as UTF-8 and handed to the success listener. A failure with a status code
 * notifies the failure listener, and a retry notifies the retry listener. Only the success
 * listener is set through the constructor; the other two are package-visible fields assigned
 * directly. All other overloads only log.
 */
package com.calletro.ocvpnaio;

import org.apache.http.Header;

/**
 * Receives request callbacks and forwards them to the registered listeners.
 */
public class AioAsyncResponseHandler  {
    OnSuccessListener successListener;
	OnFailtureListener failtureListener;
	
    public AioAsyncResponseHandler(OnSuccessListener successListener) {
        super();
        this.successListener = successListener;
    }

    public void onStart() {
        // called before request is started
    	log("onStart");
    }

    public void onFailure(int statusCode, Header[] headers,
                          byte[] responseBody, Throwable error) {
    	log("onFailure");
    	if(failtureListener!=null) failtureListener.onFailure();
    }

    public void onFailure(Throwable e) {
    	log("onFailure e0 " +e);
    }

    public void onFailure(Throwable e, String response) {
    	log("onFailure e1 " +e+" , "+response);
    }

    public void onFailure(Throwable e, String response, int statusCode) {
    	log("onFailure e2 " +e+" , "+response);
    }

    public void onFailure(Throwable e, String response, int statusCode, Header[] headers) {
    	log("onFailure e3 " +e);
    }

    OnRetryListener retryListener;
	public void onRetry() {
		log("onRetry");
        if(retryListener!=null) retryListener.onRetry();
    }

    /**
     * Only this success overload reaches a listener; the string overloads below only log.
     */
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    	log("onSuccess");
    	if(successListener!=null) successListener.onSuccess(new String(responseBody, org.apache.commons.io.Charsets.UTF_8));
    }

    public void onSuccess(String response) {
    	log("onSuccess e0 " +response);
    }

    public void onSuccess(int statusCode, String response) {
    	log("onSuccess e1 " +statusCode+" , "+response);
    }

    public void onSuccess(int statusCode, String response, Header[] headers) {
    	log("onSuccess e2 " +statusCode+" , "+response);
    }
    

    public void onFinish() {
    	log("onFinish");
    }
    
    public void onProgress(int count, int total){
    	log("onProgress");
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    static void log(String msg){
    }
    
    
    public interface OnSuccessListener{
    	void onSuccess(String response);
    }
    
    public interface OnFailtureListener{
    	void onFailure();
    }
    
    public interface OnRetryListener{
    	void onRetry();
    }

}
