package com.calletro.ocvpnaio;

import android.util.Log;

import e1.b0_2;
import e1.d0_2;
import e1.e_2;
import e1.f_2;
import e1.w_2;
import e1.z_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AioHttp {

    /**
     * Shared client for requests that did not call custom(). Timeouts set on an AioHttpGet only
     * take effect after custom() is called.
     */
    static final z_2 defaultClient = new z_2.a_2().c(true).a();
    public static class AioHttpGet {

        boolean customClient = false;
        z_2 client;
        w_2 url;
        b0_2 req;
        public Integer connectTimeoutMills;
        public Integer readTimeoutMills;
        public Integer writeTimeoutMills;
        String aUrl;
        int maxRetries;
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, String> params = new HashMap<String, String>();
        int retryTimeoutMills = 1000;

        /**
         * A null value is sent as an empty string, not dropped.
         */
        public AioHttpGet addParam(String key, Object v) {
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

        /**
         * Without custom() the timeout fields are ignored and the shared default client is used.
         */
        private void buildClient() {
             if (!customClient) {
                 client = defaultClient;
             } else{
                 z_2.a_2 blr = new z_2.a_2();
                 if (connectTimeoutMills != null) {
                     blr.b(connectTimeoutMills, TimeUnit.MILLISECONDS);
                 }
                 if (readTimeoutMills != null) {
                     blr.H(readTimeoutMills, TimeUnit.MILLISECONDS);
                 }
                 if (writeTimeoutMills != null) {
                     blr.I(writeTimeoutMills, TimeUnit.MILLISECONDS);
                 }
                 client = blr.a();
             }
        }

        /**
         * Parameters are added on top of any query already in aUrl. Map order decides the order of
         * the parameters.
         */
        private void buildUrl() {
            w_2.a_2 urlb = w_2.l(aUrl).j();
            if (params != null) {
                for (String k : params.keySet()) {
                    urlb.a(k, params.get(k));
                }
            }
            url = urlb.b();

        }

        private void buildRequest() {
            b0_2.a_2 rb = new b0_2.a_2().h(url).c();
            for (String k : headers.keySet()) {
                rb.a(k, headers.get(k));
            }
            req = rb.b();
        }

        /**
         * Order matters: buildRequest reads the url that buildUrl sets, and the calls that follow
         * use the client from buildClient.
         */
        public void genRequest() {
            buildClient();
            buildUrl();
            buildRequest();
        }

        /**
         * Sets the connect, read and write timeouts to one value.
         */
        public AioHttpGet timeout(int timeoutMills) {
            connectTimeoutMills = readTimeoutMills = writeTimeoutMills = timeoutMills;
            return this;
        }

        /**
         * Only stores the values; no code shown here reads maxRetries or retryTimeoutMills.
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
         * The response is closed even when a listener throws.
         */
        public void handleResponse(d0_2 res, AioJsonResponseHandler handler) {
            try {
                handleResponseActual(res, handler);
            } finally {
                res.close();
            }
        }

        /**
         * Any status other than 200 counts as failure, including other 2xx codes. A stream
         * listener takes priority and gets the raw body, which is closed by handleResponse once it
         * returns.
         */
        public void handleResponseActual(d0_2 res, AioJsonResponseHandler handler) {
            String resStr = null;
            if (res.M() != 200) {
                if (handler.failtureListener != null) {
                    handler.failtureListener.onFailure();
                }
            } else {
                if ((handler.successListenerStream != null)) {
                    handler.successListenerStream.onSuccess(res.d().d());
                    return;
                }

                try {
                    resStr = res.d().N();
                } catch (IOException e) {
                    Log.e("AioHttp", "IOException err", e);
                }

                 // An empty body or invalid JSON is only logged, and no listener is called, so
                 // callers waiting on this request get neither success nor failure.
                 if (handler.successListener != null) {
                     try {
                         if (resStr == null || resStr.trim().equals("")) {
                             Log.d("AioHttp", "JSONObject empty");
                         } else {
                             handler.successListener.onSuccess(new JSONObject(resStr));
                         }
                     } catch (JSONException e) {
                         Log.e("AioHttp", "JSONException err", e);
                     }
                 } else if (handler.successListenerStr != null) {
                     // May receive null when reading the body failed.
                     handler.successListenerStr.onSuccess(resStr);
                 }
            }
        }

        /**
         * An IOException is only logged, so the failure listener is not called on this path.
         */
        public void getSync(String aUrl, Map<String, String> params, AioJsonResponseHandler handler) {
            d0_2 res = null;
            this.aUrl = aUrl;
            // Parameters accumulate across calls on the same instance.
            this.params.putAll(params);
            genRequest();
            try {
                res = client.u(req).S();
                handleResponse(res, handler);
            } catch (IOException e) {
                Log.e("AioHttp", "IOException err", e);
            }
        }

        public void getAsync(final AioJsonResponseHandler handler) {
            genRequest();
            client.u(req).d(new f_2() {
                @Override
                public void onFailure(e_2 call, IOException e) {
                    if (handler.failtureListener != null) {
                        handler.failtureListener.onFailure();
                    }
                }
                @Override
                public void onResponse(e_2 call, d0_2 response) throws IOException {
                    handleResponse(response, handler);
                }
            });
        }

        public AioHttpGet setMaxRetriesAndTimeout(int retry, int timeoutMills) {
            return maxRetry(retry, timeoutMills);
        }

        public void getAsync(String aUrl, Map<String, String> params, AioJsonResponseHandler handler) {
            this.aUrl = aUrl;
            this.params.putAll(params);
            getAsync(handler);
        }

        public void getAsync(String aUrl, AioJsonResponseHandler handler) {
            this.aUrl = aUrl;
            getAsync(handler);
        }
    }

    public static class AioHttpCallback implements f_2 {
        @Override
        public void onFailure(e_2 call, IOException e) {
        }

        @Override
        public void onResponse(e_2 call, d0_2 response) throws IOException {
        }
    }

    public static AioHttpGet getPrepare(String aUrl) {
        return new AioHttpGet(aUrl);
    }

    public static AioHttpGet getPrepare() {
        return new AioHttpGet();
    }
}
