// Stand-in for the app's forecast/community server: the spots, tides and webcams controllers.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SpotCalls {
    private SpotCalls() {}

    static String fold(String v) {
        return Normalizer.normalize(v, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static Map<String, Object> list(Store st, List<World.Spot> spots) {
        List<Object> items = new ArrayList<>();
        for (World.Spot s : spots) items.add(st.spotL(s));
        return Json.obj("count", items.size(), "items", items);
    }

    /** The spot a forecast is asked for: a public id, a custom spot id, or coordinates. */
    static World.Spot target(Store st, Map<String, String> p) {
        if (p.containsKey("id")) return st.spot(Store.i(p, "id"));
        if (p.containsKey("privatespot")) return st.spot(Store.i(p, "privatespot"));
        return st.world.place(-1, "", Store.d(p, "lat"), Store.d(p, "lon"), false, false);
    }

    @SuppressWarnings("unchecked")
    static void register(Store st) {
        World w = st.world;
        st.calls.put("spots/gettimestamp", p -> Json.obj("timestamp", Store.now()));
        st.calls.put("spots/getlastupdate", p -> Json.obj("last_update", Store.now() / 21600 * 21600));

        st.calls.put("spots/search", p -> {
            String q = fold(Store.s(p, "q").trim());
            List<Object> spots = new ArrayList<>(), regions = new ArrayList<>(), countries = new ArrayList<>();
            if (!q.isEmpty()) {
                for (World.Spot s : w.spots.values())
                    if (fold(s.name + " " + s.sub.name + " " + s.sub.region.name + " " + s.sub.region.country.name).contains(q))
                        spots.add(Json.obj("id_spot", s.id, "name", s.name, "region", s.sub.region.name,
                                "subregion", s.sub.name, "country", s.sub.region.country.name, "country_code", s.country(),
                                "fav", st.favUsers(s.id), "location", List.of(s.lat, s.lon)));
                for (World.Region r : w.regions.values())
                    if (fold(r.name).contains(q))
                        regions.add(Json.obj("id_region", r.id, "name", r.name, "country", r.country.name,
                                "code_country", r.country.code, "result_type", "region"));
                for (World.Country c : w.countries.values())
                    if (fold(c.name).contains(q) || c.code.equalsIgnoreCase(q))
                        countries.add(Json.obj("code_country", c.code, "code_continent", c.continent, "name", c.name,
                                "result_type", "country"));
            }
            return Json.obj("spots", Json.obj("count", spots.size(), "items", spots),
                    "regions", Json.obj("count", regions.size(), "items", regions),
                    "countries", Json.obj("count", countries.size(), "items", countries));
        });

        st.calls.put("spots/getspotsincountryapp", p -> {
            List<World.Spot> out = new ArrayList<>();
            for (World.Spot s : w.spots.values()) if (s.country().equalsIgnoreCase(Store.s(p, "idcountry"))) out.add(s);
            out.sort(Comparator.comparing(s -> s.name));
            return list(st, out);
        });
        st.calls.put("spots/getspotsinregionapp", p -> {
            List<World.Spot> out = new ArrayList<>();
            for (World.Spot s : w.spots.values()) if (s.sub.region.id == Store.i(p, "idregion")) out.add(s);
            out.sort(Comparator.comparing(s -> s.name));
            return list(st, out);
        });

        // Spots within km of lat/lon, nearest first; with resolution (km) one spot per grid cell,
        // the rest counted as omited.
        st.calls.put("spots/getspotsbyapp", p -> {
            double lat = Store.d(p, "lat"), lon = Store.d(p, "lon"), km = Store.d(p, "km");
            double res = p.containsKey("resolution") ? Store.d(p, "resolution") : 0;
            List<World.Spot> near = new ArrayList<>();
            for (World.Spot s : w.spots.values()) if (World.km(lat, lon, s.lat, s.lon) <= km) near.add(s);
            near.sort(Comparator.comparingDouble(s -> World.km(lat, lon, s.lat, s.lon)));
            List<Object> items = new ArrayList<>();
            Set<String> cells = new HashSet<>();
            for (World.Spot s : near) {
                if (res > 1 && !cells.add(Math.floor(s.lat * 111 / res) + ":" + Math.floor(s.lon * 111 * Math.cos(Math.toRadians(s.lat)) / res)))
                    continue;
                Map<String, Object> m = st.spotL(s);
                m.put("distance", World.r2(World.km(lat, lon, s.lat, s.lon)));
                items.add(m);
            }
            return Json.obj("count", items.size(), "omited", near.size() - items.size(), "items", items);
        });

        st.calls.put("spots/getspotinfo", p -> {
            World.Spot s = st.spot(Store.i(p, "id"));
            List<Object> cams = new ArrayList<>();
            for (World.Webcam c : st.webcams(s.id)) {
                String url = p.get("_base") + "webcam/" + c.id;
                cams.add(Json.obj("id", c.id, "lat", c.lat, "lon", c.lon, "distance", World.r2(World.km(s.lat, s.lon, c.lat, c.lon)),
                        "title", c.title, "source_url", url + ".html", "width", c.width, "height", c.height,
                        "source_embed_mode", c.mode, "source_embed_url", url + (c.mode.equals("iframe") ? ".html" : ".jpg"),
                        "source_image_reload", c.reload));
            }
            return Json.obj("id", s.id, "name", s.name, "lat", s.lat, "lon", s.lon,
                    "time_zone", s.tz.getRules().getOffset(Instant.now()).getTotalSeconds() / 3600.0, "timezone_id", s.tz.getId(),
                    "tide_enabled", s.station != null, "webcams", cams, "fav_users", st.favUsers(s.id),
                    "posts", st.spotPosts(s.id), "country_code", s.country());
        });

        st.calls.put("spots/getlinkeddata", p -> {
            World.Spot s = st.spot(Store.i(p, "id"));
            Map<String, Object> m = new LinkedHashMap<>();
            if (s.station != null)
                m.put("tide_station", Json.obj("name", s.station.name, "id", s.station.id, "lat", s.station.lat, "lon", s.station.lon));
            List<Object> cams = new ArrayList<>();
            for (World.Webcam c : st.webcams(s.id)) cams.add(Json.obj("title", c.title, "id", c.id, "lat", c.lat, "lon", c.lon));
            m.put("webcams", cams);
            return m;
        });

        st.calls.put("spots/getforecast", p -> {
            World.Spot s = target(st, p);
            return w.forecast(s, World.forecastStart(s.tz, Store.now()), "true".equals(p.get("forecast_240h")) ? 80 : 56);
        });

        // Conditions at the hour'th hour after the current one. With ref_spot the page starts
        // there in the given id order (20 a page); without it all spots come, sorted as asked.
        st.calls.put("spots/getcurrentconditionsint", p -> {
            long at = Store.now() / 3600 * 3600 + Store.i(p, "hour") * 3600L;
            Map<String, Object> filter = p.containsKey("wind_preferences") ? Json.parseObject(p.get("wind_preferences")) : Map.of();
            List<Map<String, Object>> conds = new ArrayList<>();
            for (int id : Store.ids(Store.s(p, "id")))
                if (w.spots.containsKey(id) || st.customSpots.containsKey(id)) conds.add(w.condition(st.spot(id), at));
            Map<String, Object> out = new LinkedHashMap<>();
            if (p.containsKey("ref_spot")) {
                int from = 0;
                for (int k = 0; k < conds.size(); k++) if (Json.num(conds.get(k).get("Spot")) == Store.i(p, "ref_spot")) from = k;
                int to = Math.min(conds.size(), from + 20);
                out.put("last_page", to >= conds.size());
                if (to < conds.size()) out.put("last_index", conds.get(to).get("Spot"));
                conds = conds.subList(from, to);
            } else if (!"none".equals(p.get("sort"))) {
                List<?> types = (List<?>) filter.get("type"), sides = (List<?>) filter.get("side");
                conds.sort(Comparator.comparingDouble(c -> -World.score(c, types, sides)));
            }
            out.put("count", conds.size());
            out.put("items", conds);
            return out;
        });

        st.calls.put("spots/getcurrentconditions", p -> {
            long at = Store.now() / 3600 * 3600 + Store.i(p, "hour") * 3600L;
            List<Map<String, Object>> conds = new ArrayList<>();
            for (int id : Store.ids(Store.s(p, "id"))) if (w.spots.containsKey(id)) conds.add(w.condition(w.spots.get(id), at));
            if (!"none".equals(p.get("sort"))) conds.sort(Comparator.comparingDouble(c -> -World.score(c, null, null)));
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> c : conds) items.add(c.get("Spot"));
            return Json.obj("count", items.size(), "items", items);
        });

        // Tides: the hourly rows line up with the forecast's hourly slots from its first point.
        st.calls.put("tides/gettide", p -> {
            World.Spot s = st.spot(Store.i(p, "idspot"));
            List<Object> rows = new ArrayList<>();
            rows.add(List.of("time", "height"));
            long start = World.forecastStart(s.tz, Store.now());
            int hours = "true".equals(p.get("forecast_240h")) ? 240 : 168;
            for (int k = 0; s.station != null && k < hours; k++)
                rows.add(List.of(Instant.ofEpochSecond(start + k * 3600L).atZone(s.tz).format(World.STAMP),
                        World.r2(World.tide(s.station, start + k * 3600L))));
            return rows;
        });
        st.calls.put("tides/gettideinfo", p -> {
            double lat = Store.d(p, "lat"), lon = Store.d(p, "lon");
            World.Station station = w.nearestStation(lat, lon);
            World.Spot best = null;
            for (World.Spot s : w.spots.values())
                if (s.station == station && (best == null || World.km(lat, lon, s.lat, s.lon) < World.km(lat, lon, best.lat, best.lon))) best = s;
            return Json.obj("id_spot", best.id, "tide_station", String.valueOf(station.id),
                    "valid", World.km(lat, lon, station.lat, station.lon) <= 100);
        });
        st.calls.put("tides/gettidecalendar", p -> {
            World.Spot s = st.spot(Store.i(p, "idspot"));
            if (p.get("id") != null && p.get("id").matches("\\d+") && w.stations.containsKey(Store.i(p, "id"))) {
                World.Spot copy = w.place(s.id, s.name, s.lat, s.lon, false, false);
                copy.tz = s.tz;
                copy.station = w.stations.get(Store.i(p, "id"));
                s = copy;
            }
            if (s.station == null) return Json.obj("msg_id", "API_TIDES_NO_TIDE");
            Map<String, Object> calendar = new LinkedHashMap<>();
            LocalDate today = Instant.ofEpochSecond(Store.now()).atZone(s.tz).toLocalDate();
            for (int k = 0; k < 14; k++) {
                LocalDate day = today.plusDays(k);
                Map<String, Object> month = (Map<String, Object>) calendar.computeIfAbsent(day.toString().substring(0, 7),
                        m -> Json.obj("days", new LinkedHashMap<String, Object>()));
                ((Map<String, Object>) month.get("days")).put(day.format(World.DAY), w.tideDay(s, day));
            }
            return Json.obj("calendar", calendar, "buoy", Json.obj("name", s.station.name,
                    "distance", World.r1(World.km(s.lat, s.lon, s.station.lat, s.station.lon))));
        });
        st.calls.put("tides/getdailygraph", p -> {
            World.Spot s = st.spot(Store.i(p, "idspot"));
            if (s.station == null) throw new Store.Fail("No tides.");
            return World.dailyGraph(s, LocalDate.parse(Store.s(p, "day")));
        });

        // Webcams: a zip with one JPEG per camera of the spot (<id>.jpg), and one camera's JPEG.
        st.calls.put("webcams/getwebcamsindex", p -> {
            int width = Math.max(16, Math.min(1024, Store.i(p, "width")));
            if (st.webcams(Store.i(p, "spotid")).isEmpty()) throw new Store.Fail("No webcams.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (World.Webcam c : st.webcams(Store.i(p, "spotid"))) {
                    zip.putNextEntry(new ZipEntry(c.id + ".jpg"));
                    zip.write(w.picture(c, width, width * c.height / c.width, Store.now()));
                    zip.closeEntry();
                }
            }
            p.put("_type", "application/zip");
            return bytes.toByteArray();
        });
        st.calls.put("webcams/getstaticimage", p -> {
            World.Webcam c = w.webcams.get(Store.i(p, "id"));
            if (c == null) throw new Store.Fail("Unknown webcam.");
            int height = Math.max(16, Math.min(1024, Store.i(p, "height")));
            p.put("_type", "image/jpeg");
            return w.picture(c, height * c.width / c.height, height, Store.now());
        });
    }
}
