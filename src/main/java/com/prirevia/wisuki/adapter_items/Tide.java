/*
 * Holds one day of tide and astronomy data parsed from a JSON object: sun and moon times, up to
 * eight high and eight low tides, and an optional detailed graph. The constructor does not set
 * dateTime, so setDateTime must be called before getFormattedMonth, getMonthNumber,
 * TideValues.getDateTime or SortByDate, since all of them dereference it. The inner TideValues
 * reads the enclosing day's sunrise, sunset and dateTime, so each tide depends on its parent Tide.
 */
package com.prirevia.wisuki.adapter_items;

import com.prirevia.wisuki.objects.DetailedTide;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.util.ArrayList;
import java.util.Comparator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class Tide
{
	private String sunrise;
	private String sunset;
	private String moonRise;
	private String moonSet;
	private String moonPercentage;
	private String moonImg;
	private DateTime dateTime;
	private ArrayList<TideValues> highTides = new ArrayList<TideValues>();
	private ArrayList<TideValues> lowTides = new ArrayList<TideValues>();
	private DetailedTide detailedTide;

	public DetailedTide getDetailedTide()
	{
		return detailedTide;
	}

	public void setDetailedTide(DetailedTide detailedTide)
	{
		this.detailedTide = detailedTide;
	}

	public String getSunrise()
	{
		return sunrise;
	}

	public void setSunrise(String sunrise)
	{
		this.sunrise = sunrise;
	}

	public String getSunset()
	{
		return sunset;
	}

	public void setSunset(String sunset)
	{
		this.sunset = sunset;
	}

	public ArrayList<TideValues> getHighTides()
	{
		return highTides;
	}

	public void setHighTides(ArrayList<TideValues> highTides)
	{
		this.highTides = highTides;
	}

	public ArrayList<TideValues> getLowTides()
	{
		return lowTides;
	}

	public void setLowTides(ArrayList<TideValues> lowTides)
	{
		this.lowTides = lowTides;
	}

	public String getMoonPercentage()
	{
		return moonPercentage;
	}

	public void setMoonPercentage(String moonPercentage)
	{
		this.moonPercentage = moonPercentage;
	}

	public String getMoonRise()
	{
		return moonRise;
	}

	public void setMoonRise(String moonRise)
	{
		this.moonRise = moonRise;
	}

	public String getMoonSet()
	{
		return moonSet;
	}

	public void setMoonSet(String moonSet)
	{
		this.moonSet = moonSet;
	}

	public String getMoonImg()
	{
		return moonImg;
	}

	public String getFormattedMonth()
	{
		// Formats the date with the full month name and a four-digit year, then passes it through
		// WkUtilities.capitalize.
		return WkUtilities.capitalize(dateTime.toString("MMMM yyyy"));
	}

	public int getMonthNumber()
	{
		return dateTime.getMonthOfYear();
	}

	public void setMoonImg(String moonImg)
	{
		this.moonImg = moonImg;
	}

	public Tide(JSONObject tideObject) throws JSONException
	{
		sunrise = tideObject.getString("sunrise");
		sunset = tideObject.getString("sunset");
		// The following values are sometimes missing
		moonRise = tideObject.optString("moonrise");
		moonSet = tideObject.optString("moonset");
		moonPercentage = tideObject.getString("moon");
		moonImg = tideObject.getString("moon_img");
		// The graph key is optional; without it detailedTide stays null.
		if(tideObject.has("graph")) setDetailedTide(new DetailedTide(tideObject.getJSONArray("graph")));

		// Max 8 tides
		for (int i = 0; i < 8; i++)
		{
			// Prepares all used variables
			TideValues high = new TideValues();
			TideValues low = new TideValues();
			// Keys are built from the index, e.g. i = 3 gives hightide3_height and lowtide3_coef.
			String hT = "hightide" + i + "_time";
			String hV = "hightide" + i + "_height";
			String hC = "hightide" + i + "_coef";
			String lT = "lowtide" + i + "_time";
			String lV = "lowtide" + i + "_height";
			String lC = "lowtide" + i + "_coef";

			// Adds high tide's value if exists
			if (tideObject.has(hV))
			{
				// Presence is decided by the height key alone. Once it exists, the time key is
				// required (getString throws), while a missing coefficient becomes 0 through
				// optInt.
				high.setCoefficient(tideObject.optInt(hC));
				high.setTime(tideObject.getString(hT));
				high.setValue(tideObject.optDouble(hV));
				highTides.add(high);
			}

			// Adds low tide's value if exists
			if (tideObject.has(lV))
			{
				low.setCoefficient(tideObject.optInt(lC));
				low.setTime(tideObject.getString(lT));
				low.setValue(tideObject.optDouble(lV));
				lowTides.add(low);
			}
		}
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public class TideValues
	{
		private String time;
		private Boolean isNightTide;
		private int coefficient;
		private double value;

		/**
		 * Parses time as "HH:mm", adds it to the parent's dateTime and views the result in UTC;
		 * e.g. "14:30" gives dateTime plus 14 hours and 30 minutes.
		 */
		public DateTime getDateTime()
		{
			String[] splitTime = time.split(":");
			int hours = Integer.parseInt(splitTime[0]);
			int minutes = Integer.parseInt(splitTime[1]);
			 return dateTime.plusHours(hours).plusMinutes(minutes).withZone(DateTimeZone.UTC);
		}

		public String getTime()
		{
			return time;
		}

		public void setTime(String time)
		{
			this.time = time;
		}

		/**
		 * Computes the flag on first call and caches it in isNightTide, so a later setTime does
		 * not change the answer. Example: sunrise "07:15" is 26100 s and sunset "20:40" is 74400
		 * s; a tide at "06:50" is 24600 s, below sunrise, so it is a night tide. Times exactly at
		 * sunrise or sunset count as day.
		 */
		public boolean isNighTide()
		{
			// Computes night tide value if required
			if (isNightTide == null)
			{
				// Splits strings representing hour and minutes
				String[] splitTime = time.split(":");
				String[] sunriseParsed = sunrise.split(":");
				String[] sunsetParsed = sunset.split(":");

				// Computes sunrise and sunset in seconds to compare them to tide's time
				int sunriseInSeconds = Integer.parseInt(sunriseParsed[0]) * 3600 + Integer.parseInt(sunriseParsed[1]) * 60;
				int sunsetInSeconds = Integer.parseInt(sunsetParsed[0]) * 3600 + Integer.parseInt(sunsetParsed[1]) * 60;

				// Get seconds from tide's time
				int tideInSeconds = Integer.parseInt(splitTime[0]) * 3600 + Integer.parseInt(splitTime[1]) * 60;

				// Compares time value and determines whether it's before sunrise or after sunsets
				isNightTide = tideInSeconds < sunriseInSeconds || tideInSeconds > sunsetInSeconds;
			}
			return isNightTide;
		}

		public double getValue()
		{
			return value;
		}

		public void setValue(double value)
		{
			this.value = value;
		}

		public int getCoefficient()
		{
			return coefficient;
		}

		public void setCoefficient(int coefficient)
		{
			this.coefficient = coefficient;
		}
	}

	/**
	 * Orders tides by ascending dateTime; both items must have dateTime set.
	 */
	public static class SortByDate implements Comparator<Tide>
	{
		@Override
		public int compare(Tide object1, Tide object2)
		{
			return object1.getDateTime().compareTo(object2.getDateTime());
		}
	}
}
