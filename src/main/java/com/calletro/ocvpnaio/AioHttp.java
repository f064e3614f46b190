/*
 * Wraps OkHttp GET requests in a builder: callers chain addParam, timeout, custom and the retry
 * setters, then call getAsync or getSync with an AioJsonResponseHandler. Each send runs
 * genRequest, which picks or builds the client, appends params as query parameters and adds
 * headers. handleResponse then passes the result to the handler's stream, JSON or string listener,
 * in that order of preference. A non-200 status, an I/O error, an empty body, or invalid JSON for
 * a JSON listener goes to the failure listener instead, and the response is always closed
 * afterwards.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AioHttp {

    /**
     * Shared by every request that did not call custom(); it keeps OkHttp's default timeouts.
     */
    static final OkHttpClient defaultClient = new OkHttpClient.Builder().followRedirects(true).build();
    public static class AioHttpGet {

        /**
         * Only when true does buildClient apply the stored timeouts, by building a new client for
         * the request.
         */
        boolean customClient = false;
        OkHttpClient client;
        HttpUrl url;
        Request req;
        /**
         * Null leaves OkHttp's default for that timeout on a custom client.
         */
        public Integer connectTimeoutMills;
        public Integer readTimeoutMills;
        public Integer writeTimeoutMills;
        String aUrl;
        int maxRetries;
        Map<String, String> headers = new HashMap<String, String>();
        /**
         * Accumulates across sends on the same instance, since getAsync and getSync add to it with
         * putAll.
         */
        Map<String, String> params = new HashMap<String, String>();
        int retryTimeoutMills = 1000;

        public AioHttpGet addParam(String key, Object v) {
            // A null value becomes an empty query parameter instead of being skipped.
            params.put(key, v == null ? "" : v.toString());
            return this;
        }

        public AioHttpGet custom() {
            customClient = true;
            return this;
        }

        public AioHttpGet setTimeout(int timeoutMills) {
            return timeout(timeoutMills);
        }

        private void buildClient() {
             if (!customClient) {
                 client = defaultClient;
             } else{
                 OkHttpClient.Builder blr = new OkHttpClient.Builder();
                 if (connectTimeoutMills != null) {
                     blr.connectTimeout(connectTimeoutMills, TimeUnit.MILLISECONDS);
                 }
                 if (readTimeoutMills != null) {
                     blr.readTimeout(readTimeoutMills, TimeUnit.MILLISECONDS);
                 }
                 if (writeTimeoutMills != null) {
                     blr.writeTimeout(writeTimeoutMills, TimeUnit.MILLISECONDS);
                 }
                 client = blr.build();
             }
        }

        private void buildUrl() {
            // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse; parameters
            // are added on top of any query already in aUrl.
            HttpUrl.Builder urlb = HttpUrl.get(aUrl).newBuilder();
            if (params != null) {
                for (String k : params.keySet()) {
                    urlb.addQueryParameter(k, params.get(k));
                }
            }
            url = urlb.build();

        }

        private void buildRequest() {
            Request.Builder rb = new Request.Builder().url(url).get();
            for (String k : headers.keySet()) {
                rb.addHeader(k, headers.get(k));
            }
            req = rb.build();
        }

        /**
         * Order matters: buildRequest reads the url field that buildUrl sets.
         */
        public void genRequest() {
            buildClient();
            buildUrl();
            buildRequest();
        }

        public AioHttpGet timeout(int timeoutMills) {
            // One value for all three, so timeout(6000) means 6000 ms connect, read and write on a
            // custom client.
            connectTimeoutMills = readTimeoutMills = writeTimeoutMills = timeoutMills;
            return this;
        }

        /**
         * Only stores the values; nothing reads maxRetries or retryTimeoutMills.
         */
        public AioHttpGet maxRetry(int maxRetries, int retryMills) {
            this.maxRetries = maxRetries;
            this.retryTimeoutMills = retryMills;
            return this;
        }

        public AioHttpGet(String aUrl) {
            this.aUrl = aUrl;
        }
        public AioHttpGet() {
        }

        /**
         * Closing in finally also closes the stream given to a stream listener, so that listener
         * must finish reading before it returns.
         */
        public void handleResponse(Response res, AioJsonResponseHandler handler) {
            try {
                handleResponseActual(res, handler);
            } finally {
                res.close();
            }
        }

        public void handleResponseActual(Response res, AioJsonResponseHandler handler) {
            String resStr = null;
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (res.code() != 200) {
                notifyFailure(handler);
            } else {
                if (handler.successListenerStream != null) {
                    handler.successListenerStream.onSuccess(res.body().byteStream());
                    return;
                }

                try {
                    resStr = res.body().string();
                } catch (IOException e) {
                    Log.e("AioHttp", "IOException err", e);
                    notifyFailure(handler);
                    return;
                }

                 // An empty body or invalid JSON for a JSON listener counts as a failure.
                 if (handler.successListener != null) {
                     try {
                         if (resStr == null || resStr.trim().equals("")) {
                             Log.d("AioHttp", "JSONObject empty");
                             notifyFailure(handler);
                         } else {
                             handler.successListener.onSuccess(new JSONObject(resStr));
                         }
                     } catch (JSONException e) {
                         Log.e("AioHttp", "JSONException err", e);
                         notifyFailure(handler);
                     }
                 } else if (handler.successListenerStr != null) {
                     handler.successListenerStr.onSuccess(resStr);
                 }
            }
        }

        /**
         * An IOException is logged and reported to the failure listener.
         */
        public void getSync(String aUrl, Map<String, String> params, AioJsonResponseHandler handler) {
            Response res = null;
            this.aUrl = aUrl;
            this.params.putAll(params);
            genRequest();
            try {
                // Blocks the calling thread until the response arrives, so it must not run on
                // Android's main thread.
                res = client.newCall(req).execute();
                handleResponse(res, handler);
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
                notifyFailure(handler);
            }
        }

        public void getAsync(final AioJsonResponseHandler handler) {
            genRequest();
            // OkHttp runs these callbacks on its own worker threads, so listeners must not touch
            // views directly.
            client.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    notifyFailure(handler);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    handleResponse(response, handler);
                }
            });
        }

        /**
         * The second argument goes to retryTimeoutMills, not to the request timeouts.
         */
        public AioHttpGet setMaxRetriesAndTimeout(int retry, int timeoutMills) {
            return maxRetry(retry, timeoutMills);
        }

        public void getAsync(String aUrl, Map<String, String> params, AioJsonResponseHandler handler) {
            this.aUrl = aUrl;
            this.params.putAll(params);
            getAsync(handler);
        }

        /**
         * Keeps any parameters already added with addParam.
         */
        public void getAsync(String aUrl, AioJsonResponseHandler handler) {
            this.aUrl = aUrl;
            getAsync(handler);
        }
    }

    /** Tells the handler's failure listener, if it has one. */
    static void notifyFailure(AioJsonResponseHandler handler) {
        if (handler.failtureListener != null) {
            handler.failtureListener.onFailure();
        }
    }

    /**
     * No-op callback that ignores both outcomes.
     */
    public static class AioHttpCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
        }
    }

    /**
     * Presets the URL for getAsync(handler); the overloads that take a URL replace it.
     */
    public static AioHttpGet getPrepare(String aUrl) {
        return new AioHttpGet(aUrl);
    }

    public static AioHttpGet getPrepare() {
        return new AioHttpGet();
    }
}
