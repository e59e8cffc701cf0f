/*
 * Turns a page of posts into Post objects on a background thread and notifies a listener when
 * done. The JSON is given through setJsonObject and must be set before execute, because
 * doInBackground reads it directly. onPostExecute calls the listener's onSuccess or onFailure, and
 * getResult exposes the filled list.
 */
package com.prirevia.wisuki.community.parsers;

import android.os.AsyncTask;

import com.prirevia.wisuki.community.fragments.Community;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostsParser extends AsyncTask<Integer, Integer, Boolean> {

    private OnParserFinished mCallback;
    private JSONObject mJsonObject;
    private ArrayList<Post> mPosts;
    /**
     * Passed unchanged to every Post constructor.
     */
    private Community mCommunity;

    public PostsParser(Community community) {
        this.mCommunity = community;
        mPosts = new ArrayList<>();
    }

    public void setJsonObject(JSONObject object) {
        this.mJsonObject = object;
    }

    public JSONObject getJsonObject() {
        return this.mJsonObject;
    }

    /**
     * Attach a Listener
     *
     * @param   onParserFinished
     * @return  PostsParser
     */
    public PostsParser setOnParserFinishedListener(OnParserFinished onParserFinished){this.mCallback = onParserFinished; return  this;}

    @Override
    protected Boolean doInBackground(Integer... params) {
        try{
            int totalPosts = mJsonObject.getInt("count");
            // A count of zero or less yields success with no posts. Otherwise iteration follows
            // the length of "items".
            if (totalPosts > 0) {
                JSONArray posts = mJsonObject.getJSONArray("items");
                for (int i = 0; i<posts.length(); i++) {
                    JSONObject post = posts.getJSONObject(i);
                    // Items whose "type" equals the VIDEO constant's ordinal are dropped, so the
                    // result can be shorter than "items". A missing "type" throws and fails the
                    // whole parse.
                    if (post.getInt("type") != Post.PostType.VIDEO.ordinal()) {
                        mPosts.add(new Post(post, mCommunity));
                    }
                }
            }
        }catch (Exception e){
            // Posts added before the exception remain in the list.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success){
        // mCallback must be attached before execute, since it is called without a null check.
        if (success)
            mCallback.onSuccess();
        else
            mCallback.onFailure();
    }

    public ArrayList<Post> getResult(){
        return mPosts;
    }


}
