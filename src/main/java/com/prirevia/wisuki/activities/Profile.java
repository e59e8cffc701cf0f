/*
 * Shows the profile screen and its log out action. Tapping log out shows a spinner and, when the
 * session holds a LoggedUser, sends an unsync request through ForecastApi. Success signs out of
 * the Facebook login and closes the screen with a slide-out animation. Failure hides the spinner
 * so the user can try again. The toolbar, up button and system bar insets follow the same setup as
 * the other activities.
 */
package com.prirevia.wisuki.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.prirevia.wisuki.R;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnNewApiRequest;
import com.prirevia.wisuki.objects.LoggedUser;
import com.prirevia.wisuki.objects.User;
import com.prirevia.wisuki.parsers.UnSyncParser;
import com.facebook.login.LoginManager;

public class Profile extends AppCompatActivity {
    //region Disable To violate SOC
    private final String TAG = "LogIn";
    //endregion

    //region Fields
    private Toolbar mToolbar;
    //endregion

    //region Activity Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        SharedMemoryManager.getInstance(this).checkSharedMemory();
        setContentView(R.layout.activity_profile);
        AppPreferences.getInstance(this).setAppMode(1);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.Profile));
        // Final so the click handler and the request callbacks can show and hide it.
        final View spinner = findViewById(R.id.spinnerProfile);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        // Habilitar el uso de "home" con el icono
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        TextView logOutTextView = findViewById(R.id.logOutTextView);

        logOutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LOG OUT
                UnSyncParser parser = new UnSyncParser(Profile.this);
                // The spinner is shown before the user check. When the session user is not a
                // LoggedUser, no request is sent and the spinner stays visible.
                spinner.setVisibility(View.VISIBLE);
                Session session = Session.getInstance(Profile.this);
                User user = session.getUser();
                if (user instanceof LoggedUser) {
                    // The parser and the false flag go straight to ForecastApi.unSync; only the
                    // two callbacks decide what this screen does next.
                    ForecastApi.unSync((LoggedUser)user, parser, false, new OnNewApiRequest() {
                        @Override
                        public void onSuccess() {
                            // The Facebook login is cleared only after the unsync request
                            // succeeds.
                            LoginManager.getInstance().logOut();
                            // Close Activity
                            Profile.this.finish();
                            // Called right after finish so that closing this screen uses the given
                            // animations instead of the default transition.
                            overridePendingTransition(R.anim.no_anim, R.anim.abc_slide_out_bottom);
                        }

                        @Override
                        public void onFailure() {
                            // The screen stays open, and the log out text can be tapped again.
                            spinner.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
        setWindowInsets();
    }

    /**
     * Same inset and status bar setup as in the other activities, applied to profile_top_level.
     */
    private void setWindowInsets() {
        View rootLayout = findViewById(R.id.profile_top_level);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBarsInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBarsInset.left, 0, systemBarsInset.right, systemBarsInset.bottom);
                Toolbar toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setPadding(systemBarsInset.left, systemBarsInset.top, systemBarsInset.right, 0);
                }
                return WindowInsetsCompat.CONSUMED;
            }
        });

        int initialStatusBarColor = getColor(R.color.primary_color);

        getWindow().setStatusBarColor(initialStatusBarColor);
        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsControllerCompat.setAppearanceLightStatusBars(
                Color.luminance(initialStatusBarColor) >= 0.5);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow behaves like the back button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion
}
