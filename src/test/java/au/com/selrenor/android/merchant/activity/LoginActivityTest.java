/*
 * Drives the login screen end to end under Robolectric against a merchant backend that each test
 * starts before it runs and stops after. Tests reach the screen the way a user does: splashNext
 * launches the app and lets the splash's one-second delay pass, then open checks that the
 * resulting intent targets LoginActivity and builds the activity from it. Accounts are registered
 * straight on the backend. The helpers then fill the fields, click the button, and wait either for
 * the bill screen or for an error dialog found by its fragment tag. The stored user and market
 * live in the AccountStore and AppConfig singletons, which several tests write before the screen
 * opens.
 */
package au.com.selrenor.android.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import account.AccountStore;
import app.core.AppConfig;
import app.core.Market;
import app.net.ApiUrls;
import au.com.selrenor.android.merchant.Host;
import au.com.selrenor.android.merchant.R;
import backend.MerchantBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in startBackend before every test; the error test stops it mid-test, so stopBackend
     * then stops it a second time.
     */
    private MerchantBackend backend;

    @Before
    public void startBackend() {
        backend = Host.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Starts the launcher; after 1 s the splash opens the login screen when no user is stored. */
    private Intent splashNext() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        idle(1000);
        // Returns null if the splash started nothing within that second, and open then fails with
        // a NullPointerException on getComponent.
        return shadowOf(splash).getNextStartedActivity();
    }

    private LoginActivity open(Intent next) {
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so anything the screen queues
        // on resume is pending when the test acts.
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** An account made as another device would make it: POST register to the backend. */
    private JSONObject account(String email, String password) throws Exception {
        // The form body is joined by plain concatenation with no URL encoding, so a value holding
        // '&' or '=' would split into other fields; the returned JSON serves the tests as a
        // stored-user record.
        return Host.call(backend, "POST", "account/local/register",
                "firstName=Ann&lastName=Lee&email=" + email + "&password=" + password, null);
    }

    private static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.email_sign_in).performClick();
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity, so this
        // can be polled again and again; it gives null while nothing has been started.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void waitForBills(LoginActivity login) throws InterruptedException {
        // The sign-in answer comes back from the backend, so the test waits until the login screen
        // has started BillActivity.
        Host.waitFor(() -> BillActivity.class.getName().equals(started(login)));
        // Opening the bills must also finish the login screen, so Back cannot return to it.
        assertTrue(login.isFinishing());
    }

    /** Runs the pending fragment transactions only, not the answers waiting on the main looper. */
    private static DialogFragment dialog(LoginActivity login, String tag) {
        // Showing a DialogFragment only queues a transaction, and findFragmentByTag misses it
        // until that transaction runs; the result is null when no fragment has the tag.
        login.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) login.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void signInSavesTheUserAndOpensTheBillsAlsoOnTheNextStart() throws Exception {
        // Registered first so the credentials used below are accepted.
        account("owner@shop.example", "secret");
        LoginActivity login = open(splashNext());
        EditText password = login.findViewById(R.id.login_password);
        InputMethodManager imm = (InputMethodManager) login.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is opened so the test can see sign-in hide it.
        imm.showSoftInput(password, 0);

        // The padded email must be trimmed, since the stored user's email checked below has no
        // spaces.
        signIn(login, " owner@shop.example ", "secret");
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Checked right after the click, before waiting, so the loading dialog must show while the
        // request is in flight.
        assertNotNull(dialog(login, "Loading"));
        waitForBills(login);
        assertEquals("owner@shop.example", AccountStore.getInstance().getCurrentUser().getString("email"));
        // A second launch now finds the saved user and skips the login screen.
        assertEquals(BillActivity.class.getName(), splashNext().getComponent().getClassName());
    }

    /** Five taps on the logo within 3 s, the staff password, then the button registers. */
    private static void enterRegisterMode(LoginActivity login) {
        // Unfilled tap slots are 0: past 3 s of uptime fewer than five taps do nothing.
        idle(3000);
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.start_logo).performClick();
        }
        // The fifth tap inside the window opens the staff-password dialog.
        DialogFragment staff = dialog(login, "registerPwdDialog");
        ((EditText) staff.getDialog().findViewById(R.id.unlock_password)).setText("STAFF_PASSWORD_PLACEHOLDER");
        // A matching password switches the sign-in button to the register label, as the next test
        // checks.
        staff.getDialog().findViewById(R.id.staff_check_password).performClick();
    }

    @Test
    public void registerModeRegistersTheNewAccount() throws Exception {
        LoginActivity login = open(splashNext());
        enterRegisterMode(login);
        Button button = login.findViewById(R.id.email_sign_in);
        assertEquals(login.getString(R.string.login_register), button.getText().toString());

        // In register mode the click registers this new email instead of logging in.
        signIn(login, "new@shop.example", "secret");
        waitForBills(login);
        JSONObject user = AccountStore.getInstance().getCurrentUser();
        // These are the values the test expects for a new account; the expected branch name "new"
        // is the part of the email before '@'.
        assertEquals("Merchant Account", user.getString("merchantName"));
        assertEquals("new", user.getString("branchName"));
    }

    @Test
    public void resumingWithAStoredUserChecksTheStaffAndOpensTheBills() throws Exception {
        JSONObject user = account("owner@shop.example", "secret");
        Intent next = splashNext();
        // A user stored before the login screen resumes, with details the backend has since changed.
        AccountStore.getInstance().saveUser(new JSONObject(user.toString()).put("branchName", "Old St"));
        LoginActivity login = open(next);
        // Runs 200 ms of main-looper work so the resumed screen starts its check of the stored
        // user.
        idle(200);
        waitForBills(login);
        // The stored "Old St" has been replaced by the branch name the backend now holds.
        assertEquals("owner", AccountStore.getInstance().getCurrentUser().getString("branchName"));
    }

    private static void waitForError(LoginActivity login, String message) throws InterruptedException {
        // Error dialogs are tagged "Error" followed by the shown message, so the exact text is
        // part of the match.
        Host.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("Error" + message) != null);
    }

    @Test
    public void aPasswordOutsideTheLengthLimitsPutsTheErrorOnTheFieldAndSendsNothing() throws Exception {
        // One character over the configured maximum. The account is registered with this password,
        // so if it were sent the backend would accept it, and any rejection must come from the
        // field check.
        String tooLong = "p".repeat(app.getResources().getInteger(R.integer.password_maxLength) + 1);
        account("owner@shop.example", tooLong);
        LoginActivity login = open(splashNext());
        EditText password = login.findViewById(R.id.login_password);
        // Tries one character under the minimum, then one over the maximum, on the same screen.
        for (String outside : new String[] {"p".repeat(app.getResources().getInteger(R.integer.password_minLength) - 1), tooLong}) {
            signIn(login, "owner@shop.example", outside);
            assertEquals(login.getString(R.string.error_password_invalid_length), String.valueOf(password.getError()));
            // No loading dialog means no request was started.
            assertNull(login.loadingDialog);
        }
    }

    @Test
    public void signInErrorsShowTheCodesStringTheBackendsMessageOrTheNetworkCode() throws Exception {
        account("owner@shop.example", "secret");
        LoginActivity login = open(splashNext());
        // The test expects a wrong password to show the app's own error_1009 string.
        signIn(login, "owner@shop.example", "wrong1");
        waitForError(login, login.getString(R.string.error_1009));
        // No error_400 string: the backend's own message. Loading shows again on the second try.
        signIn(login, "", "secret");
        assertNotNull(dialog(login, "Loading"));
        waitForError(login, "Missing parameter email");
        // With the backend stopped the request fails to connect, and the test expects the network
        // error string formatted with 12002.
        backend.stop();
        signIn(login, "owner@shop.example", "secret");
        waitForError(login, login.getString(R.string.error_network_error_code, 12002));
        // None of the three failures opened another screen.
        assertNull(started(login));
    }

    @Test
    public void registeringAnExistingEmailRetriesOnceAsALogin() throws Exception {
        // The email already exists, so the registration fails and the screen retries with the same
        // credentials as a login.
        account("owner@shop.example", "secret");
        LoginActivity login = open(splashNext());
        enterRegisterMode(login);
        signIn(login, "owner@shop.example", "secret");
        waitForBills(login);
        // "Ann Lee" is the name account() registered, which shows that the stored user came from
        // the login reply and not from a new registration.
        assertEquals("Ann Lee", AccountStore.getInstance().getCurrentUser().getString("merchantName"));
    }

    @Test
    public void onlyFiveLogoTapsWithinThreeSecondsAskForTheStaffPasswordWhichMustMatch() {
        LoginActivity login = open(splashNext());
        // The same three-second wait as in enterRegisterMode keeps the zeroed tap slots outside
        // the window.
        idle(3000);
        View logo = login.findViewById(R.id.start_logo);
        // Five taps 0.8 s apart span 3.2 s; a sixth at once makes five within 2.4 s.
        for (int i = 0; i < 5; i++) {
            idle(800);
            logo.performClick();
            assertNull(dialog(login, "registerPwdDialog"));
        }
        logo.performClick();
        DialogFragment staff = dialog(login, "registerPwdDialog");
        EditText password = staff.getDialog().findViewById(R.id.unlock_password);
        password.setText("guess");
        TextView show = staff.getDialog().findViewById(R.id.show_password);
        show.performClick();
        // Show in the staff dialog reveals the typed password and relabels itself.
        assertSame(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(login.getString(R.string.promo_login_hide), show.getText().toString());
        staff.getDialog().findViewById(R.id.staff_check_password).performClick();
        // A wrong staff password only shows a toast, and the button keeps its sign-in label.
        assertEquals(login.getString(R.string.tip_incorrect_password), ShadowToast.getTextOfLatestToast());
        assertEquals(login.getString(R.string.login_sign_in), ((Button) login.findViewById(R.id.email_sign_in)).getText().toString());
    }

    @Test
    public void aRefusedStaffCheckOffersTryAgainWhichRepeatsIt() throws Exception {
        JSONObject user = account("owner@shop.example", "secret");
        Intent next = splashNext();
        AccountStore.getInstance().saveUser(user);
        MerchantBackend gone = MerchantBackend.start(0);
        gone.stop();
        // Nothing listens there any more: the connection is refused.
        System.setProperty("merchant.baseUrl", gone.baseUrl());
        LoginActivity login = open(next);
        idle(200);
        // Waits for the failed staff check to offer the try-again dialog.
        Host.waitFor(() -> dialog(login, "tryAgainDialog") != null);
        // The live backend's URL is restored before the retry, so the repeated check succeeds.
        System.setProperty("merchant.baseUrl", backend.baseUrl());
        ((AlertDialog) dialog(login, "tryAgainDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForBills(login);
    }

    @Test
    public void theStoredMarketIsCheckedAndAnotherChoiceMovesEveryUrl() throws Exception {
        // Stored before the screen opens, so its radio group starts on SG.
        AppConfig.getInstance().setMarket(Market.SG);
        LoginActivity login = open(splashNext());
        assertTrue(((RadioButton) login.findViewById(R.id.rb_sg)).isChecked());
        login.findViewById(R.id.rb_us).performClick();
        assertEquals(Market.US, AppConfig.getInstance().loadMarket());
        // Reflection checks every public no-argument method whose name ends in "Url", so a newly
        // added URL getter is covered too.
        for (Method url : ApiUrls.class.getMethods()) {
            if (url.getName().endsWith("Url") && url.getParameterCount() == 0) {
                // Each URL must now start with the backend's base URL followed by the "us/"
                // segment.
                assertTrue(url.getName(), ((String) url.invoke(ApiUrls.getInstance())).startsWith(backend.baseUrl() + "us/"));
            }
        }
    }

    @Test
    public void helpIsTheMessengerWhenLoggedInTheComposerWhenLoggedOutAndASnackbarOffline() throws Exception {
        JSONObject user = account("owner@shop.example", "secret");
        LoginActivity login = open(splashNext());
        idle(200);
        View help = login.findViewById(R.id.contact_chat);
        // The user is stored after the screen opened, so the click itself must pick the logged-in
        // path.
        AccountStore.getInstance().saveUser(user);
        help.performClick();
        assertEquals("displayMessenger (unidentified user)", lastIntercomCall());
        // The support contacts the user came with stay after logout.
        AccountStore.getInstance().logout();
        help.performClick();
        assertEquals("displayMessageComposer: " + login.getString(R.string.login_help_message,
                user.getString("supportEmail"), user.getString("supportPhone")), lastIntercomCall());

        // With no active network, the help button falls back to a snackbar.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        help.performClick();
        // Runs the posted work that puts the snackbar into the view tree.
        idle(0);
        TextView text = login.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(login.getString(R.string.login_help_message_phone), text.getText().toString());
        TextView ok = login.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(login.getString(R.string.ok), ok.getText().toString());
    }

    private static String lastIntercomCall() {
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("Intercom");
        // Reads the newest log entry tagged "Intercom"; with no entry, get(-1) throws
        // IndexOutOfBoundsException.
        return calls.get(calls.size() - 1).msg;
    }

    @Test
    public void showTogglesThePasswordsVisibilityAndLabel() {
        LoginActivity login = open(splashNext());
        EditText password = login.findViewById(R.id.login_password);
        TextView show = login.findViewById(R.id.login_show_password);
        password.setText("secret");
        show.performClick();
        assertSame(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(login.getString(R.string.promo_login_hide), show.getText().toString());
        // The cursor stays after the six characters of "secret" when the transformation changes.
        assertEquals(6, password.getSelectionStart());
        show.performClick();
        assertSame(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(login.getString(R.string.promo_login_show), show.getText().toString());
    }

    private static int colour(Activity activity, int id) {
        // The background must be a ColorDrawable, or the cast throws ClassCastException.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void theStatusColoursFollowTheConnectivityTheReceiverReports() {
        LoginActivity login = open(splashNext());
        int ok = app.getColor(R.color.status_monitor_background_ok);
        int error = app.getColor(R.color.status_monitor_background_error);
        // Robolectric's device starts on mobile data, without wifi.
        assertEquals(ok, colour(login, R.id.status_monitor_internet_status));
        assertEquals(error, colour(login, R.id.status_monitor_wifi_status));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Wifi is set both by type and as the active network before the broadcast prompts the
        // receiver to read them again.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast, which Robolectric queues on the main looper.
        idle(0);
        assertEquals(ok, colour(login, R.id.status_monitor_wifi_status));
    }
}
