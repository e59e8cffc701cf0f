/*
 * Matches condition records from a JSON response to spots that are already known, on a background
 * thread, and adds each matched spot to a paginated group. The caller sets the JSON, the spots,
 * the group and the listener before executing. onPostExecute then reports success or failure, and
 * getResult returns the group or null.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.Condition;
import com.prirevia.wisuki.objects.PaginatedItemsGroup;
import com.prirevia.wisuki.objects.Spot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionsParser extends AsyncTask<Integer, Integer, PaginatedItemsGroup<Spot>> {
	
	private Context mContext;
	
	private static final String TAG_ITEMS = "items";
	private static final String TAG_SPOT = "Spot";
	
	private static final String TAG_LAST_PAGE = "last_page";
	private static final String TAG_LAST_INDEX = "last_index";
	
	private OnParserFinished mCallback;
	
	private ArrayList<Spot> mSpots;
	private PaginatedItemsGroup<Spot> items;
	
	private JSONObject mJsonObject;
	
	private int mCount;
	
	public ConditionsParser(Context c) {
		mContext = c;
	}
	
	public ConditionsParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		
		return this;
	}
	
	public ConditionsParser setJsonObject(JSONObject jsonObject) {
		mJsonObject = jsonObject;
		
		return this;
	}
	
	public JSONObject getJsonObject() {
		return mJsonObject;
	}
	
	public ConditionsParser setSpots(ArrayList<Spot> spots) {
		mSpots=spots;
		
		return this;
	}
	
	public ConditionsParser setPaginatedItems(PaginatedItemsGroup<Spot> pSpot) {
		items = pSpot;
		
		return this;
	}
	
	public int getCount() {
		return mCount;
	}

	@Override
	protected PaginatedItemsGroup<Spot> doInBackground(Integer... arg0) {
		try {
			// A missing or non-numeric "count" throws and fails the whole parse. A count of zero
			// skips all work and returns the group unchanged, which is null if no group was set.
			mCount = mJsonObject.getInt("count");
			
			if(mCount>0) {
				JSONArray objectsArray = mJsonObject.getJSONArray(TAG_ITEMS);
				
				ArrayList<Condition> conditions = new ArrayList<Condition>();
				
				// Each item is compared against every spot, so a spot matched by two items ends up
				// with the later condition and is added to the group twice.
				for(int i=0; i < objectsArray.length()	; i++ ) {
					for (Spot spot : mSpots) {
						if(spot.getSpotID() == objectsArray.getJSONObject(i).getInt(TAG_SPOT)) {
							JSONObject object = objectsArray.getJSONObject(i);
							spot.setCondition(new Condition(object));
							
							items.addItemLoaded(spot);
						}
					}
				}
				
				items.didFinishLoading();
				
				items.setLastPage(mJsonObject.optBoolean(TAG_LAST_PAGE));
				
				int last_index = mJsonObject.optInt(TAG_LAST_INDEX);
				
				// The reference item carries only the id from "last_index". A zero or absent
				// index, or a last page, leaves the previous reference in place.
				if(!items.isLastPage() && last_index!=0) {
					Spot s = new Spot();
					s.setSpotID(last_index);
					
					items.setReferenceItem(s);
				}				
			}			
		} 
		catch(Exception ex) {
			return null;
		}
		
		return items;
	}
	
	@Override
	protected void onPostExecute(PaginatedItemsGroup<Spot> result) {
		// On failure this replaces the group with null, so getResult then returns null.
		items = result;
		
		if(result!=null) {
			mCallback.onSuccess();
		}
		else {
			mCallback.onFailure();
		}
	}
	
	public PaginatedItemsGroup<Spot> getResult() {
		return items;
	}
		
}
