// Stand-in for the catalogue server, for tests and local runs: the api/v1 routes the app calls and the state
// behind them (users, tokens, devices, one-time codes, favourites, watch history, comments). Callers hold its lock.
package stubs;

import static stubs.Catalog.obj;
import static stubs.Catalog.str;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import stubs.StubServer.Reply;

final class Api {
    static final int MAX_DEVICES = 3;
    private static final Pattern BY_ID = Pattern.compile("catalog/(posts/by-category|posts/by-genre|posts|actors)/(\\d+)/(movies/)?");
    private static final Reply UNAUTHORIZED = error(401, "token_not_valid", "token not valid");

    static final class User {
        final int id;
        String username, email, mobile, name;
        byte[] pass;
        final Map<String, List<JsonObject>> lists = Map.of("devices", new ArrayList<>(), "favorites", new ArrayList<>(), "history", new ArrayList<>());

        User(int id) {
            this.id = id;
        }
    }

    record Session(User user, String deviceId) {}

    /** A sign-in refused for the device limit, under the name typed: it may list and remove devices. */
    record Pending(User user, String deviceId, String deviceName, long at) {}

    final Catalog cat;
    int versionCode;
    boolean forceUpdate;
    final List<User> users = new ArrayList<>();
    final List<JsonObject> comments = new ArrayList<>();
    final Map<String, Session> access = new HashMap<>(), refresh = new HashMap<>();
    final Map<String, String> otp = new HashMap<>(), lastOtp = new HashMap<>();
    final Map<String, Pending> pending = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    Api(Catalog cat, int versionCode, boolean forceUpdate) {
        this.cat = cat;
        this.versionCode = versionCode;
        this.forceUpdate = forceUpdate;
        for (JsonElement e : cat.data.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "username"), str(o, "email"), str(o, "mobile"), str(o, "password"));
            u.name = str(o, "name");
            if (o.has("devices")) for (JsonElement d : o.getAsJsonArray("devices")) admit(u, d.getAsJsonArray().get(0).getAsString(), d.getAsJsonArray().get(1).getAsString());
        }
        access.clear();
        refresh.clear();
        for (JsonElement e : cat.data.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            comment(find(str(o, "user")), o.get("post").getAsInt(), str(o, "content"), str(o, "date"));
        }
    }

    static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int code, String kind, String message) {
        return json(code, obj("status", "error", "code", kind, "message", message));
    }

    private static Reply notFound(String what) {
        return error(404, "not_found", what);
    }

    Reply route(String method, String path, Map<String, String> q, JsonObject b, String authorization) {
        Session s = authorization != null && authorization.startsWith("Bearer ") ? access.get(authorization.substring(7).trim()) : null;
        User u = s == null ? null : s.user();
        if (u == null && (path.matches("auth/(me|vip-status)/|interactions/(favorites|history)/") || method.equals("POST") && path.equals("interactions/comments/")))
            return UNAUTHORIZED;
        switch (method + " " + path) {
            case "POST auth/token/": return login(b);
            case "POST auth/token/refresh/": return refresh(b);
            case "POST auth/register/": return register(b);
            case "POST auth/otp/send/": return sendOtp(str(b, "mobile"));
            case "POST auth/otp/verify/": return verifyOtp(b);
            case "GET auth/me/": return json(200, obj("id", u.id, "username", u.username, "display_name", u.name,
                    "email", u.email, "mobile", u.mobile, "active_device_count", u.lists.get("devices").size()));
            // Billing stand-in: nobody is VIP, whatever is asked.
            case "GET auth/vip-status/": return json(200, obj("is_vip", false, "days_remaining", 0));
            case "GET auth/devices/": return devices(u, q.get("mobile"));
            case "POST auth/devices/remove/": return removeDevice(s, b);
            case "GET catalog/app-config/": return appConfig(q.get("platform"));
            case "GET catalog/home-layout/": return json(200, obj("sections", cat.data.get("home")));
            case "GET catalog/categories/": return categories(q);
            case "GET catalog/genres/": {
                JsonArray a = new JsonArray();
                cat.genres.values().stream().limit(intParam(q, "per_page", 100)).forEach(g -> a.add(cat.genre(g)));
                return json(200, a);
            }
            case "GET catalog/posts/recent/": return page(cat.recent(recentFilter(q)), q, u);
            case "GET catalog/posts/most-viewed/": return page(cat.mostViewed(), q, u);
            case "GET catalog/actors/batch/": return actorsBatch(q.get("ids"));
            case "GET interactions/comments/": return comments(q.get("media_id"));
            case "POST interactions/comments/": return addComment(u, b);
            case "GET interactions/favorites/": return json(200, items(u, "favorites"));
            case "POST interactions/favorites/": return addFavorite(u, intField(b, "media_id"));
            case "DELETE interactions/favorites/": return removeFavorite(u, q.get("media_id"));
            case "GET interactions/history/": return json(200, items(u, "history"));
            case "POST interactions/history/": return addHistory(u, b);
            default: break;
        }
        Matcher m = BY_ID.matcher(path);
        if (!method.equals("GET") || !m.matches() || m.group(1).equals("actors") != (m.group(3) != null))
            return error(404, "not_found", "no route for " + method + " " + path);
        int id = Integer.parseInt(m.group(2));
        switch (m.group(1)) {
            case "posts":
                if (!cat.posts.containsKey(id)) return notFound("post");
                cat.views.merge(id, 1, Integer::sum);
                return json(200, withProgress(cat.movie(cat.posts.get(id)), u));
            case "posts/by-category":
                return cat.cats.containsKey(id) ? page(cat.recent(p -> cat.inCategory(p, id)), q, u) : notFound("category");
            case "posts/by-genre":
                return cat.genres.containsKey(id) ? page(cat.recent(p -> Catalog.has(p, "genres", id)), q, u) : notFound("genre");
            default:
                return cat.people.containsKey(id) ? page(cat.recent(p -> Catalog.has(p, "actors", id) || Catalog.has(p, "directors", id)), q, u)
                        : notFound("actor");
        }
    }

    // ---- catalogue ----

    private static Predicate<JsonObject> recentFilter(Map<String, String> q) {
        Predicate<JsonObject> f = p -> q.get("type") == null || q.get("type").equals(str(p, "type"));
        if (q.containsKey("year")) f = f.and(p -> String.valueOf(intParam(q, "year", -1)).equals(str(p, "year")));
        if (q.containsKey("country")) f = f.and(p -> Catalog.has(p, "countries", intParam(q, "country", -1)));
        if (q.containsKey("director")) f = f.and(p -> Catalog.has(p, "directors", intParam(q, "director", -1)));
        return f;
    }

    private Reply page(List<JsonObject> posts, Map<String, String> q, User u) {
        JsonArray a = new JsonArray();
        posts.stream().skip(Math.max(0, intParam(q, "offset", 0))).limit(Math.max(1, Math.min(100, intParam(q, "count", 20))))
                .forEach(p -> a.add(withProgress(cat.movie(p), u)));
        return json(200, a);
    }

    private Reply categories(Map<String, String> q) {
        if (!q.containsKey("parent")) return error(400, "bad_request", "parent is required");
        int parent = intParam(q, "parent", 0);
        boolean homeOnly = intParam(q, "home", 0) == 1;
        JsonArray a = new JsonArray();
        cat.cats.values().stream().filter(c -> c.get("parent").getAsInt() == parent && (!homeOnly || c.get("home").getAsBoolean()))
                .limit(intParam(q, "per_page", 50)).forEach(c -> a.add(cat.category(c)));
        return json(200, a);
    }

    private Reply actorsBatch(String ids) {
        if (ids == null || ids.isBlank()) return error(400, "bad_request", "ids is required");
        JsonArray a = new JsonArray();
        for (String id : ids.split(",")) if (id.trim().matches("\\d{1,9}") && cat.people.containsKey(Integer.parseInt(id.trim())))
            a.add(cat.person(cat.people.get(Integer.parseInt(id.trim()))));
        return json(200, a);
    }

    private Reply appConfig(String platform) {
        if (!"tv".equals(platform)) return error(400, "bad_request", "unknown platform");
        String url = cat.base + "download/hamdeltv-" + versionCode + ".apk";
        return json(200, obj("version_code", versionCode, "version_name", "1.0." + versionCode, "force_update", forceUpdate,
                "download_url", url, "download_link", url, "message", "نسخه‌ی " + versionCode + " آماده است"));
    }

    /** Adds the user's latest saved position for the post. */
    private JsonObject withProgress(JsonObject movie, User u) {
        if (u != null) u.lists.get("history").stream().filter(e -> e.get("media_id").equals(movie.get("id"))).findFirst()
                .ifPresent(e -> movie.add("user_progress", obj("position", e.get("progress"), "duration", e.get("duration"))));
        return movie;
    }

    // ---- accounts ----

    User find(String name) {
        for (User u : users) if (name != null && (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email) || name.equals(u.mobile))) return u;
        return null;
    }

    private User newUser(String username, String email, String mobile, String password) {
        User u = new User(nextId++);
        u.username = u.name = username;
        u.email = email;
        u.mobile = mobile;
        u.pass = password == null ? null : hash(u.id + ":" + password);
        users.add(u);
        return u;
    }

    private static byte[] hash(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject device(User u, String deviceId) {
        return u.lists.get("devices").stream().filter(d -> d.get("device_id").getAsString().equals(deviceId)).findFirst().orElse(null);
    }

    /** Registers the device (at most MAX_DEVICES): {access, refresh}, or null at the limit. */
    private String[] admit(User u, String deviceId, String deviceName) {
        JsonObject d = device(u, deviceId);
        if (d == null && u.lists.get("devices").size() >= MAX_DEVICES) return null;
        if (d == null) u.lists.get("devices").add(d = obj("id", nextId++, "device_id", deviceId, "device_name", deviceName, "device_type", "tv"));
        d.addProperty("updated_at", Instant.now().toString());
        return tokens(new Session(u, deviceId));
    }

    private String[] tokens(Session s) {
        byte[] b = new byte[36];
        random.nextBytes(b);
        String[] t = {"a" + HexFormat.of().formatHex(b, 0, 18), "r" + HexFormat.of().formatHex(b, 18, 36)};
        access.put(t[0], s);
        refresh.put(t[1], s);
        return t;
    }

    private Reply signIn(User u, String typedName, JsonObject b) {
        String deviceId = str(b, "device_id"), deviceName = str(b, "device_name");
        if (deviceId == null || deviceId.isBlank()) deviceId = deviceName != null ? deviceName : "unknown-device";
        String[] t = admit(u, deviceId, deviceName);
        if (t == null) {
            pending.put(typedName.toLowerCase(Locale.ROOT), new Pending(u, deviceId, deviceName, System.currentTimeMillis()));
            return error(403, "device_limit", "حداکثر " + MAX_DEVICES + " دستگاه مجاز است؛ یک دستگاه را حذف کنید");
        }
        return json(200, obj("token", t[0], "refresh", t[1], "user_display_name", u.name, "user_nicename", u.username, "user_email", u.email));
    }

    private Reply login(JsonObject b) {
        String name = str(b, "username"), pass = str(b, "password");
        User u = find(name);
        if (u == null || u.pass == null || pass == null || !Arrays.equals(u.pass, hash(u.id + ":" + pass)))
            return error(401, "invalid_credentials", "نام کاربری یا رمز عبور اشتباه است");
        return signIn(u, name, b);
    }

    /** Rotates both tokens; the old access token stops working. */
    private Reply refresh(JsonObject b) {
        Session s = str(b, "refresh") == null ? null : refresh.remove(str(b, "refresh"));
        if (s == null) return UNAUTHORIZED;
        access.values().removeIf(s::equals);
        String[] t = tokens(s);
        return json(200, obj("access", t[0], "refresh", t[1]));
    }

    private Reply register(JsonObject b) {
        String name = str(b, "username"), email = str(b, "email"), pass = str(b, "password");
        if (name == null || email == null || pass == null || name.isBlank() || email.isBlank() || pass.isBlank())
            return error(400, "missing_fields", "همه‌ی موارد لازم است");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "invalid_email", "ایمیل معتبر نیست");
        if (find(name) != null || find(email) != null) return error(400, "user_exists", "این نام کاربری یا ایمیل قبلاً ثبت شده است");
        newUser(name, email, null, pass);
        return json(200, obj("status", "success", "message", "ثبت‌نام انجام شد"));
    }

    /** The SMS gateway is outside: the code goes to System.out and StubServer.lastOtp. */
    private Reply sendOtp(String mobile) {
        if (mobile == null || !mobile.matches("09\\d{9}")) return error(400, "invalid_mobile", "شماره موبایل معتبر نیست");
        String code = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        otp.put(mobile, code);
        lastOtp.put(mobile, code);
        System.out.println("[stub] OTP code for " + mobile + ": " + code);
        return json(200, obj("status", "success", "message", "کد ارسال شد", "mobile", mobile));
    }

    /** A right code signs in (creating the user on first use) and is used up. */
    private Reply verifyOtp(JsonObject b) {
        String mobile = str(b, "mobile"), code = str(b, "code");
        if (mobile == null || code == null || !code.equals(otp.get(mobile))) return error(400, "invalid_code", "wrong or used code");
        otp.remove(mobile);
        User u = find(mobile);
        return signIn(u != null ? u : newUser(mobile, null, mobile, null), mobile, b);
    }

    private Pending pendingFor(String typedName) {
        Pending p = typedName == null ? null : pending.get(typedName.toLowerCase(Locale.ROOT));
        return p != null && System.currentTimeMillis() - p.at() < 600_000 ? p : null;
    }

    /** By token, or by the name typed at a refused sign-in (the login path sends it as "mobile"). */
    private Reply devices(User u, String typedName) {
        Pending p = pendingFor(typedName);
        if (p != null) u = p.user();
        if (u == null) return UNAUTHORIZED;
        JsonArray a = new JsonArray();
        u.lists.get("devices").forEach(a::add);
        return json(200, a);
    }

    /** By token; or after a refused sign-in (username/mobile in the body) also signs the refused device in (access,
     *  refresh). A removed device's tokens die. */
    private Reply removeDevice(Session s, JsonObject b) {
        String typed = str(b, "username") != null ? str(b, "username") : str(b, "mobile"), deviceId = str(b, "device_id");
        Pending p = s == null ? pendingFor(typed) : null;
        User u = s != null ? s.user() : p != null ? p.user() : null;
        if (u == null) return UNAUTHORIZED;
        JsonObject d = deviceId == null ? null : device(u, deviceId);
        if (d == null) return notFound("device");
        u.lists.get("devices").remove(d);
        Session gone = new Session(u, deviceId);
        access.values().removeIf(gone::equals);
        refresh.values().removeIf(gone::equals);
        JsonObject o = obj("status", "success", "message", "دستگاه حذف شد");
        if (p != null) {
            pending.remove(typed.toLowerCase(Locale.ROOT));
            String[] t = admit(u, p.deviceId(), p.deviceName());
            o = obj("status", "success", "message", "دستگاه حذف شد", "access", t[0], "refresh", t[1], "auto_login", true, "user", obj("username", u.username));
        }
        o.addProperty("count", u.lists.get("devices").size());
        return json(200, o);
    }

    // ---- interactions ----

    private JsonObject comment(User u, int postId, String content, String date) {
        JsonObject c = obj("id", nextId++, "post_id", postId, "author_name", u.name, "content", content,
                "avatar_url", cat.base + "img/avatar/" + u.id + ".png", "created_at", date != null ? date : Instant.now().toString(), "user_id", u.id);
        comments.add(c);
        return c;
    }

    /** Newest first. */
    private Reply comments(String mediaId) {
        if (mediaId == null || !mediaId.matches("\\d{1,9}")) return error(400, "bad_request", "media_id is required");
        JsonArray a = new JsonArray();
        for (int i = comments.size() - 1; i >= 0; i--) if (comments.get(i).get("post_id").getAsString().equals(mediaId)) a.add(comments.get(i));
        return json(200, a);
    }

    private Reply addComment(User u, JsonObject b) {
        int postId = intField(b, "post_id");
        String content = str(b, "content");
        if (content == null || content.isBlank()) return error(400, "empty_content", "empty comment");
        return cat.posts.containsKey(postId) ? json(201, comment(u, postId, content.trim(), null)) : notFound("post");
    }

    /** Favourites or history, newest first, each with its post as "media". */
    private JsonArray items(User u, String kind) {
        JsonArray a = new JsonArray();
        for (JsonObject e : u.lists.get(kind)) {
            JsonObject movie = withProgress(cat.movie(cat.posts.get(e.get("media_id").getAsInt())), u);
            if (kind.equals("favorites")) {
                a.add(obj("id", e.get("id"), "media", movie, "created_at", e.get("created_at")));
                continue;
            }
            String key = str(e, "unique_key");
            a.add(obj("id", e.get("id"), "key", key != null ? key : e.get("media_id").getAsString(), "progress", e.get("progress"),
                    "duration", e.get("duration"), "media", movie, "poster", str(movie, "poster"), "unique_key", key, "updated_at", e.get("updated_at")));
        }
        return a;
    }

    private Reply addFavorite(User u, int mediaId) {
        if (!cat.posts.containsKey(mediaId)) return notFound("post");
        List<JsonObject> favs = u.lists.get("favorites");
        boolean existed = favs.removeIf(f -> f.get("media_id").getAsInt() == mediaId);
        favs.add(0, obj("id", nextId++, "media_id", mediaId, "created_at", Instant.now().toString()));
        return json(existed ? 200 : 201, items(u, "favorites").get(0));
    }

    private Reply removeFavorite(User u, String mediaId) {
        if (mediaId == null || !u.lists.get("favorites").removeIf(f -> f.get("media_id").getAsString().equals(mediaId))) return notFound("favourite");
        return json(200, obj("status", "success", "message", "از علاقه‌مندی‌ها حذف شد"));
    }

    /** Upserts by (media_id, unique_key) and moves the entry to the front; a new entry counts as a view. */
    private Reply addHistory(User u, JsonObject b) {
        // The player sends an episode's id as media_id: episode ids are series id * 1000 + season * 100 + number.
        int sent = intField(b, "media_id"), mediaId = cat.posts.containsKey(sent) ? sent : sent / 1000;
        if (!cat.posts.containsKey(mediaId)) return notFound("post");
        JsonElement episode = sent != mediaId ? new JsonPrimitive(sent) : b.get("episode_id");
        if (!b.has("progress") || !b.has("duration") || b.get("progress").getAsLong() < 0 || b.get("duration").getAsLong() < 0)
            return error(400, "bad_request", "progress and duration are required");
        String key = str(b, "unique_key");
        List<JsonObject> h = u.lists.get("history");
        JsonObject old = h.stream().filter(e -> e.get("media_id").getAsInt() == mediaId && Objects.equals(key, str(e, "unique_key"))).findFirst().orElse(null);
        if (old == null) cat.views.merge(mediaId, 1, Integer::sum);
        h.remove(old);
        h.add(0, obj("id", old != null ? old.get("id") : new JsonPrimitive(nextId++), "media_id", mediaId, "episode_id", episode,
                "progress", b.get("progress").getAsLong(), "duration", b.get("duration").getAsLong(), "unique_key", key,
                "updated_at", Instant.now().toString()));
        return json(200, items(u, "history").get(0));
    }

    // ---- helpers ----

    private static int intParam(Map<String, String> q, String k, int dflt) {
        String v = q.get(k);
        return v != null && v.trim().matches("-?\\d{1,9}") ? Integer.parseInt(v.trim()) : dflt;
    }

    private static int intField(JsonObject b, String k) {
        try {
            return b.get(k).getAsInt();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    JsonObject snapshot(String name) {
        User u = find(name);
        if (u == null) return null;
        JsonObject o = obj("id", u.id, "username", u.username, "email", u.email, "mobile", u.mobile, "comments", new JsonArray());
        u.lists.forEach((k, l) -> o.add(k, Catalog.GSON.toJsonTree(l)));
        comments.stream().filter(c -> c.get("user_id").getAsInt() == u.id).forEach(o.getAsJsonArray("comments")::add);
        return o.deepCopy();
    }
}
