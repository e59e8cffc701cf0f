/*
 * Parses a page of activity events into UserNotifications objects in the background and reports
 * success or failure to a listener on the main thread. Every event gets the scope given to the
 * constructor, and the Context is passed on so each item can build its message text. getResult
 * returns the list once the listener has been told.
 */
package com.prirevia.wisuki.community.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.community.models.realm_objects.UserNotifications;
import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialActivityParser extends AsyncTask<Integer, Integer, Boolean> {


    private OnParserFinished mCallback;
    private JSONObject mJsonObject;
    private ArrayList<UserNotifications> mSocialActivity;
    /**
     * This is a strong reference, unlike CommentsParser's WeakReference, so the Context stays
     * reachable while the task lives.
     */
    private Context mContext;
    private int mScope;

    public SocialActivityParser(JSONObject json, Context ctx, int scope) {
        mJsonObject = json;
        mSocialActivity   = new ArrayList<>();
        mContext = ctx;
        mScope = scope;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try{
            int totalSocialActivity = mJsonObject.getInt("count");
            // A count of zero or less means success with an empty list; otherwise the loop follows
            // the array's length.
            if (totalSocialActivity > 0) {
                JSONArray events = mJsonObject.getJSONArray("items");
                for (int i = 0; i<events.length(); i++) {
                    mSocialActivity.add(new UserNotifications(events.getJSONObject(i), mContext, mScope));
                }
            }
        }catch (Exception e){
            // One malformed event, such as one lacking "action", fails the whole page, and the
            // events parsed before it stay in the list.
            return false;
        }
        return true;
    }

    /**
     * Attach a Listener
     *
     * @param   onParserFinished
     * @return  SocialActivityParser
     */
    public SocialActivityParser setOnParserFinishedListener(OnParserFinished onParserFinished){this.mCallback = onParserFinished; return  this;}

    public ArrayList<UserNotifications> getResult(){
        return mSocialActivity;
    }

    @Override
    protected void onPostExecute(Boolean success){
        // The listener must be set before execute; it is called without a null check.
        if (success)
            mCallback.onSuccess();
        else
            mCallback.onFailure();
    }

}
