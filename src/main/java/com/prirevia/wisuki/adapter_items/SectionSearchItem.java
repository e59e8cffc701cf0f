package com.prirevia.wisuki.adapter_items;

import android.os.Parcel;

/**
 * Header row that opens a group of search results, e.g. "Spots".
 */
public class SectionSearchItem extends SearchItem {

    private final String sectionName;

    public SectionSearchItem(String sectionName) {
        this.sectionName = sectionName;
    }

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
