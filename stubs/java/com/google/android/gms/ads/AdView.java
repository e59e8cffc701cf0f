// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served): a banner
// slot. There is no ad server, so every request gets no ad and the slot stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadAd(AdRequest request) {
        // No fill: nothing is shown.
    }
}
