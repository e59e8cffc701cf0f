package com.prirevia.wisuki.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirevia.wisuki.adapter_items.BestCondition;
import com.prirevia.wisuki.adapter_items.ForecastCondition;
import com.prirevia.wisuki.util.CubicSpline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.NoSuchElementException;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which contains all forecast info for a single spot.
 * The constructor reads all formatted forecast data from a JSONObject.
 * interpolate method fills the empty conditions between the real forecast points using CubicSpline.
 * isSessionForecast method checks whether the forecast holds fewer than 25 conditions.
 */
public class Forecast implements Parcelable {

	private boolean valid;
	private String timezoneId;
	private Integer waterTemperature;
	private String tideStation;
	private ForecastCondition mFirstConditionWithoutWaves;
	private ArrayList<ForecastCondition> plainConditions;
	private ArrayList<ForecastCondition> realConditions;
	private ArrayList<BestCondition> bestConditions;
	private ArrayList<Day> days;
	
	private static final String TAG_WATER = "water_tmp";
	private static final String TAG_TIDE = "tide_station";
	private static final String TAG_DAYS = "days";
	private static final String TAG_TIMEZONE_ID = "timezone_id";

	public ArrayList<ForecastCondition> getRealConditions() {
		return realConditions;
	}

	public Forecast() {
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

	/**
	 * Reads the forecast of a spot from a JSONObject and fills the days and condition lists.
	 * The days are sorted by date so that interpolate() runs over sequential points.
	 * 
	 * @param forecast
	 *            JSONObject containing all forecast data of current spot.
	 * @param timezoneId
	 *            time zone of the spot; when null it is read from the JSONObject, defaulting to UTC.
	 * @throws JSONException
	 * @throws ParseException
	 *            if a day key is not a valid date.
	 */
	public Forecast(JSONObject forecast, String timezoneId) throws JSONException, ParseException {
		// A non-null timezoneId argument wins. Only a null argument falls back to the JSON value,
		// and to "UTC" when that key is absent.
		if (timezoneId == null) timezoneId = forecast.optString(TAG_TIMEZONE_ID, "UTC");
		this.timezoneId = timezoneId;
		setTideStation(forecast.optString(TAG_TIDE));
		// waterTemperature stays null when the key is missing or JSON null, so callers of
		// getWaterTemperature() must allow for null.
		if (!forecast.isNull(TAG_WATER)) setWaterTemperature(forecast.optInt(TAG_WATER));
		JSONObject conditions = forecast.getJSONObject(TAG_DAYS);

		plainConditions = new ArrayList<>();
		realConditions = new ArrayList<>();
		bestConditions = new ArrayList<>();
		days = new ArrayList<>();

		int availableDays = conditions.length();
		// Loops through all conditions in the array and inflates
		// the forecast object
		JSONObject dayContainer;
		// JSONObject key order is not chronological, so the keys are parsed to dates and sorted
		// before the days are built.
		JSONArray days = conditions.names();
		SimpleDateFormat forecastDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		Date[] dates = new Date[availableDays];
		for (int day = 0; day < days.length(); day++){
			// Every key must match "yyyy-MM-dd". Any other key makes parse throw ParseException
			// and the whole constructor fails.
			dates[day] = forecastDateFormat.parse(days.getString(day));
		}
		Arrays.sort(dates);

		for (int day = 0; day < availableDays; day++) {
			// Formatting with the same pattern rebuilds the key that was parsed, provided the keys
			// are zero-padded. The lookup on the next line relies on that match.
			String date = forecastDateFormat.format(dates[day]);
			dayContainer = conditions.getJSONObject(date);
			// The first day gets the second flag set and the last day gets the third. With a
			// single day only the first flag is set, because day == 0 is tested first.
			if(day == 0)addDay(new Day(dayContainer, true, false, timezoneId));
			else if(day == availableDays-1)addDay(new Day(dayContainer, false, true, timezoneId));
			else addDay(new Day(dayContainer, false, false, timezoneId));
		}
		/*
			Needed for interpolations over multiple days
		 */
		for(int i = 0; i < this.days.size(); i++){
			// These are the same objects the days hold. Filling them in interpolate() therefore
			// also fills each Day's conditions.
			ArrayList<ForecastCondition> rt = this.days.get(i).getWeatherConditions();
			for(int p = 0; p < rt.size(); p++)
				plainConditions.add(rt.get(p));
		}

		// This must run before interpolate(), which compares each filled date against
		// mFirstConditionWithoutWaves. It reads the last element, so at least one condition is
		// required.
		findFirstConditionWithoutWaves();
		interpolate();

		// This runs after interpolate(), so each day's best condition is chosen from already
		// filled values.
		for (int i = 0; i < this.days.size(); i++)
			bestConditions.add(this.days.get(i).findBestCondition());
	}

	public ForecastCondition getInterpolatedConditionAtDate(DateTime date) {
		return findForecastConditionAtDate(date, getPlainConditions());
	}

	/**
	 * Returns the condition whose date is nearest to date. On a tie, the earlier one in list order
	 * wins. An empty or null list returns null.
	 */
	public static ForecastCondition findForecastConditionAtDate(final DateTime date, ArrayList<ForecastCondition> conditions) {
		try{
			return Collections.min(conditions, new Comparator<ForecastCondition>(){
				@Override
				public int compare(ForecastCondition lhs, ForecastCondition rhs) {
					return (int) (Math.abs(lhs.getDate().getMillis() - date.getMillis()) - Math.abs(rhs.getDate().getMillis() - date.getMillis()));
				}});
		} catch (NoSuchElementException | NullPointerException e){
			return conditions != null && conditions.size() > 0? conditions.get(0) : null;
		}
	}

	public ForecastCondition getRealConditionAtDate(DateTime date) {
		return findForecastConditionAtDate(date, getRealConditions());
	}

	/**
	 * Function that checks whether the forecast holds fewer than 25 conditions.
	 * 
	 * @return True if there are fewer than 25 conditions, False otherwise.
	 */
	public boolean isSessionForecast() {
		if(plainConditions.size()<25) return true;
		return false;
	}

	/**
	 * Loops through all plainConditions looking for the first one without waves. When it is not the first condition,
	 * the condition three positions before it (or the first one, if fewer precede it) is taken; if every condition
	 * has waves, the last one is kept.
	 */
	private void findFirstConditionWithoutWaves() {
		//Last condition without waves is temporary set
		mFirstConditionWithoutWaves = plainConditions.get(plainConditions.size()-1);
		boolean found = false;
		for (int i = 0; i < plainConditions.size() && found == false; i++) {
			if (plainConditions.get(i).hasWaves() == false) {
				if (i > 0)
					// Checks that we're not at the first index
					mFirstConditionWithoutWaves = plainConditions.get(Math.max(i - 3, 0));
				else
					mFirstConditionWithoutWaves = plainConditions.get(i);
				found = true;
			}
		}
	}

	/**
	 * Function which uses CubicSplines built from the non-empty conditions to fill the empty ones. Conditions interpolated are:
	 * WindAverage, Gusts, Wind direction, wave height, wave period, wave direction, temperature, clouds and precipitation.
	 * Each filled condition is dated one hour after the previous one. Non-empty conditions are collected into realConditions.
	 */
	private void interpolate() {
		// Points in which there is valid data
		int validFrames = 0;

		for (int i = 0; i < plainConditions.size(); i++)
			if (plainConditions.get(i).isEmptyCondition() == false)
				validFrames++;


		double[] windAverages = new double[validFrames];
		double[] windGusts = new double[validFrames];
		double[] windDirX = new double[validFrames];
		double[] windDirY = new double[validFrames];
		double[] waveHeights = new double[validFrames];
		double[] wavePeriods = new double[validFrames];
		double[] waveDirX = new double[validFrames];
		double[] waveDirY = new double[validFrames];
		double[] temperatures = new double[validFrames];
		double[] clouds = new double[validFrames];
		double[] precipitations = new double[validFrames];
		double[] dateX = new double[validFrames];

		// Collects the values of the non-empty conditions for the splines
		int j = 0;
		for (int i=0; i<plainConditions.size(); i++){
			ForecastCondition weatherCondition = plainConditions.get(i);
			if (weatherCondition.isEmptyCondition() == false) {
				windAverages[j] = weatherCondition.getWindAverage();
				windGusts[j] = weatherCondition.getWindGust();
				// Directions are splined as unit-vector components so values never sweep across
				// the 0/360 seam. For example, 350° and 10° blend to about 0°, not 180°.
				windDirX[j] = Math.cos(Math.toRadians(90 - weatherCondition.getWindDir()));
				windDirY[j] = Math.sin(Math.toRadians(90 - weatherCondition.getWindDir()));
				waveHeights[j] = weatherCondition.getWaveHeight();
				waveDirX[j] = Math.cos(Math.toRadians(90 - weatherCondition.getWaveDir()));
				waveDirY[j] = Math.sin(Math.toRadians(90 - weatherCondition.getWaveDir()));
				wavePeriods[j] = weatherCondition.getWavePeriod();
				temperatures[j] = weatherCondition.getTemperature();
				clouds[j] = weatherCondition.getClouds();
				precipitations[j] = weatherCondition.getPrecipitation();
				dateX[j] = (double) i;
				j++;
			}
		}

		CubicSpline windAverageTemp = new CubicSpline(windAverages);
		CubicSpline windGustsTemp = new CubicSpline(windGusts);
		CubicSpline windXTemp = new CubicSpline(windDirX);
		CubicSpline windYTemp = new CubicSpline(windDirY);
		CubicSpline waveHeightTemp = new CubicSpline(waveHeights);
		CubicSpline wavePeriodTemp = new CubicSpline(wavePeriods);
		CubicSpline waveXTemp = new CubicSpline(waveDirX);
		CubicSpline waveYTemp = new CubicSpline(waveDirY);
		CubicSpline temperatureTemp = new CubicSpline(temperatures);
		CubicSpline cloudsTemp = new CubicSpline(clouds);
		CubicSpline precipitationTemp = new CubicSpline(precipitations);

		// Loops through all plainConditions in order to fill the empty frames between the real forecast points
		for (int i=0; i<plainConditions.size(); i++){
			ForecastCondition weatherCondition = plainConditions.get(i);
			if (weatherCondition.isEmptyCondition()){
				// Spline segment and the position inside it
				int segment = i / 3;
				double offset = i / 3.0 - segment;

				weatherCondition.setWindAverage(windAverageTemp.interpolate(segment, offset));
				weatherCondition.setWindGust(windGustsTemp.interpolate(segment, offset));
				// atan2 turns the splined components back into an angle, and 90 minus it gives the
				// bearing again. Results in [-90, 0) get 360 added, so -30 becomes 330 and the
				// range stays 0..359.
				int windDirXTemp = (int) (90-Math.toDegrees(Math.atan2(windYTemp.interpolate(segment, offset), windXTemp.interpolate(segment, offset))));
				weatherCondition.setWindDir(windDirXTemp <0 ? windDirXTemp+360 : windDirXTemp);
				int waveDirXTemp = (int) (90-Math.toDegrees(Math.atan2(waveYTemp.interpolate(segment, offset), waveXTemp.interpolate(segment, offset))));
				weatherCondition.setWaveDir(waveDirXTemp <0 ? waveDirXTemp+360 : waveDirXTemp);
				weatherCondition.setWaveHeight(waveHeightTemp.interpolate(segment, offset));
				weatherCondition.setWavePeriod(wavePeriodTemp.interpolate(segment, offset));
				weatherCondition.setPrecipitation(precipitationTemp.interpolate(segment, offset));
				weatherCondition.setTemperature(temperatureTemp.interpolate(segment, offset));
				weatherCondition.setClouds(cloudsTemp.interpolate(segment, offset));
				// The previous entry must already hold a date. Filling in index order lets runs of
				// empty slots chain one hour apart off the last real point.
				weatherCondition.setDate(plainConditions.get(i-1).getDate().plusHours(1));
				weatherCondition.setEmptyCondition(false);
				// Filled points dated after the no-waves cut-off are marked as having no waves.
				if(weatherCondition.getDate().isAfter(mFirstConditionWithoutWaves.getDate())) weatherCondition.setHasWaves(false);
				try {
					// A ParseException leaves the night flag as it was, and the condition still
					// counts as filled.
					weatherCondition.setIsNightCondition();
				} catch (ParseException e) {}
			}else if (weatherCondition.isEmptyCondition()==false) realConditions.add(weatherCondition);
		}
	}

	/**
	 * Standard getters
	 */

	public ArrayList<ForecastCondition> getPlainConditions() {
		// Returns the live list that getInterpolatedConditionAtDate searches.
		return plainConditions;
	}

	public Integer getWaterTemperature() {
		return waterTemperature;
	}

	public void setWaterTemperature(int waterTemperature) {
		this.waterTemperature = waterTemperature;
	}

	public String getTideStation() {
		return tideStation;
	}

	public void setTideStation(String tideStation) {
		this.tideStation = tideStation;
	}

	public ArrayList<Day> getDays() {
		return days;
	}

	public void addDay(Day day){
		days.add(day);
	}

	public ForecastCondition getFirstConditionWithoutWaves() {
		return mFirstConditionWithoutWaves;
	}

	/**
	 * Parcelable methods
	 */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel field for field, or every later value is read
		// into the wrong field.
		dest.writeInt(valid ? 1 : 0);
		dest.writeString(timezoneId);
		dest.writeValue(waterTemperature);
		dest.writeString(tideStation);
		dest.writeParcelable(mFirstConditionWithoutWaves, flags);
		dest.writeTypedList(plainConditions);
		dest.writeTypedList(realConditions);
		dest.writeTypedList(bestConditions);
		dest.writeTypedList(days);
	}

	public ArrayList<ForecastCondition> getBestConditions() {
		// This is a fresh list on each call, so adding to or removing from it leaves
		// bestConditions unchanged.
		ArrayList<ForecastCondition> bestConditionsTemp = new ArrayList<>();
		for (BestCondition cond : bestConditions)
			bestConditionsTemp.add(cond);
		return bestConditionsTemp;
	}

	private void readFromParcel(Parcel in) {
		valid = in.readInt() != 0;
		timezoneId = in.readString();
		waterTemperature = (Integer) in.readValue(Integer.class.getClassLoader());
		tideStation = in.readString();
		mFirstConditionWithoutWaves = (ForecastCondition) in.readParcelable(ForecastCondition.class.getClassLoader());
		in.readTypedList(plainConditions, ForecastCondition.CREATOR);
		in.readTypedList(realConditions, ForecastCondition.CREATOR);
		in.readTypedList(bestConditions, BestCondition.CREATOR);
		in.readTypedList(days, Day.CREATOR);
	}

	private Forecast(Parcel in){ 
		// readTypedList fills an existing list, so the lists must be allocated before
		// readFromParcel runs.
		plainConditions = new ArrayList<>();
		realConditions = new ArrayList<>();
		bestConditions = new ArrayList<>();
		days = new ArrayList<>();
		readFromParcel(in);
	}

	public static final Creator<Forecast> CREATOR = new Creator<Forecast>() {	
		@Override
		public Forecast[] newArray(int size) {
			return new Forecast[size];
		}
		
		@Override
		public Forecast createFromParcel(Parcel in) {
			return new Forecast(in);
		}
	};
}
