// Stand-in for com.github.chrisbanes.photoview.PhotoViewAttacher (PhotoView 2.x, not served): hands
// on to the served PhotoView 1.2.4 attacher (uk.co.senab.photoview), adding the 2.x calls the app
// makes that 1.2.4 has in another form.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }

    public void setOnPhotoTapListener(final com.github.chrisbanes.photoview.OnPhotoTapListener listener) {
        setOnPhotoTapListener(listener == null ? null
                : (uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener) (view, x, y) ->
                        listener.onPhotoTap((ImageView) view, x, y));
    }

    /** Copies the matrix the image is drawn with (base times zoom and pan) into matrix. */
    public void getDisplayMatrix(Matrix matrix) {
        matrix.set(getDisplayMatrix());
    }

    /**
     * Copies the zoom and pan applied on top of the fitted image into matrix; setDisplayMatrix
     * takes it back. 1.2.4 keeps it in a private field and has no getter for it.
     */
    public void getSuppMatrix(Matrix matrix) {
        try {
            Field field = uk.co.senab.photoview.PhotoViewAttacher.class.getDeclaredField("mSuppMatrix");
            field.setAccessible(true);
            matrix.set((Matrix) field.get(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
