/*
 * Lets the user edit one stored wind filter: wind directions relative to the shore, the side the
 * wind comes from, and a search radius. onCreate reads the filter type from the launching intent
 * and loads that type's Filter from AppPreferences. The init methods then copy that filter into a
 * distance slider and seven checkboxes. Nothing is written back while the user edits. Only the
 * accept action rebuilds a Filter from the widgets and stores it under the same type, while cancel
 * leaves the stored filter as it was.
 */
package com.prirevia.wisuki.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.shared_prefereces.Units;

public class FilterActivity extends AppCompatActivity {
    //region Members

    private int mDistanceValueInMeters;
    private SeekBar mDistanceSeekBar;
    private CheckBox mOffShoreCheckBox;
    private CheckBox mSideOffShoreCheckBox;
    private CheckBox mOnShoreCheckBox;
    private CheckBox mSideOnShoreCheckBox;
    private CheckBox mSideShoreCheckBox;
    private CheckBox mLeft;
    private CheckBox mRight;
    /**
     * Filter loaded for the edited type in onCreate; both init methods read it, and saveFilters
     * replaces it with the filter it stores.
     */
    private Filter mFilter;
    private LinearLayout mDistanceLinearLayout;
    /**
     * Set from the from_explore extra before initSeekBars runs; for NEARBY and OTHERS it decides
     * whether the distance row is hidden.
     */
    private boolean mFromExplore;
    //endregion

    //region Fields
    private AppPreferences.WindFilterType mWindFilterType;
    /**
     * Set from the filter type in initSeekBars; EXPLORE and OTHERS both map to
     * TickerSeekBarType.OTHERS.
     */
    private AppPreferences.TickerSeekBarType mSeekBarType;
    private TextView mFilterDistanceTextView;
    //endregion

    //region Activity Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // Needed for the window to draw the status bar colour that setWindowInsets sets.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        Toolbar toolbar = findViewById(R.id.toolbar);
        mDistanceLinearLayout = findViewById(R.id.filterDistanceView);
        mFilterDistanceTextView = findViewById(R.id.filterDistanceTextView);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        Intent intent = getIntent();
        // The caller must supply wind_filter_type, since it selects which stored filter is edited
        // and saved; initSeekBars switches on it, and switching on a null enum throws
        // NullPointerException.
        mWindFilterType = (AppPreferences.WindFilterType) intent.getSerializableExtra("wind_filter_type");
        mFromExplore = intent.getBooleanExtra("from_explore", false);
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        // Get filter
        mFilter = appPreferences.getWindFilter(mWindFilterType);
        appPreferences.setFilterTipDone();
        // Order matters here: both init methods read mFilter, and initSeekBars also needs
        // mFromExplore and the two distance views looked up above.
        initSeekBars(mWindFilterType);
        initCheckBoxes();
        setWindowInsets();

    }

    /**
     * Pads the root so content clears the left, right and bottom system bars, and moves the top
     * inset onto the toolbar so its background runs under the status bar while its items sit below
     * it.
     */
    private void setWindowInsets() {
        View rootLayout = findViewById(R.id.filters_top_level);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBarsInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBarsInset.left, 0, systemBarsInset.right, systemBarsInset.bottom);
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setPadding(systemBarsInset.left, systemBarsInset.top, systemBarsInset.right, 0);
                }
                // Returning CONSUMED stops the insets from reaching child views, so they are not
                // padded a second time.
                return WindowInsetsCompat.CONSUMED;
            }
        });

        int initialStatusBarColor = getColor(R.color.primary_color);

        getWindow().setStatusBarColor(initialStatusBarColor);
        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // A bar colour with luminance of 0.5 or more, such as white at 1.0, selects dark status
        // bar icons; a darker primary colour keeps light icons.
        windowInsetsControllerCompat.setAppearanceLightStatusBars(
                Color.luminance(initialStatusBarColor) >= 0.5);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared memory check runs on every return to this screen, not only at creation.
        SharedMemoryManager.getInstance(this).checkSharedMemory();
    }

    private void initSeekBars(AppPreferences.WindFilterType windFilterType){
        mDistanceSeekBar = findViewById(R.id.distanceSeekBar);
        final Units units = AppPreferences.getInstance(this).getUnits();
        // Slider maximum is 590000 m converted to the user's distance unit and truncated to an
        // int.
        mDistanceSeekBar.setMax((int) units.getDistanceValue(590000));
        int filterValue = (int) units.getDistanceValue(mFilter.getRadius());
        // Progress counts kilometres above 10: a 50000 m radius gives progress 40, and integer
        // division drops the remainder, so 55500 m gives 45.
        int pregressInt = (mFilter.getRadius() / 1000) - 10;
        mDistanceSeekBar.setProgress(pregressInt);
        mFilterDistanceTextView.setText(String.valueOf(filterValue));
        // Seeded with the exact stored radius. The listener is attached only after setProgress, so
        // that call does not overwrite this value or the label. Accepting without moving the
        // slider therefore keeps the radius as stored.
        mDistanceValueInMeters = mFilter.getRadius();
        mDistanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Inverse of the mapping above: progress 0 is 10000 m and each step adds 1000 m,
                // so progress 40 gives 50000 m.
                mDistanceValueInMeters = (10 + progress) * 1000;
                // The label shows the radius converted and truncated to the user's unit, while the
                // value kept for saving stays in metres.
                int filterDistanceInUnits = (int) units.getDistanceValue(mDistanceValueInMeters);
                mFilterDistanceTextView.setText(String.valueOf(filterDistanceInUnits));

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // AHORA NO HAY QUE HACER NADA!
            }
        });
        TextView filterDistanceUnits = findViewById(R.id.filterDistanceUnits);
        filterDistanceUnits.setText(units.getDistanceUnitString());
        // EXPLORE and FAVORITES always hide the distance row, while NEARBY and OTHERS hide it only
        // when opened from explore. With the row hidden, saveFilters still writes
        // mDistanceValueInMeters, which then stays the stored radius.
        switch(windFilterType) {
            case NEARBY:{
                mSeekBarType = AppPreferences.TickerSeekBarType.NEARBY;
                if (mFromExplore) {
                    mDistanceLinearLayout.setVisibility(View.GONE);
                }
            }
            break;
            case EXPLORE:{
                mSeekBarType = AppPreferences.TickerSeekBarType.OTHERS;
                mDistanceLinearLayout.setVisibility(View.GONE);
            }
            break;
            case FAVORITES:{
                mSeekBarType = AppPreferences.TickerSeekBarType.FAVORITES;
                mDistanceLinearLayout.setVisibility(View.GONE);
            }
            break;
            case OTHERS:{
                mSeekBarType = AppPreferences.TickerSeekBarType.OTHERS;
                if (mFromExplore) {
                    mDistanceLinearLayout.setVisibility(View.GONE);
                }
            }
            break;
        }
    }
    /**
     * Checks the boxes that match the stored filter. Boxes start unchecked, and a group stays
     * unchecked when the filter is not filtered or that group has nothing selected.
     */
    private void initCheckBoxes(){
        mOffShoreCheckBox = findViewById(R.id.offshoreCheckBox);
        mSideOffShoreCheckBox = findViewById(R.id.sideOffshoreCheckBox);
        mSideOnShoreCheckBox = findViewById(R.id.sideOnshoreCheckBox);
        mSideShoreCheckBox = findViewById(R.id.sideShoreCheckBox);
        mOnShoreCheckBox = findViewById(R.id.onshoreCheckBox);
        mLeft = findViewById(R.id.windFromLeftCheckBox);
        mRight = findViewById(R.id.windFromRightCheckBox);

        if (mFilter.isFiltered()) {
            if (mFilter.hasWindSTypeSelected()) {
                if (mFilter.hasOffShore()) {
                    // Each check is posted to run 300 ms later on the UI thread instead of being
                    // set at once; until these posts run, saveFilters reads the boxes as
                    // unchecked.
                    mOffShoreCheckBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mOffShoreCheckBox.setChecked(true);
                        }
                    }, 300);
                }
                if (mFilter.hasOnShore()) {
                    mOnShoreCheckBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mOnShoreCheckBox.setChecked(true);
                        }
                    }, 300);
                }
                if (mFilter.hasSideOffShore()) {
                    mSideOffShoreCheckBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSideOffShoreCheckBox.setChecked(true);
                        }
                    }, 300);
                }
                if (mFilter.hasSideOnShore()) {
                    mSideOnShoreCheckBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSideOnShoreCheckBox.setChecked(true);
                        }
                    }, 300);
                }
                if (mFilter.hasSideShore()) {
                    mSideShoreCheckBox.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSideShoreCheckBox.setChecked(true);
                        }
                    }, 300);
                }
            }
            // Wind-side boxes are restored independently of the direction types above.
            if (mFilter.hasSideSelected()) {
                if (mFilter.hasWindFromLeft()) {
                    mLeft.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLeft.setChecked(true);
                        }
                    }, 300);
                }
                if (mFilter.hasWindFromRight()) {
                    mRight.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRight.setChecked(true);
                        }
                    }, 300);
                }
            }
        }
    }




    //endregion

    //region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        // Returning true shows the accept and cancel actions inflated from menu_filter.
        return true;
    }

    /**
     * Builds a fresh filter from the widget states rather than editing the loaded one, so anything
     * unchecked drops out. For example, onshore and left checked adds type On and side l, while
     * nothing checked at all takes the Filter(true) branch below.
     */
    private void saveFilters() {
        Filter filter = new Filter(false);
        if (mOnShoreCheckBox.isChecked()) {
            filter.addType("On");
        }
        if (mOffShoreCheckBox.isChecked()) {
            filter.addType("Off");
        }
        if (mSideShoreCheckBox.isChecked()) {
            filter.addType("Side");
        }
        if (mSideOnShoreCheckBox.isChecked()) {
            filter.addType("S-On");
        }
        if (mSideOffShoreCheckBox.isChecked()) {
            filter.addType("S-Off");
        }
        if (mLeft.isChecked()) {
            filter.addSide("l");
        }

        if (mRight.isChecked()) {
            filter.addSide("r");
        }

        if (filter.isEmpty()) {
            // Filtro vaciu: si no hi ha res seleccionat tamb√© aplicarem tots els filtres!
            mFilter = new Filter(true);
        } else {
            // Only a filter built from the user's choices is validated; the Filter(true)
            // replacement is stored as built.
            filter.validate();
            mFilter = filter;
        }
        // The radius is applied after choosing which filter to keep, so both branches store the
        // slider radius in metres.
        mFilter.setRadius(mDistanceValueInMeters);
        AppPreferences appPreferences = AppPreferences.getInstance(this);
        // Stored under the same type it was loaded from, replacing the previous filter for that
        // type.
        appPreferences.saveWindFilter(mWindFilterType, mFilter);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_accept) {
            // Saving comes before finish, so the stored filter is already updated when RESULT_OK
            // reaches the caller.
            saveFilters();
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
        if (id == R.id.action_cancel) {
            // Cancel skips saveFilters, so the stored filter is left as it was.
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }

        // Both handled items still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }
    //endregion
}
