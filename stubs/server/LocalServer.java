/*
 * Runs one HTTP server on the loopback address, where a single handler serves every path: it
 * gathers query and form fields, picks an answer by the decoded path in a fixed order of checks,
 * and sends it by its type. A null answer becomes a 404 JSON error, bytes go out typed by the
 * path's extension, a String goes out as HTML, any other object goes out as JSON, and an exception
 * becomes a 500 JSON error. The order of checks matters: the font query (type 5) is tested before
 * the general music query, and "/files/sounds/" before "/files/". Download counts, feedback ids
 * and the event total are kept only in memory for the life of the process. The data files are read
 * again on every request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the servers the app talks to, on this machine: its app/CMS server (registration,
 * status, notices, item and template lists, colour-preset packs, sample projects, fonts, download
 * counts, subscription status), the sound library, the feedback and privacy pages (with the
 * consent-country list), the stock-media search (Shutterstock and Getty forms), telemetry and the
 * web store page. Answers are computed
 * from the request (paging, search, ids, counters) over the data files in stubs/server/data;
 * "{base}" in a data file becomes this server's own address, so every link leads back here.
 * The sound library's files are made here (sound): each item's download is encrypted with the key
 * and IV that the app derives for its keyId, through the rule that this server (keyMaterial) and
 * the app's native aes-jni stand-in (stubs/native/aes-jni.c) share.
 *
 * <p>Start: {@code java stubs/server/LocalServer.java [port] [data dir]} (port 8765 and
 * stubs/server/data by default; port 0 takes a free one). It prints "LocalServer listening on
 * http://127.0.0.1:PORT". The app reaches it through its test-server switch: the file
 * &lt;external storage&gt;/vendor/acd/testserver.config holding that address.
 */
public final class LocalServer {

    private final File data;
    private final String base;
    private final Map<String, AtomicInteger> downloadCounts = new ConcurrentHashMap<>();
    private final AtomicInteger feedbackIds = new AtomicInteger();
    private final AtomicInteger events = new AtomicInteger();

    private LocalServer(File data, String base) {
        this.data = data;
        this.base = base;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        LocalServer server = new LocalServer(data, base);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("LocalServer listening on " + base);
        System.out.flush();
    }

    // Routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> p = params(ex);
            Object answer = route(URLDecoder.decode(path, StandardCharsets.UTF_8), p, ex);
            if (answer == null) {
                send(ex, 404, "application/json", Json.write(error("no such path: " + path)).getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(ex, 200, contentType(path), (byte[]) answer);
            } else if (answer instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", Json.write(error(String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> p, HttpExchange ex) throws IOException {
        // app server (ApiManager)
        if (path.endsWith("/service/V2/init")) return load("init.json");
        if (path.endsWith("/service/V2/getStatus")) return noticeStatus();
        if (path.endsWith("/service/V2/getNotices")) return page(load("notices.json"), "notices", "totalCount", p, "sindex", 1, "count", null);
        if (path.endsWith("/service/V2/getTemplates")) return page(filter(load("patterns.json"), "templates", "type", p.get("categorytype")), "templates", "totalCount", p, "sindex", 1, "count", p.get("ordertype"));
        if (path.endsWith("/service/V2/effect/getTree")) return load("effect_tree.json");
        if (path.endsWith("/service/V2/getTemplateByIdsWithAPP")) return byIds(load("packs.json"), "templates", "tid", list(p.get("tids")));
        if (path.endsWith("/service/V2/getMakeupItemList")) return page(filter(load("stickers.json"), "itemList", "type", p.get("type")), "itemList", "totalCount", p, "sindex", 1, "count", p.get("order"));
        if (path.endsWith("/service/V2/getMakeupItemByGuids")) return byIds(load("stickers.json"), "itemList", "guid", concat(list(p.get("guids")), indexed(p, "guids")));
        if (path.endsWith("/service/V2/makeupItemDownloadCount")) return countDownloads(list(p.get("mkIds")));
        if (path.endsWith("/service/V2/getDownloadItems")) return byIds(load("download_items.json"), "items", "name", list(p.get("names")));
        if (path.endsWith("/service/google/googleSubscriptionsStatusGet")) return subscription(p);
        if (path.endsWith("/SampleProjectACD/contents")) return page(load("sample_projects.json"), "contentList", "totalCount", p, "sindex", 1, "eindex", null);
        if (path.endsWith("/musicQuery.do") && "5".equals(p.get("type"))) return page(load("fonts.json"), "contents", "totalSize", p, "page", 1, null, null);
        // the app asks for sound effects with type=1 and for music with no type (SoundLibrary.SoundType: BGM 0, DZ 1)
        if (path.endsWith("/musicQuery.do")) return page(filter(load("sounds.json"), "contents", "type", p.getOrDefault("type", "0")), "contents", "totalSize", p, "page", 1, null, null);
        if (path.endsWith("/service/V1/getADUnitContent")) return load("flyers.json");
        // stock media (Shutterstock v2, Getty v3)
        if (path.matches(".*/v2/(images|videos|audio)/search")) return stock(path.replaceAll(".*/v2/(\\w+)/search", "$1"), p);
        if (path.endsWith("/v2/audio/genres")) return load("stock_genres.json");
        // motion-graphics titles (GetCmsMotionGraphicTitleTask): the categories, then the contents page by page
        if (path.endsWith("/mgt/categories")) return mgt(load("mgt.json"), "categoryList", p);
        if (path.endsWith("/mgt/contents")) return mgt(load("mgt.json"), "contentList", p);
        if (path.matches(".*/v2/(images|videos|audio)/licenses")) return license(path.replaceAll(".*/v2/(\\w+)/licenses", "$1"), p, ex);
        // Every call gets a new random token without reading any client id or secret, unlike the
        // services' OAuth token endpoints, which check the client's credentials before they issue
        // one.
        if (path.endsWith("/oauth2/token")) return token();
        if (path.matches(".*/v3/search/(images|videos)/creative")) return getty(path.replaceAll(".*/v3/search/(\\w+)/creative", "$1"), p);
        if (path.matches(".*/v3/downloads/(images|videos)/.*")) return gettyDownload(path);
        // consent-country list and privacy-policy date (GdprManager)
        if (path.endsWith("/prog/ap/eu-country.txt")) return load("eu_country.json");
        if (path.endsWith("/prog/ap/privacy-policy.jsp")) return load("privacy_policy.json");
        // feedback, privacy, telemetry, web store, files
        if (path.contains("/feedback")) return feedback(ex);
        if (path.contains("privacy") || path.contains("tos")) return page("privacy.html");
        if (path.contains("/tracker") || path.contains("/telemetry")) return telemetry(ex, p.get(""));
        if (path.startsWith("/acd/web/templatestore")) return page("store.html");
        if (path.startsWith("/files/sounds/")) return sound(base + path);
        if (path.startsWith("/files/")) return file(path.substring("/files/".length()));
        return null;
    }

    // Answers

    private Map<String, Object> noticeStatus() throws IOException {
        long maxId = 0;
        long lastModified = 0;
        for (Object n : list(load("notices.json").get("notices"))) {
            Map<String, Object> notice = map(n);
            maxId = Math.max(maxId, number(notice.get("id")));
            lastModified = Math.max(lastModified, number(notice.get("lastModified")));
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("maxId", maxId);
        status.put("lastModified", lastModified);
        return ok("noticeStatus", status);
    }

    /**
     * One page of doc[arrayKey]: from the 1-based index in p[startKey] (or page number when there is
     * no countKey), countKey items (or up to the index in countKey when it is an "eindex"), ordered
     * by "NEW" (publishDate) or "TOP" (downloads) when asked; totalKey gets the whole count.
     */
    private Map<String, Object> page(Map<String, Object> doc, String arrayKey, String totalKey, Map<String, String> p,
                                     String startKey, int firstIndex, String countKey, String order) {
        List<Object> all = new ArrayList<>(list(doc.get(arrayKey)));
        if ("NEW".equalsIgnoreCase(order)) {
            all.sort(Comparator.comparingLong((Object o) -> number(map(o).get("publishDate"))).reversed());
        } else if ("TOP".equalsIgnoreCase(order)) {
            all.sort(Comparator.comparingLong((Object o) -> number(map(o).get("downloads"))).reversed());
        }
        int size = countKey == null ? 20 : 30;
        int start;
        if (countKey == null) {
            start = (Math.max(1, parse(p.get(startKey), 1)) - 1) * size;
        } else {
            start = Math.max(0, parse(p.get(startKey), firstIndex) - firstIndex);
            size = countKey.equals("eindex") ? parse(p.get(countKey), size) : parse(p.get(countKey), size);
        }
        int end = Math.min(all.size(), start + Math.max(0, size));
        Map<String, Object> out = new LinkedHashMap<>(doc);
        out.put(arrayKey, start < end ? all.subList(start, end) : new ArrayList<>());
        out.put(totalKey, all.size());
        out.putIfAbsent("status", "ok");
        return out;
    }

    /**
     * The motion-graphics list under key, with status "OK" as that client compares it; contents
     * come from sindex (1-based) up to, not including, eindex.
     */
    private static Map<String, Object> mgt(Map<String, Object> doc, String key, Map<String, String> p) {
        List<Object> all = list(doc.get(key));
        if (key.equals("contentList")) {
            int from = Math.min(all.size(), Math.max(1, parse(p.get("sindex"), 1)) - 1);
            int to = Math.min(all.size(), Math.max(from, parse(p.get("eindex"), all.size() + 1) - 1));
            all = all.subList(from, to);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "OK");
        out.put(key, new ArrayList<>(all));
        out.put("totalCount", list(doc.get(key)).size());
        return out;
    }

    private static Map<String, Object> filter(Map<String, Object> doc, String arrayKey, String field, String value) {
        if (value == null || value.isEmpty()) {
            return doc;
        }
        List<Object> kept = new ArrayList<>();
        for (Object o : list(doc.get(arrayKey))) {
            if (value.equalsIgnoreCase(String.valueOf(map(o).get(field)))) {
                kept.add(o);
            }
        }
        Map<String, Object> out = new LinkedHashMap<>(doc);
        out.put(arrayKey, kept);
        return out;
    }

    /** The records of doc[arrayKey] whose field is one of ids, in the order asked. */
    private static Map<String, Object> byIds(Map<String, Object> doc, String arrayKey, String field, List<String> ids) {
        List<Object> found = new ArrayList<>();
        for (String id : ids) {
            for (Object o : list(doc.get(arrayKey))) {
                if (id.equals(String.valueOf(map(o).get(field)))) {
                    found.add(o);
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>(doc);
        out.put(arrayKey, found);
        out.put("status", "ok");
        return out;
    }

    private Map<String, Object> countDownloads(List<String> ids) {
        Map<String, Object> counts = new LinkedHashMap<>();
        for (String id : ids) {
            counts.put(id, downloadCounts.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet());
        }
        return ok("counts", counts);
    }

    /** The account state kept for the app's package: hold, paused or active. */
    private Map<String, Object> subscription(Map<String, String> p) throws IOException {
        Map<String, Object> states = load("subscriptions.json");
        Object state = states.get(p.getOrDefault("packageName", ""));
        Map<String, Object> out = state == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map(state));
        out.putIfAbsent("status", "active");
        return out;
    }

    /** Shutterstock search: query matched against description and keywords, page / per_page. */
    private Map<String, Object> stock(String kind, Map<String, String> p) throws IOException {
        String query = p.getOrDefault("query", "").toLowerCase();
        List<Object> hits = new ArrayList<>();
        for (Object o : list(load("stock_" + kind + ".json").get("data"))) {
            Map<String, Object> item = map(o);
            String text = (item.get("description") + " " + item.get("keywords") + " " + item.get("title")).toLowerCase();
            String genre = p.get("genre");
            if ((query.isEmpty() || text.contains(query)) && (genre == null || genre.isEmpty() || text.contains(genre.toLowerCase()))) {
                hits.add(item);
            }
        }
        int perPage = Math.max(1, parse(p.get("per_page"), 20));
        int pageNo = Math.max(1, parse(p.get("page"), 1));
        int start = (pageNo - 1) * perPage;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("page", pageNo);
        out.put("per_page", perPage);
        out.put("total_count", hits.size());
        out.put("search_id", UUID.nameUUIDFromBytes((kind + query).getBytes(StandardCharsets.UTF_8)).toString());
        out.put("data", start < hits.size() ? hits.subList(start, Math.min(hits.size(), start + perPage)) : new ArrayList<>());
        return out;
    }

    /** A licence for each asked id, with a download address on this server. */
    private Map<String, Object> license(String kind, Map<String, String> p, HttpExchange ex) {
        List<Object> licensed = new ArrayList<>();
        for (String id : ids(p)) {
            Map<String, Object> download = new LinkedHashMap<>();
            download.put("url", base + "/files/stock/" + kind + "/" + id + (kind.equals("audio") ? ".mp3" : kind.equals("videos") ? ".mp4" : ".jpg"));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put(kind.equals("audio") ? "audio_id" : kind.equals("videos") ? "video_id" : "image_id", id);
            entry.put("license_id", "L" + Math.abs(id.hashCode()));
            entry.put("download", download);
            licensed.add(entry);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data", licensed);
        return out;
    }

    private static List<String> ids(Map<String, String> p) {
        List<String> ids = new ArrayList<>(list(p.get("id")));
        ids.addAll(list(p.get("ids")));
        ids.addAll(indexed(p, "ids"));
        String body = p.get("");
        if (body != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(?:audio_id|video_id|image_id|id)\"\\s*:\\s*\"?([\\w-]+)").matcher(body);
            while (m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    private Map<String, Object> token() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("access_token", UUID.randomUUID().toString());
        out.put("token_type", "Bearer");
        out.put("expires_in", 1800);
        return out;
    }

    /** Getty search: phrase against title and caption, page / page_size. */
    private Map<String, Object> getty(String kind, Map<String, String> p) throws IOException {
        Map<String, Object> shutter = new LinkedHashMap<>();
        Map<String, String> q = new LinkedHashMap<>(p);
        q.put("query", p.getOrDefault("phrase", ""));
        q.put("per_page", p.getOrDefault("page_size", "20"));
        Map<String, Object> found = stock(kind, q);
        shutter.put("result_count", found.get("total_count"));
        List<Object> assets = new ArrayList<>();
        for (Object o : list(found.get("data"))) {
            assets.add(gettyAsset(map(o)));
        }
        shutter.put(kind, assets);
        return shutter;
    }

    /**
     * A stock item in Getty's form: its preview as the "comp" display size, and the download size
     * the app asks for (a photo's "medium"; a clip's length and its 1080p H.264 "hd16").
     */
    private static Map<String, Object> gettyAsset(Map<String, Object> item) {
        Map<String, Object> preview = map(map(item.get("assets")).get("preview"));
        Map<String, Object> comp = new LinkedHashMap<>();
        comp.put("name", "comp");
        comp.put("uri", preview.get("url"));
        Map<String, Object> size = new LinkedHashMap<>();
        Map<String, Object> asset = new LinkedHashMap<>();
        asset.put("id", item.get("id"));
        asset.put("title", item.get("title"));
        asset.put("caption", item.get("description"));
        asset.put("display_sizes", List.of(comp));
        if (item.get("duration") != null) {
            long seconds = Math.round(((Number) item.get("duration")).doubleValue());
            asset.put("clip_length", String.format("00:%02d:%02d:00", seconds / 60, seconds % 60));
            size.put("name", "hd16");
            size.put("bit_depth", "8-bit");
            size.put("compression", "H.264");
            size.put("content_type", "video/mp4");
            size.put("frame_rate", 30);
            size.put("width", 1920);
            size.put("height", 1080);
        } else {
            size.put("name", "medium");
            size.put("width", preview.get("width"));
            size.put("height", preview.get("height"));
        }
        asset.put("download_sizes", List.of(size));
        return asset;
    }

    private Map<String, Object> gettyDownload(String path) {
        String[] parts = path.split("/");
        String kind = parts[parts.length - 2];
        String id = parts[parts.length - 1];
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uri", base + "/files/stock/" + kind + "/" + id + (kind.equals("videos") ? ".mp4" : ".jpg"));
        return out;
    }

    private Map<String, Object> feedback(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A report without its question (the user's message) is refused with an error status.
        String question = "name=\"question\"\r\n\r\n";
        int at = body.indexOf(question);
        if (at < 0 || body.startsWith("\r\n", at + question.length())) {
            throw new IOException("feedback without a question");
        }
        Map<String, Object> out = ok("id", feedbackIds.incrementAndGet());
        out.put("received", body.length());
        return out;
    }

    /**
     * A POST is a batch {"device", "session", "params", "events": [...]}: each of its events is
     * counted. A GET (the tracker's "config", or a look at the count) counts nothing.
     */
    private Map<String, Object> telemetry(HttpExchange ex, String body) {
        int n = "GET".equals(ex.getRequestMethod()) ? 0 : list(map(Json.read(body)).get("events")).size();
        return ok("received", events.addAndGet(n));
    }

    /** A file of data/files, or a folder of it zipped when "name.zip" is asked. */
    private byte[] file(String name) throws IOException {
        File f = new File(data, "files/" + name);
        if (!f.getCanonicalPath().startsWith(new File(data, "files").getCanonicalPath())) {
            return null;
        }
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        File dir = new File(data, "files/" + name.replaceAll("\\.zip$", ""));
        if (name.endsWith(".zip") && dir.isDirectory()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                addToZip(zip, dir, "");
            }
            return out.toByteArray();
        }
        return null;
    }

    /**
     * The sound of sounds.json whose filePath or demoPath is url, made here: a tone of the item's
     * duration, its pitch by its place in the list, as a mono 16-bit 8 kHz WAV. Under demoPath (the
     * picker's preview) it is plain; under filePath it is encrypted as the app's sound downloads
     * are (AES/CBC/PKCS5Padding), with the key and IV of the item's keyId (keyMaterial).
     */
    private byte[] sound(String url) throws IOException {
        List<Object> items = list(load("sounds.json").get("contents"));
        for (int n = 0; n < items.size(); n++) {
            Map<String, Object> item = map(items.get(n));
            boolean demo = url.equals(item.get("demoPath"));
            if (!demo && !url.equals(item.get("filePath"))) {
                continue;
            }
            int rate = 8000;
            int samples = rate * (int) number(item.get("duration"));
            ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
            for (int i = 0; i < samples; i++) {
                wav.putShort((short) (8000 * Math.sin(2 * Math.PI * (220 + 110 * n) * i / rate)));
            }
            if (demo) {
                return wav.array();
            }
            int keyId = (int) number(item.get("keyId"));
            try {
                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyMaterial(keyId, 7, 13, 0x21), "AES"),
                        new IvParameterSpec(keyMaterial(keyId, 11, 5, 0x3C)));
                return aes.doFinal(wav.array());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    /**
     * The 16 bytes of the key (mul 7, step 13, add 0x21) or IV (11, 5, 0x3C) for a key index:
     * byte i = (keyIndex * mul + i * step + add) &amp; 0xFF. The app's AesUtil gets the same bytes
     * from its native aes-jni library, whose stand-in (stubs/native/aes-jni.c) holds this rule.
     */
    private static byte[] keyMaterial(int keyIndex, int mul, int step, int add) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (keyIndex * mul + i * step + add);
        }
        return out;
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private String page(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).replace("{base}", base);
    }

    // Helpers

    @SuppressWarnings("unchecked")
    private Map<String, Object> load(String name) throws IOException {
        return (Map<String, Object>) Json.read(page(name));
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "ok");
        out.put(key, value);
        return out;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", "error");
        out.put("message", message);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** "a,b, c" as [a, b, c]; null as []. */
    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    /** Values of name[0], name[1], ... */
    private static List<String> indexed(Map<String, String> p, String name) {
        List<String> out = new ArrayList<>();
        for (int i = 0; p.containsKey(name + "[" + i + "]"); i++) {
            out.add(p.get(name + "[" + i + "]"));
        }
        return out;
    }

    private static long number(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : parse(String.valueOf(o), 0);
    }

    private static int parse(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Query and form fields; a body that is not a form is kept whole under "". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            return p;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (type != null && type.contains("x-www-form-urlencoded")) {
                decode(text, p);
            } else {
                p.put("", text);
            }
        }
        return p;
    }

    private static void decode(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".zip")) return "application/zip";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".mp4")) return "video/mp4";
        if (path.endsWith(".mp3")) return "audio/mpeg";
        if (path.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(java.util.Arrays.hashCode(body)) + "\"");
        String match = ex.getRequestHeaders().getFirst("If-None-Match");
        if (code == 200 && match != null && match.equals(ex.getResponseHeaders().getFirst("ETag"))) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true/false/null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object read(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) {
                throw new IllegalArgumentException("trailing text at " + j.i);
            }
            return v;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws();
                    i++; // ':'
                    m.put(k, value());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char e = s.charAt(i++);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(e);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.parseDouble(n) : (Object) Long.parseLong(n);
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(v, sb);
                }
                sb.append(']');
            } else if (o instanceof String) {
                sb.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(o);
            }
        }
    }
}
