/*
 * Search entry that holds only a name, for a search that found nothing. It is Parcelable, and the
 * name is its single parcel field, written through getName and read back into the inherited field.
 */
package com.prirevia.wisuki.adapter_items;

import android.os.Parcel;
import android.os.Parcelable;

public class NoResultSearchItem extends SearchItem {

    public static final Parcelable.Creator<NoResultSearchItem> CREATOR = new Parcelable.Creator<NoResultSearchItem>() {
        @Override
        public NoResultSearchItem createFromParcel(Parcel in) {
            return new NoResultSearchItem(in);
        }

        @Override
        public NoResultSearchItem[] newArray(int size) {
            return new NoResultSearchItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getName());
    }

    private void readFromParcel(Parcel in) {
        //Order matters
        name = in.readString();
    }

    public NoResultSearchItem(String name) {
        // Sets the inherited name field directly rather than through a setter.
        this.name = name;
    }

    private NoResultSearchItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
