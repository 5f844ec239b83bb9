/*
 * Tests the two Unity dialog bridges under Robolectric: NativeAlert and YesNoDialog are shown, a
 * button is clicked, and the text messages they queue in UnityPlayer.messages are checked. Each
 * button press is followed by draining the main looper, so any reply posted to it has run before
 * the list is read.
 */
package com.ea.android_alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    private Activity activity;

    @Before
    public void startGame() {
        // Building and setting up the activity is what fills UnityPlayer.currentActivity, so the
        // next line depends on this one running first.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        // UnityPlayer.messages is static and outlives a single test, so it is emptied here to make
        // each test count only its own messages.
        UnityPlayer.messages.clear();
    }

    /**
     * Clicks on whichever AlertDialog Robolectric recorded last, which is the one the most recent
     * Show call built.
     */
    private static void click(int button) {
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), button);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work queued on the main looper, so a message posted by the click handler is in
        // the list before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nativeAlertButtonSendsTheParameter() {
        NativeAlert.Show(activity, "Title", "Text", "Menu", "OnAlert", "closed", true);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Menu.OnAlert(closed)"), UnityPlayer.messages);

        // With an empty object name and a false last flag, the click adds nothing, so the count
        // stays at the single message from the first alert.
        NativeAlert.Show(activity, "Title", "Text", "", "OnAlert", "closed", false);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void yesNoDialogReportsEachAnswerOnce() {
        YesNoDialog.Show(activity, "Quit?", "Yes", "No", "Menu", "OnAnswer");
        click(DialogInterface.BUTTON_POSITIVE);
        YesNoDialog.Show(activity, "Quit?", "Yes", "No", "Menu", "OnAnswer");
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(second, DialogInterface.BUTTON_NEGATIVE);
        // Showing the already answered dialog again and pressing Yes adds no third message, which
        // proves each dialog reports its answer once.
        second.show();
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Menu.OnAnswer(Yes)", "Menu.OnAnswer(No)"), UnityPlayer.messages);
    }
}
