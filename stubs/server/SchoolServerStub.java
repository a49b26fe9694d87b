package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the school's web API (the server behind getTargetUrlBase()/getServerUrl() and the
 * app's fixed addresses), which can't be had here. It is a small HTTP server on 127.0.0.1 that
 * answers each request from a data file and records every request (method, path, query, body,
 * token) so that tests can read what the app sent. The app reaches it through the "ntpc.server"
 * setting (network.ServerAddress).
 *
 * Answers: the path "a/b/select" is answered from data/a/b/select.json. A request whose JSON body
 * (a GET: its query) names a "method" is answered from data/a/b/select/METHOD.json first, which
 * tells apart the calls that share one address (for the server root: data/METHOD.json). A file
 * that is not .json (e.g. data/web-health/public/tee.mp4) is sent as it is. No file gives 404 with
 * {"status": "error", "message": "404:..."}. A data file's "http_status" (e.g. 400) is the
 * status it is answered with, to give error answers. A data file with "expect" (keys of the body,
 * or of a GET's query, and values, e.g. {"password": "demo1234"}; "*" takes any value, null wants
 * the key absent) answers with its "otherwise" object instead when the request doesn't match: the
 * answer a wrong value (a wrong password) gets. An "otherwise" may itself "expect", for calls told apart by their
 * other values (e.g. {"uuid": null}: calls told apart by what they send). Its "expect_earlier" is
 * matched the same way against the last value each key had in an earlier request (any path): an
 * answer that follows a choice posted before it (e.g. {"ca_index": "2"}: the role last signed in with).
 *
 * Data files are shaped as the app reads them: {"result": [rows...], other keys...} for success
 * (the app hands the rows and the whole object to the screen), {"message": "..."} for errors.
 *
 * Uploads (a multipart form with a file part) are kept: the file service ("web-root/open/file/u",
 * or "u/<token>") answers {"message": "success", "uuid"} (the token, else a new one) and later
 * answers "d/<uuid>" and "d/thumbnail1/<uuid>" with the bytes; any other upload address answers a
 * "file_list" row with the file's own name, "filesavepath" (central/webapi/upload/<folder_name>/
 * <name>, a path on this server) and "filefullpath" (the same with this server's address), and a
 * later GET of that path answers the bytes. A head shot (a "stdid" or "teaid" field and no
 * folder_name) becomes the photo that a GET of ".../photoes/std/<stdid>.jpg" (teachers:
 * "people/<teaid>.jpg") answers. A data file at the upload's path still answers first (e.g. an
 * error answer), the file kept all the same. A data file's "fresh" (dotted paths, e.g.
 * ["result.0.token"]) gives those values the number of requests so far at that path as a suffix,
 * so that each call gets its own (e.g. a token).
 *
 * The same address also takes the app's websockets (chat, live video and audio): see
 * WebSocketStub, which listens on it and passes the plain HTTP requests on to this server.
 */
public class SchoolServerStub {

    /** One request as the app sent it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final String token;
        /** The JSON body's "method" (a GET's: its query's; a websocket message's command), or null. */
        public final String apiName;

        Request(String method, String path, String query, String body, String token, String apiName) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
            this.apiName = apiName;
        }

        @Override
        public String toString() {
            return method + " /" + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    private final File dataDir;
    private final List<Request> requests = new ArrayList<>();
    /** The last value each key had in a request's JSON body (a GET's: its query), for "expect_earlier". */
    private final JSONObject earlier = new JSONObject();
    private HttpServer server;
    private WebSocketStub sockets;
    /** The files uploaded so far, by the path that a GET fetches them from. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    /** Answers from stubs/server/data (or the folder the "ntpc.server.data" property names). */
    public SchoolServerStub() {
        this(new File(System.getProperty("ntpc.server.data", "stubs/server/data")));
    }

    public SchoolServerStub(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1:port (0 for a free one) and returns the base address, e.g. "http://127.0.0.1:8765/". */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        sockets = new WebSocketStub(this, dataDir, server.getAddress().getPort());
        return "http://127.0.0.1:" + sockets.start(port) + "/";
    }

    /** Stops answering and drops the open connections (websockets included), as a lost server would. */
    public void stop() {
        if (sockets != null) {
            sockets.stop();
            sockets = null;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    synchronized void record(Request request) {
        requests.add(request);
    }

    private void answer(HttpExchange exchange) throws IOException {
        // A doubled slash ("//oauth_download/...") reaches here as an authority: it is part of the path.
        java.net.URI uri = exchange.getRequestURI();
        String path = ((uri.getAuthority() == null ? "" : uri.getAuthority()) + uri.getPath())
                .replaceAll("^/+|/+$", "");
        String query = exchange.getRequestURI().getRawQuery();
        byte[] raw = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> form = contentType != null && contentType.startsWith("multipart/form-data")
                ? form(raw, contentType.replaceFirst(".*boundary=\"?([^\";]+).*", "$1")) : null;
        String body = form == null ? new String(raw, StandardCharsets.UTF_8) : described(form);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String apiName = bodyMethod(body);
        for (String pair : apiName == null && query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("method=")) {
                apiName = java.net.URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        record(new Request(exchange.getRequestMethod(), path, query, body,
                token == null ? null : token.replaceFirst("^Bearer ", ""), apiName));

        File file = dataFile(path, apiName);
        String sent = body.trim().isEmpty() && query != null ? queryObject(query) : body;
        int status = 200;
        byte[] answer;
        String type = "application/json; charset=utf-8";
        String upload = form != null && form.get("\0name") != null
                ? keep(path, form, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/") : null;
        byte[] kept = "GET".equals(exchange.getRequestMethod()) ? uploaded(path) : null;
        if (upload != null && file == null) {
            answer = upload.getBytes(StandardCharsets.UTF_8);
        } else if (kept != null) {
            answer = kept;
            type = "application/octet-stream";
        } else if (file == null) {
            status = 404;
            answer = error("404:找不到 /" + path).getBytes(StandardCharsets.UTF_8);
        } else if (file.getName().endsWith(".json")) {
            answer = fresh(searched(Files.readAllBytes(file.toPath()), expected(Files.readAllBytes(file.toPath()), sent), sent), path);
            status = statusOf(new String(answer, StandardCharsets.UTF_8));
        } else {
            answer = Files.readAllBytes(file.toPath());
            type = "application/octet-stream";
        }
        remember(sent);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * A multipart form's fields by name, the file part's bytes under "\0file" and its file name
     * under "\0name" (the parts' headers are UTF-8, as the app sends them).
     */
    private static Map<String, Object> form(byte[] raw, String boundary) {
        Map<String, Object> form = new LinkedHashMap<>();
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("\r?\n?--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                form.put("\0name", file.group(1));
                form.put("\0file", content);
            } else if (name.find()) {
                form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A form as it is recorded: its fields, and the file's name and size under "file". */
    private static String described(Map<String, Object> form) {
        JSONObject fields = new JSONObject();
        try {
            for (Map.Entry<String, Object> field : form.entrySet()) {
                if (!field.getKey().startsWith("\0")) {
                    fields.put(field.getKey(), field.getValue());
                }
            }
            if (form.get("\0name") != null) {
                fields.put("file", form.get("\0name") + " (" + ((byte[]) form.get("\0file")).length + " bytes)");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return fields.toString();
    }

    /** Keeps an uploaded file where a GET fetches it (see the class comment) and returns the answer. */
    private String keep(String path, Map<String, Object> form, String origin) {
        byte[] bytes = (byte[]) form.get("\0file");
        String name = (String) form.get("\0name");
        try {
            if (path.matches("(.*/)?open/file/u(/[^/]+)?")) {
                String uuid = path.matches(".*/u/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : "F-U" + (uploads.size() + 1);
                String files = path.substring(0, path.lastIndexOf("open/file/u")) + "open/file/d/";
                uploads.put(files + uuid, bytes);
                uploads.put(files + "thumbnail1/" + uuid, bytes);
                return new JSONObject().put("result", new JSONArray().put(new JSONObject()
                        .put("message", "success").put("uuid", uuid))).toString();
            }
            String saved;
            if (form.get("folder_name") == null && (form.get("stdid") != null || form.get("teaid") != null)) {
                saved = form.get("stdid") != null ? "photoes/std/" + form.get("stdid") + ".jpg" : "photoes/people/" + form.get("teaid") + ".jpg";
            } else {
                saved = "central/webapi/upload/" + (form.get("folder_name") == null ? "upload" : form.get("folder_name")) + "/" + name;
            }
            uploads.put(saved, bytes);
            return new JSONObject().put("result", new JSONArray().put(new JSONObject().put("file_list", new JSONArray().put(
                    new JSONObject().put("filename", saved.substring(saved.lastIndexOf('/') + 1))
                            .put("filesavepath", saved).put("filefullpath", origin + saved))))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of the uploaded file at path (or, for a head shot, at the path's end), or null. */
    private byte[] uploaded(String path) {
        for (Map.Entry<String, byte[]> file : uploads.entrySet()) {
            if (path.equals(file.getKey()) || file.getKey().startsWith("photoes/") && path.endsWith("/" + file.getKey())) {
                return file.getValue();
            }
        }
        return null;
    }

    /** The answer with its "fresh" values numbered by the requests so far at path. */
    private byte[] fresh(byte[] answer, String path) {
        try {
            JSONObject value = new JSONObject(new String(answer, StandardCharsets.UTF_8));
            JSONArray fresh = value.optJSONArray("fresh");
            if (fresh == null) {
                return answer;
            }
            long count = requests().stream().filter(request -> request.path.equals(path)).count();
            for (int i = 0; i < fresh.length(); i++) {
                put(value, fresh.getString(i), String.valueOf(at(value, fresh.getString(i))) + count);
            }
            return value.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return answer;
        }
    }

    private File dataFile(String path, String apiName) {
        List<File> tries = new ArrayList<>();
        if (apiName != null && !apiName.isEmpty()) {
            tries.add(new File(dataDir, (path.isEmpty() ? "" : path + "/") + apiName + ".json"));
        }
        if (!path.isEmpty()) {
            tries.add(new File(dataDir, path + ".json"));
            tries.add(new File(dataDir, path));
        }
        for (File file : tries) {
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /** A GET's query as a JSON object, so that "expect" reads its values as it reads a body's. */
    private static String queryObject(String query) throws IOException {
        JSONObject values = new JSONObject();
        for (String pair : query.split("&")) {
            int at = pair.indexOf('=');
            try {
                values.put(java.net.URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8"),
                        at < 0 ? "" : java.net.URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        return values.toString();
    }

    /** The JSON body's "method", or null. */
    private static String bodyMethod(String body) {
        try {
            Object sent = new JSONTokener(body).nextValue();
            return sent instanceof JSONObject ? ((JSONObject) sent).optString("method", null) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The file's "otherwise" object when the body lacks a value the file "expect"s or has a key it
     * expects null (or the earlier requests, for its "expect_earlier"); else the file.
     */
    private byte[] expected(byte[] file, String body) {
        try {
            Object value = new JSONTokener(new String(file, StandardCharsets.UTF_8)).nextValue();
            JSONObject expect = value instanceof JSONObject ? ((JSONObject) value).optJSONObject("expect") : null;
            JSONObject expectEarlier = value instanceof JSONObject ? ((JSONObject) value).optJSONObject("expect_earlier") : null;
            if (expect == null && expectEarlier == null) {
                return file;
            }
            Object sent = body.trim().isEmpty() ? null : new JSONTokener(body).nextValue();
            if (!matches(expect, sent) || !matches(expectEarlier, earlier)) {
                return expected(((JSONObject) value).optJSONObject("otherwise").toString().getBytes(StandardCharsets.UTF_8), body);
            }
            return file;
        } catch (JSONException e) {
            return file;
        }
    }

    /** Whether sent has each value expect names ("*" any, null the key absent); no expect: yes. */
    private static boolean matches(JSONObject expect, Object sent) {
        for (java.util.Iterator<String> keys = expect == null ? java.util.Collections.emptyIterator() : expect.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String got = sent instanceof JSONObject ? ((JSONObject) sent).optString(key, null) : null;
            boolean matches = expect.isNull(key) ? sent instanceof JSONObject && got == null
                    : got != null && ("*".equals(expect.optString(key)) || expect.optString(key).equals(got));
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * A file's "search" keeps of the answer's rows those that hold the word the request typed, e.g.
     * {"sent": "keyword", "rows": "result", "fields": ["albumName"], "counts": ["total"]}: "sent" is
     * where the word is in the request, "rows" where the rows are in the answer, "fields" the row
     * values searched (any one holding the word, in any case, keeps the row), "counts" the answer's
     * values that then hold how many are kept. Its "equal" ({"log_status": "log_status"}: where in
     * the request, which row value) keeps only rows that equal a value the request gives. Its
     * "rows_from" (a data file) counts that file's rows for the same request, for an answer that
     * holds only counts. Paths are dotted ("result.0.list"); a "_b_" value is read as the base64
     * JSON it holds. An empty or absent word (and values) leaves the answer as it is.
     */
    private byte[] searched(byte[] file, byte[] answer, String sent) {
        try {
            Object value = new JSONTokener(new String(file, StandardCharsets.UTF_8)).nextValue();
            JSONObject search = value instanceof JSONObject ? ((JSONObject) value).optJSONObject("search") : null;
            Object request = search == null || sent.trim().isEmpty() ? null : new JSONTokener(sent).nextValue();
            if (request == null) {
                return answer;
            }
            Object typed = at(request, search.getString("sent"));
            String word = typed == null ? "" : String.valueOf(typed).toLowerCase(java.util.Locale.ROOT);
            JSONObject equal = search.optJSONObject("equal") == null ? new JSONObject() : search.getJSONObject("equal");
            boolean filters = !word.isEmpty();
            for (java.util.Iterator<String> keys = equal.keys(); keys.hasNext(); ) {
                filters |= !String.valueOf(at(request, keys.next())).matches("|null");
            }
            JSONObject result = new JSONObject(new String(answer, StandardCharsets.UTF_8));
            JSONObject source = search.has("rows_from") ? new JSONObject(new String(expected(Files.readAllBytes(
                    new File(dataDir, search.getString("rows_from")).toPath()), sent), StandardCharsets.UTF_8)) : result;
            Object rows = at(source, search.getString("rows"));
            if (!filters || !(rows instanceof JSONArray)) {
                return answer;
            }
            JSONArray kept = new JSONArray();
            for (int i = 0; i < ((JSONArray) rows).length(); i++) {
                Object row = ((JSONArray) rows).get(i);
                boolean holds = word.isEmpty();
                for (int f = 0; f < search.getJSONArray("fields").length() && !holds; f++) {
                    Object field = at(row, search.getJSONArray("fields").getString(f));
                    holds = field != null && String.valueOf(field).toLowerCase(java.util.Locale.ROOT).contains(word);
                }
                for (java.util.Iterator<String> keys = equal.keys(); keys.hasNext() && holds; ) {
                    String key = keys.next();
                    String wanted = String.valueOf(at(request, key));
                    holds = wanted.matches("|null") || wanted.equals(String.valueOf(at(row, equal.getString(key))));
                }
                if (holds) {
                    kept.put(row);
                }
            }
            if (!search.has("rows_from")) {
                put(result, search.getString("rows"), kept);
            }
            JSONArray counts = search.optJSONArray("counts") == null ? new JSONArray() : search.getJSONArray("counts");
            for (int i = 0; i < counts.length(); i++) {
                put(result, counts.getString(i), kept.length());
            }
            return result.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | IOException | RuntimeException e) {
            return answer;
        }
    }

    /** The value at a dotted path, or null; a "_b_" string on the way is read as the base64 JSON it holds. */
    private static Object at(Object value, String path) throws JSONException {
        for (String key : path.split("\\.")) {
            if (value instanceof String && ((String) value).startsWith("_b_")) {
                value = new JSONTokener(new String(java.util.Base64.getMimeDecoder().decode(((String) value).substring(3)),
                        StandardCharsets.UTF_8)).nextValue();
            }
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key)
                    : value instanceof JSONArray && key.matches("\\d+") ? ((JSONArray) value).opt(Integer.parseInt(key)) : null;
        }
        return value;
    }

    /** Sets the value at a dotted path whose parent object is there. */
    private static void put(Object root, String path, Object value) throws JSONException {
        int dot = path.lastIndexOf('.');
        Object parent = dot < 0 ? root : at(root, path.substring(0, dot));
        if (parent instanceof JSONObject) {
            ((JSONObject) parent).put(path.substring(dot + 1), value);
        }
    }

    /** Keeps the last value of each key the request sent, for "expect_earlier". */
    private void remember(String sent) {
        try {
            Object values = sent.trim().isEmpty() ? null : new JSONTokener(sent).nextValue();
            for (java.util.Iterator<String> keys = values instanceof JSONObject ? ((JSONObject) values).keys()
                    : java.util.Collections.emptyIterator(); keys.hasNext(); ) {
                String key = keys.next();
                earlier.put(key, ((JSONObject) values).get(key));
            }
        } catch (JSONException e) {
            // Not a JSON object: nothing to keep.
        }
    }

    private static int statusOf(String json) {
        try {
            Object value = new JSONTokener(json).nextValue();
            return value instanceof JSONObject ? ((JSONObject) value).optInt("http_status", 200) : 200;
        } catch (JSONException e) {
            return 200;
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
