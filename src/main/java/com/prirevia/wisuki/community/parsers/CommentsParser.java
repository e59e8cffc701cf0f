/*
 * Parses a page of comments into Comment objects off the main thread and reports the outcome to a
 * listener. doInBackground fills the list from the "items" array. onPostExecute then calls
 * onSuccess or onFailure on the main thread, and getResult returns that same list.
 */
package com.prirevia.wisuki.community.parsers;

import android.content.Context;
import android.os.AsyncTask;

import com.prirevia.wisuki.community.models.Comment;
import com.prirevia.wisuki.interfaces.OnParserFinished;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsParser extends AsyncTask<Integer, Integer, Boolean> {

    private OnParserFinished mCallback;
    private JSONObject mJsonObject;
    private ArrayList<Comment> mComments;
    private WeakReference<Context> mContext;

    public CommentsParser(JSONObject json, Context context) {
        mJsonObject = json;
        // Held weakly so the task does not keep the Context alive; get() may return null, and that
        // value is passed to each Comment as is.
        mContext    = new WeakReference<>(context);
        mComments   = new ArrayList<>();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        try{
            int totalComments = mJsonObject.getInt("count");
            // A count of zero or less skips "items" and reports success with an empty list.
            // Otherwise the loop follows the array's length, not count.
            if (totalComments > 0) {
                JSONArray comments = mJsonObject.getJSONArray("items");
                for (int i = 0; i<comments.length(); i++) {
                    mComments.add(new Comment(comments.getJSONObject(i), mContext.get()));
                }
            }
        }catch (Exception e){
            // Any exception ends parsing as a failure, but comments added before it stay in the
            // list.
            return false;
        }
        return true;
    }

    /**
     * Attach a Listener
     *
     * @param   onParserFinished
     * @return  CommentsParser
    */
    public CommentsParser setOnParserFinishedListener(OnParserFinished onParserFinished){this.mCallback = onParserFinished; return  this;}


    @Override
    protected void onPostExecute(Boolean success) {
        // The listener is called without a null check, so setOnParserFinishedListener must run
        // before execute.
        if (success)
            mCallback.onSuccess();
        else
            mCallback.onFailure();
    }

    public ArrayList<Comment> getResult(){
        return mComments;
    }
}
