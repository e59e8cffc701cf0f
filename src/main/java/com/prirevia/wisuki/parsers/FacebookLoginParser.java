/*
 * Fills a LoggedUser from a login response on a background thread. The password is copied as
 * given, and the email is decrypted with WkUtilities. The listener learns the outcome, and
 * getResult always returns the same user object created in the constructor.
 */
package com.prirevia.wisuki.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.interfaces.OnParserFinished;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.singletons.WkUtilities;

import org.json.JSONObject;

public class FacebookLoginParser extends AsyncTask<Integer, Integer, Boolean> {
	
	private Context mContext;
	
	private JSONObject mJsonObject;
	
	private static final String TAG_STATUS = "status";
	
	private OnParserFinished mCallback;
	private LoggedUser mUser;

	public FacebookLoginParser(Context c) {
		mContext = c;
		mUser = new LoggedUser();
	}
	
	public FacebookLoginParser setOnParserFinishedListener(OnParserFinished c) {
		mCallback = c;
		
		return this;
	}
	
	public FacebookLoginParser setJsonObject(JSONObject jsonObject) {		
		mJsonObject = jsonObject;
		
		return this;
	}

	@Override
	protected Boolean doInBackground(Integer... arg0) {
		try {
			// The password is set before the email, so if the email step fails, the user returned
			// by getResult still holds the password.
			mUser.setPass(mJsonObject.getString("pass"));			
			mUser.setEmail(WkUtilities.decrypt("FacebookLoginParser", mJsonObject.getString("user_email")));			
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
	
	public LoggedUser getResult() {
		return mUser;
	}
}
