/*
 * Search screen for choosing a spot. Typing in the field starts a search through ForecastApi once
 * typing pauses, and the results fill a RecyclerView. Choosing a result turns it into a Spot,
 * passes it to the callback given to newInstance, then hides the keyboard and pops the back stack.
 */
package com.prirevia.wisuki.community.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.SearchItem;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.community.adapters.SearchSpotForPostAdapter;
import com.prirevia.wisuki.community.util.Utils;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.parsers.SearchParser;

import java.util.ArrayList;

public class SearchSpotFragment extends Fragment implements SearchSpotForPostAdapter.onSpotSelected {

    @BindView(R.id.searchSpotET)
    EditText mSearchSpotEditText;

    @BindView(R.id.closeIV)
    ImageView mCloseImageView;

    @BindView(R.id.searchRV)
    RecyclerView mSearchRecyclerView;

    public interface onSpotSelected {
        void onSpotSelected(Spot spot);
    }

    /**
     * Holds the pending search runnable between keystrokes. It is created in onCreateView.
     */
    Handler mHandler;

    /**
     * Kept only in memory, set through newInstance or setCallback; onSpotSelected checks it for
     * null.
     */
    private onSpotSelected mCallback;

    public static SearchSpotFragment newInstance(onSpotSelected callback) {
        SearchSpotFragment fragment = new SearchSpotFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_spot_for_post, container, false);
        // Fills the @BindView fields, which the lines below depend on.
        ButterKnife.bind(this, view);
        mHandler = new Handler();
        mSearchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tints the close icon black.
        Drawable drawable = Utils.setTint(mCloseImageView.getDrawable(),
                ContextCompat.getColor(getContext(), R.color.black));
        mCloseImageView.setImageDrawable(drawable);
        return view;
    }

    @OnClick(R.id.closeIV)
    public void close() {
        View view = getActivity().getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the focused view before the fragment is popped.
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public onSpotSelected getCallback() {
        return mCallback;
    }

    public void setCallback(onSpotSelected mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focuses the search field and asks for the keyboard each time the screen resumes.
        mSearchSpotEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchSpotEditText, InputMethodManager.SHOW_IMPLICIT);
        mSearchSpotEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(final CharSequence text, int i, int i1, int i2) {
                // Debounce: search only once typing pauses
                mHandler.removeCallbacksAndMessages(null);
                // Each change cancels any pending search and schedules a new one after 300 ms.
                // Typing "t" and then "ta" within 300 ms runs only one search, for "ta".
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        search(text.toString());
                    }
                }, 300);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void search(String text) {
        // ForecastApi fills this parser, and its result is read in onSuccess.
        final SearchParser parser = new SearchParser(getActivity());
        ForecastApi.search(text, getContext(), parser, new OnNewApiRequest() {
            @Override
            public void onSuccess() {
                onNewResults(parser.getResult());
            }

            // On failure the current results stay on screen.
            @Override
            public void onFailure() {

            }
        });
    }

    private void onNewResults(ArrayList<SearchItem> items) {
        // A new adapter for each result set replaces the list; this fragment receives the item
        // clicks.
        SearchSpotForPostAdapter adapter = new SearchSpotForPostAdapter(items, this, getContext());
        mSearchRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onSpotSelected(SpotSearchItem item) {
        // The search item is converted to a Spot for the callback. The screen closes even when no
        // callback is set.
        Spot spot = new Spot(item);
        if (mCallback != null) {
            mCallback.onSpotSelected(spot);
        }
        close();
    }
}
