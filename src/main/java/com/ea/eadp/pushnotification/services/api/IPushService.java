/*
 * Contract for push notification handling: device registration, startup with a config and client
 * token, fetching in-app notifications for a user alias, sending tracking events, stop and restart
 * hooks, and a replaceable listener.
 */
package com.ea.eadp.pushnotification.services.api;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;

public interface IPushService {

    public static final String NOTIFICATION_TYPE_RECEIVED = "NOTIFICATION_RECEIVED";
    public static final String NOTIFICATION_TYPE_OPENED = "NOTIFICATION_OPENED";
    public void registerDevice(PushNotificationConfig config);
    public void startWithConfig(PushNotificationConfig config, String clientToken);
    public void getInAppNotifications(String userAlias, String clientToken);
    public void sendTrackingEvent(String pushId, String pnType, String trackingState);
    public void onStop();
    public void onRestart();
    public IPushListener getPushListener();
    public void setPushListener(IPushListener pushListener);
}
