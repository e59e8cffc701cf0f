/*
 * Picks matching spots from a supplied list, in the order given by a JSON array of spot ids,
 * without touching their conditions. On success the filtered list replaces the stored list that
 * getResult returns. On failure getResult still returns the full list passed to setSpots.
 */
package com.prirevia.wisuki.parsers;

import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.Spot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionsWithOutInterpolationParser extends AsyncTask<Integer, Integer, ArrayList<Spot>> {
	
	private static final String ITEMS_KEY = "items";
	
	private JSONObject mJsonObject;
	private OnParserFinished mCallback;
	private ArrayList<Spot> mSpots;
	
	public ConditionsWithOutInterpolationParser setJsonObject(JSONObject jsonObject) {		
		mJsonObject = jsonObject;
		return this;
	}
	
	public ConditionsWithOutInterpolationParser setSpots(ArrayList<Spot> spots) {
		mSpots = spots;
		return this;
	}
	
	public ConditionsWithOutInterpolationParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		return this;
	}
	
	
	@Override
	protected ArrayList<Spot> doInBackground(Integer... params) {
		ArrayList<Spot> items_to_return = new ArrayList<Spot>();
		
		try {

			JSONArray objectsArray = mJsonObject.getJSONArray(ITEMS_KEY);
			
			for(int i=0; i < objectsArray.length(); i++ ) {				
				// The cast needs each element to be an Integer; any other type throws, and the
				// whole parse returns null.
				int id_spot = (Integer) objectsArray.get(i);
				
				Spot tempFake = new Spot();
				tempFake.setSpotID(id_spot);
				
				// The probe spot holds only the id, so the lookup depends on Spot.equals. Ids with
				// no match are skipped without any error.
				int index = mSpots.indexOf(tempFake);
				
				if(index>=0) {
					items_to_return.add(mSpots.get(index));
				}
			}
		
		} 
		catch(Exception ex) {
			return null;
		}
		
		return items_to_return;
	}
	
	public ArrayList<Spot> getResult() {
		return mSpots;
	}

	@Override
	protected void onPostExecute(ArrayList<Spot> result) {
		if(result!=null) {
			mSpots = result;
			mCallback.onSuccess();
		}
		else {
			mCallback.onFailure();
		}
	}

}
