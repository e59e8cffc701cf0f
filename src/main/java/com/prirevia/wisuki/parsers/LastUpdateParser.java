/*
 * Reads the "last_update" timestamp from a response on a background thread and reports through the
 * listener whether it was found.
 */
package com.prirevia.wisuki.parsers;

import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;

import org.json.JSONObject;

public class LastUpdateParser extends AsyncTask<Integer, Integer, Boolean> {

	private JSONObject mJsonObject;
	private OnParserFinished mCallback;
	
	private long mTimeStamp;

	public LastUpdateParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		return this;
	}
	
	public LastUpdateParser setJsonObject(JSONObject jsonObject) {
		mJsonObject = jsonObject;
		return this;
	}
	
	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try {
			// The value is read as an int and widened to long, and getTimeStamp returns 0 until a
			// run succeeds.
			mTimeStamp = mJsonObject.getInt("last_update");
		}
		catch(Exception ex) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result) {
			mCallback.onSuccess();
		}
		else {
			mCallback.onFailure();
		}
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}
}
