/*
 * Builds a feed-style preview of a post's pictures: a RelativeLayout that arranges up to four
 * cropped thumbnails in a grid chosen from how many pictures there are and their shape, and shows
 * a "+N" overlay when there are more. PreviewImage holds one picture's thumbnail, aspect ratio,
 * orientation class and generated upload ids. PreviewGallery collects these and recomputes its
 * GalleryType on each add. setPreviewGallery then rebuilds the child views for that type, sizes
 * them from mWidth and hands the bitmaps out in list order. The width must be set, and at least
 * one image added, before setPreviewGallery runs.
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.models.MediaMetadata;
import com.prirevia.wisuki.community.models.PhotoMedia;
import com.prirevia.wisuki.community.util.ImageUtils;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.UUID;

public class PreviewPostGallery extends RelativeLayout {

    /**
     * Total width in pixels that every cell size is derived from; it stays 0 unless the width
     * constructor or setWidth is used, and then every computed cell size is 0.
     */
    private int mWidth = 0;
    /**
     * Gap in pixels applied as padding on each side of a picture that touches another picture, so
     * two neighbours end up 2 * mMargin apart; the dimension is truncated to int.
     */
    private int mMargin;

    /**
     * One picture in the preview; equality and hashing depend only on imageId, so two instances
     * with the same id count as the same picture in list lookups.
     */
    public static class PreviewImage {

        public String imageToUploadPath;
        public String thumbToUploadPath;
        public String originalImagePath; //Path of original image
        public String amazonId; //Id in Amazon to retrieve image
        public String amazonIdThumbnail;//Id in Amazon to retrieve thumbnail
        public int imageId; //Id of image associated with MediaMetadata object
        public PhotoMedia.PictureOrientation orientation; //Orientation of image that determins how it is drawn in the preview
        public Bitmap imagePreview; //Thumbnail to show
        public Matrix displayMatrix = new Matrix(); //Display matrix (zoom and move)
        public Matrix drawMatrix = new Matrix(); //Draw matrix
        public float aspectRatio;  //Width of processed image / height of processed image
        public MediaMetadata mediaMetadata; //Associated MediaMetadata object

        /**
         * Leaves every other field at its default: no bitmap, aspectRatio 0, orientation null and
         * no ids, so such an image cannot drive calculateGalleryType.
         */
        public PreviewImage(int imageId) {
            this.imageId = imageId;
        }

        /**
         * Takes the thumbnail through ImageUtils.getCroppedBitmap and derives size class, upload
         * ids and matrices from the attacher's current state.
         */
        public PreviewImage(MediaMetadata previewMetaData, Bitmap thumbnail, PhotoViewAttacher attacher) {
            mediaMetadata = previewMetaData;
            this.originalImagePath = previewMetaData.getPath();
            this.imagePreview = ImageUtils.getCroppedBitmap(thumbnail);

            // Measured on the cropped bitmap, not on the thumbnail passed in; the float casts
            // avoid integer division, e.g. 1200x900 gives 1.333.
            aspectRatio = ((float) imagePreview.getWidth()) / ((float) imagePreview.getHeight());

            // Fills the two matrices created with the object from the attacher's display and
            // supplementary matrices at construction time.
            attacher.getDisplayMatrix(displayMatrix);
            attacher.getSuppMatrix(drawMatrix);

            // A fresh random UUID per instance, so the same picture wrapped twice gets two
            // different upload ids; the thumbnail id is always that UUID plus "_thumbnail".
            this.amazonId = UUID.randomUUID().toString();
            this.amazonIdThumbnail = amazonId + "_thumbnail";
            this.imageId = previewMetaData.getId();

            // Must run after aspectRatio is set, since the orientation is derived from it.
            calculateOrientation();
        }

        /**
         * Used when there is no bitmap: the picture is treated as a 1:1 square and imagePreview
         * stays null, so its cell shows no image.
         */
        public PreviewImage(int imageId, String savedImagePath) {
            this.imageId = imageId;
            this.originalImagePath = savedImagePath;
            aspectRatio = 1f;
            orientation = PhotoMedia.PictureOrientation.SQUARE;
            this.amazonId = UUID.randomUUID().toString();
            this.amazonIdThumbnail = amazonId + "_thumbnail";
        }

        /**
         * Like the metadata constructor but without a MediaMetadata or attacher, so mediaMetadata
         * stays null and both matrices stay identity.
         */
        public PreviewImage(int imageId, String savedImagePath, Bitmap thumbnail) {
            this.originalImagePath = savedImagePath;
            this.imagePreview = ImageUtils.getCroppedBitmap(thumbnail);

            aspectRatio = ((float) imagePreview.getWidth()) / ((float) imagePreview.getHeight());

            this.amazonId = UUID.randomUUID().toString();
            this.amazonIdThumbnail = amazonId + "_thumbnail";
            this.imageId = imageId;

            calculateOrientation();
        }


        @Override
        public boolean equals(Object o) {
            return o instanceof PreviewImage && ((PreviewImage) o).imageId == this.imageId;
        }

        @Override
        public int hashCode() {
            return imageId;
        }

        /**
         * Buckets the ratio with a 10% tolerance around 1: below 0.9 is PORTRAIT, 0.9 to 1.1
         * inclusive is SQUARE, above 1.1 is LANDSCAPE; e.g. 0.75 gives PORTRAIT and 1.333 gives
         * LANDSCAPE. A NaN ratio matches no branch and leaves orientation unchanged.
         */
        private void calculateOrientation() {
            if (aspectRatio < 0.9f) {
                orientation = PhotoMedia.PictureOrientation.PORTRAIT;
            }
            if (aspectRatio >= 0.9f && aspectRatio <= 1.1f) {
                orientation = PhotoMedia.PictureOrientation.SQUARE;
            }
            if (aspectRatio > 1.1f) {
                orientation = PhotoMedia.PictureOrientation.LANDSCAPE;
            }
        }


    }

    /**
     * Ordered list of preview images plus the layout type derived from it; list order decides
     * which cell each picture lands in.
     */
    public static class PreviewGallery {

        private ArrayList<PreviewImage> previewImages = new ArrayList<>();
        PostFeedGallery.GalleryType galleryType;

        public int size() {
            return previewImages.size();
        }

        public ArrayList<PreviewImage> getPhotos() {
            return previewImages;
        }

        public void clear() {
            previewImages.clear();
        }

        /**
         * Recomputes the type after every add, so with 5 or more images it settles on a four-cell
         * type.
         */
        public void addImage(PreviewImage previewImage) {
            previewImages.add(previewImage);
            calculateGalleryType();
        }

        /**
         * True when at least one image is held; calculateGalleryType and the view code both read
         * element 0 and need this.
         */
        public boolean isValid() {
            return previewImages.size() > 0;
        }

        /**
         * Matches by imageId through equals, so it finds the first image with the same id even if
         * it is a different instance.
         */
        public int indexOf(PreviewImage image) {
            return previewImages.indexOf(image);
        }

        /**
         * galleryType is recomputed only by addImage or an explicit calculateGalleryType call, so
         * after remove or clear it still reflects the earlier count until one of those runs.
         */
        public PreviewImage remove(int index) {
            return previewImages.remove(index);
        }

        public PreviewImage get(int index) {
            return previewImages.get(index);
        }

        public PostFeedGallery.GalleryType getGalleryType() {
            return galleryType;
        }

        /**
         * Chooses a type from the count and mostly from the first image's orientation. Needs a
         * non-empty list, since get(0) runs first, and a non-null orientation whenever the inner
         * switches run, because switching on a null enum throws.
         */
        public void calculateGalleryType() {
            PhotoMedia.PictureOrientation o = previewImages.get(0).orientation;
            switch (previewImages.size()) {
                case 1:
                    galleryType = PostFeedGallery.GalleryType.ONE;
                    break;
                case 2:
                    // Two images keep an orientation-specific type only when both match, e.g.
                    // ratios 0.75 and 0.8 give TWO_PORTRAIT; a portrait paired with a landscape
                    // falls back to TWO_SQUARE.
                    boolean same2 = previewImages.get(1).orientation == o;
                    if (same2)
                        switch (o) {
                            case PORTRAIT:
                                galleryType = PostFeedGallery.GalleryType.TWO_PORTRAIT;
                                break;
                            case LANDSCAPE:
                                galleryType = PostFeedGallery.GalleryType.TWO_LANDSCAPE;
                                break;
                            default:
                            case SQUARE:
                                galleryType = PostFeedGallery.GalleryType.TWO_SQUARE;
                                break;
                        }
                    else {
                        galleryType = PostFeedGallery.GalleryType.TWO_SQUARE;
                    }
                    break;
                case 3:
                    // With three images only the first one's orientation counts: LANDSCAPE puts it
                    // on top, anything else, including SQUARE, uses the tall left layout.
                    switch (o) {
                        case LANDSCAPE:
                            galleryType = PostFeedGallery.GalleryType.THREE_LANDSCAPE;
                            break;
                        case PORTRAIT:
                        default:
                            galleryType = PostFeedGallery.GalleryType.THREE_PORTRAIT;
                            break;
                    }
                    break;
                // Five or more images also land here and share the four-cell types; the extra
                // pictures are shown only as the "+N" count.
                case 4:
                default:
                    switch (o) {
                        case PORTRAIT:
                            galleryType = PostFeedGallery.GalleryType.FOUR_PORTRAIT;
                            break;
                        case LANDSCAPE:
                            galleryType = PostFeedGallery.GalleryType.FOUR_LANDSCAPE;
                            break;
                        default:
                        case SQUARE:
                            galleryType = PostFeedGallery.GalleryType.FOUR_SQUARE;
                            break;
                    }
                    break;
            }
        }

    }

    /**
     * Every constructor loads the margin; only the width constructor also sets mWidth.
     */
    public PreviewPostGallery(Context context) {
        super(context);
        mMargin = (int) getResources().getDimension(R.dimen.picture_margin);
    }

    public PreviewPostGallery(Context context, int width) {
        super(context);
        mWidth = width;
        mMargin = (int) getResources().getDimension(R.dimen.picture_margin);
    }


    public PreviewPostGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMargin = (int) getResources().getDimension(R.dimen.picture_margin);
    }

    public PreviewPostGallery(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMargin = (int) getResources().getDimension(R.dimen.picture_margin);
    }

    /**
     * Takes effect on the next setPreviewGallery call, since sizes are computed only while the
     * layout is being rebuilt.
     */
    public void setWidth(int width) {
        mWidth = width;
    }


    /**
     * Rebuilds the children from scratch for the gallery's type and then sizes them; a null type
     * throws at the switch, which happens when no image was ever added.
     */
    private void prepareLayout(PreviewGallery gallery) {
        // Clears views from a previous gallery so repeated calls replace the cells instead of
        // stacking them.
        removeAllViews();
        switch (gallery.getGalleryType()) {
            case ONE:
                prepareOnePicture();
                break;
            // Both use the side-by-side arrangement; they differ only in the cell heights that
            // measureLayout assigns.
            case TWO_SQUARE:
            case TWO_PORTRAIT:
                prepareTwoVertical();
                break;
            case TWO_LANDSCAPE:
                prepareTwoHorizontal();
                break;
            case THREE_PORTRAIT:
                prepareThreeVertical();
                break;
            case THREE_LANDSCAPE:
                prepareThreeHorizontal();
                break;
            case FOUR_LANDSCAPE:
                prepareFourHorizontal();
                break;
            case FOUR_PORTRAIT:
                prepareFourVertical();
                break;
            case FOUR_SQUARE:
                prepareFourSquare();
                break;
            default:
                prepareOnePicture();
                break;

        }

        // Must follow the prepare step, because it sizes the children that step has just added.
        measureLayout(gallery);
    }

    /**
     * Writes width and height into each child's existing LayoutParams by index, relying on the add
     * order of the prepare methods; the see-more text view shares the fourth picture's params and
     * so gets the same size. Types not listed keep the params they were created with.
     */
    private void measureLayout(PreviewGallery gallery) {
        ArrayList<PreviewImage> photos = gallery.getPhotos();
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            RelativeLayout.LayoutParams imageLayout = (LayoutParams) getChildAt(i).getLayoutParams();

            switch (gallery.getGalleryType()) {
                case ONE:
                    // Height follows the first picture's shape: with mWidth 1000 and aspectRatio
                    // 1.6, scale is 0.625 and the height is 625.
                    PreviewImage photo1 = photos.get(0);
                    float scale = 1 / photo1.aspectRatio;
                    imageLayout.height = (int) (mWidth * scale);
                    imageLayout.width = mWidth;
                    break;

                case TWO_SQUARE:
                    imageLayout.height = mWidth / 2;
                    imageLayout.width = mWidth / 2;
                    break;

                case TWO_PORTRAIT:
                    imageLayout.height = mWidth;
                    imageLayout.width = mWidth / 2;
                    break;

                case TWO_LANDSCAPE:
                    imageLayout.height = mWidth / 2;
                    imageLayout.width = mWidth;
                    break;

                case THREE_PORTRAIT:
                    if (i == 0) {
                        imageLayout.height = mWidth;
                        imageLayout.width = mWidth / 2;
                    } else {
                        imageLayout.height = mWidth / 2;
                        imageLayout.width = mWidth / 2;
                    }

                    break;
                case THREE_LANDSCAPE:
                    if (i == 0) {
                        imageLayout.height = mWidth / 2;
                        imageLayout.width = mWidth;
                    } else {
                        imageLayout.height = mWidth / 2;
                        imageLayout.width = mWidth / 2;
                    }

                    break;

                case FOUR_LANDSCAPE:
                    if (i == 0) {
                        //Height is 3/5 of the width
                        imageLayout.height = mWidth * 3 / 5;
                        imageLayout.width = mWidth;
                    } else {
                        // The three lower cells split the width by integer division: with mWidth
                        // 1000 each is 333 wide and 400 high, leaving 1 pixel unused.
                        imageLayout.height = mWidth * 2 / 5;
                        imageLayout.width = mWidth / 3;
                    }
                    break;

                // Mirror of the landscape case with axes swapped: with mWidth 1000 the left cell
                // is 600x1000 and the three right cells are 400x333 each.
                case FOUR_PORTRAIT:
                    if (i == 0) {
                        imageLayout.width = mWidth * 3 / 5;
                        imageLayout.height = mWidth;
                    } else {
                        imageLayout.width = mWidth * 2 / 5;
                        imageLayout.height = mWidth / 3;
                    }
                    break;
                case FOUR_SQUARE:
                    imageLayout.width = mWidth / 2;
                    imageLayout.height = mWidth / 2;
                    break;

            }
        }
    }

    /**
     * A single centre-cropped cell with no position rules, so it sits at the top left.
     */
    private void prepareOnePicture() {
        ImageView img = new ImageView(getContext());
        addView(img);
        centerCrop(img);
    }

    /**
     * Two cells side by side; only the first needs an id, because it is the only one another view
     * refers to.
     */
    private void prepareTwoVertical() {
        ImageView img1 = new ImageView(getContext());
        img1.setId(R.id.postFeedGalleryPicture1);
        addView(img1);
        // Right padding on the left picture plus left padding on the right one forms the gap
        // between them.
        img1.setPadding(0, 0, mMargin, 0);

        ImageView img2 = new ImageView(getContext());
        addView(img2);
        // addView without params gives the child default LayoutParams, which is why this lookup
        // must come after addView and why the cast holds.
        RelativeLayout.LayoutParams params2 = (LayoutParams) img2.getLayoutParams();
        params2.addRule(RelativeLayout.RIGHT_OF, img1.getId());
        img2.setPadding(mMargin, 0, 0, 0);

        centerCrop(img1);
        centerCrop(img2);

        // Makes the image clip to the inside of its padding, so the padding shows as a gap instead
        // of being drawn over by the cropped image.
        img1.setCropToPadding(true);
        img2.setCropToPadding(true);

    }

    /**
     * Same as the vertical pair but stacked: the second cell is placed below the first and the gap
     * is split across bottom and top padding.
     */
    private void prepareTwoHorizontal() {
        ImageView img1 = new ImageView(getContext());
        img1.setId(R.id.postFeedGalleryPicture1);
        addView(img1);
        img1.setPadding(0, 0, 0, mMargin);

        ImageView img2 = new ImageView(getContext());
        addView(img2);
        RelativeLayout.LayoutParams params2 = (LayoutParams) img2.getLayoutParams();
        params2.addRule(RelativeLayout.BELOW, img1.getId());
        img2.setPadding(0, mMargin, 0, 0);

        centerCrop(img1);
        centerCrop(img2);

        img1.setCropToPadding(true);
        img2.setCropToPadding(true);

    }

    /**
     * One tall cell on the left and two cells stacked on its right; the top right cell needs an id
     * so the bottom one can sit below it.
     */
    private void prepareThreeVertical() {
        ImageView img1 = new ImageView(getContext());
        img1.setId(R.id.postFeedGalleryPicture1);
        addView(img1);
        img1.setPadding(0, 0, mMargin, 0);

        ImageView img2 = new ImageView(getContext());
        img2.setId(R.id.postFeedGalleryPicture2);
        addView(img2);
        RelativeLayout.LayoutParams params2 = (LayoutParams) img2.getLayoutParams();
        params2.addRule(RelativeLayout.RIGHT_OF, img1.getId());
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        img2.setPadding(mMargin, 0, 0, mMargin);

        ImageView img3 = new ImageView(getContext());

        addView(img3);
        RelativeLayout.LayoutParams params3 = (LayoutParams) img3.getLayoutParams();
        params3.addRule(RelativeLayout.RIGHT_OF, img1.getId());
        params3.addRule(RelativeLayout.BELOW, img2.getId());
        img3.setPadding(mMargin, mMargin, 0, 0);

        centerCrop(img1);
        centerCrop(img2);
        centerCrop(img3);

        img1.setCropToPadding(true);
        img2.setCropToPadding(true);
        img3.setCropToPadding(true);

    }

    /**
     * One wide left cell with three cells stacked to its right; each right cell is placed below
     * the previous one.
     */
    private void prepareFourVertical() {
        ImageView img1 = new ImageView(getContext());
        img1.setId(R.id.postFeedGalleryPicture1);
        addView(img1);
        img1.setPadding(0, 0, mMargin, 0);

        ImageView img2 = new ImageView(getContext());
        img2.setId(R.id.postFeedGalleryPicture2);
        addView(img2);
        RelativeLayout.LayoutParams params2 = (LayoutParams) img2.getLayoutParams();
        params2.addRule(RelativeLayout.RIGHT_OF, img1.getId());
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        img2.setPadding(mMargin, 0, 0, mMargin);

        ImageView img3 = new ImageView(getContext());
        img3.setId(R.id.postFeedGalleryPicture3);
        addView(img3);
        RelativeLayout.LayoutParams params3 = (LayoutParams) img3.getLayoutParams();
        params3.addRule(RelativeLayout.RIGHT_OF, img1.getId());
        params3.addRule(RelativeLayout.BELOW, img2.getId());
        // The middle right cell has neighbours above and below, so it takes padding on both of
        // those sides.
        img3.setPadding(mMargin, mMargin, 0, mMargin);

        ImageView img4 = new ImageView(getContext());
        addView(img4);
        RelativeLayout.LayoutParams params4 = (LayoutParams) img4.getLayoutParams();
        params4.addRule(RelativeLayout.RIGHT_OF, img1.getId());
        params4.addRule(RelativeLayout.BELOW, img3.getId());
        img4.setPadding(mMargin, mMargin, 0, 0);

        // Added last so the overlay is the fifth child, the one setPreviewGallery removes from its
        // count and looks up by index.
        addSeeMoreTextView(params4);
        centerCrop(img1);
        centerCrop(img2);
        centerCrop(img3);
        centerCrop(img4);

        img1.setCropToPadding(true);
        img2.setCropToPadding(true);
        img3.setCropToPadding(true);
        img4.setCropToPadding(true);

    }

    /**
     * A 2x2 grid: the left column aligns to the parent's left edge, the right column to its right
     * edge, and the bottom row sits below the first cell.
     */
    private void prepareFourSquare() {
        ImageView img1 = new ImageView(getContext());
        img1.setId(R.id.postFeedGalleryPicture1);
        addView(img1);
        RelativeLayout.LayoutParams params1 = (LayoutParams) img1.getLayoutParams();
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        img1.setPadding(0, 0, mMargin, mMargin);

        ImageView img2 = new ImageView(getContext());
        img2.setId(R.id.postFeedGalleryPicture2);
        addView(img2);
        RelativeLayout.LayoutParams params2 = (LayoutParams) img2.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        img2.setPadding(mMargin, 0, 0, mMargin);

        ImageView img3 = new ImageView(getContext());
        img3.setId(R.id.postFeedGalleryPicture3);
        addView(img3);
        RelativeLayout.LayoutParams params3 = (LayoutParams) img3.getLayoutParams();
        params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params3.addRule(RelativeLayout.BELOW, img1.getId());
        img3.setPadding(0, mMargin, mMargin, 0);


        // No id is set because no other view is positioned against the last cell.
        ImageView img4 = new ImageView(getContext());
        addView(img4);
        RelativeLayout.LayoutParams params4 = (LayoutParams) img4.getLayoutParams();
        params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params4.addRule(RelativeLayout.BELOW, img1.getId());
        img4.setPadding(mMargin, mMargin, 0, 0);

        addSeeMoreTextView(params4);

        centerCrop(img1);
        centerCrop(img2);
        centerCrop(img3);
        centerCrop(img4);

        img1.setCropToPadding(true);
        img2.setCropToPadding(true);
        img3.setCropToPadding(true);
        img4.setCropToPadding(true);

    }

    /**
     * One full-width cell on top and two cells side by side beneath it.
     */
    private void prepareThreeHorizontal() {
        ImageView img1 = new ImageView(getContext());
        img1.setId(R.id.postFeedGalleryPicture1);
        addView(img1);
        img1.setPadding(0, 0, 0, mMargin);

        ImageView img2 = new ImageView(getContext());
        img2.setId(R.id.postFeedGalleryPicture2);
        addView(img2);
        RelativeLayout.LayoutParams params2 = (LayoutParams) img2.getLayoutParams();
        params2.addRule(RelativeLayout.BELOW, img1.getId());
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        img2.setPadding(0, mMargin, mMargin, 0);

        ImageView img3 = new ImageView(getContext());
        addView(img3);
        RelativeLayout.LayoutParams params3 = (LayoutParams) img3.getLayoutParams();
        params3.addRule(RelativeLayout.BELOW, img1.getId());
        params3.addRule(RelativeLayout.RIGHT_OF, img2.getId());
        img3.setPadding(mMargin, mMargin, 0, 0);

        centerCrop(img1);
        centerCrop(img2);
        centerCrop(img3);

        img1.setCropToPadding(true);
        img2.setCropToPadding(true);
        img3.setCropToPadding(true);

    }

    /**
     * One full-width cell on top and three cells in a row beneath it, each placed to the right of
     * the one before.
     */
    private void prepareFourHorizontal() {
        ImageView img1 = new ImageView(getContext());
        img1.setId(R.id.postFeedGalleryPicture1);
        addView(img1);
        img1.setPadding(0, 0, 0, mMargin);

        ImageView img2 = new ImageView(getContext());
        img2.setId(R.id.postFeedGalleryPicture2);
        addView(img2);
        RelativeLayout.LayoutParams params2 = (LayoutParams) img2.getLayoutParams();
        params2.addRule(RelativeLayout.BELOW, img1.getId());
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        img2.setPadding(0, mMargin, mMargin, 0);

        ImageView img3 = new ImageView(getContext());
        img3.setId(R.id.postFeedGalleryPicture3);
        addView(img3);
        RelativeLayout.LayoutParams params3 = (LayoutParams) img3.getLayoutParams();
        params3.addRule(RelativeLayout.BELOW, img1.getId());
        params3.addRule(RelativeLayout.RIGHT_OF, img2.getId());
        // The middle bottom cell touches neighbours on both sides, so it gets left and right
        // padding.
        img3.setPadding(mMargin, mMargin, mMargin, 0);

        ImageView img4 = new ImageView(getContext());
        addView(img4);
        RelativeLayout.LayoutParams params4 = (LayoutParams) img4.getLayoutParams();
        params4.addRule(RelativeLayout.BELOW, img1.getId());
        params4.addRule(RelativeLayout.RIGHT_OF, img3.getId());
        img4.setPadding(mMargin, mMargin, 0, 0);

        addSeeMoreTextView(params4);
        centerCrop(img1);
        centerCrop(img2);
        centerCrop(img3);
        centerCrop(img4);

        img1.setCropToPadding(true);
        img2.setCropToPadding(true);
        img3.setCropToPadding(true);
        img4.setCropToPadding(true);

    }

    /**
     * Rebuilds the view for the gallery and fills the cells with bitmaps in list order: photo i
     * goes to the i-th ImageView.
     */
    public void setPreviewGallery(PreviewGallery gallery) {

        prepareLayout(gallery);

        int childCount = getChildCount();
        // Four-picture layouts carry an extra "see more" text view as the last child
        switch (gallery.getGalleryType()) {
            case FOUR_LANDSCAPE:
            case FOUR_SQUARE:
            case FOUR_PORTRAIT:
                childCount = childCount - 1;
        }

        ArrayList<PreviewImage> photos = gallery.getPhotos();
        int photosCount = photos.size();
        // Fails loudly when the layout has more picture cells than images, which can happen if
        // images were removed without recomputing the type.
        if (photosCount < childCount) {
            throw new RuntimeException("Only " + photosCount + " images found in a " + gallery.getGalleryType().toString() + " gallery.");
        }
        for (int i = 0; i < childCount; i++) {
            ((ImageView) getChildAt(i)).setImageBitmap(photos.get(i).imagePreview);
        }

        // With more photos than cells the overlay shows the rest, e.g. 6 photos in a four-cell
        // layout gives "+2". In layouts without an overlay the index is past the last child,
        // getChildAt returns null and the instanceof check skips it.
        if (photosCount > childCount) {
            View seeMore = getChildAt(childCount);
            if (seeMore instanceof TextView) {
                seeMore.setVisibility(View.VISIBLE);
                ((TextView) seeMore).setText("+" + (photosCount - childCount));
            }
        } else {
            // INVISIBLE hides the overlay but keeps its layout params, which are shared with the
            // fourth picture anyway.
            View seeMore = getChildAt(childCount);
            if (seeMore instanceof TextView) {
                seeMore.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * CENTER_CROP scales each picture to fill its cell and trims the overflow, so fixed cell
     * shapes never show empty bands.
     */
    private void centerCrop(ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Creates the "+N" overlay over the last picture cell; it starts with no text, and
     * setPreviewGallery sets the text and visibility.
     */
    private void addSeeMoreTextView(RelativeLayout.LayoutParams layoutParams) {
        TextView seeMoreTxt = new TextView(getContext());
        seeMoreTxt.setPadding(mMargin, mMargin, mMargin, mMargin);
        // Uses the fourth picture's LayoutParams object itself, so the overlay follows the same
        // position rules and gets the same size from measureLayout.
        seeMoreTxt.setLayoutParams(layoutParams);
        // Added after the pictures, so it is drawn on top of them.
        addView(seeMoreTxt);
        seeMoreTxt.setTextColor(ContextCompat.getColor(getContext(), R.color.seeMoreTextColor));
        // getDimension already returns pixels, so the size is passed in pixel units to avoid a
        // second scaling.
        seeMoreTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.more_pics));
        seeMoreTxt.setPadding(mMargin, mMargin, mMargin, mMargin);
        // The mask colour is drawn behind the text and over the whole fourth cell, so the count
        // stays readable on top of the picture.
        seeMoreTxt.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.seeMoreMask));
        seeMoreTxt.setGravity(Gravity.CENTER);
    }
}
