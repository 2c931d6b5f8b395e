/*
 * Runs each POST on a pool of daemon threads. post captures the URL and current token on the
 * caller's thread. request performs the exchange and may replace the token. Gson parses the reply
 * into MdlBaseHttpResp of the given data type, and a main-looper Handler hands it to the callback.
 * baseUrl and token are shared mutable fields read at post time. With baseUrl still empty, the
 * path alone is not a valid URL, so new URL throws and the reply ends as Code -1.
 */
package com.sandy.guoguo.babylib.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sandy.guoguo.babylib.entity.MdlBaseHttpResp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import base.android.app.common.utils.TokenStore;

/**
 * Client of the app's server: JSON POST bodies, the session token in the "token" request header.
 * A reply that carries a "token" header (the login) replaces the kept token. Every reply, and every
 * network or parse failure (as Code -1), reaches the callback on the main thread.
 */
public class HttpManager {
    private static final String TOKEN_HEADER = "token";
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static HttpManager instance;

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each queued request gets an idle or new thread, so a slow request does not hold back others;
     * daemon threads do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "http");
        thread.setDaemon(true);
        return thread;
    });
    private String baseUrl = "";
    /**
     * Empty means no token header is sent; setToken maps null to empty.
     */
    private String token = "";

    public interface Callback<T> {
        void onResult(MdlBaseHttpResp<T> resp);
    }

    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    /**
     * @param dataType type of the reply's Data (Object.class when it is not read)
     */
    public <T> void post(final String path, final Object params, final Type dataType, final Callback<T> callback) {
        final String url = baseUrl + path;
        // Read now, on the caller's thread, so a login reply that changes the token later does not
        // alter a request already queued.
        final String sentToken = token;
        executor.execute(() -> {
            MdlBaseHttpResp<T> resp;
            try {
                // Builds the type MdlBaseHttpResp<dataType> at runtime, because T is erased. For
                // example, passing a MdlPagination type parses Data as that page.
                resp = gson.fromJson(request(url, gson.toJson(params), sentToken),
                        TypeToken.getParameterized(MdlBaseHttpResp.class, dataType).getType());
                // Gson returns null for an empty body; throwing sends that case down the same Code
                // -1 path as network errors.
                if (resp == null) {
                    throw new IllegalStateException("empty reply");
                }
            } catch (Exception e) {
                resp = new MdlBaseHttpResp<>();
                resp.Code = -1;
                resp.Msg = e.toString();
            }
            final MdlBaseHttpResp<T> reply = resp;
            // Delivered on the main looper, so the callback can touch views.
            mainHandler.post(() -> callback.onResult(reply));
        });
    }

    private String request(String url, String body, String sentToken) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10 s to connect and 20 s to read; either timeout throws and ends as Code -1.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!TextUtils.isEmpty(sentToken)) {
                conn.setRequestProperty(TOKEN_HEADER, sentToken);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 is thrown without reading the body. For example, a 401 reply
            // becomes "HTTP 401".
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode());
            }
            // Read before the body. TokenStore persists a new token, and setToken applies it here,
            // so later posts send it.
            String newToken = conn.getHeaderField(TOKEN_HEADER);
            if (!TextUtils.isEmpty(newToken)) {
                TokenStore.setToken(newToken);
                setToken(newToken);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[4096];
                // read returns -1 at end of stream; the loop stops on any count not above 0.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
            }
            return buf.toString("UTF-8");
        } finally {
            // Runs after success and after every throw.
            conn.disconnect();
        }
    }
}
