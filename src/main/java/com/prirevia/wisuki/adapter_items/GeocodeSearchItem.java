/*
 * Search entry for a geocoded place, holding a name and coordinates. Built with the boolean
 * constructor, it acts as a loading placeholder instead. It keeps its own mName in place of the
 * inherited name by overriding getName and setName. The coordinate setters return this so calls
 * can be chained. Parceling writes the name, latitude and longitude in that order; the loading
 * flag is not written, so a restored item reports isLoading false.
 */
package com.prirevia.wisuki.adapter_items;

import android.os.Parcel;
import android.os.Parcelable;

public class GeocodeSearchItem extends SearchItem {

    private double mLatitude;
    private double mLongitude;
    private boolean mLoading;
    private String mName;

    public static final Parcelable.Creator<GeocodeSearchItem> CREATOR = new Parcelable.Creator<GeocodeSearchItem>() {
        @Override
        public GeocodeSearchItem createFromParcel(Parcel in) {
            return new GeocodeSearchItem(in);
        }

        @Override
        public GeocodeSearchItem[] newArray(int size) {
            return new GeocodeSearchItem[size];
        }
    };

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        this.mName = name;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public GeocodeSearchItem setLatitude(double latitude) {
        this.mLatitude = latitude;
        return this;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public GeocodeSearchItem setLongitude(double longitude) {
        this.mLongitude = longitude;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
    }

    /**
     * Reads must mirror writeToParcel: the string first, then the two doubles in the same order.
     */
    private void readFromParcel(Parcel in) {
        //Order matters
        mName = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
    }

    public GeocodeSearchItem(String name, double lat, double lon){
        mName = name;
        mLatitude = lat;
        mLongitude = lon;
        mLoading = false;
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Leaves the name null and both coordinates at 0.0; only the loading flag is set.
     */
    public GeocodeSearchItem(boolean fetching) {
        mLoading = fetching;
    }

    private GeocodeSearchItem(Parcel in) {
        readFromParcel(in);
    }
}
