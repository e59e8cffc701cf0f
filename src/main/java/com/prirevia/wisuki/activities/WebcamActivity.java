/*
 * Shows one webcam full-screen inside a WebView, with a title bar, a footer and a countdown ring
 * laid over it. onCreate reads the Webcam from the "webcam" intent extra and sets up the WebView,
 * its clients, the "app" JavaScript bridge and a double-tap detector. Each onResume builds and
 * loads a page through getHTML: a static image fetched through ForecastApi for non-pro sessions
 * and unlisted types, a self-refreshing img for types 0 to 2, or an iframe for type 3. The
 * refreshing page calls app.setTimer on every load, which restarts a one-second countdown that
 * updates the text and redraws the ring. Title and footer slide away four seconds after they
 * appear, and a double tap toggles them back.
 */
package com.prirevia.wisuki.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.WisukiApplication;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.Webcam;
import com.prirevia.wisuki.parsers.WebcamStaticImageParser;
import com.prirevia.wisuki.util.Compat;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

public class WebcamActivity extends Activity {

    //region Variables

    private static final String TAG = "WebView";

    /**
     * mTitle slides up by its own height and mFooter slides down by its own height when hidden;
     * mCloseLayout finishes the activity.
     */
    private RelativeLayout mTitle, mFooter, mCloseLayout;

    /**
     * Background is replaced with a freshly drawn ring on every countdown tick; the ring fades in
     * when the title and footer hide and fades out when they show.
     */
    private ImageView mCircle;

    /**
     * Pending auto-hide posted on mHandler; it is recreated in onPageFinished and
     * showTitleAndFooter, and a double tap removes it before toggling.
     */
    private Runnable mHideTitleFooterRunnable;

    /**
     * mHandler carries only the auto-hide runnable, so clearing all of its messages cancels just
     * that; mHandlerTextTimer carries the countdown ticks and is cleared by setTimer and
     * onDestroy.
     */
    private Handler mHandler, mHandlerTextTimer;

    /**
     * Set by hideTitleAndFooter and cleared by showTitleAndFooter; a double tap reads it to pick
     * the direction.
     */
    private boolean mTitleAndFooterHidden = false;

    private android.webkit.WebView webView;


    /**
     * Supplies type, reload time, pixel size, title and URLs; getHTML reads it again on every
     * resume.
     */
    private Webcam mWebcam;

    /**
     * Installed on the WebView only for TYPE_IFRAME; it is the only place mCustomView gets set.
     */
    private myWebChromeClient mWebChromeClient;
    private myWebViewClient mWebViewClient;

    /**
     * Non-null exactly while a full-screen custom view is shown; the back key, onStop and
     * inCustomView test it.
     */
    private View mCustomView;

    /**
     * Saved in onShowCustomView so onHideCustomView can tell the WebView the custom view is gone.
     */
    private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;

    private FrameLayout customViewContainer;

    private TextView mNextUpdate, mWebcamTypeTextView;

    private Runnable mTextTimer;

    private RelativeLayout mWebcamSource;

    private Tracker mTracker;

    /**
     * Seconds left in the current countdown, reset to the webcam's reload time by setTimer and
     * lowered by one per tick, never below 0.
     */
    private int mWebcamReload;

    private GestureDetector gestureDetector;

    //endregion

    //region Class

    public static int getPixelsFromDp(Context context, float dp) {

        // Converts dp to pixels, adding 0.5 so the cast rounds to nearest: at density 2.0, 35 dp
        // gives 70.5, cast to 70 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);

    }

    /**
     * Leaves URL loading to the default behaviour; after a page finishes it removes the spinner
     * and schedules the title and footer to hide.
     */
    class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {

            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {

            super.onPageFinished(view, url);

            mHideTitleFooterRunnable = new Runnable() {
                @Override
                public void run() {

                    hideTitleAndFooter();

                }
            };

            ((ProgressBar) findViewById(R.id.progressBarWebcam)).setVisibility(View.GONE);

            // Title and footer stay visible for 4000 ms after the page finishes before they slide
            // away.
            mHandler.postDelayed(mHideTitleFooterRunnable, 4000);

        }

    }

    /**
     * Handles full-screen custom views the page asks for, swapping the WebView for
     * customViewContainer while one is shown.
     */
    class myWebChromeClient extends WebChromeClient {

        private Bitmap mDefaultVideoPoster;

        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN

                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // A custom view is already shown, so the new one is refused at once by reporting it
            // hidden.
            if (mCustomView != null) {

                callback.onCustomViewHidden();

                return;

            }

            mCustomView = view;

            // The WebView goes INVISIBLE rather than GONE, keeping its layout while the container
            // covers the screen.
            webView.setVisibility(View.INVISIBLE);

            customViewContainer.setVisibility(View.VISIBLE);

            customViewContainer.addView(view);

            customViewCallback = callback;

        }

        @Override
        public View getVideoLoadingProgressView() {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN

                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // The loading view is inflated once on first request and reused afterwards.
            if (mVideoProgressView == null) {

                LayoutInflater inflater = LayoutInflater.from(WebcamActivity.this);

                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);

            }

            return mVideoProgressView;

        }

        @Override
        public void onHideCustomView() {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN

                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            super.onHideCustomView();

            // With no custom view shown, nothing is restored, so onStop and the back key can call
            // this without a prior show.
            if (mCustomView == null)
                return;

            webView.setVisibility(View.VISIBLE);

            customViewContainer.setVisibility(View.GONE);

            mCustomView.setVisibility(View.GONE);

            customViewContainer.removeView(mCustomView);

            // Tells the WebView the custom view is gone, using the callback saved in
            // onShowCustomView; mCustomView is cleared last so inCustomView turns false.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;

        }

    }

    public class WebViewJavaScriptInterface {

        private Context context;

        private Thread mPreviousThread;

        public WebViewJavaScriptInterface(Context context) {

            this.context = context;

        }

        @JavascriptInterface
        public void setTimer() {

            // Bridge calls arrive on a WebView background thread, so the work is posted to the UI
            // thread, where views and the handlers may be touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    WebcamActivity.this.setTimer();

                }
            });

        }

    }

    //endregion

    @Override
    public void onStart() {

        super.onStart();

    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedMemoryManager.getInstance(this).checkSharedMemory();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Sends one "Webcam View" screen hit through the application's default analytics tracker.
        Tracker t = ((WisukiApplication) getApplication()).getDefaultTracker();

        mTracker = t;

        mTracker.setScreenName("Webcam View");

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // remove title bar

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // remove notification bar

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN

                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Comes after requestWindowFeature, which Android requires to be called before the content
        // view is set.
        setContentView(R.layout.activity_webcam);

        // Created on the UI thread, so everything posted to it runs there and may touch views.
        mHandler = new Handler();

        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

        mCloseLayout = (RelativeLayout) findViewById(R.id.closeLayout);

        mCloseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

        webView = (android.webkit.WebView) findViewById(R.id.webView);

        mTitle = (RelativeLayout) findViewById(R.id.title);

        mFooter = (RelativeLayout) findViewById(R.id.footer);

        mCircle = (ImageView) findViewById(R.id.progressCircle);

        mWebViewClient = new myWebViewClient();

        mNextUpdate = (TextView) findViewById(R.id.nextUpdate);

        mHandlerTextTimer = new Handler();

        webView.setWebViewClient(mWebViewClient);

        // The launching intent must carry a Webcam under "webcam"; the lines below dereference it
        // at once.
        mWebcam = getIntent().getParcelableExtra("webcam");

        mWebcamTypeTextView = (TextView) findViewById(R.id.webcamType);

        mWebcamTypeTextView.setText(mWebcam.getStringType());

        // Seeds the countdown so the first ring drawn before any photo load shows an empty arc.
        mWebcamReload = mWebcam.getReloadTime();

        ((TextView) findViewById(R.id.webcamTitle)).setText(mWebcam.getTitle());

        mWebChromeClient = new myWebChromeClient();

        // Only iframe webcams get the custom-view client; every other type gets a plain
        // WebChromeClient.
        if (mWebcam.getType() == Webcam.TYPE_IFRAME)

            webView.setWebChromeClient(mWebChromeClient);

        else {

            final WebChromeClient webChromeClient = new WebChromeClient();

            webView.setWebChromeClient(webChromeClient);

        }

        // JavaScript is needed for the refresh script that getJavaScript injects and for its calls
        // into the "app" bridge.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSaveFormData(true);

        // Wide viewport and overview mode with initial scale 1 open the page zoomed out to fit the
        // screen, and built-in zoom allows pinching without on-screen buttons.
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setInitialScale(1);

        webView.setBackgroundColor(Color.BLACK);

        // Clearing the cache, disk files included, keeps an image saved by an earlier session from
        // being shown instead of a fresh one.
        webView.clearCache(true);

        webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");

        gestureDetector = new GestureDetector(this, new GestureListener());

        // The listener returns what the detector returns; while that is false the WebView still
        // handles the touch itself, so scrolling and zooming keep working.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);

            }
        });

        mWebcamSource = (RelativeLayout) findViewById(R.id.sourceLayout);

        mWebcamSource.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the webcam's source page in an outside viewer as a new task.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebcam.getSourceURL()));

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);

            }
        });

        // The link glyph comes from a string resource drawn with the bundled icon font.
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/fontello.ttf");

        TextView linkIcon = (TextView) findViewById(R.id.webcamSourceIcon);

        linkIcon.setText(getString(R.string.link_icon));

        linkIcon.setTypeface(typeface);

    }

    private class GestureListener extends SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {

            // Returning false on down leaves the gesture to the WebView while the detector still
            // tracks taps for onDoubleTap.
            return false;

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // The pending auto-hide is removed in both branches so it cannot fire again right
            // after the toggle.
            if (mTitleAndFooterHidden) {

                mHandler.removeCallbacks(mHideTitleFooterRunnable);

                showTitleAndFooter();

            } else {

                mHandler.removeCallbacks(mHideTitleFooterRunnable);

                hideTitleAndFooter();

            }

            return true;

        }

    }

    /**
     * JavaScript calls this through the "app" interface, which forwards the call to the UI thread,
     * and the ticking runnable is started with runOnUiThread. Clearing the handler first keeps a single countdown
     * running when each new photo load calls this again.
     */
    public void setTimer() {

        // Only auto-refreshing images count down; calls for any other type do nothing.
        if (mWebcam.getType() == Webcam.TYPE_IMAGE_AUTO_REFRESH) {

            mWebcamReload = mWebcam.getReloadTime();

            mHandlerTextTimer.removeCallbacksAndMessages(null);

            // Ticks once per second to update the countdown
            mTextTimer = new Runnable() {
                @Override
                public void run() {

                    updateTimers();

                    // Reposts itself every second, and stops only when the handler is cleared by
                    // the next setTimer or by onDestroy.
                    mHandlerTextTimer.postDelayed(mTextTimer, 1000);

                }
            };

            // The first tick runs at once and already subtracts one: with a 30 s reload it shows
            // 29, reaches 0 after 29 more seconds and stays at 0 until the next photo load resets
            // it.
            runOnUiThread(mTextTimer);

        }

    }

    public void updateTimers() {

        if (mWebcamReload > 0) {

            mWebcamReload = mWebcamReload - 1;

        }

        // Shows the "next update" label, a colon, the remaining seconds and the seconds label, all
        // from string resources apart from the number.
        mNextUpdate.setText(getString(R.string.Next_update) + ": " + mWebcamReload + " " + getString(R.string.Seconds));

        drawCircle();

    }

    /**
     * Redraws the countdown ring: angle is elapsed seconds times degrees per second, so with a 30
     * s reload and 20 s left it is 10 × 12 = 120 degrees.
     */
    public void drawCircle() {

        int reload = mWebcam.getReloadTime();

        // Arc grows as the time until the next reload elapses
        float angle = (reload - mWebcamReload) * (360f / reload);

        // A new 35 dp square bitmap is made on every tick and set as the background, replacing the
        // previous one.
        Bitmap circle = Bitmap.createBitmap(getPixelsFromDp(this, 35), getPixelsFromDp(this, 35), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(circle);

        canvas.drawColor(Color.TRANSPARENT);

        Paint paintCircle = new Paint();

        paintCircle.setAntiAlias(true);

        paintCircle.setColor(Color.WHITE);

        paintCircle.setStyle(Paint.Style.STROKE);

        paintCircle.setStrokeWidth(getPixelsFromDp(this, 2));

        // Inset 1 dp inside the 35 dp square, so the 2 dp stroke, which reaches 1 dp either side
        // of its path, stays inside the bitmap.
        RectF oval = new RectF(getPixelsFromDp(this, 1), getPixelsFromDp(this, 1),
            getPixelsFromDp(this, 33), getPixelsFromDp(this, 33));

        // A full white ring is drawn as the track, then the elapsed part is drawn over it in the
        // primary colour.
        canvas.drawOval(oval, paintCircle);

        paintCircle.setColor(ContextCompat.getColor(this, R.color.primary_color));

        // 270 degrees is twelve o'clock, since Android angles start at three o'clock and grow
        // clockwise, so the arc fills clockwise from the top.
        canvas.drawArc(oval, 270, angle, false, paintCircle);

        Compat.setBackground(mCircle, new BitmapDrawable(getResources(), circle));

    }

    //region Title and Footer Animation

    private void showTitleAndFooter() {

        // The bars slide back only when hidden; the ring fade and the new 4 s auto-hide below run
        // in either case.
        if (mTitleAndFooterHidden) {

            // translationY 0 puts each bar back at its laid-out position.
            ObjectAnimator animTitle = ObjectAnimator.ofFloat(mTitle, "translationY", 0);

            animTitle.setDuration(250);

            animTitle.start();

            ObjectAnimator animFooter = ObjectAnimator.ofFloat(mFooter, "translationY", 0);

            animFooter.setDuration(250);

            animFooter.start();

            mTitleAndFooterHidden = false;

        }

        // Fades the ring out over 250 ms, then clears the animation and sets INVISIBLE so the ring
        // does not snap back when the animation ends.
        Animation fadeOut = new AlphaAnimation(1, 0);

        fadeOut.setInterpolator(new DecelerateInterpolator());

        fadeOut.setDuration(250);

        fadeOut.setAnimationListener(new AnimationListener() {

            public void onAnimationEnd(Animation animation) {

                mCircle.clearAnimation();

                mCircle.setVisibility(View.INVISIBLE);

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }

        });

        mCircle.startAnimation(fadeOut);

        // Drops any pending auto-hide before posting a new one, so each show gets a full 4 s
        // before hiding.
        mHandler.removeCallbacksAndMessages(null);

        mHideTitleFooterRunnable = new Runnable() {

            @Override
            public void run() {

                hideTitleAndFooter();

            }

        };

        mHandler.postDelayed(mHideTitleFooterRunnable, 4000);

    }

    private void hideTitleAndFooter() {

        // Moving each bar by its own height puts it fully off the top or bottom edge; getHeight is
        // 0 before layout, so the bars would not move then.
        ObjectAnimator animTitle = ObjectAnimator.ofFloat(mTitle, "translationY", -mTitle.getHeight());

        animTitle.setDuration(250);

        animTitle.start();

        ObjectAnimator animFooter = ObjectAnimator.ofFloat(mFooter, "translationY", mFooter.getHeight());

        animFooter.setDuration(250);

        animFooter.start();

        // Alpha runs from 0 to 1, so the ring fades in over 1 s and is left VISIBLE when the
        // animation ends.
        Animation fadeOut = new AlphaAnimation(0, 1);

        fadeOut.setInterpolator(new DecelerateInterpolator());

        fadeOut.setDuration(1000);

        fadeOut.setAnimationListener(new AnimationListener() {

            public void onAnimationEnd(Animation animation) {

                mCircle.clearAnimation();

                mCircle.setVisibility(View.VISIBLE);

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }

        });

        mTitleAndFooterHidden = true;

        mCircle.startAnimation(fadeOut);

    }

    //endregion

    //region HTML functions

    public String getJavaScript(Webcam webcam) {

        int reload = webcam.getReloadTime();

        String script = "<script type = \"text/javascript\">";

        script += "function photoLoaded() {";

        script += "app.setTimer();";

        // The reload time is turned into milliseconds for setTimeout: a 30 s reload gives 30000.
        script += "setTimeout(startRefresh," + reload * 1000 + ");";

        script += "}";

        script += "function startRefresh() {";

        script += "var addressSeparator;";

        // A "?" after the first character means the URL already has a query, so "&" is used:
        // "cam.jpg?id=3" becomes "cam.jpg?id=3&ab_time=<ms>".
        script += "if(originalURL.indexOf('?') > 0) {";

        script += "addressSeparator = \"&\"; ";

        script += "}else {";

        script += "addressSeparator = \"?\";";

        script += "}";

        // originalURL is read once when the script first runs, so each refresh replaces the
        // previous ab_time instead of piling them up, and the changing value keeps the image from
        // being cached.
        script += "node.src = originalURL + addressSeparator + \"ab_time=\" + new Date().getTime();";

        script += "}";

        script += "var node = document.getElementById('img');";

        script += "var originalURL = node.src;";

        script += "startRefresh();";

        script += "</script>";

        return script;

    }

    /**
     * Returns inline style that centres the image and sizes it in dp to fit the screen with its
     * aspect ratio kept.
     */
    public String getImageCSS(Webcam webcam) {

        Display display = getWindowManager().getDefaultDisplay();

        android.graphics.Point size = new android.graphics.Point();

        display.getSize(size);

        int width = size.x;

        int height = size.y;

        float screenDensity = getResources().getDisplayMetrics().density;

        float widthDp = (float) width / screenDensity;

        float heightDp = (float) height / screenDensity;

        float imageRatio = (float) webcam.getWidth() / (float) webcam.getHeight();

        // Fit the image to the screen height, or to the width if it would overflow, keeping its aspect ratio
        float finalHeight = heightDp;

        // For a 1080×1920 px screen at density 3 (360×640 dp) and an 800×600 image, the
        // height-fitted width is 2560 / 3 ≈ 853 dp, which overflows, so the image becomes 360×270
        // dp.
        float finalWidth = Math.round(height * imageRatio) / screenDensity;

        if ((finalWidth > widthDp)) {

            finalWidth = widthDp;

            finalHeight = Math.round(width / imageRatio) / screenDensity;

        }

        String css = "background-color: #000000;";

        css += "position: absolute;";

        // top and left at 50% place the image's corner at the centre, and the negative margins of
        // half the size pull it back to centre: −135 px and −180 px in that example.
        css += "top: 50%;";

        css += "left: 50%;";

        css += "width: " + finalWidth + "px;";

        css += "height: " + finalHeight + "px;";

        css += "margin-top: -" + finalHeight / 2 + "px;";

        css += "margin-left: -" + finalWidth / 2 + "px;";

        css += "}";

        return css;

    }

    /**
     * Pins the iframe to the top-left of the body with zero margins; its size comes from the width
     * and height attributes set in getHTML.
     */
    public String getIframeCSS(Webcam webcam) {

        float screenDensity = getResources().getDisplayMetrics().density;

        String css = "position: absolute; " + "margin-top:0px;" + "margin-left:0px;";

        return css;

    }

    private void loadHtml(String html) {

        // A null base URL gives the page no origin for resolving relative links, so the embedded
        // URLs must be absolute.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

    }

    /**
     * Asks ForecastApi for a still image sized to the screen width; the parser saves it under the
     * files directory and onSuccess shows it in an img page with no refresh script, so no
     * countdown starts.
     */
    private void getStaticImageHtml(final Webcam webcam, int scale) {

        WindowManager wm = getWindowManager();

        Display display = wm.getDefaultDisplay();

        android.graphics.Point size = new android.graphics.Point();

        display.getSize(size);

        int width = size.x;

        String meta = "<meta name=\"viewport\" " + "content=\"initial-scale=1.0, maximum-scale=" + scale + "\">";

        // Any type other than 4 turns the countdown line into a tappable prompt for the Purchases
        // screen and strikes through the type label; type 4 just clears the line.
        if (webcam.getType() != 4) {

            mNextUpdate.setText(getResources().getString(R.string.Enable) + " " + webcam.getStringType());

            mNextUpdate.setTextColor(ContextCompat.getColor(this, R.color.primary_color));

            mNextUpdate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(WebcamActivity.this, Purchases.class);

                    startActivity(intent);

                }
            });

            mWebcamTypeTextView.setPaintFlags(mWebcamTypeTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        } else

            mNextUpdate.setText(null);

        final WebcamStaticImageParser parser = new WebcamStaticImageParser(this);

        OnNewApiRequest listener = new OnNewApiRequest() {
            @Override
            public void onSuccess() {

                File file = new File(getFilesDir(), parser.getImagePath());

                // The bitmap is decoded only to learn its pixel size for getImageCSS and is
                // recycled at once; if decoding fails, staticWebcam keeps its default size.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                Webcam staticWebcam = new Webcam();

                if (bitmap != null) {

                    staticWebcam.setWidth(bitmap.getWidth()).setHeight(bitmap.getHeight());

                    bitmap.recycle();

                }

                staticWebcam.setSourceEmbedURL("file://" + file.getAbsolutePath());

                String html = "<html><head>" + meta + "</head><body style=\"margin: 0px; padding: 0px; background-color: #000000\"><img id=\"img\" src=\"" + TextUtils.htmlEncode(staticWebcam.getSourceEmbedURL()) + "\" " + "alt=\"Live Feed\" " + "style = \"" + getImageCSS(staticWebcam) + "\"/></body></html>";

                webView.loadDataWithBaseURL("file://" + getFilesDir(), html, "text/html", "utf-8", null);

            }

            @Override
            public void onFailure() {

            }
        };

        ForecastApi.getWebcamsStaticImage(webcam, parser, width, listener);

    }

    /**
     * Picks a maximum zoom of 6 for images wider than 1920 px and 4 otherwise, then picks the
     * page: the static image for non-pro sessions, and by type for pro ones.
     */
    public void getHTML(Webcam webcam) {

        int scale;

        String meta, metaIframe;

        if (webcam.getWidth() > 1920)

            scale = 6;

        else

            scale = 4;

        meta = "<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=" + scale + "\">";

        metaIframe = "<meta name=\"viewport\" content=\"initial-scale=1.0, maximum-scale=" + scale + "\">";

        if (!Session.getInstance(this).isPro()) {

            getStaticImageHtml(webcam, scale);

        } else {

            switch (webcam.getType()) {

                case 0:
                case 1:
                case 2:

                    // The URL is HTML-escaped so quotes or ampersands in it cannot break out of
                    // the src attribute; onload wires each load to photoLoaded.
                    String html = "<html><head>" + meta + "</head><body style=\"margin: 0px; padding: 0px; background-color: #000000\"><img id=\"img\" src=\"" + TextUtils.htmlEncode(webcam.getSourceEmbedURL()) + "\" " + "onload=\"photoLoaded();\" " +

                    "alt=\"Live Feed\" " + "style = \"" + getImageCSS(webcam) + "\"/>" + getJavaScript(webcam) + "</body></html>";

                    loadHtml(html);

                    break;

                case 3:

                    // The iframe takes the webcam's own pixel width and height; the viewport tag
                    // and zoom settings let the user fit or enlarge it.
                    String htmlIframe = "<html><head>" + metaIframe + "</head><body>" + "<iframe " + "height=\"" + webcam.getHeight() + "\" " + "width=\"" + webcam.getWidth() + "\" " + "frameborder=\"0\" scrolling=\"no\" style=\"" + getIframeCSS(webcam) + "\" src=\"" + TextUtils.htmlEncode(webcam.getSourceEmbedURL()) + "\"" + "/>" + "</body></html>";

                    loadHtml(htmlIframe);

                    break;

                default:

                    // Types not listed fall back to the same static image that non-pro sessions
                    // get.
                    getStaticImageHtml(webcam, scale);

                    break;
            }

        }

    }

    //endregion

    // WebView control

    public boolean inCustomView() {

        return (mCustomView != null);

    }

    /**
     * Delegates to the chrome client, which returns at once when no custom view is shown.
     */
    public void hideCustomView() {

        mWebChromeClient.onHideCustomView();

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Pauses the WebView together with the activity; onResume resumes it.
        webView.onPause();

    }

    @Override
    protected void onResume() {

        super.onResume();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN

            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        webView.onResume();

        // The page is rebuilt on every resume, so coming back restarts the feed and, for the
        // static path, fetches a new image.
        getHTML(mWebcam);

    }

    @Override
    protected void onStop() {

        super.onStop();

        // A full-screen custom view is closed when the activity leaves the screen, so the WebView
        // is visible again on return.
        if (inCustomView()) {

            hideCustomView();

        }

    }

    @Override
    protected void onDestroy() {

        // Countdown ticks are cancelled before the WebView is destroyed so none of them run after
        // the activity is gone.
        mHandlerTextTimer.removeCallbacksAndMessages(null);

        webView.destroy();

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes a custom view first, then steps back through WebView history, and only
        // otherwise gets the default handling that finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (inCustomView()) {

                hideCustomView();

                return true;

            }

            if ((mCustomView == null) && webView.canGoBack()) {

                webView.goBack();

                return true;

            }

        }

        return super.onKeyDown(keyCode, event);

    }

}
