// The project's local server: answers every host the app and the torvito SDK call (stubs/server/hosts), see README.md.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An in-memory copy of the app's remote services. main loads the catalogue once, then serves HTTP
 * and HTTPS through the same handle. handle turns each exchange into a Req, and route picks a
 * method by Host header and first path segment. Images, audio, archives and other files are drawn
 * or assembled on first request and kept in bytesCache. Members, offerwall history and test hooks
 * live in static maps that every handler thread shares.
 */
public class LocalServer {
    /**
     * Every store link built for cards, galleries, images, media and downloads starts here, and
     * route sends the bare and www forms of this host to store().
     */
    static final String G = "https://gallery.example";            // store: pages, files, media, downloads
    static final String API = "https://gallery.gallery-host.example/api/";
    /**
     * Sign-in, logout, premium, credits and incentive pages are all served by site(), which reads
     * the member_id cookie set here.
     */
    static final String WWW = "https://www.siteone.example";  // sign-in, premium, credits, incentives (a host whose cookies the app keeps)
    /**
     * Member links are this base plus the member's name, and member() looks the name up again
     * case-insensitively.
     */
    static final String P = "https://p.host.example";              // member pages
    /**
     * notice() builds the update APK link on this host, and route answers /berry/apk/ here with a
     * generated archive.
     */
    static final String STORE = "https://www.store.example";       // notice and app updates
    static final String CHARTS = "https://www.charts.example";
    /**
     * The offerwall's task pages and links use this base; the earn section's url in links() points
     * here instead of the store.
     */
    static final String OFFERS = "https://www.offerhub.example";
    /**
     * Ad images, icons and click redirects use this plain-HTTP base, and the tracker's click
     * redirect leads back to it.
     */
    static final String ADS = "http://ads.example";
    /**
     * SECTION_PAGE counts rows on a section page; GALLERY_PAGE counts file cards on gallery,
     * collection, topic and member pages. For example, 13 files give pages of 6, 6 and 1, and
     * has_more is false on page 3 because 3*6 >= 13.
     */
    static final int SECTION_PAGE = 4, GALLERY_PAGE = 6;

    // ---------------------------------------------------------------- catalogue (catalogue.json)
    static class Cat {
        /**
         * Gson fills these fields by name from the catalogue's JSON keys. The methods below stream
         * these lists without null checks, so the catalogue has to supply each of them.
         */
        List<Section> sections; List<Category> categories; List<Folder> folders; List<Coll> collections;
        /**
         * ad_spaces maps an ad-space id (the sid parameter) to its ad type; text_ad_spaces lists
         * the sids that get a text ad instead of an image.
         */
        List<Item> files; List<MemberData> members; List<AdApp> torvito_ads; Map<String, Integer> ad_spaces; List<String> text_ad_spaces;
        Offerwall offerwall;
    }
    static class Section { String id; List<String> families; }
    static class Category { int id; String family, name; }
    static class Folder { int id, category, sorting; String family, name; }
    /**
     * files holds item ids in display order; they are resolved with item() wherever a collection
     * is shown.
     */
    static class Coll { int id; String family, name; boolean sticky; List<Integer> files; }
    /**
     * Besides the numeric id, an item may carry manga_id, asf_id, gif_id or app_id, and
     * itemByAnyId accepts any of them. tags starts as an empty list, so an entry without tags
     * still works with matches() and the tag statistics. chapters stays null for anything that is
     * not a manga, and fileInfo, archive and mangaPage branch on that null.
     */
    static class Item {
        /**
         * downloads drives the popular order and the favorites count. parts sets preview and
         * archive entry counts, and duration gives the seconds of generated audio.
         */
        int id, folder, downloads, parts, duration; boolean featured, ff, playable;
        /**
         * date must be in yyyy-MM-dd form. timestamp() parses it, and sorted() compares it as a
         * plain string, which only orders days correctly in that zero-padded form.
         */
        String family, name, kind, ext, author, date, description, content, source, price, app_id, asf_id, manga_id, gif_id;
        List<String> tags = new ArrayList<>(); List<Chapter> chapters;
    }
    /**
     * pages bounds the page numbers mangaPage accepts and the pages archive() writes for this
     * chapter.
     */
    static class Chapter { String id, volume, name; int pages; }
    /**
     * credits is changed in place when a watched video is rewarded, and signedIn, memberJson and
     * notice report the new value.
     */
    static class MemberData { int id; String name; int credits; }
    static class AdApp { int id, reward; String name, app_id, price; }
    /**
     * video_reward is the credit amount added for each confirmed watched video.
     */
    static class Offerwall { List<OwCategory> categories; List<Task> tasks; List<Video> videos; int video_reward; }
    static class OwCategory { int id; String name; }
    /**
     * category refers to an OwCategory id and is what the tasks page filters on.
     */
    static class Task { int id, category, reward; String title; }
    /**
     * min_watch_time is passed to the app unchanged with each issued video.
     */
    static class Video { String id, title, channel_title; int min_watch_time; }

    /**
     * Set once in main before either server starts; afterwards only member credits are changed.
     */
    static Cat cat;
    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Keys such as "dl/<id>" or "mp/<id>/<chapter>/<page>" map to generated bytes. Entries are
     * never evicted, and every handler thread shares them.
     */
    static final Map<String, byte[]> bytesCache = new ConcurrentHashMap<>();
    // Server state: members who signed in, the offerwall's per-user history and issued video tasks, test overrides.
    static final Map<String, MemberData> members = new ConcurrentHashMap<>();
    /**
     * User key to that user's history lines. The lists are created synchronized, so concurrent
     * submissions can append safely.
     */
    static final Map<String, List<String>> owHistory = new ConcurrentHashMap<>();
    /**
     * Each watched report removes its entry, so a gid earns its reward only once.
     */
    static final Map<String, String[]> owVideos = new ConcurrentHashMap<>();   // gid -> {user, video index}
    /**
     * One sequence shared by new member ids, push notification ids, ad rotation, task submission
     * ids and video gids, so each of these sees gaps.
     */
    static final AtomicInteger counter = new AtomicInteger(1);
    /**
     * Hooks replace these maps whole and never edit them in place. landing and failNext are
     * one-shot: a reader copies the field and then sets it to null. noticeOverride is reset to an
     * empty map rather than null, because notice() calls getOrDefault on it.
     */
    static volatile Map<String, String> landing = null, noticeOverride = new LinkedHashMap<>(), failNext = null;

    /**
     * Arguments, all optional: keystore path, HTTP port, HTTPS port. The catalogue path comes from
     * the catalogue system property.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");   // images are drawn off screen
        Path catalogue = Paths.get(System.getProperty("catalogue", "stubs/server/catalogue.json"));
        // The catalogue is read as UTF-8 and must parse, or startup fails before any port is
        // bound.
        cat = gson.fromJson(new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8), Cat.class);
        // Members are keyed by lower-cased name, so lookups in member() and login() ignore case.
        // If two catalogue members differ only in case, the later one wins.
        for (MemberData m : cat.members) members.put(m.name.toLowerCase(Locale.ROOT), m);
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;

        // 64 is the backlog of pending connections for each server.
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 64);
        // The keystore must hold the server's key entry under the same password as the store
        // itself, because both load and init use it.
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/server.jks")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and the default
        // trust and random sources are used.
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Both servers get the same handler, so routing depends on the Host header and never on
        // the port or scheme. Each server has its own cached thread pool, so requests run
        // concurrently, which is why the shared maps are concurrent.
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", LocalServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("LocalServer ready: http " + httpPort + ", https " + httpsPort + ", " + cat.files.size() + " files");
        // card() reports a size taken from download(f).length, so every file's bytes are generated
        // in the background ahead of the first listing. A daemon thread never keeps the JVM alive
        // by itself.
        Thread warm = new Thread(() -> cat.files.forEach(LocalServer::download));   // sizes need the bytes
        warm.setDaemon(true);
        warm.start();
    }

    // ---------------------------------------------------------------- HTTP plumbing
    static class Req {
        /**
         * q holds the query string and, for form posts, the body parameters parsed after it, so a
         * body value replaces a query value of the same key.
         */
        String method, host, path, appKey; Map<String, String> q = new LinkedHashMap<>(); Map<String, String> cookies = new LinkedHashMap<>();
        /**
         * The decoded, non-empty path pieces, so "/c/wallpapers/2/" gives ["c", "wallpapers",
         * "2"].
         */
        String[] seg;
        /**
         * A missing parameter reads as "", so callers can call equals or isEmpty without null
         * checks.
         */
        String p(String k) { return q.getOrDefault(k, ""); }
        /**
         * Gives d when the parameter is missing or not an integer.
         */
        int pi(String k, int d) { return num(q.get(k), d); }
        /**
         * Gives d when the segment is absent or not numeric. For example, segNum(2, 1) on
         * /c/wallpapers/ gives 1.
         */
        int segNum(int i, int d) { return i < seg.length ? num(seg[i], d) : d; }
    }
    static class Resp {
        /**
         * body must not be null, because handle reads its length; an empty array means no body is
         * sent.
         */
        int code = 200; String type; byte[] body; List<String> cookies = new ArrayList<>(); String location;
        Resp(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
    }

    /**
     * Any exception thrown while parsing or routing becomes a 500 JSON error, and the response is
     * then written the same way as a normal one.
     */
    static void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        Resp resp;
        try {
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            // The port is stripped and the name lower-cased, so "Gallery.Example:8443" reaches the
            // same case in route as "gallery.example".
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            // The raw, still-encoded path is kept for the prefix checks in the fail hook and
            // oneSignal; only seg is decoded.
            r.path = ex.getRequestURI().getRawPath();
            r.appKey = ex.getRequestHeaders().getFirst("App-Key");
            // Empty pieces are filtered out, so leading, trailing or doubled slashes do not shift
            // segment indexes.
            r.seg = java.util.Arrays.stream(r.path.split("/")).filter(s -> !s.isEmpty()).map(LocalServer::dec).toArray(String[]::new);
            parseQuery(ex.getRequestURI().getRawQuery(), r.q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            // A body with no Content-Type is treated as a form, like one marked form-urlencoded,
            // and its pairs are merged into q.
            if (body.length > 0 && (ct == null || ct.contains("form-urlencoded"))) parseQuery(new String(body, StandardCharsets.UTF_8), r.q);
            // JSON bodies are not parsed; the raw text is kept under the "_body" key.
            if (body.length > 0 && ct != null && ct.contains("json")) r.q.put("_body", new String(body, StandardCharsets.UTF_8));
            List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
            // Each Cookie header is split on ';' and every name=value piece is trimmed. Pieces
            // without '=' or with an empty name are skipped, and a later duplicate name wins.
            if (cookieHeaders != null) for (String h : cookieHeaders) for (String c : h.split(";")) {
                int i = c.indexOf('=');
                if (i > 0) r.cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
            }
            resp = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, err("Server error: " + e));
        }
        // A Resp built with a null type goes out without a Content-Type header.
        if (resp.type != null) ex.getResponseHeaders().set("Content-Type", resp.type);
        for (String c : resp.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
        if (resp.location != null) ex.getResponseHeaders().set("Location", resp.location);
        boolean head = "HEAD".equals(r.method);
        // In the JDK server a length of -1 means no body and 0 would mean chunked, so HEAD
        // requests and empty bodies must pass -1.
        ex.sendResponseHeaders(resp.code, head ? -1 : resp.body.length == 0 ? -1 : resp.body.length);
        if (!head && resp.body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(resp.body); }
        ex.close();
        // Every request is logged with its final code and body length, including failed ones.
        System.out.println(r.method + " " + r.host + ex.getRequestURI() + " -> " + resp.code + " " + resp.body.length);
    }

    /**
     * Pairs are split on '&'. A key without '=' maps to "", and empty pairs are skipped, so
     * "a=1&&b" gives a=1 and b="". Keys and values are decoded separately.
     */
    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
        }
    }

    /**
     * A null or non-numeric input gives d, because parseInt throws and the exception is caught.
     */
    static int num(String s, int d) { try { return Integer.parseInt(s); } catch (Exception e) { return d; } }

    /**
     * '+' is turned into %2B first, so URLDecoder keeps it as a literal plus instead of a space:
     * "a+b%20c" becomes "a+b c". Malformed escapes return the input unchanged.
     */
    static String dec(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return s; }
    }

    static Resp json(Object o) { return json(200, o); }
    /**
     * Every JSON answer is UTF-8 with the matching charset in its Content-Type.
     */
    static Resp json(int code, Object o) { return new Resp(code, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8)); }
    static Resp text(int code, String type, String s) { return new Resp(code, type, s.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Only the title is escaped; body is inserted as it is, so callers escape any member or task
     * text they put in it.
     */
    static Resp html(String title, String body) {
        return text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }
    static Resp notFound(Req r) { return text(404, "text/html; charset=utf-8", "<html><body>Not found: " + esc(r.path) + "</body></html>"); }
    static Resp bytes(String type, byte[] b) { return new Resp(200, type, b); }
    /**
     * The body is empty, so handle sends headers only, with the Location header set.
     */
    static Resp redirect(String to) { Resp x = new Resp(302, "text/plain", new byte[0]); x.location = to; return x; }
    /**
     * '&' is replaced first, so the entities added afterwards are not escaped a second time. null
     * gives "".
     */
    static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /**
     * Arguments alternate key and value, and each key must be a String. An odd count throws.
     * Insertion order is kept, so JSON fields come out in argument order.
     */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    /**
     * The caller's pairs are added after the defaults, so a "status" or "messages" argument
     * replaces them.
     */
    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", "ok", "messages", new String[0]);
        m.putAll(obj(kv));
        return m;
    }
    static Map<String, Object> err(String msg) { return obj("status", "error", "messages", new String[]{msg}); }

    // ---------------------------------------------------------------- routing by host and path
    static Resp route(Req r) {
        // Requests with no path segments get "", which matches none of the named paths below.
        String s0 = r.seg.length > 0 ? r.seg[0] : "";
        // The test hooks come before the fail check and the host switch, so they work on any host
        // and a pending failure never blocks them.
        if (s0.equals("_local")) return control(r);
        Map<String, String> f = failNext;   // one request failing, set through /_local/fail
        // A request matches when its raw path starts with "path" (default "/", so any path) and
        // every other hook parameter except "message" equals the request parameter of the same
        // name. For example, fail?path=/c/wallpapers/&pg=2 matches /c/wallpapers/?pg=2 but not
        // /c/wallpapers/2/, because there r.p("pg") is "".
        if (f != null && r.path.startsWith(f.getOrDefault("path", "/")) && f.entrySet().stream().allMatch(e -> e.getKey().equals("path") || e.getKey().equals("message") || e.getValue().equals(r.p(e.getKey())))) {
            // Clearing before answering makes the failure happen once; later matching requests go
            // through normally.
            failNext = null;   // with a message: the store's own error answer carrying it
            return f.containsKey("message") ? json(err(f.get("message"))) : text(503, "text/html; charset=utf-8", "<html><body>Service unavailable</body></html>");
        }
        // Hosts not listed below get a 404.
        switch (r.host) {
            case "gallery.gallery-host.example":
                // On the API host only op=gfl under /api is answered; any other request gets the
                // store's JSON error.
                if (s0.equals("api") && r.p("op").equals("gfl")) return links(r);
                return json(err("Unknown operation"));
            case "gallery.example": case "www.gallery.example":
                return store(r, s0);
            case "www.gallery-host.example": case "www.siteone.example":
                return site(r, s0);
            case "p.host.example":
                return member(r);
            case "www.store.example":
                // The update check and the APK download share the /berry path and are told apart
                // by the act parameter and by the segment count.
                if (s0.equals("berry") && r.p("act").equals("notice")) return notice(r);
                // Only ".apk" is stripped, so the package handed to apk() still carries the
                // version: "<pkg>_<version>.apk" becomes "<pkg>_<version>".
                if (s0.equals("berry") && r.seg.length == 3 && r.seg[1].equals("apk")) return bytes("application/vnd.android.package-archive", apk(r.seg[2].replaceAll("\\.apk$", "")));
                return notFound(r);
            case "www.charts.example":
                if (s0.equals("video_api") && r.p("op").equals("top")) return youtubeChart();
                if (s0.equals("browse") && r.p("op").equals("get_lazysong_json")) return musicChart();
                if (s0.equals("browse") && r.p("op").equals("search")) return musicSearch(r);
                return notFound(r);
            case "onesignal.com":
                return oneSignal(r);
            // All four ad hosts are served the same way.
            case "ads.example": case "staging.example": case "www.adserver.example": case "www.testserver.example":
                return ads(r, s0);
            case "tracker.example": case "debug-tracker.example":
                return tracker(r, s0);
            case "www.offerhub.example":
                return offerwall(r, s0);
            case "app.cashtasks.example":
                return videoTasks(r);
            case "app.rewards.example":
                return faq(r);
            case "www.rewards.example":
                return rewardsPage(r);
            case "play.google.com":
                return playStore(r);
            case "www.facebook.com":
                return html("Facebook page", "<p>The app's Facebook page (" + esc(r.path) + ").</p>");
            default:
                return notFound(r);
        }
    }

    /** Test hooks: /_local/landing?type=file&id=1001 (next links answer only), /_local/notice?version=9.0&force_upgrade=1,
     *  /_local/fail?path=/c/wallpapers/&pg=2[&message=..] (the next request of that path prefix whose other
     *  parameters match answers 503, or a store error carrying the message), /_local/reset. */
    static Resp control(Req r) {
        // The hook name is the second segment; its parameters come from the query or form.
        String what = r.seg.length > 1 ? r.seg[1] : "";
        // Each hook stores a copy of the request's parameters, so later requests cannot change
        // them. reset restores the startup state.
        if (what.equals("landing")) landing = new LinkedHashMap<>(r.q);
        else if (what.equals("notice")) noticeOverride = new LinkedHashMap<>(r.q);
        else if (what.equals("fail")) failNext = new LinkedHashMap<>(r.q);
        else if (what.equals("reset")) { landing = null; noticeOverride = new LinkedHashMap<>(); failNext = null; }
        else return notFound(r);
        // Each known hook answers a plain ok; an unknown hook name gives a 404.
        return json(ok());
    }

    // ---------------------------------------------------------------- catalogue look-ups
    static Item item(int id) { return cat.files.stream().filter(f -> f.id == id).findFirst().orElse(null); }
    /** Any id the app may send: numeric id, manga_id, asf_id, gif_id, app_id. */
    static Item itemByAnyId(String id) {
        // Catalogue order decides ties, and the first match wins. The numeric id is compared as a
        // string, so "0042" does not find item 42. id must not be null.
        for (Item f : cat.files) {
            if (String.valueOf(f.id).equals(id) || id.equals(f.manga_id) || id.equals(f.asf_id) || id.equals(f.gif_id) || id.equals(f.app_id)) return f;
        }
        return null;
    }
    /**
     * These four look-ups scan the catalogue linearly and return null when no entry has the id.
     */
    static Folder folder(int id) { return cat.folders.stream().filter(f -> f.id == id).findFirst().orElse(null); }
    static Category category(int id) { return cat.categories.stream().filter(c -> c.id == id).findFirst().orElse(null); }
    static Coll collection(int id) { return cat.collections.stream().filter(c -> c.id == id).findFirst().orElse(null); }
    static Section section(String id) { return cat.sections.stream().filter(s -> s.id.equals(id)).findFirst().orElse(null); }
    /**
     * Builds a new list on each call, so callers that filter the result leave the catalogue
     * untouched.
     */
    static List<Item> ofFamily(String fam) { return cat.files.stream().filter(f -> f.family.equals(fam)).collect(Collectors.toList()); }
    /**
     * Families come in order of their first file in the catalogue, and that order is used by
     * links, feed and the topic's other families.
     */
    static List<String> allFamilies() { return cat.files.stream().map(f -> f.family).distinct().collect(Collectors.toList()); }
    static boolean isApp(Item f) { return f.family.equals("apps") || f.family.equals("games"); }
    static boolean isAudio(Item f) { return f.family.equals("ringtones") || f.family.equals("notifications") || f.family.equals("music"); }
    /**
     * Midnight UTC of the file's day, as epoch seconds narrowed to int.
     */
    static int timestamp(Item f) { return (int) LocalDate.parse(f.date).atStartOfDay().toEpochSecond(ZoneOffset.UTC); }
    /**
     * Runs of anything other than a lower-case ASCII letter or digit become one hyphen, and edge
     * hyphens are trimmed: "Blue Sky! 2" becomes "blue-sky-2".
     */
    static String slug(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", ""); }
    /**
     * "live_wallpapers" becomes "Live wallpapers". An empty family throws, because charAt(0) has
     * nothing to read.
     */
    static String title(String family) { String s = family.replace('_', ' '); return Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    /**
     * "newest" sorts by date string descending. Every other value, including "featured" and
     * unknown sorts, sorts by downloads descending, and "featured" then drops files not marked
     * featured. List.sort is stable, so ties keep catalogue order.
     */
    static List<Item> sorted(List<Item> files, String sort) {
        List<Item> out = new ArrayList<>(files);
        if (sort.equals("newest")) out.sort(Comparator.comparing((Item f) -> f.date).reversed());
        else out.sort(Comparator.comparingInt((Item f) -> f.downloads).reversed());
        if (sort.equals("featured")) out.removeIf(f -> !f.featured);
        return out;
    }
    /**
     * Pages start at 1, and a page number of 0 or below gives the first page. With 10 items and
     * size 6, page 2 holds items 7 to 10, and page 3 is empty. A copy is returned, so the caller
     * cannot alter the source list.
     */
    static <T> List<T> page(List<T> all, int pg, int size) {
        int from = Math.max(0, (pg - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }
    /**
     * With 10 items and size 6, page 1 gives true (6 < 10) and page 2 gives false (12 >= 10).
     */
    static boolean hasMore(List<?> all, int pg, int size) { return pg * size < all.size(); }

    // ---------------------------------------------------------------- links (op=gfl)
    static String galleryLink(String fam, String sort) { return G + "/c/" + fam + "/1/?so=" + sort; }
    /**
     * filter is appended after "?so=...", so it must be empty or start with '&', as in "&fo=3".
     */
    static Map<String, Object> sortLinks(String fam, String filter) {
        return obj("popular", galleryLink(fam, "popular") + filter, "newest", galleryLink(fam, "newest") + filter, "featured", galleryLink(fam, "featured") + filter);
    }
    static String topicLink(String scope) { return G + "/topic/?" + scope; }

    /**
     * The map of every link the app navigates by: sections, families, member pages, search,
     * incentives, premium and credits. It can also carry one pending landing target.
     */
    static Resp links(Req r) {
        Map<String, Object> sections = new LinkedHashMap<>();
        for (Section s : cat.sections) {
            boolean music = s.id.equals("music");
            // The earn section opens the offerwall's task list instead of a store section. The
            // music section's topic overview opens the chart search.
            sections.put(s.id, obj("url", s.id.equals("earn") ? OFFERS + "/tasks/" : G + "/s/" + s.id + "/",
                    "search", G + "/search/?sc=" + s.id,
                    "topic_overview", music ? CHARTS + "/browse/?op=search" : topicLink("sc=" + s.id + "&cat=list"),
                    "families", s.families));
        }
        Map<String, Object> family = new LinkedHashMap<>();
        for (String fam : allFamilies()) {
            family.put(fam, obj("gallery", sortLinks(fam, ""), "search", G + "/search/?fm=" + fam, "topic", topicLink("fm=" + fam),
                    "topic_overview", fam.equals("music") ? CHARTS + "/browse/?op=search" : topicLink("fm=" + fam + "&cat=list")));
        }
        // Without a sign-in cookie, the uploads and favorites maps stay empty and the member links
        // are empty strings; the keys are still present.
        MemberData m = signedIn(r);
        Map<String, String> uploads = new LinkedHashMap<>(), favorites = new LinkedHashMap<>();
        if (m != null) {
            uploads.put("all", P + "/" + m.name + "/");
            favorites.put("all", P + "/" + m.name + "/favorites/");
            // Per-family member links follow the same family order as allFamilies().
            for (String fam : allFamilies()) {
                uploads.put(fam, P + "/" + m.name + "/?fm=" + fam);
                favorites.put(fam, P + "/" + m.name + "/favorites/?fm=" + fam);
            }
        }
        Map<String, Object> out = ok("sections", sections, "family", family, "feed", G + "/feed/",
                "gallery", obj("topic", G + "/topic/", "notify", G + "/notify/"),
                "member", obj("uploads", uploads, "favorites", favorites, "login", WWW + "/my/login/",
                        "collection", m == null ? "" : P + "/" + m.name + "/collections/", "topic", m == null ? "" : P + "/" + m.name + "/topics/",
                        "profile", m == null ? "" : P + "/" + m.name + "/"),
                "search", obj("gallery", G + "/search/", "member", G + "/search/?mb=1"),
                "incentivized", obj("ad_url", WWW + "/?act=incen_ads&op=ad", "video_url", WWW + "/?act=incen_ads&op=atp"),
                "premium", WWW + "/premium/", "credits", WWW + "/credits/");
        // The field is copied to a local first, then cleared, so only one links answer carries the
        // landing content even under concurrent requests.
        Map<String, String> l = landing;
        if (l != null) {   // one landing page, set through /_local/landing, goes out with the next links answer
            landing = null;
            out.put("content", landingContent(l));
        }
        return json(out);
    }

    /**
     * id is parsed as a number and becomes 0 when it is not one, such as a manga_id. The file case
     * looks up the raw string instead, so any kind of id works there.
     */
    static Map<String, Object> landingContent(Map<String, String> l) {
        String type = l.getOrDefault("type", "file");
        int id = num(l.get("id"), 0);
        Map<String, Object> c = obj("type", type, "id", id);
        switch (type) {
            case "file": {
                Item f = itemByAnyId(l.getOrDefault("id", ""));
                // Manga items report id 0, as in card(), so the app has to use manga_id for them.
                if (f != null) c.putAll(obj("id", f.manga_id != null ? 0 : f.id, "family", f.family, "name", f.name, "link", infoUrl(f),
                        "app_id", f.app_id, "asf_id", f.asf_id, "manga_id", f.manga_id, "gif_id", f.gif_id));
                break;
            }
            case "folder": {
                Folder fo = folder(id);
                // An unknown folder leaves only type and id in the answer.
                if (fo != null) c.putAll(obj("family", fo.family, "name", fo.name, "links", sortLinks(fo.family, "&fo=" + fo.id)));
                break;
            }
            case "category": {
                Category ca = category(id);
                // For an unknown category, the family comes from the family parameter (default
                // wallpapers), the name from that family, and the links carry no category filter.
                String fam = ca != null ? ca.family : l.getOrDefault("family", "wallpapers");
                c.putAll(obj("family", fam, "name", ca != null ? ca.name : title(fam), "links", sortLinks(fam, ca != null ? "&ca=" + ca.id : "")));
                break;
            }
            case "collection": {
                Coll co = collection(id);
                if (co != null) c.putAll(obj("family", co.family, "name", co.name, "link", collectionLink(co)));
                break;
            }
            case "topic":
                // With no topic parameter the topic defaults to "calm"; family and section are
                // passed through from the hook as they are.
                c.putAll(obj("topic", l.getOrDefault("topic", "calm"), "family", l.get("family"), "section", l.get("section")));
                break;
        }
        return c;
    }

    // ---------------------------------------------------------------- notice (app update check)
    static Resp notice(Req r) {
        Map<String, String> o = noticeOverride;
        // The override's version wins; otherwise the request's ver is echoed back, so with no
        // override the app always looks up to date.
        String version = o.getOrDefault("version", r.p("ver"));
        // rpi is preferred whenever it is present, even when empty; otherwise app names the
        // package.
        String pkg = r.q.containsKey("rpi") ? r.p("rpi") : r.p("app");
        String apk = STORE + "/berry/apk/" + pkg + "_" + version + ".apk";
        // app_key is derived from the package's String.hashCode, so the same package gets the same
        // key on every run.
        Map<String, Object> out = obj("status", "ok", "app", r.p("app"), "rpi", r.q.get("rpi"), "version", version,
                "app_key", "ak-" + Integer.toHexString((pkg + "local").hashCode()),
                "update", o.getOrDefault("update", apk), "upgrade", o.getOrDefault("upgrade", apk),
                "force_upgrade", o.getOrDefault("force_upgrade", "0").equals("1"), "in_store", o.getOrDefault("in_store", "0").equals("1"),
                "is_police", o.getOrDefault("is_police", "0").equals("1"));
        // migrate, force_migrate and uninstall appear only when the override sets them; uninstall
        // is split on commas into an array.
        if (o.containsKey("migrate")) out.put("migrate", o.get("migrate"));
        if (o.containsKey("force_migrate")) out.put("force_migrate", o.get("force_migrate").equals("1"));
        if (o.containsKey("uninstall")) out.put("uninstall", o.get("uninstall").split(","));
        MemberData m = signedIn(r);
        // A signed-in member's id, name and current credits ride along with the notice.
        if (m != null) out.put("member", obj("id", m.id, "name", m.name, "credits", m.credits));
        return json(out);
    }

    // ---------------------------------------------------------------- the store: gallery.example
    static Resp store(Req r, String s0) {
        // The first path segment picks the store page. Unknown segments, including the root, give
        // a 404.
        switch (s0) {
            case "s": return sectionPage(r);
            case "c": return gallery(r);
            case "cl": return collectionPage(r);
            case "f": case "asf": {
                // /f/ and /asf/ both accept any kind of id in the second segment.
                Item f = r.seg.length > 1 ? itemByAnyId(r.seg[1]) : null;
                return f == null ? json(err("File not found")) : fileInfo(f);
            }
            case "manga": {
                Item f = itemByAnyId(r.p("id"));
                // Items without chapters are refused here, even if the id matched.
                return f == null || f.chapters == null ? json(err("Manga not found")) : fileInfo(f);
            }
            case "mp": return mangaPage(r);
            case "topic": return topic(r);
            case "search": return search(r);
            case "feed": return feed();
            // The five newest files across all families.
            case "notify": return json(ok("files", cards(sorted(cat.files, "newest").subList(0, 5)), "has_more", false));
            case "img": return image(r);
            case "m": return media(r);
            case "d": return downloadAnswer(r);
            case "tos": return html("Terms and privacy", "<p>This store keeps your downloads on your device. Your member name and credits are kept on the server.</p>");
            default: return notFound(r);
        }
    }

    /** A file as the list cards and the file page read it (mobile9.backend.model.File / GalleryFile). */
    static Map<String, Object> card(Item f) {
        // card and fileInfo both look up the folder; a missing folder shows as an empty name.
        Folder fo = folder(f.folder);
        Map<String, Object> links = obj("file", infoUrl(f), "share", infoUrl(f), "download", downloadUrl(f), "media", mediaUrl(f));
        // Only apps and games get a market link, built from their app_id.
        if (isApp(f)) links.put("market", "market://details?id=" + f.app_id);
        // size comes from the generated download, so the first card for a file the warm-up thread
        // has not reached yet generates it on the spot.
        Map<String, Object> m = obj("id", f.manga_id != null ? 0 : f.id, "name", f.name, "family", f.family, "kind", f.kind,
                "thumb", G + "/img/t/" + f.id + ".png", "folder", fo == null ? "" : fo.name, "folder_id", f.folder,
                "size", size(download(f).length), "ext", f.ext, "playable", f.playable, "duration", f.duration, "ff", f.ff,
                "links", links, "author", obj("name", f.author));
        // Apps and games always show a price, "free" when none is set; other files show one only
        // when the catalogue gives it.
        if (isApp(f) || f.price != null) m.put("price", f.price == null ? "free" : f.price);
        if (f.app_id != null) m.put("app_id", f.app_id);
        if (f.asf_id != null) m.put("asf_id", f.asf_id);
        if (f.gif_id != null) m.put("gif_id", f.gif_id);
        // An item with a manga_id must also have at least one chapter, because the last chapter in
        // the list is reported as the latest.
        if (f.manga_id != null) {
            m.put("manga_id", f.manga_id);
            m.put("latest_chapter", chapter(f, f.chapters.get(f.chapters.size() - 1)));
        }
        return m;
    }
    static List<Map<String, Object>> cards(List<Item> files) { return files.stream().map(LocalServer::card).collect(Collectors.toList()); }

    /**
     * The order manga, asf, numeric id matches the store routes /manga/, /asf/ and /f/, which is
     * how a card's file link leads back to fileInfo.
     */
    static String infoUrl(Item f) {
        if (f.manga_id != null) return G + "/manga/?id=" + f.manga_id;
        if (f.asf_id != null) return G + "/asf/" + f.asf_id + "/";
        return G + "/f/" + f.id + "/";
    }
    /**
     * A file with id 7 named "Blue Sky" and ext png gives /d/7/blue-sky.png; downloadAnswer reads
     * only the id segment.
     */
    static String downloadUrl(Item f) { return G + "/d/" + f.id + "/" + slug(f.name) + "." + f.ext; }
    /**
     * The checks run in order: audio families get WAV, videos and playable files get MP4, gif
     * files get the GIF, png files get their first full image, and anything else gets null.
     */
    static String mediaUrl(Item f) {
        if (isAudio(f)) return G + "/m/" + f.id + ".wav";
        if (f.family.equals("videos") || f.playable) return G + "/m/" + f.id + ".mp4";
        if ("gif".equals(f.ext)) return G + "/m/" + f.id + ".gif";
        if ("png".equals(f.ext)) return G + "/img/f/" + f.id + "_0.png";
        return null;
    }
    static int previewCount(Item f) {
        // parts is capped at six previews, so 10 parts give 6.
        if (f.parts > 0) return Math.min(f.parts, 6);
        if (isApp(f) || f.family.equals("themes") || f.family.equals("live_wallpapers")) return 3;
        return 1;
    }
    static Map<String, Object> chapter(Item f, Chapter c) {
        // The chapter link ends at the chapter; mangaPage only answers once a page number is added
        // after it.
        return obj("chapter_id", c.id, "name", c.name, "links", obj("chapter", G + "/mp/" + f.id + "/" + c.id + "/"));
    }

    static Resp fileInfo(Item f) {
        Map<String, Object> file = card(f);
        Folder fo = folder(f.folder);
        Category ca = fo == null ? null : category(fo.category);
        // For each preview index there is a normal, a low-quality and a full-size URL, all
        // resolved by image().
        int n = previewCount(f);
        List<String> previews = new ArrayList<>(), low = new ArrayList<>(), full = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            previews.add(G + "/img/p/" + f.id + "_" + i + ".png");
            low.add(G + "/img/p/" + f.id + "_" + i + ".png?q=low");
            full.add(G + "/img/f/" + f.id + "_" + i + ".png");
        }
        // Related: the same folder first, then the same family, most downloaded first.
        List<Item> related = sorted(ofFamily(f.family), "popular");
        // The sort is stable, so after the popular order, files in the same folder move to the
        // front and keep their download order within each group.
        related.sort(Comparator.comparingInt((Item x) -> x.folder == f.folder ? 0 : 1));
        related.removeIf(x -> x.id == f.id);
        List<Map<String, Object>> relCollections = new ArrayList<>();
        // A collection is related when it shares the family or when it holds this file.
        for (Coll c : cat.collections) {
            if (c.family.equals(f.family) || c.files.contains(f.id)) relCollections.add(collectionSummary(c));
        }
        // favorites is derived as downloads / 25, so 1000 downloads show 40.
        file.putAll(obj("content", f.content, "description", f.description, "category", ca == null ? "" : ca.name, "category_id", ca == null ? 0 : ca.id,
                "source", f.source, "previews", previews, "low_previews", low, "full_previews", full,
                "related_files", cards(related.subList(0, Math.min(6, related.size()))), "related_collections", relCollections,
                "favorites", f.downloads / 25, "timestamp", timestamp(f)));
        // Chapters are reversed so the newest comes first, then grouped by volume in order of
        // first appearance. For example, [v1:c1, v1:c2, v2:c3] gives v2 [c3] and then v1 [c2, c1].
        if (f.chapters != null) {
            Map<String, List<Map<String, Object>>> volumes = new LinkedHashMap<>();
            List<Chapter> newestFirst = new ArrayList<>(f.chapters);
            Collections.reverse(newestFirst);
            for (Chapter c : newestFirst) volumes.computeIfAbsent(c.volume, k -> new ArrayList<>()).add(chapter(f, c));
            file.put("volumes", volumes.entrySet().stream().map(e -> obj("name", e.getKey(), "chapters", e.getValue())).collect(Collectors.toList()));
        }
        Map<String, Object> out = ok("file", file);
        // Only app and game pages carry the promoted apps, labelled with the file's own family.
        if (isApp(f)) out.put("torvito_ads", torvitoAds(f.family));
        return json(out);
    }

    static Map<String, Object> collectionSummary(Coll c) {
        // Thumbs show at most the first four files, while total counts them all.
        List<String> thumbs = c.files.stream().limit(4).map(id -> G + "/img/t/" + id + ".png").collect(Collectors.toList());
        return obj("id", c.id, "name", c.name, "family", c.family, "total", c.files.size(), "thumbs", thumbs, "link", collectionLink(c));
    }
    /**
     * collectionPage reads the id from the second segment and the page from the fourth; the slug
     * is ignored.
     */
    static String collectionLink(Coll c) { return G + "/cl/" + c.id + "/" + slug(c.name) + "/1/"; }

    /** The SDK's promoted apps, as cards that open externally (their links.file names torvito.com). */
    static List<Map<String, Object>> torvitoAds(String family) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (AdApp a : cat.torvito_ads) {
            // Each promoted app is shaped like a file card. family is whatever the caller passes,
            // and kind and ext are fixed.
            out.add(obj("id", a.id, "name", a.name, "family", family, "kind", "free", "folder", "", "price", a.price, "app_id", a.app_id,
                    "thumb", ADS + "/img/icon_" + a.id + ".png", "size", "", "ext", "apk",
                    "links", obj("file", "https://www.torvito.com/app/" + a.id + "/?ref=local", "market", "market://details?id=" + a.app_id)));
        }
        return out;
    }

    // Section page: for each family of the section, a "popular" row, the family's collections, a "newest" row,
    // its folders and a folder group; four items a page.
    static Resp sectionPage(Req r) {
        // The section id is the second segment; an unknown or missing id gives the JSON error.
        Section s = r.seg.length > 1 ? section(r.seg[1]) : null;
        if (s == null) return json(err("Unknown section"));
        // A pg parameter overrides the page in the path, so /s/wallpapers/2/ and
        // /s/wallpapers/?pg=2 give the same page.
        int pg = r.pi("pg", r.segNum(2, 1));
        List<Map<String, Object>> items = new ArrayList<>();
        for (String fam : s.families) {
            List<Item> files = ofFamily(fam);
            // A family without files is skipped entirely, including its collections and folders.
            if (files.isEmpty()) continue;
            // The built-in rows use id 0, and their sorting is 1 for popular and 2 for newest.
            items.add(folderItem(0, "Popular " + title(fam), fam, 1, sortLinks(fam, ""), false, sorted(files, "popular")));
            for (Coll c : cat.collections) {
                if (!c.family.equals(fam)) continue;
                Map<String, Object> m = collectionSummary(c);
                // Collection rows carry every file of the collection, unlike folder rows, which
                // are capped at six.
                m.putAll(obj("type", "collection", "sticky", c.sticky, "files", cards(c.files.stream().map(LocalServer::item).collect(Collectors.toList()))));
                items.add(m);
            }
            items.add(folderItem(0, "Newest " + title(fam), fam, 2, sortLinks(fam, ""), false, sorted(files, "newest")));
            for (Folder fo : cat.folders) {
                if (!fo.family.equals(fam)) continue;
                // Only folders holding at least one file get a row.
                List<Item> in = files.stream().filter(f -> f.folder == fo.id).collect(Collectors.toList());
                if (!in.isEmpty()) items.add(folderItem(fo.id, fo.name, fam, fo.sorting, sortLinks(fam, "&fo=" + fo.id), false, sorted(in, "popular")));
            }
            items.add(obj("type", "folder_group", "family", fam, "folders", folderFilters(fam, 0)));
        }
        // Sticky rows lead the first page.
        List<Map<String, Object>> ordered = new ArrayList<>(items);
        // Only collection rows can be sticky, since folderItem is always given false. The stable
        // sort moves sticky rows to the top and keeps everything else in order. For example, nine
        // rows with one sticky collection give pages of 4, 4 and 1 with that collection first on
        // page 1.
        ordered.sort(Comparator.comparingInt(m -> Boolean.TRUE.equals(m.get("sticky")) ? 0 : 1));
        Map<String, Object> out = ok("items", page(ordered, pg, SECTION_PAGE), "has_more", hasMore(ordered, pg, SECTION_PAGE));
        // Promoted apps appear only on page 1, and only for sections that hold apps or games.
        if (pg == 1 && (s.families.contains("apps") || s.families.contains("games"))) out.put("torvito_ads", torvitoAds("apps"));
        return json(out);
    }

    static Map<String, Object> folderItem(int id, String title, String fam, int sorting, Object links, boolean sticky, List<Item> files) {
        // title and name carry the same text. The row shows at most the first six of the files it
        // is given.
        return obj("type", "folder", "id", id, "title", title, "name", title, "family", fam, "sorting", sorting, "links", links,
                "sticky", sticky, "files", cards(files.subList(0, Math.min(6, files.size()))));
    }

    /** Folders of a family (of one category when category != 0) as filters: id is a numeric string. */
    static List<Map<String, Object>> folderFilters(String fam, int category) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Folder fo : cat.folders) {
            // A category of 0 lists every folder of the family.
            if (fo.family.equals(fam) && (category == 0 || fo.category == category)) {
                out.add(obj("id", String.valueOf(fo.id), "name", fo.name, "links", sortLinks(fam, "&fo=" + fo.id)));
            }
        }
        return out;
    }

    // Family gallery /c/<family>/<page>/?so=popular|newest|featured[&ca=<category>][&fo=<folder>]
    static Resp gallery(Req r) {
        String fam = r.seg.length > 1 ? r.seg[1] : "";
        // A family with no files counts as unknown.
        if (ofFamily(fam).isEmpty()) return json(err("Unknown gallery"));
        int pg = r.pi("pg", r.segNum(2, 1));
        // Without so the order is popular, and an unknown value sorts like popular.
        String so = r.q.getOrDefault("so", "popular");
        // 0 means no filter for both. Given together, the folder and category filters both apply.
        int ca = r.pi("ca", 0), fo = r.pi("fo", 0);
        List<Item> files = ofFamily(fam);
        if (fo != 0) files.removeIf(f -> f.folder != fo);
        if (ca != 0) files.removeIf(f -> folder(f.folder) == null || folder(f.folder).category != ca);
        // Sorting comes after filtering, so "featured" also applies within a folder or category.
        files = sorted(files, so);
        Map<String, Object> out = ok("files", cards(page(files, pg, GALLERY_PAGE)), "has_more", hasMore(files, pg, GALLERY_PAGE));
        // Categories, folders and promoted apps are sent only with page 1.
        if (pg == 1) {
            out.put("categories", cat.categories.stream().filter(c -> c.family.equals(fam))
                    .map(c -> obj("id", String.valueOf(c.id), "name", c.name, "links", sortLinks(fam, "&ca=" + c.id))).collect(Collectors.toList()));
            if (fam.equals("manga")) {   // the manga pager lists titles as MangaFolder {id, name, link, total}
                // The manga gallery lists each manga title as a folder, keyed by manga_id, with
                // its chapter count as total.
                out.put("folders", ofFamily("manga").stream().map(f -> obj("id", f.manga_id, "name", f.name, "link", infoUrl(f), "total", f.chapters.size()))
                        .collect(Collectors.toList()));
            } else {
                // With a category filter, only that category's folders are offered.
                out.put("folders", folderFilters(fam, ca));
            }
            if (fam.equals("apps") || fam.equals("games")) out.put("torvito_ads", torvitoAds(fam));
        }
        return json(out);
    }

    // Collection /cl/<id>/<slug>/<page>/
    static Resp collectionPage(Req r) {
        // The collection id is the second segment; a missing or non-numeric one becomes 0, which
        // finds nothing unless a collection has id 0.
        Coll c = collection(r.segNum(1, 0));
        if (c == null) return json(err("Collection not found"));
        int pg = r.pi("pg", r.segNum(3, 1));
        // Files keep the collection's own order and are not sorted.
        List<Item> files = c.files.stream().map(LocalServer::item).collect(Collectors.toList());
        return json(ok("name", c.name, "files", cards(page(files, pg, GALLERY_PAGE)), "has_more", hasMore(files, pg, GALLERY_PAGE)));
    }

    // Manga page image /mp/<file id>/<chapter id>/<page>; a page past the end is a non-image answer.
    static Resp mangaPage(Req r) {
        // Four segments are needed: mp, file id, chapter id and page.
        Item f = r.seg.length > 3 ? itemByAnyId(r.seg[1]) : null;
        Chapter c = f == null || f.chapters == null ? null : f.chapters.stream().filter(x -> x.id.equals(r.seg[2])).findFirst().orElse(null);
        // Page numbers start at 0; anything outside 0 to pages-1, or a missing page, gives a 404.
        int n = r.segNum(3, -1);
        if (c == null || n < 0 || n >= c.pages) return notFound(r);
        // The seed and mark count are the ones archive() uses for the same chapter and page, so a
        // streamed page looks the same as that page in the downloaded archive.
        int page = n, seed = f.id * 31 + f.chapters.indexOf(c) * 7;
        return bytes("image/png", cached("mp/" + f.id + "/" + c.id + "/" + n, () -> png(480, 680, seed + page, page + 1)));
    }

    // ---------------------------------------------------------------- topics, search, feed, charts
    static Set<String> scope(Req r) {
        // The checks run in order: fm, then sc as a section, then ty as a section id, then ty as a
        // family, otherwise every family. A numeric ty such as 3 names no section or family, so it
        // falls through to all families.
        Set<String> fams = new LinkedHashSet<>();
        String ty = r.p("ty");
        if (!r.p("fm").isEmpty()) fams.add(r.p("fm"));
        else if (section(r.p("sc")) != null) fams.addAll(section(r.p("sc")).families);
        else if (section(ty) != null) fams.addAll(section(ty).families);
        else if (!ofFamily(ty).isEmpty()) fams.add(ty);
        else fams.addAll(allFamilies());
        return fams;
    }
    /**
     * An empty term matches every file. Otherwise a tag must equal the lower-cased term exactly,
     * so catalogue tags have to be lower case, or the name must contain the term in any case.
     */
    static boolean matches(Item f, String tp) {
        String t = tp.toLowerCase(Locale.ROOT).trim();
        return t.isEmpty() || f.tags.contains(t) || f.name.toLowerCase(Locale.ROOT).contains(t);
    }

    static Resp topic(Req r) {
        String tp = r.p("tp");
        Set<String> fams = scope(r);
        // The numeric reading of ty keeps files whose folder id equals it or whose folder's
        // category does. A non-numeric ty gives 0 here and only affects scope().
        int ty = r.pi("ty", 0);   // a numeric ty narrows to a category or folder
        List<Item> files = sorted(cat.files.stream().filter(f -> fams.contains(f.family) && matches(f, tp)
                && (ty == 0 || f.folder == ty || (folder(f.folder) != null && folder(f.folder).category == ty))).collect(Collectors.toList()), "popular");
        // Without cat=list the topic is answered as a plain paged gallery of the matching files.
        if (!r.p("cat").equals("list")) {   // the topic's gallery
            int pg = r.pi("pg", 1);
            return json(ok("files", cards(page(files, pg, GALLERY_PAGE)), "has_more", hasMore(files, pg, GALLERY_PAGE)));
        }
        String single = fams.size() == 1 ? fams.iterator().next() : null;
        // The same order of precedence as scope(), so the topic link reproduces the current scope.
        String scopeParam = !r.p("fm").isEmpty() ? "fm=" + r.p("fm") : !r.p("sc").isEmpty() ? "sc=" + r.p("sc") : !r.p("ty").isEmpty() ? "ty=" + r.p("ty") : "";
        String lower = tp.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> suggestions = new ArrayList<>();
        // No suggestions at all are made for an empty term; each loop below checks that.
        for (Category c : cat.categories) if (fams.contains(c.family) && c.name.toLowerCase(Locale.ROOT).contains(lower) && !lower.isEmpty())
            suggestions.add(obj("id", c.id, "name", c.name, "title", c.name + " " + title(c.family), "family", c.family, "sorting", 1, "gallery", "category", "links", sortLinks(c.family, "&ca=" + c.id)));
        for (Folder fo : cat.folders) if (fams.contains(fo.family) && fo.name.toLowerCase(Locale.ROOT).contains(lower) && !lower.isEmpty())
            suggestions.add(obj("id", fo.id, "name", fo.name, "title", fo.name + " " + title(fo.family), "family", fo.family, "sorting", fo.sorting, "gallery", "folder", "links", sortLinks(fo.family, "&fo=" + fo.id)));
        // Family names are matched with underscores read as spaces, so "live wall" finds
        // live_wallpapers.
        for (String fam : fams) if (!lower.isEmpty() && fam.replace('_', ' ').contains(lower))
            suggestions.add(obj("id", 0, "name", title(fam), "title", title(fam), "family", fam, "sorting", 1, "gallery", "family", "links", sortLinks(fam, "")));
        for (Item m : ofFamily("manga")) if (fams.contains("manga") && matches(m, tp) && !lower.isEmpty())
            suggestions.add(obj("id", 0, "name", m.name, "title", m.name, "family", "manga", "sorting", 1, "gallery", "folder", "manga_id", m.manga_id, "links", obj("popular", infoUrl(m))));
        List<Map<String, Object>> collections = new ArrayList<>();
        for (Coll c : cat.collections) {
            if (!fams.contains(c.family)) continue;
            // A collection shows only those of its files that match the term, and a collection
            // with none is left out.
            List<Item> in = c.files.stream().map(LocalServer::item).filter(f -> matches(f, tp)).collect(Collectors.toList());
            if (in.isEmpty()) continue;
            Map<String, Object> m = collectionSummary(c);
            m.put("files", cards(in));
            collections.add(m);
        }
        List<Map<String, Object>> others = new ArrayList<>();
        for (String fam : allFamilies()) {
            // Families outside the scope are offered when any of their files match; music links to
            // the chart search instead of a topic.
            if (!fams.contains(fam) && ofFamily(fam).stream().anyMatch(f -> matches(f, tp)) && !lower.isEmpty())
                others.add(obj("family", fam, "name", tp, "link", fam.equals("music") ? CHARTS + "/browse/?op=search" : topicLink("fm=" + fam)));
        }
        // The topic's family is the single scoped family, otherwise the family of the most popular
        // match, or "" when nothing matched.
        Map<String, Object> topic = obj("name", tp, "family", single != null ? single : files.isEmpty() ? "" : files.get(0).family,
                "link", topicLink(scopeParam), "files", cards(files.subList(0, Math.min(10, files.size()))));
        Map<String, Object> out = ok("topic", topic, "suggestions", suggestions, "collections", collections, "families", others);
        // This replaces the empty messages from ok() while status stays "ok".
        if (files.isEmpty()) out.put("messages", new String[]{"No file found for \"" + tp + "\""});
        return json(out);
    }

    static Resp search(Req r) {
        String q = r.p("q").toLowerCase(Locale.ROOT).trim();
        List<Map<String, Object>> results = new ArrayList<>();
        // Member search covers catalogue members and anyone who has signed in. An empty query
        // lists them all, in the map's own unspecified order.
        if (r.p("mb").equals("1")) {
            for (MemberData m : members.values()) if (m.name.toLowerCase(Locale.ROOT).contains(q))
                results.add(obj("id", m.id, "name", m.name, "avatar", G + "/img/a/" + m.id + ".png", "link", P + "/" + m.name + "/"));
            return json(ok("results", results));
        }
        Set<String> fams = scope(r);
        Map<String, Integer> popularity = new LinkedHashMap<>();
        // Each tag scores the total downloads of the in-scope files carrying it, so a tag on files
        // with 100 and 40 downloads scores 140.
        for (Item f : cat.files) if (fams.contains(f.family)) for (String t : f.tags) popularity.merge(t, f.downloads, Integer::sum);
        String link = fams.equals(Collections.singleton("music")) ? CHARTS + "/browse/?op=search"
                : topicLink(!r.p("sc").isEmpty() ? "sc=" + r.p("sc") : fams.size() == 1 ? "fm=" + fams.iterator().next() : "");
        // Tags containing the query are listed by score, highest first, and at most 19 are
        // returned; an empty query gives the 19 highest-scoring tags.
        popularity.entrySet().stream().filter(e -> e.getKey().contains(q))
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(19)
                .forEach(e -> results.add(obj("tag", e.getKey(), "en_tag", e.getKey(), "link", link)));
        return json(ok("results", results));
    }

    static Resp feed() {
        Map<String, Object> feed = new LinkedHashMap<>();
        for (String fam : allFamilies()) {
            List<Item> newest = sorted(ofFamily(fam), "newest");
            // Up to four newest files per family, each card marked with type file.
            feed.put(fam, newest.subList(0, Math.min(4, newest.size())).stream().map(f -> { Map<String, Object> m = card(f); m.put("type", "file"); return m; })
                    .collect(Collectors.toList()));
        }
        return json(ok("feed", feed));
    }

    /**
     * The answer is a bare JSON array, not the ok wrapper, and source defaults to "upload".
     */
    static Resp youtubeChart() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Item f : sorted(ofFamily("videos"), "popular")) {
            Folder fo = folder(f.folder);
            out.add(obj("id", String.valueOf(f.id), "share_url", infoUrl(f), "url", mediaUrl(f), "thumbnail", G + "/img/t/" + f.id + ".png",
                    "title", f.name, "description", f.description, "category", fo == null ? "" : fo.name, "source", f.source == null ? "upload" : f.source));
        }
        return json(out);
    }

    static Resp musicChart() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Item f : sorted(ofFamily("music"), "popular")) out.add(musicEntry(f));
        return json(out);
    }
    static Map<String, Object> musicEntry(Item f) {
        return obj("id", String.valueOf(f.id), "channel", f.author, "thumbnail", G + "/img/t/" + f.id + ".png",
                "file_url", infoUrl(f), "url", mediaUrl(f), "title", f.name);
    }
    static Resp musicSearch(Req r) {
        // tp is used whenever it is present; otherwise q is. An empty term returns every music
        // file.
        String tp = r.q.containsKey("tp") ? r.p("tp") : r.p("q");
        return json(sorted(ofFamily("music"), "popular").stream().filter(f -> matches(f, tp)).map(LocalServer::musicEntry).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- members, sign-in, premium, credits
    static MemberData signedIn(Req r) {
        String id = r.cookies.get("member_id");
        // A missing, empty or "0" cookie means signed out; logout sets the empty value.
        if (id == null || id.isEmpty() || id.equals("0")) return null;
        // The cookie holds the member id, matched by its string form against every known member.
        return members.values().stream().filter(m -> String.valueOf(m.id).equals(id)).findFirst().orElse(null);
    }
    /**
     * Uploads are matched by exact, case-sensitive author name.
     */
    static List<Item> uploads(MemberData m) { return cat.files.stream().filter(f -> m.name.equals(f.author)).collect(Collectors.toList()); }
    /** Favourites: the most downloaded files of other members that share a tag with the member's uploads. */
    static List<Item> favorites(MemberData m) {
        // A member with no uploads has no tags, and so no favourites.
        Set<String> tags = uploads(m).stream().flatMap(f -> f.tags.stream()).collect(Collectors.toSet());
        return sorted(cat.files.stream().filter(f -> !m.name.equals(f.author) && f.tags.stream().anyMatch(tags::contains)).collect(Collectors.toList()), "popular");
    }
    static Map<String, Object> memberJson(MemberData m) {
        // Counts are sent as strings, favorites is capped at 20, and is_premium is always false.
        return obj("id", m.id, "name", m.name, "avatar", G + "/img/a/" + m.id + ".png", "cover_img", G + "/img/c/" + m.id + ".png",
                "credits", m.credits, "is_premium", false, "downloads", String.valueOf(uploads(m).stream().mapToInt(f -> f.downloads).sum()),
                "uploads", String.valueOf(uploads(m).size()), "favorites", String.valueOf(Math.min(20, favorites(m).size())),
                "links", obj("uploads", obj("all", P + "/" + m.name + "/"), "favorites", obj("all", P + "/" + m.name + "/favorites/")));
    }

    // p.host.example/<name>/[favorites/|achievement/|collections/|topics/][?fm=<family>&pg=<n>]
    static Resp member(Req r) {
        // The name segment is matched case-insensitively against catalogue members and anyone who
        // has signed in.
        MemberData m = r.seg.length > 0 ? members.get(r.seg[0].toLowerCase(Locale.ROOT)) : null;
        if (m == null) return json(err("Member not found"));
        String what = r.seg.length > 1 ? r.seg[1] : "";
        if (what.equals("achievement")) {
            List<Item> up = uploads(m);
            // The credits link runs a JavaScript bridge call in the app's web view instead of
            // opening a page.
            return html("Achievements of " + m.name, "<p>Credits: " + m.credits + "</p><p>Uploads: " + up.size() + "</p><p>Downloads of your uploads: "
                    + up.stream().mapToInt(f -> f.downloads).sum() + "</p><p><a href=\"javascript:achievement.openPremiumDialog()\">Get credits</a></p>");
        }
        if (what.equals("collections")) {
            // A collection is listed when any of its files was uploaded by this member.
            return json(ok("collections", cat.collections.stream().filter(c -> c.files.stream().map(LocalServer::item).anyMatch(f -> m.name.equals(f.author)))
                    .map(LocalServer::collectionSummary).collect(Collectors.toList())));
        }
        if (what.equals("topics")) {
            return json(ok("topics", uploads(m).stream().flatMap(f -> f.tags.stream()).distinct().map(t -> obj("name", t, "link", topicLink("tp=" + t + "&cat=list")))
                    .collect(Collectors.toList())));
        }
        // Favourites come in popular order and uploads newest first. Both are fresh lists, so the
        // family filter below can remove items from them.
        List<Item> files = what.equals("favorites") ? favorites(m) : sorted(uploads(m), "newest");
        if (!r.p("fm").isEmpty()) files.removeIf(f -> !f.family.equals(r.p("fm")));
        int pg = r.pi("pg", 1);
        return json(ok("member", memberJson(m), "files", cards(page(files, pg, GALLERY_PAGE)), "has_more", hasMore(files, pg, GALLERY_PAGE)));
    }

    static Resp site(Req r, String s0) {
        MemberData m = signedIn(r);
        if (s0.equals("my") && r.seg.length > 1 && r.seg[1].equals("login")) return login(r);
        // Setting member_id to an empty value signs the member out, because signedIn treats "" as
        // no member.
        if (s0.equals("my") && r.seg.length > 1 && r.seg[1].equals("logout")) {
            Resp x = html("Logged out", "<p>You have logged out.</p>");
            x.cookies.add("member_id=; Path=/");
            return x;
        }
        if (s0.equals("premium") || s0.equals("credits")) {
            boolean premium = s0.equals("premium");
            String who = m == null ? "<p><a href=\"intent://login\">Log in</a> to buy.</p>" : "<p>Signed in as " + esc(m.name) + ", " + m.credits + " credits.</p>";
            // A buy page reports its result to the app through the m9 script variable, and the
            // values are always false.
            if (r.seg.length > 1 && r.seg[1].equals("buy")) {   // nothing is sold here: the purchase answers unpaid
                return html(premium ? "Premium" : "Credits", "<p>Payment is not available. You have not been charged.</p>"
                        + "<script>var m9 = JSON.stringify({\"success\":false,\"premium_pass\":false,\"cancel\":false});</script>");
            }
            return html(premium ? "Premium membership" : "Buy credits", who
                    + (premium ? "<p>Premium: no ads, no browsing limit, every premium file.</p><p><a href=\"/premium/buy/\">Upgrade for $2.99 a month</a></p>"
                    + "<p><a href=\"intent://watch_video\">Watch a video for a day pass</a></p>"
                    + "<p><a href=\"javascript:premiumDialog.openOfferwall()\">Earn credits</a></p>"
                    + (m == null ? "" : "<p><a href=\"" + P + "/" + m.name + "/achievement/\">Your achievements</a></p>")
                    : "<p><a href=\"/credits/buy/?n=100\">100 credits for $0.99</a></p><p><a href=\"/credits/buy/?n=500\">500 credits for $3.99</a></p>"));
        }
        // Incentive pages only thank the user; no credits are added here.
        if (r.p("act").equals("incen_ads")) {
            return html("Reward", "<p>" + (r.p("op").equals("atp") ? "Thanks for watching the video." : "Thanks for trying the app.")
                    + (m == null ? " Log in to collect rewards." : " The reward is added after it is confirmed.") + "</p>");
        }
        return notFound(r);
    }

    static Resp login(Req r) {
        // The form uses GET, so the name arrives in the query. The password field is never read.
        String name = r.p("name").trim();
        // An empty name shows the form, along with a logout link when a member is already signed
        // in.
        if (name.isEmpty()) {   // a signed-in member may also log out here
            MemberData me = signedIn(r);
            return html("Log in", (me == null ? "" : "<p>Signed in as " + esc(me.name) + ". <a href=\"/my/logout/\">Log out</a></p>") + "<form method=\"get\" action=\"/my/login/\"><p>Member name <input name=\"name\"></p>"
                    + "<p>Password <input name=\"password\" type=\"password\"></p><p><button type=\"submit\">Log in</button></p></form>");
        }
        // An existing name in any case reuses that member and keeps its id. A new name gets id
        // 1000 plus the next counter value and keeps the case it was typed in.
        MemberData m = members.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            MemberData n = new MemberData();
            n.id = 1000 + counter.getAndIncrement();
            n.name = name;
            return n;
        });
        // The app reads the signed-in member from the m9 variable as a JSON string of the usual ok
        // answer.
        Resp x = html("Welcome " + m.name, "<p>You are logged in.</p><script>var m9 = JSON.stringify("
                + gson.toJson(ok("member", memberJson(m))) + ");</script>");
        x.cookies.add("member_id=" + m.id + "; Path=/");
        return x;
    }

    // ---------------------------------------------------------------- push, play store, pages
    static Resp oneSignal(Req r) {
        // Only the notification API is answered. A PUT with four segments (api, v1, notifications,
        // id) succeeds, a POST gets a new id, and anything else gets a JSON 404.
        if (r.path.startsWith("/api/v1/notifications")) {
            if (r.method.equals("PUT") && r.seg.length == 4) return json(obj("success", true));
            if (r.method.equals("POST")) return json(obj("id", "n" + counter.getAndIncrement(), "recipients", 1));
        }
        return json(404, obj("errors", new String[]{"Not found"}));
    }

    static Resp playStore(Req r) {
        String id = r.p("id");
        // An app id is known when a catalogue file or a promoted app carries it; any other id gets
        // a 404.
        boolean known = cat.files.stream().anyMatch(f -> id.equals(f.app_id)) || cat.torvito_ads.stream().anyMatch(a -> id.equals(a.app_id));
        if (!r.path.startsWith("/store/apps") || !known) return notFound(r);
        return html("App " + id, "<p>Store page of " + esc(id) + ".</p>");
    }

    static Resp rewardsPage(Req r) {
        String page = r.seg.length > 0 ? r.seg[0] : "";
        // The joy and luck paths only change the page title.
        return html(page.equals("joy") ? "Daily joy" : page.equals("luck") ? "Lucky draw" : "Rewards", "<p>Earn credits by trying apps and watching videos.</p>");
    }

    // ---------------------------------------------------------------- ads and the install tracker
    static Resp ads(Req r, String s0) {
        if (s0.equals("img")) return image(r);
        // A click on a promoted app redirects to the app's Play Store page; an unknown id gives a
        // 404.
        if (s0.equals("click")) {
            AdApp a = cat.torvito_ads.stream().filter(x -> r.seg.length > 1 && String.valueOf(x.id).equals(r.seg[1])).findFirst().orElse(null);
            return a == null ? notFound(r) : redirect("https://play.google.com/store/apps/details?id=" + a.app_id);
        }
        // An ad request can be named by its path or by act=get_ad.
        boolean getAd = s0.equals("get_ad") || r.p("act").equals("get_ad");
        if (!getAd) return notFound(r);
        String sid = r.p("sid");
        Integer type = cat.ad_spaces.get(sid);
        // An ad space missing from ad_spaces gets ad_type "-1" and an empty ad instead of an
        // error.
        if (type == null) return json(obj("sid", sid, "ad_type", "-1", "ads", "", "tracking_link", ""));
        // Rotation follows the shared counter, so consecutive ads need not be consecutive apps.
        // floorMod keeps the index non-negative even after the counter wraps, and an empty ad list
        // throws, which handle turns into a 500.
        AdApp a = cat.torvito_ads.get(Math.floorMod(counter.getAndIncrement(), cat.torvito_ads.size()));
        boolean text = cat.text_ad_spaces.contains(sid);   // a text ad: no image and no icon
        String img = ADS + "/img/ad_" + a.id + "_" + type + ".png";
        String ad = "<div class=\"ad\"><a href=\"" + ADS + "/click/" + a.id + "/\">" + (text ? "Try " + esc(a.name) : "<img src=\"" + img + "\" width=\"100%\">") + "</a>"
                + "<p>" + esc(a.name) + " - free</p><a href=\"javascript:void(0)\">Close</a></div>";
        // tracking_link leads to the tracker, whose click redirects to this server's click path,
        // which then redirects to the app's store page.
        Map<String, Object> answer = obj("sid", sid, "ad_type", String.valueOf(type), "app_name", a.name, "ads", ad, "ads_css", ".ad{font-family:sans-serif}",
                "tracking_link", "http://tracker.example/click/" + a.id + "/?sid=" + sid);
        if (!text) answer.put("app_icon_view", ADS + "/img/icon_" + a.id + ".png");
        return json(answer);
    }

    static Resp tracker(Req r, String s0) {
        // Without an id segment the redirect uses 0, which only resolves if a promoted app has id
        // 0.
        if (s0.equals("click")) return redirect(ADS + "/click/" + (r.seg.length > 1 ? r.seg[1] : "0") + "/");
        if (s0.equals("track_install") || r.p("act").equals("track_install")) {
            // the form holds DeviceInfo's "track" fields: advertising_id, osv, app_id, udid, imei, referrer, apps
            if (r.p("app_id").isEmpty()) return text(400, "text/plain; charset=utf-8", "missing app_id");
            // "".split(",") has one element, so an empty list is counted explicitly as 0; "a,b,c"
            // counts 3.
            int apps = r.p("apps").isEmpty() ? 0 : r.p("apps").split(",").length;
            return text(200, "text/plain; charset=utf-8", "ok: install of " + r.p("app_id") + " on Android " + r.p("osv") + " recorded (" + apps + " apps)");
        }
        return notFound(r);
    }

    // ---------------------------------------------------------------- the offerwall (torvito.sdk)
    /** The offerwall user: sub_pubid on the notice, then the session key the notice handed out (App-Key header), then the cookie. */
    static String owUser(Req r) {
        String sub = r.p("sub_pubid");
        // An App-Key starting with "ow-" is the key sdk_notice hands out, and stripping the prefix
        // gives the user back, so "ow-42" becomes "42". With none of the three sources present the
        // user is "".
        return !sub.isEmpty() ? sub : r.appKey != null && r.appKey.startsWith("ow-") ? r.appKey.substring(3) : r.cookies.getOrDefault("ow_user", "");
    }

    /** Every answer for a known user carries the user's session cookie, so the pages' own forms post with it. */
    static Resp offerwall(Req r, String s0) {
        String user = owUser(r);
        Resp x = offerwallAnswer(r, s0, user);
        // The cookie is renewed on every answer for a known user, so later page links and form
        // posts identify the user without the header.
        if (!user.isEmpty()) x.cookies.add("ow_user=" + user + "; Path=/");
        return x;
    }

    static Resp offerwallAnswer(Req r, String s0, String user) {
        if (s0.equals("sdk_notice")) {
            boolean success = !user.isEmpty();
            // Success depends only on a user being given; its app_key is "ow-" plus that user,
            // which owUser later decodes.
            Map<String, Object> credential = obj("success", success, "app_key", success ? "ow-" + user : "", "msg", success ? "" : "Unknown user");
            return json(obj("enable", obj("enable_gigs", true), "passive_video_interval", 30, "is_police", false, "credential", credential));
        }
        if (s0.equals("tasks")) {
            // ty=3 shows the user's history without creating an empty list for users who have
            // none.
            if (r.p("ty").equals("3")) {
                List<String> h = owHistory.getOrDefault(user, new ArrayList<>());
                return html("History", h.isEmpty() ? "<p>No task submitted yet.</p>" : "<ul>" + h.stream().map(x -> "<li>" + esc(x) + "</li>").collect(Collectors.joining()) + "</ul>");
            }
            int c = r.pi("cat", 0);
            StringBuilder b = new StringBuilder("<p><a href=\"javascript:gigs.openYoutubeVideo()\">Watch videos for credits</a></p><ul>");
            // Category links appear only on the top list; inside a category only its tasks are
            // shown.
            if (c == 0) for (OwCategory oc : cat.offerwall.categories) b.append("<li><a href=\"").append(OFFERS).append("/tasks/?cat=").append(oc.id)
                    .append("\" onclick=\"gigs.performClick(this.href);return false;\">").append(esc(oc.name)).append("</a></li>");
            for (Task t : cat.offerwall.tasks) if (c == 0 || t.category == c) b.append("<li><a href=\"").append(OFFERS).append("/task/").append(t.id)
                    .append("/\" onclick=\"gigs.performClick(this.href);return false;\">").append(esc(t.title)).append("</a> +").append(t.reward).append("</li>");
            // The page title is the category's name, or "Tasks" for the top list or an unknown
            // category.
            return html(c == 0 ? "Tasks" : cat.offerwall.categories.stream().filter(x -> x.id == c).map(x -> x.name).findFirst().orElse("Tasks"), b + "</ul>");
        }
        if (s0.equals("task") && r.seg.length > 1) {
            Task t = cat.offerwall.tasks.stream().filter(x -> String.valueOf(x.id).equals(r.seg[1])).findFirst().orElse(null);
            if (t == null) return notFound(r);
            // The task form posts to /task/<id>/submit, so a submission is recognised either by
            // its method or by that path.
            if (r.method.equals("POST") || r.seg.length > 2 && r.seg[2].equals("submit")) {
                // The submission id is the task id plus a counter value, such as "5-12".
                String sid = t.id + "-" + counter.getAndIncrement();
                owHistory.computeIfAbsent(user, k -> Collections.synchronizedList(new ArrayList<>())).add(t.title + " (pending, +" + t.reward + ", #" + sid + ")");
                // The answer is encoded twice, so gigs_result holds a JSON string literal rather
                // than an object: {"submitted_id":"5-12",...} becomes
                // "{\"submitted_id\":\"5-12\",...}".
                return html("Submitted", "<p>Your proof was sent. It is checked within a day.</p><script>var gigs_result = "   // JSON text: the SDK reads it as a string
                        + gson.toJson(gson.toJson(obj("submitted_id", sid, "automated", false))) + ";</script>");
            }
            return html(t.title, "<p>Reward: " + t.reward + " credits.</p><form method=\"post\" action=\"/task/" + t.id + "/submit\">"
                    + "<p>Proof <input type=\"file\" name=\"proof\" accept=\"image/*\"></p><p><button type=\"submit\">Submit</button></p></form>");
        }
        return notFound(r);
    }

    static Resp videoTasks(Req r) {
        String user = owUser(r);
        String op = r.p("op");
        List<Video> videos = cat.offerwall.videos;
        // get_video always starts at the first video; watched confirms an issued video and hands
        // out the next one.
        if (op.equals("get_video") || op.equals("watched")) {
            int next = 0;
            if (op.equals("watched")) {
                // The gid is removed whether or not the report succeeds, so each issued video can
                // be reported only once. hsh is only checked for being non-empty.
                String[] issued = owVideos.remove(r.p("tid"));
                if (issued == null || r.p("hsh").isEmpty()) return json(obj("success", false));
                // Credits go to a member whose id equals the issued user string. If no member
                // matches, only the history line is written.
                MemberData m = members.values().stream().filter(x -> String.valueOf(x.id).equals(issued[0])).findFirst().orElse(null);
                if (m != null) m.credits += cat.offerwall.video_reward;
                owHistory.computeIfAbsent(issued[0], k -> Collections.synchronizedList(new ArrayList<>())).add("Watched a video (+" + cat.offerwall.video_reward + ")");
                // The next index counts on from the confirmed video, not from the request.
                next = Integer.parseInt(issued[1]) + 1;
            }
            // The index wraps around the list, so with three videos index 4 plays the second
            // video.
            Video v = videos.get(next % videos.size());
            String gid = String.valueOf(counter.getAndIncrement());
            // The issued entry records who it was issued to, and watched later rewards that user,
            // not whoever reports it.
            owVideos.put(gid, new String[]{user, String.valueOf(next)});
            // ts is in epoch seconds.
            return json(obj("success", true, "gid", gid, "ts", System.currentTimeMillis() / 1000,
                    "video_info", obj("id", v.id, "min_watch_time", v.min_watch_time, "title", v.title, "channel_title", v.channel_title, "type", "youtube",
                            "url", "https://www.youtube.com/watch?v=" + v.id)));
        }
        return json(obj("success", false));
    }

    static Resp faq(Req r) {
        // Only ty=faq is answered; the headings carry ids so the app can open a section by its
        // anchor.
        if (!r.p("ty").equals("faq")) return notFound(r);
        return html("Help", "<h2 id=\"nocoin\">I did not get my coins</h2><p>Rewards are checked within a day.</p>"
                + "<h2 id=\"referral\">Referrals</h2><p>Invite friends with your code.</p>"
                + "<h2 id=\"install\">Install tasks</h2><p>Keep the app installed and open it once.</p>"
                + "<h2 id=\"retention\">Retention tasks</h2><p>Open the app again on the days shown.</p>");
    }

    // ---------------------------------------------------------------- bytes: images, media, downloads
    static byte[] cached(String key, Supplier<byte[]> make) { return bytesCache.computeIfAbsent(key, k -> make.get()); }

    // /img/t/<id>.png thumb, /img/p/<id>_<n>.png preview, /img/f/<id>_<n>.png full image, /img/a|c/<member>.png, ads: /img/ad_<id>_<type>.png, /img/icon_<id>.png
    static Resp image(Req r) {
        // The file name is always the last segment, so ad images (/img/ad_5_2.png) and item images
        // (/img/t/5.png) share this parsing.
        String name = r.seg[r.seg.length - 1];
        // Only paths with three or more segments have a kind, so ad images and icons under /img/
        // get "".
        String kind = r.seg.length > 2 ? r.seg[1] : "";
        // An optional ad_ or icon_ prefix, a numeric id, then an optional _n index: "ad_5_2.png"
        // gives id 5 and n 2, and "12_3.png" gives id 12 and n 3.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:ad_|icon_)?(\\d+)(?:_(\\d+))?\\.png").matcher(name);
        if (!m.matches()) return notFound(r);
        int id = Integer.parseInt(m.group(1)), n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        boolean low = r.p("q").equals("low");
        int[] wh;
        switch (kind) {
            // Thumbs and avatars are square; low-quality previews are half the size of normal
            // ones.
            case "t": case "a": wh = new int[]{240, 240}; break;
            case "c": wh = new int[]{720, 320}; break;
            case "p": wh = low ? new int[]{180, 320} : new int[]{360, 640}; break;
            case "f": wh = new int[]{720, 1280}; break;
            // Without a kind, icon_ names get a small square and any other name gets the wide ad
            // banner.
            default: wh = name.startsWith("icon_") ? new int[]{96, 96} : new int[]{640, 100}; break;   // ad images
        }
        // Only item images check the catalogue; avatars, covers and ad images are drawn for any
        // id.
        if ((kind.equals("t") || kind.equals("p") || kind.equals("f")) && item(id) == null) return notFound(r);
        // The key includes the host and the low flag, so low and normal previews and same-named
        // images on different hosts are cached apart.
        String key = r.host + "/" + kind + "/" + name + (low ? "?low" : "");
        // The seed id*13+n with n+1 marks gives the same picture a download would: the full image
        // f/<id>_0.png equals a png file's download, and the preview p/<id>_0.png equals the
        // preview.png inside its archive.
        return bytes("image/png", cached(key, () -> png(wh[0], wh[1], id * 13 + n, n + 1)));
    }

    // /m/<id>.wav|mp4|gif: what links.media plays
    static Resp media(Req r) {
        String name = r.seg.length > 1 ? r.seg[1] : "";
        // Everything from the first dot is stripped, so "7.mp4" looks up "7".
        Item f = itemByAnyId(name.replaceAll("\\..*$", ""));
        if (f == null) return notFound(r);
        // These generators take the same arguments as download() does for the same type, so the
        // streamed media matches the downloaded file, though the two are cached under different
        // keys.
        if (name.endsWith(".wav")) return bytes("audio/wav", cached("wav/" + f.id, () -> wav(Math.max(1, f.duration), f.id)));
        if (name.endsWith(".mp4")) return bytes("video/mp4", cached("mp4/" + f.id, () -> mp4(f)));
        if (name.endsWith(".gif")) return bytes("image/gif", cached("gif/" + f.id, () -> gif(f.id)));
        return notFound(r);
    }

    // /d/<id>/<slug>.<ext>: the real file, with its Content-Length. Premium files need a premium member, and no one is.
    static Resp downloadAnswer(Req r) {
        Item f = r.seg.length > 1 ? itemByAnyId(r.seg[1]) : null;
        if (f == null) return json(404, err("File not found"));
        // Every file of kind premium is refused, since no member is ever premium.
        if ("premium".equals(f.kind)) return json(403, err("Premium file: upgrade to download"));
        return bytes(mime(f.ext), download(f));
    }

    /**
     * Unknown extensions are served as zip, which matches the archive download() builds for them.
     */
    static String mime(String ext) {
        switch (ext) {
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "wav": return "audio/wav";
            case "mp3": return "audio/wav";   // the audio is generated as PCM WAV whatever its name
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain; charset=utf-8";
            case "ttf": return "font/ttf";
            default: return "application/zip";
        }
    }

    static byte[] download(Item f) {
        // Generated once per file id and then cached, so the size shown on cards stays the same
        // between requests.
        return cached("dl/" + f.id, () -> {
            switch (f.ext) {
                case "png": return png(720, 1280, f.id * 13, 1);
                case "gif": return gif(f.id);
                case "wav": case "mp3": return wav(Math.max(1, f.duration), f.id);
                case "mp4": return mp4(f);
                // Without an app_id the package is derived from the name: "Cool Game" becomes
                // com.example.coolgame.
                case "apk": return apk(f.app_id != null ? f.app_id : "com.example." + slug(f.name).replace("-", ""));
                case "pdf": return pdf(f.name, f.description);
                // A txt file uses its content, or its description when content is null; one of the
                // two must be set.
                case "txt": return (f.content != null ? f.content : f.description).getBytes(StandardCharsets.UTF_8);
                case "ttf": return font();
                default: return archive(f);
            }
        });
    }

    /** Archives: parts for stickers, chat, icons; pages for manga; audio parts for audiobooks; a themed bundle otherwise. */
    static byte[] archive(Item f) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        if (f.chapters != null) {
            // Manga pages are named like c01_p001.png, and their seeds match mangaPage for the
            // same chapter and page.
            for (int c = 0; c < f.chapters.size(); c++) for (int p = 0; p < f.chapters.get(c).pages; p++)
                entries.put(String.format("c%02d_p%03d.png", c + 1, p + 1), png(480, 680, f.id * 31 + c * 7 + p, p + 1));
        } else if (f.family.equals("audiobooks")) {
            // Each audiobook part is two seconds long, with a seed that differs per part.
            for (int i = 0; i < f.parts; i++) entries.put(String.format("part_%02d.wav", i + 1), wav(2, f.id * 7 + i));
        } else if (f.parts > 0) {
            // Part images use the slugged file name plus a two-digit index, with one more mark per
            // part.
            for (int i = 0; i < f.parts; i++) entries.put(String.format("%s_%02d.png", slug(f.name), i + 1), png(256, 256, f.id * 13 + i, i + 1));
        } else {
            entries.put("preview.png", png(360, 640, f.id * 13, 1));
            entries.put("description.txt", (f.name + "\n" + f.description + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Every archive gets this text entry last, whatever its kind.
        entries.put("mobile9.txt", ("Downloaded from the store: " + f.name + "\n").getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /**
     * A zip laid out like an APK, with a plain-text manifest naming the package. The icon's seed
     * is the package's hashCode, so the same package always gets the same icon.
     */
    static byte[] apk(String pkg) {
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put("AndroidManifest.xml", ("<manifest package=\"" + pkg + "\"/>\n").getBytes(StandardCharsets.UTF_8));
        e.put("res/drawable/icon.png", png(96, 96, pkg.hashCode(), 1));
        e.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
        return zip(e);
    }

    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The central directory is written when the zip stream closes, so toByteArray must run
        // after this block.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        } catch (IOException e) {
            // Checked exceptions are wrapped, so these generators can be called inside cached()
            // suppliers.
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    static BufferedImage picture(int w, int h, int seed, int marks) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The hue follows the seed in steps of 37 degrees: seed 10 gives 370 mod 360 = 10 degrees.
        // The second gradient colour shifts the hue a further 0.15, and getHSBColor wraps hues
        // past 1.
        float hue = Math.floorMod(seed * 37, 360) / 360f;
        g.setPaint(new java.awt.GradientPaint(0, 0, Color.getHSBColor(hue, 0.55f, 0.95f), w, h, Color.getHSBColor(hue + 0.15f, 0.7f, 0.45f)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 150));
        // Marks are circles a fifth of the shorter side across.
        int d = Math.min(w, h) / 5;
        // Marks fill rows of four at a spacing of 1.25 diameters, so the count shows which page or
        // part this is. On a 480x680 page d is 96, and the fifth mark sits at (48, 168).
        for (int i = 0; i < marks; i++) g.fillOval(d / 2 + (i % 4) * (d + d / 4), d / 2 + (i / 4) * (d + d / 4), d, d);
        g.dispose();
        return img;
    }

    static byte[] png(int w, int h, int seed, int marks) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture(w, h, seed, marks), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** An animated GIF: four frames, 200 ms each, looping. */
    static byte[] gif(int seed) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The first GIF writer ImageIO offers is used.
            ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                w.setOutput(ios);
                w.prepareWriteSequence(null);
                for (int i = 0; i < 4; i++) {
                    // All frames share the seed and differ only in their mark count, 1 to 4, so
                    // the animation adds one circle per frame.
                    BufferedImage frame = picture(160, 160, seed, i + 1);
                    IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), null);
                    String fmt = meta.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(fmt);
                    IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
                    gce.setAttribute("disposalMethod", "none");
                    gce.setAttribute("userInputFlag", "FALSE");
                    gce.setAttribute("transparentColorFlag", "FALSE");
                    // GIF delays are counted in hundredths of a second.
                    gce.setAttribute("delayTime", "20");
                    gce.setAttribute("transparentColorIndex", "0");
                    root.appendChild(gce);
                    // The application extension goes on the first frame only; it is what makes the
                    // sequence loop.
                    if (i == 0) {
                        IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                        IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                        app.setAttribute("applicationID", "NETSCAPE");
                        app.setAttribute("authenticationCode", "2.0");
                        app.setUserObject(new byte[]{1, 0, 0});
                        apps.appendChild(app);
                        root.appendChild(apps);
                    }
                    meta.setFromTree(fmt, root);
                    w.writeToSequence(new IIOImage(frame, null, meta), null);
                }
                // The sequence must be ended before the output stream closes, or the GIF has no
                // trailer.
                w.endWriteSequence();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** PCM WAV, 8 kHz mono 16-bit: a short tune whose notes follow the seed. */
    static byte[] wav(int seconds, int seed) {
        // Three seconds give 24000 samples, which is 48000 data bytes and a 48044-byte file.
        int rate = 8000, n = rate * seconds;
        // 44 header bytes plus two per sample, in the little-endian order RIFF requires.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 + data), a 16-byte fmt chunk, PCM format 1, one
        // channel, sample rate, byte rate rate*2, block align 2, 16 bits, and the data size.
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        double[] scale = {261.6, 293.7, 329.6, 392.0, 440.0, 523.3};
        for (int i = 0; i < n; i++) {
            // The note changes every quarter second, every 2000 samples.
            int note = i / (rate / 4);
            // With seed 3, note 0 takes scale[21 mod 6] = scale[3] = 392.0 Hz, and note 1 takes
            // scale[26 mod 6] = scale[2] = 329.6 Hz.
            double freq = scale[Math.floorMod(seed * 7 + note * 5, scale.length)];
            // The envelope falls from 1 towards 0 across each note, so each note starts loud and
            // fades.
            double env = 1.0 - (i % (rate / 4)) / (double) (rate / 4);
            // The peak of 9000 stays well inside the 16-bit range, so the cast to short never
            // wraps.
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 9000 * env));
        }
        return b.array();
    }

    /** An ISO base-media file: ftyp and a free box naming the clip, then an mdat holding a frame. */
    static byte[] mp4(Item f) {
        byte[] frame = png(320, 180, f.id * 13, 1);
        byte[] name = ("clip " + f.name).getBytes(StandardCharsets.UTF_8);
        // The buffer is sized for exactly three boxes: a 24-byte ftyp, a free box of 8 plus the
        // name, and an mdat of 8 plus the frame.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 8 + name.length + 8 + frame.length);
        // ftyp: size 24, major brand isom, minor version 512, then compatible brands isom and
        // mp41.
        b.putInt(24).put("ftyp".getBytes()).put("isom".getBytes()).putInt(512).put("isom".getBytes()).put("mp41".getBytes());
        b.putInt(8 + name.length).put("free".getBytes()).put(name);
        // The mdat box carries PNG bytes, not an encoded video stream.
        b.putInt(8 + frame.length).put("mdat".getBytes()).put(frame);
        return b.array();
    }

    static byte[] pdf(String title, String text) {
        // Parentheses and backslashes are removed, so the title and text cannot end the PDF string
        // literal early.
        String content = "BT /F1 18 Tf 40 780 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj 0 -30 Td /F1 12 Tf (" + text.replaceAll("[()\\\\]", "") + ") Tj ET";
        // Object numbers come from array order (1 to 5), and the "2 0 R", "3 0 R", "4 0 R" and "5
        // 0 R" references depend on that order.
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder s = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            // Each object's offset is the builder length before it; with one byte per char these
            // are also byte offsets.
            offsets.add(s.length());
            s.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = s.length();
        // The cross-reference table starts with the free entry for object 0, so it lists one more
        // entry than there are objects.
        s.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        // Offsets are zero-padded to ten digits, which keeps every entry the fixed 20 bytes the
        // format needs.
        for (int o : offsets) s.append(String.format("%010d 00000 n \n", o));
        s.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // ISO-8859-1 keeps every offset above exact; characters outside that set become single '?'
        // bytes.
        return s.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A TrueType font from the machine's font folder; without one, an archive with the specimen. */
    static byte[] font() {
        try (java.util.stream.Stream<Path> s = Files.walk(Paths.get("/usr/share/fonts"))) {
            // The smallest TrueType file found is served.
            Path p = s.filter(x -> x.toString().endsWith(".ttf")).min(Comparator.comparingLong(x -> x.toFile().length())).orElse(null);
            if (p != null) return Files.readAllBytes(p);
        } catch (IOException ignored) {
        }
        Map<String, byte[]> e = new LinkedHashMap<>();
        e.put("specimen.png", png(360, 200, 7, 2));
        return zip(e);
    }

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB". Locale.US keeps the
     * decimal point a dot on any machine.
     */
    static String size(long n) {
        if (n < 1024) return n + " B";
        if (n < 1024 * 1024) return String.format(Locale.US, "%.1f KB", n / 1024.0);
        return String.format(Locale.US, "%.1f MB", n / (1024.0 * 1024));
    }
}
