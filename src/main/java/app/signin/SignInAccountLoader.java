package app.signin;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.SignInConnectionListener;

import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class SignInAccountLoader extends AsyncTaskLoader implements SignInConnectionListener {

    private final Set clients;
    private final Semaphore semaphore = new Semaphore(0);

    public SignInAccountLoader(Context context, Set clients) {
        super(context);
        this.clients = clients;
    }

    // Waits up to five seconds for the clients that report they are still pending
    @Override
    public final Object loadInBackground() {
        // n counts the clients for which maybeSignIn(this) returns true; the wait below needs that many
        // permits.
        int n = 0;
        for (GoogleApiClient client : (Set<GoogleApiClient>) this.clients) {
            if (client.maybeSignIn(this)) {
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
    protected final void onStartLoading() {
        // Drains leftover permits so the next wait does not count releases from an earlier round.
        this.semaphore.drainPermits();
        forceLoad();
    }

    // Each client that finishes signing in gives back one permit.
    @Override
    public final void onComplete() {
        this.semaphore.release();
    }
}
