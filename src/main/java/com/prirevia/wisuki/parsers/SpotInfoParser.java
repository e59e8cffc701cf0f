/*
 * Builds a single Spot from a JSON object in the background, passing true as the Spot
 * constructor's second argument, and tells the listener whether construction threw; set the JSON
 * and the listener before execute, then read the Spot through getResult.
 */
package com.prirevia.wisuki.parsers;

import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.Spot;

import org.json.JSONObject;

public class SpotInfoParser extends AsyncTask<Integer, Integer, Boolean> {

  private Spot             mResult;
  private JSONObject       mJsonObject;
  private OnParserFinished mCallback;

  public SpotInfoParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public SpotInfoParser setJsonObject(JSONObject jsonobject) {
    mJsonObject = jsonobject;
    return this;
  }

  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {

      mResult = new Spot(mJsonObject, true);
      result = true;

    } catch (Exception e) {
    }
    // If the constructor throws, result stays false and mResult is not assigned.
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

  public Spot getResult() {
    return mResult;
  }
}
