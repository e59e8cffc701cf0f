/*
 * A login screen with two routes to the same server sync. The form route is onLogin, which checks
 * the email and password and then calls ForecastApi.sync. The Facebook route starts in the
 * LoginButton callback, waits for a Profile if none is loaded yet, then runs callLogin. callLogin
 * chains a Graph "me" request, ForecastApi.facebookLogin, ForecastApi.isFirstLogin and
 * ForecastApi.sync, and each step starts only from the previous step's onSuccess. A successful
 * final sync finishes the activity with a slide-out animation, while any failure fades the
 * progress spinner out again.
 */
package com.prirevia.wisuki.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.prirevia.wisuki.R
import com.prirevia.wisuki.apis.ForecastApi
import com.prirevia.wisuki.helpers.AppPreferences
import com.prirevia.wisuki.helpers.DialogsHelper
import com.prirevia.wisuki.helpers.Session
import com.prirevia.wisuki.helpers.SharedMemoryManager
import com.prirevia.wisuki.interfaces.OnNewApiRequest
import com.prirevia.wisuki.parsers.FacebookLoginParser
import com.prirevia.wisuki.parsers.FirstLoginParser
import com.prirevia.wisuki.parsers.SyncParser
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import kotlin.text.Regex

class LogIn : AppCompatActivity() {
    private val TAG = "LogIn"
    private lateinit var mToolbar: Toolbar
    private lateinit var mCallbackManager: CallbackManager
    /**
     * Created only when Facebook login succeeds before a Profile is loaded; onStop stops it.
     */
    private var mProfileTracker: ProfileTracker? = null
    private lateinit var mEmailEditText: EditText
    private lateinit var mPasswordEditText: EditText
    private lateinit var mLoginTextView: TextView
    private lateinit var mRegisterTextView: TextView
    private lateinit var mForgotPasswordTextView: TextView
    private lateinit var facebookLoginButton: LoginButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this

        SharedMemoryManager.getInstance(context).checkSharedMemory()

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // Must exist before registerCallback below and before onActivityResult forwards results to
        // it; otherwise the Facebook callback never receives the login outcome.
        mCallbackManager = CallbackManager.Factory.create()
        setContentView(R.layout.activity_login)
        AppPreferences.getInstance(context).appMode = 1

        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = getString(R.string.Log_in)
        setSupportActionBar(mToolbar)
        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        mEmailEditText = findViewById(R.id.emailEditText)
        mPasswordEditText = findViewById(R.id.passEditText)
        mLoginTextView = findViewById(R.id.loginTextView)
        mRegisterTextView = findViewById(R.id.registerTextView)
        mRegisterTextView.setOnClickListener {
            startActivity(Intent(this, Register::class.java))
        }
        mForgotPasswordTextView = findViewById(R.id.forgotPasswordTextView)
        mForgotPasswordTextView.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://forecast-site.example/blog/lostpassword")))
        }
        // Pressing Done on the keyboard in the password field runs the same login as the login
        // text. Returning true consumes that action, and false leaves other editor actions to
        // their default handling.
        mPasswordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onLogin()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        mLoginTextView.setOnClickListener {
            onLogin()
        }
        facebookLoginButton = findViewById(R.id.authButton)
        // Asks Facebook for email and public profile access, which the Graph request in callLogin
        // reads fields from.
        facebookLoginButton.setPermissions("email", "public_profile")
        facebookLoginButton.registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                showSpinner()
                // callLogin needs a Profile, so when none is loaded yet the tracker waits for the
                // first profile change instead.
                if (Profile.getCurrentProfile() == null) {
                    // Wait for the profile to be loaded before logging in
                    mProfileTracker = object : ProfileTracker() {
                        override fun onCurrentProfileChanged(oldProfile : Profile?, currentProfile : Profile?) {
                            // A null new profile starts no login, but tracking stops either way,
                            // so at most one login starts from this tracker.
                            currentProfile?.let { this@LogIn.callLogin(loginResult, it) }
                            this.stopTracking()
                        }
                    }
                    mProfileTracker?.startTracking()
                } else {
                    Profile.getCurrentProfile()?.let { callLogin(loginResult, it) }
                }
            }

            // Cancel and error both end the Facebook flow here by fading the spinner out.
            override fun onCancel() {
                Log.d(TAG, "Facebook login canceled.")
                hideSpinner()
            }

            override fun onError(e : FacebookException) {
                Log.e(TAG, "Facebook login error.", e)
                hideSpinner()
            }
        })
        setWindowInsets()
    }

    override fun onStop() {
        super.onStop()
        // Prevents a profile change that arrives after the screen stops from starting a login.
        mProfileTracker?.stopTracking()
    }

    private fun setWindowInsets() {
        // The root view takes the left, right and bottom system bar insets, while the toolbar
        // takes the top inset, so the toolbar colour extends under the status bar. Returning
        // CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.login_top_level)) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(insets.left, 0, insets.right, insets.bottom)
            findViewById<View>(R.id.toolbar)?.setPadding(insets.left, insets.top, insets.right, 0)
            WindowInsetsCompat.CONSUMED
        }
        val color = getColor(R.color.primary_color)
        window.statusBarColor = color
        // Bright colours get dark status bar icons: a colour with luminance 0.8 gives true, and
        // one with 0.2 gives false and keeps light icons.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars =
                Color.luminance(color) >= 0.5
    }

    /**
     * Runs the Facebook half of the login. The Graph response is passed to facebookLogin, whose
     * parsed result supplies the email and pass used for the first-login check and the sync. Any
     * failure along the chain only hides the spinner.
     */
    fun callLogin(loginResult : LoginResult, profile : Profile) {
        val accessToken = loginResult.accessToken
        val request = GraphRequest.newMeRequest(accessToken) { _, response ->
            val error = response?.error
            // With a Graph error no server call is made; the flow stops with the spinner hidden.
            if (error != null) {
                Log.e(TAG, "Graph API error: ${error.errorMessage}")
                hideSpinner()
                return@newMeRequest
            }
            val resultParser = FacebookLoginParser(this)
            ForecastApi.facebookLogin(response, profile, resultParser, object : OnNewApiRequest {
                override fun onSuccess() {
                    // The parser's result is read only here, after facebookLogin has reported
                    // success.
                    val result = resultParser.result
                    val facebookUserId = profile.id
                    val user = Session.getInstance(this@LogIn).user

                    // Uses the same user object and the result from facebookLogin; the sync starts
                    // only after this call succeeds.
                    ForecastApi.isFirstLogin(user, result, true, FirstLoginParser(this@LogIn), object : OnNewApiRequest {
                        override fun onSuccess() {
                            val units = AppPreferences.getInstance(this@LogIn).units
                            val syncParser = SyncParser(this@LogIn, result.email)
                            // Unlike the form route, which passes false and a null id, this call
                            // passes true and the Facebook profile id together with the
                            // credentials returned by facebookLogin.
                            ForecastApi.sync(units, user, result.email, result.pass, true, facebookUserId, false, syncParser,
                                    object : OnNewApiRequest {
                                override fun onSuccess() {
                                    this@LogIn.finish()
                                    this@LogIn.overridePendingTransition(R.anim.no_anim,
                                            R.anim.abc_slide_out_bottom)
                                }

                                override fun onFailure() {
                                    hideSpinner()
                                }
                            })
                        }

                        override fun onFailure() {
                            hideSpinner()
                        }
                    })
                }

                override fun onFailure() {
                    hideSpinner()
                }
            })
            Log.v("LoginActivity", response.toString())
        }
        val parameters = Bundle()
        // Limits the Graph response to these profile fields.
        parameters . putString("fields", "id,name,email,gender,birthday" )
        request.parameters = parameters
        // Runs asynchronously; the lambda above is called later with the response.
        request.executeAsync()
    }

    /**
     * Fades the spinner in over 200 ms. fillAfter keeps it fully opaque after the animation, and
     * bringToFront at the start draws it above the form.
     */
    private fun showSpinner() {
        val spinner = findViewById<View>(R.id.loginProgressBar)
        val fadeIn = AlphaAnimation(0f, 1f).apply {
            duration = 200
            fillAfter = true
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) { spinner?.bringToFront() }
                override fun onAnimationEnd(animation: Animation?) { spinner.visibility = View.VISIBLE }
                override fun onAnimationRepeat(animation: Animation?) { }
            })
        }
        spinner.startAnimation(fadeIn)
    }

    /**
     * Counterpart of showSpinner, and also called from the API callbacks. INVISIBLE hides the
     * spinner but keeps its place in the layout.
     */
    fun hideSpinner() {
        val spinner = findViewById<View>(R.id.loginProgressBar)
        val fadeOut = AlphaAnimation(1f, 0f).apply {
            duration=200
            fillAfter=true
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) { }
                override fun onAnimationEnd(animation: Animation?) { spinner.visibility = View.INVISIBLE }
                override fun onAnimationRepeat(animation: Animation?) { }
            })
        }
        spinner.startAnimation(fadeOut)
    }

    private fun onLogin() {
        Log.d(TAG, "Log in done")
        showSpinner()
        val mEmail = mEmailEditText.text.toString()
        val mPassword = mPasswordEditText.text.toString()
        // Validate form
        val emailPattern = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}")
        // When the email or password fails this check, the spinner is hidden with no message.
        if (emailPattern.matches(mEmail) && mPassword.isNotEmpty()) {

            val context: Context = this
            val units = AppPreferences.getInstance(context).units
            val user = Session.getInstance(context).user
            val syncParser = SyncParser(context, mEmail)
            // The false and null mark a plain email login with no Facebook id.
            ForecastApi.sync(units, user, mEmail, mPassword, false, null, false, syncParser,
                    object : OnNewApiRequest {
                override fun onSuccess() {
                    this@LogIn.finish()
                    this@LogIn.overridePendingTransition(R.anim.no_anim,
                            R.anim.abc_slide_out_bottom)
                }
                override fun onFailure() {
                    hideSpinner()
                    // The failure dialog is skipped while the activity is finishing, so no dialog
                    // is shown on a screen that is closing.
                    if (!this@LogIn.isFinishing)
                        DialogsHelper.showLogInFailed(this@LogIn, syncParser.getErrorMessage())
                }
            })
        } else {
            hideSpinner()
        }
    }

    /**
     * Hides the spinner first, then shows the given error text with a single OK button that
     * dismisses the dialog.
     */
    private fun showErrorDialog(error : String) {
        hideSpinner()
        AlertDialog.Builder(this)
                .setTitle(getString(R.string.Log_in_failed))
                .setMessage(error)
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss() } .show()
    }

    @Deprecated("This method is deprecated")
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results to the Facebook callback manager, which delivers them to the
        // callback registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back key, and the item is still passed to the
        // superclass.
        if (item.itemId == android.R.id.home) { onBackPressed() }
        return super.onOptionsItemSelected(item)
    }
}
