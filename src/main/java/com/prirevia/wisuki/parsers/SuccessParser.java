/*
 * Decides in the background whether a server response reports success, then tells the listener. A
 * response succeeds when "deleted" is true, or when "status" is exactly "success" or "OK".
 * Anything else fails, including a missing status. Two helpers read the same stored JSON. One
 * lists registration errors and the other turns an error key into a localized string.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.singletons.WkUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuccessParser extends AsyncTask<Integer, Integer, Boolean> {

  private static final String TAG_STATUS = "status";

  private Context mContext;
  private String           error = "Unknown error.";
  private JSONObject       mJsonObject;
  private OnParserFinished mCallback;
  private int              mCount;

  public SuccessParser(Context context) {
    mContext = context;
  }

  public SuccessParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public SuccessParser setJsonObject(JSONObject jsonobject) {
    mJsonObject = jsonobject;
    return this;
  }

  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {
      // A missing "deleted" flag falls through to the status check.
      if (mJsonObject.optBoolean("deleted")) {
        return true;
      }

      // getString throws when "status" is absent, which sends control to the catch below.
      String status = mJsonObject.getString(TAG_STATUS);
      // The comparison is exact and case-sensitive, so any other status falls through and returns
      // false.
      if (status.equals("success") || status.equals("OK")) {
        return true;
      }
    } catch (Exception e) {
      // The response's "msg" text replaces the default error text when the status cannot be read.
      error = mJsonObject.optString("msg");
      return false;
    }

    return result;
  }

  public ArrayList<String> getRegisterAccountErrors() {
    ArrayList<String> errors = new ArrayList<String>();

    try {
      // A missing or non-array "errors" gives a one-entry list holding a fixed message. A bad
      // element partway through keeps the entries read so far and appends that message.
      JSONArray array = mJsonObject.getJSONArray("errors");
      for (int i = 0; i < array.length(); i++) {
        errors.add(array.getString(i));
      }

    } catch (JSONException e) {
      errors.add("Error parsing.");
    }

    return errors;
  }

  public String getErrorTranslation(String key) {
    String message;
    try {
      // The key is looked up as a string resource name. If the lookup or getString throws, the
      // generic unknown-error string is returned instead.
      message = mContext.getString(WkUtilities.getStringIdentifier(mContext, key));
    } catch (Exception e) {
      message = mContext.getString(R.string.Unknown_Error);
    }
    return message;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (result) {
      mCallback.onSuccess();

    } else {
      mCallback.onFailure();
    }
  }
}
