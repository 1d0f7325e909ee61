// Stand-in for play-services-auth's com.google.android.gms.internal.auth-api.zbbj.zba(), the
// log-session id generator, which Java source cannot name because of the hyphen in its package.
package h3;

import android.util.Base64;

import java.security.SecureRandom;

public final class c_2 {

    private static final SecureRandom random = new SecureRandom();

    private c_2() {
    }

    /**
     * A fresh log-session id: 16 random bytes, URL-safe Base64 without padding or line breaks.
     */
    public static String a() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
