// Stand-in for Google Cloud Messaging, which can't be had here: it hands out this app's
// registration token, made once per process.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private final String token;

    private GoogleCloudMessaging(Context context) {
        token = context.getPackageName() + ":" + UUID.randomUUID();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return token;
    }
}
