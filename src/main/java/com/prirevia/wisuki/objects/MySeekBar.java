/*
 * Extends the compat seek bar so that the last thumb drawable passed to setThumb can be read back
 * with getSeekBarThumb.
 */
package com.prirevia.wisuki.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MySeekBar extends AppCompatSeekBar {

    /**
     * Stays null until setThumb runs. It has no initializer, so a drawable stored during a
     * superclass constructor call is kept.
     */
    Drawable mThumb;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setThumb(Drawable thumb) {
        // The superclass is updated first, and then the same drawable is stored here for the
        // getter.
        super.setThumb(thumb);
        mThumb = thumb;
    }

    public Drawable getSeekBarThumb(){
        return mThumb;
    }
}
