/*
 * Tests the bridge between SupersonicPlugin, the SSA publisher and Unity. Calls go to the
 * publisher, which logs them under "SSAPublisher" (read by lastLog), and callbacks come back as
 * strings in UnityPlayer.messages. Setup clears the plugin's static instance and credit total by
 * reflection so each test builds a fresh plugin, then empties messages. Teardown puts back
 * currentActivity, which one test sets to null, before releasing the publisher.
 */
package com.supersonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SupersonicPluginTest {
    private Activity activity;
    private SupersonicPlugin plugin;

    @Before
    public void startGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        // Both statics are reset so the singleton and its running credit total do not carry over
        // between tests.
        ReflectionHelpers.setStaticField(SupersonicPlugin.class, "_instance", null);
        ReflectionHelpers.setStaticField(SupersonicPlugin.class, "totalCredits", 0);
        plugin = SupersonicPlugin.instance(activity);
        UnityPlayer.messages.clear();
    }

    @After
    public void releasePublisher() {
        // Restored first because lifecycleReleaseAndAppStarted leaves currentActivity null.
        UnityPlayer.currentActivity = activity;
        plugin.release();
    }

    private static String lastLog() {
        // Message of the latest "SSAPublisher" log entry, i.e. the most recent call the publisher
        // received.
        return ShadowLog.getLogsForTag("SSAPublisher").get(ShadowLog.getLogsForTag("SSAPublisher").size() - 1).msg;
    }

    @Test
    public void instanceIsMadeOnceAndDebugModeTakesTheTestPublisher() {
        plugin.release();
        ReflectionHelpers.setStaticField(SupersonicPlugin.class, "_instance", null);
        // The overload with host and mode makes a debug instance backed by the test publisher; the
        // plain overload then returns that same instance.
        SupersonicPlugin debug = SupersonicPlugin.instance(activity, "cdn.example", 1);
        assertSame(debug, SupersonicPlugin.instance(activity));
        assertSame(SSAFactory.getPublisherTestInstance(activity, "cdn.example", 1), debug.getInstance());
        // Reassigned so that teardown releases the debug plugin rather than the one already
        // released.
        plugin = debug;
    }

    @Test
    public void interstitialInitLoadAndShow() {
        plugin.initInterstitial("key", "user", "{\"segment\":\"vip\",\"SDKPluginType\":\"Other\"}");
        String sent = lastLog();
        assertTrue(sent, sent.startsWith("initInterstitial key user {"));
        // The JSON extras arrive as a map, and any SDKPluginType given is overwritten with
        // "Unity".
        assertTrue(sent, sent.contains("segment=vip") && sent.contains("SDKPluginType=Unity"));
        // Unparseable JSON is dropped, leaving only SDKPluginType=Unity.
        plugin.initInterstitial("key", "user", "{not json");
        assertEquals("initInterstitial key user {SDKPluginType=Unity}", lastLog());

        plugin.loadInterstitial();
        plugin.showInterstitial();
        // Each of the two init calls reports success, followed by the load and then the close
        // after show.
        assertEquals(Arrays.asList("SupersonicEvents.onISInitSuccess()", "SupersonicEvents.onISInitSuccess()",
                "SupersonicEvents.onISLoaded()", "SupersonicEvents.onISDidClose()"), UnityPlayer.messages);
    }

    @Test
    public void rewardedVideoInitShowAndCredit() throws Exception {
        plugin.initRewardedVideo("key", "user", "");
        assertEquals("initRewardedVideo key user {SDKPluginType=Unity}", lastLog());
        String init = UnityPlayer.messages.get(0);
        assertTrue(init.startsWith("SupersonicEvents.onRVInitSuccess("));
        // The payload between the parentheses is a JSON object: 3 ad units, 30 credits in total,
        // 10 for the first campaign.
        org.json.JSONObject units = new org.json.JSONObject(init.substring(init.indexOf('(') + 1, init.length() - 1));
        assertEquals(3, units.getInt("numOfAdUnits"));
        assertEquals(30, units.getInt("totalNumberCredits"));
        assertEquals(10, units.getInt("firstCampaignCredits"));

        plugin.showRewardedVideo();
        // Showing credits the first campaign's 10 and then reports the close.
        assertEquals(Arrays.asList("SupersonicEvents.onRVAdCredited(10)", "SupersonicEvents.onRVDidClose()"),
                UnityPlayer.messages.subList(1, 3));
    }

    @Test
    public void offerWallCreditsAreSentWhenTheTotalChanges() throws Exception {
        plugin.showOfferWall("key", "user", null);
        plugin.getOfferWallCredits("key", "user");
        // Only the credit callback reaches Unity; showing the offer wall sends nothing.
        assertEquals(1, UnityPlayer.messages.size());
        String credited = UnityPlayer.messages.get(0);
        assertTrue(credited.startsWith("SupersonicEvents.onOWAdCredited("));
        org.json.JSONObject credits = new org.json.JSONObject(credited.substring(credited.indexOf('(') + 1, credited.length() - 1));
        // On the first credit the amount and the total are both 25, and totalCreditsFlag is set.
        assertEquals(25, credits.getInt("credits"));
        assertEquals(25, credits.getInt("totalCredits"));
        assertTrue(credits.getBoolean("totalCreditsFlag"));
    }

    @Test
    public void lifecycleReleaseAndAppStarted() {
        SSAPublisher first = plugin.getInstance();
        // Pause and resume keep the same publisher, while destroy drops it so that the next
        // getInstance makes a new one.
        plugin.applicationPaused();
        plugin.applicationResumed();
        assertSame(first, plugin.getInstance());
        plugin.applicationDestroyed();
        assertNotSame(first, plugin.getInstance());

        plugin.reportAppStarted(activity);
        assertEquals("app started: " + activity.getPackageName(), ShadowLog.getLogsForTag("SSAAdvertiser").get(0).msg);

        // Without a current activity, a callback such as onISLoaded sends nothing to Unity.
        UnityPlayer.currentActivity = null;
        plugin.onISLoaded();
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
