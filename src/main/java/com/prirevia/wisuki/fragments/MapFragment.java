/*
 * Draws forecast spots as custom-painted markers on a Google Map held in a child
 * SupportMapFragment, for one selected day that the previous and next buttons move through. Setup
 * runs in stages: onCreateView reads the arguments and prepares the marker shape and bitmaps,
 * onActivityCreated asks for the map, onMapReady stores it, and onMapLoaded loads the shared spot
 * list, wires the listeners through prepareMap, moves the camera and calls onNewSpotList to add
 * markers. In reload mode each camera move asks ForecastApi for nearby spots and feeds the result
 * back into onNewSpotList. markerToSpot and spotToMarker are kept in step, and clicking a spot
 * fetches its linked data, which adds tide-station and webcam markers.
 */
package com.prirevia.wisuki.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.caverock.androidsvg.SVG;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.activities.Detailed;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.LinkedData;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.Webcam;
import com.prirevia.wisuki.parsers.LinkedDataParser;
import com.prirevia.wisuki.parsers.SpotListParser;
import com.prirevia.wisuki.shared_prefereces.Filter;
import com.prirevia.wisuki.singletons.WkUtilities;
import com.prirevia.wisuki.ui.ScaleBar;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * onMapReady only stores the map and registers the load callback; the real setup waits for
 * onMapLoaded, when the map's projection and visible region can be read.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    /**
     * These sizes are in dp; defineMarkerSize turns them into the pixel fields that drawMarker and
     * the bitmap code use.
     */
    final float MARKER_RADIUS = 8;
    final float MARKER_WIDTH = 24;
    final float MARKER_TIP_WIDTH = 4;
    final float MARKER_HEIGHT = 28;
    final float MARKER_STROKE = 1;
    private static final String TAG = "ForecastMap";
    /**
     * Zoom used when centring on one spot: a preselected spot, a list of a single spot, or the
     * (0,0) fallback when there are no spots.
     */
    private static final float SELECTED_SPOT_ZOOM = 7.5f;
    private final int MIN_RESOLUTION = 15;
    /**
     * This is static, so a value written by one instance is seen by every later instance in the
     * same process. onCreateView sets it to 0 for maps that do not reload on camera move, and to
     * 7 for those that do.
     */
    private static float MAX_ZOOM = 7;
    /**
     * Null until onMapReady runs; the listeners and most helpers dereference it, so they must run
     * only after that.
     */
    GoogleMap map;
    private MenuItem mFilterItem;
    private Menu mMenu;
    private ScaleBar mScaleBar;
    private String baseTitle;
    private double settingsRes;
    private double maxDistance;
    private boolean forceShowInfoWindow;
    /**
     * Holds the spot marker whose info window was last opened, so a second click on the same
     * marker closes it instead of opening it again.
     */
    private Marker lastOpenned;
    /**
     * Holds the open tide-station or webcam marker, and toggles those markers the same way as
     * lastOpenned toggles spot markers.
     */
    private Marker lastLinkedDataOpenned;
    private Spot initSpot;
    private Spot selectedSpot;
    /**
     * Distance in km from the camera centre to the north-east corner of the visible region, never
     * below 0.1; it is the search radius sent to ForecastApi.
     */
    private double distance;
    /**
     * Pixel equivalents of the MARKER_* dp constants, set by defineMarkerSize.
     */
    private int markerRadius, markerWidth, markerHeight, markerStroke, markerTipWidth;

    /* MAP PARAMETERS */
    private double lat; // latitudine del centro mappa
    private double lon; // longitudine centro mappa
    private SupportMapFragment mMap;
    private RelativeLayout mLegendRelativeLayout;
    private View mFragmentView;

    /* DATA PASSED FROM OUTSIDE */
    private String mTitle;
    private DateTime mSelectedDate;
    /**
     * True only when the arguments carry a positive spot id; it decides whether onMapLoaded
     * centres on that spot or fits all spots.
     */
    private boolean mPreselectedSpot;
    private boolean mReloadOnCameraMove; //true if is map from Explore fragment

    private Typeface mFont;
    private TextView mPreviousDayButton;
    private TextView mNextDayButton;

    /* MARKER */
    private ArrayList<Spot> spotList;
    /**
     * One square icon per markerType value, each scaled to markerWidth by markerWidth; getMarker
     * and getMarkerWithFilter draw one of them on top of the marker shape.
     */
    Bitmap windFigure, waveFigure, windWaveFigure, nullFigure;
    /**
     * Every getMarker call paints into this same bitmap and returns it, so a plain marker icon is
     * rebuilt each time one is requested.
     */
    Bitmap markerFrame;
    /**
     * Larger than markerFrame by mMarkerOffset on each side, leaving room for the filter dot at
     * the top-left corner of the marker.
     */
    private Bitmap markerFrameWithDot;
    private int mMarkerOffset;
    private Bitmap mLegendBitmap;
    private Bitmap mWebcamMarker;
    boolean reload;
    /**
     * markerToSpot and spotToMarker hold the same pairs in opposite directions; onNewSpotList adds
     * to both and removeNotVisibleMarkers removes from both.
     */
    HashMap<Marker, Spot> markerToSpot;
    HashMap<Spot, Marker> spotToMarker;
    /**
     * Tide-station and webcam markers of the spot selected last; onNewLinkedData removes them and
     * fills the list again on each call.
     */
    ArrayList<Marker> mLastLinkedDataMarkers;
    private Path markerShape;
    private int screenWidth;
    private int screenHeight;
    private GoogleMap.OnMarkerClickListener onMarkerClickListener;
    /**
     * Every MapMarker from the spots handed to findMinAndMaxDate; its earliest and latest dates
     * bound the day buttons.
     */
    private ArrayList<Spot.MapMarker> mTotalMarkers;
    private Spot.MapMarker mMaxMarker;
    private Spot.MapMarker mMinMarker;
    private boolean authomaticCameraMovement;
    /**
     * Spots drawn with the filter dot. It is empty when the explore wind filter is off, and
     * otherwise holds the shared spot list taken in onMapLoaded.
     */
    private ArrayList<Spot> mFilteredList;
    /**
     * Cleared by the first onNewSpotList that finds a marker for selectedSpot, so the initial
     * selection is opened and clicked only once.
     */
    private boolean mFirstSpotList = true;
    private boolean enableSlidingMenu = false;
    private Tracker mTracker;
    protected AdView mAdView;

    /**
     * onCreateView reads "selected_date", "reload_map", "spot" and "map_title" from these
     * arguments.
     */
    public static MapFragment newInstance(Bundle arg) {
        MapFragment myFragment = new MapFragment();
        myFragment.setArguments(arg);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);
        // The saved map type picks the checked layer item; an unrecognised value falls back to the
        // standard layer.
        int layerType = AppPreferences.getInstance(getActivity()).getLayerRadarType();
        MenuItem selectedLayer;
        switch (layerType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                selectedLayer = menu.findItem(R.id.action_satellite);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                selectedLayer = menu.findItem(R.id.action_terrain);
                break;
            case GoogleMap.MAP_TYPE_NORMAL:
                selectedLayer = menu.findItem(R.id.action_standard);
                break;
            default:
                selectedLayer = menu.findItem(R.id.action_standard);
        }
        selectedLayer.setChecked(true);
        // setFilterIconColor uses mFilterItem, so the item must be found before that call.
        mFilterItem = menu.findItem(R.id.action_filter);
        setFilterIconColor();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int layerType;
        switch (item.getItemId()) {

            case R.id.action_filter:
                // The saved layer is read back here so that the shared save below stores the value
                // it already had; the filter item closes the activity with result code 8 and does
                // not change the map.
                layerType = AppPreferences.getInstance(getActivity()).getLayerRadarType();
                getActivity().setResult(8);
                getActivity().finish();
                break;
            case R.id.action_satellite:
                layerType = GoogleMap.MAP_TYPE_SATELLITE;
                // map is null before onMapReady, so this path needs the map to be ready.
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case R.id.action_terrain:
                layerType = GoogleMap.MAP_TYPE_TERRAIN;
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case R.id.action_standard:
                layerType = GoogleMap.MAP_TYPE_NORMAL;
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Saved so that the next onCreateOptionsMenu checks the same layer item.
        AppPreferences.getInstance(getActivity()).saveLayerRadarType(layerType);
        item.setChecked(true);
        return true;
    }

    /**
     * Tints the filter icon with favs_color while the explore wind filter is active and white
     * otherwise; SRC_ATOP colours only the icon's opaque pixels.
     */
    private void setFilterIconColor() {
        Filter filter = AppPreferences.getInstance(getActivity()).getWindFilter
                (AppPreferences.WindFilterType.EXPLORE);
        PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
        Drawable mDrawable;
        if (filter.isFiltered()) {
            mDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_filter_list_white_24dp);
            mDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.favs_color), mMode);
        } else {
            mDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_filter_list_white_24dp);
            mDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.google_white), mMode);
        }
        mFilterItem.setIcon(mDrawable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A screen-view hit is sent each time the view is created.
        mTracker = ((WisukiApplication) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("Map View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mFragmentView = inflater.inflate(R.layout.map_layout, null, false);
        mLegendRelativeLayout = (RelativeLayout) mFragmentView.findViewById(R.id.legendRelativeLayout);
        // Kept hidden until prepareLegend shows it, which happens only when the explore filter is
        // active.
        mLegendRelativeLayout.setVisibility(View.INVISIBLE);

        // Without a "selected_date" argument the date is the current moment in the default zone,
        // time of day included.
        mSelectedDate = new DateTime();
        if(getArguments().getSerializable("selected_date") != null){
            // A given date is moved to UTC and cut to the start of its UTC day, so plusDays and
            // minusDays keep it at midnight; for example 01:00 at UTC+2 is 23:00 UTC of the day
            // before, so the map starts at midnight UTC of that earlier day.
            mSelectedDate = ((DateTime) getArguments().getSerializable("selected_date")).withZone(DateTimeZone.UTC).withTimeAtStartOfDay();
        }

        // Defaults to true, the mode in which a camera move fetches nearby spots.
        mReloadOnCameraMove = getArguments().getBoolean("reload_map", true);
        // With 7, the camera listener pulls any zoom below 7 back up to 7; with 0 the check never
        // fires, since the map zoom cannot go below 0.
        MAX_ZOOM = mReloadOnCameraMove ? 7 : 0;

        // A positive id selects that spot and marks it preselected; otherwise the first shared
        // spot is selected. Both branches record the choice in SharedMemoryManager.
        int spotId = getArguments().getInt("spot", 0);
        if (spotId > 0) {
            selectedSpot = SharedMemoryManager.getInstance(getActivity()).getSpot(spotId);
            SharedMemoryManager.getInstance(getActivity()).setSelectedSpotInMap(selectedSpot);
            mPreselectedSpot = true;
        } else {
            selectedSpot = SharedMemoryManager.getInstance(getActivity()).getFirstSpot();
            SharedMemoryManager.getInstance(getActivity()).setSelectedSpotInMap(selectedSpot);
            mPreselectedSpot = false;
        }

        if (getActivity() instanceof Detailed) {
            ((Detailed) getActivity()).setSelectedSpot(selectedSpot);
        }
        mTitle = getArguments().getString("map_title", "Map");
        getActivity().setTitle(mTitle);

        forceShowInfoWindow = true;

        // Created here, before the map exists, because the listeners and onDestroy use these
        // collections.
        mLastLinkedDataMarkers = new ArrayList<>();
        markerToSpot = new HashMap<>();
        spotToMarker = new HashMap<>();
        mTotalMarkers = new ArrayList<>();

        // fontello is an icon font; the button texts below are glyph strings from resources, not
        // words.
        mFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontello.ttf");

        mPreviousDayButton = (TextView) mFragmentView.findViewById(R.id.previousTideDay);
        mPreviousDayButton.setTypeface(mFont);
        mPreviousDayButton.setText(getResources().getString(R.string.previous_icon));

        mNextDayButton = (TextView) mFragmentView.findViewById(R.id.nextTideDay);
        mNextDayButton.setTypeface(mFont);
        mNextDayButton.setText(getResources().getString(R.string.next_icon));

        mNextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves one day forward and repaints every marker icon; when the new date equals
                // the latest marker date, next is disabled, and previous is enabled again in every
                // case.
                mSelectedDate = mSelectedDate.plusDays(1);
                updateMarkers();
                // isEqual compares instants, so the button is disabled only when mSelectedDate
                // lands on exactly the same instant as the latest marker date.
                if (mMaxMarker != null && mSelectedDate.isEqual(mMaxMarker.getDate())){
                    mNextDayButton.setEnabled(false);
                }
                mPreviousDayButton.setEnabled(true);
            }
        });

        mPreviousDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the next button: one day back, repaint, and previous is disabled on
                // reaching the earliest marker date.
                mSelectedDate = mSelectedDate.minusDays(1);
                updateMarkers();
                if (mMinMarker!= null && mSelectedDate.isEqual(mMinMarker.getDate())){
                        mPreviousDayButton.setEnabled(false);
                }
                mNextDayButton.setEnabled(true);
            }
        });

        // defineMarkerSize must run before drawMarker, because the path is built from the pixel
        // sizes; prepareMarkerImages sets the sizes again itself.
        defineMarkerSize();
        prepareMarkerImages();
        drawMarker();
        // The subtitle shows the selected day in the short_date_with_day pattern, capitalised;
        // updateMarkers refreshes it the same way.
        String subTitle = WkUtilities.capitalize(mSelectedDate.toString(getString(R.string.short_date_with_day)));
        ((Detailed)getActivity()).setSubtitle(subTitle, false);

        mAdView = (AdView) mFragmentView.findViewById(R.id.adView);

        return mFragmentView;
    }

    /**
     * Called once from onMapLoaded, after mFilteredList is set and before the first onNewSpotList,
     * which uses onMarkerClickListener.
     */
    private void prepareMap(ArrayList<Spot> spotList) {

        findMinAndMaxDate(spotList);
        setUpcamera();

        // Markers fall into two groups. Linked-data markers toggle their own info window and
        // return true, which consumes the click. Spot markers return false, which leaves the map's
        // default handling in place, and they also select the spot.
        onMarkerClickListener = new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // A marker in mLastLinkedDataMarkers is a tide station or webcam; clicking the
                // open one again hides it and clears the record.
                if (mLastLinkedDataMarkers.contains(marker)) {
                    if (lastLinkedDataOpenned != null) {
                        lastLinkedDataOpenned.hideInfoWindow();
                        if (lastLinkedDataOpenned.equals(marker)){
                            lastLinkedDataOpenned = null;
                            return true;
                        }
                    }
                    marker.showInfoWindow();
                    lastLinkedDataOpenned = marker;
                    return true;
                } else {
                    if (lastOpenned != null) {
                        // ll'ultimo marker aperto viene chiuso al primo click della mappa
                        lastOpenned.hideInfoWindow();
                        if (lastOpenned.equals(marker)) {
                            lastOpenned = null;
                            return false;
                        }
                    }
                    marker.showInfoWindow();
                    // The clicked marker's spot becomes the selection in this fragment, in
                    // SharedMemoryManager and in the Detailed activity.
                    selectedSpot = markerToSpot.get(marker);
                    SharedMemoryManager.getInstance(getActivity()).setSelectedSpotInMap(selectedSpot);
                    ((Detailed)getActivity()).setSelectedSpot(selectedSpot);

                    // Linked data is fetched once per spot and kept on the Spot; later clicks on
                    // that spot draw the stored data without a request.
                    if (selectedSpot.getLinkedData() == null) {
                        final LinkedDataParser parser = new LinkedDataParser(getActivity());
                        // The spot is copied because selectedSpot can change while the request is
                        // in progress.
                        final Spot clickedSpot = selectedSpot;
                        ForecastApi.getLinkedData(parser, selectedSpot, new OnNewApiRequest() {
                            @Override
                            public void onSuccess() {
                                // The data belongs to the spot that was clicked when the request
                                // started; it is drawn only if that spot is still selected.
                                if (clickedSpot.equals(selectedSpot)) {
                                    onNewLinkedData(clickedSpot, parser.getResult());
                                } else {
                                    // The result is stored on the spot without drawing, so a later
                                    // click on that spot uses the cached branch below.
                                    clickedSpot.setLinkedData(parser.getResult());
                                }
                            }

                            @Override
                            public void onFailure() {
                                //Do nothing
                            }
                        });
                    } else {
                        // Cached data is drawn at once, which replaces the previous spot's linked
                        // markers.
                        onNewLinkedData(selectedSpot, selectedSpot.getLinkedData());
                    }

                    return false;
                }
            }
        };
        map.setOnMarkerClickListener(onMarkerClickListener);
        // A webcam marker's info window opens the webcams of the spot it belongs to.
        map.setOnInfoWindowClickListener(marker -> {
            // Tide-station markers share mLastLinkedDataMarkers with webcams; only webcam snippets
            // start with "webcam", because tide snippets begin with the Buoy string.
            if (mLastLinkedDataMarkers.contains(marker) && marker.getSnippet().startsWith("webcam")) {
                ((Detailed) getActivity()).showWebcams();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The marker maps are emptied and the bitmaps recycled, so nothing in this fragment can
        // draw a marker after this point.
        spotToMarker.clear();
        markerToSpot.clear();
        windFigure.recycle();
        waveFigure.recycle();
        windWaveFigure.recycle();
        nullFigure.recycle();
        markerFrame.recycle();
        // The webcam icon and legend bitmap are made only when first needed, so they may still be
        // null here.
        if (mWebcamMarker != null)
            mWebcamMarker.recycle();
        if (mLegendBitmap != null)
            mLegendBitmap.recycle();

        windFigure = null;
        mLegendBitmap = null;
        waveFigure = null;
        windWaveFigure = null;
        nullFigure = null;
        markerFrame = null;
        mWebcamMarker = null;
        // map stays null if onMapReady never ran.
        if (map != null) {
            map.clear();
        }
    }

    /**
     * Replaces the linked markers with the tide station, if there is one, and a marker for each
     * webcam of the given spot. When the fragment is not visible it returns before storing the
     * data on the spot, so nothing is cached in that case.
     */
    private void onNewLinkedData(Spot spot, LinkedData linkedData) {
        if (!isVisible()) return;

        spot.setLinkedData(linkedData);

        LatLng spotCoord = new LatLng(spot.getLat(), spot.getLon());
        final ArrayList<LatLng> mapPoint = new ArrayList<>();

        ArrayList<String> markerText = new ArrayList<>();

        // A spot may have no tide station; it then contributes no point or title.
        if (spot.getLinkedData().getTideStation() != null) {
            mapPoint.add(spot.getLinkedData().getTideStation().getCoordinate());
            markerText.add(spot.getLinkedData().getTideStation().getName());
        }

        LatLngBounds bounds = new LatLngBounds(
                spotCoord, spotCoord);

        // The previous spot's linked markers are removed first, so only the current spot's appear.
        if (mLastLinkedDataMarkers != null) {
            for (Marker m : mLastLinkedDataMarkers) {
                m.remove();
            }
            mLastLinkedDataMarkers.clear();
        }

        // index pairs each point with its title in markerText; at this point mapPoint holds only
        // the tide station, so the loop runs at most once.
        int index = 0;
        for (LatLng point : mapPoint) {
            bounds = bounds.including(point);
            Marker m = map.addMarker(new MarkerOptions().position(point)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.tide_station_annotation))
                    .title(markerText.get(index))
                    .snippet(getString(R.string.Buoy) + " "
                            + spot.getLinkedData().getTideStation().getId()));
            mLastLinkedDataMarkers.add(m);
            index++;
        }

        // Webcams are added after the tide loop, so their points never reach that loop; each takes
        // its title from the Webcam and a "webcam #id" snippet.
        if (spot.getLinkedData().getWebcams().size() > 0) {
            for (Webcam webcam : spot.getLinkedData().getWebcams()) {
                LatLng point = webcam.getCoordinate();
                mapPoint.add(point);
                bounds = bounds.including(point);
                Marker m = map.addMarker(new MarkerOptions().position(point)
                        .icon(BitmapDescriptorFactory.fromBitmap(getWebcamIcon()))
                        .title(webcam.getTitle())
                        .snippet("webcam #" + webcam.getId()));
                mLastLinkedDataMarkers.add(m);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The map fragment is searched for by R.id.radar_map among the child fragments; if it is
        // absent, a new one is placed in the R.id.map container. getMapAsync later calls
        // onMapReady on this fragment.
        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentManager = getChildFragmentManager();
        mMap = (SupportMapFragment) fragmentManager.findFragmentById(R.id.radar_map);
        if (mMap == null) {
            mMap = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map, mMap).commit();
        }
        mMap.getMapAsync(this);
    }

    /**
     * Called from both onCreateView and onMapReady; each call decodes and scales the four icons
     * again and replaces every marker bitmap.
     */
    private void prepareMarkerImages() {
        defineMarkerSize();

        Bitmap windFigurePre = BitmapFactory.decodeResource(getResources(), R.drawable.wind_figure);
        Bitmap waveFigurePre = BitmapFactory.decodeResource(getResources(), R.drawable.wave_figure);
        Bitmap windWaveFigurePre = BitmapFactory.decodeResource(getResources(), R.drawable.marker_full);
        Bitmap nullFigurePre = BitmapFactory.decodeResource(getResources(), R.drawable.marker_empty);

        // The icons are square and as wide as the marker, so they cover its rounded body; the
        // lower part of the frame (28 − 24 = 4 dp) is left for the tip.
        windFigure = Bitmap.createScaledBitmap(windFigurePre, markerWidth, markerWidth, true);
        waveFigure = Bitmap.createScaledBitmap(waveFigurePre, markerWidth, markerWidth, true);
        windWaveFigure = Bitmap.createScaledBitmap(windWaveFigurePre, markerWidth, markerWidth, true);
        nullFigure = Bitmap.createScaledBitmap(nullFigurePre, markerWidth, markerWidth, true);

        // base for new image
        markerFrame = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);

        // base for red dot
        mMarkerOffset = WkUtilities.getPixelsFromDp(getActivity(), 6);
        markerFrameWithDot = Bitmap.createBitmap((markerWidth + mMarkerOffset), (markerHeight + mMarkerOffset), Bitmap.Config.ARGB_8888);

    }

    /**
     * Built on first use and cached. If loading the SVG or drawing throws, the field stays null,
     * this call returns null, and the next call tries again.
     */
    public Bitmap getWebcamIcon() {
        if (mWebcamMarker == null) {

            Bitmap webcamMarker = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888);
            Canvas objectCanvas = new Canvas(webcamMarker);
            try {

                SVG anchor = SVG.getFromAsset(getResources().getAssets(), "tide_station_annotation_layer_shape.svg");
                // Percentage sizes let the SVG stretch to fill the whole width and height of the
                // canvas.
                anchor.setDocumentWidth("100%");
                anchor.setDocumentHeight("100%");
                objectCanvas.drawPicture(anchor.renderToPicture(objectCanvas.getWidth(), objectCanvas.getHeight()));

                Paint textPaint = new Paint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(WkUtilities.getPixelsFromDp(getActivity(), 13));
                textPaint.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/fontello.ttf"));
                String text = getString(R.string.videocam_icon);
                int y;
                int x;
                Rect bounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                x = objectCanvas.getWidth()/2;
                // The baseline is the centre minus half of (descent + ascent); ascent is negative,
                // so for example with ascent −12 and descent 3 the baseline sits 4.5 px below the
                // centre, which centres the glyph vertically.
                y = (int) ((objectCanvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));
                objectCanvas.drawText(text, x, y, textPaint);

                mWebcamMarker = webcamMarker;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mWebcamMarker;
    }

    /**
     * Converts the dp constants to pixels for the current display; for example at a density of 2,
     * width 24 dp becomes 48 px and height 28 dp becomes 56 px.
     */
    private void defineMarkerSize() {
        markerWidth = WkUtilities.getPixelsFromDp(getActivity(), MARKER_WIDTH);
        markerHeight = WkUtilities.getPixelsFromDp(getActivity(), MARKER_HEIGHT);
        markerStroke = WkUtilities.getPixelsFromDp(getActivity(), MARKER_STROKE);
        markerTipWidth = WkUtilities.getPixelsFromDp(getActivity(), MARKER_TIP_WIDTH);
        markerRadius = WkUtilities.getPixelsFromDp(getActivity(), MARKER_RADIUS);
    }

    /**
     * Builds the marker outline once as markerShape: a square body with rounded corners and a tip
     * pointing down. rect.right is also used as the y of the body's bottom edge, which works
     * because the body is square; at density 1 the inset rect is (1,1,23,27), the body ends at y
     * 23 and the tip runs down to (11.5,27).
     */
    private void drawMarker() {
        RectF rect = new RectF(0, 0, markerWidth, markerHeight);

        // The outline is inset by the stroke width so the stroke drawn on the path stays inside
        // the bitmap.
        rect.inset(markerStroke, markerStroke);
        Path path = new Path();

        path.moveTo(markerRadius, rect.top);
        path.lineTo(rect.right - markerRadius, rect.top);
        path.arcTo(new RectF(rect.right - markerRadius,
                rect.top,
                rect.right,
                markerRadius),
                270, 90);

        path.lineTo(rect.right, rect.right - markerRadius);
        path.arcTo(new RectF(rect.right - markerRadius,
                rect.right - markerRadius,
                rect.right,
                rect.right),
                0, 90);

        // Tip: from (rect.right/2 + tip width, body bottom) down to the centre point at
        // rect.bottom and back up; at density 1 this goes (15.5,23) to (11.5,27) to (7.5,23).
        path.lineTo(rect.right / 2 + markerTipWidth, rect.right);
        path.lineTo(rect.right / 2, rect.bottom);
        path.lineTo(rect.right / 2 - markerTipWidth, rect.right);

        path.lineTo(markerRadius, rect.right);
        path.arcTo(new RectF(rect.top,
                        rect.right - markerRadius,
                        markerRadius,
                        rect.right),
                90, 90);

        path.lineTo(rect.top, markerRadius);
        path.arcTo(new RectF(rect.top,
                        rect.top,
                        markerRadius,
                        markerRadius),
                180, 90);
        path.close();
        markerShape = path;
    }

    /*
    * Visualizza l'animazione di spostamento camera su un determinato Bounds
    * */

    private void animateCameraTo(LatLngBounds bounds, boolean withSlidingMenu) {
        map.getUiSettings().setScrollGesturesEnabled(false);
        GoogleMap.CancelableCallback cb = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                map.getUiSettings().setScrollGesturesEnabled(true);
            }

            @Override
            public void onCancel() {
                map.getUiSettings().setAllGesturesEnabled(true);
            }
        };
        if (withSlidingMenu) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    screenWidth,
                    screenHeight,
                    WkUtilities.getPixelsFromDp(getActivity(), 50)), cb);
        } else {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,
                    screenWidth,
                    screenHeight,
                    WkUtilities.getPixelsFromDp(getActivity(), 150)), cb);
        }
    }

    /**
     * Same as getMarker, but paints on the larger frame with the body shifted by mMarkerOffset and
     * adds the filter dot with its lines at the top-left corner.
     */
    private Bitmap getMarkerWithFilter(Spot spot, DateTime selectedDate) {

        String dateLevel;
        Bitmap iconToUse;
        String date;

        // The MapMarker for the date is found by searching with one built from the date alone, so
        // the match depends on Spot.MapMarker's equality.
        int indexOf = spot.getMarkers().indexOf(new Spot.MapMarker(selectedDate));
        if (indexOf >= 0) {
            Spot.MapMarker mapMarker = spot.getMarkers().get(indexOf);
            dateLevel = mapMarker.getValue();
        } else {
            // With no marker for the day the value is "nu00": the empty icon and alert level 0.
            dateLevel = "nu00";
        }

        // The value is a two-letter markerType name followed by the alert level, for example
        // "wa03" gives the wave icon and level 3. valueOf throws for an unknown prefix, and
        // parseInt throws if the rest is not a number.
        date = dateLevel.substring(0, 2);
        switch (markerType.valueOf(date)) {
            case ww:
                iconToUse = windWaveFigure;
                break;
            case wa:
                iconToUse = waveFigure;
                break;
            case wi:
                iconToUse = windFigure;
                break;
            default:
                iconToUse = nullFigure;
                break;
        }

        Canvas canvas = new Canvas(markerFrameWithDot);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        String alertLevel = dateLevel.substring(2);
        paint.setColor(WkUtilities.colorForAlertLevel(Integer.parseInt(alertLevel)));
        paint.setAntiAlias(true);
        paint.setDither(true);

        Paint paintOutlne = new Paint();
        paintOutlne.setStyle(Paint.Style.STROKE);
        paintOutlne.setStrokeWidth(markerStroke);
        // The outline uses the fill colour of the same alert level with reduced brightness.
        paintOutlne.setColor(WkUtilities.reduceBrightness(WkUtilities.colorForAlertLevel((Integer.parseInt(alertLevel)))));
        paintOutlne.setAntiAlias(true);

        int dotRadius = WkUtilities.getPixelsFromDp(getActivity(), 2);

        Paint paintDotRed = new Paint();
        paintDotRed.setStyle(Paint.Style.FILL);
        paintDotRed.setStrokeWidth(markerStroke);
        paintDotRed.setColor(ContextCompat.getColor(getActivity(), R.color.primary_color));
        paintDotRed.setAntiAlias(true);

        Paint paintLine = new Paint();
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(getResources().getDimension(R.dimen.line_stroke_width));
        paintLine.setColor(ContextCompat.getColor(getActivity(), R.color.favs_color));
        paintLine.setAntiAlias(true);

        // The translation moves the marker body below and to the right of the dot; translating
        // back puts the dot code in frame coordinates.
        canvas.translate(mMarkerOffset, mMarkerOffset);
        canvas.drawPath(markerShape, paint);
        canvas.drawPath(markerShape, paintOutlne);
        canvas.drawBitmap(iconToUse, 0, 0, null);
        canvas.translate(-mMarkerOffset, -mMarkerOffset);

        float mapDotRadius = getResources().getDimension(R.dimen.dot_radius);
        // The dot's centre sits at mMarkerOffset + 2 dp in both directions, which overlaps the
        // marker's top-left corner.
        canvas.drawCircle(mMarkerOffset + dotRadius, mMarkerOffset + dotRadius, mapDotRadius, paintDotRed);
        // Three stacked lines, each shorter than the one above: half-widths 0.75r, 0.5r and r/6 at
        // heights −r/3, 0 and +r/3 from the centre, computed in float; for r = 6 that is ±4.5 at
        // −2, ±3 at 0 and ±1 at +2.
        canvas.drawLine(mMarkerOffset + dotRadius - mapDotRadius * 3/2/2, mMarkerOffset + dotRadius - mapDotRadius * 2/6,
                mMarkerOffset + dotRadius + mapDotRadius * 3/2/2, mMarkerOffset + dotRadius - mapDotRadius * 2/6, paintLine);
        canvas.drawLine(mMarkerOffset + dotRadius - mapDotRadius/2, mMarkerOffset + dotRadius,
                mMarkerOffset + dotRadius + mapDotRadius/2, mMarkerOffset + dotRadius, paintLine);
        canvas.drawLine(mMarkerOffset + dotRadius - mapDotRadius/3/2, mMarkerOffset + dotRadius + mapDotRadius * 2/6,
                mMarkerOffset + dotRadius + mapDotRadius/3/2, mMarkerOffset + dotRadius + mapDotRadius * 2/6, paintLine);

        return markerFrameWithDot;
    }

    /**
     * Returns the shared markerFrame painted with the alert-level fill, its darker outline and the
     * icon for the day's marker type.
     */
    private Bitmap getMarker(Spot spot, DateTime selectedDate) {

        String dateLevel;
        Bitmap iconToUse;
        String date;

        int indexOf = spot.getMarkers().indexOf(new Spot.MapMarker(selectedDate));
        if (indexOf >= 0) {
            Spot.MapMarker mapMarker = spot.getMarkers().get(indexOf);
            dateLevel = mapMarker.getValue();
        } else {
            dateLevel = "nu00";
        }

        date = dateLevel.substring(0, 2);
        switch (markerType.valueOf(date)) {
            case ww:
                iconToUse = windWaveFigure;
                break;
            case wa:
                iconToUse = waveFigure;
                break;
            case wi:
                iconToUse = windFigure;
                break;
            default:
                iconToUse = nullFigure;
                break;
        }

        Canvas canvas = new Canvas(markerFrame);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        String alertLevel = dateLevel.substring(2);
        paint.setColor(WkUtilities.colorForAlertLevel(Integer.parseInt(alertLevel)));
        paint.setAntiAlias(true);
        paint.setDither(true);

        Paint paintOutlne = new Paint();
        paintOutlne.setStyle(Paint.Style.STROKE);
        paintOutlne.setStrokeWidth(markerStroke);
        paintOutlne.setColor(WkUtilities.reduceBrightness(WkUtilities.colorForAlertLevel((Integer.parseInt(alertLevel)))));
        paintOutlne.setAntiAlias(true);

        canvas.drawPath(markerShape, paint);
        canvas.drawPath(markerShape, paintOutlne);
        canvas.drawBitmap(iconToUse, 0, 0, null);

        return markerFrame;
    }

    /**
     * On each camera change the zoom is held at MAX_ZOOM or above and the scale bar is redrawn; in
     * reload mode the title becomes Explore, the result code becomes 6, and a spot request is sent
     * when the centre has left its 0.01° cell.
     */
    private void setUpcamera() {
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

                if (cameraPosition.zoom < MAX_ZOOM) {
                    map.animateCamera(CameraUpdateFactory.zoomTo(MAX_ZOOM));
                }

                // mScaleBar is created in onMapLoaded by addScaleBar, before prepareMap installs
                // this listener.
                mScaleBar.invalidate();

                if (mReloadOnCameraMove) {

                    Log.i(TAG, "Is not first");

                    mTitle = getString(R.string.Explore);
                    getActivity().setTitle(mTitle);

                    getActivity().setResult(6);

                    Log.i(TAG, "(Lat " + Math.floor(lat * 100) / 100
                            + ",Lon " + Math.floor(lon * 100) / 100 + ")");
                    Log.i(TAG, "(Lat " + Math.floor(cameraPosition.target.latitude * 100) / 100
                            + ",Lon " + Math.floor(cameraPosition.target.longitude * 100) / 100 + ")");

                    // Both centres are cut down to two decimals, so small pans send no request;
                    // for example latitude 41.237 and 41.239 both become 41.23, but 41.241 becomes
                    // 41.24 and triggers a fetch.
                    if ((Math.floor(lat * 100) / 100) != Math.floor(cameraPosition.target.latitude * 100) / 100
                            || (Math.floor(lon * 100) / 100) != Math.floor(cameraPosition.target.longitude * 100) / 100) {

                        lat = cameraPosition.target.latitude;
                        lon = cameraPosition.target.longitude;

                        // corner of the visible region
                        LatLng northeast = map.getProjection().getVisibleRegion().latLngBounds.northeast;

                        // centre from camera position
                        LatLng center = map.getCameraPosition().target;

                        float[] distances = new float[1];
                        // The result is in metres, so it is divided by 1000 to give km.
                        Location.distanceBetween(center.latitude, center.longitude, northeast.latitude, northeast.longitude, distances);
                        //distances[0] is now the distance between these lat/lons in meters
                        // minimum distance from the centre to the corner of the map: 0.1 km
                        distance = distances[0] / 1000;
                        if (distance < 0.1) {
                            distance = 0.1;
                        }

                        final SpotListParser spotListParser = new SpotListParser(getActivity());
                        Log.d("MAP", "Percentage: " + WkUtilities.resolutionPercentageForRadius(distance));
                        Log.d("MAP", "Radius: " + distance);
                        // The resolution is a percentage of the radius; for example, if
                        // resolutionPercentageForRadius returned 20 for a 50 km radius, res would
                        // be 10 km.
                        double res = (WkUtilities.resolutionPercentageForRadius(distance)/ 100.0) * distance;
                        Log.d("MAP", "Resolution: " + res);
                        // Coordinates, radius and resolution are sent as strings; any exception
                        // thrown by onNewSpotList while handling the response is caught and
                        // dropped.
                        ForecastApi.getNearbySpots(spotListParser, String.valueOf(lat), String.valueOf(lon), String.valueOf(distance), String.valueOf(res), new OnNewApiRequest() {
                            @Override
                            public void onSuccess() {
                                try {
                                    onNewSpotList(spotListParser.getResult());
                                } catch (Exception e) {
                                    //Nothing
                                }
                            }

                            @Override
                            public void onFailure() {
                                //Nothing
                            }
                        });
                    }
                }

                // Reset after every camera change, whether the move came from code or from the
                // user.
                authomaticCameraMovement = false;
            }

        });
    }

    // rimuovo dalla visuale della mappa tutti i marker relativi a spot che
    // risultano ora non visibili in uno spot
    private void removeNotVisibleMarkers(ArrayList<Spot> spotList) {

        // The iterator's remove is used so entries can be dropped during the loop; each removed
        // marker is also taken off the map and out of markerToSpot, keeping the two maps in step.
        Iterator it = spotToMarker.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            if (!spotList.contains(markerToSpot.get(pairs.getValue()))) {
                ((Marker) pairs.getValue()).remove();
                markerToSpot.remove(pairs.getValue());
                it.remove();
            }
        }
    }

    /**
     * Merges a new spot list into the markers on the map: markers whose spots dropped out are
     * removed and new spots get markers. Existing markers keep their icons, and the result becomes
     * this.spotList for updateMarkers.
     */
    public void onNewSpotList(ArrayList<Spot> spotList) {

        ((Detailed)getActivity()).setTitleClickable();

        ArrayList<Spot> visibleSpots = getVisibleSpots(spotList);
        // A list of more than one spot is cut to the spots inside the visible region; a single
        // spot is kept even when off screen, and in that case the caller's list itself is extended
        // below.
        if (spotList.size() != 1) {
            spotList = visibleSpots;
        }

        // salvo li lista sulla memory manager
        SharedMemoryManager.getInstance(getActivity()).setSpotList((new ArrayList<>(spotList)));

        // Aggiungo alla spostList anche gli spot filtrati ma non contenuti nella lista
        for (Spot spot : mFilteredList) {
            if (!spotList.contains(spot)) {
                spotList.add(spot);
            }
        }

        removeNotVisibleMarkers(spotList);

        if (spotList != null){
            for (Spot spot : spotList) {
                // Spots without a name get no marker.
                if (spot.getSpotName() != null) {
                    Marker spotMarker = spotToMarker.get(spot);
                    if (spotMarker == null) { // è come se fosse contains..!
                        if (mFilteredList.contains(spot)) {
                            spotMarker = map.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromBitmap(getMarkerWithFilter(spot, mSelectedDate)))
                                    .position(new LatLng(spot.getLat(), spot.getLon()))
                                    .title(spot.getSpotName()));
                        } else {
                            spotMarker = map.addMarker(new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromBitmap(getMarker(spot, mSelectedDate)))
                                    .position(new LatLng(spot.getLat(), spot.getLon()))
                                    .title(spot.getSpotName()));
                        }
                        markerToSpot.put(spotMarker, spot);
                        spotToMarker.put(spot, spotMarker);
                    }
                }
            }

            // On the first list that contains the selected spot's marker, its info window is
            // opened and a click is simulated, which also loads its linked data.
            if (mFirstSpotList) {
                Marker selectedSpotMarker = spotToMarker.get(selectedSpot);
                if (selectedSpotMarker != null) {
                    selectedSpotMarker.showInfoWindow();
                    onMarkerClickListener.onMarkerClick(selectedSpotMarker);
                    mFirstSpotList = false;
                }
            }

            this.spotList = spotList;
        }
    }

    /**
     * Repaints every marker for mSelectedDate and reopens the selected spot's info window; it
     * needs an entry in spotToMarker for each spot in spotList.
     */
    private void updateMarkers() {
        if (spotList != null) {
            String subTitle = WkUtilities.capitalize(mSelectedDate.toString(getString(R.string.short_date_with_day)));
            ((Detailed)getActivity()).setSubtitle(subTitle, false);
            for (Spot spot : spotList) {
                Marker spotMarker = spotToMarker.get(spot);
                spotMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mFilteredList.contains(spot)
                        ? getMarkerWithFilter(spot, mSelectedDate) : getMarker(spot,mSelectedDate)));
                if (spot.equals(selectedSpot)) spotMarker.showInfoWindow();
            }
        }
    }

    private void findMinAndMaxDate(ArrayList<Spot> spotList) {
        // mTotalMarkers is never cleared, so repeated calls accumulate. When no spot has any
        // marker, the min and max are left unset.
        for (Spot spot : spotList){
            for (Spot.MapMarker marker : spot.getMarkers()){
                mTotalMarkers.add(marker);
            }
        }
        if (mTotalMarkers.isEmpty()) return;
        // The earliest and latest dates among all markers; the day buttons disable themselves on
        // reaching these dates.
        mMinMarker = Collections.min(mTotalMarkers, new Spot.MapMarker.SortByDate());
        mMaxMarker = Collections.max(mTotalMarkers, new Spot.MapMarker.SortByDate());
    }

    /**
     * Returns the spots whose coordinates lie inside the visible region, edges included; the
     * corner values are swapped when needed so that the minimum is never above the maximum. A null
     * list gives an empty result.
     */
    public ArrayList<Spot> getVisibleSpots(ArrayList<Spot> spotList) {
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        double maxLat, minLat, maxLon, minLon;

        ArrayList<Spot> visibleSpots = new ArrayList<>();

        if (bounds.northeast.latitude < bounds.southwest.latitude) {
            minLat = bounds.northeast.latitude;
            maxLat = bounds.southwest.latitude;
        } else {
            maxLat = bounds.northeast.latitude;
            minLat = bounds.southwest.latitude;
        }

        if (bounds.northeast.longitude < bounds.southwest.longitude) {
            minLon = bounds.northeast.longitude;
            maxLon = bounds.southwest.longitude;
        } else {
            maxLon = bounds.northeast.longitude;
            minLon = bounds.southwest.longitude;
        }

        if (spotList != null) {
            for (Spot spot : spotList) {
                if (spot.getLat() >= minLat && spot.getLat() <= maxLat && spot.getLon() >= minLon && spot.getLon() <= maxLon) {
                    visibleSpots.add(spot);
                }
            }
        }

        return visibleSpots;
    }

    /**
     * Draws the same dot and lines as the filtered marker, centred at (r, r), for the legend.
     */
    private Bitmap drawLegendFilterIcon() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        // The side is the dot radius rounded up by half a pixel and doubled; for r = 6.0,
        // round(6.5) = 7, giving a 14 px square.
        int size = Math.round(getResources().getDimension(R.dimen.dot_radius) + 0.5f) * 2;
        mLegendBitmap = Bitmap.createBitmap(size, size, conf);
        Canvas canvas = new Canvas(mLegendBitmap);

        Paint paintDotRed = new Paint();
        paintDotRed.setStyle(Paint.Style.FILL);
        paintDotRed.setStrokeWidth(markerStroke);
        paintDotRed.setColor(ContextCompat.getColor(getActivity(), R.color.primary_color));
        paintDotRed.setAntiAlias(true);

        Paint paintLine = new Paint();
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(getResources().getDimension(R.dimen.line_stroke_width));
        paintLine.setColor(ContextCompat.getColor(getActivity(), R.color.favs_color));
        paintLine.setAntiAlias(true);

        float mapDotRadius = getResources().getDimension(R.dimen.dot_radius);
        canvas.drawCircle(mapDotRadius, mapDotRadius, mapDotRadius, paintDotRed);
        canvas.drawLine(mapDotRadius - mapDotRadius * 3/2/2, mapDotRadius - mapDotRadius * 2/6,
                mapDotRadius + mapDotRadius * 3/2/2, mapDotRadius - mapDotRadius * 2/6, paintLine);
        canvas.drawLine(mapDotRadius - mapDotRadius/2, mapDotRadius,
                mapDotRadius + mapDotRadius/2, mapDotRadius, paintLine);
        canvas.drawLine(mapDotRadius - mapDotRadius/3/2, mapDotRadius + mapDotRadius * 2/6,
                mapDotRadius + mapDotRadius/3/2, mapDotRadius + mapDotRadius * 2/6, paintLine);

        return mLegendBitmap;
    }

    /**
     * Shown only when the explore filter is active; it hides the label of each wind direction the
     * filter leaves out.
     */
    private void prepareLegend() {

        Filter mFilter = AppPreferences.getInstance(getActivity()).getWindFilter(AppPreferences.WindFilterType.EXPLORE);

        if (mFilter.isFiltered()) {

            mLegendRelativeLayout.setVisibility(View.VISIBLE);
            mLegendRelativeLayout.bringToFront();

            ((ImageView) mLegendRelativeLayout.findViewById(R.id.filterImageView)).setImageBitmap(drawLegendFilterIcon());

            if (!mFilter.hasOnShore()) {
                ((TextView) mLegendRelativeLayout.findViewById(R.id.onshoreTextView)).setVisibility(View.GONE);
            }
            if (!mFilter.hasOffShore()) {
                ((TextView) mLegendRelativeLayout.findViewById(R.id.offShoreTextView)).setVisibility(View.GONE);
            }
            if (!mFilter.hasSideOffShore()) {
                ((TextView) mLegendRelativeLayout.findViewById(R.id.sideOffshoreTextView)).setVisibility(View.GONE);
            }
            if (!mFilter.hasSideOnShore()) {
                ((TextView) mLegendRelativeLayout.findViewById(R.id.sideOnshoreTextView)).setVisibility(View.GONE);
            }
            if (!mFilter.hasSideShore()) {
                ((TextView) mLegendRelativeLayout.findViewById(R.id.sideShoreTextView)).setVisibility(View.GONE);
            }
            // With both wind sides, both side labels and the separator are hidden; without left,
            // only the left label is hidden; otherwise the right label is hidden. A filter with
            // neither side takes the second branch.
            if (mFilter.hasWindFromRight() && mFilter.hasWindFromLeft()) {
                ((TextView) mLegendRelativeLayout.findViewById(R.id.leftTextView)).setVisibility(View.GONE);
                ((TextView) mLegendRelativeLayout.findViewById(R.id.rightTextView)).setVisibility(View.GONE);
                mLegendRelativeLayout.findViewById(R.id.separator).setVisibility(View.GONE);
            } else if (!mFilter.hasWindFromLeft()){
                mLegendRelativeLayout.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                ((TextView) mLegendRelativeLayout.findViewById(R.id.leftTextView)).setVisibility(View.GONE);
            } else {
                mLegendRelativeLayout.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                ((TextView) mLegendRelativeLayout.findViewById(R.id.rightTextView)).setVisibility(View.GONE);
            }

            // fade in the view
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            // Fades in over 300 ms after a 500 ms delay.
            anim.setDuration(300);
            anim.setStartOffset(500);
            mLegendRelativeLayout.startAnimation(anim);
        }
    }

    /**
     * The order matters: the scale bar first, because the camera listener redraws it; then the
     * spot list, legend and filtered list; then prepareMap, which the first onNewSpotList relies
     * on.
     */
    @Override
    public void onMapLoaded() {

        // Inizializzo la scale bar solo una volta inizializzata la mappa
        addScaleBar();

        spotList = SharedMemoryManager.getInstance(getActivity()).getSpotList();
        // A preselected spot missing from the shared list replaces the list, so the map shows only
        // that spot.
        if (mPreselectedSpot) {
            if (!spotList.contains(selectedSpot)) {
                spotList = new ArrayList<>(Arrays.asList(selectedSpot));
            }
        }

        prepareLegend();

        mFilteredList = new ArrayList<>();
        if (AppPreferences.getInstance(getActivity()).getWindFilter(AppPreferences.WindFilterType.EXPLORE).isFiltered()) {
            // When the filter is active, every spot in the shared list counts as filtered and gets
            // the dot marker.
            mFilteredList = SharedMemoryManager.getInstance(getActivity()).getSpotList();
        }

        prepareMap(spotList);

        // in prima richiesta visualizzo tutti i marker di tutti gli spot
        LatLng point;
        LatLngBounds bounds = null;
        // The bounds grow with each spot and stay null when the list is empty.
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (Spot spot : spotList) {
            point = new LatLng(spot.getLat(), spot.getLon());
            bounds = b.include(point).build();
        }

        if (mPreselectedSpot) {

            LatLng center = new LatLng(selectedSpot.getLat(), selectedSpot.getLon());
            // A preselected spot is centred at SELECTED_SPOT_ZOOM before the markers are added.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, SELECTED_SPOT_ZOOM));
            onNewSpotList(spotList);
        } else {
            if (bounds != null) {
                authomaticCameraMovement = true;
                // Spots spread wider than 3000, in the units WkUtilities.getDistanceBetween
                // returns, are not fitted; the camera goes to the first spot at MAX_ZOOM, which is
                // the whole world when MAX_ZOOM is 0.
                if (WkUtilities.getDistanceBetween(bounds.southwest, bounds.northeast) > 3000) {
                    Spot spot = spotList.get(0);
                    LatLng center = new LatLng(spot.getLat(), spot.getLon());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, MAX_ZOOM));
                } else if (spotList.size() > 1) {
                    // Più spots
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, WkUtilities.getPixelsFromDp(getActivity(), 90)));
                } else {
                    // Singolo spot
                    Spot spot = spotList.get(0);
                    LatLng center = new LatLng(spot.getLat(), spot.getLon());
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, SELECTED_SPOT_ZOOM));
                }
                try {
                    // Any exception from adding the markers here is swallowed.
                    onNewSpotList(spotList);
                } catch (Exception e) {
                }
            } else {
                // With no spots the camera goes to (0,0) and onNewSpotList is not called, so
                // mFirstSpotList stays true.
                LatLng center = new LatLng(0.0, 0.0);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, SELECTED_SPOT_ZOOM));
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The bitmaps are prepared again before the map is stored; the rest of the setup waits for
        // onMapLoaded.
        prepareMarkerImages();
        map = googleMap;
        map.setOnMapLoadedCallback(this);
    }


    /**
     * Adds a 250 dp square ScaleBar, built with the map, to the R.id.map layout; it must run after
     * map is set.
     */
    private void addScaleBar() {
        RelativeLayout parent = (RelativeLayout) mFragmentView.findViewById(R.id.map);
        RelativeLayout.LayoutParams rl  = new RelativeLayout.LayoutParams(WkUtilities.getPixelsFromDp(getActivity(),250),
                WkUtilities.getPixelsFromDp(getActivity(),250));
        mScaleBar = new ScaleBar(getActivity(), map);
        mScaleBar.setLayoutParams(rl);
        parent.addView(mScaleBar);
    }

    /**
     * The two-letter prefixes of a MapMarker value; valueOf needs an exact, case-sensitive match.
     */
    private enum markerType {ww, wa, wi, nu}
}
