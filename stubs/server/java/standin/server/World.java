// Stand-in for the app's forecast/community server: the shipped geography (countries, regions,
// spots, tide stations, webcams) and a small deterministic model of weather, tides, sun and moon
// computed from a place and a time.
package standin.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class World {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Country { String code, continent, name; }
    static final class Region { int id; String name; Country country; }
    static final class Sub { int id; String name; Region region; }
    static final class Station { int id; String name; double lat, lon, range, lag; }
    static final class Webcam { int id, spot, reload, width, height; String title, mode; double lat, lon; }
    /** A public spot, or a place made from a custom spot or coordinates (sub == null). */
    static final class Spot {
        int id; String name; double lat, lon, faces; Sub sub; ZoneId tz; Station station;
        boolean noWaves;
        String country() { return sub == null ? "" : sub.region.country.code; }
    }

    final Map<String, Country> countries = new LinkedHashMap<>();
    final Map<Integer, Region> regions = new LinkedHashMap<>();
    final Map<Integer, Sub> subs = new LinkedHashMap<>();
    final Map<Integer, Spot> spots = new LinkedHashMap<>();
    final Map<Integer, Station> stations = new LinkedHashMap<>();
    final Map<Integer, Webcam> webcams = new LinkedHashMap<>();
    /** The shipped members and posts (Store seeds its state from them). */
    final Map<String, Object> community;

    @SuppressWarnings("unchecked")
    World(Path file) throws IOException {
        Map<String, Object> d = Json.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        for (Object o : (List<Object>) d.get("countries")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Country c = new Country();
            c.code = (String) m.get("code"); c.continent = (String) m.get("continent"); c.name = (String) m.get("name");
            countries.put(c.code, c);
        }
        for (Object o : (List<Object>) d.get("regions")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Region r = new Region();
            r.id = (int) Json.num(m.get("id")); r.name = (String) m.get("name"); r.country = countries.get(m.get("country"));
            regions.put(r.id, r);
            for (Object so : (List<Object>) m.get("subregions")) {
                Map<String, Object> sm = (Map<String, Object>) so;
                Sub s = new Sub();
                s.id = (int) Json.num(sm.get("id")); s.name = (String) sm.get("name"); s.region = r;
                subs.put(s.id, s);
            }
        }
        for (Object o : (List<Object>) d.get("stations")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Station s = new Station();
            s.id = (int) Json.num(m.get("id")); s.name = (String) m.get("name");
            s.lat = Json.num(m.get("lat")); s.lon = Json.num(m.get("lon"));
            s.range = Json.num(m.get("range")); s.lag = Json.num(m.get("lag"));
            stations.put(s.id, s);
        }
        for (Object o : (List<Object>) d.get("spots")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Spot s = new Spot();
            s.id = (int) Json.num(m.get("id")); s.name = (String) m.get("name");
            s.lat = Json.num(m.get("lat")); s.lon = Json.num(m.get("lon")); s.faces = Json.num(m.get("faces"));
            s.sub = subs.get((int) Json.num(m.get("sub"))); s.tz = ZoneId.of((String) m.get("tz"));
            s.station = stations.get((int) Json.num(m.get("station")));
            spots.put(s.id, s);
        }
        community = (Map<String, Object>) d.getOrDefault("community", new LinkedHashMap<>());
        for (Object o : (List<Object>) d.get("webcams")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Webcam w = new Webcam();
            w.id = (int) Json.num(m.get("id")); w.spot = (int) Json.num(m.get("spot"));
            w.title = (String) m.get("title"); w.mode = (String) m.get("mode");
            w.lat = Json.num(m.get("lat")); w.lon = Json.num(m.get("lon"));
            w.reload = (int) Json.num(m.get("reload"));
            w.width = (int) Json.num(m.get("width")); w.height = (int) Json.num(m.get("height"));
            webcams.put(w.id, w);
        }
    }

    // ------------------------------------------------------------------ geometry

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    Spot nearestSpot(double lat, double lon) {
        Spot best = null;
        for (Spot s : spots.values())
            if (best == null || km(lat, lon, s.lat, s.lon) < km(lat, lon, best.lat, best.lon)) best = s;
        return best;
    }

    Station nearestStation(double lat, double lon) {
        Station best = null;
        for (Station s : stations.values())
            if (best == null || km(lat, lon, s.lat, s.lon) < km(lat, lon, best.lat, best.lon)) best = s;
        return best;
    }

    /** A place at any coordinates takes the time zone and coast of the nearest shipped spot. */
    Spot place(int id, String name, double lat, double lon, boolean noWaves, boolean noTide) {
        Spot near = nearestSpot(lat, lon);
        Spot s = new Spot();
        s.id = id; s.name = name; s.lat = lat; s.lon = lon; s.faces = near.faces; s.tz = near.tz;
        s.noWaves = noWaves;
        Station st = nearestStation(lat, lon);
        s.station = noTide || km(lat, lon, st.lat, st.lon) > 100 ? null : st;
        return s;
    }

    // ------------------------------------------------------------------ weather

    static double r1(double v) { return Math.round(v * 10) / 10.0; }
    static double r2(double v) { return Math.round(v * 100) / 100.0; }
    private static double wave(double h, double period, double phase) { return Math.sin(2 * Math.PI * h / period + phase); }

    /** One condition (the COND keys plus the forecast extras) for a spot at an instant. */
    Map<String, Object> condition(Spot s, long epochSecond) {
        double h = epochSecond / 3600.0, seed = s.id * 7.13;
        ZonedDateTime local = Instant.ofEpochSecond(epochSecond).atZone(s.tz);
        double localHour = local.getHour() + local.getMinute() / 60.0;
        double wind = Math.max(0.3, 6.5 + 3.5 * wave(h, 26, seed) + 2.5 * wave(h, 81, seed * 1.7)
                + 1.2 * wave(localHour - 9, 24, 0));
        double gust = wind * 1.3 + 0.8 + 0.6 * wave(h, 5, seed);
        double windDir = ((s.faces + 180 + 150 * wave(h, 97, seed * 0.9)) % 360 + 360) % 360;
        double waveHeight = s.noWaves ? 0 : Math.max(0.1, 0.4 + 0.4 * wind / 6 + 0.9 * (1 + wave(h, 110, seed * 0.5)) / 2);
        double wavePeriod = s.noWaves ? 0 : 6 + 5 * (1 + wave(h, 130, seed * 1.3)) / 2;
        double waveDir = ((s.faces + 25 * wave(h, 60, seed)) % 360 + 360) % 360;
        double temp = 30 - 0.45 * Math.abs(s.lat) + 4 * wave(local.getDayOfYear() - 110, 365, 0)
                + 3.5 * wave(localHour - 9, 24, 0);
        double clouds = Math.max(0, Math.min(100, 45 + 50 * wave(h, 70, seed * 2)));
        double diff = ((windDir - s.faces) % 360 + 540) % 360 - 180, a = Math.abs(diff);
        String type = a < 30 ? "On" : a < 70 ? "S-On" : a < 110 ? "Side" : a < 150 ? "S-Off" : "Off";
        Map<String, Object> c = Json.obj("Spot", s.id, "Wind", r1(wind), "Gust", r1(gust), "Winddir", r1(windDir),
                "WaveHeight", r1(waveHeight), "WavePeriod", r1(wavePeriod), "Wavedir", r1(waveDir),
                "wind_type", type + (diff < 0 ? "_l" : "_r"), "Temperature", r1(temp), "Clouds", r1(clouds),
                "Humidity", r1(Math.min(100, 55 + 0.35 * clouds - (temp - 20))),
                "Precipitation", r1(clouds > 80 ? (clouds - 80) / 5 : 0));
        if (s.station != null) {
            double now = tide(s.station, epochSecond), later = tide(s.station, epochSecond + 600);
            double half = amplitude(s.station, epochSecond), mean = s.station.range / 2 + 0.3;
            c.put("tide", Json.obj("tendency", later > now ? "fl" : "eb",
                    "percentage", (int) Math.round(Math.max(0, Math.min(100, 50 + 50 * (now - mean) / half)))));
        }
        return c;
    }

    int waterTemp(Spot s, long epochSecond) {
        ZonedDateTime local = Instant.ofEpochSecond(epochSecond).atZone(s.tz);
        return (int) Math.round(26 - 0.45 * Math.abs(s.lat) + 3 * wave(local.getDayOfYear() - 140, 365, 0));
    }

    /** The first point of a forecast: now, floored to a local hour divisible by three. */
    static long forecastStart(ZoneId tz, long now) {
        ZonedDateTime t = Instant.ofEpochSecond(now).atZone(tz);
        return t.withHour(t.getHour() / 3 * 3).withMinute(0).withSecond(0).withNano(0).toEpochSecond();
    }

    /** FC: 3-hourly points keyed by local day and hour, from start for the given count. */
    Map<String, Object> forecast(Spot s, long start, int points) {
        Map<String, Object> days = new LinkedHashMap<>();
        for (int k = 0; k < points; k++) {
            long t = start + k * 3 * 3600L;
            ZonedDateTime local = Instant.ofEpochSecond(t).atZone(s.tz);
            @SuppressWarnings("unchecked")
            Map<String, Object> day = (Map<String, Object>) days.computeIfAbsent(local.format(DAY), d -> {
                String[] sun = sun(s, local.toLocalDate());
                return Json.obj("sunrise", sun[0], "sunset", sun[1], "hours", new LinkedHashMap<String, Object>());
            });
            Map<String, Object> c = condition(s, t);
            c.put("UTCDate", Instant.ofEpochSecond(t).atZone(ZoneOffset.UTC).format(STAMP));
            c.put("LocalDate", local.format(STAMP));
            @SuppressWarnings("unchecked")
            Map<String, Object> hours = (Map<String, Object>) day.get("hours");
            hours.put(local.format(HMS), c);
        }
        return Json.obj("timezone_id", s.tz.getId(), "tide_station", s.station == null ? "" : String.valueOf(s.station.id),
                "water_tmp", waterTemp(s, start), "days", days);
    }

    /** A score for sorting by conditions; a filter match counts first, then wind and waves. */
    static double score(Map<String, Object> c, List<?> types, List<?> sides) {
        String[] wt = String.valueOf(c.get("wind_type")).split("_");
        boolean match = (types == null || types.contains(wt[0])) && (sides == null || sides.contains(wt[1]));
        return (match ? 1000 : 0) + Json.num(c.get("Wind")) * 10 + Json.num(c.get("WaveHeight"));
    }

    // ------------------------------------------------------------------ sun and moon

    /** Sunrise and sunset as local "HH:mm" (a standard solar approximation). */
    static String[] sun(Spot s, LocalDate day) {
        int n = day.getDayOfYear();
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + n) / 365.0));
        double lat = Math.toRadians(s.lat);
        double cosH = (Math.sin(Math.toRadians(-0.83)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
        double hourAngle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        double b = 2 * Math.PI * (n - 81) / 364.0;
        double eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double noon = 720 - 4 * s.lon - eot;
        ZonedDateTime midnight = day.atStartOfDay(ZoneOffset.UTC);
        return new String[] {
                midnight.plusSeconds((long) ((noon - 4 * hourAngle) * 60)).withZoneSameInstant(s.tz).format(HM),
                midnight.plusSeconds((long) ((noon + 4 * hourAngle) * 60)).withZoneSameInstant(s.tz).format(HM)};
    }

    static final double SYNODIC = 29.530588853;

    /** Days since the last new moon (a new moon on 2000-01-06 18:14 UTC as reference). */
    static double moonAge(long epochSecond) {
        return (((epochSecond - 947182440L) / 86400.0) % SYNODIC + SYNODIC) % SYNODIC;
    }

    // ------------------------------------------------------------------ tides

    static double amplitude(Station st, long t) {
        return st.range / 2 * (1 + 0.25 * Math.cos(2 * Math.PI * moonAge(t) / (SYNODIC / 2)));
    }

    /** Height above chart datum in metres: a semidiurnal and a diurnal wave, spring-neap modulated. */
    static double tide(Station st, long t) {
        double h = t / 3600.0, a = amplitude(st, t);
        return st.range / 2 + 0.3 + a * Math.cos(2 * Math.PI * (h - st.lag) / 12.42)
                + 0.15 * a * Math.cos(2 * Math.PI * (h - 2 * st.lag) / 23.93);
    }

    /** TIDE_DAY for one local day: sun, moon and the high and low tides with coefficients. */
    Map<String, Object> tideDay(Spot s, LocalDate day) {
        String[] sun = sun(s, day);
        long from = day.atStartOfDay(s.tz).toEpochSecond(), noon = from + 12 * 3600;
        double age = moonAge(noon);
        long rise = from + (long) ((6 + age * 24.8 / SYNODIC) % 24 * 3600);
        Map<String, Object> d = Json.obj("sunrise", sun[0], "sunset", sun[1],
                "moonrise", Instant.ofEpochSecond(rise).atZone(s.tz).format(HM),
                "moonset", Instant.ofEpochSecond(rise + 44640).atZone(s.tz).format(HM),
                "moon", String.valueOf(Math.round(50 * (1 - Math.cos(2 * Math.PI * age / SYNODIC)))),
                "moon_img", String.valueOf(Math.round(age / SYNODIC * 30) % 31));
        int highs = 0, lows = 0;
        double max = s.station.range / 2 * 1.25;
        for (long t = from; t < from + 86400; t += 300) {
            double prev = tide(s.station, t - 300), cur = tide(s.station, t), next = tide(s.station, t + 300);
            boolean high = cur > prev && cur >= next, low = cur < prev && cur <= next;
            if (!high && !low) continue;
            String k = (high ? "hightide" + highs++ : "lowtide" + lows++);
            d.put(k + "_time", Instant.ofEpochSecond(t).atZone(s.tz).format(HM));
            d.put(k + "_height", r2(cur));
            d.put(k + "_coef", (int) Math.round(20 + 100 * amplitude(s.station, t) / max));
        }
        return d;
    }

    /** GRAPH: a header row, then one [minute, height] row every 10 minutes of the local day, 00:00 to 24:00. */
    static List<Object> dailyGraph(Spot s, LocalDate day) {
        List<Object> rows = new ArrayList<>();
        rows.add(List.of("minute", "height"));
        long from = day.atStartOfDay(s.tz).toEpochSecond();
        for (int k = 0; k <= 144; k++) rows.add(List.of(k * 10, r2(tide(s.station, from + k * 600L))));
        return rows;
    }

    // ------------------------------------------------------------------ webcam pictures

    /** A JPEG of the view at the camera's spot now: sky by local hour, sea by wave height. */
    byte[] picture(Webcam w, int width, int height, long now) throws IOException {
        Spot s = spots.get(w.spot);
        Map<String, Object> c = condition(s, now);
        int hour = Instant.ofEpochSecond(now).atZone(s.tz).getHour();
        boolean day = hour >= 7 && hour < 20;
        double clouds = Json.num(c.get("Clouds")) / 100, waves = Json.num(c.get("WaveHeight"));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int horizon = height / 2 + (w.id % 5 - 2) * height / 40;
        Color sky = day ? new Color((int) (90 + 120 * clouds), (int) (150 + 80 * clouds), 235) : new Color(15, 20, 50);
        g.setColor(sky);
        g.fillRect(0, 0, width, horizon);
        g.setColor(day ? new Color(255, 220, 90) : new Color(230, 230, 210));
        g.fillOval(width * (hour % 12 + 1) / 14, height / 10, height / 8, height / 8);
        g.setColor(day ? new Color(20, 90, 150) : new Color(10, 30, 60));
        g.fillRect(0, horizon, width, height - horizon);
        g.setColor(day ? new Color(230, 240, 250) : new Color(90, 100, 120));
        int rows = 3 + (int) Math.round(waves * 3);
        for (int k = 0; k < rows; k++) {
            int y = horizon + (k + 1) * (height - horizon) / (rows + 1);
            g.fillRect((int) ((k * 37 + now / 60) % Math.max(1, width / 3)), y, width / 2, Math.max(1, height / 120));
        }
        g.setColor(new Color(220, 200, 150));
        g.fillRect(0, height * 9 / 10, width, height / 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
