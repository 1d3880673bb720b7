package com.brivanix.kuaiya.standin;

// Stand-in for the app's own server: the in-memory store behind StandInServer. It starts from the
// JSON data file and keeps what clients post in the same JSON collections, which reads answer from.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Store {
    private static final String[] COLLECTIONS = {"users", "videos", "albums", "categories", "materials",
            "sources", "danmaku", "follows", "likes", "danmakuLikes", "sessions", "imTokens", "messages",
            "sms", "files", "tokens", "logs"};
    private static final long MONTH_MS = 30L * 24 * 3600 * 1000;

    /** An answer with an HTTP status and the app's error body {errorCode, errorMsg}. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final int code;

        public ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final String base;
    private final JsonObject db;
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Random random = new Random();
    private long lastMessageId;
    private boolean closed;

    Store(String base, String json) {
        this.base = base;
        db = expand(JsonParser.parseString(json)).getAsJsonObject();
        for (String name : COLLECTIONS) {
            if (!db.has(name)) {
                db.add(name, new JsonArray());
            }
        }
        for (JsonObject v : all("videos")) {
            if (!v.has("resId") || !v.has("id")) {
                v.add(v.has("resId") ? "id" : "resId", v.get(v.has("resId") ? "resId" : "id"));
            }
        }
    }

    // ---- accessors (tests read what the server holds) ----

    /** A copy of one collection, e.g. "videos", "danmaku", "follows", "likes", "messages", "files", "logs". */
    public synchronized JsonArray list(String name) {
        JsonArray a = db.getAsJsonArray(name);
        return a == null ? new JsonArray() : a.deepCopy();
    }

    /** A copy of the whole store. */
    public synchronized JsonObject snapshot() {
        return db.deepCopy();
    }

    /** The bytes of an uploaded file, by its key. */
    public synchronized byte[] fileBytes(String key) {
        return blobs.get(key);
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    // ---- helpers ----

    /** Data-file strings that start with "/media/" become URLs of this server. */
    private JsonElement expand(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                en.setValue(expand(en.getValue()));
            }
        } else if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) {
                e.getAsJsonArray().set(i, expand(e.getAsJsonArray().get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/media/")) {
            return new JsonPrimitive(base + e.getAsString());
        }
        return e;
    }

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static long l(JsonObject o, String key) {
        try {
            return (long) Double.parseDouble(s(o, key));
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    private JsonArray arr(String name) {
        return db.getAsJsonArray(name);
    }

    private List<JsonObject> all(String name) {
        List<JsonObject> list = new ArrayList<>();
        arr(name).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private List<JsonObject> where(String name, Predicate<JsonObject> p) {
        return all(name).stream().filter(p).collect(Collectors.toList());
    }

    private JsonObject row(String name, String k1, String v1, String k2, String v2) {
        List<JsonObject> l = where(name, o -> eq(v1, s(o, k1)) && (k2 == null || eq(v2, s(o, k2))));
        return l.isEmpty() ? null : l.get(0);
    }

    private JsonObject find(String name, String key, String value) {
        return row(name, key, value, null, null);
    }

    private int count(String name, String key, String value) {
        return where(name, o -> eq(value, s(o, key))).size();
    }

    private static long sum(List<JsonObject> list, String key) {
        return list.stream().mapToLong(o -> l(o, key)).sum();
    }

    /** Sorts by a number, highest first (stable). */
    private static List<JsonObject> desc(List<JsonObject> list, String key) {
        list.sort(Comparator.comparingLong((JsonObject o) -> -l(o, key)));
        return list;
    }

    private long nextId(String name, String key, long first) {
        return Math.max(first, all(name).stream().mapToLong(o -> l(o, key)).max().orElse(0) + 1);
    }

    private static JsonArray page(List<JsonObject> items, int offset, int limit) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(offset, 0); i < items.size() && (limit < 0 || a.size() < limit); i++) {
            a.add(items.get(i));
        }
        return a;
    }

    /** A page that starts over at the top when it runs past the end (the recommend feeds). */
    private static JsonArray cyclicPage(List<JsonObject> items, int page, int limit) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < Math.min(limit, items.size()); i++) {
            a.add(items.get((int) (((long) Math.max(page, 0) * limit + i) % items.size())));
        }
        return a;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else if (v != null) {
                o.addProperty((String) kv[i], v.toString());
            }
        }
        return o;
    }

    private static void copy(JsonObject to, String key, JsonObject from, String fromKey) {
        if (from.has(fromKey) && !from.get(fromKey).isJsonNull()) {
            to.add(key, from.get(fromKey).deepCopy());
        }
    }

    /** Copies the posted keys except the protected ones. */
    private static void merge(JsonObject to, JsonObject from, String keep) {
        from.entrySet().stream().filter(e -> !e.getKey().matches(keep)).forEach(e -> to.add(e.getKey(), e.getValue()));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- callers, users, login ----

    /** The user a request comes from: its login cookie (X-CK), else its X-UserId if that user exists. */
    public synchronized String caller(String cookie, String userId) {
        JsonObject session = find("sessions", "cookie", cookie);
        return session != null ? s(session, "uid") : user(userId) != null ? userId : null;
    }

    private JsonObject user(String uid) {
        return find("users", "uid", uid);
    }

    private JsonObject need(String uid) {
        JsonObject u = user(uid);
        if (u == null) {
            throw new ApiError(401, 401, "not logged in");
        }
        return u;
    }

    private List<JsonObject> works(String uid, int type) {
        return videos().stream().filter(v -> eq(uid, s(v, "uid")) && (type < 0 || l(v, "tp") == type))
                .collect(Collectors.toList());
    }

    /** A profile as the app reads it (nick, sg, avurl, gd, ...), with frs and fupn, without secrets. */
    private JsonObject publicUser(JsonObject u) {
        JsonObject o = u.deepCopy();
        o.remove("pwd");
        o.remove("phone");
        o.remove("sns");
        o.addProperty("frs", count("follows", "from", s(u, "uid")));
        o.addProperty("fupn", sum(works(s(u, "uid"), -1), "sc"));
        o.addProperty("spt", sum(works(s(u, "uid"), -1), "sc"));
        return o;
    }

    /** A row of a user list: id, n (nick), a (avatar), f (fans), r (works). */
    private JsonObject userItem(JsonObject u) {
        String uid = s(u, "uid");
        return obj("id", uid, "n", s(u, "nick"), "a", s(u, "avurl"), "f", count("follows", "to", uid),
                "r", works(uid, -1).size());
    }

    private JsonObject newUser(String nick) {
        String uid = String.valueOf(nextId("users", "uid", 10001));
        JsonObject u = obj("uid", uid, "nick", nick == null ? "用户" + uid : nick, "sg", "", "avurl", "",
                "avurl_big", "", "gd", 1, "pver", 1, "ma", 0, "role", 0);
        arr("users").add(u);
        return u;
    }

    private void checkSms(String phone, String code) {
        JsonObject sms = find("sms", "to", phone);
        if (sms == null || !eq(code, s(sms, "code"))) {
            throw new ApiError(400, 10, "wrong verification code");
        }
        arr("sms").remove(sms);
    }

    /** POST /v8/users: type 4 = phone (with vrc: register or reset password, else password login); others = platform sign-in. */
    public synchronized JsonObject login(JsonObject b) {
        String code = s(b, "code");
        String pwd = s(b, "pwd");
        String vrc = s(b, "vrc");
        if (code == null || code.isEmpty()) {
            throw new ApiError(400, 13, "no account");
        }
        String sns = l(b, "type") + ":" + code;
        JsonObject u = l(b, "type") == 4 ? find("users", "phone", code) : find("users", "sns", sns);
        if (l(b, "type") != 4) {
            if (u == null) {
                u = newUser(null);
                u.addProperty("sns", sns);
            }
        } else if (vrc != null && !vrc.isEmpty()) {
            checkSms(code, vrc);
            if (u == null) {
                u = newUser("用户" + code.substring(Math.max(0, code.length() - 4)));
                u.addProperty("phone", code);
            }
            u.addProperty("pwd", pwd);
        } else if (u == null || !eq(pwd, s(u, "pwd"))) {
            throw new ApiError(400, 13, "verification failed");
        }
        String cookie = UUID.randomUUID().toString();
        arr("sessions").add(obj("cookie", cookie, "uid", s(u, "uid"), "tm", System.currentTimeMillis()));
        return obj("uid", s(u, "uid"), "cookie", cookie, "xp", "", "n", Math.max(1, l(u, "level")));
    }

    /** POST /v8/users/verifications {to, for (1 register, 2 reset, 3 bind), via}: makes a code and prints it. */
    public synchronized String sendSms(JsonObject b) {
        String to = s(b, "to");
        boolean known = find("users", "phone", to) != null;
        if (to == null || to.isEmpty() || (l(b, "for") == 2 && !known)) {
            throw new ApiError(400, 19, "phone not registered");
        } else if (l(b, "for") != 2 && known) {
            throw new ApiError(400, 7, "phone already registered");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        arr("sms").remove(find("sms", "to", to));
        arr("sms").add(obj("to", to, "for", l(b, "for"), "code", code, "tm", System.currentTimeMillis()));
        System.out.println("[stand-in] SMS code for " + to + ": " + code);
        return code;
    }

    /** POST /v8/users/bind {phone, vrc, pwd}: gives the caller's account a phone and password. */
    public synchronized JsonObject bind(String caller, JsonObject b) {
        JsonObject u = need(caller);
        JsonObject other = find("users", "phone", s(b, "phone"));
        if (other != null && other != u) {
            throw new ApiError(400, 7, "phone already registered");
        }
        checkSms(s(b, "phone"), s(b, "vrc"));
        u.addProperty("phone", s(b, "phone"));
        u.addProperty("pwd", s(b, "pwd"));
        return publicUser(u);
    }

    /** GET /v8/users/profile?uid=: the profile, or null (answered 204) for an unknown user. */
    public synchronized JsonObject profile(String uid) {
        return user(uid) == null ? null : publicUser(user(uid));
    }

    /** PUT /v8/users/profile: merges the posted keys (nick, sg, avurl, gd, ...) into the caller's profile, raises pver. */
    public synchronized JsonObject updateProfile(String caller, JsonObject b) {
        JsonObject u = need(caller);
        merge(u, b, "uid|pwd|phone|sns|pver");
        u.addProperty("pver", l(u, "pver") + 1);
        return publicUser(u);
    }

    // ---- follows ----

    private JsonObject followRow(String from, String to) {
        return row("follows", "from", from, "to", to);
    }

    /** PUT /v8/users/friends: {"+":[{u, m}], notic} follows, {"-":"id1,id2"} unfollows. */
    public synchronized void changeFollows(String caller, JsonObject b) {
        need(caller);
        for (JsonElement e : b.has("+") ? b.getAsJsonArray("+") : new JsonArray()) {
            String to = s(e.getAsJsonObject(), "u");
            if (user(to) == null) {
                throw new ApiError(404, 19, "no such user " + to);
            }
            if (!eq(caller, to) && followRow(caller, to) == null) {
                arr("follows").add(obj("from", caller, "to", to, "m", s(e.getAsJsonObject(), "m"),
                        "tm", System.currentTimeMillis()));
            }
        }
        for (String to : b.has("-") ? s(b, "-").split(",") : new String[0]) {
            arr("follows").remove(followRow(caller, to));
        }
    }

    /** GET /v8/users/friends/r?uids=: per user 0 none, 1 the caller follows, 2 both, 3 only they follow. */
    public synchronized JsonObject relations(String caller, String uids) {
        JsonObject o = new JsonObject();
        for (String uid : uids.split(",")) {
            boolean mine = followRow(caller, uid) != null;
            boolean theirs = followRow(uid, caller) != null;
            o.addProperty(uid, mine ? (theirs ? 2 : 1) : (theirs ? 3 : 0));
        }
        return o;
    }

    /** GET /v8/users/friends?uid=&t=1 (whom uid follows) or 2 (uid's fans)&offset=&limit=: {size, fuids}. */
    public synchronized JsonObject friends(String uid, int t, int offset, int limit) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject f : desc(where("follows", f -> eq(uid, s(f, t == 2 ? "to" : "from"))), "tm")) {
            String other = s(f, t == 2 ? "from" : "to");
            JsonObject u = user(other);
            JsonObject item = userItem(u == null ? obj("uid", other) : u);
            items.add(obj("u", other, "m", s(f, "m"), "pver", l(u, "pver"), "recv", l(f, "tm"),
                    "fname", s(u, "nick"), "role", l(u, "role"), "r", item.get("r"), "f", item.get("f"),
                    "n", s(u, "nick")));
        }
        return obj("size", items.size(), "fuids", page(items, offset, limit));
    }

    /** GET /v8/users/top: {users} with the most fans. */
    public synchronized JsonObject topUsers() {
        return obj("users", page(desc(all("users").stream().map(this::userItem).collect(Collectors.toList()), "f"), 0, 20));
    }

    /** GET /v8/users/search?key=&pageNum=&pageSize=: nick contains the key, or the id equals it. */
    public synchronized JsonObject searchUsers(String key, int pageNum, int pageSize) {
        String k = key == null ? "" : key.toLowerCase();
        List<JsonObject> items = where("users", u -> eq(key, s(u, "uid"))
                || (!k.isEmpty() && String.valueOf(s(u, "nick")).toLowerCase().contains(k)));
        items.replaceAll(this::userItem);
        return obj("hasmore", (pageNum + 1) * pageSize < items.size(), "count", items.size(),
                "users", page(items, pageNum * pageSize, pageSize));
    }

    /** GET /v8/users/play/top: profiles with plc (plays of their works) and uid, most played first. */
    public synchronized JsonArray playTop(int offset, int limit) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject u : all("users")) {
            JsonObject o = publicUser(u);
            o.addProperty("plc", sum(works(s(u, "uid"), -1), "wt"));
            items.add(o);
        }
        return page(desc(items, "plc"), offset, limit);
    }

    // ---- videos ----

    /** All videos, newest first. */
    private List<JsonObject> videos() {
        return desc(all("videos"), "dt");
    }

    private JsonObject video(String id) {
        List<JsonObject> l = where("videos", v -> eq(id, s(v, "id")) || eq(id, s(v, "resId")));
        if (l.isEmpty()) {
            throw new ApiError(404, 404, "no such video " + id);
        }
        return l.get(0);
    }

    private JsonObject likeRow(String uid, String resId) {
        return row("likes", "uid", uid, "resId", resId);
    }

    /** A video as the app reads it (RecommendModel keys), with is_sp telling whether the caller likes it. */
    private JsonObject render(JsonObject v, String caller) {
        JsonObject o = v.deepCopy();
        o.addProperty("is_sp", caller != null && likeRow(caller, s(v, "resId")) != null);
        return o;
    }

    private List<JsonObject> render(List<JsonObject> list, String caller) {
        list.replaceAll(v -> render(v, caller));
        return list;
    }

    /** GET /v8/users/feeds?p=&p2=&limit=: {data: reviews (tp 0)}, page p2, starting over past the end. */
    public synchronized JsonObject reviewFeed(String caller, int p2, int limit) {
        return obj("data", cyclicPage(render(videos().stream().filter(v -> l(v, "tp") == 0)
                .collect(Collectors.toList()), caller), p2, limit));
    }

    /** GET /v8/users/feeds/oversea: {data: [{type, files}]}: a review or short video each, actings (tp 1) in pairs. */
    public synchronized JsonObject overseaFeed(String caller, int p2, int limit) {
        List<JsonObject> entries = new ArrayList<>();
        JsonArray pair = new JsonArray();
        for (JsonObject v : videos()) {
            if (l(v, "tp") != 1) {
                entries.add(obj("type", l(v, "tp"), "files", render(v, caller)));
                continue;
            } else if (pair.size() == 2 || pair.size() == 0) {
                pair = new JsonArray();
                entries.add(obj("type", 1, "files", pair));
            }
            pair.add(render(v, caller));
        }
        entries.removeIf(e -> e.get("files").isJsonArray() && e.getAsJsonArray("files").size() < 2);
        return obj("data", cyclicPage(entries, p2, limit));
    }

    /** GET /v8/activity?offset=&limit=&cursor=: {act: [{id, resource}], cursor}: works of the users the caller follows. */
    public synchronized JsonObject activity(String caller, int offset, int limit, long cursor) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject v : videos()) {
            if (caller != null && followRow(caller, s(v, "uid")) != null && (cursor == 0 || l(v, "id") <= cursor)) {
                items.add(obj("id", s(v, "id"), "resource", render(v, caller)));
            }
        }
        long newest = items.stream().mapToLong(a -> l(a, "id")).max().orElse(0);
        return obj("act", page(items, offset, limit), "cursor", cursor != 0 ? cursor : newest);
    }

    /** GET /v8/users/recommends?type=time|recm&offset=&limit=&album=&cate=: {files}; recm = most played first. */
    public synchronized JsonObject recommends(String caller, String type, int offset, int limit, long album, long cate) {
        List<JsonObject> list = videos().stream().filter(v -> (album == 0 || l(v, "album") == album)
                && (cate < 0 || l(v, "tp") == cate)).collect(Collectors.toList());
        return obj("files", page(render("recm".equals(type) ? desc(list, "wt") : list, caller), offset, limit));
    }

    private static JsonObject files(List<JsonObject> list, int offset, int limit) {
        boolean more = offset + limit < list.size();
        return obj("files", page(list, offset, limit), "hasMore", more, "mHasMore", more);
    }

    /** GET /v8/users/recommends/{uid}?offset=&limit=&type=: the user's works of that type. */
    public synchronized JsonObject userWorks(String caller, String uid, int offset, int limit, int type) {
        return files(render(works(uid, type), caller), offset, limit);
    }

    /** GET /v8/users/recommends/spt/{uid}?offset=&limit=&type=: works of that type the user liked, last liked first. */
    public synchronized JsonObject likedWorks(String caller, String uid, int offset, int limit, int type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject like : desc(where("likes", o -> eq(uid, s(o, "uid"))), "tm")) {
            JsonObject v = find("videos", "resId", s(like, "resId"));
            if (v != null && l(v, "tp") == type) {
                list.add(render(v, caller));
            }
        }
        return files(list, offset, limit);
    }

    /** GET /v8/users/recommend/{uid}/count: count (reviews), count1 (actings), cau (newest id). */
    public synchronized JsonObject workCounts(String uid) {
        return obj("count", works(uid, 0).size(), "count1", works(uid, 1).size(),
                "cau", works(uid, -1).stream().mapToLong(v -> l(v, "id")).max().orElse(0));
    }

    /** GET /v8/users/recommend/{id}: one video; 404 when there is none. */
    public synchronized JsonObject getVideo(String caller, String id) {
        return render(video(id), caller);
    }

    private JsonObject ownVideo(String caller, String id) {
        need(caller);
        JsonObject v = video(id);
        if (!eq(caller, s(v, "uid"))) {
            throw new ApiError(403, 22, "not the author");
        }
        return v;
    }

    /** PUT /v8/users/recommend/{id}, e.g. {"sco":8.5}: the author changes the work. */
    public synchronized JsonObject updateVideo(String caller, String id, JsonObject b) {
        JsonObject v = ownVideo(caller, id);
        merge(v, b, "id|resId|uid");
        return render(v, caller);
    }

    /** DELETE /v8/users/recommend/{id}: the author removes the work with its likes and danmaku. */
    public synchronized void deleteVideo(String caller, String id) {
        JsonObject v = ownVideo(caller, id);
        arr("videos").remove(v);
        for (String name : new String[]{"likes", "danmaku"}) {
            where(name, o -> eq(s(v, "resId"), s(o, "resId"))).forEach(arr(name)::remove);
        }
    }

    /** POST /v8/users/recommends {files: [{fname, sn, fsize, dura, url, thumb, gif, path, sco, type, ...}]}: {resource}. */
    public synchronized JsonObject publish(String caller, JsonArray files) {
        need(caller);
        JsonArray out = new JsonArray();
        String[] map = {"n", "fname", "sn", "sn", "s", "fsize", "du", "dura", "murl", "url", "u", "url",
                "tu", "thumb", "gif", "gif", "p", "path", "sco", "sco", "tp", "type", "desc", "desc",
                "kid", "kid", "rid", "rid", "category", "category", "ext", "ext", "status", "status"};
        for (JsonElement e : files) {
            String id = String.valueOf(nextId("videos", "id", 1));
            JsonObject v = obj("id", id, "resId", id, "c", "video", "uid", caller, "dt", System.currentTimeMillis(),
                    "cc", 0, "sc", 0, "wt", 0, "sco", -1, "tp", 0);
            for (int i = 0; i < map.length; i += 2) {
                copy(v, map[i], e.getAsJsonObject(), map[i + 1]);
            }
            arr("videos").add(v);
            out.add(render(v, caller));
        }
        return obj("resource", out);
    }

    /** PUT /v8/comment/res/{id}/watch/up: one more play (wt). */
    public synchronized void watch(String id) {
        JsonObject v = video(id);
        v.addProperty("wt", l(v, "wt") + 1);
    }

    /** PUT /v8/comment/res/{id}/support/{up|down}: the caller likes or unlikes the video (sc, is_sp). */
    public synchronized JsonObject like(String caller, String id, boolean up) {
        need(caller);
        JsonObject v = video(id);
        JsonObject row = likeRow(caller, s(v, "resId"));
        if (up == (row == null)) {
            if (up) {
                arr("likes").add(obj("uid", caller, "resId", s(v, "resId"), "tm", System.currentTimeMillis()));
            } else {
                arr("likes").remove(row);
            }
            v.addProperty("sc", Math.max(0, l(v, "sc") + (up ? 1 : -1)));
        }
        return render(v, caller);
    }

    // ---- danmaku ----

    /** A danmaku as the app reads it: c = "time,color,type,size,senderUid,postTimeMs,id", m, spt, is_sp, pa {m, u}. */
    private JsonObject renderDanmaku(JsonObject d, String caller) {
        JsonObject o = obj("c", l(d, "dt") + "," + l(d, "color") + "," + l(d, "type") + "," + l(d, "fz") + ","
                        + s(d, "uid") + "," + l(d, "tm") + "," + s(d, "id"), "m", s(d, "comment"), "spt", l(d, "spt"),
                "is_sp", row("danmakuLikes", "uid", caller, "id", s(d, "id")) != null);
        JsonObject parent = l(d, "pid") == 0 ? null : find("danmaku", "id", s(d, "pid"));
        if (parent != null) {
            o.add("pa", obj("m", s(parent, "comment"), "u", s(user(s(parent, "uid")), "nick")));
        }
        return o;
    }

    /** GET /v8/danmaku/{resId}: the video's danmaku in the order they were sent. */
    public synchronized JsonArray danmaku(String caller, String resId) {
        String key = s(video(resId), "resId");
        JsonArray a = new JsonArray();
        where("danmaku", d -> eq(key, s(d, "resId"))).forEach(d -> a.add(renderDanmaku(d, caller)));
        return a;
    }

    /** POST /v8/danmaku/{resId} {dt, type, fz, color, comment, pid?}: the new danmaku; the video's cc goes up. */
    public synchronized JsonObject sendDanmaku(String caller, String resId, JsonObject b) {
        need(caller);
        JsonObject v = video(resId);
        JsonObject d = obj("id", nextId("danmaku", "id", 1), "resId", s(v, "resId"), "uid", caller,
                "tm", System.currentTimeMillis(), "spt", 0);
        for (String k : new String[]{"dt", "type", "fz", "color", "comment", "pid"}) {
            copy(d, k, b, k);
        }
        arr("danmaku").add(d);
        v.addProperty("cc", l(v, "cc") + 1);
        return renderDanmaku(d, caller);
    }

    /** PUT /v8/danmaku/support/{up|down}/{id}: the caller praises a danmaku or takes it back (spt, is_sp). */
    public synchronized JsonObject supportDanmaku(String caller, String id, boolean up) {
        need(caller);
        JsonObject d = find("danmaku", "id", id);
        if (d == null) {
            throw new ApiError(404, 404, "no such danmaku " + id);
        }
        JsonObject row = row("danmakuLikes", "uid", caller, "id", id);
        if (up == (row == null)) {
            if (up) {
                arr("danmakuLikes").add(obj("uid", caller, "id", id));
            } else {
                arr("danmakuLikes").remove(row);
            }
            d.addProperty("spt", Math.max(0, l(d, "spt") + (up ? 1 : -1)));
        }
        return renderDanmaku(d, caller);
    }

    // ---- discover, albums, materials ----

    /** GET /v8/albums (the discover data): bs = album banners {ti, tu, url of the album page}, us = hot users. */
    public synchronized JsonObject discover() {
        JsonArray bs = new JsonArray();
        all("albums").forEach(a -> bs.add(obj("ti", s(a, "ti"), "tu", s(a, "tu"), "url", base + "/album/" + s(a, "id"))));
        return obj("bs", bs, "us", playTop(0, 10));
    }

    /** GET /album/{id}: a plain web page with the album's videos (the banner's link). */
    public synchronized String albumPage(String id) {
        JsonObject a = find("albums", "id", id);
        if (a == null) {
            throw new ApiError(404, 404, "no such album " + id);
        }
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(html(s(a, "ti")))
                .append("</title></head><body><h1>").append(html(s(a, "ti"))).append("</h1>");
        for (JsonObject v : videos()) {
            if (l(v, "album") == l(a, "id")) {
                b.append("<p><a href=\"").append(html(s(v, "murl"))).append("\"><img src=\"").append(html(s(v, "tu")))
                        .append("\" width=\"160\"> ").append(html(s(v, "n"))).append("</a></p>");
            }
        }
        return b.append("</body></html>").toString();
    }

    /** The target of a share URL (/s/{id}): the video's media URL. */
    public synchronized String mediaUrl(String id) {
        JsonObject v = video(id);
        return s(v, "murl") != null ? s(v, "murl") : s(v, "u");
    }

    /** GET /v8/duet/material?category=&word=&offset=&limit=: materials of a category (-1 all) whose t or de holds the word. */
    public synchronized JsonArray materials(long category, String word, int offset, int limit) {
        String w = word == null ? "" : word.toLowerCase();
        return page(where("materials", m -> (category < 0 || l(m, "c") == category)
                && (s(m, "t") + " " + s(m, "de")).toLowerCase().contains(w)), offset, limit).deepCopy();
    }

    /** GET /v8/duet/hot/material?offset=&limit=: {files}: materials with a "hot" score, highest first. */
    public synchronized JsonObject hotMaterials(int offset, int limit) {
        return obj("files", page(desc(where("materials", m -> l(m, "hot") > 0), "hot"), offset, limit).deepCopy());
    }

    /** GET /v1/lyrec/homesearch?name=&cat=1 all, 2 short, 3 long (islong>0)&from=&size=: {shockings}: review sources. */
    public synchronized JsonObject searchSources(String name, int cat, int from, int size) {
        String k = name == null ? "" : name.toLowerCase();
        return obj("shockings", page(where("sources", m -> (s(m, "n") + " " + s(m, "desc")).toLowerCase().contains(k)
                && (cat == 2 ? l(m, "islong") == 0 : cat != 3 || l(m, "islong") > 0)), from, size).deepCopy());
    }

    /** GET /v1/lyrec/tags: {firstTag: [secondTags]} from the sources' "tags". */
    public synchronized JsonObject tags() {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (JsonObject m : all("sources")) {
            JsonArray t = m.has("tags") ? m.getAsJsonArray("tags") : new JsonArray();
            for (int i = 0; i < t.size(); i++) {
                Set<String> second = map.computeIfAbsent(t.get(0).getAsString(), x -> new LinkedHashSet<>());
                if (i > 0) {
                    second.add(t.get(i).getAsString());
                }
            }
        }
        JsonObject o = new JsonObject();
        map.forEach((first, second) -> {
            JsonArray a = new JsonArray();
            second.forEach(a::add);
            o.add(first, a);
        });
        return o;
    }

    /** GET /v1/lyrec/taggedfiles?t0=&t1=&t2=&t=&page=&size=: {data, total}: sources carrying every given tag. */
    public synchronized JsonObject taggedSources(String[] tags, int pageIndex, int size) {
        List<JsonObject> list = where("sources", m -> {
            for (String tag : tags) {
                JsonArray t = m.has("tags") ? m.getAsJsonArray("tags") : new JsonArray();
                if (tag != null && !tag.isEmpty() && !t.contains(new JsonPrimitive(tag))) {
                    return false;
                }
            }
            return true;
        });
        return obj("data", page(list, pageIndex * size, size).deepCopy(), "total", list.size());
    }

    /** GET /v8/recommend/fastrec?offset=: page {offset} of 10 sources: {files, hasMore, date}. */
    public synchronized JsonObject fastSources(int pageIndex) {
        return obj("files", page(all("sources"), pageIndex * 10, 10).deepCopy(), "hasMore",
                (pageIndex + 1) * 10 < arr("sources").size(), "date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    // ---- chat (IM) ----

    private String imUser(String token) {
        JsonObject t = find("imTokens", "token", token);
        if (t == null) {
            throw new ApiError(401, 401, "bad IM token");
        }
        return s(t, "uid");
    }

    /** GET /v1/im/signin: {token}, a fresh IM token for the caller. */
    public synchronized JsonObject imSignIn(String caller) {
        need(caller);
        String token = UUID.randomUUID().toString();
        arr("imTokens").add(obj("token", token, "uid", caller));
        return obj("token", token);
    }

    /** GET /v1/im/signout: drops the token. */
    public synchronized void imSignOut(String token) {
        arr("imTokens").remove(find("imTokens", "token", token));
    }

    /** POST /v1/im/sendmsg/{to} (sendgmsg/{group}): keeps the posted body for the receiver. */
    public synchronized JsonObject imSend(String token, String to, boolean group, String body) {
        String from = imUser(token);
        lastMessageId = Math.max(lastMessageId + 1, System.currentTimeMillis());
        arr("messages").add(obj("id", String.valueOf(lastMessageId), "from", from, "to", to, "grp", group,
                "tm", System.currentTimeMillis(), "body", body));
        notifyAll();
        return obj("id", String.valueOf(lastMessageId));
    }

    /** GET /v1/im/longpoll|getmsg/{lastid}: {err, last, msgs: [{id, from, tm, body}]} after lastid; waits up to waitMs. */
    public synchronized JsonObject imPoll(String token, long last, long waitMs) throws InterruptedException {
        String uid = imUser(token);
        long end = System.currentTimeMillis() + waitMs;
        Predicate<JsonObject> mineAfter = m -> eq(uid, s(m, "to")) && !"true".equals(s(m, "grp")) && l(m, "id") > last;
        List<JsonObject> mine = where("messages", mineAfter);
        while (mine.isEmpty() && !closed && end > System.currentTimeMillis()) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            mine = where("messages", mineAfter);
        }
        JsonArray msgs = new JsonArray();
        mine.forEach(m -> msgs.add(obj("id", s(m, "id"), "from", s(m, "from"), "tm", l(m, "tm"), "body", s(m, "body"))));
        long max = mine.stream().mapToLong(m -> l(m, "id")).max().orElse(last);
        return obj("err", 0, "last", String.valueOf(max), "msgs", msgs);
    }

    // ---- uploads ----

    /** GET /v3/upload/check?fsize=&key=&t=(1 avatar, 2 file, 3 thumb)&p=1[&fid=]: a stored key's url, else a token. */
    public synchronized JsonObject uploadCheck(String caller, String key, int t, long fid) {
        long expires = System.currentTimeMillis() + MONTH_MS;
        JsonObject f = find("files", "key", key);
        if (f != null) {
            return obj("url", s(f, "url"), "imgu", s(f, "imgu"), "ep@", expires, "p", 1, "fid", l(f, "fid"));
        }
        long id = t == 3 ? fid : Math.max(nextId("files", "fid", 1), nextId("tokens", "fid", 1));
        String policy = obj("scope", "kuaiya:" + key, "deadline", expires / 1000).toString();
        String token = "standin:" + md5(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)) + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        arr("tokens").add(obj("token", token, "key", key, "t", t, "fid", id, "uid", caller));
        return obj("token", token, "p", 1, "fid", id, "ep@", expires);
    }

    /** POST / (the upload host; multipart token, key, file): {key, hash, u, ep@}. A thumb (t 3) becomes its file's imgu. */
    public synchronized JsonObject upload(String token, String key, byte[] data, String type) {
        JsonObject tk = find("tokens", "token", token);
        if (tk == null) {
            throw new ApiError(401, 401, "invalid upload token");
        }
        String k = key != null && !key.isEmpty() ? key : s(tk, "key") != null ? s(tk, "key") : md5(data);
        arr("files").remove(find("files", "key", k));
        // an avatar's address is signed, as the app's thumbnail address expects: http://host/key?e=...
        String url = l(tk, "t") == 1 ? base + "/" + k + "?e=" + (System.currentTimeMillis() + MONTH_MS) / 1000
                : base + "/files/" + k;
        arr("files").add(obj("key", k, "url", url, "size", data.length, "type", type, "t", l(tk, "t"),
                "fid", l(tk, "fid"), "uid", s(tk, "uid"), "hash", md5(data)));
        blobs.put(k, data);
        if (l(tk, "t") == 3) {
            where("files", f -> l(f, "fid") == l(tk, "fid") && l(f, "t") != 3)
                    .forEach(f -> f.addProperty("imgu", base + "/files/" + k));
        }
        return obj("key", k, "hash", md5(data), "u", url, "ep@", System.currentTimeMillis() + MONTH_MS);
    }

    /** The type of an uploaded file. */
    public synchronized String fileType(String key) {
        return s(find("files", "key", key), "type");
    }

    // ---- usage log, update ----

    /** The usage log (/v3/action, /user/runLog/json, share reports): keeps what was posted. */
    public synchronized void log(String caller, String method, String path, String query, String body) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (Exception e) {
            parsed = new JsonPrimitive(body);
        }
        arr("logs").add(obj("path", path, "method", method, "query", query, "uid", caller,
                "tm", System.currentTimeMillis(), "body", parsed));
    }

    /** GET /update/version.xml: the data file's "update" object (VERNAME, VERCODE, URL, DESC, ...) as the update XML. */
    public synchronized String updateXml() {
        if (!db.has("update") || !db.get("update").isJsonObject()) {
            throw new ApiError(404, 404, "no update");
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<UPDATE>\n");
        db.getAsJsonObject("update").entrySet().forEach(e -> b.append("<").append(e.getKey()).append(">")
                .append(html(e.getValue().getAsString())).append("</").append(e.getKey()).append(">\n"));
        return b.append("</UPDATE>\n").toString();
    }
}
