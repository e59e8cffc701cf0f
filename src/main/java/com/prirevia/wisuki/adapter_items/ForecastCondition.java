/*
 * Holds one forecast time slot for a spot: wind and wave values kept by Condition, plus
 * temperature, clouds, humidity, precipitation, tide, sun times and a day or night flag. The JSON
 * constructor parses the UTC time into the spot's zone and then decides day or night from the
 * sunrise and sunset strings, so those values must be set before that step. Values in the user's
 * units are built lazily through one static Units object shared by every instance, and are cached
 * per instance until invalidateUserUnits forces recomputation. Colors and weather drawables are
 * also cached on first use. Instances move between components as Parcelables, and the nested
 * comparators order lists of slots by each measure.
 */
package com.prirevia.wisuki.adapter_items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.objects.Condition;
import com.prirevia.wisuki.shared_prefereces.Units;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.text.ParseException;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastCondition extends Condition {
    private static final String TAG_TEMPERATURE = "Temperature";
    private static final String TAG_CLOUDS = "Clouds";
    private static final String TAG_HUMIDITY = "Humidity";
    private static final String TAG_PRECIPITATION = "Precipitation";
    private static final String TAG_DATE = "LocalDate";
    private static final String TAG_UTC_DATE = "UTCDate";
    /**
     * Cached results of the WkUtilities color lookups; null until the matching getter first runs,
     * and nothing in this class refreshes them afterwards.
     */
    private Integer waveColor;
    private Integer windColor;
    /**
     * Cached drawable ids for the 24 and 32 sizes, filled on first call of the matching getter
     * from clouds, precipitation and temperature.
     */
    private Integer weatherIcon;
    /**
     * Shared by all instances. Once invalidateUserUnits sets it, every UserUnits getter recomputes
     * on each call, because this class never sets it back to false.
     */
    private static boolean invalidateUserUnits;
    private boolean nightCondition;
    private double temperature;
    private double clouds;
    private double humidity;
    private double precipitation;
    /**
     * Scratch value written by getPrecipitationUserUnits; it holds the last result truncated to
     * one decimal.
     */
    private double precipitationRounded;
    private char precipitationUserUnits[];
    /**
     * Per-instance caches of converted values; null means not yet computed.
     */
    private Integer temperatureUserUnits;
    private boolean emptyCondition;
    private Double waveUserUnits;
    private Double windGustUserUnits;
    private Double mTideUserUnits;
    private Double windAverageUserUnits;
    /**
     * Unit preferences loaded lazily from AppPreferences and shared by every instance.
     * invalidateUserUnits clears it so that the next setter reloads it.
     */
    private static Units units;
    /**
     * Clock strings that get ":00" appended and are parsed against the HH:mm:ss part of the
     * pattern, so they are expected as hours and minutes.
     */
    private String sunrise;
    private String sunset;
    private Integer weatherIcon32dp;
    /**
     * Slot time, held in the spot's zone after JSON construction; it stays null on the other
     * constructors until setDate is called.
     */
    private DateTime date;

    /**
     * hasWaves is derived only in the JSON constructor, while hasTide changes only through
     * setHasTide or the parcel.
     */
    private boolean hasWaves;
    private boolean hasTide;
    private double tide;
    /**
     * Zone id read by setIsNightCondition; it is not written to the parcel, so an unparceled copy
     * has it null.
     */
    private String conditionTimezone;


    public boolean hasTide() {
        return hasTide;
    }
    public void setHasTide(boolean hasTide) {
        this.hasTide = hasTide;
    }

    public double getTide() {
        return tide;
    }

    public void setTide(double tide) {
        this.tide = tide;
    }

    public boolean isNightCondition() {
        return nightCondition;
    }

    /**
     * Placeholder slot with no data and a null date, so date-based methods fail until setDate is
     * called.
     */
    public ForecastCondition(){
        this.emptyCondition = true;
    }

    public boolean hasWaves() {
        return hasWaves;
    }

    /**
     * Drops the shared Units and raises the flag, so the next user-unit getter on any instance
     * reloads preferences and recomputes its cached value.
     */
    public static void invalidateUserUnits(){
        invalidateUserUnits = true;
        units = null;
    }

    public void setHasWaves(boolean hasWaves) {
        this.hasWaves = hasWaves;
    }

    /**
     * Numeric fields missing from the JSON default to 0, while a missing UTCDate makes getString
     * throw JSONException.
     */
    public ForecastCondition(JSONObject c, String sunriseTime, String sunsetTime, String timeZoneId) throws JSONException, ParseException {
        super(c);
        setTemperature(c.optDouble(TAG_TEMPERATURE, 0));
        setClouds(c.optDouble(TAG_CLOUDS, 0));
        setHumidity(c.optDouble(TAG_HUMIDITY, 0));
        setPrecipitation(c.optDouble(TAG_PRECIPITATION, 0));
        // The string is read as UTC and then moved to the spot zone, so the instant is unchanged
        // but getHour, getDay and the night check read local clock fields.
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
        String dateUTC = c.getString(TAG_UTC_DATE);
        conditionTimezone = timeZoneId;
        date = dtf.parseDateTime(dateUTC).withZone(DateTimeZone.forID(conditionTimezone));
        sunrise = sunriseTime;
        sunset = sunsetTime;
        // Waves count only when both the inherited height and period are positive; zero in either
        // one means no waves.
        hasWaves = waveHeight > 0 && wavePeriod > 0;
        // Must follow the assignments of date, sunrise, sunset and conditionTimezone above,
        // because setIsNightCondition reads all four.
        setIsNightCondition();
        emptyCondition = false;
    }

    /**
     * Shows the same instant in another zone. nightCondition keeps its old value until
     * setIsNightCondition runs again.
     */
    public void setTimezone(DateTimeZone dateTimeZone){
        setDate(getDate().withZone(dateTimeZone));
    }

    /**
     * Builds sunrise and sunset instants on the slot's local calendar day in the spot zone. The
     * slot is night when it falls strictly before sunrise or strictly after sunset, so a slot
     * exactly at either time counts as day. With sunrise 07:12 and sunset 19:40, a 06:00 slot is
     * night and a 12:00 slot is day. Joda throws IllegalArgumentException when the sun strings do
     * not fit HH:mm.
     */
    public void setIsNightCondition() throws ParseException {
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.forID(conditionTimezone));
        String currentDate = date.toString("yyyy-MM-dd");
        String sunriseDateTime = currentDate + " " + sunrise + ":00";
        String sunsetDateTime = currentDate + " " + sunset + ":00";
        DateTime sr = dtf.parseDateTime(sunriseDateTime).withZone(DateTimeZone.forID(conditionTimezone));
        DateTime ss = dtf.parseDateTime(sunsetDateTime).withZone(DateTimeZone.forID(conditionTimezone));
        nightCondition = date.isBefore(sr) || date.isAfter(ss);
    }

    /**
     * This formatter has no zone, so the result uses the device's default time zone, not
     * conditionTimezone as in setIsNightCondition; getSunsetDateTime does the same.
     */
    public DateTime getSunriseDateTime(){
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        String currentDate = date.toString("yyyy-MM-dd");
        String sunriseDateTime = currentDate + " " + sunrise + ":00";
        return dtf.parseDateTime(sunriseDateTime);
    }

    public DateTime getSunsetDateTime(){
        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        String currentDate = date.toString("yyyy-MM-dd");
        String sunsetDateTime = currentDate + " " + sunset + ":00";
        return dtf.parseDateTime(sunsetDateTime);
    }

    /**
     * North covers windDir 0 to 22.5 inclusive and anything above 337.5, so 350 is north and 337.5
     * itself is not.
     */
    public boolean isNorthWind(){
        return (windDir>=0 && windDir<=22.5) || windDir>337.5;
    }

    /**
     * South is the closed band 157.5 to 202.5, which is 22.5 either side of 180.
     */
    public boolean isSouthWind(){
        return windDir>=157.5 && windDir<=202.5;
    }

    public boolean isEmptyCondition() {
        return emptyCondition;
    }

    /**
     * Full weekday name in the device locale, followed by day and month as two-digit numbers
     * separated by a slash.
     */
    public String getFormattedDate(Context context){
        DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEEE, dd/MM").withLocale(context.getResources().getConfiguration().locale);
        return date.toString(fmt);
    }


    public void setEmptyCondition(boolean emptyCondition) {
        this.emptyCondition = emptyCondition;
    }



    public String getSunrise() {
        return sunrise;
    }

    public String getSunset() {
        return sunset;
    }

    /**
     * Placeholder for a slot with known sun times but no forecast data. The date stays null,
     * hasWaves starts true and hasTide false, and setIsNightCondition is not called here.
     */
    public ForecastCondition(String sunriseTime, String sunsetTime, String timeZoneId) throws ParseException {
        this.sunrise = sunriseTime;
        this.sunset = sunsetTime;
        this.emptyCondition = true;
        this.conditionTimezone = timeZoneId;
        this.hasWaves = true;
        this.hasTide = false;
    }

    public DateTime getDate() {
        return this.date;
    }

    public void setDate(final DateTime date) {
        this.date = date;
    }

    /**
     * Amounts below 0.1 read as zero, so 0.05 returns 0.0 while 0.1 is returned unchanged.
     */
    public double getPrecipitation() {
        return precipitation < 0.1 ? 0.0f : precipitation;
    }

    /**
     * Truncates rather than rounds to one decimal: 1.37 gives (int)13.7 = 13 and then 1.3, while
     * 0.09 gives 0 and returns 0.0. No Units conversion is applied.
     */
    public double getPrecipitationUserUnits(){
            double precipitationMm = precipitation;
            precipitationRounded = (int)(precipitationMm*10);
            precipitationRounded = precipitationRounded/10;
            if( precipitationRounded < 0.1 )
                return 0.0f;
            return precipitationRounded;
    }

    public void setPrecipitation(final double precipitation) {
        this.precipitation = precipitation;
    }

    public double getHumidity() {
        return this.humidity;
    }

    public void setHumidity(final double humidity) {
        this.humidity = humidity;
    }

    public double getTemperature() {
        return this.temperature;
    }

    public void setTemperature(final double temperature) {
        this.temperature = temperature;
    }

    /**
     * Clamps the value into 0 to 100 and writes it back to the field, so a stored 120 becomes 100
     * on the first read and is parceled as 100 afterwards.
     */
    public double getClouds() {
        if(clouds > 100)
            clouds = 100;
        if(clouds < 0)
            clouds = 0;
        return this.clouds;
    }

    /**
     * Day of month in whatever zone date currently carries.
     */
    public int getDay(){
        return date.getDayOfMonth();
    }

    public void setClouds(final double clouds) {
        this.clouds = clouds;
    }

    /**
     * The write order here is the wire format and must match readFromParcel exactly; booleans go
     * out as single bytes 1 or 0. Cached converted values, colors, icons and conditionTimezone are
     * not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(spotID);
        dest.writeString(sunrise);
        dest.writeString(sunset);
        dest.writeSerializable(date);
        dest.writeDouble(windAverage);
        dest.writeDouble(windGust);
        dest.writeDouble(windDir);
        dest.writeDouble(waveHeight);
        dest.writeDouble(wavePeriod);
        dest.writeDouble(waveDir);
        dest.writeDouble(temperature);
        dest.writeDouble(clouds);
        dest.writeDouble(humidity);
        dest.writeDouble(precipitation);
        dest.writeDouble(tide);
        dest.writeByte((byte) (this.hasTide ? 1 : 0));
        dest.writeByte((byte) (this.emptyCondition ? 1 : 0));
        dest.writeByte((byte) (this.nightCondition ? 1 : 0));
        dest.writeByte((byte) (this.hasWaves ? 1 : 0));
    }

    /**
     * Reads in the same order that writeToParcel wrote, and any nonzero byte becomes true. Fields
     * not in the parcel keep their defaults, so the caches are null and get recomputed on first
     * use.
     */
    protected void readFromParcel(Parcel dest){
        spotID = dest.readInt();
        sunrise = dest.readString();
        sunset = dest.readString();
        date = (DateTime) dest.readSerializable();
        windAverage = dest.readDouble();
        windGust = dest.readDouble();
        windDir = dest.readDouble();
        waveHeight = dest.readDouble();
        wavePeriod = dest.readDouble();
        waveDir = dest.readDouble();
        temperature = dest.readDouble();
        clouds = dest.readDouble();
        humidity = dest.readDouble();
        precipitation = dest.readDouble();
        tide = dest.readDouble();
        this.hasTide = dest.readByte() != 0;
        this.emptyCondition = dest.readByte() != 0;
        this.nightCondition = dest.readByte() != 0;
        this.hasWaves = dest.readByte() != 0;
    }

    private ForecastCondition(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android uses this to rebuild instances; createFromParcel goes through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<ForecastCondition> CREATOR = new Parcelable.Creator<ForecastCondition>() {
        @Override
        public ForecastCondition createFromParcel(Parcel in) {
            return new ForecastCondition(in);
        }

        @Override
        public ForecastCondition[] newArray(int size) {
            return new ForecastCondition[size];
        }
    };

    /**
     * Fills the cache on first use, or recomputes on every call while the static invalidate flag
     * is set.
     */
    public double getTideUserUnits(Context context) {
        if(mTideUserUnits==null || invalidateUserUnits)
            setTideUserUnits(context);
        return mTideUserUnits;
    }

    /**
     * Converts tide with the wave converter and rounds it to one decimal: a converted 1.26 becomes
     * round(12.6) = 13 and then 1.3.
     */
    public void setTideUserUnits(Context context) {
        if(units == null) units = AppPreferences.getInstance(context).getUnits();
        mTideUserUnits = (double)Math.round(units.getWaveValue(tide)*10f)/10f;
    }


    public double getWindAverageUserUnits(Context context) {
        if(windAverageUserUnits==null || invalidateUserUnits)
            setWindAverageUserUnits(context);
        return windAverageUserUnits;
    }

    /**
     * Unlike the other setters, this one also reloads Units while the invalidate flag is set, so
     * it reads preferences again on each such call. The wind value is not rounded.
     */
    public void setWindAverageUserUnits(Context context) {
        if(units == null || invalidateUserUnits) units = AppPreferences.getInstance(context).getUnits();
        windAverageUserUnits = (double)units.getWindValue(windAverage);
    }

    public double getWindGustUserUnits(Context context) {
        if(windGustUserUnits==null || invalidateUserUnits)
            setWindGustUserUnits(context);
        return windGustUserUnits;
    }

    public double getWaveUserUnits(Context context) {
        if(waveUserUnits==null || invalidateUserUnits)
            setWaveUserUnits(context);
        return waveUserUnits;
    }

    /**
     * Uses the shared Units as already loaded; the result is not rounded.
     */
    public void setWindGustUserUnits(Context context) {
        if(units == null) units = AppPreferences.getInstance(context).getUnits();
        windGustUserUnits = (double)units.getWindValue(windGust);
    }

    /**
     * Converted height rounded half up to one decimal: 2.345 gives round(23.45) = 23 and then 2.3.
     */
    public void setWaveUserUnits (Context context) {
        if (units == null) units = AppPreferences.getInstance(context).getUnits();
        waveUserUnits = (int) Math.round(units.getWaveValue(waveHeight)*10f)/10.0;
    }

    /**
     * Rounded to the nearest whole number in user units, so 21.6 becomes 22.
     */
    public void setTemperatureUserUnits (Context context) {
        if (units == null) units = AppPreferences.getInstance(context).getUnits();
        temperatureUserUnits = (int) Math.round(units.getTemperatureValue(temperature));
    }

    public int getTemperatureUserUnits(Context context) {
        if(temperatureUserUnits==null || invalidateUserUnits)
            setTemperatureUserUnits(context);
        return temperatureUserUnits;
    }

    /**
     * Two-digit hour in the date's zone, such as "07".
     */
    public String getHour() {
        return date.toString("HH");
    }

    /**
     * Computed once from average and gust on the first call; later changes to those fields do not
     * refresh it, and getWaveColor works the same way.
     */
    public int getWindColor (){
        if(windColor == null) windColor = WkUtilities.colorForAlertWithWindAverage(windAverage, windGust);
        return windColor;
    }

    /**
     * Mean of average and gust, scaled by 3.6: average 5 and gust 7 give 6 * 3.6 = 21.6.
     */
    public double getWindAlert (){
        return ((windAverage + windGust)/2f)*3.6f;
    }

    /**
     * Weights height by period around 9, where each second above 9 adds 10 percent and each second
     * below removes 10 percent. Height 2 with period 12 gives 2 * 1.3 = 2.6, and period 9 returns
     * the height unchanged.
     */
    public double getWaveAlert(){
        return (getWaveHeight()*(1+(getWavePeriod()-9f)/10.0));
    }

    public int getWaveColor (){
        if(waveColor == null) waveColor = WkUtilities.colorForAlertWithWaveHeight(waveHeight,wavePeriod);
        return waveColor;
    }

    /**
     * Periods above 5 raise the height by one fifteenth per second beyond 5: height 2 with period
     * 11 gives 2 * (1 + 6/15) = 2.8. A period of 5 or less returns the raw height.
     */
    public double getWaveLevelForGraph (){
        if(wavePeriod > 5)
            return (waveHeight*(1f+(wavePeriod-5f)/15.0));
        return waveHeight;
    }

    /**
     * Drawable chosen from clouds, precipitation and temperature on the first call and then
     * cached; it is 0 when no drawable matches.
     */
    public int getWeatherIcon (){
        if(weatherIcon == null)
            weatherIcon = getWeatherIcon(clouds, precipitation, temperature);
        return weatherIcon;
    }

    public int getWeatherIcon32dp (){
        if(weatherIcon32dp == null)
            weatherIcon32dp = getWeatherIcon32dp(clouds, precipitation, temperature);
        return weatherIcon32dp;
    }

    /**
     * These comparators subtract values scaled by 100 and cast the difference to int, so gaps
     * under 0.01 compare as equal: tides 1.234 and 1.238 give (int)-0.4 = 0.
     */
    public static class SortByTide implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            return (int)(firstCondition.getTide()*100f-secondCondition.getTide()*100f);
        }
    }

    public static class SortByWindAverage implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            return (int)(firstCondition.getWindAverage()*100f-secondCondition.getWindAverage()*100f);
        }
    }

    /**
     * Goes through getPrecipitation, so all amounts below 0.1 sort as 0.
     */
    public static class SortByRain implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            return (int)(firstCondition.getPrecipitation()*100f-secondCondition.getPrecipitation()*100f);
        }
    }

    public static class SortByTemperature implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            return (int)(firstCondition.getTemperature()*100f-secondCondition.getTemperature()*100f);
        }
    }

    /**
     * getClouds clamps and stores the value on each compared object while sorting.
     */
    public static class SortByClouds implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            return (int)(firstCondition.getClouds()*100f-secondCondition.getClouds()*100f);
        }
    }

    public static class SortByGust implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            return (int)(firstCondition.getWindGust()*100f-secondCondition.getWindGust()*100f);
        }
    }

    /**
     * Orders by getWaveLevelForGraph, not by the alert formula that SortByWaveAlert uses.
     */
    public static class SortByWaveAlertGraph implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            return (int)(firstCondition.getWaveLevelForGraph()*100f-secondCondition.getWaveLevelForGraph()*100f);
        }
    }

    /**
     * Same formula as getWaveAlert, computed inline for each side.
     */
    public static class SortByWaveAlert implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            double firstWaveAlert =(firstCondition.getWaveHeight()*(1f+(firstCondition.getWavePeriod()-9)/10.0));
            double secondWaveAlert =(secondCondition.getWaveHeight()*(1f+(secondCondition.getWavePeriod()-9)/10.0));
            return (int)(firstWaveAlert*100f-secondWaveAlert*100f);
        }
    }

    /**
     * Orders by the sum of average and gust, the same sum that getWindAlert halves and scales.
     */
    public static class SortByWindAlert implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition firstCondition, ForecastCondition secondCondition) {
            double firstWind = firstCondition.getWindAverage() + firstCondition.getWindGust();
            double secondWind = secondCondition.getWindAverage() + secondCondition.getWindGust();
            return (int)((firstWind)*100f-(secondWind)*100f);
        }
    }

    /**
     * Orders slots by their absolute distance in milliseconds from the reference time, nearest
     * first, so an ascending sort puts the slot closest to dateTime at index 0. Slots equally far
     * before and after it compare equal, and every compared slot needs a non-null date.
     */
    public static class SortByDate implements Comparator<ForecastCondition> {
        private DateTime dateTime;

        public SortByDate(DateTime dateTime) {
            super();
            this.dateTime = dateTime;
        }

        @Override
        public int compare(ForecastCondition condition, ForecastCondition anotherCondition) {
            return Long.valueOf(Math.abs(dateTime.getMillis()-condition.getDate().getMillis())).compareTo(Math.abs(dateTime.getMillis() - anotherCondition.getDate().getMillis()));
        }
    }


    /**
     * Night slots sort before day slots and compare equal to each other. Day slots are ordered by
     * the wave alert formula, scaled by 100 and truncated.
     */
    public static class SortByWave implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition condition, ForecastCondition anotherCondition) {
            if (condition.isNightCondition() && anotherCondition.isNightCondition()) return 0;
            if (anotherCondition.isNightCondition()) return 1;
            if (condition.isNightCondition()) return -1;
            return (int)(condition.getWaveHeight()*(1f+(condition.getWavePeriod()-9)/10.0)*100f-anotherCondition.getWaveHeight()*(1f+(anotherCondition.getWavePeriod()-9)/10.0)*100f);
        }
    }

    /**
     * Same night-first rule as SortByWave; day slots are ordered by average plus gust.
     */
    public static class SortByWind implements Comparator<ForecastCondition> {
        @Override
        public int compare(ForecastCondition condition, ForecastCondition anotherCondition) {
            if (condition.isNightCondition() && anotherCondition.isNightCondition()) return 0;
            if (anotherCondition.isNightCondition()) return 1;
            if (condition.isNightCondition()) return -1;
            return (int)(((condition.getWindAverage() + condition.getWindGust())*100f)-((anotherCondition.getWindAverage() + anotherCondition.getWindGust())*100f));
        }
    }

    /**
     * A fresh Units fixed to "kn" makes the threshold of 14 independent of the user's chosen units
     * and of the shared static units; hasStrongGust does the same for gusts.
     */
    public boolean hasStrongWind(){
        Units units = new Units();
        units.setWind("kn");
        return units.getWindValue(this.windAverage) >= 14;
    }

    public boolean hasStrongGust(){
        Units units = new Units();
        units.setWind("kn");
        return units.getWindValue(this.windGust) >= 14;
    }

    /**
     * This threshold and the one in hasBigWaves apply to the raw stored values, without unit
     * conversion.
     */
    public boolean hasLongPeriod(){
        return this.wavePeriod >= 12;
    }

    public boolean hasBigWaves(){
        return this.waveHeight >= 2;
    }

    /**
     * cloudLevel picks the outer case, hasRain chooses between the rain and snow drawables and
     * rainLevel picks the intensity. For clouds 45, precipitation 1.5 and temperature 10,
     * cloudLevel = 45/20 + 1 = 3.25, which is case 3, and the rain level is 2, giving c3r2_32.
     */
    private int getWeatherIcon32dp(double clouds, double precipitation, double temperature){
        // hasRain: 0 = no rain, 1 = rain, 2 = snow
        int hasRain = 0;
        // rainLevel: 0 = none, 1 to 3 = increasing intensity (snow only goes up to 2)
        int rainLevel = 0;
        // cloudLevel: 1 to 5, one step per 20% of cloud cover
        double cloudLevel = (Math.floor(!(clouds < 0) ? clouds : 0)/20) + 1;
        // Only the integer part is compared, so 5.x stays and is cast to 5 by the switch; clouds
        // of 100 give 6 and are set to 5.
        if((int)(cloudLevel) > 5) cloudLevel = 5;
        // Below 0.3 counts as dry, and hasRain and rainLevel stay 0.
        if(precipitation >= 0.3){
            // is rain
            hasRain = 1;
            // At or below 1 the precipitation is treated as snow with only two levels, where
            // anything above 2 is level 2; temperature 0 with precipitation 3 gives hasRain 2 and
            // rainLevel 2.
            if(temperature <= 1){
                // is snow
                hasRain = 2;
                if(precipitation > 2) rainLevel = 2;
                else rainLevel = 1;
            }else{
                // is rain
                if(precipitation > 2) rainLevel = 3;
                else if(precipitation > 1) rainLevel = 2;
                else rainLevel = 1;
            }
        }
        // When (int)cloudLevel falls outside 1 to 5, as with a NaN cloud value that the negative
        // check lets through and the cast turns into 0, no case matches and the method returns 0.
        switch ((int)cloudLevel){
            case 1:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c1r0_32;
                            case 1: return R.drawable.c1r1_32;
                            case 2: return R.drawable.c1r2_32;
                            case 3: return R.drawable.c1r3_32;
                        }
                    default: break;
                    case 2:
                        switch(rainLevel){
                            case 1: return R.drawable.c1s1_32;
                            case 2: return R.drawable.c1s2_32;
                        }
                }
            case 2:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c2r0_32;
                            case 1: return R.drawable.c2r1_32;
                            case 2: return R.drawable.c2r2_32;
                            case 3: return R.drawable.c2r3_32;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c2s1_32;
                        case 2: return R.drawable.c2s2_32;
                    }
                }
            case 3:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c3r0_32;
                            case 1: return R.drawable.c3r1_32;
                            case 2: return R.drawable.c3r2_32;
                            case 3: return R.drawable.c3r3_32;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c3s1_32;
                        case 2: return R.drawable.c3s2_32;
                    }
                }
            case 4:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c4r0_32;
                            case 1: return R.drawable.c4r1_32;
                            case 2: return R.drawable.c4r2_32;
                            case 3: return R.drawable.c4r3_32;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c4s1_32;
                        case 2: return R.drawable.c4s2_32;
                    }
                }
            case 5:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c5r0_32;
                            case 1: return R.drawable.c5r1_32;
                            case 2: return R.drawable.c5r2_32;
                            case 3: return R.drawable.c5r3_32;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c5s1_32;
                        case 2: return R.drawable.c5s2_32;
                    }
                }
        }
        return 0;
    }


    /**
     * Same thresholds and mapping as getWeatherIcon32dp, but it returns the 24 drawables, so a
     * threshold change has to be made in both methods.
     */
    private int getWeatherIcon(double clouds, double precipitation, double temperature){
        // hasRain: 0 = no rain, 1 = rain, 2 = snow
        int hasRain = 0;
        // rainLevel: 0 = none, 1 to 3 = increasing intensity (snow only goes up to 2)
        int rainLevel = 0;
        // cloudLevel: 1 to 5, one step per 20% of cloud cover
        double cloudLevel = (Math.floor(!(clouds < 0) ? clouds : 0)/20) + 1;
        if((int)(cloudLevel) > 5) cloudLevel = 5;
        // Precipitation from above 1 up to exactly 2 gives rain level 2, so 2.0 at 10 degrees is
        // level 2 and only values above 2 reach level 3.
        if(precipitation >= 0.3){
            // is rain
            hasRain = 1;
            if(temperature <= 1){
                // is snow
                hasRain = 2;
                if(precipitation > 2) rainLevel = 2;
                else rainLevel = 1;
            }else{
                // is rain
                if(precipitation > 2) rainLevel = 3;
                else if(precipitation > 1) rainLevel = 2;
                else rainLevel = 1;
            }
        }

        switch ((int)cloudLevel){
            case 1:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c1r0_24;
                            case 1: return R.drawable.c1r1_24;
                            case 2: return R.drawable.c1r2_24;
                            case 3: return R.drawable.c1r3_24;
                        }
                    default: break;
                    case 2:
                        switch(rainLevel){
                            case 1: return R.drawable.c1s1_24;
                            case 2: return R.drawable.c1s2_24;
                        }
                }
            case 2:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c2r0_24;
                            case 1: return R.drawable.c2r1_24;
                            case 2: return R.drawable.c2r2_24;
                            case 3: return R.drawable.c2r3_24;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c2s1_24;
                        case 2: return R.drawable.c2s2_24;
                    }
                }
            case 3:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c3r0_24;
                            case 1: return R.drawable.c3r1_24;
                            case 2: return R.drawable.c3r2_24;
                            case 3: return R.drawable.c3r3_24;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c3s1_24;
                        case 2: return R.drawable.c3s2_24;
                    }
                }
            case 4:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c4r0_24;
                            case 1: return R.drawable.c4r1_24;
                            case 2: return R.drawable.c4r2_24;
                            case 3: return R.drawable.c4r3_24;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c4s1_24;
                        case 2: return R.drawable.c4s2_24;
                    }
                }
            case 5:
                switch(hasRain){
                    case 0: case 1:
                        switch(rainLevel){
                            case 0: return R.drawable.c5r0_24;
                            case 1: return R.drawable.c5r1_24;
                            case 2: return R.drawable.c5r2_24;
                            case 3: return R.drawable.c5r3_24;
                        }
                    default: case 2:
                    switch(rainLevel){
                        case 1: return R.drawable.c5s1_24;
                        case 2: return R.drawable.c5s2_24;
                    }
                }
        }
        // Reached when (int)cloudLevel is outside 1 to 5, for example when clouds is NaN.
        return 0;
    }

}
