/*
 * Reads each value afresh from the application's manifest meta-data through the Application held
 * by ApplicationEnvironment, so setup must already have run.
 */
package com.ea.nimble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Configuration values, read from the application's meta-data in the manifest.
 */
public class NimbleApplicationConfiguration {
    private static Bundle metaData() {
        Context context = ApplicationEnvironment.getComponent();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Missing meta-data and an unknown package both become an empty Bundle. A missing key
            // then gives false, 0 or null instead of an exception.
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static boolean configValueExists(String key) {
        return metaData().containsKey(key);
    }

    public static int getConfigValueAsInt(String key) {
        // Bundle.getInt returns 0 when the key is missing or its value is not an int.
        return metaData().getInt(key);
    }

    public static String getConfigValueAsString(String key) {
        Object value = metaData().get(key);
        // toString() lets a numeric meta-data value come back as text.
        return value != null ? value.toString() : null;
    }
}
