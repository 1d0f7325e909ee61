/*
 * Builds the absolute endpoint URLs the app calls, each by appending a fixed relative path to the
 * base URL that AppConfig returns at call time. The base is read on every call and never stored,
 * so a changed base applies to the next URL built. A single lazily created instance is shared
 * through getInstance.
 */
package app.net;

import android.net.Uri;

import app.core.AppConfig;

public class ApiUrls {

    /**
     * Declared volatile so that the double-checked locking in getInstance only ever hands out a
     * fully constructed object.
     */
    private volatile static ApiUrls instance = null;
    /**
     * Paths are appended with no separator, so the base must end with a slash: a base of
     * ".../api/" plus "issue" gives ".../api/issue".
     */
    private String getBaseUrl() {
        return AppConfig.getInstance().getBaseUrl();
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two
     * threads that both saw null from each creating one.
     */
    public static ApiUrls getInstance() {
        if (instance == null) {
            synchronized (ApiUrls.class) {
                if (instance == null) {
                    instance = new ApiUrls();
                }
            }
        }
        return instance;
    }

    public String getLoginUrl() {
        return getBaseUrl() + "account/local/login";
    }

    public String getRegisterUrl() {
        return getBaseUrl() + "account/local/register";
    }

    public String getIssueUrl() {
        return getBaseUrl() + "issue";
    }

    public String getPayUrl() {
        return getBaseUrl() + "coupon/pay";
    }

    public String getPayHistoryUrl() {
        // Keeps a trailing slash so that callers can append an identifier directly.
        return getBaseUrl() + "coupon/pay/history/";
    }

    /**
     * payId is concatenated as given, with no encoding, unlike the deeplink variant below.
     */
    public String getPayUpdateUrl(String payId) {
        return getBaseUrl() + "coupon/pay/update/" + payId;
    }

    public String getSevenDaySummaryUrl() {
        return getBaseUrl() + "coupon/summary/7days";
    }

    public String getTodaySummaryUrl() {
        return getBaseUrl() + "coupon/summary/today";
    }
    
    public String getPushTokenUrl() {
        return getBaseUrl() + "account/local/update/pushToken";
    }

    public String getPushStatusUrl() {
        return getBaseUrl() + "account/local/update/pushStatus";
    }

    public String getDeviceStatusUrl() {
        return getBaseUrl() + "account/local/update/deviceStatus";
    }

    public String getPaymentRequestDeeplinkUrl() {
        return getBaseUrl() + "coupon/pay/payment-request-deeplink";
    }

    /**
     * Uri.encode escapes characters such as '&', '?' and '/', so the whole link stays inside the
     * single deeplink query value.
     */
    public String getPaymentRequestDeeplinkWithLink(String paymentRequestDeeplink) {
        return getBaseUrl() +
                "coupon/pay/payment-request-deeplink" +
                "?deeplink=" +
                Uri.encode(paymentRequestDeeplink);
    }

    public String getBranchStaffUrl() {
        return getBaseUrl() + "account/local/me/branchStaff";
    }
}
