// Stands in for the ConnectyCube SDK (com.connectycube): the stand-in's own HTTP access to its server.
package com.connectycube.core;

import android.os.Handler;
import android.os.Looper;

import com.connectycube.core.exception.ResponseException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Talks JSON to the chat server named by the system property {@code bravira.chatServer}
 * (default {@code https://app-backend.example/cube/}). The session token from sign-in is sent in
 * the {@code CB-Token} header. Not part of the SDK surface the app calls: the stand-in's classes
 * share it.
 */
public final class CubeRest {
    private static final String SERVER_PROPERTY = "bravira.chatServer";
    private static final String DEFAULT_SERVER = "https://app-backend.example/cube/";
    private static final String TOKEN_HEADER = "CB-Token";

    public static final Gson GSON = new Gson();

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(daemon("cube-rest"));
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(daemon("cube-send"));

    private static volatile String token;

    private CubeRest() {
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static String baseUrl() {
        String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        return base.endsWith("/") ? base : base + "/";
    }

    /** Absolute URL of a path below the chat server, e.g. {@code files/ab12}. */
    public static String absolute(String path) {
        return baseUrl() + path;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String newToken) {
        token = newToken;
    }

    /** Runs work off the main thread. */
    public static void background(Runnable work) {
        POOL.execute(work);
    }

    /** Runs work off the main thread, one at a time in submission order (sending keeps order). */
    public static void serial(Runnable work) {
        SERIAL.execute(work);
    }

    /** Posts to the main thread; never runs the work on the caller's stack. */
    public static void onMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    public static JsonElement get(String path, Map<String, String> query) throws ResponseException {
        return execute(builder(path, query).get().build());
    }

    /** POST, PUT or DELETE with a JSON body (null sends {}). */
    public static JsonElement send(String method, String path, Map<String, String> query, Object body)
            throws ResponseException {
        String json = body == null ? "{}" : GSON.toJson(body);
        return execute(builder(path, query).method(method, RequestBody.create(JSON, json)).build());
    }

    public static JsonElement upload(String path, Map<String, String> query, File file, String contentType)
            throws ResponseException {
        RequestBody body = RequestBody.create(MediaType.parse(contentType), file);
        return execute(builder(path, query).post(body).build());
    }

    private static Request.Builder builder(String path, Map<String, String> query) throws ResponseException {
        HttpUrl base = HttpUrl.parse(absolute(path));
        if (base == null) throw new ResponseException("Bad chat server URL: " + absolute(path));
        HttpUrl.Builder url = base.newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                url.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(url.build());
        String current = token;
        if (current != null) request.header(TOKEN_HEADER, current);
        return request;
    }

    private static JsonElement execute(Request request) throws ResponseException {
        try (Response response = HTTP.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            JsonElement json = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            if (!response.isSuccessful()) {
                String message = "HTTP " + response.code();
                if (json.isJsonObject()) {
                    JsonObject o = json.getAsJsonObject();
                    if (o.has("error") && o.get("error").isJsonPrimitive()) {
                        message = message + ": " + o.get("error").getAsString();
                    }
                }
                throw new ResponseException(message);
            }
            return json;
        } catch (IOException | RuntimeException e) {
            throw new ResponseException(String.valueOf(e.getMessage()), e);
        }
    }
}
