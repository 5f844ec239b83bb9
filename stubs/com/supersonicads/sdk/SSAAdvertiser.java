// Stand-in for the ad SDK's advertiser side: it logs the app's start, as the report it stands for.
package com.supersonicads.sdk;

import android.content.Context;
import android.util.Log;

public class SSAAdvertiser {
    SSAAdvertiser() {
    }

    public void reportAppStarted(Context context) {
        Log.i("SSAAdvertiser", "app started: " + context.getPackageName());
    }
}
