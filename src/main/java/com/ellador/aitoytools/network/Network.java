/*
 * Sends GET and JSON POST requests through one shared OkHttpClient. Each URL first passes through
 * resolve, which can redirect it to the server named by SERVER_PROPERTY. enqueue reads the whole
 * body on OkHttp's thread, rebuilds the Response around that text, and posts it to the main
 * looper; a failure to read the body is reported the same way as a network failure.
 */
package com.ellador.aitoytools.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Requests to the toy service. Both callbacks run on the main thread, with the body already read
 * off the network, so callers may touch views and read response.body().string() there.
 */
public class Network {

    /**
     * When set (e.g. http://127.0.0.1:8080), replaces the scheme, host and port of every request.
     */
    public static final String SERVER_PROPERTY = "aitoytools.server";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by every Network instance, so connections and threads are pooled across all callers.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onResponse(Response response);

        void onFailure(String errorMessage);
    }

    public void makeGetRequest(String url, Callback callback) {
        enqueue(new Request.Builder().url(resolve(url)).get().build(), callback);
    }

    public void makePostRequest(String url, Map<String, Object> body, Callback callback) {
        // A null map sends {}. A map holding only phone is sent as {"phone":"..."}.
        String json = body == null ? "{}" : new Gson().toJson(body);
        enqueue(new Request.Builder().url(resolve(url)).post(RequestBody.create(json, JSON)).build(), callback);
    }

    private static HttpUrl resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return HttpUrl.get(url);
        }
        HttpUrl base = HttpUrl.get(server);
        // base.port() returns the scheme's default port when the property names none, for example
        // 80 for http.
        return HttpUrl.get(url).newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    private void enqueue(Request request, Callback callback) {
        CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    // string() reads the body and closes it, which is why a fresh body has to be
                    // built below.
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // The buffered copy keeps the original status and headers. contentType may be
                // null, in which case the body is built without one.
                Response read = response.newBuilder()
                        .body(ResponseBody.create(text, response.body().contentType()))
                        .build();
                mHandler.post(() -> callback.onResponse(read));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Only the exception's message reaches the caller, and it can be null.
                mHandler.post(() -> callback.onFailure(e.getMessage()));
            }
        });
    }
}
