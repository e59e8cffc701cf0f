package com.prirevia.wisuki.adapter_items;

import android.os.Parcelable;

/**
 * Base of every search result row. Subclasses write and read their own parcel.
 */
public abstract class SearchItem implements Parcelable {

    protected String name;
    protected String resultType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }
}
