// Stands in for the app's JSON backend (the .../im/api/v1/... endpoints) and for the Easemob chat
// server behind stubs/easemob. Plain JDK com.sun.net.httpserver: it routes by path whatever the host, answers with
// the envelope TangApi.checkResult reads, keeps its state in memory and loads its reference data from
// stubs/server/data/server-data.json (a resource on the test class path).
// Tests call StubServer.start() and set the System property api.server to the URL it returns; main() serves on a
// fixed port (its argument, else the System property port, else 8080) for the README's start command.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StubServer {

    /** One endpoint: returns the reply's data, or throws a Fail for an error result. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An error result: status FAIL with the code and the message the app shows. */
    public static class Fail extends RuntimeException {
        final String code;

        public Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A reply whose envelope also carries ext_data (such as points_change). */
    public static class Reply {
        final Object data;
        final JSONObject ext;

        public Reply(Object data, JSONObject ext) {
            this.data = data;
            this.ext = ext;
        }
    }

    public static class Request {
        public final Map<String, String> params = new HashMap<String, String>();
        /** The raw body and its content type; a multipart body is not parsed into params. */
        public byte[] body;
        public String contentType = "";
        /** The bytes of the multipart part named "img" (others/file_upload), or null. */
        public byte[] file;

        /** The parameter, or "" when it was not sent. */
        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The user whose session key (user_session_key) came with the request. */
        public JSONObject user() {
            String id = sessions.get(get("user_session_key"));
            if (id == null) throw new Fail("4014", "登录已失效，请重新登录");
            return users.get(id);
        }
    }

    /** Endpoints by path: "users/login" answers .../im/api/v1/users/login.json on any host. */
    public static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();
    /** The reference data file. */
    public static JSONObject data;
    /** Users by id; each is its profile as users/user_info returns it, plus "password" = MD5(plain), uppercase hex. */
    public static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    /** Session key -> user id; a login ends the user's older sessions. */
    static final Map<String, String> sessions = new HashMap<String, String>();
    static final Set<String> serverTimes = new HashSet<String>();
    /** Uploaded files by name, served back at {base}/files/{name}. */
    static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Chat messages waiting for their receiver, by receiver id. */
    static final Map<String, JSONArray> inboxes = new HashMap<String, JSONArray>();

    /** The URL the server answers at, for the page, image and voice links in its replies. */
    static String baseUrl;

    static {
        ROUTES.put("others/server_info", r -> {
            String time = String.valueOf(System.currentTimeMillis());
            serverTimes.add(time);
            return new JSONObject().put("server_time", time);
        });
        ROUTES.put("others/query_global_config", r -> {
            JSONObject config = data.getJSONObject("global_config").optJSONObject(r.get("key"));
            return config == null ? new JSONObject() : config;
        });
        ROUTES.put("users/login", r -> {
            JSONObject user = null;
            for (JSONObject u : users.values()) {
                if (u.optString("phone").equals(r.get("phone"))) user = u;
            }
            if (user == null) throw new Fail("4002", "该手机号尚未注册");
            if (!serverTimes.contains(r.get("token"))) throw new Fail("4005", "登录超时，请重试");
            if (!md5(user.getString("password") + r.get("token")).equalsIgnoreCase(r.get("password"))) {
                throw new Fail("4003", "密码错误");
            }
            String id = user.getString("id"), key = UUID.randomUUID().toString();
            sessions.values().remove(id);
            sessions.put(key, id);
            return new JSONObject().put("user_id", id).put("user_session_key", key);
        });
        ROUTES.put("users/user_info", r -> {
            JSONObject profile = new JSONObject(r.user().toString());
            profile.remove("password");
            return PeopleRoutes.sizes(profile, profile.getString("id"));
        });
        // The chat account of a user: username = user id, password = the stored MD5 (see stubs/easemob).
        ROUTES.put("chat/login", r -> {
            chatUser(r);
            return new JSONObject();
        });
        ROUTES.put("chat/send", r -> {
            JSONObject message = new JSONObject(r.get("message")).put("from", chatUser(r));
            String to = message.optString("to");
            if (!users.containsKey(to)) throw new Fail("4002", "用户不存在");
            deliver(to, message);
            return new JSONObject();
        });
        ROUTES.put("chat/fetch", r -> {
            JSONArray waiting = inboxes.remove(chatUser(r));
            return waiting == null ? new JSONArray() : waiting;
        });
        // TangApi.uploadImage: file_category 2 (image) or 21 (voice); the file is the multipart part "img".
        ROUTES.put("others/file_upload", r -> {
            r.user();
            if (r.file == null) throw new Fail("4001", "没有收到文件");
            String name = UUID.randomUUID() + (r.get("file_category").equals("21") ? ".amr" : ".jpg");
            files.put(name, r.file);
            return new JSONObject().put("urls", new JSONObject().put("origin", baseUrl + "/files/" + name));
        });
        AccountRoutes.register();
        FeedRoutes.register();
        ForumRoutes.register();
        PeopleRoutes.register();
        HealthRoutes.register();
        AdviceRoutes.register();
        AlarmRoutes.register();
        PointsRoutes.register();
        ProfileRoutes.register();
    }

    /** Stores a chat message (the JSON that stubs/easemob's EMMessage writes) until its receiver fetches it. */
    public static synchronized void deliver(String to, JSONObject message) {
        JSONArray inbox = inboxes.get(to);
        if (inbox == null) inboxes.put(to, inbox = new JSONArray());
        inbox.put(message);
    }

    /** The base URL, for links to files this server serves. */
    public static String baseUrl() {
        return baseUrl;
    }

    private static String chatUser(Request r) {
        JSONObject user = users.get(r.get("username"));
        if (user == null || !user.optString("password").equalsIgnoreCase(r.get("password"))) {
            throw new Fail("202", "用户名或密码错误");
        }
        return r.get("username");
    }

    public static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Starts the server once, on a free loopback port; returns its base URL, e.g. http://127.0.0.1:41234. */
    public static synchronized String start() throws IOException {
        return baseUrl != null ? baseUrl : start(0);
    }

    private static synchronized String start(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/server-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            // the users, then those the people area seeds (its homepages, follows and chat partners)
            for (JSONArray list : new JSONArray[] {data.getJSONArray("users"), data.getJSONObject("people").getJSONArray("users")}) {
                for (int i = 0; i < list.length(); i++) users.putIfAbsent(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IOException("cannot load server-data.json", e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::serve);
        server.start();
        return baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static synchronized void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            Request request = new Request();
            parse(exchange.getRequestURI().getRawQuery(), request.params);
            request.body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            request.contentType = type == null ? "" : type;
            if (request.contentType.startsWith("multipart/")) {
                request.file = part(request.body, type.substring(type.indexOf("boundary=") + 9).split(";")[0], "img");
            } else {
                parse(new String(request.body, StandardCharsets.UTF_8), request.params);
            }
            String path = exchange.getRequestURI().getPath();
            byte[] file = path.startsWith("/files/") ? files.get(path.substring(7)) : null;
            if (file != null) {
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
                return;
            }
            int api = path.indexOf("/api/v1/");
            path = (api >= 0 ? path.substring(api + 8) : path).replaceAll("^/+|\\.json$", "");
            Handler handler = ROUTES.get(path);
            final String page = data.optJSONObject("pages") == null ? null : data.getJSONObject("pages").optString(path, null);
            if (handler == null && page != null) handler = r -> page.getBytes(StandardCharsets.UTF_8);
            if (handler == null) {
                status = 404;
                throw new Fail("404", "没有这个接口：" + path);
            }
            Object result = handler.handle(request);
            if (result instanceof byte[]) { // a page or a file, served as it is
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") || path.endsWith(".jsp") ? "text/html; charset=UTF-8" : "application/octet-stream");
                exchange.sendResponseHeaders(200, ((byte[]) result).length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write((byte[]) result);
                }
                return;
            }
            reply = envelope("OK", 2000, "", result instanceof Reply ? ((Reply) result).data : result);
            if (result instanceof Reply) reply.put("ext_data", ((Reply) result).ext);
        } catch (Fail fail) {
            reply = envelope("FAIL", fail.code, fail.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = envelope("FAIL", "500", "服务器错误", null);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject envelope(String status, Object code, String message, Object data) {
        try {
            return new JSONObject().put("result", new JSONObject().put("status", status).put("code", code).put("message", message))
                    .put("data", data == null ? JSONObject.NULL : data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The content of the multipart part with the given name, or null. */
    private static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stubs/server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8080)));
    }
}
