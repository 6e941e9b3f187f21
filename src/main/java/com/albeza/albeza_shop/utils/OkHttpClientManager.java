/*
 * Sends form POST requests through one shared OkHttpClient and delivers results on the main
 * thread. The type argument captured in ResultCallback's constructor decides whether the body is
 * passed on as text or parsed by Gson. Network errors, non-2xx codes and parse failures all go to
 * onError.
 */
package com.albeza.albeza_shop.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * POST 表单请求，结果在主线程回调：String 为原始内容，其他类型用 Gson 解析
 */
public class OkHttpClientManager {
    private static final OkHttpClient mOkHttpClient = new OkHttpClient();
    private static final Gson mGson = new Gson();

    public static <T> void postAsyn(String url, Map<String, String> params, ResultCallback<T> callback) {
        postAsyn(url, params, callback, null);
    }

    public static <T> void postAsyn(String url, Map<String, String> params, final ResultCallback<T> callback, Object tag) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are skipped, so such a parameter is left out of the form instead of
            // being sent empty.
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        // The tag labels the call within OkHttp, for example so it can be cancelled by tag.
        final Request request = new Request.Builder().url(url).post(builder.build()).tag(tag).build();
        // Bound to the main looper whatever thread calls this, so both callbacks run on the UI
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request req, IOException e) {
                sendFailed(handler, request, e, callback);
            }

            @Override
            public void onResponse(Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status becomes an IOException so it takes the same onError
                        // path as a network failure; a 500 reply reports HTTP 500.
                        throw new IOException("HTTP " + response.code());
                    }
                    String body = response.body().string();
                    // String.class means the raw body is passed on, and any other type is parsed
                    // by Gson. An empty body parses to null, and malformed JSON throws into the
                    // catch below.
                    final T result = callback.mType == String.class ? (T) body : (T) mGson.fromJson(body, callback.mType);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    // Catches only what is thrown while reading or parsing. callback.onResponse
                    // runs later on the main thread, outside this try.
                    sendFailed(handler, request, e, callback);
                }
            }
        });
    }

    private static void sendFailed(Handler handler, final Request request, final Exception e, final ResultCallback<?> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(request, e);
            }
        });
    }

    public static abstract class ResultCallback<T> {
        /**
         * The concrete type argument of the anonymous subclass, for example JsonHeader for new
         * ResultCallback<JsonHeader>(){...}.
         */
        final Type mType;

        public ResultCallback() {
            Type superclass = getClass().getGenericSuperclass();
            // Works only when a direct subclass names a concrete type argument. For a raw subclass
            // getGenericSuperclass returns a plain Class, and this cast throws ClassCastException.
            mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }

        public abstract void onError(Request request, Exception e);

        public abstract void onResponse(T response);
    }
}
