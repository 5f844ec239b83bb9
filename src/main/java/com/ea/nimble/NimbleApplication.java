package com.ea.nimble;

import android.app.Application;

/**
 * The application class named in the manifest. Android creates it before any activity, so the
 * component started here sees every activity resumed and paused; the game's own
 * Nimble.start(application) later hands back this component.
 */
public class NimbleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Nimble.start(this);
    }
}
