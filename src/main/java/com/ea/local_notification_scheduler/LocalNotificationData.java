/*
 * Holds one scheduled notification and converts the whole queue to and from a JSON array kept as a
 * single string under notificationPrefsKey in the SharedPreferences it is given. loadNotifications
 * appends parsed entries to the caller's list, and saveNotifications overwrites the stored string,
 * writing an empty array when given null.
 */
package com.ea.local_notification_scheduler;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class LocalNotificationData {
    public String title;        // title of the notification
    public String subtitle;     // main text of notification
    public String tickerText;
    /**
     * Id passed to the notification manager; originalId keeps the caller's id, where 0 means this
     * id was auto-assigned from 50 upward.
     */
    public int    id;
    public int originalId;
    public long   epochTimeMS;  // Epoch time in milliseconds
    public String activityComponentInfo; // string built from ComponentInfo, helps identify the application

    private static final String TAG = "LocalNotificationData";

    public static final String notificationPrefsKey = "PeggleLocalNotificationData";

    /**
     * A missing key parses as "[]" and adds nothing; elements that Gson turns into null are
     * skipped and logged, and malformed stored text throws from the parser.
     */
    public static void loadNotifications(ArrayList<LocalNotificationData> notifications, SharedPreferences prefs) {
        JsonArray jsonArray
                = new JsonParser().parse(prefs.getString(notificationPrefsKey, "[]")).getAsJsonArray();

        Gson gson = new Gson();

        for (int index = 0; index < jsonArray.size(); ++index) {
            LocalNotificationData notification
                    = gson.fromJson(jsonArray.get(index), LocalNotificationData.class);
            if (notification != null) {
                notifications.add(notification);
            } else {
                Log.i(TAG, "Found null LocalNotificationData at element " + index);
            }
        }
    }

    public static void saveNotifications(ArrayList<LocalNotificationData> notifications, SharedPreferences prefs) {
        SharedPreferences.Editor ed = prefs.edit();
        String jsonArray = "[]";
        if (notifications != null) {
            Gson gson = new Gson();
            jsonArray = gson.toJson(notifications);
        }
        ed.putString(notificationPrefsKey, jsonArray);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after this in the same process sees the new queue.
        ed.apply();
    }

    @Override
    public String toString() {
        return "Notification" +
                " - title " + title +
                " subtitle: " + subtitle +
                " tickerText: " + tickerText +
                " id: " + id +
                " originalId: " + originalId +
                " epochTimeMS: " + epochTimeMS +
                " ComponentInfo: " + activityComponentInfo;
    }
}
