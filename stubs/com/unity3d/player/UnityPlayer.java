// Stand-in for the Unity engine's UnityPlayer, which can't be had here: it keeps the current
// activity and records, in order, each message that the plug-ins send to the game's objects.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /** Each message as "object.method(message)", oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message) {
        String entry = object + "." + method + "(" + message + ")";
        messages.add(entry);
        Log.i(TAG, entry);
    }
}
