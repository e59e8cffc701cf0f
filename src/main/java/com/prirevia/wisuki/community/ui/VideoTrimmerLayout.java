/*
 * Lets the user pick a time range of a video by dragging two pointers over a horizontal strip of
 * thumbnails, with a scale view that slides in after layout. The pointer, mask and distance views
 * are inner classes that read this layout's shared pixel fields, so each drag updates those fields
 * and then invalidates the views that draw from them. Screen positions become strip positions by
 * adding the RecyclerView's scroll offset, then milliseconds via the strip's total pixel length
 * and the media duration. setVideo must run before any conversion, and progress is drawn only
 * between start() and stop().
 */
package com.prirevia.wisuki.community.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.community.adapters.VideoThumbnailAdapter;
import com.prirevia.wisuki.community.models.MediaMetadata;

public class VideoTrimmerLayout extends RelativeLayout {

    /**
     * Passed to the scale view as its total number of seconds.
     */
    public static final int MAX_SECONDS_ALLOWED = 15;

    private final static String TAG = "VideoTrimmerLayout";
    private TrimPointerView mLeftPointer;
    private TrimPointerView mRightPointer;

    private ProgressMask mLeftPointerProgressMask;
    private ProgressMask mRightPointerProgressMask;

    //Left of progress bar is the same of left pointer
    private View mProgressBar;

    private RecyclerView mThumbnailsRecyclerView;

    private MediaMetadata mVideoMediaMetadata;

    private int mBallPointerRadius;

    //it contains the position from the left side to the left pointer, the point used as center
    //is the vertical bar
    private int mCurrentLeftPointerPosition;
    //it contains the current absolute position for the left pointer in the recycler view
    // dragging the recycler aftecs this
    private int mCurrentLeftPointerAbsolutePosition;
    /**
     * Leftmost x the left pointer may take, chosen in setVideo so that the pointer's centre sits
     * on the trim margin.
     */
    private int mInitialLeftPosition;
    private int mPointerBarWidth;

    //it contains the initial position from the left side to the right pointer
    private int mInitialRightPosition;
    /**
     * Current x of the right pointer view, kept above the left pointer plus one pointer width and
     * at most mInitialRightPosition.
     */
    private int mCurrentRightPointerPosition;
    /**
     * Right pointer position in strip pixels, capped at mTotalLenghtInPixels; converted to
     * milliseconds for listeners.
     */
    private int mCurrentRightPointerAbsolutePosition;

    private int mDuration;
    /**
     * While true, setProgress ignores updates; set by stop() and by any drag or scroll, cleared
     * only by start().
     */
    private boolean mStopped;

    public void setPlayBackListener(PlayBackListener playBackListener) {

        this.mPlayBackListener = playBackListener;
    }

    private int mProgressBarWidth;

    public void setDuration(int mDuration) {

        this.mDuration = mDuration;
    }

    private enum Side{
        LEFT,
        RIGHT
    }

    /**
     * Drag handle drawn as a vertical bar with a ball at its centre; its side decides which
     * pointer fields a drag updates and which listener hears the release.
     */
    public class TrimPointerView extends View{
        private Paint mPaint;
        /**
         * Gap between the view's x and the finger's raw x at ACTION_DOWN, so the view keeps its
         * grab point while it moves.
         */
        private float dX;
        private Side mSide;

        public Side getSide() {
            return mSide;
        }

        public void setSide(Side side) {
            this.mSide = side;
        }

        public TrimPointerView(Context context) {
            super(context);
            mPaint = new Paint();
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        public TrimPointerView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The bar is centred on the view's middle, so the pointer's centre line is at x +
            // width / 2, the same point the masks and the distance line use.
            int rectLeft = (canvas.getWidth() / 2) - mPointerBarWidth / 2 ;
            int rectTop = 0;
            int rectRight = (canvas.getWidth() / 2) + mPointerBarWidth / 2;
            int rectBottom = canvas.getHeight();

            canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mPaint);
            int circleX = canvas.getWidth() / 2;
            int circleY = canvas.getHeight() / 2;
            canvas.drawCircle(circleX , circleY, mBallPointerRadius, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dX = getX() - event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:

                    // Any drag halts progress updates and hides the progress bar; display resumes
                    // only through start().
                    stop();

                    switch (mSide){
                        case LEFT:
                            calculatePositionForLeftPointer(event);
                            break;
                        case RIGHT:
                            calculatePositionForRightPointer(event);
                    }

                    break;
                // Only the release reports a value, converting the clamped strip position to
                // milliseconds.
                case MotionEvent.ACTION_UP:
                    switch (mSide) {
                        case LEFT:
                            if (event.getAction() == MotionEvent.ACTION_UP && mLeftPointerListener != null) {
                                mLeftPointerListener.onNewValue((int) pixelsToMilliseconds(mCurrentLeftPointerAbsolutePosition));
                            }
                            break;
                        case RIGHT:
                            if (event.getAction() == MotionEvent.ACTION_UP && mRightPointerListener != null) {
                                mRightPointerListener.onNewValue((int) pixelsToMilliseconds(mCurrentRightPointerAbsolutePosition));
                            }
                            break;
                    }

                    break;
                default:
                    // Other actions, such as cancel, are not consumed.
                    return false;
            }
            return true;
        }

        private void calculatePositionForRightPointer(MotionEvent event) {
            int newX = (int) (event.getRawX() + dX);
            // The new x is kept only if it is at or left of the initial right limit and more than
            // one pointer width right of the left pointer; otherwise it snaps to the bound it
            // crossed. E.g. left at 20, width 22, limit 500: newX 30 gives 42, newX 600 gives 500.
            if (newX <= mInitialRightPosition && newX > mCurrentLeftPointerPosition + mPointerWidth) {
                mCurrentRightPointerPosition = newX;
            }else{
                if (newX > mInitialRightPosition){
                    mCurrentRightPointerPosition = mInitialRightPosition;
                }else{
                    mCurrentRightPointerPosition = mCurrentLeftPointerPosition + mPointerWidth;
                }
            }
            // Move the view, redraw the views that read the new position, then refresh the strip
            // position used for milliseconds.
            setX(mCurrentRightPointerPosition);
            mRightPointerProgressMask.invalidate();
            mDistance.invalidate();
            computeRightPointerAbsolutePosition();
        }

        private void calculatePositionForLeftPointer(MotionEvent event) {
            int newX = (int)(event.getRawX() + dX);
            // Mirror of the right rule: kept from mInitialLeftPosition up to, but not including,
            // one pointer width before the right pointer; values past either bound snap to it.
            if (newX >= mInitialLeftPosition && newX < mCurrentRightPointerPosition - mPointerWidth) {
                mCurrentLeftPointerPosition = newX;
            }else{
                if (newX < mInitialLeftPosition){
                    mCurrentLeftPointerPosition = mInitialLeftPosition;
                }else{
                    mCurrentLeftPointerPosition = mCurrentRightPointerPosition - mPointerWidth;
                }
            }
            setX(mCurrentLeftPointerPosition);
            mLeftPointerProgressMask.invalidate();
            mDistance.invalidate();
            computeLeftPointerAbsolutePosition();
        }
    }

    /**
     * Full-width overlay that shades the strip outside the chosen range on one side, redrawn
     * whenever its pointer moves.
     */
    public class ProgressMask extends View {
        private Paint mPaint;
        private Side mSide;

        public ProgressMask(Context context) {
            super(context);
            mPaint = new Paint();
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.trimPointerMask));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            switch (mSide){
                case LEFT:
                    drawLeftMask(canvas);
                    break;
                case RIGHT:
                    drawRightMask(canvas);
                    break;
            }

        }

        private void drawLeftMask(Canvas canvas){
            // Spans from the centre of the left pointer's starting place to the centre of its
            // current place, so it has zero width until the pointer is dragged right.
            int rectLeft = mInitialLeftPosition + mPointerWidth / 2;
            int rectTop = 0;
            int rectRight = mCurrentLeftPointerPosition + mPointerWidth  / 2;
            int rectBottom = canvas.getHeight();
            canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mPaint);
        }

        private void drawRightMask(Canvas canvas){
            // Spans from the right pointer's current centre to its starting centre.
            int rectRight = mInitialRightPosition + mPointerWidth / 2;
            int rectTop = 0;
            int rectLeft = mCurrentRightPointerPosition  + mPointerWidth  / 2;
            int rectBottom = canvas.getHeight();
            canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mPaint);
        }

        public Side getSide() {
            return mSide;
        }

        public void setSide(Side side) {
            this.mSide = side;
        }
    }

    private int mPointerWidth;

    private PointerListener mLeftPointerListener;

    private PointerListener mRightPointerListener;

    /**
     * Line along the top edge between the two pointer centres.
     */
    private Distance mDistance;

    /**
     * Pixel width of all thumbnails together, set in setVideo as item count times the first
     * child's width; the scale for every pixel and millisecond conversion.
     */
    private int  mTotalLenghtInPixels;

    private ScaleLayout mScaleView;

    private PlayBackListener mPlayBackListener;

    public VideoTrimmerLayout(Context context) {
        this(context, null);
    }

    public VideoTrimmerLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VideoTrimmerLayout(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);

        // The inflated layout is added first so that findViewById below can reach its thumbnail
        // list and scale view.
        View view = ((LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.trim_layout, null);
        addView(view);

        mThumbnailsRecyclerView = findViewById(R.id.thumbnailsRV);
        mScaleView = findViewById(R.id.scaleView);
        mScaleView.setTotalSeconds(MAX_SECONDS_ALLOWED);

        mThumbnailsRecyclerView.setLayoutManager(new LinearLayoutManager
                (getContext(), RecyclerView.HORIZONTAL, false));
        mThumbnailsRecyclerView.setHasFixedSize(true);
        // Scrolling moves the strip under the fixed pointers, so both strip positions are
        // recomputed on each scroll step; when scrolling settles only the left listener gets the
        // new start time, and any other scroll state stops progress display.
        mThumbnailsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                computeLeftPointerAbsolutePosition();
                computeRightPointerAbsolutePosition();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            if(newState == RecyclerView.SCROLL_STATE_IDLE ) {
                if (mLeftPointerListener != null)
                    mLeftPointerListener.onNewValue((int) pixelsToMilliseconds(mCurrentLeftPointerAbsolutePosition));
            }else{
                stop();
            }
            }
        });

        mBallPointerRadius = (int) getResources().getDimension(R.dimen.trim_pointer_ball_radius);
        // Pointer view width is the ball diameter plus 2 pixels; e.g. radius 10 gives 22.
        mPointerWidth = 2 + mBallPointerRadius * 2;
        mPointerBarWidth = (int)getResources().getDimension(R.dimen.trim_pointer_width);

        LayoutParams lpLeftPointer = new LayoutParams(mPointerWidth,
                LayoutParams.MATCH_PARENT);
        LayoutParams lpRightPointer = new LayoutParams(mPointerWidth,
                LayoutParams.MATCH_PARENT);

        mLeftPointer = new TrimPointerView(context);
        mRightPointer = new TrimPointerView(context);
        mLeftPointer.setSide(Side.LEFT);
        mRightPointer.setSide(Side.RIGHT);

        mLeftPointerProgressMask = new ProgressMask(context);
        mLeftPointerProgressMask.setSide(Side.LEFT);

        mRightPointerProgressMask = new ProgressMask(context);
        mDistance = new Distance(context);

        mRightPointerProgressMask.setSide(Side.RIGHT);

        LayoutParams lpFilter = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        mProgressBar = new View(context);
        mProgressBar.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        mProgressBarWidth = (int) getResources().getDimension(R.dimen.progress_bar_width);
        LayoutParams lpBar = new LayoutParams(mProgressBarWidth,
                LayoutParams.WRAP_CONTENT);

        // Children added later draw on top, so the two pointers appear above the masks, the
        // distance line and the progress bar.
        addView(mLeftPointerProgressMask, lpFilter);
        addView(mRightPointerProgressMask, lpFilter);
        addView(mDistance, lpFilter);
        addView(mProgressBar, lpBar);
        addView(mLeftPointer, lpLeftPointer);
        addView(mRightPointer, lpRightPointer);

        //adjust the height of a view once it is in the viewtree

        stop();

        // Runs later from the message queue; each height change is followed by requestLayout so it
        // takes effect, and the scale view then slides in from the right edge over one second.
        post(new Runnable() {
            @Override
            public void run() {
                int viewHeight = (int) getResources().getDimension(R.dimen.thumbnails_height);

                mThumbnailsRecyclerView.getLayoutParams().height = viewHeight;
                mThumbnailsRecyclerView.requestLayout();

                mProgressBar.getLayoutParams().height = viewHeight;
                mProgressBar.requestLayout();

                mLeftPointer.getLayoutParams().height = viewHeight;
                mLeftPointer.requestLayout();

                mRightPointer.getLayoutParams().height = viewHeight;
                mRightPointer.requestLayout();

                mLeftPointerProgressMask.getLayoutParams().height = viewHeight;
                mLeftPointerProgressMask.requestLayout();

                mRightPointerProgressMask.getLayoutParams().height = viewHeight;
                mRightPointerProgressMask.requestLayout();

                mScaleView.setTranslationX(getWidth());
                mScaleView.animate().translationX(0).setInterpolator(new DecelerateInterpolator(3)).setDuration(1000).start();

            }
        });
    }

    public interface ProgressListener{
        void onFinish();
    }

    private class ScaleView extends View{

        public ScaleView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

        }
    }

    public interface PointerListener{
        void onNewValue(int milliseconds);
    }

    public class Distance extends View {

        private Paint mPaint = new Paint();

         public Distance(Context context) {
            super(context);
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int rectLeft = mCurrentLeftPointerPosition + mPointerWidth  / 2;
            int rectTop = 0;
            int rectRight = mCurrentRightPointerPosition  + mPointerWidth  / 2;
            int rectBottom = (int) getResources().getDimension(R.dimen.distance_line_width);

            canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mPaint);
        }
    }

    public int getLeftPointerPosition(){
        // Left pointer start time in milliseconds; needs setVideo to have set the metadata.
        return (int) pixelsToMilliseconds(mCurrentLeftPointerAbsolutePosition);
    }

    public int getRightPointerPosition(){
        return (int) pixelsToMilliseconds(mCurrentRightPointerAbsolutePosition);
    }

    private void computeLeftPointerAbsolutePosition(){
        // Strip position is scroll offset plus pointer x minus bar width; e.g. offset 300, pointer
        // x 40, bar width 4 gives 336.
        mCurrentLeftPointerAbsolutePosition = mThumbnailsRecyclerView.computeHorizontalScrollOffset() + mCurrentLeftPointerPosition
                - mPointerBarWidth;

        //With the scale view the first item on the list start with a negative position
        if(mCurrentLeftPointerAbsolutePosition < 0) mCurrentLeftPointerAbsolutePosition = 0;
    }

    private void computeRightPointerAbsolutePosition(){
        mCurrentRightPointerAbsolutePosition = mThumbnailsRecyclerView.computeHorizontalScrollOffset() + mCurrentRightPointerPosition
                - mPointerBarWidth;

        //the right pointer cannot go past the end of the thumbnails
        if(mCurrentRightPointerAbsolutePosition > mTotalLenghtInPixels) mCurrentRightPointerAbsolutePosition = mTotalLenghtInPixels;
    }

    public void setLeftPointerListener(PointerListener pointerListener){
        this.mLeftPointerListener = pointerListener;
    }

    public void setRightPointerListener(PointerListener pointerListener){
        this.mRightPointerListener = pointerListener;
    }

    /**
     * Puts the pointer's centre on the margin: margin 30 and width 22 give 19.
     */
    private int calculateLeftInitPosition(int viewWidth, int margin){
        return margin - viewWidth / 2;
    }

    private int calculateRightInitPosition(int viewWidth, int margin){
        // Centre at width minus margin; if that exceeds the strip length, the pointer goes to the
        // strip's end plus the bar width instead.
        int rightInitPosition = getWidth() - margin - viewWidth / 2;
        //if there are less initial thumbnails than the recycler view width, we need to display the right pointer accordingly
        if (rightInitPosition > mTotalLenghtInPixels){
            rightInitPosition = mTotalLenghtInPixels + mPointerBarWidth;
        }
        return rightInitPosition;
    }

    /**
     * Moves the progress bar to the playback time. Ignored while stopped; once the time maps past
     * the right pointer the completion listener fires and the bar stays where it was.
     */
    public void setProgress(int millis) {

        if (mStopped) return;

        int startX = millisecondsToPixels(millis);
        if (startX > mCurrentRightPointerAbsolutePosition) {

            if (mPlayBackListener != null) {
                mPlayBackListener.onPlayBackCompleted();
            }

            return;
        }

        // Gap from the left strip position plus half a pointer width, so the bar shows only when
        // the time is at or after the left pointer. E.g. width 22, left at 100, time at 150 px:
        // offset 61, bar at left pointer x + 61.
        int progressOffset = startX - mCurrentLeftPointerAbsolutePosition  + mPointerWidth / 2;
        if (progressOffset >= mPointerWidth / 2) {
            mProgressBar.setVisibility(VISIBLE);
            mProgressBar.setX(mCurrentLeftPointerPosition + progressOffset);
        } else {
            mProgressBar.setVisibility(INVISIBLE);
        }
    }

    public void stop() {
        mStopped = true;
        mProgressBar.setVisibility(INVISIBLE);
    }

    public void start() {
        mStopped = false;
        mProgressBar.setVisibility(VISIBLE);
    }

    private int millisecondsToPixels(long milliseconds) {
        // Scales time by duration into strip pixels: 7500 ms of 15000 ms on a 1000 px strip gives
        // 500.
        int positionX = (int) (((float)milliseconds / mVideoMediaMetadata.getDuration()) * mTotalLenghtInPixels);
        return positionX;
    }

    private long pixelsToMilliseconds(int pixels){

        long milliseconds = 0;

        try{
            // Inverse of millisecondsToPixels, in float: 250 px of 1000 with a 15000 ms duration
            // gives 3750.
            milliseconds = (long) (((float)pixels / (float)mTotalLenghtInPixels) * mVideoMediaMetadata.getDuration());
        }catch(ArithmeticException aEx){
        }

        return milliseconds;

    }

    /**
     * Stores the metadata and builds the thumbnail strip once the layout has a width; the nested
     * post waits for the RecyclerView to lay out its first child, whose width is taken as every
     * item's width.
     */
    public void setVideo(MediaMetadata videoMetadata){

        mVideoMediaMetadata = videoMetadata;

        post(new Runnable() {
            @Override
            public void run() {

                int margin = (int) getResources().getDimension(R.dimen.video_trim_margin);

                final VideoThumbnailAdapter adapter = new VideoThumbnailAdapter(
                        mVideoMediaMetadata, 5, getWidth() - (margin * 2));
                mThumbnailsRecyclerView.setAdapter(adapter);

                mThumbnailsRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                //we assume that after the adapter is set the recycler view compute the child width correctly

                        View firstChild = mThumbnailsRecyclerView.getChildAt(0);
                        int numberOfItem = adapter.getItemCount();
                        mTotalLenghtInPixels = numberOfItem * firstChild.getWidth();

                        int margin = (int) getResources().getDimension(R.dimen.video_trim_margin);

                        mInitialLeftPosition = calculateLeftInitPosition(mPointerWidth, margin);
                        mInitialRightPosition = calculateRightInitPosition(mPointerWidth, margin);

                        // Both pointers start at their limits; the two compute calls below then
                        // replace the screen values just copied into the strip positions.
                        mCurrentRightPointerPosition = mInitialRightPosition;
                        mCurrentLeftPointerPosition = mInitialLeftPosition;

                        mCurrentLeftPointerAbsolutePosition = mCurrentLeftPointerPosition;
                        mCurrentRightPointerAbsolutePosition = mCurrentRightPointerPosition;

                        mLeftPointer.setX(mInitialLeftPosition);
                        mRightPointer.setX(mInitialRightPosition);

                        mDistance.invalidate();

                        computeRightPointerAbsolutePosition();
                        computeLeftPointerAbsolutePosition();
                    }
                });
            }
        });
    }

    /**
     * Notified by setProgress when playback passes the right pointer.
     */
    public interface PlayBackListener {
        void onPlayBackCompleted();
    }
}
