package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Chart;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.activities.Purchases;
import com.prirevia.wisuki.activities.WebcamActivity;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.adapter_items.Tide;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.fragments.DetailedTideFragment;
import com.prirevia.wisuki.fragments.ForecastFragment;
import com.prirevia.wisuki.fragments.MapFragment;
import com.prirevia.wisuki.fragments.RadarFragment;
import com.prirevia.wisuki.fragments.TideFragment;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.DetailedTide;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.Webcam;
import com.prirevia.wisuki.parsers.SuccessParser;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * The spot screen (Detailed) as a spot list opens it, against the stand-in server: forecast tabs, graph,
 * radar, map, tides, webcams, a posted session's conditions and the menu's mode switches; then the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SpotDetailJobsTest extends AppTestBase {

    private static final String TARIFA = "Tarifa - Los Lances";

    /** These singletons live as long as the process and hold the last test's app: each test starts without them. */
    @Before
    public void startAsANewInstallation() throws Exception {
        for (Class<?> c : new Class<?>[]{Session.class, AppPreferences.class, SharedMemoryManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** J15: a list row opens the forecast; the tabs show its hours, the subtitle local time and water. */
    @Test
    public void listRowOpensTheForecastTabs() {
        Detailed d = openFavorite(TARIFA, 1);
        shown(d, "#forecastHourTextView");
        assertEquals(3, hourStep(d));
        tapOn(d, "1H");
        assertTrue(drawUntil(d, () -> hourStep(d) == 1, 10000));
        String subtitle = ((Toolbar) d.findViewById(R.id.toolbar)).getSubtitle().toString();
        assertTrue(subtitle, subtitle.startsWith("Local time") && subtitle.contains("Water"));
        tapOn(d, "24H");
        shown(d, "#dateTextView24h");
        // The last-update check stored the server's forecast run.
        assertEquals(System.currentTimeMillis() / 1000 / 21600 * 21600, AppPreferences.getInstance(d).getLastForecastUpdate());
    }

    /** J16: turning the device to landscape opens the graph of the spot's forecast; so does the chart button. */
    @Test
    public void landscapeOrChartButtonDrawsTheForecastGraph() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Detailed d = openFavorite(TARIFA, 1);
        shown(d, "3H");
        // Gravity along the device's x axis: held in landscape.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        Chart chart = open(Chart.class);
        ImageView graph = chart.findViewById(R.id.chartImageView);
        assertTrue(waitFor(() -> graph.getDrawable() != null, 10000));
        TextView wind = chart.findViewById(R.id.windTextView);
        assertTrue(drawUntil(chart, () -> wind.getText().length() > 0, 10000));
        chart.finish();
        shadowOf(d).receiveResult(chart.getIntent(), Activity.RESULT_CANCELED, null);
        tapOn(d, "Graph");
        assertEquals(Chart.class.getName(), started().getComponent().getClassName());
    }

    /** J17: the radar shows the hour on the slider; the step button moves it an hour on. */
    @Test
    public void radarFollowsTheHourSlider() {
        Detailed d = openFavorite(TARIFA, 1);
        choose(d, "#radarTV");
        TextView wind = (TextView) shown(d, "#radarWindAverageTextView");
        SeekBar slider = d.findViewById(R.id.seekBar);
        Spot spot = SharedMemoryManager.getInstance(d).getSpot(1);
        int at = slider.getProgress();
        for (int i = 0; i < 3; i++) tapOn(d, "#nextStep");
        assertEquals(at + 3, slider.getProgress());
        String expected = String.valueOf(Math.round(spot.getForecast().getPlainConditions().get(at + 3).getWindAverageUserUnits(d)));
        assertTrue(waitFor(() -> wind.getText().toString().equals(expected), 2000));
    }

    /** J11: the map shows the spots' condition markers, the spot's tide and webcam markers; panning reloads. */
    @Test
    public void mapShowsMarkersAndPanningExplores() {
        Detailed d = openFavorite(TARIFA, 1);
        choose(d, "#mapTV");
        shown(d, "El Palmar");
        shown(d, "Tarifa harbour");
        String today = subtitle(d);
        tapOn(d, "#nextTideDay");
        assertFalse(today.equals(subtitle(d)));
        assertNull(find(d.getWindow().getDecorView(), "Sagres - Tonel"));
        View map = mapView(d);
        drag(map, 1200, 0);
        shown(d, "Sagres - Tonel");
        assertEquals("Explore", ((Toolbar) d.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Detailed.EXPLORE, shadowOf(d).getResultCode());
    }

    /** J11: back from a spot's webcams list, each spot marker shows once; the spot's marker brings back its tide station. */
    @Test
    public void mapAfterTheWebcamsListOpensTheSpotsMarkersAgain() {
        Detailed d = openFavorite(TARIFA, 1);
        choose(d, "#mapTV");
        tapOn(d, "Los Lances beach");
        tapOn(d, "webcam #101");
        shown(d, "#webcamsListView");
        d.onBackPressed();
        tapOn(d, TARIFA);
        tapOn(d, "Tarifa");
        shown(d, "Buoy 1");
        ViewGroup map = mapView(d);
        int palmar = 0;
        for (int i = 0; i < map.getChildCount(); i++) if ("El Palmar".equals(String.valueOf(map.getChildAt(i).getContentDescription()))) palmar++;
        assertEquals(1, palmar);
    }

    /** J18: a tide calendar, a day's curve; a spot without tides gets the server's "no tides". */
    @Test
    public void tidesShowCalendarAndDayOrTheNoTidesState() {
        MainActivity main = startWithFavorites(1, 4);
        tapOn(main, TARIFA);
        Detailed d = open(Detailed.class);
        choose(d, "#tideTV");
        shown(d, "Tide station: Tarifa");
        String day = text(d, "#day");
        Spot spot = SharedMemoryManager.getInstance(d).getSpot(1);
        String before = step(new DateTime(DateTimeZone.UTC).plusSeconds(spot.getTimeZoneInSeconds()));
        tapOn(d, "#day");
        assertTrue(waitFor(() -> d.getCurrentMainFragment() instanceof DetailedTideFragment, 10000));
        assertEquals(day, text(d, "#day"));
        assertTrue(waitFor(() -> !text(d, "#tide_info").trim().isEmpty(), 10000));
        // The pointer stands at the spot's time now (a 10-minute step may pass meanwhile).
        String pointer = text(d, "#tide_info").trim(), after = step(new DateTime(DateTimeZone.UTC).plusSeconds(spot.getTimeZoneInSeconds()));
        assertTrue(pointer, pointer.startsWith(before + " ") || pointer.startsWith(after + " "));
        // The spot screen opens in the mode chosen last: Marbella has no tide station.
        d.finish();
        tapOn(main, "Marbella");
        Detailed marbella = open(Detailed.class);
        assertTrue(waitFor(() -> marbella.getCurrentMainFragment() instanceof TideFragment, 10000));
        shown(marbella, "Tide is not available for this spot");
    }

    /** J18: ◀ and ▶ draw the curve of the day they reach, the one the server gives for that day. */
    @Test
    public void dayButtonsDrawTheDayTheyReach() throws Exception {
        Detailed d = openFavorite(TARIFA, 1);
        choose(d, "#tideTV");
        List<String> rows = new ArrayList<>();
        assertTrue(waitFor(() -> { rows.clear(); collect(d.getWindow().getDecorView(), "#day", rows); return rows.size() > 2; }, 10000));
        tapOn(d, rows.get(2));
        List<Tide> days = SharedMemoryManager.getInstance(d).getSpot(1).getTideCalendar().getDays();
        assertTrue(waitFor(() -> days.get(2).getDetailedTide() != null, 10000));
        tapOn(d, "#previousTideDay");
        assertTrue(waitFor(() -> days.get(1).getDetailedTide() != null, 10000));
        tapOn(d, "#nextTideDay");
        tapOn(d, "#nextTideDay");
        assertTrue(waitFor(() -> days.get(3).getDetailedTide() != null, 10000));
        for (int i : new int[]{1, 3}) {
            String date = days.get(i).getDateTime().toString("yyyy-MM-dd");
            double[] served = new DetailedTide(new JSONArray(get("controller=tides&action=getdailygraph&idspot=1&day=" + date))).getData();
            assertArrayEquals(date, served, days.get(i).getDetailedTide().getData(), 1e-9);
        }
    }

    /** J19: a webcam marker's info window lists the spot's webcams; one opens full screen. */
    @Test
    public void webcamMarkerLeadsToTheSpotsWebcams() throws Exception {
        Detailed d = openFavorite(TARIFA, 1);
        choose(d, "#mapTV");
        tapOn(d, "Los Lances beach");
        tapOn(d, "webcam #101");
        shown(d, "#webcamsListView");
        tapOn(d, "Tarifa harbour");
        WebcamActivity cam = open(WebcamActivity.class);
        assertEquals(106, ((Webcam) cam.getIntent().getParcelableExtra("webcam")).getId());
        WebView web = cam.findViewById(R.id.webView);
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
        Matcher image = Pattern.compile("src=\"file://([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(image.find());
        assertEquals(720, BitmapFactory.decodeFile(image.group(1)).getHeight());
        // Unpaid: the refresh countdown is a link to Purchases.
        tapOn(cam, "Enable Frame streaming");
        assertEquals(Purchases.class.getName(), started().getComponent().getClassName());
    }

    /** J21: a post's conditions open the spot at the session's date, with the community menu. */
    @Test
    public void postedSessionOpensItsConditions() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapOn(main, "Community");
        String wind = text(main, "#forecastWindAverageTextView");
        tapOn(main, "#mainLayoutForecast");
        Detailed d = open(Detailed.class);
        assertTrue(d.getCurrentMainFragment() instanceof RadarFragment);
        assertTrue(waitFor(() -> wind.equals(text(d, "#radarWindAverageTextView")), 10000));
        tapOn(d, "Menu");
        DateTime session = (DateTime) d.getIntent().getSerializableExtra("selected_date");
        assertTrue(text(d, "#fansTV").contains(String.valueOf(session.getYear())));
        assertNull(find(d.getWindow().getDecorView(), "#mapTV"));
        // The session's tide curve: the pointer stands at the session's time.
        tapOn(d, "#tideTV");
        assertTrue(waitFor(() -> d.getCurrentMainFragment() instanceof DetailedTideFragment, 10000));
        assertTrue(waitFor(() -> !text(d, "#tide_info").trim().isEmpty(), 10000));
        String at = step(session.withZone(DateTimeZone.forTimeZone(TimeZone.getDefault())));
        assertTrue(text(d, "#tide_info"), text(d, "#tide_info").trim().startsWith(at + " "));
    }

    /** J13: the menu switches the spot screen's mode and keeps it (the map's choice: see the J11 test). */
    @Test
    public void menuSwitchesModes() {
        Detailed d = openFavorite(TARIFA, 1);
        String[] choices = {"#radarTV", "#tideTV", "#forecastTV"};
        Class<?>[] shows = {RadarFragment.class, TideFragment.class, ForecastFragment.class};
        int[] modes = {2, 4, 1};
        for (int i = 0; i < choices.length; i++) {
            choose(d, choices[i]);
            Class<?> type = shows[i];
            assertTrue(choices[i], waitFor(() -> type.isInstance(d.getCurrentMainFragment()), 10000));
            assertEquals(modes[i], AppPreferences.getInstance(d).getAppMode());
        }
    }

    /**
     * Rules: the forecast's hourly slots are splined from the server's 3-hourly local points, and the
     * tide rows fill those slots in order.
     */
    @Test
    public void hourlySlotsAreSplinedFromThreeHourlyPointsAndCarryTheTide() throws Exception {
        Detailed d = openFavorite(TARIFA, 1);
        Spot spot = SharedMemoryManager.getInstance(d).getSpot(1);
        assertTrue(waitFor(() -> spot.getForecast() != null && spot.getForecast().getPlainConditions().get(0).hasTide(), 10000));
        JSONObject days = new JSONObject(get("controller=spots&action=getforecast&forecast_240h=true&id=1")).getJSONObject("days");
        JSONArray tides = new JSONArray(get("controller=tides&action=gettide&forecast_240h=true&idspot=1"));
        ArrayList<ForecastCondition> hours = spot.getForecast().getPlainConditions();
        for (int i = 0; i < hours.size(); i++) {
            ForecastCondition c = hours.get(i);
            JSONObject day = days.optJSONObject(c.getDate().toString("yyyy-MM-dd"));
            JSONObject point = day == null ? null : day.getJSONObject("hours").optJSONObject(c.getDate().toString("HH:mm:ss"));
            if (i > 0) assertEquals(3600000, c.getDate().getMillis() - hours.get(i - 1).getDate().getMillis());
            if (i % 3 == 0) {
                assertEquals(point.getDouble("Wind"), c.getWindAverage(), 1e-9);
            } else if (i - i % 3 + 3 < hours.size()) {
                assertNull(point);
                double a = hours.get(i - i % 3).getWindAverage(), b = hours.get(i - i % 3 + 3).getWindAverage();
                double spread = Math.abs(a - b) + 0.5;
                assertTrue(c.getWindAverage() > Math.min(a, b) - spread && c.getWindAverage() < Math.max(a, b) + spread);
            }
            assertEquals(tides.getJSONArray(i + 1).getString(0), c.getDate().toString("yyyy-MM-dd HH:mm:ss"));
            assertEquals(tides.getJSONArray(i + 1).getDouble(1), c.getTide(), 1e-9);
        }
    }

    /** Rule: during the restriction hour an unpaid user sees the Pro overlay on the 1H tab, the radar and the graph. */
    @Test
    public void proOverlayShowsToAnUnpaidUser() {
        MainActivity main = startWithFavorites(1);
        // A user past the third launch of the app.
        for (int i = 0; i < 8 && AppPreferences.getInstance(main).getLaunchTimes() <= 3; i++) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        AppPreferences prefs = AppPreferences.getInstance(main);
        prefs.setLastProRestrictionDate(new DateTime().plusMinutes(30));
        tapOn(main, TARIFA);
        Detailed d = open(Detailed.class);
        assertFalse(Session.getInstance(d).isPro());
        tapOn(d, "1H");
        tapOn(d, "Upgrade to PRO");
        assertEquals(Purchases.class.getName(), started().getComponent().getClassName());
        choose(d, "#radarTV");
        shown(d, "Upgrade to PRO");
        choose(d, "#forecastTV");
        tapOn(d, "Graph");
        Chart chart = open(Chart.class);
        shown(chart, "Upgrade to PRO");
        assertNull(find(chart.getWindow().getDecorView(), "#chartImageView"));
    }

    // --- helpers ---


    /** Starts the app with these spots among the favourites (added through the app's own call). */
    private static MainActivity startWithFavorites(int... spotIds) {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Session session = Session.getInstance(first);
        assertTrue(waitFor(() -> !session.isNotInitialized(), 10000));
        int[] pending = {spotIds.length};
        for (int id : spotIds) {
            Spot spot = new Spot();
            spot.setSpotID(id);
            ForecastApi.addToFavorites(first, session.getUser(), spot, new SuccessParser(first), new OnNewApiRequest() {
                @Override
                public void onSuccess() {
                    pending[0]--;
                }

                @Override
                public void onFailure() {
                }
            });
        }
        assertTrue(waitFor(() -> pending[0] == 0, 10000));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Detailed openFavorite(String name, int spotId) {
        tapOn(startWithFavorites(spotId), name);
        return open(Detailed.class);
    }

    /** The next activity the app started. */
    private static Intent started() {
        Intent[] next = {null};
        assertTrue(waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000));
        return next[0];
    }

    /** Opens the activity the app just started, as Android would. */
    private static <T extends Activity> T open(Class<T> type) {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View shown(Activity a, String what) {
        View root = a.getWindow().getDecorView();
        assertTrue("shows " + what, waitFor(() -> find(root, what) != null, 10000));
        return find(root, what);
    }

    private static void tapOn(Activity a, String what) {
        assertTrue("taps " + what, tap(shown(a, what), false));
        drawUntil(a, () -> false, 400);
    }

    /** Lets the app run, its window drawn frame by frame (which moves pagers on), until the condition holds. */
    private static boolean drawUntil(Activity a, BooleanSupplier condition, long ms) {
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (waitFor(condition, 16)) return true;
            decor.draw(canvas);
        }
        return false;
    }

    private static String text(Activity a, String what) {
        return ((TextView) shown(a, what)).getText().toString();
    }

    /** The stand-in map's view in the spot screen's map, its markers' icons and windows as children. */
    private static ViewGroup mapView(Detailed d) {
        return (ViewGroup) ((MapFragment) d.getCurrentMainFragment()).getChildFragmentManager().getFragments().get(0).getView();
    }

    private static String subtitle(Detailed d) {
        return String.valueOf(((Toolbar) d.findViewById(R.id.toolbar)).getSubtitle());
    }

    /** Picks a choice from the spot menu. */
    private static void choose(Detailed d, String choice) {
        tapOn(d, "Menu");
        tapOn(d, choice);
        Fragment before = d.getCurrentMainFragment();
        waitFor(() -> d.getCurrentMainFragment() != before, 1000);
    }

    /** The time of day, on the tide curve's 10-minute steps (rounded as the curve's pointer is), as "HH:mm". */
    private static String step(DateTime t) {
        int m = (t.getMinuteOfDay() + 5) / 10 * 10;
        return String.format("%02d:%02d", m / 60 % 24, m % 60);
    }

    /** The hours between the first two rows of the visible forecast list. */
    private static int hourStep(Activity a) {
        List<String> hours = new ArrayList<>();
        collect(a.getWindow().getDecorView(), "#forecastHourTextView", hours);
        return hours.size() < 2 ? -1 : (Integer.parseInt(hours.get(1)) - Integer.parseInt(hours.get(0)) + 24) % 24;
    }

    private static void collect(View v, String id, List<String> out) {
        if (!visible(v)) return;
        if (id.equals("#" + name(v))) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** Drags a finger across the view by dx, dy pixels. */
    private static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 4f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle(300);
    }

    /** A call straight to the stand-in server, for what it answered the app. */
    private static String get(String query) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
