package com.ea.android_platform;

import android.os.Build;

/**
 * Small platform checks shared by the plug-in.
 */
public class Util
{
    public static boolean isCurrentAPILevelGreaterThanOrEqualTo(int apiLevel)
    {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
