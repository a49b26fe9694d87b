package network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import app.core.AppLog;
import app.core.GlobalConfig;
import callback.ApiCallback;
import callback.ApiCallback2;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import tw.com.gartavan.app.scss12.schapp.pub.App;

/**
 * The HTTP work that the app's request classes share. A request runs on okhttp's worker threads
 * and its answer is handed to the caller on the main thread.
 *
 * The school server answers JSON: an object whose "result" array holds the rows, next to other
 * keys that the screens read (e.g. "total", "uuid", "message"), or a bare array of rows. The rows
 * go to the caller together with the whole answer object. A non-2xx status is an error, and its
 * JSON body (with "message") goes to the caller's error callback. A lost connection gives
 * {"message": "無法連線到伺服器"}.
 *
 * Every address goes through ServerAddress. The api name that a caller gives goes to the log.
 */
public final class ApiCall {

    /** Gets the answer, on the main thread. */
    public interface Listener {
        void onAnswer(JSONArray rows, JSONObject answer) throws JSONException;

        void onError(JSONObject error);
    }

    public static final String NO_CONNECTION = "無法連線到伺服器";

    private static final String TAG = "ApiCall";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private ApiCall() {
    }

    /**
     * base + "/" + path. A path that is itself an http(s) address is used alone, a blank base
     * means the signed-in school's server (GlobalConfig.getTargetUrlBase()).
     */
    public static String url(String base, String path) {
        String p = path == null ? "" : path.trim();
        if (p.matches("(?i)^https?://.*")) {
            return p;
        }
        String b = base == null || base.trim().isEmpty() ? GlobalConfig.getInstance().getTargetUrlBase() : base.trim();
        if (p.isEmpty()) {
            return b;
        }
        return b.replaceAll("/+$", "") + "/" + p.replaceAll("^/+", "");
    }

    /** Hands the answer to a screen's onApiSuccess / onApiError under apiName. */
    public static Listener to(ApiCallback screen, String apiName) {
        return new Listener() {
            @Override
            public void onAnswer(JSONArray rows, JSONObject answer) throws JSONException {
                screen.onApiSuccess(rows, apiName, answer);
            }

            @Override
            public void onError(JSONObject error) {
                screen.onApiError(error, apiName);
            }
        };
    }

    /** Hands the answer to a screen's onApiSuccess / onApiError under apiName and tag. */
    public static Listener to(ApiCallback2 screen, String apiName, String tag) {
        return new Listener() {
            @Override
            public void onAnswer(JSONArray rows, JSONObject answer) throws JSONException {
                screen.onApiSuccess(apiName, tag, answer, rows);
            }

            @Override
            public void onError(JSONObject error) {
                screen.onApiError(apiName, tag, error);
            }
        };
    }

    /** Hands the answer to a built request's callback: the rows and the answer, or the error's message. */
    public static Listener to(ApiRequest.ApiCallback callback) {
        return new Listener() {
            @Override
            public void onAnswer(JSONArray rows, JSONObject answer) {
                callback.onSuccess(rows, answer);
            }

            @Override
            public void onError(JSONObject error) {
                callback.onFailure(error.optString("message", NO_CONNECTION));
            }
        };
    }

    /**
     * The per-module request classes' call: params POSTed as JSON to base + path, or, with no
     * path, to base + params' "path", named (the school server's method-style services). The
     * answer goes to listener.
     */
    public static void callMethod(String apiName, String base, String path, JSONObject params, String token,
                                  Listener listener) {
        JSONObject body = params == null ? new JSONObject() : params;
        if (path == null || path.isEmpty()) {
            path = body.optString("path");
            body = named(apiName, body);
        }
        send("POST", url(base, path), body, token, apiName, listener);
    }

    /**
     * params, with a "method" of apiName when they name none (or an empty one) and give no "path":
     * a call to the server's root names its method-style service.
     */
    public static JSONObject named(String apiName, JSONObject params) {
        if (!params.optString("method").isEmpty() || !params.optString("path").isEmpty()) {
            return params;
        }
        try {
            return new JSONObject(params.toString()).put("method", apiName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The callers' method numbers: 0 is GET, anything else POST. */
    public static String method(int method) {
        return method == 0 ? "GET" : "POST";
    }

    /** GET sends params as the query, other methods as a JSON body. */
    public static void send(String method, String url, JSONObject params, String token, String apiName, Listener listener) {
        boolean get = "GET".equalsIgnoreCase(method);
        send(method, url, get ? params : null, get ? null : params, token, apiName, listener);
    }

    /** query's keys go in the address; body, unless the method is GET, as JSON. */
    public static void send(String method, String url, JSONObject query, JSONObject body, String token, String apiName,
                            Listener listener) {
        String verb = method == null ? "POST" : method.toUpperCase();
        String json = body == null ? "{}" : body.toString();
        run(verb, url, apiName, listener, () -> start(url, token, query)
                .method(verb, "GET".equals(verb) ? null : RequestBody.create(json, JSON)).build());
    }

    /**
     * POSTs a multipart form: each key of params as a field and the file (a path, a file:// or a
     * content:// address) as the part "file". progress, if given, gets the percent sent.
     */
    public static void upload(String url, JSONObject params, String token, String apiName, String file,
                              IntConsumer progress, Listener listener) {
        run("POST", url, apiName, listener, () -> {
            byte[] bytes = readAll(file);
            MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    form.addFormDataPart(key, String.valueOf(params.opt(key)));
                }
            }
            String name = Uri.parse(file).getLastPathSegment();
            form.addFormDataPart("file", name == null ? "file" : name, new FileBody(bytes, progress));
            return start(url, token, null).post(form.build()).build();
        });
    }

    /** GETs url into target; the answer is {"path": target's absolute path}. */
    public static void download(String url, String token, File target, Listener listener) {
        CLIENT.dispatcher().executorService().execute(() -> {
            try (Response response = CLIENT.newCall(start(url, token, null).build()).execute()) {
                if (!response.isSuccessful()) {
                    fail(listener, errorOf(response.body().string(), "HTTP " + response.code()));
                    return;
                }
                File dir = target.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                JSONObject answer = new JSONObject().put("path", target.getAbsolutePath());
                main(() -> answer(listener, new JSONArray(), answer));
            } catch (Exception e) {
                AppLog.error(TAG, "download failed: " + url, e);
                fail(listener, message(NO_CONNECTION));
            }
        });
    }

    private static Request.Builder start(String url, String token, JSONObject query) {
        HttpUrl parsed = HttpUrl.parse(ServerAddress.resolve(url));
        if (parsed == null) {
            throw new IllegalArgumentException("not an http address: " + url);
        }
        if (query != null) {
            HttpUrl.Builder withQuery = parsed.newBuilder();
            for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!query.isNull(key)) {
                    withQuery.addQueryParameter(key, String.valueOf(query.opt(key)));
                }
            }
            parsed = withQuery.build();
        }
        Request.Builder request = new Request.Builder().url(parsed);
        if (token != null && !token.trim().isEmpty()) {
            request.header("Authorization", "Bearer " + token.trim());
        }
        return request;
    }

    private static void run(String verb, String url, String apiName, Listener listener, Callable<Request> build) {
        AppLog.d(TAG, verb + " " + url + (apiName == null ? "" : " (" + apiName + ")"));
        CLIENT.dispatcher().executorService().execute(() -> {
            try (Response response = CLIENT.newCall(build.call()).execute()) {
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    fail(listener, errorOf(text, "HTTP " + response.code()));
                    return;
                }
                Object value = text.trim().isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
                if (value instanceof JSONArray) {
                    main(() -> answer(listener, (JSONArray) value, new JSONObject()));
                } else if (value instanceof JSONObject) {
                    JSONObject answer = (JSONObject) value;
                    JSONArray rows = answer.optJSONArray("result");
                    main(() -> answer(listener, rows == null ? new JSONArray() : rows, answer));
                } else {
                    fail(listener, message("伺服器回應格式錯誤"));
                }
            } catch (JSONException e) {
                fail(listener, message("伺服器回應格式錯誤"));
            } catch (Exception e) {
                AppLog.error(TAG, verb + " " + url + " failed", e);
                fail(listener, message(NO_CONNECTION));
            }
        });
    }

    private static void answer(Listener listener, JSONArray rows, JSONObject answer) {
        try {
            listener.onAnswer(rows, answer);
        } catch (JSONException e) {
            AppLog.error(TAG, "the answer could not be read", e);
        }
    }

    private static void fail(Listener listener, JSONObject error) {
        main(() -> listener.onError(error));
    }

    private static void main(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The server's JSON error body when it has a "message", else {"message": fallback}. */
    private static JSONObject errorOf(String text, String fallback) {
        try {
            JSONObject error = new JSONObject(text);
            if (error.has("message")) {
                return error;
            }
        } catch (JSONException ignored) {
            // not JSON: the fallback message stands in
        }
        return message(fallback);
    }

    private static JSONObject message(String message) {
        try {
            return new JSONObject().put("message", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static byte[] readAll(String file) throws IOException {
        boolean isUri = file.startsWith("content:") || file.startsWith("file:");
        try (InputStream in = isUri ? App.getAppContext().getContentResolver().openInputStream(Uri.parse(file))
                : new FileInputStream(file)) {
            if (in == null) {
                throw new IOException("cannot open " + file);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** A file part that reports the percent written. */
    private static final class FileBody extends RequestBody {
        private final byte[] bytes;
        private final IntConsumer progress;

        FileBody(byte[] bytes, IntConsumer progress) {
            this.bytes = bytes;
            this.progress = progress;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/octet-stream");
        }

        @Override
        public long contentLength() {
            return bytes.length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            for (int sent = 0; sent < bytes.length; ) {
                int n = Math.min(8192, bytes.length - sent);
                sink.write(bytes, sent, n);
                sent += n;
                int percent = (int) (sent * 100L / bytes.length);
                if (progress != null) {
                    main(() -> progress.accept(percent));
                }
            }
        }
    }
}
