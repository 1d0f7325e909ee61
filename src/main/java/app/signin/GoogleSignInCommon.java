package app.signin;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Set;

public abstract class GoogleSignInCommon {

    private static final y2.a_2 logger = new y2.a_2("GoogleSignInCommon");

    public static PendingResult revokeAccess(GoogleApiClient client, Context context, boolean isLocal) {
        logger.a("Revoking access");
        // The token is read before the caches are cleared, and on the local path it goes into the
        // result.
        String token = AccountCache.getInstance(context).getRefreshToken();
        // Local state is cleared before any server call, so it is gone even if that call fails.
        clearCache(context);

        if (isLocal) {
            return SignInResults.immediate(token);
        }
        return client.a(new RevokeOperation(client));
    }

    public static PendingResult signOut(GoogleApiClient client, Context context, boolean isLocal) {
        logger.a("Signing out");
        clearCache(context);

        if (isLocal) {
            return t2.g_2.b(Status.g, client);
        }
        return client.a(new SignOutOperation(client));
    }

    /**
     * Clears the sign-in cache and calls e() on every registered client.
     */
    private static void clearCache(Context context) {
        SignInCache.getInstance(context).clear();
        for (GoogleApiClient client : (Set<GoogleApiClient>) GoogleApiClient.getAllClients()) {
            client.e();
        }
        com.google.android.gms.common.api.internal.c_2.a();
    }
}
