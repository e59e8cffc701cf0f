package com.prirevia.wisuki.tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.prirevia.wisuki.objects.Spot;

import org.joda.time.DateTime;

/**
 * Holds the three forecast tabs. They are built once here and reused, so getItem never creates
 * them again for positions 0 to 2.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;

    CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
    Spot mSpot;
    DateTime mSelectedDate;
    private Forecast1h mTab1;
    private Forecast3h mTab2;
    private Forecast24h mTab3;

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public ViewPagerAdapter(Context context, FragmentManager fm, CharSequence titles[], int numbOfTabs, Spot spot, DateTime selectedDate) {
        super(fm);
        mContext = context;
        Titles = titles;
        mSpot = spot;
        NumbOfTabs = numbOfTabs;

        // All three tabs start from the same spot and date. setSpot later updates mSpot but not
        // mSelectedDate.
        mTab1 = Forecast1h.newInstance(mSpot, selectedDate);
        mTab2 = Forecast3h.newInstance(mSpot, selectedDate);
        mTab3 = Forecast24h.newInstance(mSpot, selectedDate);
    }

    /**
     * Redraws whichever of the two tabs other than pageFragment have a view, and leaves
     * pageFragment itself to the caller.
     * If pageFragment is none of the three types, mSpot still changes but nothing is redrawn.
     */
    public void setSpot(Context context, Spot spot, Fragment pageFragment, DateTime dateTime){
        mSpot = spot;

        if(pageFragment instanceof Forecast3h) {
            if (mTab1.getView() != null) mTab1.drawForecastList(context, mSpot, dateTime);
            if (mTab3.getView() != null) mTab3.drawForecastList(context, mSpot, dateTime);
        }
        else if(pageFragment instanceof Forecast1h) {
            if (mTab2.getView() != null) mTab2.drawForecastList(context, mSpot, dateTime);
            if (mTab3.getView() != null) mTab3.drawForecastList(context, mSpot, dateTime);
        }
        else if(pageFragment instanceof Forecast24h) {
            if (mTab1.getView() != null) mTab1.drawForecastList(context, mSpot, dateTime);
            if (mTab2.getView() != null) mTab2.drawForecastList(context, mSpot, dateTime);
        }
    }

    public Spot getSpot() {
        return mSpot;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {

            case 0:
                return mTab1;

            case 1:
                return mTab2;

            case 2:
                return mTab3;
        }

        // Positions past 2 get a new Forecast3h with no spot or date.
        return new Forecast3h();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be below Titles.length. A NumbOfTabs larger than the array throws here.
        return Titles[position];
    }

    // This method return the number of tabs for the tabs Strip

    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
