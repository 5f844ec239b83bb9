/*
 * Checks that the manifest's launcher intent points at UnityPlayerActivity, and that an activity
 * set up from that intent becomes UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void launcherFromManifestStartsAndBecomesCurrentActivity() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Robolectric resolves the launch intent from the app's manifest, so this fails if the
        // launcher entry moves to another activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());

        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
