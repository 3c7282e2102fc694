// Stand-in for the app's REST server (it can't be had here): a small working replacement on this machine's
// loopback, built on the JDK's HTTP server. Data live in memory; settings come from stubs/server/settings.json;
// the placeholder images its data name are served from stubs/server/img under /img/.
package com.evmemex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

    /** One API call as the server sees it. */
    public static class Call {
        public final String path;
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public Accounts.Member member;
        /** The caller's address, as the server sees it. */
        public String ip = "";

        Call(String path) { this.path = path; }

        public String get(String key) { return form.getOrDefault(key, ""); }
    }

    /** Thrown by a handler to answer with an HTTP error status and a JSON body. */
    public static class HttpError extends Exception {
        final int status;
        final JSONObject body;
        HttpError(int status, JSONObject body) { super(body.toString()); this.status = status; this.body = body; }
    }

    public interface Handler { JSONObject handle(Call call) throws Exception; }

    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> needsAuth = new HashMap<>();
    private final Map<String, Handler> pages = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final File uploads;
    /** The placeholder images the data name under /img/ (stubs/server/img beside the settings). */
    private final File images;
    public final JSONObject settings;
    public final Accounts accounts;
    public final GeneralRoutes general;
    public final SettingRoutes setting;
    public final ProfileRoutes profiles;
    public final AccountRoutes accountRoutes;
    public final PaymentRoutes payments;
    public final MemberRoutes members;
    public final ChatRoutes chat;
    public final BlogRoutes blogs;
    /** Called when a member opens another member's profile (the visitors listing records it). */
    public java.util.function.BiConsumer<Accounts.Member, Accounts.Member> onProfileView = (viewer, viewed) -> { };
    /** The latest blog post of a member for a profile reply (the blog routes answer it). */
    public java.util.function.Function<Accounts.Member, JSONObject> latestBlog = m -> new JSONObject();

    public StubServer(int port, File settingsFile) throws IOException {
        try {
            settings = new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("cannot read " + settingsFile, e);
        }
        uploads = Files.createTempDirectory("stub-uploads").toFile();
        images = new File(settingsFile.getAbsoluteFile().getParentFile(), "img");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::serve);
        accounts = new Accounts(this);
        general = new GeneralRoutes(this);
        setting = new SettingRoutes(this);
        profiles = new ProfileRoutes(this);
        accountRoutes = new AccountRoutes(this);
        payments = new PaymentRoutes(this);
        members = new MemberRoutes(this);
        chat = new ChatRoutes(this);
        blogs = new BlogRoutes(this);
    }

    /** Starts a server on a free loopback port with the settings file beside this source. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer(0, new File(System.getProperty("stub.settings", "stubs/server/settings.json")));
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The API paths called so far, in order. */
    public List<String> calls() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    public void route(String path, boolean auth, Handler handler) {
        routes.put(path.toLowerCase(), handler);
        needsAuth.put(path.toLowerCase(), auth);
    }

    /** A web page answered to GET (with the query as its fields); a reply with "location" redirects there. */
    public void page(String path, Handler handler) {
        pages.put(path.toLowerCase(), handler);
    }

    /** Keeps an uploaded file and answers the path that serves it back by GET. */
    public String keepFile(byte[] data, String suffix) throws IOException {
        String name = UUID.randomUUID().toString().replace("-", "") + suffix;
        Files.write(new File(uploads, name).toPath(), data);
        return "/uploads/" + name;
    }

    // {"resultDict": {"result": "1"|"0", "message": ...}} with the given fields added
    public static JSONObject reply(boolean ok, String message, JSONObject fields) throws Exception {
        JSONObject dict = fields == null ? new JSONObject() : fields;
        dict.put("result", ok ? "1" : "0");
        dict.put("message", message);
        return new JSONObject().put("resultDict", dict);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && (path.startsWith("/uploads/") || path.startsWith("/img/"))) {
                File f = new File(path.startsWith("/img/") ? images : uploads, new File(path).getName());
                if (!f.isFile()) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
                send(ex, 200, f.getName().endsWith(".html") ? "text/html" : "image/jpeg", Files.readAllBytes(f.toPath()));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && pages.containsKey(path.toLowerCase())) {
                Call call = new Call(path);
                parseQuery(ex.getRequestURI().getRawQuery(), call.form);
                JSONObject page;
                synchronized (accounts) { page = pages.get(path.toLowerCase()).handle(call); }
                if (page.has("location")) {
                    ex.getResponseHeaders().set("Location", page.getString("location"));
                    send(ex, 302, "text/html", new byte[0]);
                } else {
                    send(ex, 200, "text/html", page.optString("html").getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Handler handler = routes.get(path.toLowerCase());
            if (handler == null || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "application/json", "{\"Message\":\"No such API\"}".getBytes());
                return;
            }
            log.add(path);
            Call call = new Call(path);
            call.ip = ex.getRemoteAddress().getAddress().getHostAddress();
            parseQuery(ex.getRequestURI().getRawQuery(), call.form);
            parseBody(ex, call);
            JSONObject answer;
            synchronized (accounts) { // one call at a time over the in-memory data
                call.member = accounts.memberForBearer(ex.getRequestHeaders().getFirst("Authorization"));
                if (needsAuth.get(path.toLowerCase()) && call.member == null) {
                    send(ex, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}".getBytes());
                    return;
                }
                answer = handler.handle(call);
            }
            send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            send(ex, e.status, "application/json", e.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseBody(HttpExchange ex, Call call) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), call);
        } else {
            parseQuery(new String(body, StandardCharsets.UTF_8), call.form);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Call call) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) call.files.put(name.group(1), bytes);
            else call.form.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the server alone: java ... com.evmemex.server.StubServer [port] */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(System.getProperty("stub.settings", "stubs/server/settings.json")));
        server.http.start();
        System.out.println("stand-in server on " + server.url());
    }
}
