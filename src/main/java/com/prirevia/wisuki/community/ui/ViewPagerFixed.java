/*
 * A ViewPager that tells a listener when the user swipes past its first or last page.
 * onInterceptTouchEvent records where each gesture goes down, and onTouchEvent compares the
 * release point with it on an edge page. A swipe out at the end sets a flag that blocks the
 * pager's own touch handling until a later edge release clears it and reports the end swipe as
 * finished. IllegalArgumentException from the pager's touch handling is caught and treated as not
 * handled.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.prirevia.wisuki.adapter.SpotsFragmentViewPager;

public class ViewPagerFixed extends ViewPager {

    /**
     * X of the latest ACTION_DOWN, recorded while intercepting; reset to 0 whenever a touch event
     * arrives on a middle page.
     */
    float mStartDragX;
    OnSwipeOutListener mOnSwipeOutListener;

    float x = 0;

    private boolean mOverScrolledAtEnd;

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOverScrolledAtEnd(boolean overScrolledAtEnd) {
        this.mOverScrolledAtEnd = overScrolledAtEnd;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        try {
            // Only the first and last page need edge checks; with a single page both apply and the
            // start check runs first.
            if ((getCurrentItem() == 0 || getCurrentItem() == getAdapter().getCount() - 1)) {
                int action = ev.getAction();
                float x = ev.getX();

                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_UP:
                        // A release right of the start point on the first page is a swipe out at
                        // the start; the listener's result becomes the return value.
                        if (getCurrentItem() == 0 && x > mStartDragX) {
                            return onSwipeOutAtStart();
                        }

                        if (getCurrentItem() == getAdapter().getCount() - 1 && x < mStartDragX) {
                            return onSwipeOutAtEnd();
                        }

                        //check if the view pager scroll to the limit and the scroll back, the onscrollendfinished,
                        //is triggered
                        if (mOverScrolledAtEnd && mOnSwipeOutListener != null) {
                            mOverScrolledAtEnd = false;
                            mOnSwipeOutListener.onSwipeOutAtEndFinished();
                        }

                        break;
                    default:
                        // Down, cancel and other actions go straight to the pager.
                        result = super.onTouchEvent(ev);
                        return result;
                }
            } else {
                mStartDragX = 0;
            }
            //we intercept the touch event so we do not process the event in the viewpager and pass it to the parent
            if (!mOverScrolledAtEnd){
                return super.onTouchEvent(ev);
            }else{
                return false;
            }

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean result;
        try {
            int action = ev.getAction();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartDragX = ev.getX();
                    break;
            }
            result = super.onInterceptTouchEvent(ev);
        }catch(IllegalArgumentException ex){
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mOnSwipeOutListener = listener;
    }

    private boolean onSwipeOutAtStart() {
        if(mOnSwipeOutListener != null){
            return mOnSwipeOutListener.onSwipeOutAtStart();

        }

        return false;
    }

    private boolean onSwipeOutAtEnd() {
        if(mOnSwipeOutListener != null){
            // Set only when a listener exists; it suppresses the pager's own handling until the
            // next non-swipe release on an edge page clears it.
            mOverScrolledAtEnd = true;
            return mOnSwipeOutListener.onSwipeOutAtEnd();
        }

        return false;
    }

    public void setAdapter(SpotsFragmentViewPager adapter){

        super.setAdapter(adapter);

    }

    public interface OnSwipeOutListener {
        boolean onSwipeOutAtStart();

        boolean onSwipeOutAtEnd();

        void onSwipeOutAtEndFinished();
    }
}
