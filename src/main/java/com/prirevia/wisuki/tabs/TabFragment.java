/*
 * Base class for the forecast tabs. onCreateView inflates the shared layout, adds a header showing
 * the user's units and shows a spinner. It then resolves the spot and date from the arguments and
 * hands off to drawForecastList, which each subclass implements; the shown subclasses hide the
 * spinner there. The protected fields are filled before that call so the subclass drawing code can
 * use them. If drawing throws, and the host is a Detailed activity whose current main fragment is
 * a ForecastFragment, that fragment shows its network-error empty state.
 */
package com.prirevia.wisuki.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.fragments.ForecastFragment;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.shared_prefereces.Units;

import org.joda.time.DateTime;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class TabFragment extends Fragment {

    protected StickyListHeadersListView mListView;
    protected Spot mSpot;
    protected DateTime mSelectedDate;
    protected int mOffset;
    protected ProgressBar mSpinner;
    protected RelativeLayout rootViewGroup;
    protected View mHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.forecast_layout, container, false);
        Bundle args = getArguments();
        // The spot ID that subclass newInstance methods store under "spot".
        int spotID = args.getInt("spot");
        this.mListView = (StickyListHeadersListView) rootView.findViewById(R.id.forecastListView);
        rootViewGroup = (RelativeLayout) rootView.findViewById(R.id.forecastViewRoot);

        // Inflated without a parent because it is attached as a list header, not to the container.
        mHeader = inflater.inflate(R.layout.forecast_units_header, null, false);
        Units units = AppPreferences.getInstance(getActivity()).getUnits();
        ((TextView) mHeader.findViewById(R.id.temperature_unit)).setText(units.getTemperatureUnitString());
        ((TextView) mHeader.findViewById(R.id.wave_height_unit)).setText(units.getWaveUnitString());
        ((TextView) mHeader.findViewById(R.id.wind_unit)).setText(units.getWindUnitString());
        this.mListView.addHeaderView(mHeader);
        // With state saving off, the list does not restore its own scroll position; the hourly
        // tabs position it themselves.
        this.mListView.setSaveEnabled(false);

        this.mSpinner = (ProgressBar) rootView.findViewById(R.id.forecastSpinner);
        this.mSpinner.setVisibility(View.VISIBLE);

        // If the spot is not found, this is null: nothing is drawn and the spinner stays visible.
        this.mSpot = SharedMemoryManager.getInstance(getActivity()).getSpot(spotID);
        this.mSelectedDate = (DateTime) args.getSerializable("selected_date");
        // A missing date falls back to the current moment.
        if (this.mSelectedDate == null) {
            this.mSelectedDate = new DateTime();
        }

        if (this.mSpot != null) {
            // Any exception from a subclass's drawing is caught here, so the view is still
            // returned.
            try {
                this.drawForecastList(getActivity(), this.mSpot, this.mSelectedDate);
            } catch (Exception e) {
                if (getActivity() instanceof Detailed) {
                    Fragment fragment = ((Detailed) getActivity()).getCurrentMainFragment();
                    if (fragment instanceof ForecastFragment) {
                        ((ForecastFragment) fragment).showNetworkErrorEmptyState();
                    }
                }
            }
        }
        return rootView;
    }

    /**
     * Called once per onCreateView, after mListView, mSpinner, mSpot and mSelectedDate are set;
     * the context passed in is the host activity.
     */
    public abstract void drawForecastList(Context context, Spot spot, DateTime selectedDate);
}
