/*
 * A SwipeRefreshLayout whose refresh spinner cycles through four app color resources. Both the
 * code constructor and the XML-inflation constructor set these colors, so every instance looks the
 * same however it is created.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prirevia.wisuki.R;

public class WisukiSwipeRefresh extends SwipeRefreshLayout {

    public WisukiSwipeRefresh(Context context) {
        super(context);
        setColorSchemeResources(R.color.color_wsk_alert0, R.color.color_wsk_alert1,
                R.color.color_wsk_alert2, R.color.color_wsk_alert3);
    }

    public WisukiSwipeRefresh(Context context, AttributeSet attr) {
        super(context, attr);
        setColorSchemeResources(R.color.color_wsk_alert0, R.color.color_wsk_alert1,
                R.color.color_wsk_alert2, R.color.color_wsk_alert3);
    }
}
