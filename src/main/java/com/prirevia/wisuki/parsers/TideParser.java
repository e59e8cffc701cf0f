package com.prirevia.wisuki.parsers;

import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;

import org.json.JSONArray;

/**
 * Extracts one double per row from a table-like JSON array whose first row is skipped.
 */
public class TideParser extends AsyncTask<Integer, Integer, Boolean> {

  private static final String TAG_STATUS = "status";

  private double[] mResult;

  private JSONArray        mJsonArray;
  private OnParserFinished mCallback;

  public TideParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public TideParser setJsonArray(JSONArray jsonarray) {
    mJsonArray = jsonarray;
    return this;
  }

  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {
      // Sized one shorter than the array because the first row is skipped. An empty array gives
      // a negative size, which fails the parse.
      mResult = new double[mJsonArray.length() - 1];

      // The first row is skipped; each value is the second column of its row.
      for (int i = 1; i < mJsonArray.length(); i++) {
        // For example, [[h,…],[t0,1.2],[t1,3.4]] gives {1.2, 3.4}.
        mResult[i - 1] = mJsonArray.getJSONArray(i).getDouble(1);
      }

      result = true;

    } catch (Exception e) {
    }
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

  public double[] getResult() {
    return mResult;
  }
}
