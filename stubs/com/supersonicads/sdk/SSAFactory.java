// Stand-in for the ad SDK's factory: one publisher, one test publisher and one advertiser per
// process; a released publisher is made anew on the next request.
package com.supersonicads.sdk;

import android.app.Activity;
import android.util.Log;

public final class SSAFactory {
    private static SSAPublisher publisher;
    private static SSAPublisher testPublisher;
    private static final SSAAdvertiser advertiser = new SSAAdvertiser();

    public static synchronized SSAPublisher getPublisherInstance(Activity activity) {
        if (publisher == null) {
            publisher = new SSAPublisher();
        }
        return publisher;
    }

    public static synchronized SSAPublisher getPublisherTestInstance(Activity activity, String cdnDomain, int debugMode) {
        if (testPublisher == null) {
            Log.i("SSAFactory", "test publisher on " + cdnDomain + ", debug mode " + debugMode);
            testPublisher = new SSAPublisher();
        }
        return testPublisher;
    }

    public static SSAAdvertiser getAdvertiserInstance() {
        return advertiser;
    }

    static synchronized void release(SSAPublisher released) {
        if (publisher == released) {
            publisher = null;
        }
        if (testPublisher == released) {
            testPublisher = null;
        }
    }
}
