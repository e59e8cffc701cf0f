// Stand-in for the app's forecast/community server: the state it keeps while it runs (users,
// terminals, favourites, custom spots, posts, comments, likes, follows, blocks, notifications,
// receipts) and the JSON shapes the app's parsers read.
package standin.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    /** A refused call; answered as {"status":"error","msg":...}. */
    static final class Fail extends RuntimeException {
        Fail(String msg) { super(msg); }
    }

    interface Call {
        Object run(Map<String, String> p) throws Exception;
    }

    static final class User {
        int id;
        String pass, email, login, name, password, fbPass, image = "";
        boolean anon = true, deleted, loggedIn;
        final Map<String, Object> settings = Json.obj("radius_unit", "km", "temp_unit", "c", "wind_unit", "kn",
                "wave_unit", "me", "notify_days", "1|2|3|4|5|6|0", "cicles", "c00|c06|c12|c18",
                "notifications", "off", "push_notifications", "on");
        final List<Integer> favs = new ArrayList<>();
        final Map<Integer, String> alerts = new LinkedHashMap<>();
        final List<Integer> customs = new ArrayList<>();
        final List<Map<String, Object>> receipts = new ArrayList<>();
        final Set<Integer> following = new HashSet<>(), blocked = new HashSet<>(), rejected = new HashSet<>();
        long proUntil;
    }

    static final class Post {
        int id, user, spot;
        long published, session;
        String msg, activity;
        boolean open;
        List<Object> photos = new ArrayList<>(), video = new ArrayList<>();
        final Set<Integer> likes = new HashSet<>(), reports = new HashSet<>();
    }

    static final class Comment { int id, post, user; long date; String text; }

    static final class Notif { int id, to, from, type, action, post; String msg; long date; boolean read; }

    final World world;
    final Map<String, Call> calls = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> terminals = new HashMap<>();
    final Map<Integer, World.Spot> customSpots = new HashMap<>();
    /** Custom spot id → {order, force_not_waves, force_not_tide}. */
    final Map<Integer, int[]> customInfo = new HashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    final List<Notif> notifs = new ArrayList<>();
    /** Featured news for every member (to is 0). */
    final List<Notif> news = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    Store(World world) {
        this.world = world;
        SpotCalls.register(this);
        UserCalls.register(this);
        CommunityCalls.register(this);
        CommunityCalls.seed(this);
    }

    /** The answer to controller/action, or null when there is no such call. */
    Object answer(String call, Map<String, String> p) throws Exception {
        Call c = calls.get(call);
        if (c == null) return null;
        try {
            return c.run(p);
        } catch (Fail f) {
            return Json.obj("status", "error", "msg", f.getMessage());
        }
    }

    int id() { return nextId++; }

    static long now() { return System.currentTimeMillis() / 1000; }

    String token() {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 16; k++) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    User newUser() {
        User u = new User();
        u.id = id();
        u.pass = token();
        users.put(u.id, u);
        return u;
    }

    // ------------------------------------------------------------------ params

    static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null) throw new Fail("Missing " + k + ".");
        return v;
    }

    static int i(Map<String, String> p, String k) {
        try {
            return (int) Double.parseDouble(s(p, k).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Bad " + k + ".");
        }
    }

    static double d(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(s(p, k).trim());
        } catch (NumberFormatException e) {
            throw new Fail("Bad " + k + ".");
        }
    }

    static List<Integer> ids(String list) {
        List<Integer> out = new ArrayList<>();
        for (String v : list.split("\\|")) if (v.trim().matches("-?\\d+")) out.add(Integer.parseInt(v.trim()));
        return out;
    }

    /** The user named by idKey whose token is pass; anything else is refused. */
    User auth(Map<String, String> p, String idKey) {
        User u = users.get(p.get(idKey) == null ? null : i(p, idKey));
        if (u == null || u.deleted || !u.pass.equals(p.get("pass"))) throw new Fail("Wrong user or password.");
        return u;
    }

    User user(Map<String, String> p, String k) {
        User u = users.get(i(p, k));
        if (u == null || u.deleted) throw new Fail("Can't find user.");
        return u;
    }

    World.Spot spot(int id) {
        World.Spot s = world.spots.containsKey(id) ? world.spots.get(id) : customSpots.get(id);
        if (s == null) throw new Fail("Unknown spot.");
        return s;
    }

    static Map<String, Object> ok() { return Json.obj("status", "success"); }

    /** {"count": total, "items": the 0-based page of items_per_page}. */
    static Map<String, Object> page(List<?> all, Map<String, String> p, int size) {
        int per = p.containsKey("items_per_page") ? Math.max(1, i(p, "items_per_page")) : size;
        int from = Math.min(all.size(), (p.containsKey("page") ? Math.max(0, i(p, "page")) : 0) * per);
        return Json.obj("count", all.size(), "items", new ArrayList<>(all.subList(from, Math.min(all.size(), from + per))));
    }

    // ------------------------------------------------------------------ shapes

    int favUsers(int spot) {
        int n = 0;
        for (User u : users.values()) if (!u.deleted && u.favs.contains(spot)) n++;
        return n;
    }

    int spotPosts(int spot) {
        int n = 0;
        for (Post post : posts.values()) if (post.spot == spot) n++;
        return n;
    }

    List<World.Webcam> webcams(int spot) {
        List<World.Webcam> out = new ArrayList<>();
        for (World.Webcam w : world.webcams.values()) if (w.spot == spot) out.add(w);
        return out;
    }

    /** SPOT_L, with a marker per coming day: ww/wa/wi/nu and a level from the day's peak. */
    Map<String, Object> spotL(World.Spot s) {
        Map<String, Object> m = Json.obj("id", s.id, "name", s.name, "lat", s.lat, "lon", s.lon,
                "region_id", s.sub == null ? 0 : s.sub.region.id, "sub_region_id", s.sub == null ? 0 : s.sub.id,
                "region_name", s.sub == null ? "" : s.sub.region.name, "sub_region_name", s.sub == null ? "" : s.sub.name,
                "country_code", s.country(), "fav_users", favUsers(s.id), "timezone_id", s.tz.getId(),
                "tide_enabled", s.station != null, "posts", spotPosts(s.id), "webcams", webcams(s.id).size());
        List<Object> markers = new ArrayList<>();
        long start = World.forecastStart(s.tz, now());
        for (int day = 0; day < 5; day++) {
            double wind = 0, waves = 0;
            for (int k = 0; k < 8; k++) {
                Map<String, Object> c = world.condition(s, start + (day * 8 + k) * 3 * 3600L);
                wind = Math.max(wind, Json.num(c.get("Wind")));
                waves = Math.max(waves, Json.num(c.get("WaveHeight")));
            }
            int wl = wind >= 13 ? 3 : wind >= 10 ? 2 : wind >= 8 ? 1 : 0, vl = waves >= 2.5 ? 3 : waves >= 2 ? 2 : waves >= 1.5 ? 1 : 0;
            String type = wl > 0 && vl > 0 ? "ww" : wl > 0 ? "wi" : vl > 0 ? "wa" : "nu";
            markers.add(Json.obj("day", java.time.Instant.ofEpochSecond(start + day * 86400L).atZone(s.tz).format(World.DAY),
                    "level", String.format("%s%02d", type, Math.max(wl, vl))));
        }
        m.put("new_markers_date", markers);
        return m;
    }

    /** SU as seen by the viewer (null: nobody). */
    Map<String, Object> su(User u, User viewer) {
        int followers = 0;
        for (User o : users.values()) if (!o.deleted && o.following.contains(u.id)) followers++;
        return Json.obj("user_id", u.id, "user_name", u.name == null ? "Anonymous" : u.name,
                "user_login", u.login == null ? "user" + u.id : u.login, "user_following", u.following.size(),
                "user_followers", followers, "following", viewer != null && viewer.following.contains(u.id),
                "profile_image", u.image, "is_admin", false);
    }

    Map<String, Object> comment(Comment c, User viewer) {
        return Json.obj("comment_id", c.id, "user", su(users.get(c.user), viewer), "date", c.date, "comment", c.text);
    }

    /** The conditions of the post's local session day, as a forecast (FC). */
    Map<String, Object> sessionForecast(Post post) {
        World.Spot s = spot(post.spot);
        long instant = java.time.LocalDateTime.ofEpochSecond(post.session, 0, java.time.ZoneOffset.UTC).atZone(s.tz).toEpochSecond();
        long dayStart = java.time.Instant.ofEpochSecond(instant).atZone(s.tz).toLocalDate().atStartOfDay(s.tz).toEpochSecond();
        return world.forecast(s, dayStart, 8);
    }

    Map<String, Object> post(Post post, User viewer) {
        List<Object> last = new ArrayList<>();
        for (Comment c : comments.values()) if (c.post == post.id) last.add(comment(c, viewer));
        int count = last.size();
        List<Object> images = new ArrayList<>();
        for (Object ph : post.photos) images.add(((Map<?, ?>) ph).get("filename"));
        World.Spot s = spot(post.spot);
        long instant = java.time.LocalDateTime.ofEpochSecond(post.session, 0, java.time.ZoneOffset.UTC).atZone(s.tz).toEpochSecond();
        Map<String, Object> m = Json.obj("post_id", post.id, "publication_date", post.published, "post_msg", post.msg,
                "spot", spotL(s), "session_date", post.session, "images", images, "public", post.open, "banned", false,
                "media", Json.obj("photos", post.photos, "video", post.video), "total_comments", count,
                "likes", post.likes.size(), "user", su(users.get(post.user), viewer),
                "user_likes_it", viewer != null && post.likes.contains(viewer.id), "thumb", 0,
                "type", post.photos.isEmpty() && !post.video.isEmpty() ? 1 : 0,
                "wind_type", world.condition(s, instant).get("wind_type"), "fb_app_link", "https://forecast-site.example/community?post=" + post.id,
                "conditions", sessionForecast(post), "has_forecast", true,
                "comments", last.subList(Math.max(0, count - 3), count));
        if (post.activity != null) m.put("activity", post.activity);
        if (s.station != null) {
            // The tides of the session's day and the next (the next tides may fall on it), for the session's tide view.
            java.time.LocalDate day = java.time.LocalDateTime.ofEpochSecond(post.session, 0, java.time.ZoneOffset.UTC).toLocalDate();
            m.put("tide_calendar", Json.obj("calendar", Json.obj("session", Json.obj("days", Json.obj(
                    day.format(World.DAY), world.tideDay(s, day), day.plusDays(1).format(World.DAY), world.tideDay(s, day.plusDays(1))))),
                    "buoy", Json.obj("name", s.station.name, "distance", World.r1(World.km(s.lat, s.lon, s.station.lat, s.station.lon)))));
        }
        return m;
    }

    Map<String, Object> notif(Notif n, User viewer) {
        return Json.obj("id", n.id, "type", n.type, "action", n.action, "sender", su(users.get(n.from), viewer),
                "date", n.date, "read", n.read, "msg", n.msg, "args", n.post == 0 ? null : Json.obj("post_id", n.post));
    }

    void notify(User to, User from, int type, int action, int post, String msg) {
        if (to.id == from.id) return;
        Notif n = new Notif();
        n.id = id(); n.to = to.id; n.from = from.id; n.type = type; n.action = action; n.post = post;
        n.msg = msg; n.date = now();
        notifs.add(n);
    }

    Map<String, Object> settings(User u) { return new LinkedHashMap<>(u.settings); }
}
