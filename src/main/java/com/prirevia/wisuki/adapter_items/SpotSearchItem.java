/*
 * Holds one spot result from a search response and orders spot lists for display. The constructor
 * accepts two JSON layouts: it tries the first and falls back to the second on any JSONException.
 * The parcel methods carry the name, region and location fields between components.
 * SortByFavoritesAndFans reads the saved favourite ids once, ranks favourites first and then
 * orders by fan count.
 */
package com.prirevia.wisuki.adapter_items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirevia.wisuki.helpers.AppPreferences;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotSearchItem extends SearchItem implements Parcelable
{
	private int spotId;
	private String country;
	private String region;
	private String subregion;
	private String countryCode;
	private double lat;
	private double lon;
	private int fans;

	/**
	 * Setters run in order, so fields set before the failing key keep their values when the catch
	 * block runs; an exception thrown in the fallback layout propagates to the caller.
	 */
	public SpotSearchItem(JSONObject spotJSONObject) throws JSONException
	{
		try
		{
			setSpotId(spotJSONObject.getInt(TAG_SPOT_ID));
			setName(spotJSONObject.getString(TAG_NAME));
			setRegion(spotJSONObject.getString(TAG_REGION));
			setSubRegion(spotJSONObject.getString(TAG_SUBREGION));
			setCountry(spotJSONObject.getString(TAG_COUNTRY));
			setCountryCode(spotJSONObject.getString(TAG_COUNTRY_CODE));
			setFans(spotJSONObject.getInt(TAG_FAVORITES));
			// The location array is read as latitude then longitude: index 0 goes to lat and index
			// 1 to lon.
			setLat(spotJSONObject.getJSONArray("location").getDouble(0));
			setLon(spotJSONObject.getJSONArray("location").getDouble(1));
		}
		catch(JSONException e)
		{
			// Falls back to the alternative JSON layout
			setSpotId(spotJSONObject.getInt("id"));
			// This layout never sets country, lat or lon, so they keep whatever the first attempt
			// stored, or null and 0.0; the result type is set to "spot" only on this path.
			setName(spotJSONObject.getString(TAG_NAME));
			setRegion(spotJSONObject.getString("region_name"));
			setSubRegion(spotJSONObject.getString("sub_region_name"));
			setCountryCode(spotJSONObject.getString(TAG_COUNTRY_CODE));
			setResultType("spot");
			setFans(spotJSONObject.getInt("fav_users"));
		}
	}

	public int getFans()
	{
		return fans;
	}

	public void setFans(int fans)
	{
		this.fans = fans;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public int getSpotId()
	{
		return spotId;
	}

	public void setSpotId(int spotId)
	{
		this.spotId = spotId;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String getSubregion()
	{
		return subregion;
	}

	public void setSubRegion(String subregion)
	{
		this.subregion = subregion;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLon()
	{
		return lon;
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}

	/**
	 * Writes id, name, region, subregion, country, lat and lon; readFromParcel must match this
	 * order. Country code and fans are not carried, so they read back as null and 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(getSpotId());
		dest.writeString(getName());
		dest.writeString(getRegion());
		dest.writeString(getSubregion());
		dest.writeString(getCountry());
		dest.writeDouble(getLat());
		dest.writeDouble(getLon());
	}

	private void readFromParcel(Parcel in)
	{
		this.spotId = in.readInt();
		this.name = in.readString();
		this.region = in.readString();
		this.subregion = in.readString();
		this.country =  in.readString();
		this.lat = in.readDouble();
		this.lon = in.readDouble();
	}

	private SpotSearchItem(Parcel in)
	{
		 readFromParcel(in);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Favourite ids are captured when the comparator is built, so favourites changed afterwards
	 * are not seen by it.
	 */
	public static class SortByFavoritesAndFans implements Comparator<SpotSearchItem>
	{
		private final ArrayList<String> favorites;

		public SortByFavoritesAndFans(Context context)
		{
			 favorites = AppPreferences.getInstance(context).getFavorites();
		}

		/**
		 * Spot ids are turned into strings because the favourites list holds strings. Example:
		 * with favourites ["12"], comparing spot 12 to spot 7 returns -1, so 12 sorts first. If
		 * both or neither are favourites, fans decide: first with 5 fans and second with 20
		 * returns 15, placing the second first.
		 */
		@Override
		public int compare(SpotSearchItem first, SpotSearchItem second)
		{
			String firstSpotId = String.valueOf(first.getSpotId());
			String secondSpotId = String.valueOf(second.getSpotId());

			// Puts favorites on top
			if (favorites.contains(secondSpotId) && !favorites.contains(firstSpotId)) return 1;
			else if (!favorites.contains(secondSpotId) && favorites.contains(firstSpotId)) return -1;

			// Then sort by fans count
			return second.getFans() - first.getFans();
		}
	}

	public static final Parcelable.Creator<SpotSearchItem> CREATOR = new Parcelable.Creator<SpotSearchItem>() {
			public SpotSearchItem createFromParcel(Parcel in) {
				return new SpotSearchItem(in);
			}

			public SpotSearchItem[] newArray(int size) {
				return new SpotSearchItem[size];
			}
	};

	private static final String TAG_SPOT_ID = "id_spot";
	private static final String TAG_NAME = "name";
	private static final String TAG_REGION = "region";
	private static final String TAG_SUBREGION = "subregion";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_COUNTRY_CODE = "country_code";
	private static final String TAG_FAVORITES = "fav";
}
