package com.prirevia.wisuki.community.parsers;

import com.prirevia.wisuki.community.models.UserRecommendation;

import java.util.ArrayList;

import org.json.JSONArray;

import rx.Observable;

/**
 * Parses a recommendation list ("count" and "items") into UserRecommendations. The result is null
 * when the reply cannot be read.
 */
public class UserRecommendationParser extends Parser<ArrayList<UserRecommendation>> {

	@Override
	public Observable<ArrayList<UserRecommendation>> parse() {

		mResult = new ArrayList<>();

		try {
			if (mJsonObject.getInt("count") > 0) {
				JSONArray items = mJsonObject.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					mResult.add(new UserRecommendation(items.getJSONObject(i)));
				}
			}
		}
		catch (Exception ex) {
			mResult = null;
		}

		return getObservable();
	}
}
