/*
 * Base for feed media items. It measures how much of a row's media layout is visible on screen and
 * keeps an active flag, while subclasses supply the video URI and whether the item is a video.
 */
package com.prirevia.wisuki.community.models;

import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

import com.prirevia.wisuki.community.adapters.PostAdapter;
import com.prirevia.wisuki.community.interfaces.VideoItem;

public abstract class BaseVideo implements VideoItem {

    /**
     * Scratch rectangle that every visibility call overwrites.
     */
    Rect mCurrentViewRect = new Rect();

    protected Uri uri;

    private boolean active;

    public abstract Uri getVideoUri();

    @Override
    public abstract boolean isVideo();

    /**
     * Returns 0 unless the view's tag is a PostViewHolder. With a 400-pixel layout, a visible rect
     * starting at top 100 gives (400-100)*100/400 = 75, and one ending at bottom 300 gives
     * 300*100/400 = 75; a fully shown layout gives 100.
     */
    @Override
    public int getVisibilityPercentage(View itemView) {

        int percentage = 0;

        if (itemView == null || !(itemView.getTag() instanceof PostAdapter.PostViewHolder)) {
            return percentage;
        }

        View currentView = ((PostAdapter.PostViewHolder) itemView.getTag()).mediaLayout;

        currentView.getLocalVisibleRect(mCurrentViewRect);
        int height = currentView.getHeight();

        if (viewIsPartiallyHiddenTop(mCurrentViewRect)) {
            // calculating for views very big in height than screen
            percentage = ((height - mCurrentViewRect.top) * 100) / height;
        } else if (viewIsPartiallyHiddenBottom(mCurrentViewRect) && mCurrentViewRect.bottom < height) {
            percentage = (mCurrentViewRect.bottom * 100) / height;
        } else if (viewIsTotallyHidden(mCurrentViewRect)) {
            percentage = 0;
        } else {
            percentage = 100;
        }

        return percentage;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    private boolean viewIsPartiallyHiddenBottom(Rect currentViewRect) {
        return currentViewRect.bottom > 0;
    }

    private boolean viewIsTotallyHidden(Rect currentViewRect) {
        return currentViewRect.top < 0 && currentViewRect.bottom < 0;
    }

    private boolean viewIsPartiallyHiddenTop(Rect currentViewRect) {
        return currentViewRect.top > 0;
    }

    public boolean isActive() {
        return active;
    }
}
