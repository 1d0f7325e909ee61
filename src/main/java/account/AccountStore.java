package account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.R;

/**
 * The logged-in user, kept in SharedPreferences so it survives restarts. The user is the JSON
 * object that login, register and branchStaff answer; nothing is read before first use.
 */
public class AccountStore {

    public static final AccountStore instance = new AccountStore();

    private static final String PREFS_NAME = "account";
    private static final String KEY_USER = "user";
    private static final String KEY_SUPPORT_EMAIL = "supportEmail";
    private static final String KEY_SUPPORT_PHONE = "supportPhone";

    private int billCount;

    private AccountStore() {
    }

    public static AccountStore getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences() {
        return App.getAppInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored user, or null when nobody is logged in.
     */
    public synchronized JSONObject getCurrentUser() {
        String stored = getPreferences().getString(KEY_USER, null);
        if (stored != null) {
            try {
                return new JSONObject(stored);
            } catch (JSONException e) {
                // An unreadable entry counts as no user.
            }
        }
        return null;
    }

    /**
     * Keeps the user from a login, register or branchStaff response. Answers false, and keeps
     * nothing, when the response has no token or no email. The support contacts it carries are
     * kept apart from the user, so they stay available after logout.
     */
    public synchronized boolean saveUser(JSONObject user) {
        if (TextUtils.isEmpty(user.optString("token", "")) || TextUtils.isEmpty(user.optString("email", ""))) {
            return false;
        }
        SharedPreferences.Editor editor = getPreferences().edit().putString(KEY_USER, user.toString());
        String supportEmail = user.optString("supportEmail", "");
        if (!supportEmail.isEmpty()) {
            editor.putString(KEY_SUPPORT_EMAIL, supportEmail);
        }
        String supportPhone = user.optString("supportPhone", "");
        if (!supportPhone.isEmpty()) {
            editor.putString(KEY_SUPPORT_PHONE, supportPhone);
        }
        editor.apply();
        return true;
    }

    public boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    public boolean isLoggedOut() {
        return !isLoggedIn();
    }

    /**
     * Open bills of the branch, as the app last loaded them; 0 when nobody is logged in.
     */
    public int getBillCount() {
        return isLoggedIn() ? billCount : 0;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /**
     * The session token, sent as the Cookie header; null when nobody is logged in.
     */
    public String getToken() {
        return getUserString("token");
    }

    public String getMerchantName() {
        return getUserString("merchantName");
    }

    public String getBranchName() {
        return getUserString("branchName");
    }

    /**
     * The support email the last user came with, else the app's own.
     */
    public String getSupportEmail() {
        return getPreferences().getString(KEY_SUPPORT_EMAIL,
                App.getAppInstance().getString(R.string.support_email));
    }

    /**
     * The support phone the last user came with, else the app's own.
     */
    public String getSupportPhone() {
        return getPreferences().getString(KEY_SUPPORT_PHONE,
                App.getAppInstance().getString(R.string.support_phone));
    }

    public synchronized void logout() {
        getPreferences().edit().remove(KEY_USER).apply();
        billCount = 0;
    }

    private String getUserString(String name) {
        JSONObject user = getCurrentUser();
        return user == null ? null : user.optString(name, null);
    }
}
