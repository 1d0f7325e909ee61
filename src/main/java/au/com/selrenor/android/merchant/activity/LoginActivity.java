/*
 * Login screen that signs a merchant in or registers one, and can restore a stored session without
 * input. On first resume it schedules autoLogin, which checks the stored user against the branch
 * staff endpoint, then opens the bill screen or offers a retry dialog. toLogin validates the
 * password and posts the credentials through Volley, resubmitting once on one error code. The
 * market picker writes the chosen market to AppConfig, and five quick logo taps unlock register
 * mode behind a password dialog. Connectivity indicators refresh from bus events while resumed.
 */
package au.com.selrenor.android.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.R;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import account.AccountStore;

import receiver.ConnectivityReceiver;

import app.core.AnalyticsManager;
import app.core.AppConfig;
import app.core.InternetStatusEvent;
import app.core.Market;

import app.dialogs.ErrorDialogFragment;
import app.dialogs.PasswordDialogFragment;

import app.net.ApiUrls;
import app.net.BaseApiRequest;
import app.net.ErrorHandler;
import app.net.JsonObjectRequest;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;
import java.util.Map;

import validation.StringValidator;

import org.json.JSONObject;

import com.android.volley.VolleyError;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppBaseActivity {
    private EditText usernameInput;
    private EditText passwordInput;

    private View logoView;
    private Button signInButton;
    private TextView internetStatusView;
    private TextView wifiStatusView;

    private PasswordDialogFragment registerPasswordDialog;
    /**
     * Set once the register password dialog is confirmed and never cleared, so the first submit of
     * each later login goes to the register URL with placeholder names.
     */
    private boolean registerMode;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * False while the password is masked; showPwd reads it before flipping it.
     */
    private boolean passwordVisible;

    /**
     * Reused across failures; its retry listener is replaced on each show.
     */
    private ErrorDialogFragment tryAgainDialog;

    /**
     * Set when autoLogin is scheduled, so a resume before the delayed task fires schedules no
     * other one.
     */
    private boolean autoLoginStarted = false;

    /**
     * Schedule auto login.
     * When offline, waits 15 seconds if the device booted less than two minutes ago,
     * otherwise 100ms.
     */
    private void scheduleAutoLogin() {
        // Created on the calling thread, which is the main thread when called from onResume, so
        // both delayed tasks run there.
        Handler handler = new Handler();
        if (!App.getAppInstance().isNetworkConnected()) {
            // This works because onResume calls super.onResume first, so resumed is already true.
            // The dialog covers the offline wait and is hidden just before autoLogin, which shows
            // its own if a user is stored.
            showLoading();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    autoLogin();
                }
            }, SystemClock.elapsedRealtime() < 120000 ? 15000 : 100);
        } else {
            // Online, the check runs after 200 ms with no loading dialog during the wait.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoLogin();
                }
            }, 200);
        }
    }

    private void initViews() {
        Market market = AppConfig.getInstance().loadMarket();
        // The stored market's button is checked before the change listener is attached, so
        // restoring it does not write the market back. Any Market value other than US, AU or SG
        // throws.
        switch (market) {
            case US:
                ((RadioButton) findViewById(R.id.rb_us)).setChecked(true);
                break;
            case AU:
                ((RadioButton) findViewById(R.id.rb_au)).setChecked(true);
                break;
            case SG:
                ((RadioButton) findViewById(R.id.rb_sg)).setChecked(true);
                break;
            default:
                throw new IllegalArgumentException("Unhandled MarketCode " + market);
        }

        ((RadioGroup) findViewById(R.id.group_countries)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Each tap stores that market in AppConfig right away, before any login is sent.
                if (id == R.id.rb_us) {
                    AppConfig.getInstance().setMarket(Market.US);
                } else if (id == R.id.rb_au) {
                    AppConfig.getInstance().setMarket(Market.AU);
                } else if (id == R.id.rb_sg) {
                    AppConfig.getInstance().setMarket(Market.SG);
                } else {
                    throw new IllegalArgumentException("Unhandled radio button id" + id);
                }
            }
        });

        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        logoView = findViewById(R.id.start_logo);
        signInButton = findViewById(R.id.email_sign_in);

        ((TextView)findViewById(R.id.contact_chat)).setText(Html.fromHtml(getString(R.string.contact_login)));
        ((TextView)findViewById(R.id.app_version)).setText(Html.fromHtml(getString(R.string.app_version, App.getAppInstance().getVersionName())));


        internetStatusView = findViewById(R.id.status_monitor_internet_status);
        wifiStatusView = findViewById(R.id.status_monitor_wifi_status);
        // Set once here; later updates arrive through onChangeInternet.
        updateConnectivityStatus();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity, not just while resumed.
        registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Open bill screen.
     */
    private void openBill() {
        // The login screen finishes after starting the bill screen, so back does not return to it.
        Intent intent = new Intent(this, BillActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Hide the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The password field's window token identifies this activity's window, whichever field
            // has focus.
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        }
    }

    /**
     * Click logo 5 times within 3 seconds to go to register mode
     */
    private void setupRegisterTrigger() {
        // Holds the uptime of the last five logo taps, oldest first. It is captured by the
        // listener, so it persists for the activity's life.
        final long[] hits = new long[5];

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // copy the hits backwards, such that hits[0] = hits[1]
                System.arraycopy(hits, 1, hits, 0, hits.length - 1);

                // update the last element of the array with current time
                hits[hits.length - 1] = SystemClock.uptimeMillis();

                // if the first click is within 3 seconds in the past.
                if (hits[0] >= SystemClock.uptimeMillis() - 3000) {
                    // Example: taps at uptime 10000, 10400, 10900, 11500 and 12600 leave hits[0] =
                    // 10000, and 10000 >= 12600 - 3000, so the fifth tap opens the dialog. A sixth
                    // tap at 12800 also passes, which is why the dialog is shown only when not
                    // already added.
                    if (registerPasswordDialog == null) {
                        registerPasswordDialog = new PasswordDialogFragment();
                    }
                    // The listener is set again on each trigger; confirming only flips the mode
                    // and button label, it submits nothing.
                    registerPasswordDialog.setListener(new PasswordDialogFragment.PasswordDialogListener() {
                        @Override
                        public void onPasswordConfirmed() {
                            // Change to Register mode
                            registerMode = true;
                            signInButton.setText(R.string.login_register);
                            Toast.makeText(getApplicationContext(), R.string.tip_to_register, Toast.LENGTH_LONG).show();
                        }
                    });

                    if (!registerPasswordDialog.isAdded() || registerPasswordDialog.isHidden()) {
                        registerPasswordDialog.show(getSupportFragmentManager(), "registerPwdDialog");
                    }
                }
            }
        });
    }

    /**
     * retry false marks a user-started submit. retry true is the single automatic resubmit after
     * error code 1210, and it always goes to the login URL, even in register mode.
     */
    private void submitLogin(final boolean retry) {
        // The loading dialog is hidden both in the success listener and in shouldSuppressError, so
        // either outcome clears it.
        showLoading();
        Map<String, String> params = new HashMap<>();

        // The trimmed username is formatted into the login_email string resource, so the sent
        // email comes from that template rather than exactly as typed.
        params.put("email", getString(R.string.login_email, usernameInput.getText().toString().trim()));
        params.put("password", passwordInput.getText().toString().trim());

        if (!retry && registerMode) {
            params.put("firstName", "Merchant");
            params.put("lastName", "Account");
        }

        // The same condition that adds the placeholder names chooses the register URL, so both
        // apply only on a first attempt in register mode.
        String url = (!retry && registerMode) ? ApiUrls.getInstance().getRegisterUrl() : ApiUrls.getInstance().getLoginUrl();

        BaseApiRequest request = new JsonObjectRequest(Request.Method.POST,
                url,
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        hideLoading();
                        // A null response, or a user that AccountStore does not save, counts as
                        // failure and shows network error code 10005.
                        if (response != null && AccountStore.getInstance().saveUser(response)) {
                            AnalyticsManager.getInstance().trackSession();
                            openBill();
                        } else {
                            showError(getString(R.string.error_network_error_code, 10005));
                        }
                    }
                },
                new ErrorHandler(this) {
                    // Error 1210 triggers one retry; 1009 is handled on the retry
                    @Override
                    protected boolean shouldHandleErrorCode(int code) {
                        // && binds tighter than ||, so this reads (!retry && code == 1210) ||
                        // (retry && code == 1009). The first attempt claims only 1210 and the
                        // retry only 1009, so at most one resubmit happens.
                        return !retry && code == 1210 || retry && code == 1009;
                    }

                    @Override
                    protected boolean shouldSuppressError(VolleyError error) {
                        // Runs for every failed request, so the loading dialog is cleared.
                        // Returning false leaves the error unsuppressed, unlike the auto-login
                        // handler, which returns true.
                        hideLoading();
                        return false;
                    }

                    @Override
                    protected void onErrorCode(int errorCode) {
                        // Both branches need the activity resumed, so an error arriving after the
                        // user left triggers neither the resubmit nor the dialog.
                        if (resumed && errorCode == 1210) {
                            submitLogin(true);
                        } else if (resumed && errorCode == 1009) {
                            showErrorResource(R.string.error_1009);
                        }
                    }
                }
        );

        request.setSendCookie(false);
        App.getAppInstance().getRequestQueue().add(request);
    }

    private void showTryAgainDialog() {
        if (tryAgainDialog == null) {
            tryAgainDialog = new ErrorDialogFragment();
        }

        // Retry calls autoLogin directly rather than scheduleAutoLogin, so there is no offline
        // delay.
        tryAgainDialog.setRetryListener(new ErrorDialogFragment.RetryListener() {
            @Override
            public void onRetry() {
                autoLogin();
            }
        });

        // Shown only if not already added or currently hidden, so repeated failures do not stack
        // dialogs.
        if (!tryAgainDialog.isAdded() || tryAgainDialog.isHidden()) {
            tryAgainDialog.show(getSupportFragmentManager(), "tryAgainDialog");
        }
    }

    /**
     * Send staff api to verify the stored user.
     * If verify success, the app will open the bill screen.
     * Otherwise a try again dialog is shown.
     */
    private void autoLogin() {
        // Without a stored user nothing is sent and no dialog appears, leaving the form for manual
        // login.
        if (AccountStore.getInstance().getCurrentUser() == null) {
            return;
        }

        showLoading();

        // A GET with no body; nothing from the form is sent.
        JsonObjectRequest staffApiRequest = new JsonObjectRequest(
                Request.Method.GET,
                ApiUrls.getInstance().getBranchStaffUrl(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        hideLoading();
                        // Like a failed request (error handler below), this shows only the
                        // try-again dialog.
                        if (response == null || !AccountStore.getInstance().saveUser(response)) {
                            showTryAgainDialog();
                        } else {
                            openBill();
                        }
                    }
                },
                new ErrorHandler(this) {
                    // Do not show any errors for auto login, only the try-again dialog.
                    @Override
                    public boolean shouldSuppressError(VolleyError error) {
                        showTryAgainDialog();
                        return true;
                    }
                });

        App.getAppInstance().getRequestQueue().add(staffApiRequest);
    }

    private void updateConnectivityStatus() {
        // Each indicator is recomputed from the app's current state on every call, so one missed
        // event is corrected by the next.
        if (!App.getAppInstance().isNetworkConnected()) {
            internetStatusView.setBackgroundResource(R.color.status_monitor_background_error);
        }
        else {
            internetStatusView.setBackgroundResource(R.color.status_monitor_background_ok);
        }

        if (!App.getAppInstance().isWifiConnected()) {
            wifiStatusView.setBackgroundResource(R.color.status_monitor_background_error);
        }
        else {
            wifiStatusView.setBackgroundResource(R.color.status_monitor_background_ok);
        }
    }

    /**
     * Check that the password is not empty and within the allowed length
     * @return true if valid otherwise false
     */
    private boolean isPasswordLengthValid() {
        // Both bounds come from integer resources and are inclusive: a password exactly the
        // minimum or maximum length passes, and an empty one always fails.
        String password = passwordInput.getText().toString();
        int minLength = getResources().getInteger(R.integer.password_minLength);
        int maxLength = getResources().getInteger(R.integer.password_maxLength);
        return StringValidator.isNotEmpty(password) && password.length() >= minLength
                && password.length() <= maxLength;
    }

    /**
     * Validate password input
     * @return true if valid otherwise false
     */
    private boolean validatePasswordInput() {
        if (!isPasswordLengthValid()) {
            // The error shows on the field itself, and nothing is sent until the length passes.
            passwordInput.setError(getString(R.string.error_password_invalid_length));
            return false;
        }

        return true;
    }

    @Subscribe
    public void onChangeInternet(InternetStatusEvent event) {
        updateConnectivityStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // initViews must run first, because it assigns logoView, which setupRegisterTrigger
        // attaches its listener to.
        initViews();
        setupRegisterTrigger();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registerReceiver call in initViews.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prevents a second auto login after returning from dialogs or the background once it has
        // been scheduled.
        if (!autoLoginStarted) {
            autoLoginStarted = true;
            scheduleAutoLogin();
        }
    }

    public void showPwd(View view) {
        TextView loginShowBtn = (TextView) view;
        // Before the flag flips, the label is set to the action the next tap will perform, and the
        // text is shown or masked to match.
        loginShowBtn.setText(passwordVisible ? R.string.promo_login_show : R.string.promo_login_hide);
        passwordInput.setTransformationMethod(passwordVisible ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());
        passwordVisible = !passwordVisible;
        // Changing the transformation method moves the caret, so it is put back at the end of a
        // non-empty password.
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            passwordInput.setSelection(passwordInput.getText().length());
        }
    }

    public void toLiveChat(View view) {
        String supportEmail;
        String supportPhone;

        if (!AccountStore.getInstance().isLoggedIn() && App.getAppInstance().isNetworkConnected()) {
            // The support email and phone are read from AccountStore only in this branch and
            // embedded in the prefilled help message.
            supportEmail = AccountStore.getInstance().getSupportEmail();
            supportPhone = AccountStore.getInstance().getSupportPhone();

            // 1. Open message composer if not logged in but internet is okay.

            String sendMessage = getString(R.string.login_help_message, supportEmail, supportPhone);
            Intercom.client().displayMessageComposer(sendMessage);
        } else if (App.getAppInstance().isNetworkConnected()) {
            // 2. Open messenger if internet is okay.
            Intercom.client().registerUnidentifiedUser();
            Intercom.client().displayMessenger();
        } else {
            // 3. Pop up a Snackbar, with an ack button, to use contact phone number to get help.
            final Snackbar snackbar = Snackbar.make(view, R.string.login_help_message_phone, Snackbar.LENGTH_INDEFINITE);
            // LENGTH_INDEFINITE keeps the snackbar until its OK action dismisses it; the variable
            // is final so the click listener can reach it.
            snackbar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            }).show();
        }
    }

    public void toLogin(View view) {
        // Validate password,  allow email may be not right form.
        if (!validatePasswordInput()) {
            return;
        }
        hideKeyboard();

        // false marks a user-started attempt, so register mode applies if it was unlocked.
        submitLogin(false);
    }

}
