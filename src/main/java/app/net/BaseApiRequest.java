/*
 * Base for the app's Volley requests: it stores the body parameters and success listener, and on
 * each dispatch attaches device, network and location headers plus the stored session token as a
 * cookie. Subclasses supply parseNetworkResponse, Volley calls getHeaders, getParams and
 * getPriority while sending, and deliverResponse passes the parsed result to the listener. Every
 * request is sent once, with no retry and no caching.
 */
package app.net;

import android.location.Location;
import android.os.Build;

import au.com.selrenor.android.merchant.App;
import app.core.DeviceUtils;
import account.AccountStore;
import state.DeviceStatus;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class BaseApiRequest extends Request {

    private final Response.Listener listener;
    private final Map bodyParams;

    /**
     * Subclasses can clear these to omit the device headers or the Cookie header for a given
     * request.
     */
    protected boolean sendDeviceHeaders = true;
    protected boolean sendCookie = true;
    /**
     * Null means no explicit priority, so getPriority derives one from the request sequence.
     */
    private Priority priority = null;

    public BaseApiRequest(int method, String url, Map params,
                          Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        // set default retry policy
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        this.bodyParams = params;
        this.listener = listener;

        setShouldCache(false);
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setSendCookie(boolean sendCookie) {
        this.sendCookie = sendCookie;
    }

    @Override
    protected void deliverResponse(Object response) {
        // The listener is invoked without a null check, so the constructor must receive a non-null
        // one.
        listener.onResponse(response);
    }

    @Override
    public Map getHeaders() {

        // A new map is built on every call, so the values reflect the device state at send time.
        Map<String, String> headers = new HashMap<>();

        if (sendDeviceHeaders) {
            headers.put("Sec-Origin", "Contoso");
            headers.put("C-Device-ID", DeviceUtils.getInstallationId());
            headers.put("C-Device-Model", DeviceUtils.getDeviceName());
            headers.put("C-Device-System", "Android");
            headers.put("C-System-Version", Build.VERSION.RELEASE);
            headers.put("C-Version", App.getAppInstance().getVersionName());
            headers.put("C-WIFI", App.getAppInstance().isWifiConnected() ? "Y" : "N");
            // The carrier header is left out entirely when no operator is known.
            if (App.getAppInstance().getOperator() != null)
                headers.put("C-Carrier", App.getAppInstance().getOperator());
            headers.put("C-Signal-Strength", String.valueOf(DeviceStatus.getInstance().getSignalStrength()));

            Location location = App.getAppInstance().getLastLocation();
            if (location != null) {
                // Locale.US forces '.' as the decimal separator on every device, so an accuracy of
                // 12.34 is sent as "12.3".
                headers.put("C-Accuracy", String.format(Locale.US, "%.1f", location.getAccuracy()));
                // Longitude comes first: longitude 151.2093 and latitude -33.8688 give
                // "151.20930,-33.86880".
                headers.put("C-Coordinate", String.format(Locale.US, "%.5f,%.5f",
                        location.getLongitude(), location.getLatitude()));
                headers.put("C-Speed", String.format(Locale.US, "%.1f", location.getSpeed()));
            }
        }

        // The token is sent as the raw Cookie value, and no Cookie header is sent while there is
        // no token.
        if (sendCookie && AccountStore.getInstance().getToken() != null) {
            headers.put("Cookie", AccountStore.getInstance().getToken());

        }

        return headers;

    }

    @Override
    protected Map getParams() {
        return bodyParams;
    }

    @Override
    public Priority getPriority() {

        // An explicit setPriority value always wins; otherwise sequence 0 gets NORMAL and any
        // other sequence gets HIGH.
        if (priority == null) {
            if (getSequence() == 0) {
                return Priority.NORMAL;
            } else {
                return Priority.HIGH;
            }
        } else {
            return priority;
        }
    }
}
