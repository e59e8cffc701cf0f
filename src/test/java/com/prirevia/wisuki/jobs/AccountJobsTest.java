/*
 * Drives the account and upgrade screens under Robolectric, reached through MainActivity's drawer,
 * its Profile tab or the log-in screen: e-mail and Facebook log-in, registration, the
 * lost-password link, log-out, buying the yearly upgrade and the purchase history. Each test gets
 * a fresh MainActivity whose Session and AppPreferences singletons were cleared first, and the
 * teardown clears them again and empties the billing client's test purchases. Screens are reached
 * through helpers: fromDrawer opens the drawer and taps a row, and opened turns the next started
 * intent into a built activity. Asynchronous work is awaited with AppTestBase's waitFor and
 * settle, and broadcasts are observed through one-element flags from listen.
 */
package com.prirevia.wisuki.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.login.LoginManager;
import com.prirevia.wisuki.AppTestBase;
import com.prirevia.wisuki.R;
import com.prirevia.wisuki.activities.LogIn;
import com.prirevia.wisuki.activities.MainActivity;
import com.prirevia.wisuki.activities.Profile;
import com.prirevia.wisuki.activities.PurchaseHistory;
import com.prirevia.wisuki.activities.Purchases;
import com.prirevia.wisuki.activities.Register;
import com.prirevia.wisuki.apis.ForecastApi;
import com.prirevia.wisuki.helpers.AppPreferences;
import com.prirevia.wisuki.helpers.Broadcaster;
import com.prirevia.wisuki.helpers.Session;
import com.prirevia.wisuki.interfaces.OnApiRequestDone;
import com.prirevia.wisuki.objects.LoggedUser;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Issue 10, the account and Pro jobs, from the drawer of MainActivity against the stand-in server, the Parse
 * server and the billing stand-in: log in with e-mail (J43) and Facebook (J44), register (J45), reset the
 * password (J46), log out (J47), buy Pro (J49) and the purchase history (J50).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    /**
     * Kept so a test can cycle MainActivity through pause and resume before it checks drawer rows
     * that depend on the log-in state.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startAsANewInstallation() throws Exception {
        // Cleared before the activity is built, so getInstance inside setup creates a new session
        // rather than reusing the last test's one.
        forgetSession();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The session initialises asynchronously, so every test waits up to 10 s for it before
        // reading or changing the user.
        assertTrue(waitFor(() -> !Session.getInstance(main).isNotInitialized(), 10000));
    }

    @After
    public void leaveNoAccountOrPro() throws Exception {
        // A test that installs paid purchases would otherwise leave the store paid for the next
        // test, which expects an unpaid store.
        BillingClient.setTestPurchases(Collections.emptyMap());
        forgetSession();
    }

    /** Session and AppPreferences live as long as the process (all tests): each test starts without them. */
    private static void forgetSession() throws Exception {
        // Both classes are reset together, before setup and again after each test.
        forgetSingletons(Session.class, AppPreferences.class);
    }

    @Test
    public void logsInWithEmailAfterAnEmptyAndAWrongPassword() {
        // The account is created through the API first, so the screen's log-in has a user to find.
        register("kai@example.com", "kai", "secret1");
        // Registered before any log-in attempt, so the session-change broadcast from the
        // successful one sets newSession[0].
        boolean[] newSession = listen(Broadcaster::registerForSessionChanges);
        LogIn login = fromDrawer("Log in", LogIn.class);

        type(login, R.id.emailEditText, "kai@example.com");
        // At this point only the e-mail is set, so this tap exercises the empty-password case.
        tap(login, "#loginTextView");
        // Half a second lets any request or dialog appear before the test asserts that none did.
        settle(500);
        assertNull("an empty password is refused without a word", dialog());
        assertFalse(login.isFinishing());

        type(login, R.id.passEditText, "wrong1");
        tap(login, "#loginTextView");
        // The server's text and the app's title are shown in the same dialog; it must be dismissed
        // before the next attempt.
        assertTrue(waitFor(() -> dialogShows("Can't find user"), 10000));
        assertTrue(dialogShows(main.getString(R.string.Log_in_failed)));
        dialog().dismiss();
        assertFalse(Session.getInstance(main).isLoggedUser());

        type(login, R.id.passEditText, "secret1");
        tap(login, "#loginTextView");
        // The log-in screen finishes only after a successful log-in, so this wait also confirms
        // the correct password was accepted.
        assertTrue(waitFor(login::isFinishing, 15000));
        Session session = Session.getInstance(main);
        assertTrue(session.isLoggedUser() && newSession[0]);
        assertEquals("kai@example.com", ((LoggedUser) session.getUser()).getEmail());
        // The drawer is checked only after this pause and resume.
        controller.pause().resume();
        settle(100);
        assertNotNull("the drawer now opens the profile", drawerRow("Profile"));
    }

    @Test
    public void logsInWithFacebookFromTheSdkCallback() throws Exception {
        LogIn login = fromDrawer("Log in", LogIn.class);
        // The SDK's own executor is saved here and restored in the finally block.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        List<Runnable> graphCalls = new ArrayList<>();
        // The Graph calls stay here: the one the app makes is answered below, as the sign-in service would.
        FacebookSdk.setExecutor(graphCalls::add);
        try {
            // A valid, unexpired token (one hour ahead) with the email permission, as the SDK
            // would hand to the app after sign-in.
            AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "4242",
                    Set.of("email", "public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    new Date(System.currentTimeMillis() + 3600_000), new Date(), null);
            com.facebook.Profile.setCurrentProfile(new com.facebook.Profile("4242", "Lea", null, "Surf", "Lea Surf", null));
            LoginClient.Request request = new LoginClient.Request(LoginBehavior.NATIVE_WITH_FALLBACK,
                    Set.of("email", "public_profile"), DefaultAudience.FRIENDS, "rerequest", FacebookSdk.getApplicationId(), "auth-1");
            // Wraps a token result for the request so the SDK's login callback reports success.
            Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token));
            Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            result.setAccessible(true);
            // onActivityResult is protected on Activity, so it is called by reflection, with the
            // SDK's Login request code so the SDK routes the result to the app's callback.
            result.invoke(login, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, data);

            // Stays null unless one queued task holds a Graph request for "me" with exactly this
            // field list; the assertion below then fails.
            GraphRequest me = null;
            for (Runnable call : graphCalls) {
                // A Graph request runs as a GraphRequestAsyncTask, whose FutureTask holds it as this$0.
                for (Field task : call.getClass().getDeclaredFields()) {
                    if (!task.getName().equals("this$0")) continue;
                    task.setAccessible(true);
                    if (!(task.get(call) instanceof GraphRequestAsyncTask)) continue;
                    GraphRequest r = ((GraphRequestAsyncTask) task.get(call)).getRequests().get(0);
                    if ("me".equals(r.getGraphPath()) && "id,name,email,gender,birthday".equals(r.getParameters().getString("fields"))) me = r;
                }
            }
            assertNotNull("the app asks the Graph for the user", me);
            // The reply carries an email, which the session is expected to adopt as the logged
            // user's address.
            JSONObject user = new JSONObject("{\"id\":\"4242\",\"name\":\"Lea Surf\",\"email\":\"lea@example.com\",\"birthday\":\"05/17/1990\"}");
            // Completing the callback directly, on the test thread, replaces the network answer
            // the queued task would have fetched.
            me.getCallback().onCompleted(new GraphResponse(me, null, user.toString(), user));

            assertTrue(waitFor(login::isFinishing, 15000));
            Session session = Session.getInstance(main);
            assertTrue(session.isLoggedUser());
            assertEquals("lea@example.com", ((LoggedUser) session.getUser()).getEmail());
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
            // Logs the SDK out so the token made here does not carry into later tests.
            LoginManager.getInstance().logOut();
        }
    }

    @Test
    public void registersAnAccountThenRefusesItsEmailAndNameAgain() {
        LogIn login = fromDrawer("Log in", LogIn.class);
        tap(login, "Register");
        Register register = opened(Register.class);
        // The dark primary status bar gets light icons.
        assertFalse(new WindowInsetsControllerCompat(register.getWindow(), register.getWindow().getDecorView()).isAppearanceLightStatusBars());
        // The form's own checks, one message at a time, before anything is sent.
        assertEquals(main.getString(R.string.Your_email_is_not_valid), registerFails(register, "mo", "mo@example", "secret1"));
        // Five characters fail; the next case uses six and fails only on the empty name, so the
        // minimum length is six.
        assertEquals("Password can not contain less than 6 characters", registerFails(register, "mo", "mo@example.com", "12345"));
        assertEquals("Name can not be empty", registerFails(register, "", "mo@example.com", "123456"));

        // A top-level domain longer than four letters is valid.
        fill(register, "mo", "mo@example.online", "123456");
        // A valid form is sent, and success shows a dialog whose OK button closes Register.
        assertTrue(waitFor(() -> dialogShows("Registered successfully"), 10000));
        tap(find(dialog().getWindow().getDecorView(), "OK"), false);
        assertTrue(waitFor(register::isFinishing, 1000));

        // The log-in screen built earlier is still open, so Register is started again from it.
        tap(login, "Register");
        Register again = opened(Register.class);
        fill(again, "mo", "mo@example.online", "123456");
        // Both conflicts come back in one message, each line starting with a bullet.
        assertTrue(waitFor(() -> dialogShows("\u2022 This email is already registered\n\u2022 This name is not available"), 10000));
    }

    @Test
    public void forgottenPasswordOpensTheLostPasswordPageInTheBrowser() {
        LogIn login = fromDrawer("Log in", LogIn.class);
        tap(login, "Forgot your password?");
        // No screen is built; only the outgoing VIEW intent and its URL are checked.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://forecast-site.example/blog/lostpassword", browser.getDataString());
    }

    @Test
    public void logOutGoesBackToAnAnonymousAccountAndClearsTheSession() {
        register("noa@example.com", "noa", "secret2");
        // Logged in from the Profile tab, which is then left for the Spots tab
        tap(main, "Profile");
        settle(500);
        tap(main, "#retryButton");
        LogIn login = opened(LogIn.class);
        type(login, R.id.emailEditText, "noa@example.com");
        type(login, R.id.passEditText, "secret2");
        tap(login, "#loginTextView");
        Session session = Session.getInstance(main);
        assertTrue(waitFor(login::isFinishing, 15000) && session.isLoggedUser());
        // Kept to show that log-out replaces the user rather than keeping the account's id.
        int account = session.getUser().getId();
        controller.pause().resume();
        tap(main, "Spots");
        settle(500);
        // Listening starts only after log-in, so the flag can be set only by the log-out's session
        // change.
        boolean[] newSession = listen(Broadcaster::registerForSessionChanges);

        Profile profile = fromDrawer("Profile", Profile.class);
        tap(profile, "Log out");
        assertTrue(waitFor(profile::isFinishing, 15000));
        assertTrue(newSession[0]);
        assertFalse(session.isLoggedUser());
        assertFalse(session.getUser() instanceof LoggedUser);
        // After log-out the user is a different anonymous account with its own non-zero id.
        assertNotEquals(account, session.getUser().getId());
        assertNotEquals(0, session.getUser().getId());
    }

    @Test
    public void unpaidStoreListsTheProductsAndKeepsTheUserFree() {
        Purchases purchases = fromDrawer("Upgrade to PRO", Purchases.class);
        assertTrue(waitFor(() -> productTitles(purchases).size() == 2, 10000));
        assertTrue(productTitles(purchases).get(0).startsWith(main.getString(R.string.One_Year)));
        // With no test purchases installed, tapping the first product leaves the user free and
        // Purchases open.
        tap(find(purchases.getWindow().getDecorView(), "#pro_product_title"), false);
        settle(1000);
        assertFalse(Session.getInstance(main).isPro());
        assertFalse(purchases.isFinishing());
    }

    @Test
    public void paidStoreMakesTheUserProAndClosesPurchases() {
        boolean[] proUpdate = listen(Broadcaster::registerForProUpdates);
        Purchases purchases = fromDrawer("Upgrade to PRO", Purchases.class);
        assertTrue(waitFor(() -> productTitles(purchases).size() == 2, 10000));
        // Only a test makes the store stand-in paid.
        BillingClient.setTestPurchases(Map.of("com.wisuki.wisuki_pro_one_year", "P1Y", "com.wisuki.wisuki_pro_one_month", "P1M"));
        tap(find(purchases.getWindow().getDecorView(), "#pro_product_title"), false);
        assertTrue(waitFor(purchases::isFinishing, 3000) && proUpdate[0]);
        Session session = Session.getInstance(main);
        assertTrue(session.isPro());
        // More than 360 days ahead means the one-year product was bought; the first row is the
        // yearly one, as the unpaid test checks.
        assertTrue(session.getProExpirationDate().isAfter(new DateTime().plusDays(360)));
    }

    @Test
    public void purchaseHistoryOfANewUserShowsNoTransactions() {
        Purchases purchases = fromDrawer("Upgrade to PRO", Purchases.class);
        // The history button shows only once the store has loaded.
        assertTrue(waitFor(() -> find(purchases.getWindow().getDecorView(), "Purchase history") != null, 10000));
        tap(purchases, "Purchase history");
        PurchaseHistory history = opened(PurchaseHistory.class);
        assertTrue(waitFor(() -> find(history.getWindow().getDecorView(), main.getString(R.string.WKIAP_HistoryEmpty)) != null, 10000));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the drawer with the toolbar's button and taps the row; returns the screen it starts. */
    private <T extends Activity> T fromDrawer(String row, Class<T> screen) {
        tap(main, "Navigate up");
        settle(200);
        View rowView = drawerRow(row);
        assertNotNull(row, rowView);
        tap(rowView, false);
        // The row's tap must start an activity of this class, or opened fails.
        return opened(screen);
    }

    private View drawerRow(String row) {
        // Only the child views the ListView has laid out are scanned, so a row not currently laid
        // out returns null.
        ListView rows = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.item_text);
            // contentEquals compares the row's CharSequence without first turning it into a
            // String.
            if (row.contentEquals(text.getText())) return text;
        }
        return null;
    }

    private static <T extends Activity> T opened(Class<T> screen) {
        // Each call consumes one intent from the application's queue, so intents must be read in
        // the order their screens were started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building with the captured intent passes its extras to the new screen.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void tap(Activity activity, String what) {
        // The whole window is searched, including views inside fragments.
        View v = find(activity.getWindow().getDecorView(), what);
        assertNotNull(what, v);
        tap(v, false);
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; it then counts as no dialog, which lets
        // tests assert that none is showing.
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean dialogShows(String text) {
        // Only the dialog's own window is searched, not the activity behind it.
        return dialog() != null && find(dialog().getWindow().getDecorView(), text) != null;
    }

    private static void fill(Register register, String name, String email, String password) {
        type(register, R.id.userEditText, name);
        type(register, R.id.emailEditText, email);
        type(register, R.id.passEditText, password);
        tap(register, "#registerTextView");
    }

    private static String registerFails(Register register, String name, String email, String password) {
        fill(register, name, email, password);
        // The form's checks show their alert without a server round trip, so a short settle is
        // enough before the message is read.
        settle(100);
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        dialog().dismiss();
        return message;
    }

    private List<String> productTitles(Activity purchases) {
        List<String> titles = new ArrayList<>();
        ViewGroup list = purchases.findViewById(R.id.products);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.pro_product_title);
            // Children without a product title view are skipped, so only product rows are counted.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Registers the account through the app's own call. */
    private void register(String email, String name, String password) {
        // A one-element array lets the anonymous callback set a flag the waiting lambda can read.
        boolean[] done = {false};
        ForecastApi.registerAccount(main, email, name, password, new OnApiRequestDone<Object>() {
            @Override
            public void onSuccess(Object result) {
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
                // Any API error fails the test with the error's message.
                throw new AssertionError(e.getMessage());
            }
        });
        assertTrue(waitFor(() -> done[0], 10000));
    }

    private interface Registration {
        /**
         * Matches the signature of Broadcaster's registerFor... methods, so they can be passed as
         * method references.
         */
        void register(Context context, BroadcastReceiver receiver);
    }

    /** Listens for one of the app's broadcasts; the flag turns true when it comes. */
    private boolean[] listen(Registration registration) {
        boolean[] received = {false};
        registration.register(main, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag is never reset, so it stays true after the first broadcast of that
                // kind.
                received[0] = true;
            }
        });
        return received;
    }
}
