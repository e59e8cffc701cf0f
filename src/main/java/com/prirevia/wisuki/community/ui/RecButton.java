/*
 * A RelativeLayout with no behavior of its own that only passes each of its three constructors
 * through to the superclass.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RecButton extends RelativeLayout {

	public RecButton(Context context) {
		super(context);
	}

	public RecButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RecButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
