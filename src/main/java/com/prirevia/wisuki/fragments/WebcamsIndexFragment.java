/*
 * Builds the webcam list in two network steps. The detailed spot info gives the webcams and fills
 * the adapter. Then a zip of previews is read into mWebcamImages, the map handed to that adapter,
 * and the adapter is told to redraw. Every callback returns early once the fragment is detached,
 * and the network-error retry runs the whole chain again from loadWebcams. Both empty-state views
 * sit in the root layout over the list and are raised with bringToFront when shown.
 */
package com.prirevia.wisuki.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.WebcamActivity;
import com.prirevia.wisuki.adapter.WebcamsIndexAdapter;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.util.EmptyStates;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.Webcam;
import com.prirevia.wisuki.parsers.SpotInfoParser;
import com.prirevia.wisuki.parsers.WebcamIndexParser;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the webcams of one spot with a preview of each. The webcams come from the detailed spot
 * info; the previews come as one zip holding an image per webcam, named after the webcam id
 * (e.g. "123.jpg"). Tapping a webcam opens WebcamActivity.
 */
public class WebcamsIndexFragment extends Fragment {

    private ListView mListView;
    private ProgressBar mSpinner;
    private View mNoWebcamsEmptyState;
    private View mNetworkErrorEmptyState;
    private Spot mSpot;
    /**
     * Filled by readPreviews, with the Webcam objects of the fetched spot as keys. Nothing clears
     * it, so a retry adds to what an earlier load left.
     */
    private final HashMap<Webcam, Bitmap> mWebcamImages = new HashMap<>();

    /**
     * Only the spot ID goes into the arguments; the Spot is read from SharedMemoryManager.
     */
    public static WebcamsIndexFragment newInstance(Spot spot) {
        WebcamsIndexFragment f = new WebcamsIndexFragment();
        Bundle args = new Bundle();
        // The same "spot" key is read back in onCreateView to look the Spot up again by its ID.
        args.putInt("spot", spot.getSpotID());
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webcams_index, container, false);
        RelativeLayout rootLayout = rootView.findViewById(R.id.webcamsRootLayout);
        mListView = rootView.findViewById(R.id.webcamsListView);
        mSpinner = rootView.findViewById(R.id.webcamsSpinner);

        // Both empty states start hidden and are added after the list and spinner. When one is
        // shown, bringToFront places it above them.
        mNoWebcamsEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NO_WEBCAMS_AVAILABLE, rootLayout, null);
        mNoWebcamsEmptyState.setVisibility(View.GONE);
        rootLayout.addView(mNoWebcamsEmptyState);
        mNetworkErrorEmptyState = EmptyStates.getEmptyState(EmptyStates.EmptyStateType.NETWORK, rootLayout,
                new EmptyStates.EmptyStateAction() {
                    @Override
                    public void onClick() {
                        // Hiding the error view before retrying lets the spinner show again. A
                        // second failure shows the view again.
                        mNetworkErrorEmptyState.setVisibility(View.GONE);
                        loadWebcams();
                    }
                });
        mNetworkErrorEmptyState.setVisibility(View.GONE);
        rootLayout.addView(mNetworkErrorEmptyState);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), WebcamActivity.class);
                // The row item is cast to Webcam. putExtra accepts it only because Webcam is
                // Serializable or Parcelable.
                intent.putExtra("webcam", (Webcam) parent.getItemAtPosition(position));
                startActivity(intent);
            }
        });

        // mSpot must be set before loadWebcams, which passes it to getSpotInfo. The retry action
        // reuses it.
        mSpot = SharedMemoryManager.getInstance(getActivity()).getSpot(getArguments().getInt("spot"));
        loadWebcams();
        return rootView;
    }

    /**
     * The spot list holds no webcams, so the detailed spot info is fetched first.
     */
    private void loadWebcams() {
        mSpinner.setVisibility(View.VISIBLE);
        final SpotInfoParser parser = new SpotInfoParser();
        ForecastApi.getSpotInfo(mSpot, parser, new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                // The reply can arrive after the fragment is detached, when getActivity is null
                // and getResources fails, so nothing is touched then.
                if (!isAdded()) return;
                Spot spot = parser.getResult();
                // On the non-empty path the spinner stays up until the previews request answers,
                // whether it succeeds or fails.
                if (spot.getWebcams().isEmpty()) {
                    mSpinner.setVisibility(View.GONE);
                    mNoWebcamsEmptyState.bringToFront();
                    mNoWebcamsEmptyState.setVisibility(View.VISIBLE);
                } else {
                    WebcamsIndexAdapter adapter = new WebcamsIndexAdapter(getActivity(), spot, mWebcamImages);
                    mListView.setAdapter(adapter);
                    loadPreviews(spot, adapter);
                }
            }

            @Override
            public void onFailure() {
                if (!isAdded()) return;
                mSpinner.setVisibility(View.GONE);
                mNetworkErrorEmptyState.bringToFront();
                mNetworkErrorEmptyState.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Rows show a grey placeholder until the previews arrive.
     */
    private void loadPreviews(final Spot spot, final WebcamsIndexAdapter adapter) {
        final WebcamIndexParser parser = new WebcamIndexParser(getActivity());
        int width = getResources().getDisplayMetrics().widthPixels;
        ForecastApi.getWebcamsIndex(spot, parser, width, new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                // Even when detached, the zip the parser produced is closed so its file is not
                // left open.
                if (!isAdded()) {
                    try {
                        parser.getResult().close();
                    } catch (Exception ignored) {
                        // The fragment is gone, so the previews are not read.
                    }
                    return;
                }
                mSpinner.setVisibility(View.GONE);
                // readPreviews also closes the zip, so the result must not be used after this
                // call.
                readPreviews(spot, parser.getResult());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure() {
                // The rows keep their placeholders. No error view is shown, because the list is
                // already filled.
                if (!isAdded()) return;
                mSpinner.setVisibility(View.GONE);
            }
        });
    }

    private void readPreviews(Spot spot, ZipFile zipFile) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            // The id is the name up to the last dot: "123.jpg" gives "123", "a.b.png" gives "a.b",
            // and a name with no dot is used whole.
            int dot = name.lastIndexOf('.');
            String webcamId = dot == -1 ? name : name.substring(0, dot);
            // Each entry is checked against every webcam by the decimal text of its id. Entries
            // matching none are skipped, and a later entry for the same webcam replaces the
            // earlier preview.
            for (Webcam webcam : spot.getWebcams()) {
                if (String.valueOf(webcam.getId()).equals(webcamId)) {
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Bitmap preview = BitmapFactory.decodeStream(in);
                        // decodeStream returns null for data it cannot decode, so such an entry
                        // keeps its placeholder.
                        if (preview != null) {
                            mWebcamImages.put(webcam, preview);
                        }
                    } catch (Exception ignored) {
                        // A broken entry keeps its placeholder.
                    }
                }
            }
        }
        // The zip is closed here after the loop, because onSuccess hands it over without closing
        // it.
        try {
            zipFile.close();
        } catch (Exception ignored) {
            // The previews are already read.
        }
    }
}
