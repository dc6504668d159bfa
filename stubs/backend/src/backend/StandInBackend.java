package backend;

/*
 * Stand-in for the app's backend server: the service behind comm.Api and the report, media and support
 * URLs under the string resource app_backend. The real server can't be had, so this small program does
 * the same work on this machine, on the paths and fields comm.Api and the mutations use: it checks logins
 * against the seed users, keeps each tenant's data in memory, applies the synced mutations, stores
 * uploaded files by SHA-1 under the data dir and serves them back, and renders the report preview.
 *
 * Start: java -cp <classes>:gson-2.10.1.jar backend.StandInBackend [port] [seed.json] [data dir]
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInBackend {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final int CHUNK_SIZE = 10485760;
    static final String[] CAPABILITIES = {"user_admin", "user_can_inspection", "user_can_post_renewal",
            "user_can_flushing", "user_can_pumping", "user_can_tank_report", "user_is_online"};

    private static final Map<String, String> CONTENT_TYPES = Map.of(".jpg", "image/jpeg", ".jpeg", "image/jpeg", ".png", "image/png",
            ".mp4", "video/mp4", ".pdf", "application/pdf", ".txt", "text/plain; charset=utf-8", ".html", "text/html; charset=utf-8");
    private static final Pattern VIDEO_PATH = Pattern.compile("^report/([^/]+)/media/(?:videodownload|video)/([^/.]+)\\.[^/]*(?:/video\\.[^/]*)?$");
    private static final Pattern SUPPORT_PATH = Pattern.compile("^support/([^/]+)/media/([^/.]+)\\.[^/]*$");
    private static final Pattern PREVIEW_PATH = Pattern.compile("^report/([^/]+)/view/preview$");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");
    private static final Pattern VERIFY_PATH = Pattern.compile("^app/assignment/([^/]+)/verify$");

    final File dataDir;
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> tenants = new LinkedHashMap<>();
    /** token → {user_id, device_id, push_token, location, last_seen} */
    final JsonObject sessions = new JsonObject();
    int latestAppVersionCode = 45;
    String appDownloadUrl = "";
    final SyncState sync = new SyncState(this);
    private HttpServer server;
    private ExecutorService executor;

    private StandInBackend(File dataDir) {
        this.dataDir = dataDir;
    }

    public static StandInBackend start(int port, File seedFile, File dataDir) throws IOException {
        StandInBackend backend = new StandInBackend(dataDir);
        new File(dataDir, "blobs").mkdirs();
        new File(dataDir, "outbox").mkdirs();
        backend.loadSeed(JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
        backend.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.executor = Executors.newCachedThreadPool();
        backend.server.setExecutor(backend.executor);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File seed = new File(args.length > 1 ? args[1] : "stubs/backend/seed.json");
        File data = new File(args.length > 2 ? args[2] : "target/backend-data");
        start(port, seed, data);
        System.out.println("Stand-in backend on http://localhost:" + port + "/ (data in " + data + ")");
    }

    /** The live state of one tenant: assignments, work_logs, chat, tank_agreements, members (user status) and the rest. */
    public synchronized JsonObject tenantState(int tenantId) {
        return tenants.get(String.valueOf(tenantId));
    }

    /** The live sessions, token → {user_id, device_id, push_token, location, last_seen}. */
    public synchronized JsonObject sessions() {
        return sessions;
    }

    public File dataDir() {
        return dataDir;
    }

    // ---- seed -------------------------------------------------------------------------------

    private void loadSeed(JsonObject seed) throws IOException {
        latestAppVersionCode = seed.get("latest_app_version_code").getAsInt();
        appDownloadUrl = seed.get("app_download_url").getAsString();
        for (JsonElement u : seed.getAsJsonArray("users"))
            users.put(u.getAsJsonObject().get("id").getAsInt(), u.getAsJsonObject());
        for (JsonElement t : seed.getAsJsonArray("tenants")) {
            JsonObject tenant = t.getAsJsonObject();
            storeSeedContent(tenant);
            tenants.put(tenant.get("id").getAsString(), tenant);
            sync.initTenant(tenant);
        }
    }

    /** Seed files are written inline ("content" text or "content_base64"); they become blobs and the object gets their SHA-1. */
    private void storeSeedContent(JsonElement e) throws IOException {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray())
                storeSeedContent(c);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            byte[] bytes = null;
            if (o.has("content"))
                bytes = o.remove("content").getAsString().getBytes(StandardCharsets.UTF_8);
            else if (o.has("content_base64"))
                bytes = java.util.Base64.getDecoder().decode(o.remove("content_base64").getAsString());
            if (bytes != null) {
                String sha1 = storeBlob(bytes);
                if (o.has("imageOriginalFilename")) {
                    o.addProperty("imageOriginalFileSha1", sha1);
                    o.addProperty("imageAnnotatedFileSha1", sha1);
                    o.addProperty("imageAnnotatedThumbnailFileSha1", sha1);
                } else {
                    o.addProperty("sha1", sha1);
                }
            }
            for (Map.Entry<String, JsonElement> c : o.entrySet())
                storeSeedContent(c.getValue());
        }
    }

    // ---- HTTP -------------------------------------------------------------------------------

    static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) {
        try {
            route(ex, ex.getRequestURI().getRawPath().substring(1));
        } catch (Status s) {
            reply(ex, s.code, "text/plain; charset=utf-8", s.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log("error on " + ex.getRequestURI() + ": " + e);
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path) throws IOException {
        Matcher m;
        if (path.startsWith("app/")) {
            byte[] body = body(ex);
            JsonElement answer;
            synchronized (this) {
                answer = api(ex, path, body);
            }
            reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("media/image/")) {
            String name = path.substring("media/image/".length());
            serveBlob(ex, name.substring(0, Math.min(40, name.length())), name.substring(Math.min(40, name.length())));
        } else if (path.startsWith("media/attachment/")) {
            String name = path.substring("media/attachment/".length()) + ".";
            serveBlob(ex, name.substring(0, name.indexOf('.')), name.substring(name.indexOf('.'), name.length() - 1));
        } else if ((m = VIDEO_PATH.matcher(path)).matches() || (m = SUPPORT_PATH.matcher(path)).matches()) {
            JsonObject file;
            synchronized (this) {
                file = path.startsWith("report/") ? findVideo(m.group(1), m.group(2)) : findDocument(m.group(2));
            }
            if (file == null)
                throw new Status(404, "unknown file");
            serveBlob(ex, str(file, "sha1"), "." + str(file, "extension"));
        } else if ((m = PREVIEW_PATH.matcher(path)).matches()) {
            String html;
            synchronized (this) {
                JsonObject tenant = tenant(ex, auth(ex));
                html = Report.html(tenant, assignmentIn(tenant, m.group(1)));
            }
            reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            throw new Status(404, "not found: " + path);
        }
    }

    /** The app/... calls; every answer is 200 with JSON, every auth problem 401. */
    private JsonElement api(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.equals("app/login"))
            return login(ex, query(new String(body, StandardCharsets.UTF_8)));
        if (path.equals("app/error_report")) {
            JsonElement session = token(ex) == null ? null : sessions.get(token(ex));
            appendLine(new File(dataDir, "errors.log"), now() + " user " + (session == null ? "-" : session.getAsJsonObject().get("user_id"))
                    + " tenant " + header(ex, "X-ZAPIT-TenantID") + " " + new String(body, StandardCharsets.UTF_8).replace("\n", " "));
            return new JsonPrimitive("ok");
        }
        JsonObject session = auth(ex);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (path) {
            case "app/logout":
                sessions.remove(token(ex));
                return success();
            case "app/tenants":
                return userTenants(session.get("user_id").getAsInt());
            case "app/state":
                return sync.update(tenant(ex, session), session, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            case "app/upload": {
                Map<String, byte[]> parts = multipart(ex, body);
                String sha1 = storeBlob(part(parts, "file"));
                if (!sha1.equalsIgnoreCase(text(parts, "sha1")))
                    log("upload " + text(parts, "type") + " declared sha1 " + text(parts, "sha1") + " but the bytes hash to " + sha1);
                return success();
            }
            case "app/upload/chunks":
                return chunkStatus(query.get("sha1"), Long.parseLong(query.get("size")));
            case "app/upload/chunk":
                return uploadChunk(multipart(ex, body));
            case "app/norkart/wms_proxy":
                return wmsProxy(tenant(ex, session).getAsJsonArray("norkart_points"), query.get("url"));
        }
        Matcher m = VERIFY_PATH.matcher(path);
        if (!m.matches())
            throw new Status(404, "not found: " + path);
        JsonArray missing = new JsonArray();
        JsonObject assignment = tenant(ex, session).getAsJsonObject("assignments").getAsJsonObject(m.group(1));
        if (assignment != null)
            missingImages(assignment, missing);
        JsonObject answer = new JsonObject();
        answer.add("missingImageSha1s", missing);
        return answer;
    }

    static void reply(HttpExchange ex, int status, String contentType, byte[] bytes) {
        try {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (IOException e) {
            // The client went away
        }
    }

    static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Parts of a multipart/form-data body by name, parsed by hand from the boundary in Content-Type. */
    static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        Matcher boundary = BOUNDARY.matcher(String.valueOf(header(ex, "Content-Type")));
        if (!boundary.find())
            throw new Status(400, "not multipart");
        // ISO-8859-1 maps each byte to one char and back, so the file bytes come through unchanged
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (name.find() && part.endsWith("\r\n"))
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static byte[] part(Map<String, byte[]> parts, String name) {
        if (!parts.containsKey(name))
            throw new Status(400, "missing part " + name);
        return parts.get(name);
    }

    static String text(Map<String, byte[]> parts, String name) {
        return new String(part(parts, name), StandardCharsets.UTF_8).trim();
    }

    // ---- sessions and auth ------------------------------------------------------------------

    static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static String token(HttpExchange ex) {
        return header(ex, "X-ZAPIT-Token");
    }

    /** The caller's session, or 401. Records device, location and push token from the headers. */
    JsonObject auth(HttpExchange ex) {
        String token = token(ex);
        JsonElement session = token == null ? null : sessions.get(token);
        if (session == null)
            throw new Status(401, "not logged in");
        recordHeaders(ex, session.getAsJsonObject());
        return session.getAsJsonObject();
    }

    private static void recordHeaders(HttpExchange ex, JsonObject session) {
        if (header(ex, "X-ZAPIT-Device") != null)
            session.addProperty("device_id", header(ex, "X-ZAPIT-Device"));
        if (header(ex, "X-ZAPIT-Location") != null)
            session.addProperty("location", header(ex, "X-ZAPIT-Location"));
        if (header(ex, "X-ZAPIT-PushToken") != null)
            session.addProperty("push_token", header(ex, "X-ZAPIT-PushToken"));
        session.addProperty("last_seen", System.currentTimeMillis() / 1000);
    }

    /** The tenant of the X-ZAPIT-TenantID header, or 401 if the user is no member of it. */
    JsonObject tenant(HttpExchange ex, JsonObject session) {
        JsonObject tenant = tenants.get(String.valueOf(header(ex, "X-ZAPIT-TenantID")));
        if (tenant == null || member(tenant, session.get("user_id").getAsInt()) == null)
            throw new Status(401, "no access to tenant " + header(ex, "X-ZAPIT-TenantID"));
        return tenant;
    }

    static JsonObject member(JsonObject tenant, int userId) {
        return tenant.getAsJsonObject("members").getAsJsonObject(String.valueOf(userId));
    }

    private JsonObject login(HttpExchange ex, Map<String, String> form) {
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (str(u, "email").equalsIgnoreCase(String.valueOf(form.get("email")).trim()) && str(u, "password").equals(form.get("password")))
                user = u;
        }
        if (user == null)
            throw new Status(401, "invalid email or password");
        int userId = user.get("id").getAsInt();
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = HexFormat.of().formatHex(random);
        JsonObject session = new JsonObject();
        session.addProperty("user_id", userId);
        session.addProperty("device_id", form.get("device_id"));
        recordHeaders(ex, session);
        sessions.add(token, session);

        JsonArray tenantList = userTenants(userId);
        int tenantId = tenantList.size() > 0 ? tenantList.get(0).getAsJsonObject().get("id").getAsInt() : 0;
        JsonObject response = tenantId > 0 ? capabilities(tenants.get(String.valueOf(tenantId)), userId) : new JsonObject();
        response.addProperty("token", token);
        response.addProperty("user_id", userId);
        response.addProperty("tenant_id", tenantId);
        response.add("tenants", tenantList);
        response.addProperty("user_name", str(user, "name"));
        response.addProperty("user_email", str(user, "email"));
        response.addProperty("user_initials", str(user, "initials"));
        log("login of " + str(user, "email"));
        return response;
    }

    /** The Tenant objects of the user, each with the user's capabilities in it. */
    private JsonArray userTenants(int userId) {
        JsonArray list = new JsonArray();
        for (JsonObject tenant : tenants.values()) {
            if (member(tenant, userId) == null)
                continue;
            JsonObject t = capabilities(tenant, userId);
            t.add("id", tenant.get("id"));
            t.add("name", tenant.get("name"));
            t.add("modules", t.remove("tenant_modules"));
            t.add("configuration", t.remove("tenant_configuration"));
            list.add(t);
        }
        return list;
    }

    /** UserCapabilitiesResponse of the user in the tenant. */
    static JsonObject capabilities(JsonObject tenant, int userId) {
        JsonObject member = member(tenant, userId);
        JsonObject c = new JsonObject();
        for (String cap : CAPABILITIES)
            c.addProperty(cap, member.has(cap) && member.get(cap).getAsBoolean());
        c.add("tenant_modules", tenant.get("modules").deepCopy());
        c.add("tenant_configuration", tenant.get("configuration").deepCopy());
        return c;
    }

    // ---- files ------------------------------------------------------------------------------

    static String sha1Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    File blob(String sha1) {
        return new File(new File(dataDir, "blobs"), sha1.toLowerCase(Locale.ROOT));
    }

    /** Stores the bytes under their SHA-1 and returns it. */
    String storeBlob(byte[] bytes) throws IOException {
        String sha1 = sha1Hex(bytes);
        File target = blob(sha1);
        if (!target.exists()) {
            File tmp = File.createTempFile("blob", ".tmp", target.getParentFile());
            Files.write(tmp.toPath(), bytes);
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return sha1;
    }

    private File chunkDir(String sha1, long size) {
        return new File(new File(dataDir, "chunks"), sha1.toLowerCase(Locale.ROOT) + "_" + size);
    }

    /** missingChunks: the 0-based numbers of the 10 MiB chunks not yet received, [] once the file is stored. */
    private JsonObject chunkStatus(String sha1, long size) {
        JsonArray missing = new JsonArray();
        if (!blob(sha1).exists()) {
            long count = Math.max(1, (size + CHUNK_SIZE - 1) / CHUNK_SIZE);
            File dir = chunkDir(sha1, size);
            for (int i = 0; i < count; i++) {
                if (!new File(dir, String.valueOf(i)).exists())
                    missing.add(i);
            }
        }
        JsonObject o = new JsonObject();
        o.add("missingChunks", missing);
        return o;
    }

    private JsonObject uploadChunk(Map<String, byte[]> parts) throws IOException {
        String sha1 = text(parts, "sha1");
        long size = Long.parseLong(text(parts, "size"));
        File dir = chunkDir(sha1, size);
        dir.mkdirs();
        Files.write(new File(dir, text(parts, "chunk_num")).toPath(), part(parts, "chunk"));
        JsonObject status = chunkStatus(sha1, size);
        if (status.getAsJsonArray("missingChunks").size() == 0 && !blob(sha1).exists()) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (int i = 0; new File(dir, String.valueOf(i)).exists(); i++)
                whole.write(Files.readAllBytes(new File(dir, String.valueOf(i)).toPath()));
            String actual = storeBlob(whole.toByteArray());
            if (actual.equalsIgnoreCase(sha1)) {
                for (File f : dir.listFiles())
                    f.delete();
                dir.delete();
            } else {
                // The chunks stay, so the status keeps saying complete and the client stops retrying
                log("video declared sha1 " + sha1 + " but the chunks hash to " + actual);
            }
        }
        return status;
    }

    /** Serves a stored blob; the extension only picks the Content-Type. Supports a single Range. */
    private void serveBlob(HttpExchange ex, String sha1, String ext) throws IOException {
        File f = blob(sha1);
        if (!sha1.matches("[0-9a-fA-F]{40}") || !f.isFile())
            throw new Status(404, "no such file");
        long length = f.length();
        long from = 0;
        long to = length - 1;
        Matcher range = RANGE.matcher(String.valueOf(header(ex, "Range")));
        if (range.matches()) {
            from = Long.parseLong(range.group(1));
            if (!range.group(2).isEmpty())
                to = Math.min(to, Long.parseLong(range.group(2)));
            if (from > to)
                throw new Status(416, "bad range");
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", contentType(ext));
        long count = to - from + 1;
        ex.sendResponseHeaders(range.matches() ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n)
                out.write(buf, 0, n);
        }
    }

    static String contentType(String ext) {
        String type = CONTENT_TYPES.get(ext.toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    /** Each of the three SHA-1s of every image in the tree (assignment, parts, observations) that is not stored. */
    private void missingImages(JsonObject o, JsonArray missing) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().endsWith("FileSha1") && o.has("imageOriginalFilename") && !str(o, e.getKey()).isEmpty()
                    && !blob(str(o, e.getKey())).exists() && !missing.contains(e.getValue()))
                missing.add(e.getValue());
            else if (e.getValue().isJsonObject())
                missingImages(e.getValue().getAsJsonObject(), missing);
        }
    }

    private JsonObject findVideo(String ownerUuid, String videoUuid) {
        for (JsonObject tenant : tenants.values()) {
            JsonObject a = tenant.getAsJsonObject("assignments").getAsJsonObject(ownerUuid);
            if (a != null) {
                for (Map.Entry<String, JsonElement> p : a.getAsJsonObject("parts").entrySet()) {
                    JsonObject part = p.getValue().getAsJsonObject();
                    if (part.get("videos") instanceof JsonObject && part.getAsJsonObject("videos").has(videoUuid))
                        return part.getAsJsonObject("videos").getAsJsonObject(videoUuid);
                    if (part.get("video") instanceof JsonObject && videoUuid.equals(str(part.getAsJsonObject("video"), "uuid")))
                        return part.getAsJsonObject("video");
                }
            }
        }
        return null;
    }

    private JsonObject findDocument(String documentUuid) {
        for (JsonObject tenant : tenants.values()) {
            for (Map.Entry<String, JsonElement> type : tenant.getAsJsonObject("assignment_documents").entrySet()) {
                for (JsonElement d : type.getValue().getAsJsonArray()) {
                    if (documentUuid.equals(str(d.getAsJsonObject(), "uuid")))
                        return d.getAsJsonObject();
                }
            }
        }
        return null;
    }

    static JsonObject assignmentIn(JsonObject tenant, String uuid) {
        JsonObject a = tenant.getAsJsonObject("assignments").getAsJsonObject(uuid);
        if (a == null)
            throw new Status(404, "unknown assignment " + uuid);
        return a;
    }

    // ---- Norkart ----------------------------------------------------------------------------

    /**
     * Answers a WMS GetFeatureInfo URL from the tenant's own facility points, without fetching it: the
     * tapped pixel is turned into EPSG:3857 from BBOX, WIDTH, HEIGHT, I and J, and the nearest point
     * within 10 pixels is the feature.
     */
    private JsonObject wmsProxy(JsonArray points, String url) {
        if (url == null)
            throw new Status(400, "missing url");
        Map<String, String> wms = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : query(URI.create(url.replace(" ", "%20")).getRawQuery()).entrySet())
            wms.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
        String[] bbox = wms.get("BBOX").split(",");
        double minx = Double.parseDouble(bbox[0]), miny = Double.parseDouble(bbox[1]);
        double maxx = Double.parseDouble(bbox[2]), maxy = Double.parseDouble(bbox[3]);
        double width = Double.parseDouble(wms.get("WIDTH")), height = Double.parseDouble(wms.get("HEIGHT"));
        double x = minx + Double.parseDouble(wms.get("I")) / width * (maxx - minx);
        double y = maxy - Double.parseDouble(wms.get("J")) / height * (maxy - miny);
        double tolerance = 10 * Math.abs(maxx - minx) / width;
        JsonObject best = null;
        double bestDistance = tolerance;
        double[] bestXY = null;
        for (JsonElement p : points) {
            JsonObject point = p.getAsJsonObject();
            double px = 20037508.34 * point.get("lon").getAsDouble() / 180;
            double py = Math.log(Math.tan(Math.PI * (point.get("lat").getAsDouble() + 90) / 360)) / Math.PI * 20037508.34;
            double d = Math.hypot(px - x, py - y);
            if (d <= bestDistance) {
                best = point;
                bestDistance = d;
                bestXY = new double[]{px, py};
            }
        }
        JsonObject answer = new JsonObject();
        JsonArray features = new JsonArray();
        if (best != null) {
            // A seeded point is a feature already, with lat/lon in place of its geometry
            JsonObject feature = best.deepCopy();
            feature.remove("lat");
            feature.remove("lon");
            feature.add("geometry", JsonParser.parseString("{\"type\": \"Point\", \"coordinates\": [" + bestXY[0] + ", " + bestXY[1] + "]}"));
            features.add(feature);
        }
        answer.addProperty("numberReturned", features.size());
        answer.add("features", features);
        return answer;
    }

    // ---- logs -------------------------------------------------------------------------------

    synchronized void appendLine(File file, String line) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    void log(String message) {
        try {
            appendLine(new File(dataDir, "backend.log"), now() + " " + message);
        } catch (IOException e) {
            System.err.println(message);
        }
    }

    // ---- JSON helpers -----------------------------------------------------------------------

    /** The string value of key, "" when absent or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The object under key, created when absent or not an object. */
    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (!(e instanceof JsonObject)) {
            e = new JsonObject();
            o.add(key, e);
        }
        return (JsonObject) e;
    }

    static JsonElement orNull(JsonElement e) {
        return e == null ? JsonNull.INSTANCE : e;
    }
}
