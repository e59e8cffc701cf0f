/*
 * Turns each object of the inherited JSON array into a CustomSpot and hands the list to the base
 * class's observable.
 */
package com.prirevia.wisuki.parsers;

import com.prirevia.wisuki.adapter_items.CustomSpot;
import com.prirevia.wisuki.community.parsers.Parser;

import java.util.ArrayList;

import org.json.JSONObject;

import rx.Observable;

public class CustomSpotParser extends Parser<ArrayList<CustomSpot>>{
	
	@Override
	public Observable<ArrayList<CustomSpot>> parse() {
		
		mResult = new ArrayList<CustomSpot>();
		
		try {
			for(int i=0; i < mJsonArray.length(); i++ ) {
				JSONObject object = mJsonArray.getJSONObject(i);				
				mResult.add(new CustomSpot(object));
			}
		} 
		catch(Exception ex) {
			// One bad element discards the whole list instead of keeping the spots parsed before
			// it.
			mResult = null;
		}		
		
		return getObservable();
	}
}
