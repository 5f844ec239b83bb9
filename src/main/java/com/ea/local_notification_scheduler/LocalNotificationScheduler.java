/*
 * Entry points for scheduling and cancelling local notifications, backed by a JSON queue in the
 * app's SharedPreferences and one AlarmManager alarm. Each change loads the queue, edits it, saves
 * it, then arms the alarm for the first entry or cancels it; because BuildAlarmIntent reuses a
 * fixed request code, arming again replaces the old alarm. LocalNotificationAlarmReceiver consumes
 * that alarm and re-arms for the next entry. Static fields hold the Unity handler target and a
 * foreground flag that the host updates through ActivityPaused and ActivityResumed.
 */
package com.ea.local_notification_scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalNotificationScheduler {

    private static final String TAG = "ScheduleLocal";

    // used to determine whether a message should be sent to unity app or posted to notification bar
    private static boolean isAppForegrounded = true;
    // name of the game object to send message to
    public static String applicationGameObjectName;
    // name of the game object's method to call
    public static String applicationHandlerFunction;
    /**
     * Auto-assigned ids start here; CancelNotification with id 0 and
     * FindLastNotificationTimeForCategory with id 0 treat ids from 50 upward as auto-assigned.
     */
    private static final int initialNotificationID = 50;

    /**
     * A fixed request code gives every alarm PendingIntent the same identity, so at most one alarm
     * is pending at a time.
     */
    private static final int requestCode = 87219;

    /**
     * Returns the notification id used, or -1 when a text argument is null or empty. With id 0 the
     * next free id is chosen (queued ids 50 and 51 give 52); a nonzero id is used as-is, so
     * posting reuses and replaces any shown notification with that id.
     */
    public static int ScheduleLocalNotification(Activity activity,
                                                int secondsFromNow,
                                                String title,
                                                String subtitle,
                                                String tickerText,
                                                String pushString,
                                                int id) {
        if (stringIsNullOrEmpty(title) || stringIsNullOrEmpty(subtitle) || stringIsNullOrEmpty(tickerText)) {
            Log.e(TAG, "title, subtitle, and tickerText must all be non-NULL strings");
            return -1;
        }
        ArrayList<LocalNotificationData> notifications
                = LoadNotificationsFromPersistence(activity);

        LocalNotificationData notification = new LocalNotificationData();
        // Multiplying by 1000L does the arithmetic in long, so large second counts cannot overflow
        // int.
        notification.epochTimeMS = calculateNotificationTime(secondsFromNow);
        notification.title = title;
        notification.subtitle = subtitle;
        notification.tickerText = tickerText;
        notification.originalId = id;
        notification.activityComponentInfo = whatIsCurrentActivity(activity);
        Log.e(TAG, "Current activity component info: " + notification.activityComponentInfo);

        if (id == 0) {
            notification.id = getNextNotificationID(notifications);
        }
        else {
            notification.id = id;
        }

        notifications.add(notification);

        if (notifications.size() > 0) {
            // Sorting by time keeps the earliest entry at index 0, which the alarm below and the
            // receiver rely on; the sort is stable, so equal times keep insertion order.
            Collections.sort(notifications, new Comparator<LocalNotificationData>() {
                @Override
                public int compare(LocalNotificationData lhs, LocalNotificationData rhs) {
                    return Long.compare(lhs.epochTimeMS, rhs.epochTimeMS);
                }
            });

            SaveNotificationsToPersistence(activity, notifications);

            SetAlarmForNotification(activity, notifications.get(0));

            return notification.id;
        } else {
            Log.e(TAG, "Had no notifications after sort, there should always be at least 1");
            return -1;
        }
    }
    /**
     * Returns how many queued entries had originalId equal to id. A nonzero id clears the shown
     * notification with that id, while 0 clears shown ids from 50 through the highest queued one
     * and drops every auto-assigned entry from the queue.
     */
    public static int CancelNotification(Activity activity, int id) {
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

        ArrayList<LocalNotificationData> notifications
                = LoadNotificationsFromPersistence(activity);

        if (id != 0) {
            // we are cancelling notifications for a given id, and we set that id as the notification id.
            notificationManager.cancel(id);
        }
        else
        {
            // Queued ids 50, 51, 52 give 52, and the loop cancels 50 to 52. An empty queue gives
            // 49, and the loop does nothing. The 200 cap bounds the loop.
            int highestUsedNumber = getNextNotificationID(notifications) - 1;
            if (highestUsedNumber < 200) {
                Log.i(TAG, "Cancelling notifications based on highestUsedNumber: " + highestUsedNumber);
                // we are cancelling all notifications
                for (int notificationID = initialNotificationID; notificationID <= highestUsedNumber; ++notificationID) {
                    Log.i(TAG, "Cancelling notification id: " + notificationID);
                    notificationManager.cancel(notificationID);
                }
            } else {
                Log.e(TAG, "highestUsedNumber was very large: " + highestUsedNumber + ", not cancelling notifications");
            }
        }

        // Entries are matched by originalId, so id 0 removes every entry that was scheduled with
        // an auto-assigned id.
        int cancelCount = 0;

        ArrayList<LocalNotificationData> notifsToKeep = new ArrayList<LocalNotificationData>();
        for (int index = 0; index < notifications.size(); ++index) {
            if (notifications.get(index).originalId == id) {
                cancelCount++;
            } else {
                notifsToKeep.add(notifications.get(index));
            }
        }

        SaveNotificationsToPersistence(activity, notifsToKeep);

        // With nothing left the pending alarm is cancelled; otherwise it is re-armed for the
        // earliest remaining entry, since removal may have taken the head.
        if (notifsToKeep.size() == 0) {
            CancelAlarm(activity);
        } else {
            SetAlarmForNotification(activity, notifsToKeep.get(0));
        }

        return cancelCount;
    }

    /**
     * Clears every shown notification of this app, writes an empty queue since saving null stores
     * "[]", and cancels the pending alarm.
     */
    public static void CancelAllNotifications(Activity activity) {
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        SaveNotificationsToPersistence(activity, null);
        CancelAlarm(activity);
    }

    /**
     * Only removes notifications already shown; the queue and the pending alarm stay as they are.
     */
    public static void ClearReceivedNotifications(Activity activity) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Returns the subtitle of the earliest queued entry, or null when the queue is empty.
     */
    public static String GetNextScheduledNotificationMessage(Activity activity) {
        ArrayList<LocalNotificationData> notifications = LocalNotificationScheduler.LoadNotificationsFromPersistence(activity);

        String returnValue = null;

        if (notifications.size() > 0) {
            returnValue = notifications.get(0).subtitle;
        }
        return returnValue;
    }


    /**
     * Matches on the assigned id rather than originalId; id 0 matches every entry with id 50 or
     * above. Entries id 50 at 1000 and id 51 at 3000 give 3000 for id 0. Returns 0 when nothing
     * matches.
     */
    public static long FindLastNotificationTimeForCategory(Activity activity, int id) {
        long latestTime = 0;
        ArrayList<LocalNotificationData> notifications = LocalNotificationScheduler.LoadNotificationsFromPersistence(activity);
        if (notifications.size() > 0) {
            for (LocalNotificationData note : notifications) {
                if (id == note.id || (id == 0 && note.id >= initialNotificationID)) {
                    if (note.epochTimeMS > latestTime) {
                        latestTime = note.epochTimeMS;
                    }
                }
            }
        }
        return latestTime;
    }

    public static int GetNotificationCount(Activity activity) {
        ArrayList<LocalNotificationData> notifications = LocalNotificationScheduler.LoadNotificationsFromPersistence(activity);
        return notifications.size();
    }

    /**
     * RTC_WAKEUP fires at wall-clock epochTimeMS and wakes the device; setting it again with the
     * same PendingIntent replaces the previous alarm.
     */
    public static void SetAlarmForNotification(Context context, LocalNotificationData notification)
    {
        PendingIntent intent = BuildAlarmIntent(context);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.set( AlarmManager.RTC_WAKEUP, notification.epochTimeMS, intent );
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code, and Android 12
     * and later also require the mutability flag.
     */
    private static PendingIntent BuildAlarmIntent(Context context)
    {
        Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else {
            return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    private static void CancelAlarm(Context context)
    {
        // Rebuilding an equal PendingIntent is how AlarmManager finds the alarm to cancel.
        PendingIntent intent = BuildAlarmIntent(context);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(intent);
    }

    /**
     * Returns the highest queued id plus one, but never below 50, and wraps to 50 when the highest
     * id is Integer.MAX_VALUE. An empty queue or a highest id of 49 gives 50; a highest id of 52
     * gives 53.
     */
    private static int getNextNotificationID(ArrayList<LocalNotificationData> notifications) {
        int returnID = -1;

        for (LocalNotificationData notification : notifications) {
            if (notification.id > returnID) {
                returnID = notification.id;
            }
        }
        if (returnID < initialNotificationID) {
            Log.d(TAG,  "No notification IDs found below " + initialNotificationID + ", setting ID to " + initialNotificationID);
            returnID = initialNotificationID;
        } else if (returnID == Integer.MAX_VALUE) {
            Log.d(TAG, "Largest ID is " +
                    "Integer.MAX_VALUE wrapping ID to " + initialNotificationID);
            returnID = initialNotificationID;
        } else {
            // everything is all good, but we need to make sure to add 1 to this number.
            Log.d(TAG, "Largest ID is " + returnID++ + " setting ID to " + returnID);
        }

        return returnID;
    }

    private static long calculateNotificationTime(int secondsFromNow)
    {
        return System.currentTimeMillis() + (secondsFromNow * 1000L);
    }

    public static boolean stringIsNullOrEmpty(String data) {
        if (data == null || data.isEmpty()) {
            return true;
        }
        return false;
    }

    public static ArrayList<LocalNotificationData> LoadNotificationsFromPersistence(Context context)
    {
        ArrayList<LocalNotificationData> notifications = new ArrayList<LocalNotificationData>();

        LocalNotificationData.loadNotifications(notifications, getNotificationPreferences(context));

        return notifications;
    }

    public static void SaveNotificationsToPersistence(Context context, ArrayList<LocalNotificationData> notifications) {
        LocalNotificationData.saveNotifications(notifications, getNotificationPreferences(context));
    }

    /**
     * The queue lives in a preferences file named after the package, opened in private mode.
     */
    private static SharedPreferences getNotificationPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns the flattened ComponentName string of the activity's class within its package, or
     * null for a null activity.
     */
    public static String whatIsCurrentActivity(Activity activity) {
        String cname = null;
        if (null != activity) {
            cname = activity.getClass().getName();
            String packageName = activity.getPackageName();
            cname = new ComponentName(packageName, cname).toString();
        }
        return cname;
    }

    public static void ActivityPaused() {
        isAppForegrounded = false;
    }

    public static void ActivityResumed() {
        isAppForegrounded = true;
    }

    /**
     * Starts true, so it reports foregrounded until the host first calls ActivityPaused.
     */
    public static boolean IsActivityRunning() {
        return isAppForegrounded;
    }

    /**
     * The receiver forwards to Unity only when both names are non-null, so both must be set before
     * alarms fire.
     */
    public static void RegisterLocalNotificationCallback(String gameObjectName, String handlerFunction) {
        LocalNotificationScheduler.applicationGameObjectName = gameObjectName;
        LocalNotificationScheduler.applicationHandlerFunction = handlerFunction;
    }

}//end of class
