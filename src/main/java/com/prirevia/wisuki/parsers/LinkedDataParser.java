/*
 * Collects the optional tide station and webcams of a response into one LinkedData object on a
 * background thread, then reports the outcome through the listener. Either key may be absent, and
 * an absent key simply leaves that part empty.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.LinkedData;
import com.prirevia.wisuki.objects.Spot;
import com.prirevia.wisuki.objects.TideStation;
import com.prirevia.wisuki.objects.Webcam;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkedDataParser extends AsyncTask<Integer, Integer, Boolean> {

	private static final String TAG = "LinkedDataParser";

	private static final String TAG_TIDES = "tide_station";
	private static final String TAG_WEBCAMS = "webcams";

	private OnParserFinished mCallback;

	private Spot mResult;

	private LinkedData mLinkedData;

	private JSONObject mJsonObject;
	
	private Context mContext;
	
	public LinkedDataParser(Context c) {
		mContext = c;
	}

	public LinkedDataParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;

		// The result object is created here, so this setter must run before execute. Calling it
		// again starts a fresh, empty LinkedData.
		mLinkedData = new LinkedData();

		return this;
	}

	public LinkedDataParser setJsonObject(JSONObject jsonObject) {
		mJsonObject = jsonObject;

		return this;
	}

	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try {
			if(mJsonObject.has(TAG_TIDES)) {
				TideStation tideStation = new TideStation(mJsonObject.getJSONObject(TAG_TIDES));				
				mLinkedData.setTideStation(tideStation);
			}

			if(mJsonObject.has(TAG_WEBCAMS)) {
				JSONArray webcamsArray = mJsonObject.getJSONArray(TAG_WEBCAMS);

				// One bad webcam fails the parse, but webcams added before it stay in the object
				// that getResult returns.
				for(int i = 0; i < webcamsArray.length(); i++) {
					JSONObject webcamObject = webcamsArray.getJSONObject(i);
					
					Webcam webcam = new Webcam(webcamObject);
					
					mLinkedData.addWebcam(webcam);
				}
			}

		} catch (Exception e) {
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


	public LinkedData getResult() {
		return mLinkedData;
	}
}
