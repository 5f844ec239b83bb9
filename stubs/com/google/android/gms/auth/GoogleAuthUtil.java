// Stand-in for Google's OAuth token service, a sign-in service that is not rebuilt here: it never
// hands out a token.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope) throws IOException {
        throw new IOException("Google sign-in is not available");
    }
}
