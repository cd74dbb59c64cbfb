/*
 * Stand-in for the backup web service, for tests and local runs.
 *
 * It serves the HTTP API that the app's client library (com.lanlenex.enterprise) calls, under
 * /enterprise/mobile/v1/, from a plain data folder (see stubs/README.md and data/accounts.txt).
 * The data folder is copied to a temporary folder at start, so addVersion never changes it.
 *
 * Run alone: java stubs/src/stubserver/BackupServer.java [port] [dataDir]
 * (default port 8080, default data folder stubs/data; listens on 127.0.0.1 only).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class BackupServer {

    static final String PREFIX = "/enterprise/mobile/v1/";
    static final String COOKIE = "SESSIONID";
    static final String VERSIONS = ".versions";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static class Account { String email, password; LocalDateTime validTill; List<Sub> subs = new ArrayList<>(); }
    static class Sub { String name, displayName; LocalDateTime validTill; long storageSize; List<Box> boxes = new ArrayList<>(); }
    static class Box { String name, displayName, kind, key; LocalDateTime created; Path root; }
    static class Version { LocalDateTime date, modified; Path file; }
    /** Newest backup date, newest modified date and size of a file or of everything in a folder. */
    static class Info { LocalDateTime backup, modified; long size; }

    /** A service error: answered as {"error":{...}} on JSON calls, as an HTTP status on recv/img. */
    static class ServiceError extends RuntimeException {
        final int code;
        ServiceError(int code, String description) { super(description); this.code = code; }
    }

    private final Path data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> pageTokens = new ConcurrentHashMap<>();
    /** Per session: "subAccount/box" to the key that the last list/prop/recv/img request for it carried. */
    private final Map<String, Map<String, String>> sessionKeys = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private BackupServer(Path data) { this.data = data; }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        BackupServer s = start(port, dir);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Backup stand-in listening on http://127.0.0.1:" + s.getPort() + PREFIX);
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) over a copy of dataDir. */
    public static BackupServer start(int port, File dataDir) {
        System.setProperty("java.awt.headless", "true");
        try {
            Path copy = Files.createTempDirectory("backupserver");
            Path src = dataDir.toPath();
            try (Stream<Path> all = Files.walk(src)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    Path target = copy.resolve(src.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(target);
                    else Files.copy(p, target);
                }
            }
            BackupServer s = new BackupServer(copy);
            s.load();
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.executor = Executors.newFixedThreadPool(8);
            s.server.setExecutor(s.executor);
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<Path> all = Files.walk(data)) {
            for (Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.deleteIfExists(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds a new newest version (dated now, and later than every other version) to a file. */
    public synchronized void addVersion(String account, String sub, String box, String path, byte[] content) {
        Account a = accounts.get(account.toLowerCase());
        if (a == null) throw new IllegalArgumentException("no account " + account);
        Box b = findBox(findSub(a, sub), box);
        List<String> parts = splitPath(path);
        Path dir = b.root;
        for (int i = 0; i < parts.size() - 1; i++) dir = dir.resolve(parts.get(i));
        dir = dir.resolve(parts.get(parts.size() - 1) + VERSIONS);
        try {
            Files.createDirectories(dir);
            LocalDateTime when = now();
            List<Version> old = versions(dir);
            if (!old.isEmpty() && !when.isAfter(old.get(0).date)) when = old.get(0).date.plusSeconds(1);
            Files.write(dir.resolve(DATE.format(when).replace(':', '-')), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- data ----

    private void load() throws IOException {
        Account account = null;
        Sub sub = null;
        for (String line : Files.readAllLines(data.resolve("accounts.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "account":
                    account = new Account();
                    account.email = f[1];
                    account.password = f[2];
                    account.validTill = LocalDateTime.parse(f[3]);
                    accounts.put(f[1].toLowerCase(), account);
                    break;
                case "sub":
                    sub = new Sub();
                    sub.name = f[1];
                    sub.displayName = f[2];
                    sub.validTill = LocalDateTime.parse(f[3]);
                    sub.storageSize = Long.parseLong(f[4]);
                    account.subs.add(sub);
                    break;
                case "box":
                    Box b = new Box();
                    b.name = f[1];
                    b.displayName = f[2];
                    b.kind = f[3];
                    b.created = LocalDateTime.parse(f[4]);
                    b.key = f[5];
                    b.root = data.resolve("boxes").resolve(f[1]);
                    Files.createDirectories(b.root);
                    sub.boxes.add(b);
                    break;
                default:
                    throw new IOException("bad line in accounts.txt: " + line);
            }
        }
    }

    static LocalDateTime now() { return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS); }

    static String fmt(LocalDateTime d) { return DATE.format(d); }

    static Sub findSub(Account a, String name) {
        for (Sub s : a.subs) if (s.name.equals(name)) return s;
        throw new ServiceError(3, "Sub-account not found");
    }

    static Box findBox(Sub s, String name) {
        for (Box b : s.boxes) if (b.name.equals(name)) return b;
        throw new ServiceError(5, "Box not found");
    }

    static void checkKey(Box b, String key) {
        if (b.key.isEmpty()) return;
        if (key == null || key.isEmpty()) throw new ServiceError(7, "Missed encryption key");
        if (!key.equals(b.key)) throw new ServiceError(7, "Wrong encryption key");
    }

    static List<String> splitPath(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("[/\\\\]")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static boolean isFile(Path node) { return node.getFileName().toString().endsWith(VERSIONS); }

    static String nameOf(Path node) {
        String n = node.getFileName().toString();
        return isFile(node) ? n.substring(0, n.length() - VERSIONS.length()) : n;
    }

    /** The folder or file (a "name.versions" folder) at the given path in the box. */
    static Path resolve(Box b, List<String> parts) {
        Path node = b.root;
        for (String p : parts) {
            if (p.startsWith(".") || isFile(node)) throw new ServiceError(3, "Path not found");
            Path folder = node.resolve(p);
            if (Files.isDirectory(folder) && !p.endsWith(VERSIONS)) node = folder;
            else if (Files.isDirectory(node.resolve(p + VERSIONS))) node = node.resolve(p + VERSIONS);
            else throw new ServiceError(3, "Path not found");
        }
        return node;
    }

    static String relPath(Box b, Path node) {
        List<String> parts = new ArrayList<>();
        for (Path p : b.root.relativize(node)) if (!p.toString().isEmpty()) parts.add(nameOf(p));
        return String.join("/", parts);
    }

    /** Sub-folders and files of a folder: folders first, each group by name. */
    static List<Path> children(Path folder) throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(p -> Files.isDirectory(p) && !p.getFileName().toString().startsWith("."))
                    .sorted(Comparator.comparing((Path p) -> isFile(p))
                            .thenComparing(p -> nameOf(p).toLowerCase()))
                    .collect(Collectors.toList());
        }
    }

    /** Versions of a file, newest first. Version files are named yyyy-MM-ddTHH-mm-ss[_modified]. */
    static List<Version> versions(Path fileNode) throws IOException {
        List<Version> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(fileNode)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                String n = p.getFileName().toString();
                if (n.startsWith(".") || !Files.isRegularFile(p)) continue;
                String[] d = n.split("_");
                Version v = new Version();
                v.file = p;
                v.date = nameDate(d[0]);
                v.modified = d.length > 1 ? nameDate(d[1]) : v.date;
                out.add(v);
            }
        }
        out.sort(Comparator.comparing((Version v) -> v.date).reversed());
        return out;
    }

    static LocalDateTime nameDate(String s) {
        return LocalDateTime.parse(s.substring(0, 11) + s.substring(11).replace('-', ':'));
    }

    static Info info(Box b, Path node) throws IOException {
        Info info = new Info();
        if (isFile(node)) {
            Version v = versions(node).get(0);
            info.backup = v.date;
            info.modified = v.modified;
            info.size = Files.size(v.file);
            return info;
        }
        for (Path c : children(node)) {
            Info ci = info(b, c);
            if (ci.backup == null) continue;
            if (info.backup == null || ci.backup.isAfter(info.backup)) info.backup = ci.backup;
            if (info.modified == null || ci.modified.isAfter(info.modified)) info.modified = ci.modified;
            info.size += ci.size;
        }
        return info;
    }

    static Info folderInfo(Box b, Path node) throws IOException {
        Info i = info(b, node);
        if (i.backup == null) { i.backup = b.created; i.modified = b.created; }
        return i;
    }

    /** Bytes of all versions of all files in the box. */
    static long boxSize(Box b) throws IOException {
        try (Stream<Path> s = Files.walk(b.root)) {
            long sum = 0;
            for (Path p : (Iterable<Path>) s::iterator)
                if (Files.isRegularFile(p) && isFile(p.getParent())) sum += Files.size(p);
            return sum;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            if (path.equals("/account")) {
                accountPage(ex, q);
                return;
            }
            if (!path.startsWith(PREFIX)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            List<String> seg = new ArrayList<>();
            for (String s : path.substring(PREFIX.length()).split("/"))
                if (!s.isEmpty()) seg.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            String op = seg.isEmpty() ? "" : seg.remove(0);
            String sid = sessionId(ex);
            Account acc = sid == null ? null : sessions.get(sid);
            if (sid != null && seg.size() >= 2) {
                // The session keeps a box's key; a search, which carries none, is checked against the kept one.
                Map<String, String> kept = sessionKeys.computeIfAbsent(sid, k -> new ConcurrentHashMap<>());
                String boxId = seg.get(0) + "/" + seg.get(1), key = q.getOrDefault("encKey", "");
                if (List.of("list", "prop", "recv", "img").contains(op)) {
                    if (key.isEmpty()) kept.remove(boxId);
                    else kept.put(boxId, key);
                } else if (op.equals("search") && key.isEmpty() && kept.containsKey(boxId)) q.put("encKey", kept.get(boxId));
            }
            if (op.equals("recv") || op.equals("img")) {
                fileOp(ex, op, acc, seg, q);
                return;
            }
            Object answer;
            try {
                if (op.equals("login")) answer = login(ex);
                else if (op.equals("logout")) answer = logout(sid);
                else if (acc == null) throw new ServiceError(2, "Not logged in");
                else if (op.equals("autologin")) answer = autologin(acc);
                else if (op.equals("list")) answer = list(acc, seg, q);
                else if (op.equals("prop")) answer = prop(acc, seg, q);
                else if (op.equals("updates")) answer = updates(acc, ex);
                else if (op.equals("search")) answer = search(acc, seg, q);
                else {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
            } catch (ServiceError e) {
                answer = obj("error", obj("code", e.code, "description", e.getMessage(), "interactive", false));
            }
            send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) return kv[1];
            }
        return null;
    }

    private Object login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Account a = accounts.get(form.getOrDefault("login", "").toLowerCase());
        if (a == null || !a.password.equals(form.get("password")))
            throw new ServiceError(1, "Wrong e-mail or password");
        if (a.validTill.isBefore(now())) throw new ServiceError(23, "Subscription has expired");
        String id = UUID.randomUUID().toString();
        sessions.put(id, a);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
        return obj("title", "Login", "text", "Login success", "message", "Login success");
    }

    private Object logout(String sid) {
        // Always answers success: the app sends logout when its session may already be gone.
        if (sid != null) {
            sessions.remove(sid);
            sessionKeys.remove(sid);
        }
        return obj("title", "Logout", "text", "Logout success", "message", "Logout success");
    }

    private Object autologin(Account a) {
        String token = UUID.randomUUID().toString();
        pageTokens.put(token, a);
        return obj("title", "autoLoginURL", "text", "http://127.0.0.1:" + getPort() + "/account?token=" + token);
    }

    private void accountPage(HttpExchange ex, Map<String, String> q) throws IOException {
        Account a = pageTokens.get(q.getOrDefault("token", ""));
        if (a == null) {
            send(ex, 403, "text/plain; charset=utf-8", "Unknown or missing token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Account</title></head><body>");
        h.append("<h1>Account ").append(html(a.email)).append("</h1>");
        h.append("<p>Subscription valid till ").append(fmt(a.validTill)).append(" UTC</p><ul>");
        for (Sub s : a.subs)
            h.append("<li>").append(html(s.displayName)).append(" (").append(html(s.name))
             .append("): valid till ").append(fmt(s.validTill)).append(" UTC</li>");
        h.append("</ul></body></html>");
        send(ex, 200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private Object list(Account a, List<String> seg, Map<String, String> q) throws IOException {
        if (seg.isEmpty()) {
            List<Object> subs = new ArrayList<>();
            for (Sub s : a.subs) subs.add(obj("validTill", fmt(s.validTill), "name", s.name, "displayName", s.displayName));
            return obj("subAccounts", subs);
        }
        Sub sub = findSub(a, seg.get(0));
        if (seg.size() == 1) {
            List<Object> boxes = new ArrayList<>();
            long used = 0;
            for (Box b : sub.boxes) {
                long size = boxSize(b);
                used += size;
                boxes.add(obj("created", fmt(b.created), "name", b.name, "displayName", b.displayName, "kind", b.kind, "size", size));
            }
            return obj("info", obj("storage", obj("subAccount", sub.name, "size", sub.storageSize,
                    "freeSpace", Math.max(0, sub.storageSize - used), "validTill", fmt(sub.validTill))),
                    "archives", boxes);
        }
        Box box = findBox(sub, seg.get(1));
        checkKey(box, q.get("encKey"));
        Path folder = resolve(box, seg.subList(2, seg.size()));
        if (isFile(folder)) throw new ServiceError(3, "Path not found");
        List<Path> all = children(folder);
        long start = Math.max(1, parseLong(q.get("startRow"), 1));
        long rows = parseLong(q.get("rowsCount"), 0);
        if (rows <= 0) rows = all.size();
        int from = (int) Math.min(all.size(), start - 1);
        int to = (int) Math.min(all.size(), from + rows);
        List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
        for (Path p : all.subList(from, to)) {
            if (isFile(p)) {
                Info i = info(box, p);
                files.add(obj("version", fmt(i.backup), "name", nameOf(p), "lastModified", fmt(i.modified),
                        "lastBackup", fmt(i.backup), "size", i.size));
            } else {
                Info i = folderInfo(box, p);
                folders.add(obj("name", nameOf(p), "lastModified", fmt(i.modified), "lastBackup", fmt(i.backup)));
            }
        }
        return obj("box", box.name, "subAccount", sub.name, "startRow", start, "rowsCount", to - from,
                "totalRows", all.size(), "folder", obj("path", relPath(box, folder), "folders", folders, "files", files));
    }

    static long parseLong(String s, long dflt) {
        try { return s == null ? dflt : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** Sub-account, box (key checked) and path of a prop/recv/img/search request. */
    private Object[] locate(Account a, List<String> seg, String key) {
        if (seg.size() < 2) throw new ServiceError(seg.isEmpty() ? 3 : 5, seg.isEmpty() ? "Path not found" : "Box not found");
        Sub sub = findSub(a, seg.get(0));
        Box box = findBox(sub, seg.get(1));
        checkKey(box, key);
        return new Object[] { sub, box, resolve(box, seg.subList(2, seg.size())) };
    }

    private Object prop(Account a, List<String> seg, Map<String, String> q) throws IOException {
        Object[] l = locate(a, seg, q.get("encKey"));
        Box box = (Box) l[1];
        Path node = (Path) l[2];
        if (!isFile(node)) {
            Info i = folderInfo(box, node);
            return obj("file", obj("path", relPath(box, node), "box", box.name, "version", fmt(i.backup), "name", nameOf(node),
                    "created", fmt(i.backup), "lastbackup", fmt(i.backup), "modified", fmt(i.modified)), "versions", new ArrayList<>());
        }
        List<Version> vs = versions(node);
        List<Object> dates = new ArrayList<>();
        for (Version v : vs) dates.add(fmt(v.date));
        Version newest = vs.get(0);
        return obj("file", obj("path", relPath(box, node), "box", box.name, "version", fmt(newest.date), "name", nameOf(node),
                "created", fmt(vs.get(vs.size() - 1).date), "lastbackup", fmt(newest.date), "modified", fmt(newest.modified)),
                "versions", dates);
    }

    private void fileOp(HttpExchange ex, String op, Account a, List<String> seg, Map<String, String> q) throws IOException {
        if (a == null) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        Path node;
        try {
            node = (Path) locate(a, seg, q.get("encKey"))[2];
        } catch (ServiceError e) {
            ex.sendResponseHeaders(e.code == 7 ? 403 : 404, -1);
            return;
        }
        if (!isFile(node)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        List<Version> vs = versions(node);
        Version version = vs.get(0);
        String wanted = q.get("version");
        if (wanted != null && !wanted.isEmpty() && !wanted.equals("null")) {
            String w = wanted.length() > 19 ? wanted.substring(0, 19) : wanted;
            version = null;
            for (Version v : vs) if (fmt(v.date).equals(w)) version = v;
            if (version == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
        }
        if (op.equals("recv")) {
            send(ex, 200, "application/octet-stream", Files.readAllBytes(version.file));
            return;
        }
        BufferedImage src = ImageIO.read(version.file.toFile());
        int w = (int) parseLong(q.get("w"), 0), h = (int) parseLong(q.get("h"), 0);
        if (src == null || w <= 0 || h <= 0) {
            ex.sendResponseHeaders(src == null ? 415 : 400, -1);
            return;
        }
        boolean fill = "fill".equals(q.get("scale"));
        boolean enlarge = "1".equals(q.get("enlarge"));
        String name = nameOf(node).toLowerCase();
        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        send(ex, 200, jpeg ? "image/jpeg" : "image/png", scale(src, w, h, fill, enlarge, jpeg));
    }

    /** fill: cover w x h, then crop the middle; fit: fit inside w x h. Without enlarge never grows. */
    static byte[] scale(BufferedImage src, int w, int h, boolean fill, boolean enlarge, boolean jpeg) throws IOException {
        double sx = (double) w / src.getWidth(), sy = (double) h / src.getHeight();
        double s = fill ? Math.max(sx, sy) : Math.min(sx, sy);
        if (!enlarge) s = Math.min(s, 1);
        int sw = Math.max(1, (int) Math.round(src.getWidth() * s)), sh = Math.max(1, (int) Math.round(src.getHeight() * s));
        int ow = fill ? Math.min(w, sw) : sw, oh = fill ? Math.min(h, sh) : sh;
        BufferedImage out = new BufferedImage(ow, oh, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, -(sw - ow) / 2, -(sh - oh) / 2, sw, sh, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, jpeg ? "jpeg" : "png", bytes);
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private Object updates(Account a, HttpExchange ex) throws IOException {
        Map<String, Object> body = (Map<String, Object>) new JsonReader(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        List<Object> files = new ArrayList<>(), folders = new ArrayList<>();
        for (String kind : new String[] { "files", "folders" }) {
            for (Object o : (List<Object>) body.getOrDefault(kind, List.of())) {
                Map<String, Object> item = (Map<String, Object>) o;
                try {
                    String sub = (String) item.get("subAccount"), box = (String) item.get("box"), path = (String) item.get("path");
                    Box b = findBox(findSub(a, sub), box);
                    checkKey(b, (String) item.get("encKey"));
                    Path node = resolve(b, splitPath(path));
                    if (isFile(node) != kind.equals("files")) continue;
                    Info i = isFile(node) ? info(b, node) : folderInfo(b, node);
                    String sent = String.valueOf(item.get("version"));
                    if (sent.length() > 19) sent = sent.substring(0, 19);
                    if (fmt(i.backup).equals(sent)) continue;
                    (kind.equals("files") ? files : folders).add(obj("subAccount", sub, "box", box, "path", path,
                            "version", fmt(i.backup), "lastModified", fmt(i.modified), "size", i.size));
                } catch (ServiceError e) {
                    // an item that is gone or locked is not reported
                }
            }
        }
        return obj("files", files, "folders", folders);
    }

    private Object search(Account a, List<String> seg, Map<String, String> q) throws IOException {
        Object[] l = locate(a, seg, q.get("encKey"));
        Box box = (Box) l[1];
        Path node = (Path) l[2];
        if (isFile(node)) throw new ServiceError(3, "Path not found");
        List<Object> folders = new ArrayList<>(), files = new ArrayList<>();
        searchIn(box, node, q.getOrDefault("q", "").toLowerCase(), folders, files);
        return obj("path", relPath(box, node), "box", box.name, "folders", folders, "files", files);
    }

    static void searchIn(Box box, Path folder, String text, List<Object> folders, List<Object> files) throws IOException {
        String parent = relPath(box, folder);
        for (Path p : children(folder)) {
            boolean match = nameOf(p).toLowerCase().contains(text);
            if (isFile(p)) {
                if (!match) continue;
                Info i = info(box, p);
                files.add(obj("lastModified", fmt(i.modified), "lastBackup", fmt(i.backup), "size", i.size,
                        "version", fmt(i.backup), "name", nameOf(p), "path", parent));
            } else {
                if (match) {
                    Info i = folderInfo(box, p);
                    folders.add(obj("name", nameOf(p), "lastModified", fmt(i.modified), "lastBackup", fmt(i.backup), "path", parent));
                }
                searchIn(box, p, text, folders, files);
            }
        }
    }

    // ---- JSON ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                sep = ",";
                write(sb, e.getKey().toString());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object e : (List<?>) o) {
                sb.append(sep);
                sep = ",";
                write(sb, e);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers, true/false/null. */
    static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            for (String word : new String[] { "true", "false", "null" })
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(c);
                }
            }
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }
    }
}
