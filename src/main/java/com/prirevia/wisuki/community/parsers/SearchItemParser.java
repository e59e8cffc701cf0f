package com.prirevia.wisuki.community.parsers;

import com.prirevia.wisuki.adapter_items.SpotSearchItem;

import java.util.ArrayList;

import org.json.JSONArray;

import rx.Observable;

/**
 * Parses a spot list ("count" and "items") into SpotSearchItems. The result is null when the
 * reply cannot be read.
 */
public class SearchItemParser extends Parser<ArrayList<SpotSearchItem>> {

	@Override
	public Observable<ArrayList<SpotSearchItem>> parse() {

		mResult = new ArrayList<>();

		try {
			if (mJsonObject.getInt("count") > 0) {
				JSONArray items = mJsonObject.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					mResult.add(new SpotSearchItem(items.getJSONObject(i)));
				}
			}
		}
		catch (Exception ex) {
			mResult = null;
		}

		return getObservable();
	}
}
