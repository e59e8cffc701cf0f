// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout, not served): a row whose last
// child (the surface) slides left under a horizontal drag to reveal its first child (the bottom
// view) at the right edge. Released past half of the bottom view's width it stays open, otherwise
// it closes.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /** PullOut: the bottom view slides in with the surface. LayDown: it waits under the surface. */
    public enum ShowMode {
        LayDown, PullOut
    }

    /**
     * Only two callbacks here; the library's listener also reports the start of opening and
     * closing, each drag update and the hand's release.
     */
    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private ShowMode mShowMode = ShowMode.PullOut;
    private boolean mSwipeEnabled = true;
    private boolean mOpen;
    private float mOffset;
    private float mDownX;
    private float mDownY;
    private float mDownOffset;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        applyOffset();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Jumps straight to the open position in this stub, while the library's open() animates the
     * surface there.
     */
    public void open() {
        setOpen(true);
    }

    public void close() {
        setOpen(false);
    }

    private void setOpen(boolean open) {
        boolean changed = open != mOpen;
        mOpen = open;
        applyOffset();
        if (changed) {
            for (SwipeListener listener : new ArrayList<>(mListeners)) {
                if (open) {
                    listener.onOpen(this);
                } else {
                    listener.onClose(this);
                }
            }
        }
    }

    private int bottomWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    private void applyOffset() {
        if (getChildCount() < 2) {
            return;
        }
        View bottom = getChildAt(0);
        if (!mDragging) {
            mOffset = mOpen ? -bottom.getWidth() : 0;
        }
        getChildAt(getChildCount() - 1).setTranslationX(mOffset);
        float bottomLeft = mShowMode == ShowMode.PullOut ? getWidth() + mOffset : getWidth() - bottom.getWidth();
        bottom.setTranslationX(bottomLeft - bottom.getLeft());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getChildCount() < 2) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
            return false;
        }
        return mDragging || (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkDragStart(ev));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getChildCount() < 2) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging || checkDragStart(ev)) {
                    mOffset = Math.max(-bottomWidth(), Math.min(0, mDownOffset + ev.getX() - mDownX));
                    applyOffset();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Snaps to the chosen position without animation here, where the library
                    // slides the surface there.
                    setOpen(mOffset < -bottomWidth() / 2f);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownOffset = mOffset;
        mDragging = false;
    }

    /** A drag starts once the touch has moved past the slop, more across than down. */
    private boolean checkDragStart(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }
}
