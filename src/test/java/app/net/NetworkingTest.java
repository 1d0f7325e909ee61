/*
 * Robolectric tests of the networking layer, some against a local backend started through Host.
 * They cover per-market URLs, the app's shared request queue with cookie sign-in, headers and
 * priorities, charset-aware body parsing, ErrorHandler's messages and logout, and
 * TieredImageCache's split storage. The tests use app-wide singletons such as AccountStore,
 * AppConfig and ApiUrls. Inside the first test, the order matters: the second request is signed in
 * only because the first answer was saved as the user.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import account.AccountStore;
import app.core.AppConfig;
import app.core.DeviceUtils;
import app.core.Market;
import au.com.selrenor.android.merchant.App;
import au.com.selrenor.android.merchant.Host;
import au.com.selrenor.android.merchant.R;
import au.com.selrenor.android.merchant.activity.LoginActivity;
import backend.MerchantBackend;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Started only by tests that need a server; stopBackend runs after each test, and its null
     * check covers the tests that never started one.
     */
    private MerchantBackend backend;

    @After
    public void stopBackend() {
        if (backend != null) {
            backend.stop();
        }
    }

    private static void signIn(String token) throws Exception {
        // Storing a user with a token is what makes later requests signed in; the assertion fails
        // the test if the store rejects the JSON.
        assertTrue(AccountStore.getInstance().saveUser(new JSONObject().put("token", token).put("email", "cafe@shop.example")));
    }

    @Test
    public void requestsOnTheAppsQueueReachTheMarketsUrlAndSendTheStoredTokenAsCookie() throws Exception {
        backend = Host.startBackend();
        // The market must be set before URLs are read, since it supplies the path segment, for
        // example "sg/" in the register URL.
        AppConfig.getInstance().setMarket(Market.SG);
        assertEquals(backend.baseUrl() + "sg/account/local/register", ApiUrls.getInstance().getRegisterUrl());
        List<Object> answers = new ArrayList<>();
        // answers::add is the listener; the test goes on only once answers holds the register
        // reply.
        app.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, ApiUrls.getInstance().getRegisterUrl(),
                Map.of("email", "cafe@shop.example", "password", "secret1", "firstName", "Corner", "lastName", "Cafe"),
                answers::add, new ErrorHandler(null)));
        Host.waitFor(() -> answers.size() == 1);
        // Saving the reply as the user puts its token into the Cookie header of the next request.
        assertTrue(AccountStore.getInstance().saveUser((JSONObject) answers.get(0)));

        app.getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, ApiUrls.getInstance().getBranchStaffUrl(), null,
                answers::add, new ErrorHandler(null)));
        Host.waitFor(() -> answers.size() == 2);
        // The merchant name joins the registered first and last names, "Corner" and "Cafe".
        assertEquals("Corner Cafe", ((JSONObject) answers.get(1)).getString("merchantName"));
    }

    @Test
    public void headersCarryTheDeviceAndTheCookieOnlyWithATokenAndSendCookie() throws Exception {
        // The request is never queued; only its headers and priority are inspected, so the
        // listeners do nothing.
        StringApiRequest request = new StringApiRequest(Request.Method.GET, ApiUrls.getInstance().getPayUrl(), null, r -> { }, null);
        Map<String, String> headers = request.getHeaders();
        assertEquals(DeviceUtils.getInstallationId(), headers.get("C-Device-ID"));
        assertEquals(Build.VERSION.RELEASE, headers.get("C-System-Version"));
        assertEquals(app.getVersionName(), headers.get("C-Version"));
        // Holds only while no user token is stored.
        assertFalse(headers.containsKey("Cookie"));
        signIn("t-1");
        // The same request now carries the token, so headers are rebuilt on every getHeaders call
        // rather than fixed at construction.
        assertEquals("t-1", request.getHeaders().get("Cookie"));
        request.setSendCookie(false);
        assertFalse(request.getHeaders().containsKey("Cookie"));

        // Sequence 0 gives NORMAL and sequence 1 gives HIGH; an explicit setPriority then
        // overrides the sequence.
        request.setSequence(0);
        assertEquals(Request.Priority.NORMAL, request.getPriority());
        request.setSequence(1);
        assertEquals(Request.Priority.HIGH, request.getPriority());
        request.setPriority(Request.Priority.LOW);
        assertEquals(Request.Priority.LOW, request.getPriority());
    }

    /**
     * Encodes the body in charset and declares the same charset in Content-Type. For example,
     * "Café" in UTF-16 becomes a 2-byte byte-order mark plus 2 bytes per character, 10 bytes in
     * all.
     */
    private static NetworkResponse response(int status, String body, String charset) {
        return new NetworkResponse(status, body.getBytes(java.nio.charset.Charset.forName(charset)),
                Collections.singletonMap("Content-Type", "application/json; charset=" + charset), false);
    }

    @Test
    public void bodiesAreDecodedWithTheResponsesCharset() throws Exception {
        String url = ApiUrls.getInstance().getPayUrl();
        JsonArrayRequest array = new JsonArrayRequest(Request.Method.GET, url, null, r -> { }, null);
        JsonObjectRequest object = new JsonObjectRequest(Request.Method.GET, url, null, r -> { }, null);
        StringApiRequest string = new StringApiRequest(Request.Method.GET, url, null, r -> { }, null);
        // UTF-16 bytes read as UTF-8 would not give "Café", so these pass only when the parser
        // honours the declared charset.
        assertEquals("Café", ((JSONArray) array.parseNetworkResponse(response(200, "[\"Café\"]", "UTF-16")).result).getString(0));
        assertEquals("Café", ((JSONObject) object.parseNetworkResponse(response(200, "{\"a\":\"Café\"}", "UTF-16")).result).getString("a"));
        assertEquals("Café", string.parseNetworkResponse(response(200, "Café", "UTF-16")).result);
        // A body of the wrong JSON shape yields a ParseError inside the Response instead of
        // throwing.
        assertTrue(array.parseNetworkResponse(response(200, "{}", "UTF-8")).error instanceof ParseError);
        assertTrue(object.parseNetworkResponse(response(200, "[]", "UTF-8")).error instanceof ParseError);
    }

    @Test
    public void errorHandlerShowsTheMessageForEachKindOfErrorAndLogsOutOn403() throws Exception {
        // A real activity is needed because ErrorHandler shows its messages as fragments tagged
        // "Error" plus the message.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signIn("t-2");
        ErrorHandler handler = new ErrorHandler(activity);
        // These six calls cover a lost connection, a known error code, a server-supplied message,
        // a 500, an unlisted status and a non-JSON body.
        handler.onErrorResponse(new NoConnectionError());
        handler.onErrorResponse(new VolleyError(response(401, "{\"code\":1009,\"message\":\"Incorrect\"}", "UTF-8")));
        handler.onErrorResponse(new VolleyError(response(409, "{\"code\":7777,\"message\":\"Bill already paid\"}", "UTF-8")));
        handler.onErrorResponse(new VolleyError(response(500, "{}", "UTF-8")));
        handler.onErrorResponse(new VolleyError(response(418, "{}", "UTF-8")));
        handler.onErrorResponse(new VolleyError(response(502, "<html>Bad gateway</html>", "UTF-8")));
        // None of the six errors above cleared the session.
        assertTrue(AccountStore.getInstance().isLoggedIn());
        // The token is gone right after the 403 call, before the main looper has run.
        handler.onErrorResponse(new VolleyError(response(403, "{\"code\":403,\"message\":\"Not signed in\"}", "UTF-8")));
        assertNull(AccountStore.getInstance().getToken());
        // Runs pending main-thread work, such as fragment commits, so the lookups below can find
        // the dialogs.
        shadowOf(Looper.getMainLooper()).idle();

        for (String message : new String[]{activity.getString(R.string.error_network_error_code, 12002),
                activity.getString(R.string.error_1009), "Bill already paid", activity.getString(R.string.error_500),
                activity.getString(R.string.error_network_error_code, 12003),
                activity.getString(R.string.error_network_error_code, 12005), activity.getString(R.string.error_403)}) {
            // The message doubles as the failure text, so a missing dialog names itself.
            assertNotNull(message, activity.getSupportFragmentManager().findFragmentByTag("Error" + message));
        }
    }

    @Test
    public void imageKeysAndOtherKeysLiveInTheirOwnCaches() {
        File data = new File(app.getCacheDir(), "data");
        File images = new File(app.getCacheDir(), "images");
        TieredImageCache cache = new TieredImageCache(data, images);
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[]{1, 2, 3};
        cache.put("http://127.0.0.1/logo.PNG", entry);
        cache.put("http://127.0.0.1/logo.png?w=1", entry);
        // One file lands in each folder; the removal below shows the .PNG key was the image one,
        // so an uppercase extension counts as an image and a query string does not.
        assertEquals(1, images.list().length);
        assertEquals(1, data.list().length);
        // Reading back returns the stored bytes.
        assertArrayEquals(entry.data, cache.get("http://127.0.0.1/logo.PNG").data);

        cache.remove("http://127.0.0.1/logo.PNG");
        assertEquals(0, images.list().length);
        // Removing the image key leaves the other cache's entry in place.
        assertNotNull(cache.get("http://127.0.0.1/logo.png?w=1"));
    }
}
