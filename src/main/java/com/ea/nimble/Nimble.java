package com.ea.nimble;

import android.app.Application;

/**
 * The start that the host calls once: it sets the environment up with the application and
 * creates and restores the local notifications component.
 */
public class Nimble {
    public static INimbleLocalNotifications start(Application application) {
        ApplicationEnvironment.setup(application);
        NimbleLocalNotificationsImpl localNotifications = new NimbleLocalNotificationsImpl();
        localNotifications.restore();
        return localNotifications;
    }
}
