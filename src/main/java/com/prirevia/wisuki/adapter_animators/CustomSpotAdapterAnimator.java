/*
 * Item animator for the custom spot list that turns off the usual change animation for rows. When
 * RecyclerView reports a changed row, animateChange first cancels any AnimatorSet stored for the
 * new holder in editAnimationsMap. It then reports the change finished for both holders at once
 * and returns false, so nothing waits on a change animation. The map keeps at most one set per
 * holder, because a later put for the same holder replaces the earlier one.
 */
package com.prirevia.wisuki.adapter_animators;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.adapter_delegates.CustomSpotAdapterDelegate;

import java.util.HashMap;
import java.util.Map;

public class CustomSpotAdapterAnimator extends DefaultItemAnimator {

    private static final String TAG = "CustomSpotAnimator";
    private static final DecelerateInterpolator DECCELERATE_INTERPOLATOR = new DecelerateInterpolator();
    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    /**
     * A tension of 4 makes the scale swing further past 1 than the default tension of 2 before it
     * settles.
     */
    private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(4);

    /**
     * Holds the last AnimatorSet started for each view holder, so a later change to that holder
     * can cancel it before it ends.
     */
    Map<RecyclerView.ViewHolder, AnimatorSet> editAnimationsMap = new HashMap<>();

    public CustomSpotAdapterAnimator(){
        super();
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {

        // Cancelling first stops a rotation or scale still running on a reused holder from playing
        // over the freshly bound row.
        cancelCurrentAnimationIfExists(newHolder);

        Log.d(TAG, "animateChange() called with: oldHolder = [" + oldHolder + "], newHolder = [" + newHolder + "], preInfo = [" + preInfo + "], postInfo = [" + postInfo + "]");

        // Returning false tells RecyclerView that no change animation is pending, so
        // DefaultItemAnimator's usual cross-fade for changed rows is skipped. The change is reported
        // finished at once, so both holders can be recycled again.
        dispatchChangeFinished(oldHolder, true);
        // When RecyclerView reuses one holder for the change, old and new are the same object, so
        // the finish is dispatched only once for it.
        if (newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    private void cancelCurrentAnimationIfExists(RecyclerView.ViewHolder item){
        if(editAnimationsMap.containsKey(item)){
            editAnimationsMap.get(item).cancel();
        }
    }

    private void animateEdit(CustomSpotAdapterDelegate.CustomSpotViewHolder newHolder){

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(newHolder.editModeImageView, "rotation", 0f, 360f);
        rotationAnimator.setDuration(300);
        rotationAnimator.setInterpolator(ACCELERATE_INTERPOLATOR);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(newHolder.editModeImageView, "scaleX", 0.2f, 1f);
        scaleXAnimator.setDuration(300);
        scaleXAnimator.setInterpolator(OVERSHOOT_INTERPOLATOR);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(newHolder.editModeImageView, "scaleY", 0.2f, 1f);
        scaleYAnimator.setDuration(300);
        scaleYAnimator.setInterpolator(OVERSHOOT_INTERPOLATOR);

        // Rotation runs for 300 ms first, then scaleX and scaleY run together for another 300 ms,
        // so the whole set lasts 600 ms.
        set.play(scaleXAnimator).with(scaleYAnimator).after(rotationAnimator);

        set.start();

        editAnimationsMap.put(newHolder, set);

    }

}
