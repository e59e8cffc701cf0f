/*
 * Shows one of several web pages chosen by a webviewType value passed in the intent. For that
 * value it picks an action bar title and a URL, loads the URL into the WebView and hides the
 * spinner once a page finishes loading. The contact page URL also carries session details:
 * language, PRO flag, device and user ids, the app version, login state with the email for
 * logged-in users, and an optional spot id. Inset handling pads the whole root view on all sides.
 */
package com.prirevia.wisuki.activities;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.helpers.IntentKeys;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.User;

import java.util.Locale;

public class WebView extends AppCompatActivity {

    /**
     * Passed as a Serializable intent extra (enums are Serializable), and each constant has its
     * own case in onCreate's switch.
     */
    public enum webviewType{CONTACT, TERMS, ADD_SPOT, ABOUT, HELP, FORGOTTEN_PASSWORD};

    private Toolbar mToolbar;

    private ProgressBar mSpinner;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check for home button press
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            // Returning true marks the press as handled, so super never sees the home item.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for shared objects in memory
        SharedMemoryManager.getInstance(this).checkSharedMemory();
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Set the config. for the activity to use
        setContentView(R.layout.activity_webview);
        // Get the objects off the GUI
        mSpinner = findViewById(R.id.webviewProgressBar);
        android.webkit.WebView webView = findViewById(R.id.webView);
        mToolbar = findViewById(R.id.toolbar);
        // The action bar titles set after setSupportActionBar below replace this one.
        mToolbar.setTitle(getString(R.string.Upgrade_to_PRO));
        if(mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        // Defaults to 0 when the extra is absent, and 0 means no spot parameter is added to the
        // contact URL.
        int spotId = getIntent().getIntExtra("spot_object", 0);
        WebView.webviewType webviewType = (WebView.webviewType) getIntent().getSerializableExtra(IntentKeys.webviewType);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Each of the six enum constants has a case below that assigns this, and the Terms title
        // set next stays only if no case sets its own title.
        String urlToLoad = "";
        actionBar.setTitle(getString(R.string.Terms));
        // Get the correct URL
        switch (webviewType) {
            case CONTACT:
                actionBar.setTitle(getString(R.string.Contact));
                User user = Session.getInstance(this).getUser();
                // The PRO state is sent as 1 or 0 in the query string.
                int pro = Session.getInstance(this).isPro() ? 1 : 0;
                String deviceID = Session.getInstance(this).getDeviceID();
                int userId = Session.getInstance(this).getUser().getId();
                // getLanguage gives the locale's language code, e.g. "en" gives lang=en.
                String contactUrl = "https://surfreport.example/mobile-apps/contact?lang=" + Locale.getDefault().getLanguage()
                        + "&pro=" + pro + "&terminal_id=" + deviceID + "&user_id=" + userId + "&version=5.3.2";
                if (user instanceof LoggedUser) {
                    LoggedUser loggedUser = (LoggedUser) user;
                    contactUrl += "&logged_in=1&email=" + Uri.encode(loggedUser.getEmail());
                } else {
                    contactUrl += "&logged_in=0";
                }
                if (spotId != 0) {
                    contactUrl += "&spot=" + spotId;
                }
                urlToLoad = contactUrl;
                break;
            case ABOUT:
                actionBar.setTitle(getString(R.string.About));
                urlToLoad = "https://surfreport.example/mobile-apps/about?lang=" + Locale.getDefault().getLanguage();
                break;
            case TERMS:
                actionBar.setTitle(getString(R.string.Terms));
                urlToLoad = "https://surfreport.example/mobile-apps/terms?lang=" + Locale.getDefault().getLanguage();
                break;
            case ADD_SPOT:
                actionBar.setTitle(getString(R.string.WKSE_SuggestSpot));
                urlToLoad = "https://surfreport.example/mobile-apps/add?lang=" + Locale.getDefault().getLanguage();
                break;
            case HELP:
                actionBar.setTitle(getString(R.string.Help));
                urlToLoad = "https://surfreport.example/mobile-apps/help?lang=" + Locale.getDefault().getLanguage()
                        + "&os=android";
                break;
            // Reuses the Help title, and unlike the other pages its URL carries no language
            // parameter.
            case FORGOTTEN_PASSWORD:
                actionBar.setTitle(getString(R.string.Help));
                urlToLoad = "https://surfreport.example/blog/lostpassword";
                break;
        }
        // Set the URL
        webView.loadUrl(urlToLoad);
        // Setting a WebViewClient keeps followed links inside this WebView. Only onPageFinished is
        // overridden, and it hides the spinner, which nothing in this activity shows again.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                // Hide the spinner
                mSpinner.setVisibility(View.INVISIBLE);
            }
        });
        setWindowInsets();
    }

    /**
     * Unlike Register and Settings, no toolbar takes the top inset here; the webview_top_level
     * root is padded on all four sides, and consuming the insets stops children from padding
     * again.
     */
    private void setWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webview_top_level), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Pad the view with the system bar insets on every side
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                // Consume the insets so they aren't passed down to descendant views
                return WindowInsetsCompat.CONSUMED;
            }
        });
        // Set main window status bar color
        int color = getColor(R.color.primary_color);
        getWindow().setStatusBarColor(color);
        // Set status bar icon color
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // A primary color with luminance at or above 0.5 gets dark status bar icons, and a darker
        // one gets light icons.
        boolean isLight = Color.luminance(color) >= 0.5;
        windowInsetsController.setAppearanceLightStatusBars(isLight);
    }

}
