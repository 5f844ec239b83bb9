/*
 * Only has effect once an instance is registered with the Application. The two callbacks that
 * write the static flag are the only ones with code; the rest are empty.
 */
package com.ea.eadp.pushnotification.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ea.eadp.pushnotification.services.impl.PushService;

/**
 * Keeps PushService.inForeground true while one of the app's activities is resumed.
 */
public class PushLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityResumed(Activity activity) {
        // Set on every resume. Moving between the app's activities leaves it true, because Android
        // pauses the old activity before it resumes the new one.
        PushService.inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared on any pause, without counting other activities that might still be resumed.
        PushService.inForeground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
