/*
 * Holds one set of wind, wave and tide readings for a spot. It is filled either from a JSON object
 * or through setters, and implements Parcelable so it can be passed in a Parcel. The JSON
 * constructor treats required and optional keys differently. getTideStatus turns the stored tide
 * tendency and percentage into a short display text, and hasTideStatus and getTideStatus both
 * depend on whether a tide tendency was set.
 */
package com.prirevia.wisuki.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Condition implements Parcelable{
	
	// JSON Tags
	private static final String TAG_SPOT = "Spot";
	private static final String TAG_WIND_DIR = "Winddir";
	private static final String TAG_WAVE_DIR = "Wavedir";
	private static final String TAG_WIND = "Wind";
	private static final String TAG_GUST = "Gust";
	private static final String TAG_WAVE_HEIGHT = "WaveHeight";
	private static final String TAG_WAVE_PERIOD = "WavePeriod";
	private static final String TAG_WIND_TYPE = "wind_type";
	private static final String TAG_TIDE = "tide";
	private static final String TAG_TIDE_TENDENCY = "tendency";
	private static final String TAG_TIDE_PERCENTAGE = "percentage";
	private static final String TAG_WEBCAMS_ENABLED = "webcams";
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	// Object properties
	protected int spotID;
	protected String windType;
	protected double windAverage;
	protected double windGust;
	protected double windDir;
	protected double waveHeight;
	protected double wavePeriod;
	protected double waveDir;
	protected String tideTendency;
	protected int tidePercentage;

	public Condition(JSONObject weatherCondition) throws JSONException{
		
		// Spot, Winddir, Wind and Gust are read with get*, so a missing or non-numeric value
		// throws JSONException and no object is built; the wave values use optDouble and fall back
		// to 0 when absent.
		this.setSpotID(weatherCondition.getInt(TAG_SPOT));
		this.setWindDir(weatherCondition.getDouble(TAG_WIND_DIR));
		this.setWaveDir(weatherCondition.optDouble(TAG_WAVE_DIR, 0));
		this.setWindAverage(weatherCondition.getDouble(TAG_WIND));
		this.setWindGust(weatherCondition.getDouble(TAG_GUST));
		this.setWaveHeight(weatherCondition.optDouble(TAG_WAVE_HEIGHT, 0));
		this.setWavePeriod(weatherCondition.optDouble(TAG_WAVE_PERIOD, 0));
		// Without wind_type the field stays null.
		if (weatherCondition.has(TAG_WIND_TYPE)) {
			this.setWindType(weatherCondition.getString(TAG_WIND_TYPE));
		}
		// Any exception in this block is swallowed, so a tide object with a valid tendency but a
		// bad percentage leaves the tendency set and the percentage at 0.
		try {
			JSONObject tide = weatherCondition.getJSONObject(TAG_TIDE);
			this.setTideTendency(tide.getString(TAG_TIDE_TENDENCY));
			this.setTidePercentage(tide.getInt(TAG_TIDE_PERCENTAGE));
		}
		catch(Exception problem) {
			// Nothing to do. Obtained json does not have tides attribute
		}
		
	}
	
	public Condition(){}
	
	// *************************** Getters & Setters **************************
	public int getSpotID() {
		return spotID;
	}

	public void setSpotID(int spotID) {
		this.spotID = spotID;
	}
	
	public double getWindAverage() {
		return windAverage;
	}

	public void setWindAverage(double windAverage) {
		this.windAverage = windAverage;
	}

	public double getWindGust() {
		return windGust;
	}

	public void setWindGust(double windGust) {
		this.windGust = windGust;
	}

	public double getWindDir() {
		return windDir;
	}

	public void setWindDir(double windDir) {
		this.windDir = windDir;
	}

	public double getWaveHeight() {
		return waveHeight;
	}

	public void setTideTendency(String tendency) {
		this.tideTendency = tendency;
	}
	
	public void setTidePercentage(int percentage) {
		this.tidePercentage = percentage;
	}
	
	/**
	 * Builds an up triangle when the tendency is exactly "fl" and a down triangle for any other
	 * tendency, followed by the percentage and "%". Values above 110 or below -10 give null.
	 * Values slightly outside 0..100 are clamped, and the clamped value is written back to
	 * tidePercentage. Example: "fl" with 105 gives the up triangle and "100%", another tendency
	 * with -5 gives the down triangle and "0%", and 115 gives null.
	 */
	public String getTideStatus() {
		String arrow;
		if(tideTendency != null) {
			
			if (tideTendency.equals("fl")) {
				arrow = "\u25B2";
			}
			else {
				arrow = "\u25BC";
			}
			if (tidePercentage > 110) {
				return null;
			}
			else if (tidePercentage < -10) {
				return null;
			}
			
			if (tidePercentage < 0) {
				tidePercentage = 0;
			}
			if (tidePercentage > 100) {
				tidePercentage = 100;
			}
			return arrow + Integer.toString(tidePercentage) + "%";
		}
		else {
			return null;
		}
	}
		
	/**
	 * True whenever a tendency is set, even if getTideStatus would return null because the
	 * percentage is out of range.
	 */
	public boolean hasTideStatus() {
		if (tideTendency != null) {
			return true;
		}
		else {
			return false;
		}
	}
	

	public void setWaveHeight(double waveHeight) {
		this.waveHeight = waveHeight;
	}

	public double getWavePeriod() {
		return wavePeriod;
	}

	public void setWavePeriod(double wavePeriod) {
		this.wavePeriod = wavePeriod;
	}

	public double getWaveDir() {
		return waveDir;
	}

	public void setWaveDir(double waveDir) {
		this.waveDir = waveDir;
	}

	public String getWindType() {
		return windType;
	}

	public void setWindType(String windType) {
		this.windType = windType;
	}

	/**
	 * Recreates instances through the private Parcel constructor, which reads fields in the same
	 * order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<Condition> CREATOR = new Parcelable.Creator<Condition>() {
        public Condition createFromParcel(Parcel in) {
            return new Condition(in); 
        }

        public Condition[] newArray(int size) {
            return new Condition[size];
        }
    };
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(spotID);
		
	}
	 private void readFromParcel(Parcel in) {
		 spotID = in.readInt();
	 
	     
	 }
	  
	 private Condition(Parcel in) {
		 readFromParcel(in);
	 }

}
