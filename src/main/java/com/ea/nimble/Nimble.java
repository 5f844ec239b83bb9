package com.ea.nimble;

import android.app.Application;

/**
 * The start: the first call for an application sets the environment up with it and creates and
 * restores the local notifications component; later calls hand back that component.
 */
public class Nimble {
    private static NimbleLocalNotificationsImpl localNotifications;

    public static synchronized INimbleLocalNotifications start(Application application) {
        if (application != ApplicationEnvironment.getComponent()) {
            ApplicationEnvironment.setup(application);
            localNotifications = new NimbleLocalNotificationsImpl();
            localNotifications.restore();
        }
        return localNotifications;
    }
}
