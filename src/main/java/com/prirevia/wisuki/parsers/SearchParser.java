/*
 * Turns a search response into a flat list of adapter items on a background thread. Spots come
 * first, then regions, then countries, and each non-empty group gets a section header text taken
 * from string resources. The caller sets the JSON and the listener through the chained setters
 * before execute. doInBackground builds the list, onPostExecute stores it and tells the listener
 * whether parsing worked, and getResult returns the stored list after that. Any parse failure
 * gives a null result and an onFailure call.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.adapter_items.CountrySearchItem;
import com.prirevia.wisuki.adapter_items.RegionSearchItem;
import com.prirevia.wisuki.adapter_items.SearchItem;
import com.prirevia.wisuki.adapter_items.SectionSearchItem;
import com.prirevia.wisuki.adapter_items.SpotSearchItem;
import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchParser extends AsyncTask<Integer, Integer, ArrayList<SearchItem>> {

  private static final String TAG_SPOTS      = "spots";
  private static final String TAG_REGIONS    = "regions";
  private static final String TAG_COUNTRIES  = "countries";
  private static final String TAG_COUNT      = "count";
  private static final String TAG_ITEMS      = "items";

  private Context          mContext;
  private ArrayList<SearchItem> mResults;
  private JSONObject       mJsonObject;
  private OnParserFinished mCallback;

  public SearchParser(Context context) {
    mContext = context;
  }

  public SearchParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public SearchParser setJsonObject(JSONObject jsonobject) {
    mJsonObject = jsonobject;
    return this;
  }

  @Override
  protected ArrayList<SearchItem> doInBackground(Integer... position) {

    ArrayList<SearchItem> result = new ArrayList<>();

    try {

      // All three top-level objects must exist and each must hold a count, or getJSONObject or
      // getInt throws and the whole parse fails, even when only one section is missing.
      int spots     = mJsonObject.getJSONObject(TAG_SPOTS).getInt(TAG_COUNT); //Number of spots.
      int regions   = mJsonObject.getJSONObject(TAG_REGIONS).getInt(TAG_COUNT); //Number of regions.
      int countries = mJsonObject.getJSONObject(TAG_COUNTRIES).getInt(TAG_COUNT); //Number of countries.

      // --------------------------------------@SPOTS-------------------------------------

      if (spots > 0) { //At least there is one spot.

        //Section Header.
        result.add(new com.prirevia.wisuki.adapter_items.SectionSearchItem(mContext.getString(R.string.Spots)));

        // The count decides whether the header is added, but the number of items added comes from
        // the array length. optJSONArray returns null when "items" is absent, so a positive count
        // with no items array throws on length() and the parse fails.
        JSONArray spotsArray = mJsonObject.getJSONObject(TAG_SPOTS).optJSONArray(TAG_ITEMS);
        for (int s = 0; s < spotsArray.length(); s++) {
          JSONObject object = spotsArray.getJSONObject(s);
          SearchItem spotItem = new SpotSearchItem(object);
          result.add(spotItem);
        }
      }

      // --------------------------------------@REGIONS-------------------------------------

      if (regions > 0) { //At least there is one region.

        //Section Header.
        result.add(new SectionSearchItem(mContext.getString(R.string.Regions)));

        JSONArray regionsArray = mJsonObject.getJSONObject(TAG_REGIONS).optJSONArray(TAG_ITEMS);
        for (int r = 0; r < regionsArray.length(); r++) {
          JSONObject object = regionsArray.getJSONObject(r);
          SearchItem region = new RegionSearchItem(object);
          result.add(region);
        }
      }

      // --------------------------------------@COUNTRIES-------------------------------------

      if (countries > 0) { //At least there is one country.

        //Section Header.
        result.add(new SectionSearchItem(mContext.getString(R.string.Countries)));

        JSONArray countriesArray = mJsonObject.getJSONObject(TAG_COUNTRIES).optJSONArray(TAG_ITEMS);
        for (int c = 0; c < countriesArray.length(); c++) {
          JSONObject object = countriesArray.getJSONObject(c);
          SearchItem country = new CountrySearchItem(object);
          result.add(country);
        }
      }
    } catch (Exception e) {
      // Null, not a partial list, is the failure signal, and onPostExecute checks for it.
      return null;
    }
    return result;
  }

  @Override
  protected void onPostExecute(ArrayList<SearchItem> result) {
    // This is stored before the null check, so getResult returns null after a failure.
    mResults = result;
    if (result == null) {
      mCallback.onFailure();
      return;
    }
    mCallback.onSuccess();
  }

  /**
   * Holds a value only once onPostExecute has run; until then it returns null.
   */
  public ArrayList<SearchItem> getResult() {
    return mResults;
  }
}
