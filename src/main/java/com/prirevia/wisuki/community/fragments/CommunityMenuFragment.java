/*
 * Reuses the general menu fragment for the community area. After the parent builds the view, the
 * map and community entries and their separators are hidden. Each time the parent's update runs,
 * the fans text view is overwritten with the selected date written out in full.
 */
package com.prirevia.wisuki.community.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirevia.wisuki.fragments.MenuFragment;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CommunityMenuFragment extends MenuFragment {

    public static CommunityMenuFragment newInstance(Bundle arguments) {
        CommunityMenuFragment fragment = new CommunityMenuFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent call must come first, because it inflates mRootView and assigns the views
        // that are hidden below.
        super.onCreateView(inflater, container, savedInstanceState);

        mMapTextView.setVisibility(View.GONE);
        mMapSeparatorView.setVisibility(View.GONE);
        mCommunityTextView.setVisibility(View.GONE);
        mCommunitySeparatorView.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void update(Spot event, DateTime datetime) {
        super.update(event, datetime);
        // Day and month names follow the device's default locale, and the pattern spells out the
        // weekday, month name, two-digit day and four-digit year.
        DateTimeFormatter shortDateFormatter = DateTimeFormat.forPattern("EEEE, MMMM dd, yyyy").withLocale(Locale.getDefault());
        // mSelectedDateTime is read after super.update, so it shows whatever that call left in the
        // field.
        mFansTextView.setText(WkUtilities.capitalize(shortDateFormatter.print(mSelectedDateTime)));
    }
}
