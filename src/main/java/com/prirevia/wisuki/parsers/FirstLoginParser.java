/*
 * Reads the "first_login" flag from a response on a background thread and reports through the
 * listener whether it could be read.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.LoggedUser;

import org.json.JSONObject;

public class FirstLoginParser extends AsyncTask<Integer, Integer, Boolean> {
	
	private Context mContext;
	
	private JSONObject mJsonObject;
	
	private static final String TAG_STATUS = "status";
	
	private OnParserFinished mCallback;
	private LoggedUser mUser;
	
	private boolean mIsFirstLogin;
	
	public FirstLoginParser(Context c) {
		mContext = c;		
	}
	
	public FirstLoginParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		
		return this;
	}
	
	public FirstLoginParser setJsonObject(JSONObject jsonObject) {		
		mJsonObject = jsonObject;
		
		return this;
	}

	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try {
			// A missing value, or one org.json cannot read as a boolean, fails the parse.
			// getResult then returns false, the field default, so callers must check the callback
			// and not just the result.
			mIsFirstLogin = mJsonObject.getBoolean("first_login");
		} 
		catch(Exception ex) {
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
	
	public boolean getResult() {
		return mIsFirstLogin;
	}
}
