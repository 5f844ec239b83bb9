/*
 * Schedules local notifications with AlarmManager and keeps a persisted map of pending ids to fire
 * dates, plus an enabled flag, in the component's cache persistence. restore() must run first: it
 * loads the flag and the map, drops past dates, and on Android O and later creates a default
 * channel unless a channel id is configured. scheduleNotification builds the Notification up front
 * and packs it, with the caller's extras, into a broadcast intent for
 * NimbleLocalNotificationReceiver behind a wakeup alarm. cancelNotification finds the same
 * PendingIntent again through the id's hash. Badge counts go to an optional provider, or else to a
 * hidden notification with a fixed id whose number field holds the count.
 */
package com.ea.nimble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Default implementation of the Local Notification component.
 *
 */
public class NimbleLocalNotificationsImpl extends Component implements INimbleLocalNotifications {
    private final static String PERSISTENCE_NOTIFICATION_MAP_KEY = "map";
    private final static String PERSISTENCE_ENABLED_KEY = "enabled";
    /**
     * Static, so a provider set through any instance applies to all of them; while it is null,
     * setBadgeCount and getBadgeCount use the built-in badge notification.
     */
    private static INimbleBadgeProvider m_badgeProvider;
    private final static String BADGE_ID = "Nimble_BadgeNotification";
    // Notification id used for the badge notification
    private final static int BADGE_NOTIFICATION_ID = -1544873096;
    /**
     * Starts enabled; restore() replaces this with the persisted value when one exists.
     */
    private boolean m_enabled = true;
    /**
     * Static and shared by all instances; scheduleNotification reads it into a local before use
     * and applies it to every notification it builds.
     */
    private static INimbleLocalNotificationCustomizer m_notificationCustomizer;
    /**
     * Pending ids mapped to fire dates. It is only assigned in restore(), so restore() must run
     * before scheduling or cancelling.
     */
    private HashMap<String, Date> m_notificationMap;

    private static final String NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";

    @Override
    public String getComponentId() {
        return "com.ea.nimble.base.localNotifications";
    }

    /**
     * Same payload as the receiver's tracking event, except that msg_id is passed in directly
     * rather than read from extras.
     */
    private void logNotificationTracking2Event(String msgId, String status) {
        HashMap<String, Object> category = new HashMap<String, Object>();
        category.put("en", "message");

        Bundle bundle = new Bundle();
        bundle.putSerializable("core", category);
        bundle.putString("msg_id", msgId);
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
    public void restore() {
        Log.Helper.LOGPUBLICFUNC(this);
		// Restore notifications map and remove any expired notifications
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.CACHE);

        // A missing key means the flag was never changed, so the component counts as enabled.
        if (persistence.hasKey(PERSISTENCE_ENABLED_KEY)) {
            m_enabled = persistence.getBoolValue(PERSISTENCE_ENABLED_KEY);
        } else {
            m_enabled = true;
        }

        if (persistence.hasKey(PERSISTENCE_NOTIFICATION_MAP_KEY)) {
            //noinspection unchecked
            m_notificationMap = (HashMap<String, Date>) persistence.getValue(PERSISTENCE_NOTIFICATION_MAP_KEY);

            // Remove notifications whose date is already in the past
            Iterator<String> i = m_notificationMap.keySet().iterator();
            Date now = new Date();

            // Entries are removed through the iterator, because removing from the map directly
            // while iterating its key set would throw ConcurrentModificationException.
            while (i.hasNext()) {
                String key = i.next();
                Date date = m_notificationMap.get(key);

                // Only dates strictly before now are dropped, and only the map entry goes; no
                // alarm is touched here.
                if (date.before(now)) {
                    Log.Helper.LOGV(this, "restore(): Removed notification list key " + key + " from map because its date ("+ date+") is in the past!");
                    i.remove();
                }
            }

            // Save the cleaned notifications map
            saveNotificationMap();
        } else {
            // With nothing stored yet, the map starts empty and is first saved on the next
            // schedule or cancel.
            m_notificationMap = new HashMap<String, Date>();
        }

        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        // If no notification channel is configured, create the default channel.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A configured channel id means the application supplies its own channel; otherwise
            // "nimble_default" is created, the same id scheduleNotification and setBadgeCount fall
            // back to.
            if (!NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id"))
            {
                String channelName = "Default";
                if(NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.name"))
                {
                    // The configured value is an integer string resource id, resolved through the
                    // application's resources.
                    channelName = context.getResources().getString(NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.name"));
                }
                NotificationChannel defaultChannel = new NotificationChannel("nimble_default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                if(NimbleApplicationConfiguration.configValueExists("com.ea.nimble.pushtng.channel.description"))
                {
                    String channelDescription = context.getResources().getString(NimbleApplicationConfiguration.getConfigValueAsInt("com.ea.nimble.pushtng.channel.description"));
                    defaultChannel.setDescription(channelDescription);
                }
                notificationManager.createNotificationChannel(defaultChannel);
            }
        }
    }

    @Override
    public Error scheduleNotification(String title, String message, String id, Date date) {
        // Delegates with null extras, so only the reserved keys are put on the intent.
        return scheduleNotification(title, message, id, date, null);
    }

    @Override
    public Error scheduleNotification(String title, String message, String id, Date date, Map<String, String> extras)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        Date now = new Date();

        // A disabled component returns null, the same as success, so callers cannot tell from the
        // result that nothing was scheduled.
        if (!m_enabled) {
            Log.Helper.LOGD(this, "scheduleNotification(): Local Notifications are not enabled!");
            return null;
        }

        Log.Helper.LOGD(this, "[scheduleNotification] Notification requested with: \n"
                        + "- Title       : %s\n"
                        + "- Message     : %s\n"
                        + "- ID          : %s\n"
                        + "- Date        : %s\n"
                        + "- Extras      : %s",
                title, message, id, date.toString(), String.valueOf(extras));

        // Checks run in order: title, message, then date; the first failure returns an
        // INVALID_ARGUMENT error before any state changes.
        if(Utility.validString(title) == false) {
            String error = "scheduleNotification(): Invalid title";
            Log.Helper.LOGE(this, error);
            return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
        }

        if(Utility.validString(message) == false) {
            String error = "scheduleNotification(): Invalid message";
            Log.Helper.LOGE(this, error);
            return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
        }

        // The date is compared with the time taken at method entry, which is also the base for the
        // alarm delay below.
        if(date.before(now)) {
            String error = "scheduleNotification(): Expired date";
            Log.Helper.LOGE(this, error);
            return new Error(Error.Code.INVALID_ARGUMENT, "Expired date");
        } else if (!Utility.validString(id)) {
            // Auto ids use the current time in milliseconds, moved on past any id still in the
            // map, so two auto ids created in the same millisecond differ.
            long autoTime = now.getTime();
            while (m_notificationMap.containsKey("auto_"+autoTime)) autoTime++;
            // For example, with now at 5000 ms and auto_5000 already in the map, the id becomes
            // auto_5001.
            id = "auto_"+autoTime;
        }

        Context appContext = ApplicationEnvironment.getComponent().getApplicationContext();
        Resources resources = ApplicationEnvironment.getComponent().getApplicationContext().getResources();
        String packageName = ApplicationEnvironment.getComponent().getApplicationContext().getPackageName();

        // cancelNotification builds an intent with the same component, and PendingIntent matching
        // ignores extras, so it can find this alarm by the id's hash alone.
        Intent notificationIntent = new Intent(appContext, NimbleLocalNotificationReceiver.class);

        if(extras != null)
        {
            for (String key : extras.keySet())
            {
                // Reserved keys are logged and skipped, and the loop goes on with the remaining
                // extras.
                switch (key)
                {
                    case "pnType":
                    case "pushId":
                    case "notification":
                        Log.Helper.LOGE(this, "scheduleNotification(): Cannot use extra with key : " + key);
                        continue;
                }
                // Other caller extras are copied before the reserved keys are written below.
                notificationIntent.putExtra(key, extras.get(key));
            }
        }

        Notification notification;
        // From Android O a channel id is required, so the platform builder is given one; older
        // versions use NotificationCompat without a channel.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "nimble_default";
            if(NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id"))
            {
                channelId = NimbleApplicationConfiguration.getConfigValueAsString("com.ea.nimble.NimbleLocalNotifications.channel.id");
            }

            Notification.Builder builder = new Notification.Builder(appContext, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setAutoCancel(true);
            {
                try
                {
                    // The icon is looked up by the name pn_icon among drawables; an exception
                    // returns an error before any map entry or alarm exists.
                    builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
                }
                catch (Exception e)
                {
                    String error = "scheduleNotification(): Not scheduled. Unable to set application icon due to exception: " + e;
                    Log.Helper.LOGE(this, error);
                    return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
                }
            }

            // The customizer sees only the caller's extras, since the reserved keys are put on the
            // intent after the notification is built.
            INimbleLocalNotificationCustomizer notificationCustomizer = m_notificationCustomizer;
            if (notificationCustomizer != null)
                notificationCustomizer.customizeLocalNotification(builder, notificationIntent.getExtras());

            notification = builder.build();
        }
        else
        {
            // Pre-O builder: same content, auto-cancel and icon handling as above, but no channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true);

            {
                try
                {
                    builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
                }
                catch (Exception e)
                {
                    String error = "scheduleNotification(): Not scheduled. Unable to set application icon due to exception: " + e;
                    Log.Helper.LOGE(this, error);
                    return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
                }
            }

            INimbleLocalNotificationCustomizer notificationCustomizer = m_notificationCustomizer;
            if (notificationCustomizer != null)
                notificationCustomizer.customizeLocalNotification(builder, notificationIntent.getExtras());

            notification = builder.build();
        }

        // The map is saved before the alarm is set, so a persisted entry can exist for an alarm
        // that was never set if a later step throws.
        m_notificationMap.put(id, date);
        saveNotificationMap();

        // These puts come after the caller extras, which were not allowed these keys.
        notificationIntent.putExtra("notification", notification);
        // The receiver reads pushId for its request code, notification id and tracking msg_id.
        notificationIntent.putExtra("pushId", id);
        notificationIntent.putExtra("pnType", "local");

        // id is never null here, because invalid ids were replaced by auto ids.
        // FLAG_UPDATE_CURRENT lets rescheduling the same id replace the stored extras, and setting
        // an alarm with a matching PendingIntent replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, id != null? id.hashCode() : 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The delay is taken from the entry time, so a date 60000 ms after entry fires 60000 ms
        // after the currentTimeMillis call below, a little later than the date itself.
        long time = date.getTime() - now.getTime();

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the given wall-clock time, though on newer Android
        // versions set() may deliver it inexactly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+time, pendingIntent);

        logNotificationTracking2Event(id, "started");
        return null;
    }

    @Override
    public void cancelAllNotifications() {
        // Iterates a clone, because cancelNotification removes entries from m_notificationMap
        // during the loop.
        HashMap<String, Date> map = (HashMap<String, Date>)m_notificationMap.clone();
        Iterator<String> i = map.keySet().iterator();

        while (i.hasNext()) {
            String key = i.next();
            cancelNotification(key);
        }
    }

    @Override
    public void cancelNotification(String id) {
        Context appContext = ApplicationEnvironment.getComponent().getApplicationContext();
        Intent notificationIntent = new Intent(appContext, NimbleLocalNotificationReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches this
        // request code and intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, id.hashCode(), notificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (pendingIntent != null) {
            // Both the PendingIntent and its alarm are cancelled, then the id leaves the persisted
            // map and a canceled event is tracked.
            pendingIntent.cancel();

            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            m_notificationMap.remove(id);
            saveNotificationMap();

            Log.Helper.LOGD(this, "cancelNotification(%s): Successfully canceled", id);

            logNotificationTracking2Event(id, "canceled");

        } else {
            Log.Helper.LOGD(this, "cancelNotification(%s): Not found", id);
        }
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Any real change, to enabled or to disabled, is persisted and then cancels every pending
        // notification.
        if (m_enabled != enabled) {
            m_enabled = enabled;

            Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.CACHE);
            persistence.setValue(PERSISTENCE_ENABLED_KEY, m_enabled);
            persistence.synchronize();

            cancelAllNotifications();
        }
    }

    @Override
    public void setCustomizer(INimbleLocalNotificationCustomizer customizer) {
        Log.Helper.LOGPUBLICFUNC(this);
        m_notificationCustomizer = customizer;
    }

    @Override
    public void setBadgeProvider(INimbleBadgeProvider badgeProvider) {
        Log.Helper.LOGPUBLICFUNC(this);
        m_badgeProvider = badgeProvider;
    }

    @Override
    public Error setBadgeCount(int count, String title, String message)
    {
        Log.Helper.LOGPUBLICFUNC(this);

        if (m_enabled == false)
        {
            String error = "setBadgeCount(): Local notifications are disabled, unable to set badge count";
            Log.Helper.LOGE(this, error);
            return new Error(Error.Code.NOT_AVAILABLE, error);
        }

        // A provider takes over completely, skipping the enabled check's successors: version
        // check, range check and text validation.
        if (m_badgeProvider != null)
            return m_badgeProvider.setBadgeCount(count, title, message);
        else
        {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                String error = "setBadgeCount(): Unsupported Android version, unable to set badge count";
                Log.Helper.LOGE(this, error);
                return new Error(Error.Code.UNSUPPORTED, error);
            }

            Notification notification;

            Context appContext = ApplicationEnvironment.getComponent().getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources resources = ApplicationEnvironment.getComponent().getApplicationContext().getResources();
            String packageName = ApplicationEnvironment.getComponent().getApplicationContext().getPackageName();

            // Zero removes the badge notification before the range and text checks, so title and
            // message may be invalid in this case.
            if (count == 0)
            {
                notificationManager.cancel(BADGE_NOTIFICATION_ID);
                return null;
            }

            // After the zero case, the valid range is 1 to 999999; for example, -1 and 1000000
            // both return INVALID_ARGUMENT.
            if (count<0 || count>999999)
            {
                String error = "setBadgeCount(): Badge count "+ count + "outside [0-999999] range";
                Log.Helper.LOGE(this, error);
                return new Error(Error.Code.INVALID_ARGUMENT, error);
            }

            if (!Utility.validString(title))
            {
                String error = "setBadgeCount(): Invalid title";
                Log.Helper.LOGE(this, error);
                return new Error(Error.Code.INVALID_ARGUMENT, "Invalid title");
            }

            if (!Utility.validString(message))
            {
                String error = "setBadgeCount(): Invalid message";
                Log.Helper.LOGE(this, error);
                return new Error(Error.Code.INVALID_ARGUMENT, "Invalid message");
            }

            String channelId = "nimble_default";
            if(NimbleApplicationConfiguration.configValueExists("com.ea.nimble.NimbleLocalNotifications.channel.id"))
            {
                channelId = NimbleApplicationConfiguration.getConfigValueAsString("com.ea.nimble.NimbleLocalNotifications.channel.id");
            }

            // setNumber carries the count that getBadgeCount reads back, and VISIBILITY_SECRET
            // keeps the notification off the lock screen.
            Notification.Builder builder = new Notification.Builder(appContext, channelId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setNumber(count)
                    .setVisibility(Notification.VISIBILITY_SECRET);
            {
                try
                {
                    builder.setSmallIcon(resources.getIdentifier("pn_icon", "drawable", packageName));
                }
                catch (Exception e)
                {
                    String error = "setBadgeCount(): Unable to set application icon due to exception: " + e;
                    Log.Helper.LOGE(this, error);
                    return new Error(Error.Code.SYSTEM_UNEXPECTED, "Unable to get pn_icon");
                }
            }

            notification = builder.build();

            Context context = appContext.getApplicationContext();
            // The same launcher-activity lookup as the receiver's getPushTargetActivity.
            String targetActivityClass = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).resolveActivity(context.getPackageManager()).getClassName();

            Intent targetActivity;
            try
            {
                targetActivity = new Intent(appContext, Class.forName(targetActivityClass));
            }
            catch (ClassNotFoundException e)
            {
                String error = String.format("setBadgeCount(): Could not launch target activity: %s, exception: %s", targetActivityClass, e.toString());
                Log.Helper.LOGE(this, error);
                return new Error(Error.Code.SYSTEM_UNEXPECTED, error);
            }

            // BADGE_ID marks the launch as coming from the badge notification rather than a
            // scheduled one.
            targetActivity.putExtra("pushId", BADGE_ID);
            targetActivity.putExtra("pnType", "local");
            targetActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The fixed request code means each badge update replaces the previous badge
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, BADGE_NOTIFICATION_ID, targetActivity, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            if (notification != null)
            {
                if (pendingIntent != null)
                {
                    notification.contentIntent = pendingIntent;
                    notificationManager.notify(BADGE_NOTIFICATION_ID, notification);
                    return null;
                }
                else
                {
                    String error = "setBadgeCount(): Unable to create PendingIntent";
                    Log.Helper.LOGE(this, error);
                    return new Error(Error.Code.NOT_AVAILABLE, error);
                }
            }
            else
            {
                String error = "setBadgeCount(): Unable to create Local Notification";
                Log.Helper.LOGE(this, error);
                return new Error(Error.Code.NOT_AVAILABLE, error);
            }
        }
    }

    @Override
    public int getBadgeCount()
    {
        Log.Helper.LOGPUBLICFUNC(this);

        // With a provider set, its count is returned and no active notification is read.
        if (m_badgeProvider != null)
            return m_badgeProvider.getBadgeCount();
        else
        {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                String error = "getBadgeCount(): Unsupported Android version, unable to get badge count";
                Log.Helper.LOGE(this, error);
            }
            else
            {
                Context appContext = ApplicationEnvironment.getComponent().getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Active notifications are matched by id only; the first one with the badge id
                // supplies the count.
                StatusBarNotification activeNotifications[] = notificationManager.getActiveNotifications();
                for(int i = 0; i < activeNotifications.length; i++)
                {
                    StatusBarNotification activeNotification = activeNotifications[i];
                    if(activeNotification.getId() == BADGE_NOTIFICATION_ID)
                    {
                        return activeNotification.getNotification().number;
                    }
                }
            }
        }
        // Zero covers three cases: unsupported versions, no badge notification showing, and a
        // badge that was cleared.
        return 0;
    }

    /**
     * Writes the whole map under the map key and synchronizes, so every change to the map rewrites
     * it in full.
     */
    private void saveNotificationMap() {
        Persistence persistence = PersistenceService.getPersistenceForNimbleComponent(getComponentId(), Persistence.Storage.CACHE);

        persistence.setValue(PERSISTENCE_NOTIFICATION_MAP_KEY, m_notificationMap);
        persistence.synchronize();
    }
}
