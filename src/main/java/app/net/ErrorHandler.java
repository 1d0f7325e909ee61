/*
 * Volley error listener that turns failed requests into messages shown on an AppBaseActivity. A
 * 403 response logs the account out first, then the loading indicator is hidden, and the message
 * is chosen unless the error is suppressed or there is no activity. The message is a network-error
 * string carrying a numeric code, a string resource named from the body's JSON "code" or from the
 * HTTP status, or the server's own "message" text. Subclasses tune this through the protected
 * hooks shouldSuppressError, shouldHandleErrorCode and onErrorCode.
 */
package app.net;

import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.AppBaseActivity;

import java.io.UnsupportedEncodingException;

import app.core.Logger;
import account.AccountStore;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHandler implements Response.ErrorListener {

    /**
     * May be null, in which case every display helper does nothing.
     */
    protected AppBaseActivity activity;

    public ErrorHandler(AppBaseActivity activity) {
        this.activity = activity;
    }

    private CharSequence getErrorText(int resId, Object... args) {
        if (activity == null) {
            return "Unknown error";
        } else {
            return activity.getString(resId, args);
        }
    }

    private void showErrorResId(int resId) {
        if (activity != null) {
            activity.showErrorResource(resId);
        }
    }

    private void showErrorText(CharSequence text) {
        if (activity != null) {
            activity.showError(text);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        NetworkResponse response = error.networkResponse;
        // The logout runs before the suppression and activity checks, so it happens even when no
        // message is shown.
        if (response != null && response.statusCode == 403) {
            // forbidden
            AccountStore.getInstance().logout();
        }
        if (activity != null) {
            activity.hideLoading();
        }
        // The loading indicator is hidden before this check, so suppressed errors still clear it.
        if (shouldSuppressError(error) || activity == null) {
            return;
        }
        // Code 12002 marks a failure that produced no server response at all.
        if (response == null) {
            // no response from the server
            this.showErrorText(getErrorText(R.string.error_network_error_code, 12002));
        } else {
            try {

                // The charset comes from the response's Content-Type header.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                try {

                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("code")) {

                        int code = jsonObject.getInt("code");

                        // special handling of error codes
                        if (shouldHandleErrorCode(code)) {
                            onErrorCode(code);
                        } else {

                            // The resource is looked up by name, so code 4001 looks for
                            // "error_4001", and getIdentifier returns 0 when no such string
                            // exists.
                            int strResId = activity.getResources().getIdentifier("error_" + code, "string", activity.getPackageName());

                            if (strResId == 0) {
                                // If "message" is missing, getString throws, and the catch below
                                // shows code 12005 instead.
                                this.showErrorText(jsonObject.getString("message"));
                            } else {
                                this.showErrorResId(strResId);
                            }
                        }

                    } else {

                        // With no "code" field, the HTTP status names the resource, so 500 looks
                        // for "error_500", and code 12003 is shown when none is found.
                        int strResId = activity.getResources().getIdentifier("error_" + response.statusCode, "string", activity.getPackageName());

                        if (strResId == 0) {
                            this.showErrorText(getErrorText(R.string.error_network_error_code, 12003));
                        } else {
                            this.showErrorResId(strResId);
                        }
                    }
                } catch (JSONException e) {
                    Logger.log(e);
                    // Code 12005 means the body was not a JSON object or lacked the fields read
                    // above.
                    activity.showError(getErrorText(R.string.error_network_error_code, 12005));
                }
            } catch (UnsupportedEncodingException e) {
                Logger.log(e);
                // Code 12004 means the charset from the headers is unsupported.
                activity.showError(getErrorText(R.string.error_network_error_code, 12004));
            }
        }
    }

    /**
     * Returning true skips all messages, but the 403 logout and hideLoading have already run.
     */
    protected boolean shouldSuppressError(VolleyError error) {
        return false;
    }

    /**
     * Called from {@link #onErrorResponse(VolleyError)} when and only when
     * {@link #shouldHandleErrorCode(int)} with the same {@code errorCode} returns {@code true}.
     *
     * @param errorCode error code
     */
    @SuppressWarnings("unused")
    protected void onErrorCode(int errorCode) {
    }

    /**
     * Returning true for a code routes it to onErrorCode instead of the resource lookup.
     */
    protected boolean shouldHandleErrorCode(int errorCode) {
        return false;
    }
}
