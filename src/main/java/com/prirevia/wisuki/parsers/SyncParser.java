/*
 * Hands a sync response and the given email to the Session singleton in the background, then tells
 * the listener whether that call threw. getErrorMessage maps the response's "msg" text to a
 * localized string resource.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.singletons.WkUtilities;

import org.json.JSONObject;

public class SyncParser extends AsyncTask<Integer, Integer, Boolean> {

  private static final String TAG_STATUS = "status";

  private Context mContext;
  private JSONObject mJsonObject;
  private OnParserFinished mCallback;
  private int              mCount;
  private String mEmail;
  
  
  public SyncParser(Context context, String email) {
    mContext = context;
    mEmail = email;
  }

  public SyncParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public SyncParser setJsonObject(JSONObject jsonobject) {
    mJsonObject = jsonobject;
    return this;
  }

  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {

      // Any exception thrown by the session sync is swallowed and reported as failure.
      Session.getInstance(mContext).sync(mJsonObject, mEmail);
      result = true;

    } catch (Exception e) {
    }

    return result;
  }
  
  public String getErrorMessage() {
    
    try {
      String error = mJsonObject.getString("msg");
      // Build the string resource name: spaces to underscores, no apostrophes, last character dropped.
      String id = error.replaceAll(" ", "_").replaceAll("'", "");
      // Example: "Wrong password." becomes "Wrong_password." and then "Wrong_password", which is
      // looked up as a resource name.
      id = id.substring(0, id.length()-1);
      return mContext.getString(WkUtilities.getStringIdentifier(mContext, id));
    } catch(Exception e) {
      // A missing "msg", a failed substring or an unknown resource name all end up here.
      return mContext.getString(R.string.Unknown_Error);
    }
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
