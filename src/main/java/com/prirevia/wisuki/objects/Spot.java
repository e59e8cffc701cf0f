/*
 * Models one spot: its id, name, coordinates, region, country, time zone, webcams, daily map
 * markers, forecast, tide calendar and related counters. Instances come from a search item, from
 * one of two JSON shapes (full detail or summary), or from a Parcel, and the JSON constructor
 * routes each shape into the same setters. The time zone offset in hours is kept in a nullable
 * field; when it is absent, it is derived lazily from the zone id through Joda-Time, and
 * setForecast can also supply that id. Webcams are re-sorted by distance on each insertion, and
 * equality and hashing depend on the spot id alone.
 */
package com.prirevia.wisuki.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objeto que representa un SPOT con sus datos.
 */
public class  Spot implements Parcelable {
    /**
     * Keys read from spot JSON in both shapes handled by the JSON constructor; these four are
     * protected, so subclasses can read the same keys.
     */
    protected static final String TAG_ID = "id";
    protected static final String TAG_NAME = "name";
    protected static final String TAG_LAT = "lat";
    protected static final String TAG_LON = "lon";
    private static final String TAG_TIMEZONE = "time_zone";
    private static final String TAG_DISTANCE = "distance";
    private static final String TAG_POSTS = "posts";
    private static final String TAG_FAV_USERS = "fav_users";
    private static final String TAG_TIMEZONE_ID = "timezone_id";
    /**
     * The key webcams carries an array of webcam objects in the full-detail shape and a plain
     * count in the summary shape; the constructor reads it with getJSONArray or optInt
     * accordingly.
     */
    private static final String TAG_WEBCAMS = "webcams";
    private static final String TAG_TIDE_ENABLED = "tide_enabled";
    private static final String TAG_WEBCAMS_ENABLED = "webcams";
    private static final String TAG_COUNTRY_CODE = "country_code";

    /**
     * Keys inside each element of the full-detail webcams array; every one is read with a get
     * method, so one missing key fails the whole spot with JSONException.
     */
    private static final String TAG_WEBCAM_ID = "id";
    private static final String TAG_WEBCAM_LAT = "lat";
    private static final String TAG_WEBCAM_LON = "lon";
    private static final String TAG_WEBCAM_DISTANCE = "distance";
    private static final String TAG_WEBCAM_TITLE = "title";
    private static final String TAG_WEBCAM_SOURCE_URL = "source_url";
    private static final String TAG_WEBCAM_HEIGHT = "height";
    private static final String TAG_WEBCAM_WIDTH = "width";
    private static final String TAG_WEBCAM_TYPE = "source_embed_mode";
    private static final String TAG_WEBCAM_SOURCE_EMBED_URL = "source_embed_url";
    private static final String TAG_WEBCAM_RELOAD_TIME = "source_image_reload";

    protected int spotID;
    protected int regionId;
    protected int subRegionId;
    protected String spotName;
    protected String subRegion;
    protected String region;
    protected double lat;
    protected double lon;
    /**
     * Offset from UTC in hours, possibly fractional such as 5.5; it is boxed so that null means
     * not yet known. getTimeZoneOffset fills it from timezoneId, while getTimeZoneInSeconds and
     * getTimezoneString unbox it and throw NullPointerException while it is null.
     */
    protected Double timeZone;
    protected boolean forceNotWaves;
    protected boolean tideEnabled;
    protected boolean sessionData;
    protected String timezoneId;
    protected boolean webcamsEnabled;
    protected int numberOfWebcams;
    private int omitted;
    protected int fans;
    /**
     * Kept in ascending distance order by addWebcam. The no-argument, search-item, JSON and Parcel
     * constructors create this list and markers; the two field constructors leave both null.
     */
    protected ArrayList<Webcam> webcams;
    protected LinkedData linkedData;
    protected String tideStationId;
    protected boolean isPrivate = false;
    protected double distance;
    protected int posts;
    protected String country;
    protected int alertId;
    /**
     * Per-day markers from the summary JSON, in response order; each pairs a day with a level
     * string.
     */
    protected ArrayList<MapMarker> markers;
    protected Condition condition;
    protected Forecast forecast;
    protected TideCalendar tideCalendar;

    public Spot() {
        markers = new ArrayList<>();
        webcams = new ArrayList<>();
    }

    /**
     * Fills only the passed fields; timezoneId stays null, so the numeric timezone given here is
     * the only offset source.
     */
    public Spot(int _id, String name, double lat, double lon, double timezone, boolean notWaveOption, boolean hasTide, Condition condition) {
        this.spotID = _id;
        this.spotName = name;
        this.lat = lat;
        this.lon = lon;
        this.timeZone = timezone;
        this.forceNotWaves = notWaveOption;
        this.tideEnabled = hasTide;
        this.condition = condition;
    }

    public Spot(int _id, String name, Condition condition) {
        this.spotID = _id;
        this.spotName = name;
        this.condition = condition;
    }

    /**
     * Copies a search result. Region and sub-region ids are set to 1, not a real id, whenever the
     * name is anything but the text "null", so a non-zero id marks that the name is present.
     * getRegion and getSubRegion must return non-null here, or equals throws NullPointerException.
     * The time zone stays unknown.
     */
    public Spot(SpotSearchItem spotSearchItem) {
        markers = new ArrayList<>();
        webcams = new ArrayList<>();
        setSpotName(spotSearchItem.getName());
        setCountry(spotSearchItem.getCountryCode());
        setRegion(spotSearchItem.getRegion());
        if (!getRegion().equals("null"))
            setRegionId(1);
        setLat(spotSearchItem.getLat());
        setLon(spotSearchItem.getLon());
        setSubRegion(spotSearchItem.getSubregion());
        if (!getSubRegion().equals("null"))
            setSubRegionId(1);
        setSpotID(spotSearchItem.getSpotId());
    }

    /**
     * Parses spot JSON. With fullDetail, the object must carry a numeric time_zone, timezone_id,
     * tide_enabled, a webcams array and fav_users. Otherwise it is the summary shape, with region
     * names and ids, a webcam count, an optional distance and optional day markers. Keys read with
     * get throw JSONException when missing, while optInt and optString fall back to 0 and an empty
     * string.
     */
    public Spot(JSONObject object, boolean fullDetail) throws JSONException {
        webcams = new ArrayList<>();
        markers = new ArrayList<>();
        if (fullDetail) {
            setSpotID(object.getInt(TAG_ID));
            setSpotName(object.getString(TAG_NAME));

            setLat(object.getDouble(TAG_LAT));
            setLon(object.getDouble(TAG_LON));
            setTimeZone(object.getDouble(TAG_TIMEZONE));
            setTimezoneId(object.getString(TAG_TIMEZONE_ID));
            setTideEnabled(object.getBoolean(TAG_TIDE_ENABLED));
            setPosts(object.optInt(TAG_POSTS, 0));
            setCountry(object.optString(TAG_COUNTRY_CODE));

            // This local array hides the field of the same name; addWebcam still writes to the
            // field.
            JSONArray webcams = object.getJSONArray(TAG_WEBCAMS);

            for (int i = 0; i < webcams.length(); i++) {
                Webcam webcamItem;

                // Storing each json item in variable
                JSONObject c = webcams.getJSONObject(i);
                webcamItem = new Webcam();

                webcamItem.setDistance(c.getDouble(TAG_WEBCAM_DISTANCE))
                        .setId(c.getInt(TAG_WEBCAM_ID))
                        .setLat(c.getDouble(TAG_WEBCAM_LAT))
                        .setLon(c.getDouble(TAG_WEBCAM_LON))
                        .setTitle(c.getString(TAG_WEBCAM_TITLE))
                        .setSourceURL(c.getString(TAG_WEBCAM_SOURCE_URL))
                        .setWidth(c.getInt(TAG_WEBCAM_WIDTH))
                        .setHeight(c.getInt(TAG_WEBCAM_HEIGHT))
                        .setType(c.getString(TAG_WEBCAM_TYPE))
                        .setSourceEmbedURL(c.getString(TAG_WEBCAM_SOURCE_EMBED_URL))
                        .setReloadTime(c.getInt(TAG_WEBCAM_RELOAD_TIME));
                // addWebcam re-sorts the whole list after each insertion, so the final list is
                // ordered by distance whatever order the array had.
                addWebcam(webcamItem);
            }

            // In this shape the flag follows the array length, so an empty array disables webcams.
            setWebcamsEnabled(webcams.length() > 0);
            setFans(object.getInt(TAG_FAV_USERS));
        } else {
            setRegion(object.optString("region_name"));
            setSubRegion(object.optString("sub_region_name"));
            setRegionId(object.getInt("region_id"));
            setSubRegionId(object.getInt("sub_region_id"));
            setCountry(object.getString(TAG_COUNTRY_CODE));
            setSpotID(object.getInt(TAG_ID));
            setSpotName(object.getString(TAG_NAME));

            setLat(object.getDouble(TAG_LAT));
            setLon(object.getDouble(TAG_LON));
            setPosts(object.optInt(TAG_POSTS,0));
            // Here the key holds a count; optInt yields 0 when it is missing or not numeric, which
            // turns the webcam flag below off.
            setNumberOfWebcams(object.optInt(TAG_WEBCAMS));
            setFans(object.getInt(TAG_FAV_USERS));
            setTimezoneId(object.getString(TAG_TIMEZONE_ID));
            // Called only for its side effect: the summary shape has no numeric offset, so this
            // derives and caches timeZone from the zone id just set. An unknown zone id makes
            // Joda-Time throw IllegalArgumentException out of the constructor.
            getTimeZoneOffset();

            if (getNumberOfWebcams() > 0) {
                setWebcamsEnabled(true);
            } else {
                setWebcamsEnabled(false);
            }

            setTideEnabled(object.getBoolean(TAG_TIDE_ENABLED));
            // Distance is optional; without it the field keeps 0.
            if (object.has(TAG_DISTANCE))
                setDistance(object.getDouble(TAG_DISTANCE));
            JSONArray markers = object.optJSONArray("new_markers_date");

            if (markers != null) {
                for (int i=0;i<markers.length();i++) {
                    // Each day string in the form yyyy-MM-dd is parsed as midnight UTC; MapMarker
                    // then truncates to the start of day in that same zone, which leaves it
                    // unchanged.
                    DateTime date = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(DateTimeZone.UTC).parseDateTime(markers.getJSONObject(i).getString("day"));
                    String value = markers.getJSONObject(i).getString("level");
                    MapMarker marker = new MapMarker(date, value);
                    // The list starts empty and i rises by one, so adding at index i appends and
                    // keeps the array's order.
                    this.markers.add(i, marker);
                }
            }
        }
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getSubRegionId() {
        return subRegionId;
    }

    public void setSubRegionId(int subRegionId) {
        this.subRegionId = subRegionId;
    }

    public boolean isSessionData() {
        return sessionData;
    }

    public void setSessionData(boolean sessionData) {
        this.sessionData = sessionData;
    }

    public LinkedData getLinkedData() {
        return linkedData;
    }

    public void setLinkedData(LinkedData linkedData) {
        this.linkedData = linkedData;
    }

    public int getPosts() {
        return posts;
    }

    public void setPosts(int posts) {
        this.posts = posts;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public TideCalendar getTideCalendar() {
        return tideCalendar;
    }

    public void setTideCalendar(TideCalendar tideCalendar) {
        this.tideCalendar = tideCalendar;
    }

    public int getNumberOfWebcams() {
        return numberOfWebcams;
    }

    public void setNumberOfWebcams(int numberOfWebcams) {
        this.numberOfWebcams = numberOfWebcams;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public Forecast getForecast() {
        return forecast;
    }

    /**
     * Converts the hour offset to whole seconds with rounding: 5.5 gives 19800 and -3.75 gives
     * -13500. Throws NullPointerException while timeZone is null.
     */
    public int getTimeZoneInSeconds() {
        return (int) Math.round(timeZone * 3600);
    }

    /**
     * Stores the forecast and, when no zone id is known yet, borrows the forecast's zone id and
     * derives the offset from it. An already set timeZone is kept, because getTimeZoneOffset only
     * fills a null. Any exception here is ignored: a null forecast leaves both values unset, and
     * an unknown id leaves timezoneId set while timeZone stays null.
     */
    public void setForecast(Forecast forecast) {
        this.forecast = forecast;
        if (timezoneId == null) {
            try {
                timezoneId = forecast.getTimezoneId();
                getTimeZoneOffset();
            } catch (Exception ex) {
                //nothing to do
            }
        }
        // For a private spot, every condition that has waves gets hasWaves set to the inverse of
        // forceNotWaves, so waves are switched off when forced and left on otherwise; conditions
        // without waves are never turned on. This loop is outside the try, so a private spot needs
        // a non-null forecast.
        if (isPrivate()) {
            for (ForecastCondition condition : forecast.getPlainConditions()) {
                if (condition.hasWaves()) {
                    condition.setHasWaves(!forceNotWaves);
                }
            }
        }
    }

    public int getOmitted() {
        return omitted;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public String getTideStationId() {
        return tideStationId;
    }

    public void setTideStationId(String tideStationId) {
        this.tideStationId = tideStationId;
    }

    public void setOmitted(int omitted) {
        this.omitted = omitted;
    }

    public Spot(JSONObject object) throws JSONException {
        this(object, false);
    }

    public void setWebcamsEnabled(boolean webcams) {
        this.webcamsEnabled = webcams;
    }


    public boolean isWebcamsEnabled() {
        return webcamsEnabled;
    }

    public void addWebcam(Webcam item) {
        webcams.add(item);
        // Sorts ascending by distance; Collections.sort is stable, so webcams at equal distance
        // keep their insertion order.
        Collections.sort(webcams, new Comparator<Webcam>() {
            @Override
            public int compare(Webcam lhs, Webcam rhs) {
                return new Double(lhs.getDistance()).compareTo(rhs.getDistance());
            }
        });
    }

    public ArrayList<Webcam> getWebcams() {
        return webcams;
    }

    public int getSpotID() {
        return spotID;
    }

    public void setSpotID(int spotID) {
        this.spotID = spotID;
    }

    public String getSpotName() {
        return spotName;
    }

    public void setSpotName(String spotName) {
        this.spotName = spotName;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Returns the cached offset in hours, or first derives it from timezoneId using the zone's
     * offset at the current instant: 7,200,000 ms becomes 2.0 and 19,800,000 ms becomes 5.5.
     * Because the value is cached, it reflects the daylight-saving state at the first call, not at
     * later ones.
     */
    public double getTimeZoneOffset() {
        if (timeZone == null) {
            timeZone = (long) DateTimeZone.forID(timezoneId).getOffset(new DateTime())/(1000.0*60.0*60.0);
        }
        return timeZone;
    }

    public void setTimeZone(double timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isForceNotWaves() {
        return forceNotWaves;
    }

    public void setForceNotWaves(boolean force_not_waves) {
        this.forceNotWaves = force_not_waves;
    }

    public boolean isTideEnabled() {
        return tideEnabled;
    }

    public void setTideEnabled(boolean isTideEnabled) {
        this.tideEnabled = isTideEnabled;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSubRegion() {
        return subRegion;
    }

    public void setSubRegion(String subRegion) {
        this.subRegion = subRegion;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    /**
     * Compares latitudes by their exact values in ascending order. Latitudes 43.125 and 43.12
     * therefore do not compare as equal.
     */
    public static class SortByLat implements Comparator<Spot> {
        @Override
        public int compare(Spot s1, Spot s2) {
            return Double.compare(s1.getLat(), s2.getLat());
        }
    }

    /**
     * Ascending by exact longitude, the counterpart of SortByLat.
     */
    public static class SortByLon implements Comparator<Spot> {
        @Override
        public int compare(Spot s1, Spot s2) {
            return Double.compare(s1.getLon(), s2.getLon());
        }
    }

    /**
     * Formats timeZone as a label. intValue truncates toward zero, and the minutes use the
     * absolute fractional part. For example, 5.5 gives hours 5 and minutes 30, so UTC +5:30; -3.5
     * gives hours -3 and minutes 30, so UTC -3:30; 0.0 gives UTC +0. Minutes are not zero-padded,
     * and a null timeZone throws NullPointerException.
     */
    public String getTimezoneString() {
        String plus = (timeZone >= 0.0) ? "+" : "";
        int hours = timeZone.intValue();
        double minutesDouble = timeZone - hours;
        int minutes = 0;
        if (minutesDouble != 0.0) {
            minutes = (int) Math.abs(minutesDouble * 60);
        }
        String offsetString = Integer.toString(hours);
        if (minutes != 0) {
            offsetString += ":" + minutes;
        }
        return "UTC " + plus + offsetString;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a spot through the Parcel constructor, which reads the fields in writeToParcel's
     * order.
     */
    public static final Parcelable.Creator<Spot> CREATOR = new Parcelable.Creator<Spot>() {
        @Override
        public Spot createFromParcel(Parcel in) {
            return new Spot(in);
        }

        @Override
        public Spot[] newArray(int size) {
            return new Spot[size];
        }
    };

    /**
     * Writes only the id, name, coordinates, tide flag, condition, forecast and webcams flag.
     * Region, time zone, webcams, markers and the other fields are not carried and come back as
     * defaults, with empty lists and a null timeZone. readFromParcel must read the same values in
     * the same order and with the same types.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(spotID);
        dest.writeString(spotName);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeByte((byte) (tideEnabled ? 1 : 0));
        dest.writeParcelable(condition, flags);
        dest.writeParcelable(forecast, flags);
        // Written as an int while tideEnabled is a byte; the reader uses readInt and readByte to
        // match.
        dest.writeInt(webcamsEnabled?1:0);
    }

    /**
     * Hash and equality use spotID alone, so two spots with the same id are equal even when their
     * other data differ, and hash-based sets keep one per id.
     */
    @Override
    public int hashCode() {
        return spotID;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof Spot)) {
            return false;
        }
        if (spotID != ((Spot)o).spotID) {
            return false;
        }
        return true;
    }

    /**
     * Reads in writeToParcel's order; any byte other than 0 counts as tide enabled, while webcams
     * are enabled only for an int of exactly 1.
     */
    private void readFromParcel(Parcel in) {
        spotID = in.readInt();
        spotName = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        tideEnabled = (in.readByte()!=0)?true:false;
        condition = in.readParcelable(Condition.class.getClassLoader());
        forecast = in.readParcelable(Forecast.class.getClassLoader());
        webcamsEnabled = in.readInt()==1;
    }

    public ArrayList<MapMarker> getMarkers() {
        return markers;
    }

    /**
     * A single day on the spot's marker timeline, with a level string. Both constructors move the
     * date to the start of its day in the date's own zone, but setDate stores the value as given.
     */
    public static class MapMarker {
        DateTime date;
        String value;

        public MapMarker(DateTime date) {
            this.date = date.withTimeAtStartOfDay();
        }

        public MapMarker(DateTime date, String value) {
            this.date = date.withTimeAtStartOfDay();
            this.value = value;
        }

        public DateTime getDate() {
            return date;
        }

        public void setDate(DateTime date) {
            this.date = date;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Equality is by date instant only, ignoring value; the argument is cast without a type
         * check, so it must be a non-null MapMarker or the call throws.
         */
        public boolean equals(Object o) {
            return ((MapMarker) o).getDate().isEqual(getDate());
        }

        /**
         * Orders markers by ascending date instant.
         */
        public static class SortByDate implements Comparator<MapMarker>
        {
            public int compare(MapMarker left, MapMarker right) {
                return left.getDate().compareTo(right.getDate());
            }
        }
    }

    /**
     * Chains to the no-argument constructor first, so webcams and markers are empty lists rather
     * than null, then fills the parcelled fields.
     */
    public Spot(Parcel in) {
        this();
        readFromParcel(in);
    }
}
