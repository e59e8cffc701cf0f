/*
 * Shows one photo, taken from the "media" argument, as a zoomable image. newInstance stores the
 * PhotoMedia in the arguments, and onCreateView binds the view and reads it back. On every resume,
 * the fragment asks the Fresco pipeline for the high-resolution image. If that image is not yet in
 * the bitmap memory cache but the low-resolution one is, it shows the low-resolution one first.
 * Each bitmap that arrives is set on the ImageView, and a PhotoViewAttacher is then created or
 * refreshed. Only the high-resolution result reports scale changes to a PostGalleryImageActivity
 * host.
 */
package com.prirevia.wisuki.community.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import butterknife.BindView
import butterknife.ButterKnife
import com.prirevia.wisuki.R
import com.prirevia.wisuki.community.activities.PostGalleryImageActivity
import com.prirevia.wisuki.community.models.PhotoMedia
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipeline
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequest
import com.github.chrisbanes.photoview.PhotoViewAttacher

class PostImage : Fragment() {
    /**
     * ButterKnife writes this field directly, so it must be a plain JVM field rather than a Kotlin
     * property with accessors.
     */
    @JvmField
    @BindView(R.id.postIV)
    var postImageView: ImageView? = null

    private var imagePipeline: ImagePipeline? = null
    private var photoViewAttacher: PhotoViewAttacher? = null

    /**
     * loadImage dereferences this with !!, so the fragment must be built with a non-null media
     * argument.
     */
    private var photo: PhotoMedia? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_post_image, container, false)
        ButterKnife.bind(this, root)
        photo = requireArguments().getParcelable("media")
        imagePipeline = Fresco.getImagePipeline()
        // A new view has just been inflated, so the old attacher is dropped and attachPhotoView
        // then builds one for the new ImageView instead of updating one bound to the previous
        // view.
        photoViewAttacher = null
        return root
    }

    override fun onResume() {
        super.onResume()
        // The load runs again on every resume; a repeat visit usually finds the images in Fresco's
        // memory cache.
        loadImage()
    }

    private fun loadImage() {
        getImageFromPipeline(photo!!.highResolutionUri, photo!!.lowResUri)
    }

    /**
     * The first bitmap creates the attacher; later bitmaps, such as the high-resolution image
     * replacing the low-resolution one, call update so the zoom matrix fits the new drawable.
     */
    private fun attachPhotoView() {
        val attacher = photoViewAttacher
        if (attacher != null) attacher.update() else photoViewAttacher = PhotoViewAttacher(postImageView)
    }

    private fun getImageFromPipeline(uri: Uri?, uriLowRes: Uri) {
        if (imagePipeline != null) {
            // The low-resolution preview is only used when the full image is not already cached
            // and the preview is; otherwise the fetch below shows the image directly.
            if (!imagePipeline!!.isInBitmapMemoryCache(uri)) {

                // Show the cached low resolution image while the full one loads
                if (imagePipeline != null) {
                    if (imagePipeline!!.isInBitmapMemoryCache(uriLowRes)) {
                        val request = ImageRequest.fromUri(uriLowRes)
                        // The fragment is passed as the caller context for this request.
                        var source = imagePipeline?.fetchDecodedImage(request, this)

                        source?.subscribe(object : BaseBitmapDataSubscriber() {
                            override fun onNewResultImpl(bitmap: Bitmap?) {
                                postImageView?.setImageBitmap(bitmap)
                                postImageView?.scaleType = ImageView.ScaleType.MATRIX
                                attachPhotoView()
                                photoViewAttacher?.maximumScale = 10f
                            }

                            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {}
                        }, UiThreadImmediateExecutorService.getInstance())
                    }
                }
            }
        }
        val request = ImageRequest.fromUri(uri)
        var source = imagePipeline?.fetchDecodedImage(request, this)

        // This fetch runs whether or not a preview was shown, and results are delivered on the UI
        // thread so the view can be touched directly.
        source?.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                postImageView?.setImageBitmap(bitmap)
                postImageView?.scaleType = ImageView.ScaleType.MATRIX
                attachPhotoView()
                // Each zoom change forwards the current and minimum scale to the host, with 0 if
                // the attacher is gone; other hosts get nothing.
                photoViewAttacher?.setOnScaleChangeListener { scaleFactor, focusX, focusY ->
                    if (activity is PostGalleryImageActivity)
                        (activity as PostGalleryImageActivity).onScaleChangeListener(photoViewAttacher?.scale ?: 0F, photoViewAttacher?.minimumScale ?: 0F)
                }
                // The maximum zoom is set again after each attach because a newly created attacher
                // starts with its default limit.
                photoViewAttacher?.maximumScale = 10f
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {}
        }, UiThreadImmediateExecutorService.getInstance())
    }

    companion object {

        @JvmStatic
        fun newInstance(photoMedia: PhotoMedia?): PostImage {
            // The argument key must match the "media" key read in onCreateView.
            val args = Bundle()
            args.putParcelable("media", photoMedia)
            val fragment = PostImage()
            fragment.arguments = args
            return fragment
        }
    }
}
