// Stand-in for Google Play services' API key: a named API that a client asks for.
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
