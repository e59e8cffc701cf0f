/*
 * Pairs a recommended user with the spot names they share, read from the user and spots fields of
 * a JSON entry.
 */
package com.prirevia.wisuki.community.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRecommendation {

	private int id;
	private SocialUser user;
	private ArrayList<String> matchingSpots = new ArrayList<>();

	public UserRecommendation(JSONObject jo) throws JSONException{
		user = new SocialUser(jo.getJSONObject("user"));
		JSONArray jArray = jo.getJSONArray("spots");
		for (int i = 0; i < jArray.length(); i++) {
			matchingSpots.add(jArray.getString(i));
		}
	}
	
	/**
	 * Joins the names with commas: [A, B] builds "A, B, " and then drops the last two characters
	 * to give "A, B". No spots gives an empty string.
	 */
	public String getMatchingSpots(){
		String spots = "";
		for(String spot: matchingSpots){
			spots += spot + ", ";
		}
		if (spots.isEmpty()) {
			return spots;
		}
		return spots.substring(0, spots.length()-2) ;
	}
	
	public SocialUser getUser(){
		return user;
	}
}
