/*
 * A linear layout that holds one animator supplied from outside, so callers can start or cancel it
 * through the view.
 */
package com.prirevia.wisuki.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ForecastItemView extends LinearLayout{
    ObjectAnimator mObjectAnimator;

    public ForecastItemView(Context context) {
        super(context);
    }

    public ForecastItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForecastItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setObjectAnimator(ObjectAnimator objectAnimator) {
        mObjectAnimator = objectAnimator;
    }

    /**
     * setObjectAnimator must have been called first.
     */
    public void startObjectAnimation() {
        mObjectAnimator.start();
    }

    /**
     * Does nothing when no animator has been set.
     */
    public void cancelObjectAnimation() {
        if(mObjectAnimator != null) {
            mObjectAnimator.cancel();
        }
    }
}
