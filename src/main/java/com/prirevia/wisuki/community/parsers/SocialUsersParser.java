/*
 * Parses a page of users into SocialUser objects on a worker thread, then calls the listener's
 * onSuccess or onFailure on the main thread. getResult hands back the list it filled, which is
 * complete only after onSuccess.
 */
package com.prirevia.wisuki.community.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.community.models.SocialUser;
import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialUsersParser extends AsyncTask<Integer, Integer, Boolean> {

    private OnParserFinished mCallback;
    private JSONObject mJsonObject;
    private ArrayList<SocialUser> mUsers;
    private Context mContext;

    public SocialUsersParser(JSONObject json) {
        this.mJsonObject = json;
        mUsers = new ArrayList<>();
    }

    /**
     * Attach a Listener
     *
     * @param   onParserFinished
     * @return  SocialUsersParser
     */
    public SocialUsersParser setOnParserFinishedListener(OnParserFinished onParserFinished){this.mCallback = onParserFinished; return  this;}

    @Override
    protected Boolean doInBackground(Integer... params) {
        try{
            int totalUsers = mJsonObject.getInt("count");
            // A count of zero or less skips "items" and reports success with no users. Otherwise
            // the loop follows the array's length, not count.
            if (totalUsers > 0) {
                JSONArray community = mJsonObject.getJSONArray("items");
                for (int i = 0; i<community.length(); i++) {
                    mUsers.add(new SocialUser(community.getJSONObject(i)));
                }
            }
        }catch (Exception e){
            // Any failing entry fails the whole parse, and the users parsed before it stay in the
            // list.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener must be attached before execute, because it is called without a null check.
        if (success)
            mCallback.onSuccess();
        else
            mCallback.onFailure();
    }

    public ArrayList<SocialUser> getResult() {
        return this.mUsers;
    }
}
