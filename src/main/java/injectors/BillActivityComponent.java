package injectors;

import au.com.selrenor.android.merchant.activity.BillActivity;

/**
 * Implemented by the activity component; InjectableBillActivity casts generatedComponent() to it.
 */
public interface BillActivityComponent {

    void inject(BillActivity billActivity);
}
