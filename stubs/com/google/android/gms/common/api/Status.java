// Stand-in for Google Play services' result status.
package com.google.android.gms.common.api;

public interface Status {
    int getStatusCode();
}
