/*
 * Represents one forecast day: sunrise and sunset text plus a list of ForecastCondition entries.
 * The list is built from an hours object, with empty entries padded between and around the real
 * hours. findBestCondition merges the strongest-wind hour and the biggest-wave hour into a
 * BestCondition, and the date getters read sunrise and sunset from the first entry. As a
 * Parcelable, it writes sunrise, sunset and the list in the same order the private Parcel
 * constructor reads them back.
 */
package com.prirevia.wisuki.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.prirevia.wisuki.adapter_items.BestCondition;
import com.prirevia.wisuki.adapter_items.ForecastCondition;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Day implements Parcelable{
	
	// Json tags
	private static final String TAG_SUNRISE = "sunrise";
	private static final String TAG_SUNSET = "sunset";
	private static final String TAG_HOURS = "hours";
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Sunrise and sunset are set first because every ForecastCondition created below, real or
	 * empty, receives them.
	 */
	public Day(JSONObject dayData, boolean canBeSunrise, boolean canBeSunset, String spotID) throws JSONException, ParseException {
		this.setSunrise(dayData.getString(TAG_SUNRISE));
		this.setSunset(dayData.getString(TAG_SUNSET));
		JSONObject weatherConditions = dayData.getJSONObject(TAG_HOURS);
		this.weatherConditions = new ArrayList<ForecastCondition>();
		
		// Format of the hour keys
        DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm:ss");

        // "weatherConditions.names()" returns the keys unordered,
        // so they are parsed and sorted here
        JSONArray auxNames = weatherConditions.names();
        DateTime [] hours = new DateTime [auxNames.length()];

        // Creation of JodaTime objects from the Date Strings
        for (int j=0; j < auxNames.length(); j++) {
            hours[j] = timeFormat.parseDateTime(auxNames.getString(j));
        }

        // Sort ascendent with compareTo and Arrays.sort
        Arrays.sort(hours);
        int currentHour;
        String timeKey;
        
        int numElements = hours.length;
       
        for (int i=0; i < numElements; i++) {
        	
        	// The JSON entry is looked up by the reformatted time, so it is found only when the
        	// original key is already in HH:mm:ss form.
        	timeKey = hours[i].toString(timeFormat);
        	currentHour = hours[i].getHourOfDay();
        	
			// When the day may not start at sunrise, each key before 03:00 is preceded by as many
			// empty entries as its hour, e.g. 02:00:00 gets two.
			if (!canBeSunrise && currentHour < 3) {
				// Add empty hours to fill before sunrise
				for(int j=0; j < currentHour; j++) {
					this.addWeatherConditions(new ForecastCondition(this.sunrise, this.sunset, spotID));
				}
			}
			this.addWeatherConditions(new ForecastCondition(weatherConditions.getJSONObject(timeKey), 
					this.sunrise, this.sunset, spotID));
			
			// Without the sunset flag every hour is followed by padding: 23 minus the hour entries
			// after 21:00 or later, otherwise two. With the flag, two empties go between
			// consecutive keys and none after the last. Example with keys every three hours from
			// 00:00 to 21:00: with both flags true the list has 8 + 7*2 = 22 entries, and with
			// canBeSunset false it has 24.
			if (!canBeSunset){
				if(currentHour > 20) {
					// Add empty hours to fill after sunset
					for(int j=0; j < 23 - currentHour; j++) {
						this.addWeatherConditions(new ForecastCondition(this.sunrise, this.sunset, spotID));
					}
				}
				else {
					this.addWeatherConditions(new ForecastCondition(this.sunrise, this.sunset, spotID));
					this.addWeatherConditions(new ForecastCondition(this.sunrise, this.sunset, spotID));
				}
			} else if (i < (numElements - 1) ) {
				this.addWeatherConditions(new ForecastCondition(this.sunrise, this.sunset, spotID));
				this.addWeatherConditions(new ForecastCondition(this.sunrise, this.sunset, spotID));
			}

        }
	       
	}
	
	
	/**
	 * The wind and wave bests may come from different hours. Collections.max throws
	 * NoSuchElementException on an empty list, so the constructor must have added at least one
	 * entry.
	 */
	public BestCondition findBestCondition() {
		
		ForecastCondition bestForWind = Collections.max(this.weatherConditions, new ForecastCondition.SortByWind());
		ForecastCondition bestForWave = Collections.max(this.weatherConditions, new ForecastCondition.SortByWave());
		
		BestCondition day = new BestCondition();
		
		day.setWindAverage(bestForWind.getWindAverage());
		day.setWindGust(bestForWind.getWindGust());
		day.setWindDir(bestForWind.getWindDir());
		day.setWindDateTime(bestForWind.getDate());
		day.setTemperature(bestForWind.getTemperature());
		day.setClouds(bestForWind.getClouds());
		day.setPrecipitation(bestForWind.getPrecipitation());
		
		day.setWaveHeight(bestForWave.getWaveHeight());
		day.setHasWaves(bestForWave.hasWaves());
		day.setWavePeriod(bestForWave.getWavePeriod());
		day.setWaveDir(bestForWave.getWaveDir());
		day.setWaveDateTime(bestForWave.getDate());
		
		return day;
	}
	
	/**
	 * Entry 0 may be an empty filler, which still works because fillers carry the same sunrise and
	 * sunset.
	 */
	public DateTime getDate() {
		return this.weatherConditions.get(0).getSunriseDateTime().withTimeAtStartOfDay();
	}
	
	public DateTime getSunriseDateTime() {
		return this.weatherConditions.get(0).getSunriseDateTime();
	}
	
	public DateTime getSunsetDateTime() {
		return this.weatherConditions.get(0).getSunsetDateTime();
	}
	
	private String sunrise;
	private String sunset;
	private ArrayList<ForecastCondition> weatherConditions;
	
	
	public String getSunrise() {
		return sunrise;
	}

	public void setSunrise(String sunrise) {
		this.sunrise = sunrise;
	}

	public String getSunset() {
		return sunset;
	}

	public void setSunset(String sunset) {
		this.sunset = sunset;
	}
	
	public ArrayList<ForecastCondition> getWeatherConditions() {
		return this.weatherConditions;
	}
	
	public void addWeatherConditions(ForecastCondition weatherCondition) {
		this.weatherConditions.add(weatherCondition);
	}
	
	public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
        public Day createFromParcel(Parcel in) {
            return new Day(in); 
        }

        public Day[] newArray(int size) {
            return new Day[size];
        }
    };
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sunrise);
		dest.writeString(sunset);
		dest.writeTypedList(weatherConditions);
		
	}
	 private void readFromParcel(Parcel in) {
		 sunrise = in.readString();
		 sunset = in.readString();
		 in.readTypedList(weatherConditions, ForecastCondition.CREATOR);
	 }
	  
	 /**
	  * The list must exist before reading, because readTypedList fills the list it is given rather
	  * than creating one.
	  */
	 private Day(Parcel in) {
		 weatherConditions = new ArrayList<ForecastCondition>();
		 readFromParcel(in);
	 }

}
