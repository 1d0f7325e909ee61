package app.signin;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Result of a local revoke: it succeeds at once and carries the refresh token that was stored.
 */
public final class SignInResults implements Result {

    private final String token;

    private SignInResults(String token) {
        this.token = token;
    }

    /**
     * A pending result that is already done, holding the given refresh token (null when none was stored).
     */
    public static PendingResult<SignInResults> immediate(String token) {
        return PendingResults.immediatePendingResult(new SignInResults(token));
    }

    public String getToken() {
        return token;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
