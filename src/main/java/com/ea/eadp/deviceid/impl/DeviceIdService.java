/*
 * Produces a device identifier through a fallback chain: the build serial first, then the secure
 * Android ID, then the telephony device ID, with a random UUID when telephony access is refused.
 * The Guice-injected Application supplies the context used for the settings and telephony lookups.
 */
package com.ea.eadp.deviceid.impl;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ea.eadp.deviceid.api.IDeviceIdService;
import com.google.inject.Inject;

import java.util.UUID;

public class DeviceIdService implements IDeviceIdService{
    private final Application application;

    @Inject
    public DeviceIdService(Application application)
    {
        this.application = application;
    }

    public String getDeviceId() {
        String deviceId = Build.SERIAL;

        if (deviceId == null || deviceId.isEmpty() || deviceId.equals("unknown")) {
            deviceId = Settings.Secure.getString(this.application.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Telephony is tried only when the Android ID is null, so an empty Android ID is returned
        // as it is. The result can still be null when no telephony service exists.
        if (deviceId == null) {
            TelephonyManager telephonyManager = (TelephonyManager) this.application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                try {
                    deviceId = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    // A new random UUID is made on each such call, so this fallback does not stay
                    // the same across calls.
                    deviceId = UUID.randomUUID().toString();
                }
            }
        }
        return deviceId;
    }
}
