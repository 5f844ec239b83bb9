/*
 * Receives the alarm broadcast for a scheduled local notification and routes it by whether the
 * main application is active. It first builds a launch intent: a view intent when the extras hold
 * a deep link URL, or else an explicit intent for the activity this package's launcher intent
 * opens. That intent goes into a one-shot, immutable PendingIntent keyed by the hash of the
 * pushId. When the application is active, nothing is shown: a tracking event is sent and the
 * extras are rebroadcast. Otherwise the prebuilt Notification is taken from the extras, given the
 * PendingIntent and posted under the same hash id.
 */
package com.ea.nimble;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Nimble local notification receiver. Receives a scheduled local notification and either forwards it to the running
 * application or displays it.
 */
public class NimbleLocalNotificationReceiver extends BroadcastReceiver
{
    /**
     * Broadcast sent with the notification extras when a local notification is received while the application is active.
     */
    public static final String NIMBLE_LOCAL_NOTIFICATION_RECEIVED = "nimble.notification.localNotificationReceived";

    /**
     * Action of the in-process broadcast that carries tracking events; the scheduling component
     * uses the same string, so one listener sees both its events and these.
     */
    private static final String NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";

    /**
     * Builds a tracking payload with fixed type, service and format values, the core category map
     * and the given status. It sends the payload through LocalBroadcastManager on the application
     * context, so only receivers inside this process get it. msg_id falls back to an empty string
     * when the extras hold no pushId.
     */
    protected void logNotificationTracking2AdaptedEvent(Bundle extras, String status) {
        HashMap<String, Object> category = new HashMap<String, Object>();
        category.put("en", "message");

        Bundle bundle = new Bundle();
        bundle.putSerializable("core", category);
        bundle.putString("msg_id", extras.getString("pushId", ""));
        bundle.putString("type", "pn");
        bundle.putString("service", "local");
        bundle.putString("status", status);
        bundle.putString("format", "pn");

        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_TRACKING2_LOG_EVENT);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(ApplicationEnvironment.getComponent().getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        // onReceive is final, so subclasses change behaviour by overriding
        // handleNewLocalNotification or getPushTargetActivity.
        handleNewLocalNotification(context, extras);
    }

    protected void handleNewLocalNotification(Context context, Bundle extras)
    {
        Intent targetActivity = null;
        String deeplinkUrl = extras.getString("deepLinkUrl", null);
        // pushId defaults to an empty string so the hashCode calls below always have a value; an
        // empty id hashes to 0.
        String pushId = extras.getString("pushId", "");

        // A deep link takes priority, and the launcher activity is then not looked up at all.
        if (deeplinkUrl != null)
        {
            Uri deeplink = Uri.parse(deeplinkUrl);
            targetActivity = new Intent(Intent.ACTION_VIEW, deeplink);
            Log.Helper.LOGI(this, "[handleNewLocalNotification]: Local notification clicked with URL: " + deeplinkUrl);
        }
        else
        {
            String targetActivityClass = getPushTargetActivity(context);

            Log.Helper.LOGD(this, "[handleNewLocalNotification]: Local notification received with target activity: " + targetActivityClass);

            try
            {
                targetActivity = new Intent(context, Class.forName(targetActivityClass));
            }
            catch (ClassNotFoundException e)
            {
                Log.Helper.LOGD(this, String.format("[handleNewLocalNotification]: Could not launch target activity: %s, exception: %s", targetActivityClass, e.toString()));
                // Without a loadable activity class the method ends here, so nothing is broadcast,
                // tracked or shown.
                return;
            }
        }

        // The opened activity receives every original extra, including pushId and the caller's own
        // keys, plus a PushNotification marker.
        targetActivity.putExtras(extras);
        targetActivity.putExtra("PushNotification", "true");
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity at the top
        // instead of stacking a new copy.
        targetActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The pushId hash is both the request code here and the notification id below, so a second
        // notification with the same id replaces the first.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, pushId.hashCode(), targetActivity,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // While the application is active, no system notification is posted; showing anything is
        // left to listeners of the rebroadcast.
        if(ApplicationEnvironment.isMainApplicationActive()){
            logNotificationTracking2AdaptedEvent(extras, "received");
            Utility.sendBroadcast(NimbleLocalNotificationReceiver.NIMBLE_LOCAL_NOTIFICATION_RECEIVED, extras);
        } else {
            Notification notification;
            // From API 33 the typed getParcelable overload is used; older versions only have the
            // untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notification = extras.getParcelable("notification", Notification.class);
            } else {
                notification = extras.getParcelable("notification");
            }

            if(notification != null){
                if(pendingIntent != null){
                    notification.contentIntent = pendingIntent;
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(pushId.hashCode(), notification);
                } else {
                    Log.Helper.LOGE(this, "[handleNewLocalNotification]: Unable to create PendingIntent");
                }
            } else {
                Log.Helper.LOGE(this, "[handleNewLocalNotification]: Unable to create Local Notification");
            }
        }
    }

    /**
     * Asks the package manager for this package's launch intent and resolves it to the class name
     * of the activity it would start.
     */
    protected String getPushTargetActivity(Context context)
    {
        Context applicationContext = context.getApplicationContext();
        return applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName()).resolveActivity(applicationContext.getPackageManager()).getClassName();
    }
}
