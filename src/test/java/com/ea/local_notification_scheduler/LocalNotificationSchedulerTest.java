/*
 * Tests LocalNotificationScheduler under Robolectric: scheduling, counting and cancelling
 * notifications, and what a fired alarm does in front of the game and in the background. The tests
 * show the scheduler keeping its notifications sorted by time with the system alarm set for the
 * earliest one; firing that alarm hands the earliest one to the game while resumed, or posts it
 * while paused, and sets the alarm for the next. Automatic ids start at 50, and category 0 stands
 * for all of them.
 */
package com.ea.local_notification_scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest {
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private NotificationManager notificationManager;

    @Before
    public void startGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        UnityPlayer.messages.clear();
        // The scheduler keeps its callback and resumed state across tests, so both are reset
        // before each one.
        LocalNotificationScheduler.RegisterLocalNotificationCallback(null, null);
        LocalNotificationScheduler.ActivityResumed();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(notificationManager);
    }

    private int schedule(int seconds, String subtitle, int id) {
        return LocalNotificationScheduler.ScheduleLocalNotification(activity, seconds, "Title", subtitle, "Ticker", null, id);
    }

    private long alarmTime() {
        return alarms.getNextScheduledAlarm().getTriggerAtMs();
    }

    /**
     * Fires the PendingIntent of the next alarm and drains the main looper so the receiver's work
     * is done before the asserts.
     */
    private void fireAlarm() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleKeepsTheQueueSortedAndTheAlarmOnItsHead() {
        // A null title, an empty subtitle or a null ticker is refused with -1 and nothing is
        // stored.
        assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, null, "s", "t", null, 0));
        assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "t", "", "t", null, 0));
        assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "t", "s", null, null, 0));
        assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
        assertNull(LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));

        assertEquals(50, schedule(600, "later", 0));
        // Id 0 asks for an automatic id: 50 first, then 51; an explicit id such as 7 is kept as
        // given.
        assertEquals(51, schedule(60, "sooner", 0));
        assertEquals(7, schedule(3000, "category seven", 7));
        assertEquals(3, LocalNotificationScheduler.GetNotificationCount(activity));
        // The next message is the earliest in time, not the first scheduled.
        assertEquals("sooner", LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));

        long sooner = LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 51);
        // The alarm is set for the earliest entry, here id 51 at 60 s.
        assertEquals(sooner, alarmTime());
        long later = LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 50);
        // Asking for category 0 gives the latest time among the automatic ids, here id 50 at 600
        // s.
        assertEquals(later, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 0));
        assertTrue(LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 7) > later);
        // A category with nothing scheduled gives 0.
        assertEquals(0, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 8));
    }

    @Test
    public void cancelByIdAutomaticIdsAndAll() {
        schedule(600, "a", 0);
        schedule(300, "b", 0);
        schedule(60, "seven", 7);
        notificationManager.notify(7, new Notification());
        notificationManager.notify(50, new Notification());
        notificationManager.notify(51, new Notification());

        // Cancelling id 7 removes one scheduled entry and also the posted notification with that
        // id.
        assertEquals(1, LocalNotificationScheduler.CancelNotification(activity, 7));
        assertNull(notifications.getNotification(7));
        assertEquals("b", LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));
        // The alarm moves to the new head, id 51 at 300 s.
        assertEquals(LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 51), alarmTime());

        // Category 0 cancels both automatic ids at once and leaves no alarm.
        assertEquals(2, LocalNotificationScheduler.CancelNotification(activity, 0));
        assertNull(notifications.getNotification(50));
        assertNull(notifications.getNotification(51));
        assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
        assertNull(alarms.getNextScheduledAlarm());

        schedule(60, "c", 9);
        notificationManager.notify(9, new Notification());
        // Clearing received notifications removes posted ones but keeps the scheduled entry.
        LocalNotificationScheduler.ClearReceivedNotifications(activity);
        assertEquals(0, notifications.size());
        assertEquals(1, LocalNotificationScheduler.GetNotificationCount(activity));

        LocalNotificationScheduler.CancelAllNotifications(activity);
        assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void alarmInFrontHandsTheHeadToTheGame() throws Exception {
        LocalNotificationScheduler.RegisterLocalNotificationCallback("Notifications", "OnLocal");
        schedule(60, "first", 4);
        schedule(120, "second", 0);
        // Resumed in setup, so the fired alarm goes to the game as JSON with the category and the
        // subtitle as userData.
        fireAlarm();
        assertEquals(Arrays.asList("Notifications.OnLocal({\"category\":4,\"userData\":\"first\"})"), UnityPlayer.messages);
        assertEquals(0, notifications.size());
        assertEquals(1, LocalNotificationScheduler.GetNotificationCount(activity));
        // The first entry is removed without being posted, and the alarm moves to the second, id
        // 50.
        assertEquals(LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 50), alarmTime());
    }

    @Test
    public void alarmInBackgroundPostsTheHead() throws Exception {
        LocalNotificationScheduler.RegisterLocalNotificationCallback("Notifications", "OnLocal");
        // Paused, so the fired alarm posts the notification instead of calling the game.
        LocalNotificationScheduler.ActivityPaused();
        schedule(60, "Come back", 0);
        fireAlarm();

        assertTrue(UnityPlayer.messages.isEmpty());
        Notification posted = notifications.getNotification(50);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", posted.tickerText.toString());
        assertEquals("local_pegl_notification_channel_id", posted.getChannelId());
        int icon = activity.getResources().getIdentifier("notification_icon_24x24", "drawable", activity.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, posted.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // The posted entry is removed, so nothing is left scheduled.
        assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));

        // A receive with an empty queue and a null intent posts nothing more.
        new LocalNotificationAlarmReceiver().onReceive(activity, null);
        assertEquals(1, notifications.size());
    }
}
