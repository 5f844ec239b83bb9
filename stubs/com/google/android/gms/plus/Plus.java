// Stand-in for Google+ sign-in, which can't be had here: its account API needs a connected client,
// which the stand-in client never is.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public interface Account {
        String getAccountName(GoogleApiClient client);
    }

    public static final Account AccountApi = new Account() {
        public String getAccountName(GoogleApiClient client) {
            client.checkConnected();
            return null;
        }
    };
}
