/*
 * Drives delivery of the persisted notification queue from a single alarm. On each firing it loads
 * the queue, which the scheduler keeps sorted by epochTimeMS, and takes the first entry. If a
 * Unity handler was registered and the app is flagged as foregrounded, that entry's subtitle and
 * originalId go to Unity as JSON; otherwise it is posted to the notification bar. The head is then
 * removed, the rest saved back, and the alarm re-armed for the new head, so the queue drains one
 * entry per alarm. Icon resources for the posted notification are picked by screen density.
 */
package com.ea.local_notification_scheduler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "LocalReceiver";

    /**
     * Payload sent to Unity; Gson writes the two fields by name, so an entry with originalId 7 and
     * subtitle "x" becomes {"category":7,"userData":"x"}.
     */
    private class ReturnData{
        public int category;
        public String userData;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Becomes true only when both static handler names were set by
        // RegisterLocalNotificationCallback in this process.
        boolean appMonitoringAvailable = false;

        // Any exception is printed and swallowed; if it is thrown before the save below, the head
        // entry stays persisted and no new alarm is armed here.
        try {
            ArrayList<LocalNotificationData> notifications
                    = LocalNotificationScheduler.LoadNotificationsFromPersistence(context);

            // An empty queue means nothing to deliver, and returning here also leaves no follow-up
            // alarm armed.
            if (notifications.size() == 0) {
                Log.e(TAG, "At time of alarm, there were no persisted notifications.  Aborting operation.");
                return;
            }

            if (LocalNotificationScheduler.applicationGameObjectName != null
                    && LocalNotificationScheduler.applicationHandlerFunction != null) {
                appMonitoringAvailable = true;
            } else {
                Log.e(TAG, "Application local notification handler was never setup.  Call LocalNotificationScheduler.RegisterLocalNotificationCallback() before using");
            }

            boolean post = true;
            if (appMonitoringAvailable) {
                // The flag starts true and is only changed by ActivityPaused and ActivityResumed,
                // so it reflects whatever lifecycle calls the host made.
                if (LocalNotificationScheduler.IsActivityRunning()) {
                    Log.d(TAG, "App is running, sending message to handler");
                    post = false;
                    ReturnData data = new ReturnData();
                    // Index 0 is the entry with the earliest time because
                    // ScheduleLocalNotification sorts the queue before saving it.
                    data.userData = notifications.get(0).subtitle; //by default returns subtitle
                    data.category = notifications.get(0).originalId;
                    String s = new Gson().toJson(data);

                    UnityPlayer.UnitySendMessage(LocalNotificationScheduler.applicationGameObjectName, LocalNotificationScheduler.applicationHandlerFunction, s);
                }
            }

            // Still true when no handler is registered or the app is flagged as backgrounded.
            if (post) {
                Log.d(TAG, "App is NOT running, posting message to notification bar");
                PostLocalNotification(context, intent, notifications.get(0));
            }

            // The head is dropped whichever path delivered it, so each alarm consumes exactly one
            // queue entry.
            notifications.remove(0);

            LocalNotificationScheduler.SaveNotificationsToPersistence(context, notifications);

            if (notifications.size() == 0) {
                Log.d(TAG, "No more notifications in queue.");
            } else {
                // The scheduler's alarm uses one fixed PendingIntent, so this replaces the alarm
                // that just fired rather than adding another.
                LocalNotificationScheduler.SetAlarmForNotification(context, notifications.get(0));
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * The channel is created on the first post on Android O and later, and its visible name is
     * taken from the title of that first notification.
     */
    String ChannelId = "local_pegl_notification_channel_id";
    private void PostLocalNotification(Context context, Intent intent, LocalNotificationData notification) {
        Log.d(TAG, "Posting notification: " + notification.toString());

        // generate an Intent which will execute the program when user clicks the notification
        String packageName = context.getPackageName();
        Log.d(TAG, "notification packageName: " + packageName);
        // Launch intent for this app's own package, so tapping the notification opens the app's
        // main entry activity.
        Intent startAppIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // generate PendingIntent which will be executed from notification manager
        PendingIntent pendingStartAppIntent;
        // From Android 12 (S) a PendingIntent must declare mutability, so FLAG_IMMUTABLE is passed
        // there; request code 0 makes every posted notification share one PendingIntent.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            pendingStartAppIntent = PendingIntent.getActivity(context, 0, startAppIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingStartAppIntent = PendingIntent.getActivity(context, 0, startAppIntent, 0);
        }
        // The small icon uses the largest asset not above the screen density; the large icon uses
        // the nearest asset in either direction.
        int iconId = GetNotificationIcon(context, true);
        int largeIconId = GetNotificationIcon(context, false);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), largeIconId);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n;
        // On Android O and later the sound comes from the channel, so only the older branch sets
        // one explicitly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifC = notificationManager.getNotificationChannel(ChannelId);
            if(notifC==null) {
                notifC = new NotificationChannel(ChannelId, notification.title, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notifC);
            }
            Log.e("Infooo","notifC: "+notifC +"\n ID: "+notifC.getId());
            n = new NotificationCompat.Builder(context)
                    .setContentTitle(notification.title)
                    .setContentText(notification.subtitle)
                    .setTicker(notification.tickerText)
                    .setContentIntent(pendingStartAppIntent) // intent to execute when user clicks the notification
                    .setAutoCancel(true)
                    .setSmallIcon(iconId)
                    .setChannelId(notifC.getId())
                    .setLargeIcon(icon)
                    .getNotification();
        }else {
            // Falls back from the notification tone to the alarm tone and then the ringtone when a
            // default is not set.
            Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if(ring==null){
                ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if(ring==null){
                    ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }
            }
            n = new NotificationCompat.Builder(context)
                    .setContentTitle(notification.title)
                    .setContentText(notification.subtitle)
                    .setTicker(notification.tickerText)
                    .setContentIntent(pendingStartAppIntent) // intent to execute when user clicks the notification
                    .setAutoCancel(true)
                    .setSmallIcon(iconId)
                    .setLargeIcon(icon)
                    .setSound( ring )
                    .getNotification();
        }
        // Posting with an id already shown replaces that notification instead of adding a second
        // one.
        notificationManager.notify(notification.id, n );
    }

    /**
     * Picks a drawable by display density. Density 2.5 with fallBackOnly compares 1.0, 1.5, 2.0
     * (differences 1.5, 1.0, 0.5) and returns the 48x48 name; without it, 2.0 and 3.0 tie at 0.5
     * and the strict less-than keeps the first, again 48x48. Density 0.75 with fallBackOnly skips
     * every scale, so index stays -1 and falls back to 24x24. getIdentifier returns 0 if the
     * drawable does not exist.
     */
    private int GetNotificationIcon(Context context, boolean fallBackOnly)
    {
        // generate struct of supported notification icon names and their sizes.
        float currentScale = context.getResources().getDisplayMetrics().density;
        float[] supportedAssetScales = {1.0f, 1.5f, 2.0f, 3.0f, 4.0f};
        String[] supportedAssetNames =
                {
                        "notification_icon_24x24",
                        "notification_icon_36x36",
                        "notification_icon_48x48",
                        "notification_icon_72x72",
                        "notification_icon_96x96"
                };

        int index = -1;
        // Sentinel larger than any real difference, so the first candidate that is checked always
        // wins.
        float closestFit = 99999.0f;
        for (int i = 0; i < supportedAssetScales.length; i++) {
            float scaleDiff;
            if (fallBackOnly) {
                scaleDiff = currentScale - supportedAssetScales[i];
                if (scaleDiff < 0) {
                    continue;
                }
            } else {
                scaleDiff = Math.abs(currentScale - supportedAssetScales[i]);
            }
            if (scaleDiff < closestFit) {
                closestFit = scaleDiff;
                index = i;
            }
        }
        if (index == -1) {
            Log.e(TAG, "Couldn't find appropriate density level for: " + currentScale);
            index = 0;
        }

        Log.d(TAG, "For scale: " + currentScale + " I've chosen icon: " + supportedAssetNames[index]);
        return context.getResources().getIdentifier(supportedAssetNames[index], "drawable", context.getPackageName());
    }
}
