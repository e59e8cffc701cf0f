/*
 * A transition set that animates a view's bounds and its transform, such as scale and rotation, at
 * the same time. It is configured the same way whether it is built in code or inflated from XML.
 */
package com.prirevia.wisuki.community.util;

import android.content.Context;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;
import android.util.AttributeSet;

/**
 * DetailsTransition combines bounds and transform changes,
 * played together
 */

public class DetailsTransition extends TransitionSet {
    public DetailsTransition() {
        init();
    }

    public DetailsTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // ORDERING_TOGETHER starts both child transitions at once instead of one after the other.
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds()).
                addTransition(new ChangeTransform());
    }
}
