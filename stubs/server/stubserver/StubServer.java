/*
 * StubServer: a stand-in for the radio station's web servers (www.radio-news.example,
 * news-gateway.example and www.radio.example), used by the tests and by the app's start command
 * (see the README). It listens on 127.0.0.1, HTTP on port 80 and HTTPS on port 443, with the JVM
 * pointed at stubs/hosts (jdk.net.hosts.file) and stubs/keystore.p12 (trust store). Everything it
 * serves comes from stubs/data.json and stubs/img/; the files are read relative to the working
 * directory, or to -Dstubserver.dir when that is set.
 *
 *   GET  www.radio-news.example/wp-admin/getmenujson/?v=1              menu: [[name, slug], ...]
 *   POST www.radio-news.example/?acapi=1&action=registernotification   form field fcm: push token
 *   GET  news-gateway.example/wp-json/taxonomies/programa/terms        the programmes
 *   GET  news-gateway.example/wp-json/posts?filter[...]                a category's posts, paged
 *   POST www.radio.example/wp-admin/qpupload                           multipart upload
 *   GET  (any of them)/img/NAME                                        stubs/img/NAME
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer implements HttpHandler {

    /** One accepted upload: its text fields, the file part's file name and bytes. */
    public static final class Upload {
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] file;

        Upload(Map<String, String> fields, String fileName, byte[] file) {
            this.fields = fields;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private static final String NEWS = "www.radio-news.example", GATEWAY = "news-gateway.example",
            UPLOADS_HOST = "www.radio.example", PICTURES = "http://news-gateway.example/img/",
            AUDIO = "http://news-gateway.example/audio/";
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final Pattern PARAM =
            Pattern.compile(";\\s*([A-Za-z0-9_*.-]+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^;\\s]*))");

    // The tests share one Robolectric sandbox, and so this state.
    private static boolean started;
    private static final List<String> TOKENS = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Upload> UPLOADS = Collections.synchronizedList(new ArrayList<Upload>());
    private static volatile boolean available = true;

    /** Starts the HTTP (80) and HTTPS (443) listeners, once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        HttpServer http = null;
        try {
            File dir = new File(System.getProperty("stubserver.dir", "stubs"));
            StubServer handler = new StubServer(dir, new JSONObject(
                    new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8)));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // Initialises the JDK's own TLS classes now: once Robolectric has put Conscrypt first
            // among the security providers, their first initialisation fails.
            tls.createSSLEngine();

            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", handler);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            started = true;
        } catch (Exception e) {
            if (http != null) http.stop(0);
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    /** The push tokens registered so far, in arrival order. */
    public static List<String> tokens() {
        synchronized (TOKENS) {
            return new ArrayList<>(TOKENS);
        }
    }

    /** The uploads accepted so far, in arrival order. */
    public static List<Upload> uploads() {
        synchronized (UPLOADS) {
            return new ArrayList<>(UPLOADS);
        }
    }

    /** While false, every request is answered 503. */
    public static void setAvailable(boolean available) {
        StubServer.available = available;
    }

    // ---- the handler: read-only data after construction, so it is safe across threads ----

    private final File dir;
    private final JSONArray categories, posts, programs;

    private StubServer(File dir, JSONObject data) throws Exception {
        this.dir = dir;
        this.categories = data.getJSONArray("categories");
        this.posts = data.getJSONArray("posts");
        this.programs = data.getJSONArray("programs");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!available) {
                send(ex, 503, "text/plain", "Service Unavailable");
                return;
            }
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT)
                    .replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath().replaceFirst("(?<=.)/+$", "");
            boolean get = "GET".equals(ex.getRequestMethod()), post = "POST".equals(ex.getRequestMethod());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());

            if (get && path.startsWith("/img/")) picture(ex, path.substring(5));
            else if (get && host.equals(NEWS) && path.equals("/wp-admin/getmenujson")) menu(ex);
            else if (post && host.equals(NEWS) && path.equals("/") && "1".equals(query.get("acapi"))
                    && "registernotification".equals(query.get("action"))) register(ex);
            else if (get && host.equals(GATEWAY) && path.equals("/wp-json/taxonomies/programa/terms"))
                sendJson(ex, programs.toString());
            else if (get && host.equals(GATEWAY) && path.equals("/wp-json/posts")) posts(ex, query);
            else if (post && host.equals(UPLOADS_HOST) && path.equals("/wp-admin/qpupload")) upload(ex);
            else send(ex, 404, "text/plain", "Not Found");
        } catch (Exception e) { // malformed %-escapes or numbers are the client's fault
            if (ex.getResponseCode() == -1)
                send(ex, e instanceof IllegalArgumentException ? 400 : 500, "text/plain", "Error: " + e);
        } finally {
            ex.close();
        }
    }

    private void menu(HttpExchange ex) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            rows.put(new JSONArray().put(c.getString("name")).put(c.getString("slug")));
        }
        sendJson(ex, rows.toString());
    }

    /** WordPress-style listing: filter by category and type, sort by modified date, then page. */
    private void posts(HttpExchange ex, Map<String, String> q) throws Exception {
        String slug = q.get("filter[category_name]"), type = q.get("type");
        int perPage = number(q.get("filter[posts_per_page]"), 10), page = Math.max(1, number(q.get("page"), 1));
        boolean ascending = "ASC".equalsIgnoreCase(q.get("filter[order]"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject p = posts.getJSONObject(i);
            // Any type other than "post" matches nothing here, whereas the WordPress API would
            // list the posts of that type.
            if ((slug == null || slug.isEmpty() || slug.equals(p.getString("category")))
                    && (type == null || type.equals("post"))) found.add(p);
        }
        // "yyyy-MM-dd'T'HH:mm:ss" strings sort the same as the dates they name; id breaks ties.
        Collections.sort(found, (a, b) -> {
            // Any filter[orderby] is ignored: posts always sort by modified date, then id, whereas
            // WordPress sorts by publish date unless told otherwise; the descending default does
            // match.
            int c = a.optString("modified").compareTo(b.optString("modified"));
            return c != 0 ? c : Integer.compare(a.optInt("id"), b.optInt("id"));
        });
        if (!ascending) Collections.reverse(found);
        if (perPage <= 0) perPage = Math.max(1, found.size()); // posts_per_page=-1: all on one page
        JSONArray out = new JSONArray();
        for (long i = (long) (page - 1) * perPage; i < Math.min((long) page * perPage, found.size()); i++)
            out.put(render(found.get((int) i)));
        sendJson(ex, out.toString());
    }

    private JSONObject render(JSONObject p) throws Exception {
        String slug = p.getString("category"), name = slug;
        for (int i = 0; i < categories.length(); i++)
            if (categories.getJSONObject(i).getString("slug").equals(slug))
                name = categories.getJSONObject(i).getString("name");
        String audio = p.optString("audio", ""), image = p.getString("image");
        return new JSONObject()
                .put("id", p.getInt("id"))
                .put("title", p.getString("title"))
                .put("link", "http://" + NEWS + "/" + slug + "/" + p.getInt("id") + "/")
                .put("modified", p.getString("modified"))
                .put("excerpt", p.getString("excerpt"))
                .put("content", p.getString("content"))
                .put("format", p.getString("format"))
                .put("featured_image", new JSONObject().put("attachment_meta", new JSONObject().put("sizes",
                        new JSONObject().put("audioPlayer",
                                new JSONObject().put("url", image.isEmpty() ? "" : PICTURES + image)))))
                .put("terms", new JSONObject().put("category",
                        new JSONArray().put(new JSONObject().put("name", name).put("slug", slug))))
                .put("extras", new JSONObject().put("audio_destacado", audio.isEmpty() ? "" : AUDIO + audio));
    }

    private void register(HttpExchange ex) throws IOException {
        String token = form(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1)).get("fcm");
        boolean ok = token != null && !token.isEmpty();
        if (ok) TOKENS.add(token);
        sendJson(ex, "{\"status\":" + (ok ? 1 : 0) + "}");
    }

    /** multipart/form-data: text parts become fields, the part named "file" is the file. */
    private void upload(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = params(type).get("boundary");
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        boolean multipart = type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
        if (multipart && boundary != null && !boundary.isEmpty()) {
            String text = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + boundary;
            int at = text.indexOf(delimiter);
            while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
                int headStart = text.indexOf("\r\n", at) + 2;
                int headEnd = text.indexOf("\r\n\r\n", headStart - 2);
                int next = headEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headEnd + 4);
                if (headStart < 2 || next < 0) break; // truncated body
                String head = new String(text.substring(headStart, Math.max(headStart, headEnd))
                        .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Map<String, String> disposition = Collections.emptyMap();
                for (String line : head.split("\r\n"))
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) disposition = params(line);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
                String name = disposition.get("name");
                if ("file".equals(name)) {
                    fileName = disposition.containsKey("filename") ? disposition.get("filename") : "";
                    file = content;
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next + 2;
            }
        }
        String token = fields.get("token");
        boolean ok = file != null && file.length > 0 && token != null && !token.trim().isEmpty();
        if (ok) UPLOADS.add(new Upload(Collections.unmodifiableMap(fields), fileName, file));
        sendJson(ex, "{\"status\":" + (ok ? 1 : 0) + "}");
    }

    private void picture(HttpExchange ex, String name) throws IOException {
        File f = new File(new File(dir, "img"), name);
        if (name.matches("[A-Za-z0-9][A-Za-z0-9._-]*") && f.isFile())
            send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        else send(ex, 404, "text/plain", "Not Found");
    }

    // ---- helpers ----

    /** Parses a=b&c=d (query string or form body), %-decoding names and values as UTF-8. */
    private static Map<String, String> form(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    /** The ;name=value parameters of a header value, names lower-cased, quotes removed. */
    private static Map<String, String> params(String header) {
        Map<String, String> out = new HashMap<>();
        Matcher m = PARAM.matcher(header);
        while (m.find())
            out.put(m.group(1).toLowerCase(Locale.ROOT),
                    m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        return out;
    }

    private static int number(String s, int fallback) {
        return s == null || s.isEmpty() ? fallback : Integer.parseInt(s.trim());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", json);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        String withCharset = type.startsWith("text/") ? type + "; charset=UTF-8" : type;
        send(ex, code, withCharset, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
