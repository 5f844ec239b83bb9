/*
 * Runs the app on the Robolectric host as the engine would: it launches the activity named by the
 * package's launch intent, then calls each plug-in's entry points in numbered sections. Every
 * result goes through show(), which also prints the messages the engine has received since the
 * last print, using the shared index seen. host() runs the work the plug-ins posted to the main
 * looper, so dialogs, callbacks and crashes take effect before the next step. Some sections depend
 * on their order: the activity must exist before any section, the app is paused before the second
 * alarm fires, and each push request's outcome is awaited before the next request is sent.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import androidx.appcompat.app.AppCompatActivity;

import com.ea.android_alert.NativeAlert;
import com.ea.android_alert.YesNoDialog;
import com.ea.android_platform.AndroidPlatform;
import com.ea.android_platform.DeepLinkController;
import com.ea.eadp.deviceid.modules.DeviceIdModule;
import com.ea.eadp.http.modules.HttpServiceModule;
import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.ea.eadp.pushnotification.models.PushNotificationConfig;
import com.ea.eadp.pushnotification.modules.PushServiceModule;
import com.ea.eadp.pushnotification.server.PushServer;
import com.ea.eadp.pushnotification.services.api.IPushService;
import com.ea.gpgs.GameServiceImpl;
import com.ea.local_notification_scheduler.LocalNotificationScheduler;
import com.ea.nimble.INimbleLocalNotifications;
import com.ea.nimble.Nimble;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.name.Names;
import com.supersonic.SupersonicPlugin;
import com.unity3d.player.UnityPlayer;

import csdk.glucentralservices.devicetiers.DeviceTiers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The engine's part: Robolectric is the Android host, and this class calls each job's start once,
 * as the game's scripts would, printing what each returns and each message the engine receives.
 * Not a test: run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * Index into UnityPlayer.messages of the first message not yet printed. It only grows, so each
     * message is printed once.
     */
    private int seen;

    /**
     * The call's own messages are printed right under its result. A message that arrives later
     * from another thread shows up under whichever call comes next.
     */
    private void show(String call, Object result) {
        System.out.println(call + " -> " + result);
        engine();
    }

    /** Prints the messages the engine received since the last look. */
    private void engine() {
        // The size is read again on each pass, so messages added while the loop prints are printed
        // too.
        while (seen < UnityPlayer.messages.size()) {
            System.out.println("    engine received " + UnityPlayer.messages.get(seen++));
        }
    }

    /**
     * Runs the tasks already queued on the main looper. Without this, work that the plug-ins post
     * to the UI thread would not happen before the next line reads its effect.
     */
    private static void host() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends the pending intent of the next alarm the shadow alarm manager holds, as the system
     * does when an alarm falls due. It then runs the looper so the receiver's posted work
     * finishes.
     */
    private static void fireDueAlarm(Context context) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();
        host();
    }

    @Test
    public void playTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class is found through the package manager from the manifest, not named
        // here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume. The game activity is then
        // read back from UnityPlayer.currentActivity rather than from the controller.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(AppCompatActivity.class), launch).setup();
        AppCompatActivity game = (AppCompatActivity) UnityPlayer.currentActivity;
        System.out.println("== launcher started: " + game.getClass().getName());

        System.out.println("== 1. device and app facts");
        show("getSDKVersion()", AndroidPlatform.getSDKVersion());
        show("getCurrentLocale()", AndroidPlatform.getCurrentLocale());
        show("getVersionName()", AndroidPlatform.getVersionName(game));
        show("getVersionCode()", AndroidPlatform.getVersionCode(game));
        show("getFullVersion(\"1.4.212\")", AndroidPlatform.getFullVersion(game, "1.4.212"));
        show("FormatNumbers(1234567.891)", AndroidPlatform.FormatNumbers(1234567.891));
        // An installed app is signed; the host's copy of it is given a signing certificate.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // PrintKeyHash reads the signatures just set on the package info and writes them to the
        // log.
        AndroidPlatform.PrintKeyHash(game, game.getPackageName());
        // get(0) is the first line logged under that tag. If nothing was logged, it throws
        // IndexOutOfBoundsException and the run stops.
        show("PrintKeyHash() logged", ShadowLog.getLogsForTag("AndroidPlatform KeyHash").get(0).msg.trim());
        show("deviceHasGoogleAccount()", AndroidPlatform.deviceHasGoogleAccount(game));

        System.out.println("== 2. key/value store");
        AndroidPlatform.WriteDataToRegistry(game, "highScore", "98100");
        // The value written on the line above is read back with "0" as the fallback.
        show("ReadDataFromRegistry(\"highScore\")", AndroidPlatform.ReadDataFromRegistry(game, "highScore", "0"));
        // A key that was never written returns the fallback "0".
        show("ReadDataFromRegistry(\"missing\")", AndroidPlatform.ReadDataFromRegistry(game, "missing", "0"));

        System.out.println("== 3. audio focus");
        // Initialize runs before the audio callbacks are registered. The object "AudioManager" and
        // the method "OnOtherAudio" are where changes are reported.
        AndroidPlatform.Initialize(game);
        AndroidPlatform.RegisterAudioSourceChangeNotifications(game, "AudioManager", "OnOtherAudio");
        show("IsOtherAudioPlaying()", AndroidPlatform.IsOtherAudioPlaying(game));
        AndroidPlatform.UnregisterAudioSourceChangeNotifications(game);

        System.out.println("== 4. deep links");
        DeepLinkController.RegisterDeepLinkScheme("mygame");
        DeepLinkController.RegisterDeepLinkCommand("reward", "OnRewardLink");
        DeepLinkController.RegisterDeepLinkObject("DeepLinks");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://reward?coins=50"));
        // The activity that handles the link is resolved through the package manager, the way the
        // system picks the target for a VIEW intent.
        String target = game.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        System.out.println("VIEW mygame://reward?coins=50 resolved to " + target);
        // Only create() is run. The printed isFinishing() shows whether the link activity closed
        // itself after handing on the link.
        Activity opened = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), link).create().get();
        show("link activity finished", opened.isFinishing());
        // The quotes around the value make an empty deep link visible in the output.
        show("GetDeepLink()", "\"" + AndroidPlatform.GetDeepLink(game) + "\"");

        System.out.println("== 5. screen");
        AndroidPlatform.EnableImmersiveMode(game);
        // getSystemUiVisibility() returns the decor view's flag bits, printed in hex.
        show("EnableImmersiveMode() flags", Integer.toHexString(game.getWindow().getDecorView().getSystemUiVisibility()));
        show("getSafeInsetTop()", AndroidPlatform.getSafeInsetTop(game));
        show("getSafeInsetBottom()", AndroidPlatform.getSafeInsetBottom(game));
        AndroidPlatform.minimizeActivity(game);
        // Prints the intent that minimizeActivity started, or null if it started none.
        show("minimizeActivity() started", shadowOf(game).getNextStartedActivity());

        System.out.println("== 6. vibration");
        AndroidPlatform.Vibrate(game, "SOS");
        // getPattern() returns the long[] last passed to the vibrator, printed element by element.
        show("Vibrate(\"SOS\") pattern", Arrays.toString(shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getPattern()));

        System.out.println("== 7. crash");
        // Crash() returns normally. The exception comes out of host() when the main looper runs
        // the posted work, and it is caught so the remaining sections still run. If nothing
        // throws, nothing is printed.
        AndroidPlatform.Crash();
        try {
            host();
        } catch (RuntimeException crash) {
            show("Crash(), then the main thread ran", crash);
        }

        System.out.println("== 8. alert");
        // The dialog is shown only after host() runs the posted work. Tapping OK and running
        // host() again delivers the close callback; show() with an empty result only prints the
        // engine messages.
        NativeAlert.Show(game, "Welcome", "Daily bonus ready", "Menu", "OnAlertClosed", "bonus", true);
        host();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host();
        show("NativeAlert.Show(...) and OK tapped", "");

        System.out.println("== 9. yes/no dialog");
        YesNoDialog.Show(game, "Quit the game?", "Yes", "No", "Menu", "OnQuitAnswer");
        host();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host();
        show("YesNoDialog.Show(...) and No tapped", "");

        System.out.println("== 10. local notification queue");
        LocalNotificationScheduler.RegisterLocalNotificationCallback("Notifications", "OnLocalNotification");
        // The delays are in seconds and the last argument is the id. The second notification, with
        // id 3, is used again below by its category, by the notification manager and by
        // CancelNotification.
        show("ScheduleLocalNotification(60 s, id 0)", LocalNotificationScheduler.ScheduleLocalNotification(game, 60, "Lives", "Your lives are full", "Lives full", null, 0));
        show("ScheduleLocalNotification(3600 s, id 3)", LocalNotificationScheduler.ScheduleLocalNotification(game, 3600, "Bonus", "Spin the wheel", "Bonus", null, 3));
        show("GetNotificationCount()", LocalNotificationScheduler.GetNotificationCount(game));
        show("GetNextScheduledNotificationMessage()", LocalNotificationScheduler.GetNextScheduledNotificationMessage(game));
        show("FindLastNotificationTimeForCategory(3) > now", LocalNotificationScheduler.FindLastNotificationTimeForCategory(game, 3) > System.currentTimeMillis());
        // The first alarm fires while the activity is in front.
        fireDueAlarm(game);
        show("alarm fired in front", "");
        // After ActivityPaused the scheduler treats the app as in the background, so the next
        // alarm that fires is posted to the notification manager.
        LocalNotificationScheduler.ActivityPaused();
        fireDueAlarm(game);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 3. If none was posted, this is null and the next line
        // throws NullPointerException.
        Notification posted = shadowOf(notifications).getNotification(3);
        show("alarm fired in background, posted", posted.extras.getString(Notification.EXTRA_TITLE) + ": " + posted.extras.getString(Notification.EXTRA_TEXT));
        // Resumed again before cancelling, so the scheduler is back in its foreground state.
        LocalNotificationScheduler.ActivityResumed();
        show("CancelNotification(3)", LocalNotificationScheduler.CancelNotification(game, 3));
        LocalNotificationScheduler.CancelAllNotifications(game);
        LocalNotificationScheduler.ClearReceivedNotifications(game);

        System.out.println("== 11. component local notifications");
        // Because the environment already holds this application, start() hands back the existing
        // component instead of creating a new one.
        INimbleLocalNotifications nimble = Nimble.start(app);
        // An empty title is passed on purpose, so the printed Error, or null, shows how an empty
        // title is handled.
        show("scheduleNotification(\"\", ...)", nimble.scheduleNotification("", "Come back", "daily", new Date(System.currentTimeMillis() + 60000)));
        show("scheduleNotification(daily)", nimble.scheduleNotification("Daily", "Come back", "daily", new Date(System.currentTimeMillis() + 60000)));
        show("setBadgeCount(4)", nimble.setBadgeCount(4, "Gifts", "4 gifts waiting"));
        show("getBadgeCount()", nimble.getBadgeCount());
        nimble.cancelNotification("daily");
        nimble.setEnabled(false);
        show("isEnabled() after setEnabled(false)", nimble.isEnabled());

        System.out.println("== 12. push");
        PushServer server = PushServer.start();
        // The listener runs on the requests' worker threads. This queue hands each outcome back to
        // the test thread, where poll waits up to 10 seconds and returns null on a timeout.
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        IPushListener listener = new IPushListener() {
            public void onRegistrationSuccess(int code, String body) {
                heard.add("registered " + code + " " + body);
            }

            public void onGetInAppSuccess(int code, String body) {
                heard.add("in-app " + code + " " + body);
            }

            public void onTrackingSuccess(int code, String body) {
                // Only the status code is recorded for tracking; the body is left out.
                heard.add("tracked " + code);
            }

            public void onConnectionError(int code, String message) {
                heard.add("error " + code + " " + message);
            }
        };
        // Copied to a local variable so that configure() in the anonymous module below can bind
        // it.
        final String url = server.url();
        // The service is built by the real modules together with one extra module. That module
        // supplies the context, the application and the named constants the others inject, and
        // points the server URL at the local PushServer.
        IPushService push = Guice.createInjector(new PushServiceModule(app, listener), new HttpServiceModule(),
                new DeviceIdModule(), new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Context.class).toInstance(app);
                        bind(Application.class).toInstance(app);
                        bindConstant().annotatedWith(Names.named("gcm.sender.id")).to("sender-1");
                        bindConstant().annotatedWith(Names.named("push.notification.server.url")).to(url);
                        bindConstant().annotatedWith(Names.named("game.id")).to("game-1");
                        bindConstant().annotatedWith(Names.named("app.id")).to("app-1");
                        bindConstant().annotatedWith(Names.named("auth.api.key")).to("key");
                        bindConstant().annotatedWith(Names.named("auth.api.secret")).to("secret");
                        // An interval of 0 puts no wait between in-app fetches.
                        bindConstant().annotatedWith(Names.named("in.app.notification.interval")).to(0);
                    }
                }).getInstance(IPushService.class);
        PushNotificationConfig config = new PushNotificationConfig();
        config.setUserAlias("player-1");
        config.setDeviceIdentifier("device-1");
        push.startWithConfig(config, "client-token");
        // Each request waits for its own outcome before the next is sent, so the outcomes print in
        // the order of the calls.
        show("startWithConfig(player-1)", heard.poll(10, TimeUnit.SECONDS));
        // The message is queued on the server before the fetch, so getInAppNotifications has
        // something to return for player-1.
        server.queueInApp("game-1", "player-1", "Weekend sale");
        push.getInAppNotifications("player-1", "client-token");
        show("getInAppNotifications(player-1)", heard.poll(10, TimeUnit.SECONDS));
        push.sendTrackingEvent("push-1", "remote", IPushService.NOTIFICATION_TYPE_OPENED);
        show("sendTrackingEvent(push-1)", heard.poll(10, TimeUnit.SECONDS));
        // The service is stopped before the server it talks to.
        push.onStop();
        server.stop();

        System.out.println("== 13. game services");
        // The status callback is registered before any call, so the messages from authentication
        // reach the engine.
        GameServiceImpl.GMSetupCallback(game, "GameServices", "OnGameServiceStatus");
        show("GSGetLicenseStatus()", GameServiceImpl.GSGetLicenseStatus());
        // Authenticate is called twice, running the looper after each call, and the license status
        // is read before and after.
        GameServiceImpl.GSAuthenticate();
        host();
        GameServiceImpl.GSAuthenticate();
        host();
        show("GSAuthenticate() twice", "");
        show("GSGetLicenseStatus()", GameServiceImpl.GSGetLicenseStatus());
        show("GSIsAuthenticated()", GameServiceImpl.GSIsAuthenticated());
        // 0 selects the leaderboard post. The JSON carries the board id and the score.
        GameServiceImpl.GSPost(0, "board-1", "{\"category\":\"board-1\",\"score\":98100}");
        show("GSPost(leaderboard)", "");
        GameServiceImpl.GSShow(game, 1, null);
        show("GSShow(leaderboards)", "");
        GameServiceImpl.GSSignOut();
        GameServiceImpl.GSCleanUp();

        System.out.println("== 14. ads");
        // One instance receives the ad calls in order: init, load and show, then the lifecycle
        // calls, and release last. A single show() at the end prints every message they caused.
        SupersonicPlugin ads = SupersonicPlugin.instance(game, "", 0);
        ads.initInterstitial("app-key", "player-1", "{\"segment\":\"new\"}");
        ads.loadInterstitial();
        ads.showInterstitial();
        ads.initRewardedVideo("app-key", "player-1", "");
        ads.showRewardedVideo();
        ads.showOfferWall("app-key", "player-1", "");
        ads.getOfferWallCredits("app-key", "player-1");
        ads.applicationPaused();
        ads.applicationResumed();
        ads.reportAppStarted(game);
        ads.release();
        show("ad calls", "");

        System.out.println("== 15. device quality tier");
        try {
            // The first probe can throw UnsatisfiedLinkError when the host has no native EGL
            // library.
            show("getDeviceTier(context)", DeviceTiers.getDeviceTier(game));
        } catch (UnsatisfiedLinkError noEgl) {
            show("getDeviceTier(context), first probe", "this host has no native EGL: " + noEgl.getMessage());
            // The retry is outside the try, so if it throws again the run ends here.
            show("getDeviceTier(context)", DeviceTiers.getDeviceTier(game));
        }
        // This overload takes three numbers instead of a Context.
        show("getDeviceTier(8, 2400, 1080)", DeviceTiers.getDeviceTier(8, 2400, 1080));
    }
}
