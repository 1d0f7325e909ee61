package app.signin;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class SignInAccountLoader extends h0.a_2 implements u2.j_2 {

    private final Set clients;
    private final Semaphore semaphore = new Semaphore(0);

    public SignInAccountLoader(Context context, Set clients) {
        super(context);
        this.clients = clients;
    }

    // Waits up to five seconds for the clients that report they are still pending
    @Override
    public final Object A() {
        // n counts the clients for which d(this) returns true; the wait below needs that many
        // permits.
        int n = 0;
        for (GoogleApiClient client : (Set<GoogleApiClient>) this.clients) {
            if (client.d(this)) {
                n++;
            }
        }
        try {
            // The timeout result is ignored: after five seconds null is returned whether or not n
            // permits arrived, and with n of 0 it returns at once.
            this.semaphore.tryAcquire(n, 5, TimeUnit.SECONDS);
            return null;
        } catch (InterruptedException e) {
            Log.i("GACSignInLoader", "Unexpected InterruptedException", e);
            Thread.currentThread().interrupt();
            return null;
        }
    }

    @Override
    protected final void o() {
        // Drains leftover permits so the next wait does not count releases from an earlier round.
        this.semaphore.drainPermits();
        h();
    }
}
