/*
 * Entry point that AppBase casts its component to in order to inject App.
 */
package app.di;

import au.com.selrenor.android.merchant.App;

public interface AppInjector {
    void injectApp(App app);
}
