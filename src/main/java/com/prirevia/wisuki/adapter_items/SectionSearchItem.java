/*
 * Header row of the search list that carries only its section name and can travel inside a Parcel.
 */
package com.prirevia.wisuki.adapter_items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Header row that opens a group of search results, e.g. "Spots".
 */
public class SectionSearchItem extends SearchItem {

    private final String sectionName;

    public SectionSearchItem(String sectionName) {
        this.sectionName = sectionName;
    }

    protected SectionSearchItem(Parcel in) {
        // Reads the one string that writeToParcel writes; the two must keep the same order if
        // fields are added.
        this.sectionName = in.readString();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<SectionSearchItem> CREATOR = new Parcelable.Creator<SectionSearchItem>() {
        @Override
        public SectionSearchItem createFromParcel(Parcel in) {
            return new SectionSearchItem(in);
        }

        @Override
        public SectionSearchItem[] newArray(int size) {
            return new SectionSearchItem[size];
        }
    };

    public String getSectionName() {
        return sectionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sectionName);
    }
}
