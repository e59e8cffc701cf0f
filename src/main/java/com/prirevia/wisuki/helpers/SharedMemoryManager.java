/*
 * Gives screens access to the spot list, a fallback spot and the selected post, all held by
 * WisukiApplication. Each getter passes a callback to the application and then returns the field
 * that callback writes. The result is therefore whatever a callback stored, in this call if it ran
 * synchronously or else in an earlier one. When the application reports an error for the spot
 * list, the selected post, the status check or both fallback spot sources, the process is
 * restarted with ProcessPhoenix. Setters pass values straight to the application and leave the
 * local fields unchanged.
 */
package com.prirevia.wisuki.helpers;

import android.content.Context;

import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.interfaces.AccessStaticObject;
import com.prirevia.wisuki.objects.Spot;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;

public class SharedMemoryManager {

    private static SharedMemoryManager mSharedMemoryManager;
    /**
     * Used only to reach the application object.
     */
    private final Context mContext;
    /**
     * Written by getSpotList callbacks and read right after each request.
     */
    private ArrayList<Spot> mSpotList;
    private Spot mLastResortSpot;
    private Post selectedPost;

    /**
     * Creates the instance on the first call and keeps that call's context for all later use.
     */
    public static SharedMemoryManager getInstance(Context context){

        if (mSharedMemoryManager == null){
            mSharedMemoryManager = new SharedMemoryManager(context);
        }

        return mSharedMemoryManager;
    }

    private SharedMemoryManager(Context context) {
        mContext = context;
    }

    /**
     * mSpotList is read right after the request, so it holds the new list only if the callback has
     * already run. An empty or unavailable list triggers a restart and null is returned.
     */
    public Spot getFirstSpot(){
        ((WisukiApplication)mContext.getApplicationContext()).getSpotList(new AccessStaticObject<ArrayList<Spot>>() {
            @Override
            public void onSuccess(ArrayList<Spot> result) {
                mSpotList = result;
            }

            @Override
            public void onError() {
                ProcessPhoenix.triggerRebirth(mContext);
            }
        });
        // A restart is also requested here when the list is still null or empty after the request.
        if(mSpotList == null || mSpotList.size() == 0){
            ProcessPhoenix.triggerRebirth(mContext);
            return null;
        }
        return mSpotList.get(0);
    }

    public void init(){
        ((WisukiApplication)mContext.getApplicationContext()).init();
    }

    /**
     * Finds the list element equal to a probe Spot that carries only the requested id. If the id
     * is absent or the list is unavailable, it returns getLastResortSpot. Unlike the other
     * getters, an error here clears mSpotList instead of restarting.
     */
    public Spot getSpot(int spot_id) {

        Spot tmp = new Spot();
        tmp.setSpotID(spot_id);

        ((WisukiApplication)mContext.getApplicationContext()).getSpotList(new AccessStaticObject<ArrayList<Spot>>() {
            @Override
            public void onSuccess(ArrayList<Spot> result) {
                mSpotList = result;
            }

            @Override
            public void onError() {
                mSpotList = null;
            }
        });

        if(mSpotList != null) {
            int index = mSpotList.indexOf(tmp);
            if (index >= 0)
                return mSpotList.get(index);
            else
                return getLastResortSpot();
        }else{
            return getLastResortSpot();
        }
    }

    /**
     * Only the error path does anything here; a successful status result is ignored.
     */
    public void checkSharedMemory(){
        ((WisukiApplication)mContext.getApplicationContext()).checkStatus(new AccessStaticObject<Boolean>() {
            @Override
            public void onSuccess(Boolean result) { }

            @Override
            public void onError() {
                ProcessPhoenix.triggerRebirth(mContext);
            }
        });
    }

    public ArrayList<Spot> getSpotList() {
        ((WisukiApplication)mContext.getApplicationContext()).getSpotList(new AccessStaticObject<ArrayList<Spot>>() {
            @Override
            public void onSuccess(ArrayList<Spot> result) {
                mSpotList = result;
            }

            @Override
            public void onError() {
                ProcessPhoenix.triggerRebirth(mContext);
            }
        });
        return mSpotList;
    }

    public void setSpotList(ArrayList<Spot> spotList) {
        ((WisukiApplication)mContext.getApplicationContext()).setSpotList(spotList);
    }

    /**
     * This and setMenuSpot both store the spot as the application's last-resort spot.
     */
    public void setSelectedSpotInMap(Spot spot){
        ((WisukiApplication)mContext.getApplicationContext()).setLastResortSpot(spot);
    }

    public void setMenuSpot(Spot spot){
        ((WisukiApplication)mContext.getApplicationContext()).setLastResortSpot(spot);
    }

    /**
     * Tries the private spot first. If that fails, it uses the application's last-resort spot, and
     * only when both fail is a restart requested. The returned value may come from an earlier
     * call, or be null if no callback has succeeded yet.
     */
    private Spot getLastResortSpot() {
        ((WisukiApplication)mContext.getApplicationContext()).getPrivateSpot(new AccessStaticObject<Spot>() {
            @Override
            public void onSuccess(Spot result) {
                mLastResortSpot = result;
            }

            @Override
            public void onError() {
                ((WisukiApplication)mContext.getApplicationContext()).getLastResortSpot(new AccessStaticObject<Spot>() {
                    @Override
                    public void onSuccess(Spot result) {
                        mLastResortSpot = result;
                    }

                    @Override
                    public void onError() {
                        ProcessPhoenix.triggerRebirth(mContext);
                    }
                });
            }
        });
        return mLastResortSpot;
    }

    public void setPrivateSpot(Spot spot){
                ((WisukiApplication)mContext.getApplicationContext()).setPrivateSpot(spot);
    }
    public void setSelectedPost(Post spot){
        ((WisukiApplication)mContext.getApplicationContext()).setSelectedPost(spot);
    }

    /**
     * Returns null until a getSelectedPost callback has succeeded at least once.
     */
    public Post getSelectedPost() {
        ((WisukiApplication)mContext.getApplicationContext()).getSelectedPost(new AccessStaticObject<Post>() {
            @Override
            public void onSuccess(Post result) {
                selectedPost = result;
            }

            @Override
            public void onError() {
                ProcessPhoenix.triggerRebirth(mContext);
            }
        });
        return selectedPost;
    }
}
