/*
 * Button that draws a thin primary-colored cross over its usual content, or only the horizontal
 * bar when the rewind attribute is set.
 */
package com.prirevia.wisuki.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.singletons.WkUtilities;

public class TickerButton extends Button {
private final int PADDING = 10;
	
	private boolean mRewind;
	
    public TickerButton(Context context) {
        super(context);        
    }

    /**
     * The rewind flag is read only in this constructor, from the first TickerButton styleable
     * attribute; the other constructors leave it false, and the TypedArray is recycled in finally
     * even if reading fails.
     */
    public TickerButton(Context context, AttributeSet attr){
    	super(context, attr);
    	TypedArray a = context.getTheme().obtainStyledAttributes(
        	    attr,
        	    R.styleable.TickerButton,
        	    0,0);
       try {
    	   mRewind = a.getBoolean(0,false);
       }
       finally{
    	   a.recycle();
       }
    }
    
    public TickerButton(Context context, AttributeSet attr, int defStyle)
    {
    	super(context, attr, defStyle);            	    	
    }
    
    @Override
    protected void onDraw(Canvas canv)
    {
    	int padding = WkUtilities.getPixelsFromDp(getContext(), 10.0f);
    	
    	// The lines are drawn after the default drawing so they appear over the button's
    	// background and text.
    	super.onDraw(canv); 
    	
        int width = canv.getWidth();
        int height = canv.getHeight();
        
        Paint p = new Paint();
        p.setStrokeWidth(WkUtilities.getPixelsFromDp(getContext(), 1.0f));
        p.setColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        
        // Horizontal line
        canv.drawLine(padding, height/2, width-padding, height/2, p);
        
        // Vertical line, omitted for rewind
        if(!mRewind)
        	canv.drawLine(width/2, padding, width/2, height-padding, p);
    }


}
