/*
 * Models a water-sports activity that a session can be tagged with, pairing an enum constant with
 * a localized name, an icon string and a numeric id. Instances are built per activity from string
 * resources. getAllActivities creates one instance per constant, and getSessionActivityFromId
 * searches that list by numeric id. Equality and hashing rest on that id, while the selected flag
 * is separate mutable state.
 */
package com.prirevia.wisuki.community.models;

import android.content.Context;

import com.prirevia.wisuki.R;

import java.util.ArrayList;

public class SessionActivity {

    enum Activity{
        SURF,
        KITESURF,
        WINDSURF,
        SAIL,
        DIVE,
        FISHING,
        OTHERS
    }

    /**
     * Leaves activity, name and icon null and activityId 0, so such an instance equals the OTHERS
     * activity.
     */
    public SessionActivity(){}

    /**
     * Numeric ids are fixed here and do not follow the enum ordinals: OTHERS is 0 though it is
     * declared last, SURF is 1 and DIVE is 5.
     */
    public SessionActivity(Activity activity, Context context){
        this.activity = activity;
        switch (activity){
            case DIVE:
                activityName = context.getString(R.string.Diving);
                activityIcon = context.getString(R.string.diving_icon);
                activityId = 5;
                break;
            case FISHING:
                activityName = context.getString(R.string.Fishing);
                activityIcon = context.getString(R.string.fishing_icon);
                activityId = 6;
                break;
            case KITESURF:
                activityName = context.getString(R.string.Kitesurfing);
                activityIcon = context.getString(R.string.kitesurfing_icon);
                activityId = 2;
                break;
            case OTHERS:
                activityName = context.getString(R.string.Others);
                activityIcon = context.getString(R.string.others_icon);
                activityId = 0;
                break;
            case SAIL:
                activityName = context.getString(R.string.Sailing);
                activityIcon = context.getString(R.string.sailing_icon);
                activityId = 4;
                break;
            case SURF:
                activityName = context.getString(R.string.Surfing);
                activityIcon = context.getString(R.string.surfing_icon);
                activityId = 1;
                break;
            case WINDSURF:
                activityName = context.getString(R.string.Windsurfing);
                activityIcon = context.getString(R.string.windsurfing_icon);
                activityId = 3;
                break;
        }
    }

    private Activity activity;

    private String activityName;

    private String activityIcon;

    private int activityId;

    private boolean selected = false;

    /**
     * Builds every activity afresh, reading string resources on each call, and returns the first
     * one with a matching id, so 3 gives WINDSURF. An unknown id such as 9 returns null.
     */
    public static SessionActivity getSessionActivityFromId(int activityId, Context context){
        ArrayList<SessionActivity> allActivities = getAllActivities(context);
        for(SessionActivity sessionActivity: allActivities){
            if(sessionActivity.getActivityId() == activityId){
                return sessionActivity;
            }
        }
        return null;
    }

    public int getActivityId(){
        return activityId;
    }

    public void setActivityId(int activityId){
        this.activityId = activityId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getActivityName() {
        return activityName;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getActivityIcon() {
        return activityIcon;
    }

    /**
     * Returns one new instance per enum constant in declaration order, seven in all, each with
     * selected false.
     */
    public static ArrayList<SessionActivity> getAllActivities(Context context){
        ArrayList<SessionActivity> listOfSessionActivities = new ArrayList<>();
        for(Activity activity:Activity.values()){
            listOfSessionActivities.add(new SessionActivity(activity, context));
        }
        return listOfSessionActivities;
    }

    /**
     * Equality uses only activityId. Anything that is not a SessionActivity is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionActivity)) {
            return false;
        }
        SessionActivity activity = (SessionActivity) obj;
        return activityId == activity.getActivityId();
    }

    /**
     * Uses the id alone, consistent with equals.
     */
    @Override
    public int hashCode() {
        return activityId;
    }
}
