package au.com.selrenor.android.merchant.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import account.AccountStore;
import au.com.selrenor.android.merchant.Host;
import backend.MerchantBackend;

/** A member of staff signed in on a device at 90 % battery, on the charger. */
final class Staff {

    private Staff() {
    }

    /** Registers an account with the stand-in backend, stores it as the app's user and returns its email. */
    static String signIn(MerchantBackend backend) throws Exception {
        // The battery state the system keeps as a sticky broadcast on every device.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        String email = "staff" + System.nanoTime() + "@shop.example";
        assertTrue(AccountStore.getInstance().saveUser(
                Host.call(backend, "POST", "account/local/register", "email=" + email + "&password=secret1&firstName=Ann&lastName=Lee", null)));
        return email;
    }
}
