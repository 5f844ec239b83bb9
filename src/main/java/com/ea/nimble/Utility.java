package com.ea.nimble;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Small helpers shared by the components.
 */
public class Utility {
    public static boolean validString(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Sends the action with the extras to the receivers inside this app.
     */
    public static void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(ApplicationEnvironment.getComponent()).sendBroadcast(intent);
    }
}
