/*
 * Lays out up to four pictures of a post as a grid and binds them to their photos. setPost hands
 * the post's media to prepareLayout, which clears old children, builds SimpleDraweeViews placed by
 * RelativeLayout rules for the gallery type, then sizes every child from mWidth in measureLayout.
 * setPost then loads each picture's low-resolution URI and sets a click that opens the full
 * gallery at that index. Four-picture layouts add a "+N" text overlay on the last cell for photos
 * that do not fit. mWidth must be set through the width constructor or setWidth before setPost,
 * because every size derives from it.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.activities.PostGalleryImageActivity;
import com.prirevia.wisuki.community.models.PhotoMedia;
import com.prirevia.wisuki.community.models.Post;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class PostFeedGallery extends RelativeLayout {

	/**
	 * Shape of the grid: PORTRAIT types put the first or only column of pictures down the left,
	 * LANDSCAPE types put the first picture across the top, and SQUARE types use equal half-width
	 * cells.
	 */
	public enum GalleryType {
		ONE, TWO_PORTRAIT, TWO_LANDSCAPE, TWO_SQUARE,
		THREE_PORTRAIT, THREE_LANDSCAPE, FOUR_SQUARE,
		FOUR_PORTRAIT, FOUR_LANDSCAPE
	};

	/**
	 * Total gallery width in pixels; every cell size is a fraction of it, so 0 yields zero-sized
	 * pictures.
	 */
	private int mWidth = 0;
	/**
	 * Each inner edge of a cell gets this much padding, so two neighbouring pictures sit 2 ×
	 * mMargin apart and outer edges stay flush.
	 */
	private int mMargin = (int)getResources().getDimension(R.dimen.picture_margin);
	/**
	 * Post last passed to setPost; the click listeners read this field when tapped.
	 */
	private Post mPost;

    public PostFeedGallery(Context context) {
        super(context);
    }

	public PostFeedGallery(Context context, int width) {
		super(context);
		mWidth = width;
	}

    public PostFeedGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostFeedGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	public void setWidth(int width) {
		mWidth = width;
	}

	private void prepareLayout(Post.PostMedia pm) {

		// Clearing first lets one instance be reused for another post without piling up children.
		removeAllViews();

		switch(pm.getGalleryType()) {
			case ONE:
				prepareOnePicture();
				break;
			case TWO_LANDSCAPE:
				prepareTwoHorizontal();
				break;
			case TWO_PORTRAIT:
			case TWO_SQUARE:
				prepareTwoVertical();
				break;
			case THREE_PORTRAIT:
				prepareThreeVertical();
				break;
			case THREE_LANDSCAPE:
				prepareThreeHorizontal();
				break;
			case FOUR_SQUARE:
				prepareFourSquare();
				break;
			case FOUR_PORTRAIT:
				prepareFourVertical();
				break;
			case FOUR_LANDSCAPE:
				prepareFourHorizontal();
				break;
			default:
				prepareOnePicture();
				break;
		}
		// Sizing must run after building, because it walks the children just added.
		measureLayout(pm);
	}

	/**
	 * Writes a width and height into each child's existing LayoutParams, chosen by gallery type
	 * and child index; in the uneven three- and four-picture layouts child 0 is the large cell.
	 * The "+N" overlay shares the last picture's params object, so it ends up with the same size.
	 */
	private void measureLayout(Post.PostMedia pm) {

		ArrayList<PhotoMedia> photos = pm.getPhotos();
		RelativeLayout.LayoutParams params;
		int count = getChildCount();

		for (int i=0 ; i<count ; i++) {
			params = (LayoutParams)(getChildAt(i).getLayoutParams());
			switch (pm.getGalleryType()) {
				case ONE:
					// The height is the width divided by the photo's aspect ratio: a width of 1000
					// and a ratio of 1.5 give 1000 × 0.667 = 666 px.
					float ar = 1 / photos.get(0).getAspectRatio();
					params.height = (int)(mWidth * ar);
					params.width = mWidth;
					break;

				// Two pictures side by side, each half wide and full height: 500×1000 for a width
				// of 1000.
				case TWO_PORTRAIT:
					params.height = mWidth;
					params.width = mWidth / 2;
					break;

				case TWO_LANDSCAPE:
					params.height = mWidth / 2;
					params.width = mWidth;
					break;

				case TWO_SQUARE:
					params.height = mWidth / 2;
					params.width = mWidth / 2;
					break;

				case THREE_PORTRAIT:
					// For a width of 1000: the left picture is 500×1000 and the two stacked right
					// ones are 500×500.
					if (i == 0) {
						params.height = mWidth;
						params.width = mWidth / 2;
					}
					else {
						params.height = mWidth / 2;
						params.width = mWidth / 2;
					}
					break;

				case THREE_LANDSCAPE:
					// A 1000×500 top picture sits over two 500×500 pictures.
					if (i == 0) {
						params.height = mWidth / 2;
						params.width = mWidth;
					}
					else {
						params.height = mWidth / 2;
						params.width = mWidth / 2;
					}
					break;

				case FOUR_SQUARE:
					params.height = mWidth / 2;
					params.width = mWidth / 2;
					break;

				case FOUR_PORTRAIT:
					if (i == 0) {
						params.height = mWidth;
						// For a width of 1000: the left picture is 600×1000 and the three on the
						// right are 400×333 each, stacked to 999 px.
						params.width = mWidth * 3 / 5;
					}
					else {
						params.height = mWidth / 3;
						params.width = mWidth * 2 / 5;
					}
					break;

				case FOUR_LANDSCAPE:
					if (i == 0) {
						// For a width of 1000: the top picture is 1000×600 and the three below are
						// 333×400 each, side by side.
						params.height = mWidth * 3 / 5;
						params.width = mWidth;
					}
					else {
						params.height = mWidth * 2 / 5;
						params.width = mWidth / 3;
					}
					break;
			}
		}
	}

	private void prepareOnePicture() {
		// A single picture needs no id or placement rule; it sits at the top left.
		SimpleDraweeView sdv = new SimpleDraweeView(getContext());
		addView(sdv);
		centerCrop(sdv);
	}

	private void prepareTwoVertical() {
		SimpleDraweeView sdv = new SimpleDraweeView(getContext());

		// Ids are set only on views that later rules use as anchors; the last view is never
		// referenced, so it gets none.
		sdv.setId(R.id.postFeedGalleryPicture1);
		addView(sdv);
		// Right padding on the left cell, mirrored by left padding on the right cell, leaves a gap
		// only between them.
		sdv.setPadding(0, 0, mMargin, 0);

		SimpleDraweeView sdv2 = new SimpleDraweeView(getContext());
		addView(sdv2);
		LayoutParams params = (LayoutParams) sdv2.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, sdv.getId());
		sdv2.setPadding(mMargin, 0, 0, 0);

		centerCrop(sdv);
		centerCrop(sdv2);
	}

	private void prepareTwoHorizontal() {
		SimpleDraweeView sdv = new SimpleDraweeView(getContext());
		sdv.setId(R.id.postFeedGalleryPicture1);

		addView(sdv);
		sdv.setPadding(0, 0, 0, mMargin);

		SimpleDraweeView sdv2 = new SimpleDraweeView(getContext());

		addView(sdv2);
		LayoutParams params = (LayoutParams) sdv2.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		sdv2.setPadding(0, mMargin, 0, 0);
		centerCrop(sdv);
		centerCrop(sdv2);
	}

	private void prepareThreeVertical() {
		SimpleDraweeView sdv = new SimpleDraweeView(getContext());
		sdv.setId(R.id.postFeedGalleryPicture1);
		addView(sdv);
		sdv.setPadding(0, 0, mMargin, 0);

		SimpleDraweeView sdv2 = new SimpleDraweeView(getContext());
		sdv2.setId(R.id.postFeedGalleryPicture2);
		addView(sdv2);
		LayoutParams params = (LayoutParams) sdv2.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, sdv.getId());
		// ALIGN_PARENT_TOP pins the first right-hand cell to the top; the next one is placed BELOW
		// it.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sdv2.setPadding(mMargin, 0, 0, mMargin);

		SimpleDraweeView sdv3 = new SimpleDraweeView(getContext());
		addView(sdv3);
		params = (LayoutParams) sdv3.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, sdv.getId());
		params.addRule(RelativeLayout.BELOW, sdv2.getId());
		sdv3.setPadding(mMargin, mMargin, 0, 0);
		centerCrop(sdv);
		centerCrop(sdv2);
		centerCrop(sdv3);
	}

	private void prepareFourVertical() {
		SimpleDraweeView sdv = new SimpleDraweeView(getContext());
		sdv.setId(R.id.postFeedGalleryPicture1);
		addView(sdv);
		sdv.setPadding(0, 0, mMargin, 0);

		SimpleDraweeView sdv2 = new SimpleDraweeView(getContext());
		sdv2.setId(R.id.postFeedGalleryPicture2);
		addView(sdv2);
		LayoutParams params = (LayoutParams) sdv2.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, sdv.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		sdv2.setPadding(mMargin, 0, 0, mMargin);

		SimpleDraweeView sdv3 = new SimpleDraweeView(getContext());
		sdv3.setId(R.id.postFeedGalleryPicture3);
		addView(sdv3);
		params = (LayoutParams) sdv3.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, sdv.getId());
		params.addRule(RelativeLayout.BELOW, sdv2.getId());
		// The middle right cell is padded top and bottom, because it has neighbours on both sides.
		sdv3.setPadding(mMargin, mMargin, 0, mMargin);

		SimpleDraweeView sdv4 = new SimpleDraweeView(getContext());
		addView(sdv4);
		params = (LayoutParams) sdv4.getLayoutParams();
		params.addRule(RelativeLayout.RIGHT_OF, sdv.getId());
		params.addRule(RelativeLayout.BELOW, sdv3.getId());
		sdv4.setPadding(mMargin, mMargin, 0, 0);
		// The overlay gets sdv4's own params object, so it takes the same spot and size as the
		// fourth picture.
		addSeeMoreTextView(params);
		centerCrop(sdv);
		centerCrop(sdv2);
		centerCrop(sdv3);
		centerCrop(sdv4);
	}

	private void prepareFourSquare() {

		SimpleDraweeView sdv = new SimpleDraweeView(getContext());
		sdv.setId(R.id.postFeedGalleryPicture1);
		addView(sdv);
		LayoutParams params = (LayoutParams) sdv.getLayoutParams();
		// Each corner cell is pinned to parent edges or placed below the first cell, which forms a
		// 2×2 grid of half-width squares.
		params.addRule(ALIGN_PARENT_LEFT);
		params.addRule(ALIGN_PARENT_TOP);
		sdv.setPadding(0, 0, mMargin, mMargin);

		SimpleDraweeView sdv2 = new SimpleDraweeView(getContext());
		sdv2.setId(R.id.postFeedGalleryPicture2);
		addView(sdv2);
		params = (LayoutParams) sdv2.getLayoutParams();
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(ALIGN_PARENT_TOP);
		sdv2.setPadding(mMargin, 0, 0, mMargin);

		SimpleDraweeView sdv3 = new SimpleDraweeView(getContext());
		sdv3.setId(R.id.postFeedGalleryPicture3);
		addView(sdv3);
		params = (LayoutParams) sdv3.getLayoutParams();
		params.addRule(ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		sdv3.setPadding(0, mMargin, mMargin, 0);

		SimpleDraweeView sdv4 = new SimpleDraweeView(getContext());
		addView(sdv4);
		params = (LayoutParams) sdv4.getLayoutParams();
		params.addRule(ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		sdv4.setPadding(mMargin, mMargin, 0, 0);
		addSeeMoreTextView(params);
		centerCrop(sdv);
		centerCrop(sdv2);
		centerCrop(sdv3);
		centerCrop(sdv4);
	}

	private void prepareThreeHorizontal() {
		SimpleDraweeView sdv = new SimpleDraweeView(getContext());
		sdv.setId(R.id.postFeedGalleryPicture1);
		addView(sdv);
		sdv.setPadding(0, 0, 0, mMargin);

		SimpleDraweeView sdv2 = new SimpleDraweeView(getContext());
		sdv2.setId(R.id.postFeedGalleryPicture2);
		addView(sdv2);
		LayoutParams params = (LayoutParams) sdv2.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		sdv2.setPadding(0, mMargin, mMargin, 0);

		SimpleDraweeView sdv3 = new SimpleDraweeView(getContext());
		addView(sdv3);
		params = (LayoutParams) sdv3.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		params.addRule(RelativeLayout.RIGHT_OF, sdv2.getId());
		sdv3.setPadding(mMargin, mMargin, 0, 0);
		centerCrop(sdv);
		centerCrop(sdv2);
		centerCrop(sdv3);
	}

	private void prepareFourHorizontal() {
		SimpleDraweeView sdv = new SimpleDraweeView(getContext());
		sdv.setId(R.id.postFeedGalleryPicture1);
		addView(sdv);
		sdv.setPadding(0, 0, 0, mMargin);

		SimpleDraweeView sdv2 = new SimpleDraweeView(getContext());
		sdv2.setId(R.id.postFeedGalleryPicture2);
		addView(sdv2);
		LayoutParams params = (LayoutParams) sdv2.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		sdv2.setPadding(0, mMargin, mMargin, 0);

		SimpleDraweeView sdv3 = new SimpleDraweeView(getContext());
		sdv3.setId(R.id.postFeedGalleryPicture3);
		addView(sdv3);
		params = (LayoutParams) sdv3.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		params.addRule(RelativeLayout.RIGHT_OF, sdv2.getId());
		// The middle bottom cell is padded on both sides, because it has neighbours to the left
		// and right.
		sdv3.setPadding(mMargin, mMargin, mMargin, 0);

		SimpleDraweeView sdv4 = new SimpleDraweeView(getContext());
		addView(sdv4);
		params = (LayoutParams) sdv4.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, sdv.getId());
		params.addRule(RelativeLayout.RIGHT_OF, sdv3.getId());
		sdv4.setPadding(mMargin, mMargin, 0, 0);
		addSeeMoreTextView(params);
		centerCrop(sdv);
		centerCrop(sdv2);
		centerCrop(sdv3);
		centerCrop(sdv4);
	}

	/**
	 * Expects the width to be set already, and throws RuntimeException when the media holds fewer
	 * photos than the layout has picture cells.
	 */
	public void setPost(final Post post) {

		mPost = post;

		Post.PostMedia pm = post.getPostMedia();
		prepareLayout(pm);
		final int childs = getChildCount();
		int count = childs;
		SimpleDraweeView view;
		// Four-picture layouts end with the "+N" text view
		switch(pm.getGalleryType()) {
			case FOUR_SQUARE:
			case FOUR_PORTRAIT:
			case FOUR_LANDSCAPE:
				// The last child is the overlay TextView, not a picture, so it is left out of the
				// cells to fill.
				count--;
				break;
			default:
				break;
		}
		final ArrayList<PhotoMedia> photos = pm.getPhotos();
		int count2 = photos.size();
		// Example: a FOUR_SQUARE gallery has 4 cells, so 3 photos throw, while 7 photos fill 4
		// cells and leave 3 for the overlay.
		if (count2 < count) {
			throw new RuntimeException("Only " + count2 + " images found in a " +
					pm.getGalleryType().toString() + " gallery.");
		}

		for (int i=0 ; i<count ; i++) {
			view = (SimpleDraweeView)(getChildAt(i));
			// The anonymous listener needs a final copy of the index; it is sent as the
			// selected_picture extra.
			final int finalI = i;
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The post goes through SharedMemoryManager rather than the intent; the
					// activity receives only the picture index.
					SharedMemoryManager.getInstance(getContext()).setSelectedPost(mPost);
					Intent intent = new Intent(getContext(), PostGalleryImageActivity.class);
					intent.putExtra("selected_picture" , finalI);
					getContext().startActivity(intent);
				}
			});
			// Each cell loads the low-resolution URI of the photo at its own index.
			if (photos.size() > 1)
				view.setImageURI(photos.get(i).getLowResUri());
			else
				view.setImageURI(photos.get(i).getLowResUri());
		}

		// "+N" text view for the remaining photos
		if (count2 > count) {
			// Example: 7 photos in a four-picture layout show "+3". In layouts without an overlay
			// the child at this index is null or not a TextView, so nothing changes.
			View moreView = getChildAt(count);
			if (moreView instanceof TextView) {
				moreView.setVisibility(View.VISIBLE);
				((TextView) moreView).setText("+" + (count2 - count));
			}
		}
		else {
			// With exactly as many photos as cells, the overlay is hidden but keeps its place.
			View moreView = getChildAt(count);
			if (moreView instanceof TextView) {
				moreView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void centerCrop(SimpleDraweeView sdv) {
		GenericDraweeHierarchy hierarchy = sdv.getHierarchy();
		// CENTER_CROP fills the whole cell and crops the overflow; the placeholder colour shows
		// until the image loads.
		hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
		hierarchy.setPlaceholderImage(R.color.imageBackground);
	}

	private void addSeeMoreTextView(LayoutParams params) {
		TextView seeMoreTextView = new TextView(getContext());
		seeMoreTextView.setPadding(mMargin, mMargin, mMargin, mMargin);
		seeMoreTextView.setLayoutParams(params);
		// It is added after the fourth picture, so it is drawn on top of it with the mask colour
		// as background.
		addView(seeMoreTextView);
		seeMoreTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.seeMoreTextColor));
		seeMoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.more_pics));
		seeMoreTextView.setPadding(mMargin, mMargin, mMargin, mMargin);
		seeMoreTextView.setBackgroundColor(ContextCompat.getColor(getContext(),
											R.color.seeMoreMask));
		seeMoreTextView.setGravity(Gravity.CENTER);
	}
}
