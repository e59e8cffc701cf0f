/*
 * Shows a row of video thumbnails, one cell for each thumbnail that VideoUtil counts for the
 * media. Cells are sized so that visibleThumbs of them fill the list width. During the first pass
 * of binds, each cell slides in from the right. Each cell loads its image from a file named after
 * the media and its position. If the file is missing, the image is filled in when VideoUtil
 * reports that thumbnail ready.
 */
package com.prirevia.wisuki.community.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.util.VideoUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

public class VideoThumbnailAdapter
        extends RecyclerView.Adapter<VideoThumbnailAdapter.VideoThumbnailViewHolder> {

    private MediaMetadata mMediaMetadata;
    private int mVisibleThumbs;
    private String mThumbnailName;
    /**
     * Set once the last position has been animated; later binds, including rebinds while scrolling
     * back, skip the animation.
     */
    private boolean mEntranceAnimationFinished;

    private static final int ANIMATED_ITEMS_COUNT = 2;
    private int mLastAnimatedPosition = 0;
    private int mListWidth;
    private int mThumbnailWidth;

    public VideoThumbnailAdapter(MediaMetadata mediaMetadata, int visibleThumbs, int listWidth) {
        mMediaMetadata = mediaMetadata;
        // Integer division: 1000 px over 3 thumbs gives 333 px each. visibleThumbs must not be 0,
        // since dividing by it would throw ArithmeticException.
        mThumbnailWidth = listWidth / visibleThumbs;
        mVisibleThumbs = visibleThumbs;
        mThumbnailName = VideoUtil.getThumbnailBaseName(mediaMetadata);
        mListWidth = listWidth;
        mEntranceAnimationFinished = false;
    }

    @Override
    public VideoThumbnailAdapter.VideoThumbnailViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        VideoThumbnailViewHolder holder;
        View v;

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_thumbnail_item,
                    parent, false);
        holder = new VideoThumbnailViewHolder(v, mThumbnailWidth);

        return holder;
    }

    private void runEnterAnimation(View view, int position) {
        if (mEntranceAnimationFinished) {
            return;
        }

        mLastAnimatedPosition = position;
        //When we animate the last item of the grid so no need for another animation
        mEntranceAnimationFinished = (position == getItemCount() - 1);

        // Each cell starts one full list width to the right and eases to 0 over 700 ms. Only cells
        // below visibleThumbs are staggered: with 4 visible, position 3 waits 300 ms and position
        // 6 starts at once.
        view.setTranslationX(mListWidth);
        int animationDelay = 0;
        if (position < mVisibleThumbs) {
            animationDelay = position * 100;
        }

        view.animate()
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator(3.f))
                .setDuration(700)
                .setStartDelay(animationDelay)
                .start();
    }

    @Override
    public void onBindViewHolder(VideoThumbnailAdapter.VideoThumbnailViewHolder holder,
            int position) {
        runEnterAnimation(holder.itemView, position);
        // Example: base name "clip" and position 2 give "clip_2", which VideoUtil turns into a
        // full path.
        String thumbFileName = mThumbnailName + "_" + position;
        holder.thumbnailFile = new File(VideoUtil.getPathToFile(thumbFileName));
        if (holder.thumbnailFile.exists()) {
            holder.videoThumb.setImageURI(
                    Uri.parse("file://" + holder.thumbnailFile.getAbsolutePath()));
        } else {
            // The listener reads holder.thumbnailFile when it fires, not when it is added, so a
            // holder rebound to another position ignores the thumbnail for its old one.
            VideoUtil.getInstance(holder.itemView.getContext())
                    .addThumbnailListener(holder.thumbnailFile.getAbsolutePath(),
                            new VideoUtil.VideoThumbnailListener() {
                                @Override
                                public void onThumbnailReady(String thumbname) {
                                    String pathToFile = holder.thumbnailFile.getAbsolutePath();
                                    if (thumbname.equals(pathToFile)) {
                                        holder.videoThumb.setImageURI(Uri.parse(
                                                "file://" + holder.thumbnailFile.getAbsolutePath()));
                                    }
                                }
                            });
        }
    }

    @Override
    public int getItemCount() {
        return VideoUtil.getTotalThumbnails(mMediaMetadata);
    }

    public class VideoThumbnailViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.videoThumbSDV)
        SimpleDraweeView videoThumb;
        File thumbnailFile;

        /**
         * Applies the adapter's cell width to the thumbnail view; requestLayout makes the new
         * width take effect.
         */
        public VideoThumbnailViewHolder(View itemView, int thumbnailWidth) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            videoThumb.getLayoutParams().width = thumbnailWidth;
            videoThumb.requestLayout();
        }
    }
}
