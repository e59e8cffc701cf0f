/*
 * Parses a spot-list response into Spot objects in the background. When the parser is built for
 * favorites, it also saves the parsed spot IDs to app preferences as the favorites list. The JSON
 * must hold "count" and, when that is positive, an "items" array. Each spot is given the top-level
 * "omited" number. onPostExecute publishes the list through getResult and calls the listener, and
 * the cached flag is only stored for the caller.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.Spot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotListParser extends AsyncTask<Integer, Integer, ArrayList<Spot>> {

  private static final String TAG       = "SpotListParser";
  private static final String TAG_ITEMS = "items";
  private static final String TAG_OMITED = "omited";

  private Context                  mContext;
  private ArrayList<Spot>          mSpots;
  private JSONObject               mJsonObject;
  private OnParserFinished         mCallback;
  private boolean                  mCached;
  private boolean                  mFavorites;
  /**
   * Set on the background thread on any exception and read in onPostExecute, because a null result
   * alone can also mean a zero count.
   */
  private boolean                  mFailed;

  public SpotListParser(Context context) {
    this(context, false);
  }
  
  public SpotListParser(Context context, boolean favorites) {
    mContext = context;
    mFavorites = favorites;
    mSpots = new ArrayList<>();
  }

  public SpotListParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public SpotListParser setJsonObject(JSONObject jsonobject) {
    mJsonObject = jsonobject;
    return this;
  }

  public JSONObject getJsonObject() {
    return mJsonObject;
  }

  public boolean isCached() {
    return mCached;
  }

  public void setCached(boolean cached) {
    mCached = cached;
  }

  @Override
  protected ArrayList<Spot> doInBackground(Integer... position) {

    JSONArray spotsArray;
    ArrayList<Spot> result = null;

    try {
      // A missing "count" throws and fails the whole parse.
      int elementCount = mJsonObject.getInt("count"); //Number of spots.

      Log.i(TAG, "Start parsing.");
      // optInt gives 0 when "omited" is absent.
      int omitted = mJsonObject.optInt(TAG_OMITED);
      ArrayList<String> favoritesIds = new ArrayList<String>();

      // With a zero count, result stays null, so a successful parse then gives getResult a null
      // list. In favorites mode the empty ID list is still saved.
      if (elementCount > 0) { //At least there is one spot.
        result = new ArrayList<>();
        spotsArray = mJsonObject.getJSONArray(TAG_ITEMS);

        // Iterates over the array length, not over count.
        for (int s = 0; s < spotsArray.length(); s++) {

          JSONObject spotObject = spotsArray.getJSONObject(s);
          Spot spot = new Spot(spotObject);
          spot.setOmitted(omitted);

          favoritesIds.add(Integer.toString(spot.getSpotID()));
          result.add(spot);
        }
      }
      // Runs after every spot is built, so a failure on any item skips saving the favorites.
      if (mFavorites) {
        AppPreferences.getInstance(mContext).saveFavorites(favoritesIds);
      }
    } catch (Exception e) {
      Log.e(TAG, "Parsing failed.", e);
      mFailed = true;
    }
    return result;
  }

  @Override
  protected void onPostExecute(ArrayList<Spot> result) {
    Log.i(TAG, "Finish parsing.");
    if (mFailed) {
      mCallback.onFailure();
      return;
    }
    // After a failure this is skipped, and mSpots keeps the empty list made in the constructor.
    mSpots = result;
    mCallback.onSuccess();
  }

  public ArrayList<Spot> getResult() {
    return mSpots;
  }
}
