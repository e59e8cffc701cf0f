/*
 * ListView with a setHeader method that stores the given view and adds it as a list header only if
 * the list has no header yet.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class TickerListView extends ListView {
	private final int mThreshold = -3;
	private int mDeltaY;
	private View mHeader;
	
	public TickerListView(Context ctx, AttributeSet attr){
		super(ctx, attr);
	}
	
	public TickerListView( Context ctx){
		super(ctx);
	}
	
	public TickerListView(Context ctx, AttributeSet attr, int defStyle){
		super(ctx, attr, defStyle);
	}
	
    public void setHeader(View header) {
        mHeader = header;

        // A later call with another view updates mHeader but adds nothing to the list.
        if (getHeaderViewsCount() == 0) {
            addHeaderView(mHeader);
        }
    }
}
