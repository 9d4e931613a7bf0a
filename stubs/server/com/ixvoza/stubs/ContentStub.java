/*
 * Stand-in for the cloud storage service (repositories, folders, files, search, usage, uploads and downloads;
 * under /dv/), its playlist and album API (under /dvx/) and media streaming (under /stream/). It keeps each user's files in a folder
 * of its own, <root>/<lcid>/<repository>/<path>, the folders' client attributes and the playlists in
 * <root>/<lcid>.json, and uploaded blocks in <root>/.blocks. Every reply is computed from what is stored there:
 * listings with paging and ETag, search, summary, usage, SHA-256 checksums, thumbnails scaled with javax.imageio.
 * The user is the one the access token was issued to (the {U} path segment is not needed; lcid == crid).
 */
package com.ixvoza.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class ContentStub {
    static final String REPOSITORY = "V-Drive";
    static final int THUMB = 128, LARGE = 1024;

    public final File root;
    /** Quota in bytes that usage reports as allowed; a test (or a paid tariff upgrade) may change it. */
    public volatile long quota = 5L << 30;
    /** When true, a create-file call with asyncSupported=true answers with a job that the job poll then reports. */
    public volatile boolean asyncJobs;
    private final IdentityStub identity;
    private final String base;
    private final File blocks;
    private final Map<String, String> checksums = new HashMap<>();
    private final Map<String, Alternates> alternates = new HashMap<>();
    private final Map<String, JSONObject> jobs = new HashMap<>();

    /** The scaled JPEG copies of one image, and the image's size. */
    record Alternates(int width, int height, byte[] thumb, int thumbSide, byte[] large, int largeWidth, int largeHeight) {
    }

    ContentStub(IdentityStub identity, String base, File root) {
        this.identity = identity;
        this.base = base;
        this.root = root;
        blocks = new File(root, ".blocks");
        blocks.mkdirs();
    }

    synchronized void handle(HttpExchange exchange) throws Exception {
        String user = identity.user(StubServers.token(exchange));
        if (user == null) {
            StubServers.send(exchange, 401, null, new byte[0]);
            return;
        }
        new File(root, user + "/" + REPOSITORY).mkdirs();
        String[] seg = exchange.getRequestURI().getRawPath().split("/");
        Map<String, List<String>> query = StubServers.form(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestHeaders().containsKey("x-http-method-override")
                ? exchange.getRequestHeaders().getFirst("x-http-method-override") : exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String op = seg.length > 3 ? seg[3] : "";
        if (seg[1].equals("stream")) {
            File file = byToken(user, seg[2]);
            if (file == null) {
                error(exchange, 404, "1404");
            } else {
                sendFile(exchange, file, mime(file.getName()));
            }
        } else if (seg[1].equals("dvx")) {
            playlist(exchange, user, seg, query, method, body);
        } else if (op.equals("repository") && seg.length > 5) {
            String repo = StubServers.decode(seg[4]);
            String what = String.join("/", Arrays.copyOfRange(seg, 5, seg.length));
            if (what.equals("folder")) {
                if (method.equals("POST")) {
                    createFolder(exchange, user, repo, new JSONObject(utf8(body)).getJSONObject("folder"));
                } else {
                    listFolder(exchange, user, repo, query);
                }
            } else if (what.equals("search")) {
                search(exchange, user, repo, query);
            } else if (what.equals("file/content")) {
                download(exchange, user, repo, query);
            } else if (method.equals("DELETE")) {
                for (String path : StubServers.form(utf8(body)).getOrDefault("path", List.of())) {
                    delete(file(user, repo, path));
                }
                StubServers.json(exchange, 200, new JSONObject());
            } else {
                createFile(exchange, user, repo, query, body);
            }
        } else if (op.equals("repository")) {
            JSONArray repositories = new JSONArray();
            for (File dir : new File(root, user).listFiles(File::isDirectory)) {
                long newest = files(user, dir.getName()).stream().mapToLong(File::lastModified).max().orElse(dir.lastModified());
                repositories.put(new JSONObject().put("name", v(dir.getName())).put("totalUsage", v(used(user, dir.getName())))
                        .put("lastModified", v(iso(newest))));
            }
            StubServers.json(exchange, 200, o("repositories", o("repository", repositories)));
        } else if (op.equals("search")) {
            search(exchange, user, null, query);
        } else if (op.equals("summary")) {
            Set<String> types = new TreeSet<>();
            for (File file : files(user, null)) {
                types.add(mime(file.getName()));
            }
            JSONArray results = new JSONArray();
            for (String type : page(new ArrayList<>(types), query)) {
                results.put(o("value", v(type)));
            }
            StubServers.json(exchange, 200, o("summaryResults", list(new JSONObject().put("@totalCount", "" + types.size()), "summaryResult", results)));
        } else if (op.equals("usage")) {
            StubServers.json(exchange, 200, o("usage", new JSONObject().put("allowed", v(quota)).put("total", v(used(user, null)))));
        } else if (op.equals("content") && seg.length > 4) { // query (no challenges are issued)
            Map<String, File> known = byChecksum(user);
            JSONArray contents = new JSONArray();
            for (String checksum : StubServers.form(utf8(body)).getOrDefault("checksum", List.of())) {
                if (known.containsKey(checksum.toLowerCase())) {
                    contents.put(new JSONObject().put("checksum", v(checksum)).put("contentToken", v("c-" + checksum.toLowerCase())));
                }
            }
            StubServers.json(exchange, 200, o("contents", list(new JSONObject(), "content", contents)));
        } else if (op.equals("content")) { // upload block
            String checksum = sha256(body);
            Files.write(new File(blocks, checksum).toPath(), body);
            StubServers.json(exchange, 200, o("content", new JSONObject().put("contentToken", v("b-" + checksum))
                    .put("checksum", v(checksum)).put("size", v(body.length))));
        } else if (op.equals("job")) {
            JSONObject files = jobs.get(StubServers.first(query, "uid"));
            if (files == null) {
                error(exchange, 404, "1404");
            } else {
                StubServers.json(exchange, 200, o("job", new JSONObject().put("uid", v(StubServers.first(query, "uid")))
                        .put("status", v("success")).put("result", files)));
            }
        } else {
            error(exchange, 404, "1404");
        }
    }

    // ---- folders ----

    /** One folder with its subfolders and files, paged (start = 1-based page, count = page size). */
    private void listFolder(HttpExchange exchange, String user, String repo, Map<String, List<String>> query) throws Exception {
        File dir = file(user, repo, StubServers.first(query, "path"));
        if (!dir.isDirectory()) {
            error(exchange, 404, "1404");
            return;
        }
        List<File> children = page(children(dir), query);
        JSONArray folders = new JSONArray(), files = new JSONArray();
        long newest = dir.lastModified();
        for (File child : children) {
            (child.isDirectory() ? folders : files).put(child.isDirectory() ? folderJson(user, repo, child) : fileJson(user, repo, child));
            newest = Math.max(newest, child.lastModified());
        }
        String reply = o("folder", list(list(folderJson(user, repo, dir), "folder", folders), "file", files)).toString();
        String etag = "\"" + sha256(reply.getBytes(StandardCharsets.UTF_8)) + "\"";
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            StubServers.send(exchange, 304, null, new byte[0]);
            return;
        }
        StubServers.exactHeader(exchange, "ETag", etag);
        StubServers.exactHeader(exchange, "Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(newest).atOffset(ZoneOffset.UTC)));
        StubServers.send(exchange, 200, "application/json; charset=utf-8", reply);
    }

    /** Creates a folder and keeps its client attributes (the device folder's devicetype and deviceid). */
    private void createFolder(HttpExchange exchange, String user, String repo, JSONObject in) throws Exception {
        String path = in.getJSONObject("parentPath").getString("$") + "/" + in.getJSONObject("name").getString("$");
        File dir = file(user, repo, path);
        if (dir.exists() || !dir.mkdirs()) {
            error(exchange, 409, "1409");
            return;
        }
        if (in.has("clientAttribute")) {
            JSONObject state = state(user);
            state.getJSONObject("folders").put(repo + ":" + path(user, repo, dir), in.get("clientAttribute"));
            save(user, state);
        }
        StubServers.json(exchange, 201, o("folder", folderJson(user, repo, dir)));
    }

    private JSONObject folderJson(String user, String repo, File dir) throws Exception {
        String path = path(user, repo, dir);
        JSONObject folder = new JSONObject().put("name", v(path.equals("/") ? "/" : dir.getName()))
                .put("parentPath", v(path.equals("/") ? "" : parent(path))).put("repository", v(repo))
                .put("size", v(size(dir))).put("versionCreated", v(iso(dir.lastModified())))
                .put("@totalCount", "" + children(dir).size());
        Object attributes = state(user).getJSONObject("folders").opt(repo + ":" + path);
        return attributes == null ? folder : folder.put("clientAttribute", attributes);
    }

    /** The bytes of the files a folder holds, its subfolders' included. */
    private static long size(File dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    private static List<File> children(File dir) {
        return Arrays.stream(dir.listFiles()).sorted(Comparator.comparing((File f) -> !f.isDirectory())
                .thenComparing(File::getName)).collect(Collectors.toList());
    }

    // ---- files ----

    private JSONObject fileJson(String user, String repo, File file) throws Exception {
        String path = path(user, repo, file), checksum = checksum(file);
        JSONObject json = new JSONObject().put("name", v(file.getName())).put("parentPath", v(parent(path)))
                .put("repository", v(repo)).put("size", v(file.length())).put("versionCreated", v(iso(file.lastModified())))
                .put("checksum", v(checksum)).put("contentToken", v("c-" + checksum))
                .put("systemAttribute", new JSONArray().put(attribute("Mime-Type", mime(file.getName()))));
        if (mime(file.getName()).startsWith("audio/")) { // the song's tags, empty where it has none (the app needs album and artist)
            String[] tags = id3(file);
            json.getJSONArray("systemAttribute").put(attribute("Title", tags[0])).put(attribute("Artist", tags[1]))
                    .put(attribute("Album", tags[2]));
        }
        Alternates alt = alternates(file, checksum);
        if (alt != null) {
            String url = base + "/dv/" + user + "/repository/" + encode(repo) + "/file/content?path=" + encode(path) + "&alternateUid=";
            json.put("fileAttribute", new JSONArray().put(attribute("Width", "" + alt.width())).put(attribute("Height", "" + alt.height())));
            json.put("link", new JSONArray().put(link(url + "thumb", alt.thumb(), alt.thumbSide(), alt.thumbSide()))
                    .put(link(url + "large", alt.large(), alt.largeWidth(), alt.largeHeight())));
        }
        return json;
    }

    /** Title, artist and album of an ID3v1 tag (the last 128 bytes, "TAG" first), or empty ones. */
    private static String[] id3(File file) throws IOException {
        String[] tags = {"", "", ""};
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] tag = new byte[128];
            if (in.length() >= 128) {
                in.seek(in.length() - 128);
                in.readFully(tag);
            }
            for (int i = 0; i < 3 && new String(tag, 0, 3, StandardCharsets.ISO_8859_1).equals("TAG"); i++) {
                tags[i] = new String(tag, 3 + 30 * i, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
            }
        }
        return tags;
    }

    private static JSONObject link(String url, byte[] image, int width, int height) throws Exception {
        return new JSONObject().put("@rel", "content.alternate").put("$", url).put("@a:mimeType", "image/jpeg")
                .put("@a:size", "" + image.length).put("@a:width", "" + width).put("@a:height", "" + height);
    }

    /** Stores the file (by block tokens or multipart), renaming on a name clash (conflictSolve=copy). */
    private void createFile(HttpExchange exchange, String user, String repo, Map<String, List<String>> query, byte[] body)
            throws Exception {
        File tmp = File.createTempFile("upload", null, blocks);
        JSONObject in;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            List<byte[][]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            int meta = utf8(parts.get(0)[0]).contains("json") ? 0 : 1; // the metadata part is the JSON one
            in = new JSONObject(utf8(parts.get(meta)[1])).getJSONObject("files").getJSONObject("file");
            Files.write(tmp.toPath(), parts.get(1 - meta)[1]);
        } else {
            in = new JSONObject(utf8(body)).getJSONObject("files").getJSONObject("file");
            Map<String, File> known = byChecksum(user);
            try (OutputStream out = new FileOutputStream(tmp)) {
                for (String token : in.getJSONObject("contentToken").getString("$").split(",")) {
                    File part = token.startsWith("b-") ? new File(blocks, token.substring(2)) : known.get(token.substring(2));
                    if (part == null || !part.isFile()) {
                        tmp.delete();
                        error(exchange, 400, "1404");
                        return;
                    }
                    Files.copy(part.toPath(), out);
                }
            }
        }
        if (!sha256(tmp).equalsIgnoreCase(in.getJSONObject("checksum").getString("$"))) {
            tmp.delete();
            error(exchange, 400, "1069"); // invalid checksum
            return;
        }
        File dir = file(user, repo, in.getJSONObject("parentPath").getString("$"));
        dir.mkdirs();
        String name = in.getJSONObject("name").getString("$");
        File target = new File(dir, name);
        for (int n = 1; target.exists(); n++) {
            int dot = name.lastIndexOf('.');
            target = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        Files.move(tmp.toPath(), target.toPath());
        JSONObject files = o("files", o("file", fileJson(user, repo, target)));
        if (asyncJobs && "true".equals(StubServers.first(query, "asyncSupported"))) {
            String uid = "j" + (jobs.size() + 1);
            jobs.put(uid, files);
            StubServers.json(exchange, 200, o("job", new JSONObject().put("uid", v(uid)).put("status", v("scheduled"))));
        } else {
            StubServers.json(exchange, 200, files);
        }
    }

    /** The parts of a multipart/form-data body, in order, each as {headers, content}. */
    private static List<byte[][]> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        for (int at = indexOf(body, delimiter, 0), next; at >= 0; at = next) {
            next = indexOf(body, delimiter, at + delimiter.length);
            if (next < 0) {
                break;
            }
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at) + 4;
            parts.add(new byte[][] {Arrays.copyOfRange(body, at, start), Arrays.copyOfRange(body, start, next - 2)});
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Download (Range / 206, 304 when If-None-Match is the checksum) and alternates (thumbnails). */
    private void download(HttpExchange exchange, String user, String repo, Map<String, List<String>> query) throws Exception {
        File file = file(user, repo, StubServers.first(query, "path"));
        String alternate = StubServers.first(query, "alternateUid");
        Alternates alt = file.isFile() && alternate != null ? alternates(file, checksum(file)) : null;
        String match = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (!file.isFile() || alternate != null && alt == null) {
            error(exchange, 404, "1404");
        } else if (alternate != null) {
            alternate = alternate.replaceAll(".*alternateUid=", "").replaceAll("&.*", "");
            StubServers.send(exchange, 200, "image/jpeg", alternate.equals("thumb") ? alt.thumb() : alt.large());
        } else if (match != null && match.replace("\"", "").equalsIgnoreCase(checksum(file))) {
            StubServers.send(exchange, 304, null, new byte[0]);
        } else {
            sendFile(exchange, file, mime(file.getName()));
        }
    }

    /** Sends a file, or the part a Range header asks for (206). */
    static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        long length = file.length(), from = 0, to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = bounds[0].isEmpty() ? length - Long.parseLong(bounds[1]) : Long.parseLong(bounds[0]);
            to = bounds[0].isEmpty() || bounds[1].isEmpty() ? to : Math.min(to, Long.parseLong(bounds[1]));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StubServers.send(exchange, 416, null, new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, length == 0 ? -1 : to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static void delete(File file) throws IOException {
        if (file.exists()) {
            try (Stream<Path> paths = Files.walk(file.toPath())) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(path);
                }
            }
        }
    }

    // ---- search (whole cloud, one repository) ----

    private void search(HttpExchange exchange, String user, String repo, Map<String, List<String>> query) throws Exception {
        String q = StubServers.first(query, "query"), sort = String.valueOf(StubServers.first(query, "sort"));
        List<String[]> hits = new ArrayList<>(); // repository, file path
        for (String r : repo == null ? repositories(user) : List.of(repo)) {
            for (File file : files(user, r)) {
                if (matches(q, path(user, r, file), file)) {
                    hits.add(new String[] {r, file.getPath()});
                }
            }
        }
        Comparator<String[]> order = sort.startsWith("title")
                ? Comparator.comparing((String[] h) -> new File(h[1]).getName().toLowerCase())
                : Comparator.comparingLong((String[] h) -> new File(h[1]).lastModified());
        hits.sort(sort.endsWith("desc") ? order.reversed() : order);
        JSONArray files = new JSONArray();
        for (String[] hit : page(hits, query)) {
            files.put(fileJson(user, hit[0], new File(hit[1])));
        }
        StubServers.json(exchange, 200, o("searchResults", list(new JSONObject().put("@totalCount", "" + hits.size()), "file", files)));
    }

    /** Clauses joined by AND, each an OR of terms: field:value (contentType prefix*, versionCreated:[a TO b],
     * path prefix without extension, extension, size, name/name#sort prefix* or "name", tags) or free text found in
     * the name. */
    private static boolean matches(String query, String path, File file) {
        for (String clause : query == null ? new String[0] : query.split(" AND ")) {
            boolean any = false;
            for (String term : clause.split(" OR ")) {
                any |= term(term.trim(), path, file);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean term(String term, String path, File file) {
        term = term.replaceAll("^\\(|\\)$", ""); // the free-text search's terms come in one (... OR ...) group
        String name = file.getName(), value = term.substring(term.indexOf(':') + 1).replaceAll("\\\\(.)", "$1");
        if (term.startsWith("name:") || term.startsWith("name#sort:")) { // prefix* or "whole name" (with or without extension)
            value = StubServers.decode(term.substring(term.indexOf(':') + 1)).replaceAll("\\\\(.)", "$1"); // encoded once more; "\ " is a space
            String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            return value.startsWith("\"") ? value.replace("\"", "").equalsIgnoreCase(base) || value.replace("\"", "").equalsIgnoreCase(name)
                    : name.toLowerCase().startsWith(value.replace("*", "").toLowerCase());
        } else if (term.startsWith("tags:")) {
            return false; // files carry no tags here
        } else if (term.startsWith("contentType:")) {
            return value.endsWith("*") ? mime(name).startsWith(value.substring(0, value.length() - 1)) : mime(name).equals(value);
        } else if (term.startsWith("versionCreated:")) {
            String[] range = StubServers.decode(value).replaceAll("[\\[\\]]", "").split(" TO ");
            return date(range[0]) <= file.lastModified() && file.lastModified() <= date(range[1]);
        } else if (term.startsWith("path:")) {
            return (name.lastIndexOf('.') > 0 ? path.substring(0, path.lastIndexOf('.')) : path).startsWith(value);
        } else if (term.startsWith("extension:")) {
            return name.toLowerCase().endsWith("." + value.toLowerCase());
        } else if (term.startsWith("size:")) {
            return value.equals("" + file.length());
        }
        return name.toLowerCase().contains(term.replaceAll("\\\\(.)", "$1").replace("*", "").toLowerCase());
    }

    /** Parses yyyy-M-dTH:m:s[.SSS]Z (month and day not zero-padded) to epoch milliseconds. */
    private static long date(String text) {
        Matcher m = Pattern.compile("(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+):(\\d+)\\.?(\\d*)").matcher(text);
        m.find();
        int[] n = new int[6];
        for (int i = 0; i < 6; i++) {
            n[i] = Integer.parseInt(m.group(i + 1));
        }
        return LocalDateTime.of(n[0], n[1], n[2], n[3], n[4], n[5]).toInstant(ZoneOffset.UTC).toEpochMilli()
                + (m.group(7).isEmpty() ? 0 : Integer.parseInt(m.group(7)));
    }

    // ---- playlists ----

    private void playlist(HttpExchange exchange, String user, String[] seg, Map<String, List<String>> query, String method,
            byte[] body) throws Exception {
        JSONObject state = state(user);
        JSONArray playlists = state.getJSONArray("playlists");
        String uid = seg.length > 4 ? seg[4] : null, op = seg.length > 5 ? seg[5] : "";
        int index = -1;
        for (int i = 0; i < playlists.length(); i++) {
            index = playlists.getJSONObject(i).getString("uid").equals(uid) ? i : index;
        }
        JSONObject playlist = index < 0 ? null : playlists.getJSONObject(index);
        if (uid == null && method.equals("GET")) { // list
            String type = StubServers.first(query, "type");
            JSONArray definitions = new JSONArray();
            for (int i = 0; i < playlists.length(); i++) {
                if (type == null || type.equals(playlists.getJSONObject(i).getString("type"))) {
                    definitions.put(definition(playlists.getJSONObject(i)));
                }
            }
            StubServers.json(exchange, 200, o("playlistDefinitions", list(new JSONObject()
                    .put("@totalCount", "" + definitions.length()), "playlistDefinition", definitions)));
            return;
        } else if (uid == null) { // create
            int next = state.getInt("next") + 1;
            state.put("next", next);
            playlist = new JSONObject().put("uid", "pl-" + next).put("owner", user).put("creationDate", iso(System.currentTimeMillis()))
                    .put("items", new JSONArray());
            playlists.put(playlist);
            update(state, playlist, new JSONObject(utf8(body)).getJSONObject("playlistDefinition"));
        } else if (playlist == null) {
            error(exchange, 404, "1404");
            return;
        } else if (op.equals("list")) {
            JSONArray elements = new JSONArray(), invalid = new JSONArray();
            for (Object[] item : items(user, playlist)) {
                JSONObject element = (JSONObject) item[0];
                if (item[1] == null) {
                    invalid.put(o("pathId", element.get("pathId")));
                } else {
                    File file = (File) item[1];
                    elements.put(fileJson(user, element.getString("repository"), file).put("pathId", element.get("pathId"))
                            .put("repositoryPath", v(element.getString("repositoryPath"))).put("filename", v(file.getName()))
                            .put("mimeType", v(mime(file.getName()))).put("title", v(file.getName())));
                }
            }
            JSONObject contents = list(new JSONObject().put("@totalCount", "" + elements.length()), "playlistElement", elements);
            StubServers.json(exchange, 200, o("playlist", list(contents, "invalidPlaylistElement", invalid)));
            return;
        } else if (op.equals("download")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            StringBuilder m3u = new StringBuilder();
            Set<String> names = new HashSet<>();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                for (Object[] item : items(user, playlist)) {
                    File file = (File) item[1];
                    if (file != null && names.add(file.getName())) {
                        out.putNextEntry(new ZipEntry(file.getName()));
                        Files.copy(file.toPath(), out);
                        m3u.append(file.getName()).append('\n');
                    }
                }
                if (String.valueOf(StubServers.first(query, "format")).contains("m3u")) {
                    out.putNextEntry(new ZipEntry(playlist.getString("name") + ".m3u"));
                    out.write(m3u.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            StubServers.send(exchange, 200, "application/zip", zip.toByteArray());
            return;
        } else if (op.equals("reorder")) { // the element fromPathId moves to the place of toPathId
            List<Object> items = new ArrayList<>();
            JSONArray old = playlist.getJSONArray("items");
            int from = -1, to = -1;
            for (int i = 0; i < old.length(); i++) {
                items.add(old.get(i));
                String id = old.getJSONObject(i).getJSONObject("pathId").getString("$");
                from = id.equals(StubServers.first(query, "fromPathId")) ? i : from;
                to = id.equals(StubServers.first(query, "toPathId")) ? i : to;
            }
            if (from < 0 || to < 0) {
                error(exchange, 400, "1400");
                return;
            }
            items.add(to, items.remove(from));
            playlist.put("items", new JSONArray(items));
        } else if (method.equals("DELETE")) {
            playlists.remove(index);
            save(user, state);
            StubServers.json(exchange, 200, new JSONObject());
            return;
        } else { // update: name, type and the complete new repositoryPath list
            update(state, playlist, new JSONObject(utf8(body)).getJSONObject("playlistDefinition"));
        }
        save(user, state);
        StubServers.json(exchange, 200, o("playlistDefinition", definition(playlist)));
    }

    /** Sets name, type and items; an item already in the list keeps its pathId. */
    private static void update(JSONObject state, JSONObject playlist, JSONObject in) throws Exception {
        for (String key : new String[] {"name", "type"}) {
            if (in.has(key)) {
                playlist.put(key, in.getJSONObject(key).getString("$"));
            }
        }
        Object paths = in.opt("repositoryPath");
        JSONArray old = playlist.getJSONArray("items"), items = new JSONArray();
        for (int i = 0; paths != null && i < (paths instanceof JSONArray ? ((JSONArray) paths).length() : 1); i++) {
            String path = (paths instanceof JSONArray ? ((JSONArray) paths).getJSONObject(i) : (JSONObject) paths).getString("$");
            Object id = null;
            for (int j = 0; j < old.length(); j++) {
                id = old.getJSONObject(j).getString("repositoryPath").equals(path) ? old.getJSONObject(j).get("pathId") : id;
            }
            if (id == null) {
                state.put("next", state.getInt("next") + 1);
                id = v(state.getInt("next"));
            }
            items.put(new JSONObject().put("pathId", id).put("repositoryPath", path)
                    .put("repository", path.substring(0, path.indexOf(':'))));
        }
        if (paths != null) {
            playlist.put("items", items);
        }
    }

    /** Each item of a playlist with its file, or null when the file is gone. */
    private List<Object[]> items(String user, JSONObject playlist) throws Exception {
        List<Object[]> items = new ArrayList<>();
        JSONArray list = playlist.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String path = item.getString("repositoryPath");
            File file = file(user, item.getString("repository"), path.substring(path.indexOf(':') + 1));
            items.add(new Object[] {item, file.isFile() ? file : null});
        }
        return items;
    }

    private static JSONObject definition(JSONObject playlist) throws Exception {
        JSONObject definition = new JSONObject();
        for (String key : new String[] {"uid", "name", "type", "owner", "creationDate"}) {
            definition.put(key, v(playlist.getString(key)));
        }
        return definition;
    }

    // ---- storage helpers ----

    private File file(String user, String repo, String path) {
        return new File(new File(root, user + "/" + repo), path.replaceAll("/+", "/"));
    }

    private String path(String user, String repo, File file) {
        String relative = new File(root, user + "/" + repo).toPath().relativize(file.toPath()).toString();
        return "/" + relative.replace(File.separatorChar, '/');
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private List<String> repositories(String user) {
        return Arrays.stream(new File(root, user).listFiles(File::isDirectory)).map(File::getName).sorted().collect(Collectors.toList());
    }

    /** All files of one repository, or of all when repo is null. */
    private List<File> files(String user, String repo) throws IOException {
        List<File> files = new ArrayList<>();
        for (String r : repo == null ? repositories(user) : List.of(repo)) {
            try (Stream<Path> paths = Files.walk(new File(root, user + "/" + r).toPath())) {
                paths.filter(Files::isRegularFile).forEach(p -> files.add(p.toFile()));
            }
        }
        return files;
    }

    private long used(String user, String repo) throws IOException {
        return files(user, repo).stream().mapToLong(File::length).sum();
    }

    private Map<String, File> byChecksum(String user) throws Exception {
        Map<String, File> known = new HashMap<>();
        for (File file : files(user, null)) {
            known.put(checksum(file), file);
        }
        return known;
    }

    private File byToken(String user, String token) throws Exception {
        return token.startsWith("c-") ? byChecksum(user).get(token.substring(2)) : null;
    }

    private String checksum(File file) throws Exception {
        String key = file.getPath() + "|" + file.length() + "|" + file.lastModified();
        String checksum = checksums.get(key);
        if (checksum == null) {
            checksums.put(key, checksum = sha256(file));
        }
        return checksum;
    }

    /** A 128 px square thumbnail and a copy at most 1024 px wide or high, for an image javax.imageio reads. */
    private Alternates alternates(File file, String checksum) throws IOException {
        if (!alternates.containsKey(checksum)) {
            BufferedImage image = mime(file.getName()).startsWith("image/") ? ImageIO.read(file) : null;
            Alternates alt = null;
            if (image != null) {
                int w = image.getWidth(), h = image.getHeight(), side = Math.min(w, h), thumb = Math.min(THUMB, side);
                double scale = Math.min(1.0, (double) LARGE / Math.max(w, h));
                int lw = Math.max(1, (int) (w * scale)), lh = Math.max(1, (int) (h * scale));
                alt = new Alternates(w, h, jpeg(image, (w - side) / 2, (h - side) / 2, side, side, thumb, thumb), thumb,
                        jpeg(image, 0, 0, w, h, lw, lh), lw, lh);
            }
            alternates.put(checksum, alt);
        }
        return alternates.get(checksum);
    }

    private static byte[] jpeg(BufferedImage image, int x, int y, int w, int h, int width, int height) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, x, y, x + w, y + h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    static String mime(String name) {
        try {
            String type = Files.probeContentType(Path.of(name));
            return type != null ? type : name.toLowerCase().endsWith(".3gp") ? "video/3gpp" : "application/octet-stream";
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    /** The user's state: client attributes of folders and the playlists, in <root>/<lcid>.json. */
    private JSONObject state(String user) throws Exception {
        File file = new File(root, user + ".json");
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONObject().put("folders", new JSONObject()).put("playlists", new JSONArray()).put("next", 0);
    }

    private void save(String user, JSONObject state) throws IOException {
        Files.write(new File(root, user + ".json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- JSON and small helpers ----

    /** A scalar as the app reads it: {"$":"value"}. */
    static JSONObject v(Object value) {
        return o("$", String.valueOf(value));
    }

    static JSONObject o(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Puts a list under key, leaving the key out when the list is empty. */
    private static JSONObject list(JSONObject json, String key, JSONArray list) throws Exception {
        return list.length() == 0 ? json : json.put(key, list);
    }

    private static JSONObject attribute(String name, String value) throws Exception {
        return new JSONObject().put("@name", name).put("$", value);
    }

    /** The page (1-based start, count) of a list, or all of it without start and count. */
    private static <T> List<T> page(List<T> all, Map<String, List<String>> query) {
        String start = StubServers.first(query, "start"), count = StubServers.first(query, "count");
        if (start == null || count == null) {
            return all;
        }
        int size = Integer.parseInt(count), from = Math.min(all.size(), (Integer.parseInt(start) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static void error(HttpExchange exchange, int status, String code) throws Exception {
        StubServers.json(exchange, status, o("errors", o("error", new JSONObject().put("@code", code))));
    }

    private static String iso(long millis) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static String sha256(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
