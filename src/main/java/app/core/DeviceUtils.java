package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.UUID;

import au.com.selrenor.android.merchant.App;

public class DeviceUtils {

    private static final String PREFS_NAME = "device";
    private static final String KEY_INSTALLATION_ID = "installationId";

    /**
     * A random id made on first use and kept until the app is uninstalled.
     */
    public static synchronized String getInstallationId() {
        SharedPreferences preferences = App.getAppInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALLATION_ID, id).apply();
        }
        return id;
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-T510"; the model alone when it already names the
     * manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics()));
    }

    /**
     * Height of the screen in pixels.
     */
    public static int getScreenSize() {
        return getDisplayMetrics().heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics() {
        return App.getAppInstance().getResources().getDisplayMetrics();
    }
}
