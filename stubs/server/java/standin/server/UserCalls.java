// Stand-in for the app's forecast/community server: the users controller of the forecast app
// (terminal users, settings, favourites, custom spots, receipts) and the accounts (register,
// e-mail and Facebook log-in, log-out and account check, delete).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class UserCalls {
    private UserCalls() {}

    static final String[][] SETTING_PARAMS = {{"unitwind", "wind_unit"}, {"unitwave", "wave_unit"},
            {"unittemp", "temp_unit"}, {"unitradius", "radius_unit"}, {"notifications", "notifications"},
            {"push_notifications", "push_notifications"}, {"notifydays", "notify_days"}, {"cicles", "cicles"}};

    static boolean flag(Object v) {
        return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(String.valueOf(v))
                || (v instanceof Number && ((Number) v).intValue() == 1);
    }

    static Store.User account(Store st, String email) {
        for (Store.User u : st.users.values())
            if (!u.anon && !u.deleted && u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    /** The anonymous user of a device, made on first sight. */
    static Store.User terminal(Store st, String terminalId) {
        Store.User u = st.users.get(st.terminals.get(terminalId));
        if (u == null || u.deleted) {
            u = st.newUser();
            st.terminals.put(terminalId, u.id);
        }
        return u;
    }

    static void membership(Store.User u, Map<String, Object> into) {
        if (u.proUntil > 0) into.put("membership", Json.obj("pro_expiration_date", u.proUntil));
    }

    static void saveCustom(Store st, Store.User u, Map<String, Object> js, int id) {
        boolean noWaves = flag(js.get("force_not_waves")), noTide = flag(js.get("force_not_tide"));
        st.customSpots.put(id, st.world.place(id, Json.str(js, "name", ""), Json.num(js.get("lat")), Json.num(js.get("lon")),
                noWaves, noTide));
        Object order = js.containsKey("order") ? js.get("order") : js.get("spot_order");
        st.customInfo.put(id, new int[] {order == null ? u.customs.size() : (int) Json.num(order), noWaves ? 1 : 0, noTide ? 1 : 0});
        if (!u.customs.contains(id)) u.customs.add(id);
    }

    @SuppressWarnings("unchecked")
    static void register(Store st) {
        st.calls.put("users/initapp", p -> {
            Store.User u = terminal(st, Store.s(p, "terminalid"));
            if ("us".equalsIgnoreCase(p.get("countrycode")) && u.settings.get("wind_unit").equals("kn")) {
                u.settings.put("radius_unit", "mi"); u.settings.put("temp_unit", "f");
                u.settings.put("wind_unit", "mh"); u.settings.put("wave_unit", "ft");
            }
            return Json.obj("user_id", u.id, "pass", u.pass, "settings", st.settings(u));
        });
        st.calls.put("users/getgeneralsetting", p -> st.settings(st.auth(p, "id")));
        st.calls.put("users/savegeneralsetting", p -> {
            Store.User u = st.auth(p, "id");
            for (String[] k : SETTING_PARAMS) if (p.containsKey(k[0])) u.settings.put(k[1], p.get(k[0]));
            return Store.ok();
        });

        st.calls.put("users/addfavspot", p -> {
            Store.User u = st.auth(p, "id");
            int spot = st.spot(Store.i(p, "idspot")).id;
            if (!u.favs.contains(spot)) u.favs.add(spot);
            u.alerts.put(spot, p.getOrDefault("alert", "off"));
            return Store.ok();
        });
        st.calls.put("users/delfavspot", p -> {
            Store.User u = st.auth(p, "id");
            u.favs.remove((Integer) Store.i(p, "idspot"));
            u.alerts.remove(Store.i(p, "idspot"));
            return Store.ok();
        });
        st.calls.put("users/setalert", p -> {
            Store.User u = st.auth(p, "id");
            u.alerts.put(st.spot(Store.i(p, "idspot")).id, Store.s(p, "value"));
            return Store.ok();
        });
        st.calls.put("users/getspotsettings", p -> {
            Store.User u = st.auth(p, "id");
            Map<String, Object> out = Json.obj();
            for (int spot : u.favs)
                out.put(String.valueOf(out.size() + 1), Json.obj("idspot", spot, "name", st.spot(spot).name,
                        "value", u.alerts.getOrDefault(spot, "off")));
            return out;
        });
        st.calls.put("users/getlongfavoritesapp", p -> {
            List<World.Spot> spots = new ArrayList<>();
            for (int id : st.auth(p, "id").favs) spots.add(st.spot(id));
            return SpotCalls.list(st, spots);
        });
        st.calls.put("users/getLongFavoritesAppList", p -> {
            List<World.Spot> spots = new ArrayList<>();
            for (int id : st.user(p, "id").favs) spots.add(st.spot(id));
            return SpotCalls.list(st, spots);
        });

        st.calls.put("users/getprivateSpots", p -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (int id : st.auth(p, "id").customs) {
                World.Spot s = st.customSpots.get(id);
                int[] info = st.customInfo.get(id);
                out.add(Json.obj("spot_id", id, "lat", s.lat, "lon", s.lon, "name", s.name,
                        "force_not_waves", info[1], "force_not_tide", info[2], "spot_order", info[0]));
            }
            out.sort((a, b) -> (int) Json.num(a.get("spot_order")) - (int) Json.num(b.get("spot_order")));
            return out;
        });
        st.calls.put("users/addprivateSpot", p -> {
            Store.User u = st.auth(p, "id");
            int id = st.id();
            saveCustom(st, u, Json.parseObject(Store.s(p, "privatespot")), id);
            return Json.obj("spot_id", id);
        });
        st.calls.put("users/updateprivatespot", p -> {
            Store.User u = st.auth(p, "id");
            for (Object o : (List<Object>) Json.parse(Store.s(p, "privatespot"))) {
                Map<String, Object> js = (Map<String, Object>) o;
                int id = (int) Json.num(js.get("spot_id"));
                if (u.customs.contains(id)) saveCustom(st, u, js, id);
            }
            return Store.ok();
        });
        st.calls.put("users/delprivatespot", p -> {
            Store.User u = st.auth(p, "id");
            if (u.customs.remove((Integer) Store.i(p, "idspot"))) st.customSpots.remove(Store.i(p, "idspot"));
            return Store.ok();
        });
        st.calls.put("users/getreceipts", p -> Json.obj("items", st.auth(p, "id").receipts));

        // Accounts. Register and the encrypted calls arrive with their params already decrypted.
        st.calls.put("blog/register", p -> {
            Map<String, String> f = p.containsKey("wsk_key") ? Server.form(Server.decrypt(p.get("wsk_key")), new java.util.HashMap<>()) : p;
            String email = f.getOrDefault("user_email", "").trim(), login = f.getOrDefault("user_login", "").trim();
            List<String> errors = new ArrayList<>();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.add("Your_email_is_not_valid");
            else if (account(st, email) != null) errors.add("Email_already_registered");
            boolean loginTaken = false;
            for (Store.User u : st.users.values()) loginTaken |= !u.deleted && login.equalsIgnoreCase(u.login);
            if (login.isEmpty() || loginTaken) errors.add("Username_not_available");
            String pass = f.getOrDefault("pass1", "");
            if (!errors.isEmpty()) return Json.obj("status", "error", "errors", errors);
            Store.User u = st.newUser();
            u.anon = false; u.email = email; u.login = login; u.name = login; u.password = pass;
            return Store.ok();
        });

        st.calls.put("social/login", p -> {
            Map<String, Object> profile = Json.parseObject(Server.decrypt(Store.s(p, "user_profile")));
            String email = Json.str(profile, "email", "null");
            if (email.equals("null") || email.isEmpty()) throw new Store.Fail("No email.");
            Store.User u = account(st, email);
            if (u == null) {
                u = st.newUser();
                u.anon = false; u.email = email;
                u.name = Json.str(profile, "displayName", email);
                u.login = email.substring(0, email.indexOf('@')) + u.id;
                String photo = Json.str(profile, "photoURL", "");
                if (photo.startsWith("http")) u.image = photo;
            }
            if (u.fbPass == null) u.fbPass = st.token();
            return Json.obj("status", "success", "pass", u.fbPass, "user_email", Server.encrypt(email));
        });

        st.calls.put("users/sync", p -> {
            Store.User a = account(st, Store.s(p, "email"));
            String secret = "Facebook".equals(p.get("provider")) ? (a == null ? null : a.fbPass) : (a == null ? null : a.password);
            if (a == null || secret == null || !secret.equals(p.get("pass"))) throw new Store.Fail("Can't find user.");
            Store.User t = st.users.get(st.terminals.get(p.get("terminalid")));
            if ("1".equals(p.get("transfermembership")) && t != null && t.pass.equals(p.get("terminalpass"))) {
                a.proUntil = Math.max(a.proUntil, t.proUntil);
                t.proUntil = 0;
            }
            for (String[] k : SETTING_PARAMS) if (p.containsKey(k[0])) a.settings.put(k[1], p.get(k[0]));
            a.loggedIn = true;
            Map<String, Object> su = st.su(a, a);
            su.put("user_pass", a.pass);
            Map<String, Object> out = Json.obj("status", "success", "social_user", su, "settings", st.settings(a));
            membership(a, out);
            return out;
        });
        st.calls.put("users/isfirstlogin", p -> {
            Store.User a = account(st, Store.s(p, "email"));
            if (a == null) throw new Store.Fail("Can't find user.");
            return Json.obj("first_login", !a.loggedIn);
        });

        // Log-out (force=0) hands back the device's anonymous user; the account check (force=1)
        // answers USER_ENABLE_LOGIN_TRUE while the account exists.
        st.calls.put("users/unsync", p -> {
            Store.User a = account(st, Store.s(p, "email")), t = terminal(st, Store.s(p, "terminalid"));
            if (p.containsKey("purchase")) {
                for (Object o : (List<Object>) Json.parseObject(p.get("purchase")).getOrDefault("purchases", List.of())) {
                    Map<String, Object> pu = (Map<String, Object>) o;
                    String sku = Json.str(pu, "product_identifier_name", "");
                    (a != null ? a : t).receipts.add(Json.obj("issue_date", (long) Json.num(Json.str(pu, "date", String.valueOf(Store.now()))),
                            "business", "Google Play", "product", sku, "product_identifier_name", sku,
                            "transaction", Json.str(pu, "transactionIdentifier", "")));
                }
            }
            Map<String, Object> out;
            if ("1".equals(p.get("force")) && a != null) {
                out = Json.obj("status", "USER_ENABLE_LOGIN_TRUE", "settings", st.settings(a), "social_user", st.su(a, a));
                membership(a, out);
            } else {
                out = Json.obj("user_id", t.id, "pass", t.pass, "settings", st.settings(t), "sponsorship", null);
                if ("1".equals(p.get("force"))) out.put("status", "USER_ENABLE_LOGIN_FALSE");
                membership(t, out);
            }
            return out;
        });
        st.calls.put("users/deleteuser", p -> {
            st.auth(p, "id").deleted = true;
            return Json.obj("deleted", true);
        });
    }
}
