// Stand-in for play-services-auth's com.google.android.gms.internal.auth-api.zbbj.zba(), the
// log-session id generator, which Java source cannot name because of the hyphen in its package;
// it stands here in that package without the hyphen.
package com.google.android.gms.internal.authapi;

import android.util.Base64;

import java.security.SecureRandom;

public final class LogSessionIds {

    private static final SecureRandom random = new SecureRandom();

    private LogSessionIds() {
    }

    /**
     * A fresh log-session id: 16 random bytes, URL-safe Base64 without padding or line breaks.
     */
    public static String generate() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
