/*
 * Builds the app's User from the start-up response and saves its notification settings to app
 * preferences, both on a background thread. The listener hears success only when both steps work,
 * and only then does getResult return the user.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.shared_prefereces.Notifications;

import org.json.JSONObject;

public class InitAppParser extends AsyncTask<Integer, Integer, User> {
	
	private JSONObject mJsonObject;
	private OnParserFinished mCallback;
	private User mUser;
	private Context mContext;
	
	private static final String TAG_ITEMS = "items";
	private static final String TAG_SPOT = "Spot";
	
	public InitAppParser(Context c) {
		mContext = c;
	}
	
	public InitAppParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		return this;
	}
	
	public User getResult() {
		return mUser;
	}
	
	public InitAppParser setJsonObject(JSONObject jsonObject) {
		mJsonObject = jsonObject;
		return this;
	}

	@Override
	protected User doInBackground(Integer... arg0) {
		User result = null;
		try {
			// The User is built before "settings" is read, so a response without settings fails
			// the whole parse even though the user itself parsed.
			result = new User(mJsonObject, true);
			
			JSONObject nofObject = mJsonObject.getJSONObject("settings");
			
			Notifications nof = new Notifications(nofObject);
			
			// This write happens before the listener is called, so preferences already hold the
			// new settings when onSuccess runs.
			AppPreferences.getInstance(mContext).saveNotifications(nof);
			
		}
		catch(Exception ex) {
			// onPostExecute reports the failure, on the main thread.
			result = null;
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(User result) {
		if(result==null) {
			mCallback.onFailure();
		}
		else {
			mUser = result;
			mCallback.onSuccess();	
		}		
	}
}
