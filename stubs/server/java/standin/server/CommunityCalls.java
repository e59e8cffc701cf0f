// Stand-in for the app's forecast/community server: the community calls (posts, comments, likes,
// follows, blocks, user lists and search, recommendations, notifications).
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class CommunityCalls {
    private CommunityCalls() {}

    /** Posts the viewer may see, newest first, that pass the test; 10 a page. */
    static Map<String, Object> feed(Store st, Map<String, String> p, Predicate<Store.Post> test) {
        Store.User v = st.auth(p, "user_id");
        List<Object> out = new ArrayList<>();
        List<Store.Post> all = new ArrayList<>(st.posts.values());
        all.sort(Comparator.comparingLong((Store.Post x) -> -x.published).thenComparingInt(x -> -x.id));
        for (Store.Post post : all) {
            Store.User owner = st.users.get(post.user);
            if (owner.deleted || v.blocked.contains(owner.id) || owner.blocked.contains(v.id)) continue;
            if ((post.open || post.user == v.id) && test.test(post)) out.add(post);
        }
        Map<String, Object> page = Store.page(out, p, 10);
        List<Object> items = new ArrayList<>();
        for (Object post : (List<?>) page.get("items")) items.add(st.post((Store.Post) post, v));
        page.put("items", items);
        return page;
    }

    /** Users as SU for the viewer, 25 a page. */
    static Map<String, Object> users(Store st, Map<String, String> p, Store.User v, List<Store.User> list) {
        list.removeIf(u -> u.deleted);
        Map<String, Object> page = Store.page(list, p, 25);
        List<Object> items = new ArrayList<>();
        for (Object u : (List<?>) page.get("items")) items.add(st.su((Store.User) u, v));
        page.put("items", items);
        return page;
    }

    static Store.Post ownPost(Store st, Map<String, String> p, Store.User v) {
        Store.Post post = post(st, p);
        if (post.user != v.id) throw new Store.Fail("Not your post.");
        return post;
    }

    static Store.Post post(Store st, Map<String, String> p) {
        Store.Post post = st.posts.get(Store.i(p, "post_id"));
        if (post == null) throw new Store.Fail("Can't find post.");
        return post;
    }

    /** Recommendations: registered users who share favourite spots, most shared first. */
    static List<Object> recommendations(Store st, Store.User v) {
        List<Object[]> found = new ArrayList<>();
        for (Store.User u : st.users.values()) {
            if (u.anon || u.deleted || u.id == v.id || v.following.contains(u.id) || v.rejected.contains(u.id)
                    || v.blocked.contains(u.id)) continue;
            List<Object> spots = new ArrayList<>();
            for (int s : u.favs) if (v.favs.contains(s)) spots.add(st.spot(s).name);
            if (!spots.isEmpty()) found.add(new Object[] {u, spots});
        }
        found.sort(Comparator.comparingInt(o -> -((List<?>) o[1]).size()));
        List<Object> out = new ArrayList<>();
        for (Object[] o : found) out.add(Json.obj("user", st.su((Store.User) o[0], v), "spots", o[1]));
        return out;
    }

    @SuppressWarnings("unchecked")
    static void media(Store.Post post, String json) {
        Map<String, Object> m = Json.parseObject(json);
        for (String kind : new String[] {"photos", "video"}) {
            List<Object> out = kind.equals("photos") ? post.photos : post.video;
            out.clear();
            for (Object o : (List<Object>) m.getOrDefault(kind, List.of())) {
                Map<String, Object> ph = (Map<String, Object>) o;
                Object name = ph.containsKey("filename") ? ph.get("filename") : ph.get("id");
                Object ratio = ph.containsKey("aspect_ratio") ? ph.get("aspect_ratio") : ph.getOrDefault("aspectRatio", 1.0);
                Object date = ph.containsKey("datetime") ? ph.get("datetime") : ph.getOrDefault("dateTime", post.session);
                out.add(Json.obj("filename", String.valueOf(name), "aspect_ratio", Json.num(ratio), "datetime", (long) Json.num(date)));
            }
        }
    }

    static void edit(Store st, Store.Post post, Map<String, String> p) {
        post.spot = st.spot(Store.i(p, "spot_id")).id;
        post.open = UserCalls.flag(p.getOrDefault("public", "1"));
        post.msg = p.getOrDefault("msg", "");
        post.activity = p.get("activity");
        post.session = p.containsKey("session_date") ? (long) Store.d(p, "session_date") : post.published;
    }

    /** The shipped members, their follows, posts, likes and comments, with the notifications they send. */
    @SuppressWarnings("unchecked")
    static void seed(Store st) {
        for (Object o : (List<Object>) st.world.community.getOrDefault("members", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            Store.User u = new Store.User();
            u.id = (int) Json.num(m.get("id"));
            u.pass = st.token();
            u.anon = false; u.loggedIn = true;
            u.email = (String) m.get("email"); u.password = (String) m.get("password");
            u.login = (String) m.get("login"); u.name = (String) m.get("name");
            for (Object f : (List<Object>) m.get("favs")) u.favs.add((int) Json.num(f));
            st.users.put(u.id, u);
        }
        for (Object o : (List<Object>) st.world.community.getOrDefault("members", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            Store.User u = st.users.get((int) Json.num(m.get("id")));
            for (Object f : (List<Object>) m.get("following")) {
                u.following.add((int) Json.num(f));
                st.notify(st.users.get((int) Json.num(f)), u, 3, 2, 0, u.name + " follows you");
            }
        }
        for (Object o : (List<Object>) st.world.community.getOrDefault("news", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            Store.Notif n = new Store.Notif();
            n.id = st.id(); n.from = (int) Json.num(m.get("member")); n.type = 4; n.post = (int) Json.num(m.getOrDefault("post", 0));
            n.action = n.post == 0 ? 0 : 1; n.msg = (String) m.get("msg");
            n.date = Store.now() - (long) (Json.num(m.get("hours_ago")) * 3600);
            st.news.add(n);
        }
        for (Object o : (List<Object>) st.world.community.getOrDefault("posts", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            Store.Post post = new Store.Post();
            post.id = (int) Json.num(m.get("id"));
            post.user = (int) Json.num(m.get("member"));
            post.spot = st.spot((int) Json.num(m.get("spot"))).id;
            post.published = Store.now() - (long) (Json.num(m.get("hours_ago")) * 3600);
            post.session = post.published - 7200;
            post.msg = (String) m.get("msg");
            post.open = true;
            media(post, Json.write(Json.obj("photos", m.getOrDefault("photos", List.of()))));
            st.posts.put(post.id, post);
            Store.User owner = st.users.get(post.user);
            for (Object l : (List<Object>) m.getOrDefault("likes", List.of())) {
                post.likes.add((int) Json.num(l));
                st.notify(owner, st.users.get((int) Json.num(l)), 1, 1, post.id, st.users.get((int) Json.num(l)).name + " likes your session");
            }
            for (Object c : (List<Object>) m.getOrDefault("comments", List.of())) {
                List<Object> pair = (List<Object>) c;
                Store.Comment cm = new Store.Comment();
                cm.id = st.id(); cm.post = post.id; cm.user = (int) Json.num(pair.get(0)); cm.text = (String) pair.get(1);
                cm.date = post.published + 600L * (st.comments.size() + 1);
                st.comments.put(cm.id, cm);
                st.notify(owner, st.users.get(cm.user), 2, 1, post.id, st.users.get(cm.user).name + " commented: " + cm.text);
            }
        }
    }

    static void register(Store st) {
        Map<String, Store.Call> c = st.calls;
        c.put("posts/getgeneralfeed", p -> feed(st, p, x -> true));
        c.put("posts/getfavoritesfeed", p -> {
            Store.User v = st.auth(p, "user_id");
            return feed(st, p, x -> v.favs.contains(x.spot));
        });
        c.put("posts/getnearbyfeed", p -> feed(st, p, x -> World.km(Store.d(p, "lat"), Store.d(p, "lon"),
                st.spot(x.spot).lat, st.spot(x.spot).lon) <= Store.d(p, "km")));
        c.put("posts/getfeedforspotlist", p -> feed(st, p, x -> Store.ids(Store.s(p, "spot_ids")).contains(x.spot)));
        c.put("posts/getcountryfeed", p -> feed(st, p, x -> st.spot(x.spot).country().equalsIgnoreCase(Store.s(p, "country_code"))));
        c.put("posts/getregionfeed", p -> feed(st, p, x -> st.spot(x.spot).sub != null
                && st.spot(x.spot).sub.region.id == Store.i(p, "region_id")));
        c.put("posts/getsubregionfeed", p -> feed(st, p, x -> st.spot(x.spot).sub != null
                && st.spot(x.spot).sub.id == Store.i(p, "sub_region_id")));
        c.put("users/getuserposts", p -> feed(st, p, x -> x.user == Store.i(p, "list_user_id")));
        c.put("posts/getpost", p -> feed(st, p, x -> x.id == Store.i(p, "post_id")));
        c.put("posts/getPostWeatherConditions", p -> Json.obj("conditions", st.sessionForecast(post(st, p))));

        c.put("users/postasync", p -> {
            Store.User v = st.auth(p, "user_id");
            Store.Post post = new Store.Post();
            post.id = st.id();
            post.user = v.id;
            post.published = Store.now();
            edit(st, post, p);
            media(post, p.getOrDefault("media", "{}"));
            st.posts.put(post.id, post);
            for (Store.User u : st.users.values())
                if (u.following.contains(v.id) || (u.favs.contains(post.spot) && !u.anon))
                    st.notify(u, v, 4, 1, post.id, st.su(v, u).get("user_name") + " shared a session at " + st.spot(post.spot).name);
            return st.post(post, v);
        });
        c.put("users/editpost", p -> {
            Store.User v = st.auth(p, "user_id");
            Store.Post post = ownPost(st, p, v);
            edit(st, post, p);
            return st.post(post, v);
        });
        c.put("users/deletepost", p -> {
            st.posts.remove(ownPost(st, p, st.auth(p, "user_id")).id);
            return Store.ok();
        });
        c.put("users/reportpost", p -> {
            post(st, p).reports.add(st.auth(p, "user_id").id);
            return Store.ok();
        });
        c.put("users/like", p -> {
            Store.User v = st.auth(p, "user_id");
            Store.Post post = post(st, p);
            if (post.likes.add(v.id)) st.notify(st.users.get(post.user), v, 1, 1, post.id, st.su(v, null).get("user_name") + " likes your session");
            return Store.ok();
        });
        c.put("users/unlike", p -> {
            post(st, p).likes.remove(st.auth(p, "user_id").id);
            return Store.ok();
        });

        c.put("posts/getcomments", p -> {
            Store.User v = st.auth(p, "user_id");
            int id = post(st, p).id;
            List<Object> list = new ArrayList<>();
            for (Store.Comment cm : st.comments.values())
                if (cm.post == id && !st.users.get(cm.user).deleted && !v.blocked.contains(cm.user)) list.add(cm);
            // Page 0 holds the newest comments; each page reads oldest first.
            java.util.Collections.reverse(list);
            Map<String, Object> page = Store.page(list, p, 10);
            List<Object> items = new ArrayList<>();
            for (Object cm : (List<?>) page.get("items")) items.add(0, st.comment((Store.Comment) cm, v));
            page.put("items", items);
            return page;
        });
        c.put("users/comment", p -> {
            Store.User v = st.auth(p, "user_id");
            Store.Post post = post(st, p);
            Store.Comment cm = new Store.Comment();
            cm.id = st.id(); cm.post = post.id; cm.user = v.id; cm.text = Store.s(p, "comment");
            cm.date = p.containsKey("date") ? (long) Store.d(p, "date") : Store.now();
            st.comments.put(cm.id, cm);
            st.notify(st.users.get(post.user), v, 2, 1, post.id, st.su(v, null).get("user_name") + " commented: " + cm.text);
            return st.comment(cm, v);
        });
        c.put("users/deletecomment", p -> {
            Store.User v = st.auth(p, "user_id");
            Store.Comment cm = st.comments.get(Store.i(p, "comment_id"));
            if (cm == null || (cm.user != v.id && st.posts.get(cm.post).user != v.id)) throw new Store.Fail("Can't delete comment.");
            st.comments.remove(cm.id);
            return Store.ok();
        });

        c.put("users/followuser", p -> {
            Store.User v = st.auth(p, "user_id"), u = st.user(p, "following_user_id");
            if (u.id != v.id && v.following.add(u.id)) st.notify(u, v, 3, 2, 0, st.su(v, null).get("user_name") + " follows you");
            return Store.ok();
        });
        c.put("users/unfollowuser", p -> {
            st.auth(p, "user_id").following.remove(Store.i(p, "following_user_id"));
            return Store.ok();
        });
        c.put("users/blockuser", p -> {
            Store.User v = st.auth(p, "user_id"), u = st.user(p, "block_user_id");
            if (u.id == v.id) throw new Store.Fail("Can't block yourself.");
            v.blocked.add(u.id);
            v.following.remove(u.id);
            u.following.remove(v.id);
            return Store.ok();
        });
        c.put("users/unblockuser", p -> {
            st.auth(p, "user_id").blocked.remove(Store.i(p, "block_user_id"));
            return Store.ok();
        });
        c.put("users/reportuser", p -> {
            st.auth(p, "user_id");
            st.user(p, "reported_user");
            return Store.ok();
        });
        c.put("users/getfollowingusers", p -> {
            Store.User v = st.auth(p, "user_id"), u = st.user(p, "list_user_id");
            List<Store.User> list = new ArrayList<>();
            for (int id : u.following) list.add(st.users.get(id));
            return users(st, p, v, list);
        });
        c.put("users/getfollowerusers", p -> {
            Store.User v = st.auth(p, "user_id"), u = st.user(p, "list_user_id");
            List<Store.User> list = new ArrayList<>();
            for (Store.User o : st.users.values()) if (o.following.contains(u.id)) list.add(o);
            return users(st, p, v, list);
        });
        c.put("users/getblockedusers", p -> {
            Store.User v = st.auth(p, "user_id"), u = st.user(p, "list_user_id");
            List<Store.User> list = new ArrayList<>();
            for (int id : u.blocked) list.add(st.users.get(id));
            return users(st, p, v, list);
        });
        c.put("users/search", p -> {
            Store.User v = st.auth(p, "user_id");
            String q = SpotCalls.fold(Store.s(p, "q").trim());
            List<Store.User> list = new ArrayList<>();
            for (Store.User u : st.users.values())
                if (!u.anon && !q.isEmpty() && !v.blocked.contains(u.id) && !u.blocked.contains(v.id)
                        && SpotCalls.fold(u.name + " " + u.login).contains(q)) list.add(u);
            return users(st, p, v, list);
        });
        c.put("users/getuserprofile", p -> st.su(st.user(p, "requested_user_id"), st.auth(p, "user_id")));

        c.put("users/getFriendRecommendations", p -> {
            List<Object> all = recommendations(st, st.auth(p, "user_id"));
            List<Object> some = all.subList(0, Math.min(all.size(), Math.max(0, Store.i(p, "recommendations"))));
            return Json.obj("count", some.size(), "items", some);
        });
        c.put("users/getFriendRecommendationsList", p -> Store.page(recommendations(st, st.auth(p, "user_id")), p, 25));
        c.put("users/rejectfriendrecommendation", p -> {
            st.auth(p, "user_id").rejected.add(Store.i(p, "rejected_user"));
            return Store.ok();
        });

        // Notifications: the viewer's own, newest first; the news are everybody's.
        c.put("users/getnotificationsfeed", p -> {
            Store.User v = st.auth(p, "user_id");
            List<Object> list = new ArrayList<>();
            for (int k = st.notifs.size() - 1; k >= 0; k--)
                if (st.notifs.get(k).to == v.id && !st.users.get(st.notifs.get(k).from).deleted) list.add(st.notif(st.notifs.get(k), v));
            return Store.page(list, p, 25);
        });
        c.put("users/getnewsfeed", p -> {
            Store.User v = st.auth(p, "user_id");
            List<Object> list = new ArrayList<>();
            for (int k = st.news.size() - 1; k >= 0; k--) list.add(st.notif(st.news.get(k), v));
            return Store.page(list, p, 25);
        });
        c.put("users/setnotificationread", p -> {
            Store.User v = st.auth(p, "user_id");
            for (Store.Notif n : st.notifs) if (n.id == Store.i(p, "notification_id") && n.to == v.id) n.read = true;
            for (Store.Notif n : st.news) if (n.id == Store.i(p, "notification_id")) n.read = true;
            return Store.ok();
        });
        c.put("users/getnewnotificationscount", p -> {
            Store.User v = st.auth(p, "user_id");
            long since = p.containsKey("last_update") ? (long) Store.d(p, "last_update") : 0;
            int n = 0;
            for (Store.Notif x : st.notifs) if (x.to == v.id && !x.read && x.date > since) n++;
            return Json.obj("new_notifications", n);
        });
        c.put("users/getNewsCount", p -> {
            st.auth(p, "user_id");
            long since = p.containsKey("last_update") ? (long) Store.d(p, "last_update") : 0;
            int n = 0;
            for (Store.Notif x : st.news) if (x.date > since) n++;
            return Json.obj("new_notifications", n);
        });
        c.put("users/setProfileImage", p -> {
            st.auth(p, "user_id").image = Store.s(p, "url");
            return Store.ok();
        });
    }
}
