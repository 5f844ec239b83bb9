/*
 * Robolectric tests for the local-notification service returned by Nimble.start. Alarms are
 * scheduled through the shadowed AlarmManager and fired by sending their PendingIntent, and what
 * gets posted is read back from the shadowed NotificationManager. Each test starts with
 * UnityPlayerActivity set up in the foreground and a local receiver that collects tracking events
 * and the "received" action in arrival order. statuses() idles the main looper and turns those
 * broadcasts into strings such as "started one", so assertions can check the exact order of
 * events. Tests that need the app in the background pause and stop the activity before firing an
 * alarm.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NimbleLocalNotificationsTest {
    /**
     * Action of the tracking broadcasts; their "status" and "msg_id" extras become the "status
     * msg_id" strings that statuses() builds.
     */
    private static final String TRACKING = "nimble.notification.tracking2.logEvent";
    /**
     * Notification id under which the badge notification is posted; badgeCount reads its number
     * and the tap-through test reads its pushId.
     */
    private static final int BADGE_ID = -1544873096;

    private Application app;
    private INimbleLocalNotifications notifications;
    private ActivityController<UnityPlayerActivity> game;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager posted;
    /**
     * Filled by the receiver in delivery order, so index 2 in the foreground test is the third
     * broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        notifications = Nimble.start(app);
        // With no provider, setBadgeCount posts its own notification under BADGE_ID, which the
        // badge assertions rely on.
        notifications.setBadgeProvider(null);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // A single receiver listens for both actions, so tracking events and the received
        // rebroadcast are interleaved in true order.
        IntentFilter filter = new IntentFilter(TRACKING);
        filter.addAction(NimbleLocalNotificationReceiver.NIMBLE_LOCAL_NOTIFICATION_RECEIVED);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private static Date inAMinute() {
        // One minute ahead is far enough in the future that scheduling is not rejected as an
        // expired date.
        return new Date(System.currentTimeMillis() + 60000);
    }

    private List<String> statuses() {
        // Local broadcasts are delivered through the main looper, so it has to be idled before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // A tracking event becomes "status msg_id", e.g. "canceled two"; any other action is
            // listed by its name alone.
            statuses.add(intent.getAction().equals(TRACKING)
                    ? intent.getStringExtra("status") + " " + intent.getStringExtra("msg_id") : intent.getAction());
        }
        return statuses;
    }

    private void fireAlarm() throws Exception {
        // Sends the alarm's PendingIntent as if it had gone off; each call follows a single new
        // schedule, so this is the alarm just set. Idling afterwards lets the receiver post or
        // rebroadcast before assertions run.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleChecksItsArguments() {
        // An empty title and a null message are both refused with INVALID_ARGUMENT.
        assertEquals(Error.Code.INVALID_ARGUMENT, notifications.scheduleNotification("", "m", "a", inAMinute()).getCode());
        assertEquals(Error.Code.INVALID_ARGUMENT, notifications.scheduleNotification("t", null, "a", inAMinute()).getCode());
        // A date one second in the past is refused with the message "Expired date", and no alarm
        // is set by any of these three calls.
        Error expired = notifications.scheduleNotification("t", "m", "a", new Date(System.currentTimeMillis() - 1000));
        assertEquals("Expired date", expired.getMessage());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // An empty id is accepted (null means no error). The single "started" event shows that the
        // id it reports begins with "auto_".
        assertNull(notifications.scheduleNotification("t", "m", "", inAMinute()));
        assertEquals(1, alarms.getScheduledAlarms().size());
        List<String> statuses = statuses();
        assertEquals(1, statuses.size());
        assertTrue(statuses.get(0).startsWith("started auto_"));
    }

    @Test
    public void alarmInBackgroundPostsUnderItsIdWithItsOwnTap() throws Exception {
        // Moving the game to the background makes a fired alarm post a system notification instead
        // of rebroadcasting.
        game.pause().stop();
        notifications.scheduleNotification("Title", "Open me", "daily", inAMinute());
        fireAlarm();
        notifications.scheduleNotification("Title", "Me too", "weekly", inAMinute());
        fireAlarm();
        notifications.setBadgeCount(2, "Badge", "Two");
        // Each notification is posted under its id's String.hashCode, so "daily" and "weekly" do
        // not replace each other.
        Notification shown = posted.getNotification("daily".hashCode());
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("nimble_default", shown.getChannelId());
        // The saved intent of the tap PendingIntent opens UnityPlayerActivity, marked as a push
        // and carrying its own pushId.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("PushNotification"));
        assertEquals("daily", tap.getStringExtra("pushId"));
        assertEquals("weekly", shadowOf(posted.getNotification("weekly".hashCode()).contentIntent)
                .getSavedIntent().getStringExtra("pushId"));
        assertEquals("Nimble_BadgeNotification", shadowOf(posted.getNotification(BADGE_ID).contentIntent)
                .getSavedIntent().getStringExtra("pushId"));

        // A deepLinkUrl in the extras changes the tap into ACTION_VIEW on that URI.
        notifications.scheduleNotification("Title", "Link", "link", inAMinute(),
                Collections.singletonMap("deepLinkUrl", "game://reward?coins=5"));
        fireAlarm();
        tap = shadowOf(posted.getNotification("link".hashCode()).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("game://reward?coins=5", tap.getDataString());
    }

    @Test
    public void rebroadcastWhileInFrontAfterALateStartThenPostedOnceStopped() throws Exception {
        // A second start while the activity is already running, to check that foreground delivery
        // still works after a late start.
        Nimble.start(app);
        notifications.scheduleNotification("Title", "Now", "now", inAMinute(), Collections.singletonMap("reward", "gems"));
        fireAlarm();
        // In the foreground nothing is posted. The order is "started now", "received now", and
        // then the received action carrying the extras map, so "reward" is found on the third
        // broadcast.
        assertEquals(0, posted.size());
        assertEquals(List.of("started now", "received now",
                NimbleLocalNotificationReceiver.NIMBLE_LOCAL_NOTIFICATION_RECEIVED), statuses());
        assertEquals("gems", broadcasts.get(2).getStringExtra("reward"));

        // The same service, once the game is stopped, posts the next alarm as a notification.
        game.pause().stop();
        notifications.scheduleNotification("Title", "Later", "later", inAMinute());
        fireAlarm();
        assertNotNull(posted.getNotification("later".hashCode()));
    }

    @Test
    public void cancelFoundNotFoundAndAll() {
        notifications.scheduleNotification("t", "m", "one", inAMinute());
        notifications.scheduleNotification("t", "m", "two", inAMinute());
        // Cancelling an unknown id sets off no broadcast and leaves both alarms, as the final
        // status list shows.
        notifications.cancelNotification("missing");
        notifications.cancelNotification("one");
        assertEquals(1, alarms.getScheduledAlarms().size());
        // cancelAll reports only "two", since "one" was already cancelled.
        notifications.cancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(List.of("started one", "started two", "canceled one", "canceled two"), statuses());
    }

    @Test
    public void enabledFlagPersistsAndRestoreDropsPastEntries() {
        notifications.scheduleNotification("t", "m", "one", inAMinute());
        // Disabling removes the alarm already set. Scheduling while disabled still returns null
        // but sets no alarm.
        notifications.setEnabled(false);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.scheduleNotification("t", "m", "two", inAMinute()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Writes straight into the persisted "map" under the service's component key, with one
        // past entry and one future entry.
        Persistence stored = PersistenceService.getPersistenceForNimbleComponent(
                "com.ea.nimble.base.localNotifications", Persistence.Storage.CACHE);
        HashMap<String, Date> map = new HashMap<String, Date>();
        map.put("past", new Date(System.currentTimeMillis() - 1000));
        map.put("future", inAMinute());
        stored.setValue("map", map);
        stored.synchronize();

        // A fresh instance reads the stored state on restore(): the disabled flag survives, and
        // the map is written back without the past entry (2 − 1 = 1 left, "future").
        NimbleLocalNotificationsImpl restarted = new NimbleLocalNotificationsImpl();
        restarted.restore();
        assertFalse(restarted.isEnabled());
        Serializable restored = PersistenceService.getPersistenceForNimbleComponent(
                "com.ea.nimble.base.localNotifications", Persistence.Storage.CACHE).getValue("map");
        assertEquals(map.keySet().size() - 1, ((HashMap<?, ?>) restored).size());
        assertTrue(((HashMap<?, ?>) restored).containsKey("future"));
    }

    @Test
    public void badgeCount() {
        // The built-in badge posts a notification whose number is the count. A count of 0 is
        // accepted with null title and message.
        assertNull(notifications.setBadgeCount(3, "Badge", "Three"));
        assertEquals(3, posted.getNotification(BADGE_ID).number);
        assertEquals(3, notifications.getBadgeCount());
        assertNull(notifications.setBadgeCount(0, null, null));
        assertEquals(0, notifications.getBadgeCount());
        // Negative counts, counts of 1000000 and an empty message are refused with
        // INVALID_ARGUMENT.
        assertEquals(Error.Code.INVALID_ARGUMENT, notifications.setBadgeCount(-1, "t", "m").getCode());
        assertEquals(Error.Code.INVALID_ARGUMENT, notifications.setBadgeCount(1000000, "t", "m").getCode());
        assertEquals(Error.Code.INVALID_ARGUMENT, notifications.setBadgeCount(2, "t", "").getCode());

        final int[] kept = {0};
        // A custom provider takes over the count completely: −5 passes straight through and
        // nothing is posted.
        notifications.setBadgeProvider(new INimbleBadgeProvider() {
            public Error setBadgeCount(int count, String title, String message) {
                kept[0] = count;
                return null;
            }

            public int getBadgeCount() {
                return kept[0];
            }
        });
        assertNull(notifications.setBadgeCount(-5, null, null));
        assertEquals(-5, notifications.getBadgeCount());
        assertEquals(0, posted.size());
        // Once disabled, setBadgeCount answers NOT_AVAILABLE even with a provider set.
        notifications.setEnabled(false);
        assertEquals(Error.Code.NOT_AVAILABLE, notifications.setBadgeCount(1, "t", "m").getCode());
        notifications.setBadgeProvider(null);
    }
}
