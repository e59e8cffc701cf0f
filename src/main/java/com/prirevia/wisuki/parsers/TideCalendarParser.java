/*
 * Builds a TideCalendar from a tide response in the background and reports the outcome to the
 * listener. A response that TideCalendar cannot parse still counts as success when it carries a
 * readable "msg_id". In that case getResult returns null, which the caller sees as no tide data.
 * The cached flag and the JSON getter are for the caller.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.adapter_items.Tide;
import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.TideCalendar;

import java.util.ArrayList;

import org.json.JSONObject;

public class TideCalendarParser extends AsyncTask<Integer, Integer, Boolean> {

  private boolean             mCached = false;
  private Context             mContext;
  private JSONObject          mJsonObject;
  private OnParserFinished    mCallback;
  private TideCalendar        mTideCalendar;
  private ArrayList<Tide> mDays;
  
  public TideCalendarParser(Context context) {
    mContext = context;
    mDays = new ArrayList<>();
  }
  
  public boolean isCached() {
    return mCached;
  }

  public void setCached(boolean cached) {
    mCached = cached;
  }
  
  public JSONObject getJsonObject() {
    return mJsonObject;
  }

  public TideCalendarParser setJsonObject(JSONObject jsonobject) {
    mJsonObject = jsonobject;
    return this;
  }

  public TideCalendarParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {
      mTideCalendar = new TideCalendar(mJsonObject);
      result = true;
    } catch (Exception e) {
      try {
        // The constructor threw before the assignment, so mTideCalendar stays unassigned here. Any
        // readable msg_id sets result to true, not only the no-tide id.
        String id = mJsonObject.getString("msg_id");
        if (id.equals("API_TIDES_NO_TIDE")) {
          mTideCalendar = null;
        }
        result = true;
      } catch (Exception e2) {
      }
    }

    // Only a response that neither parses nor carries "msg_id" reports failure.
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (result) {
      mCallback.onSuccess();

    } else {
      mCallback.onFailure();
    }
  }

  /**
   * Null after a success means the response carried a msg_id in place of calendar data.
   */
  public TideCalendar getResult() {
    return mTideCalendar;
  }
}
