package com.ea.nimble;

import java.util.Date;
import java.util.Map;

/**
 * Local notifications: scheduled, cancelled, turned on or off, and the app's badge count.
 * Methods that can fail return an Error, or null on success.
 */
public interface INimbleLocalNotifications {
    Error scheduleNotification(String title, String message, String id, Date date);
    Error scheduleNotification(String title, String message, String id, Date date, Map<String, String> extras);
    void cancelNotification(String id);
    void cancelAllNotifications();
    boolean isEnabled();
    void setEnabled(boolean enabled);
    void setCustomizer(INimbleLocalNotificationCustomizer customizer);
    void setBadgeProvider(INimbleBadgeProvider badgeProvider);
    Error setBadgeCount(int count, String title, String message);
    int getBadgeCount();
}
