// Stand-in for Instagram's servers, used by the tests: the i.instagram.com API, www.instagram.com
// graphql queries and post pages, and the media files their answers point at, all answered from
// igstub/data.json and the request. Start: InstagramStandIn.start() (HTTPS on 127.0.0.1, port
// -Dstandin.port, default 443; keystore -Dstandin.keystore, default target/standin/keystore.jks).
// A plain TLS socket is used because the JDK's HttpServer rejects the app's graphql URLs, which
// carry unencoded JSON.
package igstub;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class InstagramStandIn {

    private static final int IGTV_PAGE = 4;
    private static final int[] VIDEO = new int[0];
    private static final Pattern REEL = Pattern.compile("feed/user/(\\d+)/reel_media/");
    private static final Pattern HIGHLIGHTS = Pattern.compile("highlights/(\\d+)/highlights_tray/");

    private static ServerSocket server;
    private static ExecutorService pool;
    private static final Set<String> failing = ConcurrentHashMap.newKeySet();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    // Loaded from the data file: users by pk, accounts by session id, posts and IGTV videos by
    // shortcode, and the size of every media file the answers name (VIDEO for a video).
    private static final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private static final Map<String, JSONObject> sessions = new HashMap<>();
    private static final Map<String, JSONObject[]> codes = new HashMap<>();
    private static final Map<String, int[]> media = new HashMap<>();
    private static List<JSONObject> accounts;
    private static String base;
    private static long now;

    private InstagramStandIn() {
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            int port = Integer.getInteger("standin.port", 443);
            load();
            char[] pass = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/keystore.jks"))) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            final ServerSocket socket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("i.instagram.com"));
            final ExecutorService threads = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "instagram-stand-in");
                t.setDaemon(true);
                return t;
            });
            threads.execute(() -> {
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        threads.execute(() -> serve(client));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            });
            server = socket;
            pool = threads;
        } catch (Exception e) {
            throw new IllegalStateException("Instagram stand-in did not start", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
        server = null;
        failing.clear();
    }

    /** The session cookie the WebView holds after username logs in. */
    public static synchronized String cookie(String username) {
        try {
            load();
            for (JSONObject a : accounts) {
                if (users.get(a.getLong("user")).getString("username").equals(username)) {
                    return "ds_user_id=" + a.getLong("user") + "; sessionid=" + a.getString("sessionid");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no account " + username);
    }

    /** While set, every request whose path contains pathPart answers HTTP 500. */
    public static void failRequests(String pathPart, boolean fail) {
        if (fail) failing.add(pathPart);
        else failing.remove(pathPart);
    }

    private static void load() throws Exception {
        if (accounts != null) return;
        int port = Integer.getInteger("standin.port", 443);
        base = "https://i.instagram.com" + (port == 443 ? "" : ":" + port) + "/media/";
        now = System.currentTimeMillis() / 1000;
        JSONObject data;
        try (InputStream in = InstagramStandIn.class.getResourceAsStream("/igstub/data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        for (JSONObject u : list(data.getJSONArray("users"))) {
            users.put(u.getLong("pk"), u);
            media.put("pic_" + u.getLong("pk") + ".jpg", new int[] {150, 150});
            for (JSONObject s : list(u.optJSONArray("stories"))) addMedia(s.getString("pk"), 1080, 1920, s.optBoolean("video"));
            for (JSONObject h : list(u.optJSONArray("highlights"))) {
                for (JSONObject s : list(h.getJSONArray("items"))) addMedia(s.getString("pk"), 1080, 1920, s.optBoolean("video"));
            }
            for (JSONObject p : list(u.optJSONArray("posts"))) {
                codes.put(p.getString("code"), new JSONObject[] {u, p});
                for (JSONObject m : list(p.getJSONArray("media"))) {
                    addMedia(m.optString("id", p.getString("id")), m.getInt("w"), m.getInt("h"), m.optBoolean("video"));
                }
            }
            for (JSONObject v : list(u.optJSONArray("igtv"))) {
                codes.put(v.getString("code"), new JSONObject[] {u, v});
                addMedia(v.getString("pk"), 1080, 1920, true);
            }
        }
        accounts = list(data.getJSONArray("accounts"));
        for (JSONObject a : accounts) sessions.put(a.getString("sessionid"), a);
    }

    private static void addMedia(String name, int w, int h, boolean video) {
        media.put(name + ".jpg", new int[] {w, h});
        if (video) media.put(name + ".mp4", VIDEO);
    }

    // One request per connection: request line, headers, then the answer with Content-Length.
    private static void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String line = readLine(in);
            int firstSpace = line == null ? -1 : line.indexOf(' ');
            if (firstSpace < 0) return;
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            // The request line is method, target and version, separated by single spaces.
            int secondSpace = line.indexOf(' ', firstSpace + 1);
            String method = line.substring(0, firstSpace);
            String target = secondSpace > firstSpace ? line.substring(firstSpace + 1, secondSpace) : line.substring(firstSpace + 1);
            Object[] reply;
            try {
                // Every method but GET and HEAD gets 405, so no request can change the data, while
                // Instagram's API also takes POST requests.
                reply = method.equals("GET") || method.equals("HEAD")
                        ? answer(target, headers) : json(405, fail("method_not_allowed"));
            } catch (Exception e) {
                reply = json(500, fail(String.valueOf(e)));
            }
            byte[] body = (byte[]) reply[2];
            int status = (Integer) reply[0];
            String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\nContent-Type: " + reply[1]
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            if (!method.equals("HEAD")) out.write(body);
            out.flush();
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Object[] answer(String target, Map<String, String> headers) throws Exception {
        for (String part : failing) {
            if (target.contains(part)) return json(500, fail("Internal server error"));
        }
        String host = String.valueOf(headers.get("host")).replaceAll(":\\d+$", "");
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = query(q < 0 ? "" : target.substring(q + 1));
        if (path.startsWith("/media/")) return file(path.substring(7));
        boolean api = host.equals("i.instagram.com");
        if (!api && !host.equals("www.instagram.com")) return json(404, fail("Not found"));
        if (!api && path.startsWith("/p/")) return postPage(path.substring(3).replace("/", ""));
        if (!api && path.startsWith("/tv/")) return postPage(path.substring(4).replace("/", ""));
        JSONObject account = sessions.get(cookieValue(headers.get("cookie"), "sessionid"));
        if (account == null) {
            return json(403, new JSONObject().put("message", "login_required").put("logout_reason", 2).put("status", "fail"));
        }
        if (api && path.startsWith("/api/v1/")) return api(path.substring(8), params, account);
        if (!api && path.equals("/graphql/query/")) return graphql(params, account);
        return json(404, fail("Page not found"));
    }

    private static Object[] api(String path, Map<String, String> params, JSONObject account) throws Exception {
        Matcher m;
        if (path.equals("feed/reels_tray/")) {
            List<JSONObject> tray = new ArrayList<>();
            for (long pk : following(account)) {
                JSONObject u = users.get(pk);
                if (u.optJSONArray("stories") != null) tray.add(reel(u, account));
            }
            // Unseen reels first, then the newest.
            Collections.sort(tray, (x, y) -> {
                int unseen = Boolean.compare(seen(x), seen(y));
                return unseen != 0 ? unseen : Long.compare(y.optLong("latest_reel_media"), x.optLong("latest_reel_media"));
            });
            return ok(new JSONObject().put("tray", new JSONArray(tray)));
        }
        if ((m = REEL.matcher(path)).matches()) {
            JSONObject u = users.get(Long.parseLong(m.group(1)));
            return u == null ? json(404, fail("Not found")) : ok(reel(u, account));
        }
        if ((m = HIGHLIGHTS.matcher(path)).matches()) {
            JSONObject u = users.get(Long.parseLong(m.group(1)));
            if (u == null) return json(404, fail("Not found"));
            JSONArray tray = new JSONArray();
            for (JSONObject h : list(u.optJSONArray("highlights"))) {
                JSONObject reel = highlight(u, h);
                reel.remove("items");
                String cover = base + h.getJSONArray("items").getJSONObject(0).getString("pk") + ".jpg";
                tray.put(reel.put("cover_media", new JSONObject().put("cropped_image_version",
                        new JSONObject().put("url", cover).put("width", 150).put("height", 150))));
            }
            return ok(new JSONObject().put("tray", tray));
        }
        if (path.equals("feed/reels_media/")) {
            JSONArray reels = new JSONArray();
            for (String id : String.valueOf(params.get("user_ids")).split(",")) {
                if (id.startsWith("highlight:")) {
                    for (JSONObject u : users.values()) {
                        for (JSONObject h : list(u.optJSONArray("highlights"))) {
                            if (id.equals("highlight:" + h.getString("id"))) reels.put(highlight(u, h));
                        }
                    }
                } else if (id.matches("\\d+") && users.containsKey(Long.parseLong(id))) {
                    reels.put(reel(users.get(Long.parseLong(id)), account));
                }
            }
            return ok(new JSONObject().put("reels_media", reels));
        }
        if (path.equals("users/search")) {
            String text = String.valueOf(params.get("q")).toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray();
            for (JSONObject u : users.values()) {
                if (!text.isEmpty() && (u.getString("username").toLowerCase(Locale.ROOT).contains(text)
                        || u.getString("full_name").toLowerCase(Locale.ROOT).contains(text))) {
                    found.put(user(u).put("latest_reel_media", reel(u, account).getLong("latest_reel_media")));
                }
            }
            return ok(new JSONObject().put("num_results", found.length()).put("users", found).put("has_more", false));
        }
        if (path.equals("igtv/channel/")) {
            String id = String.valueOf(params.get("id"));
            JSONObject u = id.matches("user_\\d+") ? users.get(Long.parseLong(id.substring(5))) : null;
            if (u == null) return json(404, fail("Not found"));
            List<JSONObject> videos = list(u.optJSONArray("igtv"));
            String maxId = params.get("max_id");
            int start = 0;
            if (maxId != null && !maxId.isEmpty()) {
                start = videos.size();
                for (int i = 0; i < videos.size(); i++) {
                    if (maxId.equals(igtvId(u, videos.get(i)))) start = i + 1;
                }
            }
            int end = Math.min(videos.size(), start + IGTV_PAGE);
            JSONArray items = new JSONArray();
            for (int i = start; i < end; i++) items.put(igtvItem(u, videos.get(i)));
            boolean more = end < videos.size();
            return ok(new JSONObject().put("id", id).put("title", u.getString("username")).put("items", items)
                    .put("more_available", more).put("max_id", more ? igtvId(u, videos.get(end - 1)) : JSONObject.NULL));
        }
        return json(404, fail("Page not found"));
    }

    private static Object[] graphql(Map<String, String> params, JSONObject account) throws Exception {
        String hash = String.valueOf(params.get("query_hash"));
        String text = params.get("variables");
        JSONObject vars = text == null || text.isEmpty() ? new JSONObject() : new JSONObject(text);
        List<JSONObject[]> posts = new ArrayList<>();
        if (hash.equals("e769aa130647d2354c40ea6a439bfc08")) {
            JSONObject u = vars.optString("id").matches("\\d+") ? users.get(Long.parseLong(vars.optString("id"))) : null;
            if (u == null) return ok(new JSONObject().put("data", new JSONObject().put("user", JSONObject.NULL)));
            for (JSONObject p : list(u.optJSONArray("posts"))) posts.add(new JSONObject[] {u, p});
            JSONObject media = page(posts, vars.optString("after"), vars.optInt("first", 12));
            return ok(new JSONObject().put("data", new JSONObject().put("user",
                    new JSONObject().put("edge_owner_to_timeline_media", media))));
        }
        if (hash.equals("08574cc2c79c937fbb6da1c0972c7b39")) {
            // The account's own posts and those of everyone it follows, newest first.
            JSONObject self = users.get(account.getLong("user"));
            List<Long> authors = following(account);
            authors.add(self.getLong("pk"));
            for (long pk : authors) {
                JSONObject u = users.get(pk);
                for (JSONObject p : list(u.optJSONArray("posts"))) posts.add(new JSONObject[] {u, p});
            }
            // The app appends "=" to the cursor it was given; cursors here never end in one.
            String after = vars.optString("fetch_media_item_cursor").replaceAll("=+$", "");
            JSONObject feed = page(posts, after, vars.optInt("fetch_media_item_count", 12));
            return ok(new JSONObject().put("data", new JSONObject().put("user", new JSONObject()
                    .put("id", String.valueOf(self.getLong("pk"))).put("username", self.getString("username"))
                    .put("edge_web_feed_timeline", feed))));
        }
        // Only the two query hashes above are answered and any other gets 400, though Instagram's
        // graphql serves many more queries.
        return json(400, fail("invalid query_hash"));
    }

    // A page of count posts after the post whose id is the cursor; the cursor is the last id sent.
    private static JSONObject page(List<JSONObject[]> posts, String after, int count) throws Exception {
        Collections.sort(posts, (x, y) -> Long.compare(y[1].optLong("taken_at"), x[1].optLong("taken_at")));
        int start = 0;
        if (!after.isEmpty()) {
            start = posts.size();
            for (int i = 0; i < posts.size(); i++) {
                if (posts.get(i)[1].getString("id").equals(after)) start = i + 1;
            }
        }
        int end = Math.min(posts.size(), start + Math.max(count, 1));
        JSONArray edges = new JSONArray();
        for (int i = start; i < end; i++) edges.put(new JSONObject().put("node", postNode(posts.get(i)[0], posts.get(i)[1])));
        boolean more = end < posts.size();
        return new JSONObject().put("count", posts.size()).put("edges", edges).put("page_info", new JSONObject()
                .put("has_next_page", more).put("end_cursor", more ? posts.get(end - 1)[1].getString("id") : JSONObject.NULL));
    }

    // The post page: the post's graphql node in window._sharedData, as the app's scrapers read it.
    private static Object[] postPage(String code) throws Exception {
        JSONObject[] found = codes.get(code);
        if (found == null) {
            String missing = "<!DOCTYPE html><html><body><h2>Sorry, this page isn't available.</h2></body></html>";
            return new Object[] {404, "text/html; charset=utf-8", missing.getBytes(StandardCharsets.UTF_8)};
        }
        JSONObject node = found[1].has("duration") ? igtvNode(found[0], found[1]) : postNode(found[0], found[1]);
        JSONObject shared = new JSONObject().put("entry_data", new JSONObject().put("PostPage",
                new JSONArray().put(new JSONObject().put("graphql", new JSONObject().put("shortcode_media", node)))));
        // The page carries only a title and the window._sharedData script, far less markup than
        // Instagram's post pages.
        String html = "<!DOCTYPE html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"><title>@"
                + found[0].getString("username") + " on Instagram</title></head>\n<body>\n<script type=\"text/javascript\">window._sharedData = "
                + shared + ";</script>\n</body></html>\n";
        return new Object[] {200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
    }

    // A solid-colour JPEG (colour from the name) in the media's proportions, or video bytes.
    private static Object[] file(String name) throws Exception {
        int[] size = media.get(name);
        if (size == null) return json(404, fail("Not found"));
        byte[] body = files.get(name);
        if (body == null) {
            Random random = new Random(name.hashCode());
            if (size == VIDEO) {
                // A video is 64 KiB plus up to 4 KiB of random bytes behind a fixed header, so
                // unlike Instagram's MP4 files it will not play as real video.
                body = new byte[65536 + random.nextInt(4096)];
                random.nextBytes(body);
                byte[] box = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};
                System.arraycopy(box, 0, body, 0, box.length);
            } else {
                // Each image is one colour, at most 64 pixels on its longer side, keeping only the
                // stated proportions, e.g. 1080 by 1920 gives scale 64/1920 and a 36 by 64
                // picture, not a real photo.
                float scale = 64f / Math.max(size[0], size[1]);
                int w = Math.max(1, Math.round(size[0] * scale));
                int h = Math.max(1, Math.round(size[1] * scale));
                int[] pixels = new int[w * h];
                Arrays.fill(pixels, random.nextInt(0x1000000));
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                body = out.toByteArray();
            }
            files.put(name, body);
        }
        return new Object[] {200, size == VIDEO ? "video/mp4" : "image/jpeg", body};
    }

    // A user's story reel as this account sees it; seen is the time of the last story it saw.
    private static JSONObject reel(JSONObject u, JSONObject account) throws Exception {
        List<JSONObject> stories = list(u.optJSONArray("stories"));
        // Seen counts come only from the data file and no request changes them, unlike Instagram,
        // where viewing a story marks it seen.
        int seenCount = account.getJSONObject("seen").optInt(String.valueOf(u.getLong("pk")));
        JSONArray items = new JSONArray();
        long latest = 0;
        long seen = 0;
        for (int i = 0; i < stories.size(); i++) {
            long taken = now - stories.get(i).getLong("age");
            items.put(storyItem(u, stories.get(i), taken).put("expiring_at", taken + 86400));
            latest = Math.max(latest, taken);
            if (i < seenCount) seen = taken;
        }
        boolean following = following(account).contains(u.getLong("pk"));
        return new JSONObject().put("id", u.getLong("pk")).put("latest_reel_media", latest)
                .put("expiring_at", latest == 0 ? 0 : latest + 86400).put("seen", seen)
                .put("user", user(u).put("friendship_status", new JSONObject().put("following", following)))
                .put("items", items);
    }

    private static boolean seen(JSONObject reel) {
        return reel.optLong("seen") >= reel.optLong("latest_reel_media");
    }

    private static JSONObject highlight(JSONObject u, JSONObject h) throws Exception {
        JSONArray items = new JSONArray();
        long latest = 0;
        for (JSONObject s : list(h.getJSONArray("items"))) {
            items.put(storyItem(u, s, s.getLong("taken_at")));
            latest = Math.max(latest, s.getLong("taken_at"));
        }
        return new JSONObject().put("id", "highlight:" + h.getString("id")).put("latest_reel_media", latest)
                .put("title", h.getString("title")).put("media_count", items.length()).put("user", user(u)).put("items", items);
    }

    private static JSONObject storyItem(JSONObject u, JSONObject s, long taken) throws Exception {
        String pk = s.getString("pk");
        boolean video = s.optBoolean("video");
        JSONObject item = new JSONObject().put("id", pk + "_" + u.getLong("pk")).put("pk", pk)
                .put("code", s.getString("code")).put("taken_at", taken).put("media_type", video ? 2 : 1)
                .put("image_versions2", candidates(base + pk + ".jpg"));
        if (video) item.put("video_versions", videos(base + pk + ".mp4"));
        return item;
    }

    private static JSONObject candidates(String url) throws Exception {
        // One candidate, always stated as 1080 by 1920 whatever the file served, where Instagram
        // offers several sizes of each image.
        return new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("url", url).put("width", 1080).put("height", 1920)));
    }

    private static JSONArray videos(String url) throws Exception {
        // Likewise a single video version at a fixed stated size, where Instagram usually lists
        // several.
        return new JSONArray().put(new JSONObject().put("url", url).put("width", 1080).put("height", 1920));
    }

    private static String igtvId(JSONObject u, JSONObject v) throws Exception {
        return v.getString("pk") + "_" + u.getLong("pk");
    }

    private static JSONObject igtvItem(JSONObject u, JSONObject v) throws Exception {
        String pk = v.getString("pk");
        return new JSONObject().put("id", igtvId(u, v)).put("pk", pk).put("code", v.getString("code"))
                .put("media_type", 2).put("product_type", "igtv").put("user", user(u))
                .put("title", v.has("title") ? v.getString("title") : JSONObject.NULL)
                .put("video_duration", v.getDouble("duration")).put("view_count", v.getLong("views"))
                .put("like_count", v.getLong("likes")).put("taken_at", v.getLong("taken_at"))
                .put("caption", v.has("caption") ? new JSONObject().put("text", v.getString("caption")) : JSONObject.NULL)
                .put("image_versions2", candidates(base + pk + ".jpg"))
                .put("video_versions", videos(base + pk + ".mp4"));
    }

    private static JSONObject igtvNode(JSONObject u, JSONObject v) throws Exception {
        String pk = v.getString("pk");
        return common(u, v, mediaNode(pk, new JSONObject().put("w", 1080).put("h", 1920).put("video", true)))
                .put("product_type", "igtv").put("title", v.optString("title")).put("video_duration", v.getDouble("duration"))
                .put("video_view_count", v.getLong("views")).put("edge_media_preview_like", new JSONObject().put("count", v.getLong("likes")))
                .put("taken_at_timestamp", v.getLong("taken_at"));
    }

    // A post as graphql gives it: a single photo or video, or a sidecar whose node shows its first item.
    private static JSONObject postNode(JSONObject u, JSONObject p) throws Exception {
        List<JSONObject> items = list(p.getJSONArray("media"));
        JSONObject node = mediaNode(items.get(0).optString("id", p.getString("id")), items.get(0));
        if (items.size() > 1) {
            JSONArray children = new JSONArray();
            for (JSONObject m : items) children.put(new JSONObject().put("node", mediaNode(m.getString("id"), m)));
            node.put("__typename", "GraphSidecar").put("is_video", false).put("edge_sidecar_to_children", new JSONObject().put("edges", children));
            node.remove("video_url");
        }
        node.put("id", p.getString("id"));
        return common(u, p, node).put("edge_media_preview_like", new JSONObject().put("count", p.getLong("likes")))
                .put("taken_at_timestamp", p.getLong("taken_at"))
                .put("location", p.has("location") ? new JSONObject().put("name", p.getString("location")) : JSONObject.NULL);
    }

    private static JSONObject common(JSONObject u, JSONObject p, JSONObject node) throws Exception {
        JSONArray caption = new JSONArray();
        if (!p.optString("caption").isEmpty()) caption.put(new JSONObject().put("node", new JSONObject().put("text", p.getString("caption"))));
        return node.put("shortcode", p.getString("code")).put("thumbnail_src", node.getString("display_url"))
                .put("owner", user(u).put("id", String.valueOf(u.getLong("pk"))))
                .put("edge_media_to_caption", new JSONObject().put("edges", caption));
    }

    private static JSONObject mediaNode(String id, JSONObject m) throws Exception {
        boolean video = m.optBoolean("video");
        JSONObject node = new JSONObject().put("__typename", video ? "GraphVideo" : "GraphImage").put("id", id)
                .put("is_video", video).put("display_url", base + id + ".jpg")
                .put("dimensions", new JSONObject().put("width", m.getInt("w")).put("height", m.getInt("h")));
        if (video) node.put("video_url", base + id + ".mp4");
        return node;
    }

    private static JSONObject user(JSONObject u) throws Exception {
        // is_private is always false, while Instagram accounts can be private.
        return new JSONObject().put("pk", u.getLong("pk")).put("username", u.getString("username"))
                .put("full_name", u.getString("full_name")).put("is_private", false)
                .put("profile_pic_url", base + "pic_" + u.getLong("pk") + ".jpg");
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("message", message).put("status", "fail");
    }

    private static Object[] ok(JSONObject body) throws Exception {
        return json(200, body.put("status", "ok"));
    }

    private static Object[] json(int status, JSONObject body) {
        return new Object[] {status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)};
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Internal Server Error";
        }
    }

    private static String cookieValue(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            int i = part.indexOf('=');
            if (i > 0 && part.substring(0, i).trim().equals(name)) return part.substring(i + 1).trim();
        }
        return null;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) params.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return params;
    }

    // Percent-decodes valid %XX sequences only; the app sends some text unencoded.
    private static String decode(String text) {
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length && in[i] == '%' ? Character.digit(in[i + 1], 16) : -1;
            int lo = hi < 0 ? -1 : Character.digit(in[i + 2], 16);
            if (lo < 0) {
                out.write(in[i]);
            } else {
                out.write(hi * 16 + lo);
                i += 2;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    private static List<Long> following(JSONObject account) throws Exception {
        List<Long> pks = new ArrayList<>();
        JSONArray array = account.getJSONArray("following");
        for (int i = 0; i < array.length(); i++) pks.add(array.getLong(i));
        return pks;
    }
}
