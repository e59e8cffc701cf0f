/*
 * Builds a Forecast from a JSON response, using the time zone of the spot given to the
 * constructor, off the main thread. It reports the outcome through the listener, and the cached
 * flag is only stored and read back for the caller.
 */
package com.prirevia.wisuki.parsers;

import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.Forecast;
import com.prirevia.wisuki.objects.Spot;

import org.json.JSONObject;

public class ForecastParser extends AsyncTask<Integer, Integer, Boolean> {
	
	
	private OnParserFinished mCallback;

	private static final String TAG_STATUS = "status";

	private Forecast mForecast;
	private JSONObject mJsonObject;
	
	private boolean mCached = false;
	
	private Spot mSpot;
	
	public ForecastParser(Spot spot) {
		mSpot = spot;
	}
	
	public ForecastParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;		
		return this;
	}
	
	public ForecastParser setJsonObject(JSONObject jsonObject) {
		mJsonObject = jsonObject;		
		return this;
	}
	
	public boolean isCached() {
		return mCached;
	}
	
	public void setCached(boolean cache) {
		mCached = cache;
	}
	
	public JSONObject getJsonObject() {
		return mJsonObject;
	}

	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try {
			// Any exception from building the Forecast, or a JSON object that was never set,
			// leaves mForecast null and reports failure.
			mForecast = new Forecast(mJsonObject, mSpot.getTimezoneId());
		} 
		catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result) {
			mCallback.onSuccess();
		}
		else{
			mCallback.onFailure();
		}
	}
	
	public Forecast getResult() {
		return mForecast;
	}

}
