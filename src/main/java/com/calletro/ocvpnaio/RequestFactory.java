package com.calletro.ocvpnaio;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * POST requests to the root server with the params sent as form fields.
 */
public class RequestFactory {
    private static final String TAG = "RequestFactory";
    /**
     * One client for all requests, so connections are pooled. A blocked execute can wait 15 s to
     * connect and then up to 30 s per read.
     */
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static RequestBuilder newRequest(String url) {
        return new RequestBuilder(url);
    }

    public static BlockingRequest newBlockingRequest(String url) {
        return new BlockingRequest(url);
    }

    public static class RequestBuilder {
        final String url;
        final FormBody.Builder form = new FormBody.Builder();

        RequestBuilder(String url) {
            this.url = url;
        }

        /** A null value is left out. */
        public RequestBuilder param(String key, String value) {
            if (value != null) {
                form.add(key, value);
            }
            return this;
        }

        /**
         * Sent as the text "true" or "false".
         */
        public RequestBuilder param(String key, boolean value) {
            return param(key, String.valueOf(value));
        }

        Request build() {
            return new Request.Builder().url(url).post(form.build()).build();
        }

        /** Blocks; the body of a 2xx answer, otherwise null. */
        public String execute() {
            // The response is closed however this block is left, which frees its connection.
            try (Response response = client.newCall(build()).execute()) {
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                Log.w(TAG, url + " answered " + response.code());
            } catch (IOException e) {
                Log.e(TAG, "request failed " + url, e);
            }
            // Null stands alike for a non-2xx answer, a network failure and a failed body read.
            return null;
        }

        /** Calls back on OkHttp's dispatcher thread, not the UI thread. */
        public void enqueue(final AsyncCallback callback) {
            // Any change to views in the callback must be posted to the main thread, as
            // ProgressBarUtil.toReady does.
            client.newCall(build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "request failed " + url, e);
                    callback.onFailure();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read in full before the response is closed, so onSuccess gets a
                    // complete string.
                    try (Response res = response) {
                        if (res.isSuccessful()) {
                            callback.onSuccess(res.body().string());
                        } else {
                            Log.w(TAG, url + " answered " + res.code());
                            callback.onFailure();
                        }
                    }
                }
            });
        }
    }

    /** A request that its caller runs with execute() on a background thread. */
    public static class BlockingRequest extends RequestBuilder {
        /**
         * Adds no behaviour of its own. The type only marks requests meant for execute().
         */
        BlockingRequest(String url) {
            super(url);
        }
    }
}
