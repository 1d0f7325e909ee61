package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Currency;
import java.util.Locale;

import au.com.selrenor.android.merchant.App;

/**
 * The chosen market, kept across restarts, and what follows from it: the currency symbol and the
 * base URL every API URL is built on.
 */
public class AppConfig {

    /**
     * Java system property holding the server root; runs and tests point it at the stand-in
     * backend.
     */
    public static final String BASE_URL_PROPERTY = "merchant.baseUrl";
    private static final String DEFAULT_BASE_URL = "https://api.selrenor.com.au/";

    private static final String PREFS_NAME = "app_config";
    private static final String KEY_MARKET = "market";
    /**
     * Used until a market is chosen on the login screen.
     */
    private static final Market DEFAULT_MARKET = Market.AU;

    private static final AppConfig instance = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return instance;
    }

    private SharedPreferences getPreferences() {
        return App.getAppInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public Market loadMarket() {
        return Market.valueOf(getPreferences().getString(KEY_MARKET, DEFAULT_MARKET.name()));
    }

    public void setMarket(Market market) {
        getPreferences().edit().putString(KEY_MARKET, market.name()).apply();
    }

    /**
     * Symbol of the chosen market's currency as written in that market, e.g. "$" for AUD in
     * Australia.
     */
    public String getCurrencySymbol() {
        Locale locale = new Locale("en", loadMarket().name());
        return Currency.getInstance(locale).getSymbol(locale);
    }

    public boolean isUs() {
        return loadMarket() == Market.US;
    }

    /**
     * The server root followed by the market, e.g. "https://api.selrenor.com.au/au/". Ends with a
     * slash, so ApiUrls can append its paths.
     */
    public String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)
                + loadMarket().name().toLowerCase(Locale.ROOT) + "/";
    }
}
