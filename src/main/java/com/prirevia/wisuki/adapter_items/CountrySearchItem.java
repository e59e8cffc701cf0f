/*
 * Search result for a country, built from a JSON object. Its country code, continent code, name
 * and result type are read with getString, so any missing key throws JSONException. The object can
 * travel in a Parcel via CREATOR. Only the two codes and the name are written, in a fixed order
 * that readFromParcel repeats.
 */
package com.prirevia.wisuki.adapter_items;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class CountrySearchItem extends SearchItem {

    private String countryCode;
    private String continentCode;
    private final static String TAG_CONTINENT_CODE = "code_continent";
    private final static String TAG_COUNTRY_CODE = "code_country";
    private final static String TAG_NAME = "name";

    public static final Parcelable.Creator<CountrySearchItem> CREATOR = new Parcelable.Creator<CountrySearchItem>() {
        @Override
        public CountrySearchItem createFromParcel(Parcel in) {
            return new CountrySearchItem(in);
        }

        @Override
        public CountrySearchItem[] newArray(int size) {
            return new CountrySearchItem[size];
        }
    };

    public CountrySearchItem(JSONObject js) throws JSONException {
        setCountryCode(js.getString(TAG_COUNTRY_CODE));
        setContinentCode(js.getString(TAG_CONTINENT_CODE));
        setName(js.getString(TAG_NAME));
        // The result type is read from the "result_type" key and stored through the superclass
        // setter.
        setResultType(js.getString("result_type"));
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getContinentCode() {
        return continentCode;
    }

    public void setContinentCode(String continentCode) {
        this.continentCode = continentCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCountryCode());
        dest.writeString(getContinentCode());
        dest.writeString(getName());
    }

    private void readFromParcel(Parcel in) {
        //Order matters
        countryCode = in.readString();
        continentCode = in.readString();
        // name is the inherited field, assigned directly here rather than through setName.
        name = in.readString();
    }

    private CountrySearchItem(Parcel in){
        readFromParcel(in);
    }
}
