/*
 * Answers every request on one loopback HttpServer from a cached thread pool. handle URL-decodes
 * the query, gunzips a body that starts with the gzip magic, and resolves the caller from X-CK or
 * X-UserId before route picks a handler. The handlers are the multipart upload, the update XML,
 * share redirects, album pages, uploaded bytes, media read from the data file's folder (names
 * starting with a dot or holding a slash are refused), or the JSON switch in api and im.
 * Store.ApiError becomes its own status with errorCode and errorMsg; any other exception becomes a
 * 500, a null API result a 404, and JsonNull a 204. stop closes the store first, which wakes any
 * waiting long poll before the pool is shut down.
 */
package com.brivanix.kuaiya.standin;

// Stand-in for the app's own HTTP API server (the host of ApiUrls.getHost(), which cannot be had
// here). One plain JDK HttpServer on 127.0.0.1 answers every host the app names once they point at
// it: the API, the IM server (/v1/im/...), the upload token API and the upload host (multipart
// POST to "/"), the usage log and the update XML. Answers come from the in-memory Store.
// Run: StandInServer <data.json> <port>

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class StandInServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final long LONG_POLL_MS = 25000;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final String baseUrl;
    private final File mediaDir;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <data.json> <port>");
            System.exit(2);
        }
        StandInServer s = start(Integer.parseInt(args[1]), new File(args[0]));
        System.out.println("[stand-in] serving " + s.getBaseUrl() + " from " + args[0]);
    }

    /** Starts the server on 127.0.0.1 and the given port (0: a free one) with the data file's store. */
    public static StandInServer start(int port, File dataFile) throws IOException {
        return new StandInServer(port, dataFile);
    }

    private StandInServer(int port, File dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        mediaDir = dataFile.getAbsoluteFile().getParentFile();
        store = new Store(baseUrl, new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        store.close();
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- request plumbing ----

    private static final class Req {
        String method;
        String path;
        String rawQuery;
        Map<String, String> q = new HashMap<>();
        byte[] body;
        Headers headers;
        String caller;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            JsonElement e = body.length == 0 ? null : JsonParser.parseString(text());
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        String p(String key) {
            return q.get(key);
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(q.get(key));
            } catch (Exception e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            r.rawQuery = ex.getRequestURI().getRawQuery();
            if (r.rawQuery != null) {
                for (String pair : r.rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    r.q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            r.headers = ex.getRequestHeaders();
            r.body = unzip(read(ex.getRequestBody()));
            r.caller = store.caller(r.headers.getFirst("X-CK"), r.headers.getFirst("X-UserId"));
            route(ex, r);
        } catch (Store.ApiError e) {
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", e.code);
            o.addProperty("errorMsg", e.getMessage());
            o.addProperty("error", e.getMessage());
            send(ex, e.status, JSON, o.toString());
        } catch (IOException e) {
            // the client went away (or the server stops)
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, JSON, "{\"errorCode\":500,\"errorMsg\":\"" + Store.html(String.valueOf(e)) + "\"}");
        } finally {
            ex.close();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The usage log posts its JSON gzipped. */
    private static byte[] unzip(byte[] b) throws IOException {
        boolean gzip = b.length > 2 && b[0] == (byte) 0x1f && b[1] == (byte) 0x8b;
        return gzip ? read(new GZIPInputStream(new ByteArrayInputStream(b))) : b;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        // The upload SDK takes an answer without a request id for one that is not from its host.
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        boolean empty = body.length == 0 || status == 204;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The type of served media: from its first bytes, else from the file name. */
    static String contentType(byte[] data, String name) throws IOException {
        if (data.length > 8 && new String(data, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
            return "video/mp4";
        }
        if (data.length > 4 && data[0] == 0x1a && data[1] == 0x45 && data[2] == (byte) 0xdf && data[3] == (byte) 0xa3) {
            return "video/x-matroska";
        }
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        if (type == null && name != null) {
            type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }

    // ---- routes ----

    private void route(HttpExchange ex, Req r) throws Exception {
        String p = r.path;
        String[] s = p.split("/");
        if (p.equals("/") && "POST".equals(r.method)) {
            upload(ex, r);
        } else if (p.matches("/update/version(_oversea)?\\.xml")) {
            send(ex, 200, "text/xml; charset=utf-8", store.updateXml());
        } else if (p.startsWith("/s/") && s.length == 3) {
            ex.getResponseHeaders().set("Location", store.mediaUrl(s[2]));
            send(ex, 302, null, new byte[0]);
        } else if (p.startsWith("/album/") && s.length == 3) {
            send(ex, 200, "text/html; charset=utf-8", store.albumPage(s[2]));
        } else if (p.startsWith("/files/") && s.length == 3 && store.fileBytes(decode(s[2])) != null) {
            send(ex, 200, store.fileType(decode(s[2])), store.fileBytes(decode(s[2])));
        } else if ("GET".equals(r.method) && (s.length == 2 || (s.length == 3 && s[2].equals("tbnl")))
                && store.fileBytes(decode(s[1])) != null) {
            send(ex, 200, store.fileType(decode(s[1])), store.fileBytes(decode(s[1])));
        } else if (p.startsWith("/media/") && s.length == 3 && !decode(s[2]).matches("\\..*|.*/.*")
                && new File(mediaDir, decode(s[2])).isFile()) {
            File f = new File(mediaDir, decode(s[2]));
            byte[] data = Files.readAllBytes(f.toPath());
            send(ex, 200, contentType(data, f.getName()), data);
        } else {
            JsonElement out = api(r, s);
            if (out == null) {
                throw new Store.ApiError(404, 404, "no such endpoint " + r.method + " " + p);
            }
            if (out.isJsonNull()) {
                send(ex, 204, null, new byte[0]);
            } else {
                send(ex, 200, JSON, out.toString());
            }
        }
    }

    /** The JSON endpoints; null for an unknown one, JsonNull for "no content". */
    private JsonElement api(Req r, String[] s) throws Exception {
        String p = r.path;
        boolean get = "GET".equals(r.method);
        switch (p) {
            case "/v8/users/feeds/oversea":
                return store.overseaFeed(r.caller, r.i("p2", 0), r.i("limit", 10));
            case "/v8/users/feeds":
                return store.reviewFeed(r.caller, r.i("p2", 0), r.i("limit", 10));
            case "/v8/albums":
                return store.discover();
            case "/v8/activity":
                return store.activity(r.caller, r.i("offset", 0), r.i("limit", 10), r.i("cursor", 0));
            case "/v8/users/recommends":
                return get ? store.recommends(r.caller, r.p("type"), r.i("offset", 0), r.i("limit", 10),
                        r.i("album", 0), r.i("cate", -1)) : store.publish(r.caller, r.json().getAsJsonArray("files"));
            case "/v8/users/friends/r":
                return store.relations(r.caller, r.p("uids") == null ? "" : r.p("uids"));
            case "/v8/users/friends":
                if (!get) {
                    store.changeFollows(r.caller, r.json());
                    return new JsonObject();
                }
                return store.friends(r.p("uid") == null || r.p("uid").isEmpty() ? r.caller : r.p("uid"),
                        r.i("t", 1), r.i("offset", 0), r.i("limit", -1));
            case "/v8/users/profile":
                if (!get) {
                    return store.updateProfile(r.caller, r.json());
                }
                JsonObject profile = store.profile(r.p("uid"));
                return profile == null ? JsonNull.INSTANCE : profile;
            case "/v8/users/top":
                return store.topUsers();
            case "/v8/users/search":
                return store.searchUsers(r.p("key"), r.i("pageNum", 0), r.i("pageSize", 20));
            case "/v8/users/play/top":
                return store.playTop(r.i("offset", 0), r.i("limit", 20));
            case "/v8/users":
                return store.login(r.json());
            case "/v8/users/verifications":
                store.sendSms(r.json());
                return new JsonObject();
            case "/v8/users/bind":
                return store.bind(r.caller, r.json());
            case "/v8/share/url": {
                JsonObject o = new JsonObject();
                o.addProperty("url", baseUrl + "/s/" + store.getVideo(r.caller, r.p("resId")).get("resId").getAsString());
                return o;
            }
            case "/v8/duet/material":
                return store.materials(r.i("category", -1), r.p("word"), r.i("offset", 0), r.i("limit", 20));
            case "/v8/duet/category":
                return store.list("categories");
            case "/v8/duet/hot/material":
                return store.hotMaterials(r.i("offset", 0), r.i("limit", 20));
            case "/v1/lyrec/homesearch":
                return store.searchSources(r.p("name"), r.i("cat", 1), r.i("from", 0), r.i("size", 10));
            case "/v1/lyrec/tags":
                return store.tags();
            case "/v1/lyrec/taggedfiles":
                return store.taggedSources(new String[]{r.p("t0"), r.p("t1"), r.p("t2")}, r.i("page", 0), r.i("size", 10));
            case "/v8/recommend/fastrec":
                return store.fastSources(r.i("offset", 0));
            case "/v3/upload/check":
                return store.uploadCheck(r.caller, r.p("key"), r.i("t", 2), r.i("fid", -1));
            case "/v3/action":
            case "/v3/appaction":
            case "/user/runLog/json":
            case "/v3/upload/share/callback":
            case "/v3/users/recommend/acc":
                store.log(r.caller, r.method, p, r.rawQuery, r.text());
                return new JsonObject();
            default:
                break;
        }
        if (p.startsWith("/v8/users/recommends/spt/") && s.length == 6) {
            return store.likedWorks(r.caller, s[5], r.i("offset", 0), r.i("limit", 10), r.i("type", 0));
        } else if (p.startsWith("/v8/users/recommends/") && s.length == 5) {
            return store.userWorks(r.caller, s[4], r.i("offset", 0), r.i("limit", 10), r.i("type", 0));
        } else if (p.startsWith("/v8/users/recommend/") && s.length == 6 && s[5].equals("count")) {
            return store.workCounts(s[4]);
        } else if (p.startsWith("/v8/users/recommend/") && s.length == 5) {
            if ("DELETE".equals(r.method)) {
                store.deleteVideo(r.caller, s[4]);
                return new JsonObject();
            }
            return get ? store.getVideo(r.caller, s[4]) : store.updateVideo(r.caller, s[4], r.json());
        } else if (p.startsWith("/v8/danmaku/support/") && s.length == 6) {
            return store.supportDanmaku(r.caller, s[5], "up".equals(s[4]));
        } else if (p.startsWith("/v8/danmaku/") && s.length == 4) {
            return get ? store.danmaku(r.caller, s[3]) : store.sendDanmaku(r.caller, s[3], r.json());
        } else if (p.matches("/v8/comment/res/[^/]+/watch/up")) {
            store.watch(s[4]);
            return new JsonObject();
        } else if (p.matches("/v8/comment/res/[^/]+/support/(up|down)")) {
            return store.like(r.caller, s[4], "up".equals(s[6]));
        } else if (p.startsWith("/v1/im/")) {
            return im(r, s);
        }
        return null;
    }

    /** The IM server: signin, signout, sendmsg/{to}, sendgmsg/{to}, longpoll/{lastid}, getmsg/{lastid}. */
    private JsonElement im(Req r, String[] s) throws Exception {
        String token = r.headers.getFirst("X-IM-TOK");
        String op = s.length > 3 ? s[3] : "";
        switch (op) {
            case "signin":
                return store.imSignIn(r.caller);
            case "signout":
                store.imSignOut(token);
                return new JsonObject();
            case "sendmsg":
            case "sendgmsg":
                return store.imSend(token, decode(s[4]), op.equals("sendgmsg"), r.text());
            case "longpoll":
            case "getmsg":
                return store.imPoll(token, Long.parseLong(s[4]), op.equals("longpoll") ? LONG_POLL_MS : 0);
            default:
                return null;
        }
    }

    /** The upload host: a multipart form (token, key, file, x:...) as the upload SDK posts it. */
    private void upload(HttpExchange ex, Req r) throws IOException {
        String ct = r.headers.getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
        if (!bm.find()) {
            throw new Store.ApiError(400, 400, "not a multipart form");
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = null;
        int pos = indexOf(r.body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int next = indexOf(r.body, delim, start);
            int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (nm.find()) {
                parts.put(nm.group(1), Arrays.copyOfRange(r.body, headEnd + 4, next - 2));
                if (fm.find()) {
                    fileName = fm.group(1);
                }
            }
            pos = next;
        }
        byte[] file = parts.get("file");
        if (file == null) {
            throw new Store.ApiError(400, 400, "no file part");
        }
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
        send(ex, 200, JSON, store.upload(token, key, file, contentType(file, fileName)).toString());
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
