/*
 * Collects an email, password and name from a sign-up form, checks them locally and then submits
 * them through ForecastApi.registerAccount while a spinner overlay is shown. Local check failures
 * are thrown as Exceptions carrying localized messages and caught in the same click handler. They
 * therefore share the API error path: hide the spinner, then show an exception dialog. On success
 * a dialog asks the user to confirm their email, and tapping OK finishes the activity. The window
 * is also set up so the root view and toolbar are padded for the system bars, with status bar icon
 * contrast picked from the primary color.
 */
package com.prirevia.wisuki.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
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
import com.prirevia.wisuki.helpers.DialogsHelper;
import com.prirevia.wisuki.helpers.SharedMemoryManager;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.views.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Register extends AppCompatActivity {

    private Toolbar mToolbar;

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private EditText mEmailEditText;
    private TextView mRegisterTextView;

    /**
     * Overlay faded in once all form checks pass and faded out on every completion path: success,
     * API error or a failed check.
     */
    private RelativeLayout mSpinnerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check for shared objects in memory
        SharedMemoryManager.getInstance(this).checkSharedMemory();
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Check for shared objects in memory
        SharedMemoryManager.getInstance(this).checkSharedMemory();
        setContentView(R.layout.activity_register);
        // Track which mode of the app we are in
        AppPreferences.getInstance(this).setAppMode(1);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.Register));
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        // Returns the toolbar installed just above; enabling home-as-up makes the arrow deliver
        // android.R.id.home to onOptionsItemSelected.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        mUsernameEditText = findViewById(R.id.userEditText);
        mPasswordEditText = findViewById(R.id.passEditText);
        mEmailEditText = findViewById(R.id.emailEditText);
        // Spinner
        mSpinnerLayout = findViewById(R.id.registerProgressBar);
        // Register Button
        mRegisterTextView = findViewById(R.id.registerTextView);
        mRegisterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The three field values are read once here and the same strings go to
                    // registerAccount; the checks below read the fields again.
                    final String email = mEmailEditText.getText().toString();
                    final String password = mPasswordEditText.getText().toString();
                    final String name = mUsernameEditText.getText().toString();
                    if (!isEmailValid(mEmailEditText.getText().toString())) {
                        throw new Exception(getString(R.string.Your_email_is_not_valid));
                    }
                    // Only length is enforced: "abcde" (5 chars) is rejected and "abcdef" (6)
                    // passes.
                    if (mPasswordEditText.getText().toString().length() < 6) {
                        throw new Exception(getString(R.string.Password) + " " + getString(R.string.can_not_contain_less_than_6_characters));
                    }
                    // Only an empty name is rejected; a single space has length 1 and passes.
                    if (mUsernameEditText.getText().toString().length() == 0) {
                        throw new Exception(getString(R.string.Name) + " " + getString(R.string.can_not_be_null));
                    }
                    // Shown only after every check has passed; the catch below still calls
                    // hideSpinner when a check fails before this line.
                    showSpinner();
                    // Register the account
                    ForecastApi.registerAccount(Register.this, email, name, password, new OnApiRequestDone() {
                        @Override
                        public void onSuccess(Object result) {
                            showSuccessDialog();
                        }

                        @Override
                        public void onError(Exception e) {
                            hideSpinner();
                            DialogsHelper.showExceptionDialog(Register.this, e);
                        }
                    });
                } catch (Exception ex) {
                    hideSpinner();
                    DialogsHelper.showExceptionDialog(Register.this, ex);
                }
            }
        });
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
        setWindowInsets();
    }

    /**
     * The root view gets left, right and bottom insets as padding, while the toolbar takes the top
     * inset so its background reaches under the status bar. Returning CONSUMED stops child views
     * from applying the insets a second time.
     */
    private void setWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.register_top_level), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsets) {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Pad the view with the system bar insets, the toolbar takes the top inset
                v.setPadding(insets.left, 0, insets.right, insets.bottom);
                View toolbar = findViewById(R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setPadding(insets.left, insets.top, insets.right, 0);
                }
                // Consume the insets so they aren't passed down to descendant views
                return WindowInsetsCompat.CONSUMED;
            }
        });
        // Set main window status bar color
        int color = getColor(R.color.primary_color);
        getWindow().setStatusBarColor(color);
        // Set status bar icon color
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        // Luminance at or above 0.5 requests dark status bar icons and lower values request light
        // ones; for example pure white (1.0) gets dark icons.
        boolean isLight = Color.luminance(color) >= 0.5;
        windowInsetsController.setAppearanceLightStatusBars(isLight);
    }

    /**
     * The email in the message is read from the field when the dialog is built, and the activity
     * only finishes when OK is tapped.
     */
    private void showSuccessDialog() {
        hideSpinner(); // MUST HIDE IF NOT WON'T KEEP SHOWING
        new AlertDialog.Builder(this)
                .setTitle("Registered successfully")
                .setMessage("You must now confirm your email address " + mEmailEditText.getText().toString() + " before you can log in. Please check your email and click on the link provided.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Leave activity
                        Register.this.finish();
                    }
                })
                .show();
    }

    public static boolean isEmailValid(String email) {
        Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and the item is still passed to super, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    private void showSpinner() {
        ViewUtils.fadeInView(mSpinnerLayout);
    }

    private void hideSpinner() {
        ViewUtils.fadeOutViewVisibilityInvisible(mSpinnerLayout);
    }

}
