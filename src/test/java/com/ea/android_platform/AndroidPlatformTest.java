/*
 * Tests the AndroidPlatform helpers and DeepLinkController under Robolectric: version and locale
 * facts, number formatting, key-hash logging, preferences, audio-focus reports, deep links, window
 * flags, vibration patterns and the crash hook. Replies to the game are read from
 * UnityPlayer.messages as "Object.Method(argument)" strings, so each test clears that shared list
 * first. The audio test needs Initialize before the register call and Cleanup at the end, and it
 * shows that a second Initialize starts over with no other audio playing.
 */
package com.ea.android_platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest {
    private Activity activity;

    @Before
    public void startGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        UnityPlayer.messages.clear();
    }

    @Test
    public void appFacts() throws Exception {
        assertEquals(35, AndroidPlatform.getSDKVersion());
        assertEquals("en-US", AndroidPlatform.getCurrentLocale());
        assertEquals("1.4", AndroidPlatform.getVersionName(activity));
        assertEquals(37, AndroidPlatform.getVersionCode(activity));
        // The full version is the version name, then the part of the build string after its last
        // dot and the version code: "1.4.212" gives "1.4 (212/37)".
        assertEquals("1.4 (212/37)", AndroidPlatform.getFullVersion(activity, "1.4.212"));
        // A build string with no dot is used whole, so "9" gives "1.4 (9/37)".
        assertEquals("1.4 (9/37)", AndroidPlatform.getFullVersion(activity, "9"));
        assertEquals("1,234.5", AndroidPlatform.FormatNumbers(1234.5));
        // 1.23456 is rounded to three fraction digits, giving "1.235".
        assertEquals("1.235", AndroidPlatform.FormatNumbers(1.23456));
        // Formatting follows the default locale, so German swaps the separators to "1.234,5"; the
        // finally block puts US back so later assertions still see en-US.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.234,5", AndroidPlatform.FormatNumbers(1234.5));
        } finally {
            Locale.setDefault(Locale.US);
        }

        // An unknown package logs only "NameNotFoundException" under the key-hash tag, which
        // becomes the first of the two expected log lines.
        AndroidPlatform.PrintKeyHash(activity, "no.such.package");
        byte[] certificate = {1, 2, 3};
        // Gives the app one three-byte signing certificate, so the hash printed next has a known
        // input.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        AndroidPlatform.PrintKeyHash(activity, activity.getPackageName());
        // The expected log line is the standard Base64 text of the certificate's SHA-1 digest
        // followed by a newline.
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
        assertEquals(Arrays.asList("NameNotFoundException", sha1 + "\n"), ShadowLog.getLogsForTag("AndroidPlatform KeyHash")
                .stream().map(log -> log.msg).collect(Collectors.toList()));

        assertFalse(AndroidPlatform.deviceHasGoogleAccount(activity));
        // Only an account of type "com.google" makes the check turn true.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        assertTrue(AndroidPlatform.deviceHasGoogleAccount(activity));
    }

    @Test
    public void registryRoundTripAndDefault() {
        // A key never written returns the caller's default.
        assertEquals("none", AndroidPlatform.ReadDataFromRegistry(activity, "level", "none"));
        AndroidPlatform.WriteDataToRegistry(activity, "level", "12");
        assertEquals("12", AndroidPlatform.ReadDataFromRegistry(activity, "level", "none"));
    }

    @Test
    public void audioFocusIsReportedToTheRegisteredObject() {
        AndroidPlatform.Initialize(activity);
        assertFalse(AndroidPlatform.IsOtherAudioPlaying(activity));
        // Registering reports the current state at once, which gives the first "false" message.
        AndroidPlatform.RegisterAudioSourceChangeNotifications(activity, "Audio", "OnOtherAudio");
        assertEquals(Arrays.asList("Audio.OnOtherAudio(false)"), UnityPlayer.messages);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // The transient loss after a full loss sends no second "true", so only a change of state
        // produces a message.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(AndroidPlatform.IsOtherAudioPlaying(activity));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Arrays.asList("Audio.OnOtherAudio(false)", "Audio.OnOtherAudio(true)",
                "Audio.OnOtherAudio(false)"), UnityPlayer.messages);

        // Once unregistered, a focus loss sends nothing and the count stays at 3.
        AndroidPlatform.UnregisterAudioSourceChangeNotifications(activity);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(3, UnityPlayer.messages.size());
        AndroidPlatform.Cleanup(activity);
        AndroidPlatform.Initialize(activity);
        assertFalse(AndroidPlatform.IsOtherAudioPlaying(activity));
        AndroidPlatform.Cleanup(activity);
    }

    @Test
    public void deepLinkQueryGoesToTheObjectAsJson() throws Exception {
        DeepLinkController.RegisterDeepLinkCommand("reward", "OnReward");
        DeepLinkController.RegisterDeepLinkObject("DeepLinks");
        // Command and object are registered but no scheme yet: the link still opens
        // DeepLinkController, which finishes, but no message is sent.
        assertTrue(openLink("mygame://reward?coins=1").isFinishing());
        DeepLinkController.RegisterDeepLinkScheme("mygame");

        assertTrue(openLink("mygame://reward?coins=5&item=hat").isFinishing());
        // An unregistered command also finishes the activity without a message, so only the reward
        // link above is reported.
        assertTrue(openLink("mygame://unknown?coins=5").isFinishing());
        // A scheme the app does not declare resolves to no activity at all.
        assertNull(activity.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("other://reward?coins=5")), 0));

        assertEquals(1, UnityPlayer.messages.size());
        String message = UnityPlayer.messages.get(0);
        assertTrue(message.startsWith("DeepLinks.OnReward("));
        // Strips "DeepLinks.OnReward(" and the closing parenthesis, then parses the rest as JSON
        // whose values are the query parameters as strings.
        JSONObject query = new JSONObject(message.substring("DeepLinks.OnReward(".length(), message.length() - 1));
        assertEquals("5", query.getString("coins"));
        assertEquals("hat", query.getString("item"));

        // The game activity was started without data, so there is no link and an empty string
        // comes back.
        assertEquals("", AndroidPlatform.GetDeepLink(activity));
        // GetDeepLink returns the launching intent's data as written, even for the "game" scheme
        // that was never registered.
        Activity linked = Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://reward?coins=5"))).setup().get();
        assertEquals("game://reward?coins=5", AndroidPlatform.GetDeepLink(linked));
    }

    /** Opens a link as Android does: the implicit VIEW intent goes to the activity it resolves to. */
    private Activity openLink(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolution goes through the package manager, as the system would do for a tapped link,
        // and the assertion makes sure it reaches DeepLinkController.
        ResolveInfo target = activity.getPackageManager().resolveActivity(view, 0);
        assertEquals(DeepLinkController.class.getName(), target.activityInfo.name);
        // Only create() runs, so isFinishing on the result shows that finish was called while the
        // link was being handled.
        return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), view)
                .create().get();
    }

    @Test
    public void screenImmersiveInsetsAndMinimize() {
        AndroidPlatform.EnableImmersiveMode(activity);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only the three immersive bits are compared, because the decor view may carry other flags
        // as well.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));

        assertEquals(0, AndroidPlatform.getSafeInsetTop(activity));
        assertEquals(0, AndroidPlatform.getSafeInsetBottom(activity));

        // Minimizing starts the home screen: action MAIN, category HOME and the new-task flag
        // alone.
        AndroidPlatform.minimizeActivity(activity);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
    }

    @Test
    public void vibrateMorseOrHalfASecond() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        AndroidPlatform.Vibrate(activity, "sos");
        long[] s = {100, 100, 100, 100, 100};
        long[] o = {300, 100, 300, 100, 300};
        // "sos" gives a leading 0 delay, dots of 100 and dashes of 300 with 100 between signs, and
        // 300 between letters.
        assertArrayEquals(concat(new long[] {0}, s, new long[] {300}, o, new long[] {300}, s),
                shadowOf(vibrator).getPattern());

        // An empty pattern falls back to a single 500 ms vibration.
        AndroidPlatform.Vibrate(activity, "");
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void morseGapsBetweenSignsCharactersAndWords() {
        // "e" is one 100 ms dot and "t" one 300 ms dash, with a 300 ms letter gap between them.
        assertArrayEquals(new long[] {0, 100, 300, 300}, MorseCodeConverter.pattern("et"));
        // Leading and trailing spaces are dropped and a run of spaces becomes one 700 ms word gap.
        assertArrayEquals(new long[] {0, 100, 700, 300}, MorseCodeConverter.pattern(" e  t "));
        // "0" is five dashes with 100 ms gaps; "?" adds nothing and leaves no trailing gap.
        assertArrayEquals(new long[] {0, 300, 100, 300, 100, 300, 100, 300, 100, 300},
                MorseCodeConverter.pattern("0?"));
        // A string with no known character gives only the leading 0.
        assertArrayEquals(new long[] {0}, MorseCodeConverter.pattern("!"));
    }

    @Test
    public void crashThrowsOnTheMainThread() {
        AndroidPlatform.Crash();
        // Crash posts its exception to the main looper, so it is thrown when the looper is run and
        // not by Crash itself.
        assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    private static long[] concat(long[]... parts) {
        return Arrays.stream(parts).flatMapToLong(Arrays::stream).toArray();
    }
}
