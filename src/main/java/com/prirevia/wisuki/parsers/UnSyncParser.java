/*
 * Passes an unsync response to the Session singleton in the background, together with a flag
 * saying whether the session may be kept, then tells the listener whether that call threw. Call
 * setForce before execute if the flag should come from the response. Otherwise the flag stays
 * false. The context is held weakly, so the session lookup receives whatever the reference still
 * holds.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UnSyncParser extends AsyncTask<Integer, Integer, Boolean> {

  private static final String TAG_STATUS = "status";

  /**
   * Held weakly, so getContext and the session lookup get null once the context has been
   * collected.
   */
  private WeakReference<Context> mContext;
  private JSONObject mJsonObject;
  private OnParserFinished mCallback;
  private int              mCount;
  private String mEmail;
  private boolean mForce;
  /**
   * Stays false unless force mode derives it; allowSession reads it after the task has run.
   */
  private boolean mAllowSession;
  
  
  public UnSyncParser(Context context) {
    mContext = new WeakReference<Context>(context);
  }

  public UnSyncParser setOnParserFinishedListener(OnParserFinished listener) {
    mCallback = listener;
    return this;
  }

  public Context getContext() {
    return mContext.get();
  }
  
  public UnSyncParser setJsonObject(JSONObject jsonobject) {
    mJsonObject = jsonobject;
    return this;
  }

  public void setForce(boolean force) {
    mForce = force;
  }

  public boolean allowSession() {
    return mAllowSession;
  }
  
  @Override
  protected Boolean doInBackground(Integer... position) {

    boolean result = false;

    try {
      
      // Only in force mode is the flag read from the response. It is true only when "status" is
      // exactly "USER_ENABLE_LOGIN_TRUE", and false when the status is absent or different.
      if (mForce) {
        if (mJsonObject.has("status")) {
          mAllowSession = mJsonObject.getString("status").equals("USER_ENABLE_LOGIN_TRUE");
        } else {
          mAllowSession = false;
        }
      }
      
      // An exception here or in the status read above is swallowed and reported as failure.
      Session.getInstance(mContext.get()).unSync(mJsonObject, mAllowSession);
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
}
