/*
 * Signs out of, or revokes, Google sign-in. Both paths first clear the stored sign-in state and
 * sign out every registered client. A local call then returns an already completed result, while a
 * remote call executes an operation through the given client, and that operation's callback
 * supplies the result later.
 */
package app.signin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.logging.Logger;

public abstract class GoogleSignInCommon {

    private static final Logger logger = new Logger("GoogleSignInCommon");

    public static PendingResult revokeAccess(GoogleApiClient client, Context context, boolean isLocal) {
        logger.d("Revoking access");
        // The refresh token is read before clearCache runs, because clearing the storage would
        // discard it.
        String token = Storage.getInstance(context).getSavedRefreshToken();
        clearCache(context);

        // A local revoke makes no remote call and returns at once with the token read above.
        if (isLocal) {
            return SignInResults.immediate(token);
        }
        return client.execute(new RevokeOperation(client));
    }

    public static PendingResult signOut(GoogleApiClient client, Context context, boolean isLocal) {
        logger.d("Signing out");
        clearCache(context);

        if (isLocal) {
            // A local sign-out completes immediately with a success status.
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
        }
        return client.execute(new SignOutOperation(client));
    }

    /**
     * Clears the sign-in cache and signs every registered client out.
     */
    private static void clearCache(Context context) {
        Storage.getInstance(context).clear();
        for (GoogleApiClient client : GoogleApiClient.getAllClients()) {
            client.maybeSignOut();
        }
        GoogleApiManager.reportSignOut();
    }
}
