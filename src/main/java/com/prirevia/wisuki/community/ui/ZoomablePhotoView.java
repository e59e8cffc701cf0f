/*
 * A PhotoView that carries an integer image id, with equality and hash code based only on that id.
 * Two views holding the same id therefore count as the same element in hash-based collections.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

public class ZoomablePhotoView extends PhotoView {

    /**
     * Stays 0 until setImageId is called, so all views never given an id compare equal to one
     * another.
     */
    private int imageId;

    public ZoomablePhotoView(Context context) {
        super(context);
    }

    public ZoomablePhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public ZoomablePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getImageId() {
        return imageId;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; an instance of a subclass
        // with the same id still counts as equal.
        if (!(obj instanceof ZoomablePhotoView)) {
            return false;
        }

        ZoomablePhotoView zoomablePhotoView = (ZoomablePhotoView) obj;
        return zoomablePhotoView.getImageId() == imageId;
    }

    @Override
    public int hashCode() {
        return imageId;
    }
}
