/*
 * Shows media files on the device as a grid of square thumbnails and keeps the list of items
 * chosen for a post. The constructor sizes tiles from the given width and preselects the first
 * item. onBindViewHolder loads each thumbnail through Fresco at tile size and shows the selection
 * marker and, for videos, the duration. The tile click listener applies the selection rules to
 * mSelectedMedia and reports each addition and removal to GalleryFragment through loadMedia and
 * removeMedia.
 */
package com.prirevia.wisuki.community.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.fragments.GalleryFragment;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ImageViewHolder> {

    private ArrayList<MediaMetadata> mMediaMetadata;
    /**
     * Chosen items in tap order; the click rules read element 0 to tell whether a video is
     * selected.
     */
    private ArrayList<MediaMetadata> mSelectedMedia;
    private int mImageWidth;
    private GalleryFragment galleryFragment;

    public MediaAdapter(ArrayList<MediaMetadata> mediaMetadata, GalleryFragment galleryFragment, int columns,
                        int width){

        // Integer division: 1080 px over 3 columns gives 360; over 7 columns it gives 154, leaving
        // 2 px unused. Zero columns throws ArithmeticException.
        mImageWidth = width / columns;
        mMediaMetadata = mediaMetadata;
        this.galleryFragment = galleryFragment;
        mSelectedMedia = new ArrayList<>();
        // Preselecting the first item keeps the selection non-empty, which the click handler
        // relies on when it reads element 0.
        if(mMediaMetadata.size() > 0){
            mSelectedMedia.add(mMediaMetadata.get(0));
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.imageSDV) SimpleDraweeView mImageSimpleDraweeView;
        @BindView(R.id.selectedV) View mSelectedView;
        @BindView(R.id.durationTV) TextView durationTextView;

        public ImageViewHolder(View itemView, int imageWidth) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            mSelectedView.setVisibility(View.INVISIBLE);
            // The image and the marker overlay get the same side, so the marker covers the whole
            // tile.
            mImageSimpleDraweeView.getLayoutParams().width = imageWidth;
            mImageSimpleDraweeView.getLayoutParams().height = imageWidth;
            mSelectedView.getLayoutParams().width = imageWidth;
            mSelectedView.getLayoutParams().height = imageWidth;
            mSelectedView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View imageItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_image_item, parent, false);
        return new ImageViewHolder(imageItemView, mImageWidth);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, int position) {
        final MediaMetadata metadata = mMediaMetadata.get(position);
        Uri uri = Uri.parse("file://" + metadata.getPath());
        // Holders are reused, so the duration is hidden again for photos. INVISIBLE keeps its
        // space in the layout.
        if(!metadata.isVideo()){
            holder.durationTextView.setVisibility(View.INVISIBLE);
        }else{
            holder.durationTextView.setVisibility(View.VISIBLE);
            holder.durationTextView.setText(metadata.getDurationString());
        }
        // The image is decoded at tile size rather than full size, and auto-rotate applies the
        // photo's stored orientation.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(mImageWidth, mImageWidth))
                .setAutoRotateEnabled(true)
                .build();
        // Passing the view's current controller lets Fresco reuse it when this holder is recycled.
        PipelineDraweeController controller = (PipelineDraweeController)Fresco.newDraweeControllerBuilder()
                .setOldController(holder.mImageSimpleDraweeView.getController())
                .setImageRequest(request)
                .build();
        holder.mImageSimpleDraweeView.setController(controller);
        if(mSelectedMedia != null){
            if(mSelectedMedia.contains(metadata)){
                holder.mSelectedView.setVisibility(View.VISIBLE);
            }else{
                holder.mSelectedView.setVisibility(View.INVISIBLE);
            }
        }
        holder.mImageSimpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because the row may have moved since this bind.
                int pos = holder.getAdapterPosition();
                MediaMetadata metadata = mMediaMetadata.get(pos);
                // Videos are chosen alone. With [photo A], tapping video V clears the list and
                // then adds V, giving [V]. With [V], tapping a photo gives [photo]. Tapping V when
                // it is the only item skips the clear. The redraw removes the markers from cleared
                // tiles.
                if((metadata.isVideo() || mSelectedMedia.get(0).isVideo())
                        && !(mSelectedMedia.size() == 1 && mSelectedMedia.contains(metadata))){
                    mSelectedMedia.clear();
                    MediaAdapter.this.notifyDataSetChanged();
                }
                if(mSelectedMedia.contains(metadata)){
                    // The last remaining selection can't be deselected, so the tap is ignored.
                    if(mSelectedMedia.size() > 1) {
                        holder.mSelectedView.setVisibility(View.INVISIBLE);
                        galleryFragment.removeMedia(metadata);
                        mSelectedMedia.remove(metadata);
                    }
                }else{
                    // Taps beyond GalleryFragment.MAX_PICTURES selections are ignored.
                    if(mSelectedMedia.size() < GalleryFragment.MAX_PICTURES) {
                        holder.mSelectedView.setVisibility(View.VISIBLE);
                        mSelectedMedia.add(metadata);
                        galleryFragment.loadMedia(mMediaMetadata.get(pos));
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMediaMetadata.size();
    }
}
