/*
 * Keeps the Application passed to setup() in a static field and counts resumed activities through
 * callbacks registered on it. getComponent() returns that Application, or null before setup.
 */
package com.ea.nimble;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * The application the components run in, and whether one of its activities is in front.
 */
public class ApplicationEnvironment {
    private static Application application;
    /**
     * Goes up by one on each resume and down by one on each pause. For example, two resumes then
     * one pause leaves 1, so the app still counts as active.
     */
    private static int resumedActivities;

    static void setup(Application app) {
        application = app;
        // Reset on each setup. Callbacks see only events after registration, so an activity
        // resumed earlier is not counted until its next resume.
        resumedActivities = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getComponent() {
        return application;
    }

    public static boolean isMainApplicationActive() {
        return resumedActivities > 0;
    }
}
