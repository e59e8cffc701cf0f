/*
 * Reads a daily tide series from a JSON array into plain doubles on a background thread. It then
 * wraps them in a DetailedTide on the main thread before notifying the listener. getResult stays
 * null until a run succeeds, and the cached flag is only stored for the caller.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.DetailedTide;

import org.json.JSONArray;
import org.json.JSONException;

public class DailyTideGraphParser extends AsyncTask<Integer, Integer, Boolean> {
	
	private OnParserFinished mCallback;
	private JSONArray mJsonArray;
	private DetailedTide mDetailedTide;
	private double[] mTideValues;
	private boolean mCached;
	
	private Context mContext;
	
	public DailyTideGraphParser(Context c) {
		mContext = c;
	}
	
	public DailyTideGraphParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;		
		return this;
	}
	
	public boolean isCached() {
		return mCached;
	}
	
	public void setCached(boolean cache) {
		mCached = cache;
	}

	public DailyTideGraphParser setJsonArray(JSONArray jsonArray) {
		mJsonArray = jsonArray;		
		return this;
	}
	
	public JSONArray getJsonArray() {
		return mJsonArray;
	}

	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try {
			if(mJsonArray==null) {
				return false;
			}
			
			// There is one slot per entry after the first, so four entries give three values. An
			// empty array asks for size -1, which throws and is caught below as a failure.
			mTideValues = new double[mJsonArray.length()-1];
			
			// The first entry is skipped; each following entry is a pair whose second value is the tide height
			int i = 1;			
			while(i < mJsonArray.length()) {
				try {
					 double a = ((JSONArray)mJsonArray.get(i)).getDouble(1);
					 // Entry i goes to slot i-1, so entry 1 fills slot 0. A non-array entry throws
					 // ClassCastException, which the outer catch turns into a failure, and an
					 // entry with fewer than two values fails through the inner catch.
					 mTideValues[i-1] = a;
					 i++;
				} 
				catch (JSONException e) {
					return false;
				}
			}		
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}	
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result) {
			mDetailedTide = new DetailedTide(mTideValues);
			mCallback.onSuccess();
		}
		else {
			mCallback.onFailure();
		}		
	}
	
	public DetailedTide getResult() {
		return mDetailedTide;
	}

}
