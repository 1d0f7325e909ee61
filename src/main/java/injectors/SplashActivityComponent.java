package injectors;

import au.com.selrenor.android.merchant.activity.SplashActivity;

/**
 * Implemented by the activity component; InjectableSplashActivity casts generatedComponent() to it.
 */
public interface SplashActivityComponent {

    void inject(SplashActivity splashActivity);
}
