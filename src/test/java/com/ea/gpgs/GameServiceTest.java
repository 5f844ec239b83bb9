/*
 * Tests the Google Play Games bridge under Robolectric. GameServiceImpl reports each step to the
 * game as an integer through UnityPlayer.messages, once GMSetupCallback has named the object and
 * method, and it keeps a licence status that starts at -1. GameServiceActivity is the go-between
 * activity: it opens the Games screen for the request code it is given, then finishes and reports
 * the outcome through a GameServiceInterface, which Reports records here.
 */
package com.ea.gpgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {
    private UnityPlayerActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInStopsAtTheLicenceCheck() {
        GameServiceImpl.GMSetupCallback(activity, "GameServices", "OnGameService");
        // No licence check has run yet, so the status is -1.
        assertEquals(-1, GameServiceImpl.GSGetLicenseStatus());

        GameServiceImpl.GSAuthenticate();
        // Authentication posts its work to the main looper, so the looper is drained before the
        // messages are read.
        idle();
        assertEquals(Arrays.asList("GameServices.OnGameService(0)"), UnityPlayer.messages);
        assertEquals(1, GameServiceImpl.GSGetLicenseStatus());

        // A second attempt reports 0 and then 2 while the licence status stays 1, and the player
        // remains signed out.
        GameServiceImpl.GSAuthenticate();
        idle();
        assertEquals(Arrays.asList("GameServices.OnGameService(0)", "GameServices.OnGameService(0)",
                "GameServices.OnGameService(2)"), UnityPlayer.messages);
        assertEquals(1, GameServiceImpl.GSGetLicenseStatus());
        assertFalse(GameServiceImpl.GSIsAuthenticated());

        UnityPlayer.messages.clear();
        // While signed out, posting a score reports 9 and showing a screen reports 6.
        GameServiceImpl.GSPost(0, "board", "{\"category\":\"board\",\"score\":1500}");
        GameServiceImpl.GSShow(activity, 1, null);
        assertEquals(Arrays.asList("GameServices.OnGameService(9)", "GameServices.OnGameService(6)"), UnityPlayer.messages);

        // Signing out, cleaning up and reconnecting add no messages and leave the licence status
        // at 1.
        GameServiceImpl.GSSignOut();
        GameServiceImpl.GSCleanUp();
        GameServiceImpl.GSAutoConnect();
        idle();
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals(1, GameServiceImpl.GSGetLicenseStatus());
    }

    /** Records what the bridging activity reports. */
    private static class Reports implements GameServiceInterface {
        final List<String> states = new ArrayList<String>();

        public void Connect() {
        }

        public void OnServiceActivityClosed(String state) {
            states.add(state);
        }

        public void OnActivityStarted(Activity activity, int requestCode) {
            states.add("started " + requestCode);
        }

        public void OnServiceActivityClosed(int requestCode, int returnCode) {
            states.add("closed " + requestCode + " " + returnCode);
        }
    }

    private Activity open(GoogleApiClient client, Reports reports, int request, String id) {
        Intent intent = GameServiceActivity.getGSAIntent(activity, client, reports, request, id);
        // Only create() runs: the Games screen is started from onCreate, and an activity that
        // finishes at once is already finishing.
        return Robolectric.buildActivity(GameServiceActivity.class, intent).create().get();
    }

    @Test
    public void bridgingActivityOpensTheGamesScreenAndReportsItsResult() {
        GoogleApiClient client = new GoogleApiClient.Builder(activity).build();
        Reports reports = new Reports();

        ActivityController<GameServiceActivity> boards = Robolectric.buildActivity(GameServiceActivity.class,
                GameServiceActivity.getGSAIntent(activity, client, reports, GameServiceImpl.ALL_LEADERBOARDS_REQUEST_CODE, null)).setup();
        ShadowActivity.IntentForResult screen = shadowOf(boards.get()).getNextStartedActivityForResult();
        assertEquals(Games.ACTION_SHOW_LEADERBOARDS, screen.intent.getAction());
        // Pausing and stopping before the result arrives matches what happens while the Games
        // screen covers the bridge.
        boards.pause().stop();
        shadowOf(boards.get()).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // Receiving a result finishes the bridge.
        assertTrue(boards.get().isFinishing());

        Activity achievements = open(client, reports, GameServiceImpl.ACHIEVEMENT_REQUEST_CODE, null);
        screen = shadowOf(achievements).getNextStartedActivityForResult();
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
        shadowOf(achievements).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);

        Activity board = open(client, reports, GameServiceImpl.LEADERBOARD_REQUEST_CODE, "board-1");
        // A single leaderboard is opened with its id passed as the leaderboard extra.
        assertEquals("board-1", shadowOf(board).getNextStartedActivityForResult().intent
                .getStringExtra(Games.EXTRA_LEADERBOARD_ID));

        // The error-resolution request keeps the bridge open, while an unknown code such as 1234
        // finishes it.
        assertFalse(open(client, reports, GameServiceImpl.REQUEST_CODE_RESOLVE_ERR, null).isFinishing());
        assertTrue(open(client, reports, 1234, null).isFinishing());
        // All reports from the bridges opened above, in the order they were made.
        assertEquals(Arrays.asList("5", "4", "5", "6", "5", "started 9534", "6"), reports.states);

        // With no client the bridge finishes at once and reports nothing, so the list stays at
        // seven entries.
        assertTrue(open(null, reports, GameServiceImpl.ALL_LEADERBOARDS_REQUEST_CODE, null).isFinishing());
        assertEquals(7, reports.states.size());
    }
}
