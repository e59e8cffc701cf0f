/*
 * Holds one region result from a search response: the constructor fills it from a JSON object, and
 * the Parcelable methods carry it between Android components. Only the region id and name travel
 * through a parcel, so country, country code and result type come back unset after unparceling.
 */
package com.prirevia.wisuki.adapter_items;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionSearchItem extends SearchItem
{
	private int regionId;
	private String country;
	private String countryCode;

	/**
	 * Each key is read with a throwing getter, so a missing or wrongly typed id, name, country,
	 * code or result_type aborts construction with JSONException.
	 */
	public RegionSearchItem(JSONObject regionJSONObject) throws JSONException
	{
		setRegionId(regionJSONObject.getInt(TAG_REGION_ID));
		setName(regionJSONObject.getString(TAG_NAME));
		setCountry(regionJSONObject.getString(TAG_COUNTRY));
		setCountryCode(regionJSONObject.getString(TAG_COUNTRY_CODE));
		setResultType(regionJSONObject.getString("result_type"));
	}

	public RegionSearchItem() { }

	public int getRegionId()
	{
		return regionId;
	}

	public void setRegionId(int regionId)
	{
		this.regionId = regionId;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	/**
	 * Writes the id and then the name; readFromParcel must read the same fields in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(regionId);
		dest.writeString(name);
	}

	private void readFromParcel(Parcel in)
	{
		regionId = in.readInt();
		name = in.readString();
	}

	 private RegionSearchItem(Parcel in)
	 {
		 readFromParcel(in);
	 }

	@Override
	public int describeContents()
	{
		return 0;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	/**
	 * Android rebuilds items through the private Parcel constructor, which delegates to
	 * readFromParcel.
	 */
	public static final Parcelable.Creator<RegionSearchItem> CREATOR = new Parcelable.Creator<RegionSearchItem>() {
		public RegionSearchItem createFromParcel(Parcel in) {
			return new RegionSearchItem(in);
		}

		public RegionSearchItem[] newArray(int size)
		{
			return new RegionSearchItem[size];
		}
	};

	private static final String TAG_REGION_ID = "id_region";
	private static final String TAG_NAME = "name";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_COUNTRY_CODE = "code_country";
}
