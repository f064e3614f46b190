package com.calletro.ocvpnaio;

/**
 * What RequestBuilder.enqueue calls back with: the response body on success, or the failure
 * callback (when one is given) on a network error or a non-2xx answer.
 */
public class AsyncCallback {
    public interface SuccessCallback {
        void onSuccess(String body);
    }

    public interface FailureCallback {
        void onFailure();
    }

    private final SuccessCallback successCallback;
    private final FailureCallback failureCallback;

    public AsyncCallback(SuccessCallback successCallback) {
        this(successCallback, null);
    }

    public AsyncCallback(SuccessCallback successCallback, FailureCallback failureCallback) {
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
    }

    public void onSuccess(String body) {
        successCallback.onSuccess(body);
    }

    public void onFailure() {
        if (failureCallback != null) {
            failureCallback.onFailure();
        }
    }
}
