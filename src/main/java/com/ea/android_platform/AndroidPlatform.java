/*
 * Static helpers called from Unity for device and app information, preferences storage, deep-link
 * data, immersive mode, vibration, cutout insets and number formatting, plus an audio-focus
 * monitor. The monitor is one static inner instance, created lazily by Initialize or
 * IsOtherAudioPlaying. It requests music-stream focus when callbacks are registered and records
 * focus changes in the static mCurrentMediaState, sending "true" to the registered Unity method
 * when focus is lost and "false" when it is held. Cleanup abandons focus and discards the monitor,
 * and unregistering goes through Cleanup, so callbacks must be registered again after a new
 * Initialize.
 */
package com.ea.android_platform;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Locale;

public class AndroidPlatform 
{
    private static final String TAG = "AndroidPlatform";
    private static final String TAG_KEYHASH = "AndroidPlatform KeyHash";
    /**
     * Length in milliseconds of the single vibration used when Vibrate receives a null or empty
     * pattern.
     */
    public static final long EMPTY_STRING_VIBRATION_TIME = 500;
    /**
     * Shared monitor instance; it is null before Initialize and after Cleanup.
     */
    private static AudioServiceMonitor gAudioServiceMonitor;
    
	private static final int MEDIA_STATE_UNKNOWN      = 0;
	private static final int MEDIA_STATE_INACTIVE     = 1;
	private static final int MEDIA_STATE_ACTIVE       = 2;

    /**
     * Written by the focus listener and by RequestAudioFocus, read by IsOtherAudioPlaying and
     * reset by Cleanup; it is static, so its value outlives any one monitor.
     */
    private static int mCurrentMediaState = MEDIA_STATE_UNKNOWN;

    /**
     * Throws on the main thread, so the app ends as on any uncaught exception; a throw on the
     * engine's calling thread would only reach the game's scripts.
     */
    public static void Crash()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Crash requested by the game");
            }
        });
    }

    public static int getSDKVersion()
    {
    	return Build.VERSION.SDK_INT;
    }

    /**
     * Quiets the main activity attempting to place it in the background
     */
    public static void minimizeActivity(Activity activity) {
        // Launching the home-category intent brings the launcher to the front, leaving this
        // activity running in the background rather than finishing it.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(startMain);
    }

    /**
     * Check whether there is a Google account on this device
     *
     * @return true if there is, false otherwise
     */
    public static boolean deviceHasGoogleAccount(Activity activity) {
        AccountManager accMan = AccountManager.get(activity);
        Account[] accArray = accMan.getAccountsByType("com.google");

        Log.e(TAG, "com.google account number: " + accArray.length);
        return accArray.length > 0;
    }



    /**
     * Builds and returns the current locale
     */
    public static String getCurrentLocale() {
        Locale locale = Locale.getDefault();
        // An English locale for the United States gives "en-US"; a locale with no country gives a
        // bare trailing hyphen, such as "en-".
        String lang = locale.getLanguage().toLowerCase(locale);
        String country = locale.getCountry().toUpperCase(locale);
        String fullLocale = lang + "-" +country;
        
        Log.e(TAG, "Locale is: " + fullLocale);
        return fullLocale;
    }

    public static String getVersionName(Activity activity) {

        try {

            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName;

        } catch (PackageManager.NameNotFoundException ex) {

            // A failed package lookup yields this string instead of propagating the exception.
            return "Unkonwn";

        }
    }

    public static int getVersionCode(Activity activity) {

        try {

            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException ex) {
            // A failed lookup yields 0 instead of an exception.
            return 0;
        }
    }

    public static String getFullVersion(Activity activity, String bundleVersion) {
        // The build number is the last dot-separated part of bundleVersion; for example, "1.4.27"
        // with versionName "1.4" and versionCode 52 gives "1.4 (27/52)", and a string without dots
        // is used whole.
        String[] tokens = bundleVersion.split("\\.");
        String buildNumber = tokens[tokens.length - 1];
        return getVersionName(activity) + " (" + buildNumber + "/" + getVersionCode(activity) + ")";
    }


    // Logs the base 64 encoded SHA hash of each signing key of the package
    public static void PrintKeyHash(Activity activity, String package_name)
    {
        try
        {
            PackageInfo info = activity.getPackageManager().getPackageInfo(package_name,
                PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A new digest is created for each signature so that each logged hash covers
                // exactly one key; Base64.DEFAULT ends each logged string with a newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG_KEYHASH, 
                    Base64.encodeToString(md.digest(),Base64.DEFAULT));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d(TAG_KEYHASH, "NameNotFoundException");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.d(TAG_KEYHASH, "NoSuchAlgorithmException");
        }
    }

    public static boolean IsOtherAudioPlaying(Activity activity)
    {
    	// Creating the monitor here requests no focus, so the state stays UNKNOWN and the result
    	// is false until callbacks are registered.
    	if (gAudioServiceMonitor ==  null)
    	{
    		Initialize(activity);
    	}

        // Returns true only after focus was denied or lost; both UNKNOWN and ACTIVE give false.
        return mCurrentMediaState == MEDIA_STATE_INACTIVE; 
    }

    public static void WriteDataToRegistry(Activity activity, String key, String value) 
    {
        // Both registry methods use the private preferences file named after the package, so they
        // read and write the same store.
        SharedPreferences prefs = 
            activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		// apply writes to disk asynchronously, but the in-memory values change at once, so an
		// immediate read sees the new value.
		edit.apply();
    }

    public static String ReadDataFromRegistry(Activity activity, String key, String defaultValue) 
    {
        SharedPreferences prefs = 
            activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
    }

    public static void RegisterAudioSourceChangeNotifications(Activity activity, String objName, String callback)
    {
    	Log.e(TAG, "RegisterAudioSourceChangeNotifications(" + objName + ", " + callback + ")");
    	if (objName == null || callback == null )
    	{
    		Log.e(TAG, "objectName or callback is null, RegisterAudioSourceChangeNotifications failed.");
    		return;
    	}
    	
    	// Unlike IsOtherAudioPlaying, this method does not create the monitor, so Initialize must
    	// run first or the registration is dropped.
    	if (gAudioServiceMonitor != null)
    	{
    		gAudioServiceMonitor.RegisterCallbacks(activity, objName, callback);
    	}
    	else
    	{
    		Log.e(TAG, "gAudioServiceMonitor is null, has Platform.Init() been called first?");
    	}
    }

    public static void UnregisterAudioSourceChangeNotifications(Activity activity)
    {
    	if (gAudioServiceMonitor != null)
    	{
    		// This path ends in Cleanup, which abandons focus and clears the shared monitor.
    		gAudioServiceMonitor.UnregisterCallbacks(activity);
    	}
    	else
    	{
    		Log.e(TAG, "gAudioServiceMonitor is null, has Platform.Init() been called first?");
    	}
    }

    public static void Initialize(Activity activity)
    {    	
    	if (gAudioServiceMonitor == null)
    	{
            // AudioServiceMonitor is a non-static inner class, so a throwaway AndroidPlatform
            // instance is created to construct it.
            gAudioServiceMonitor = new AndroidPlatform().new AudioServiceMonitor(activity);
    	}
    }
    
    public static void Cleanup(Activity activity)
    {
    	// Abandons focus and drops the monitor, so the next Initialize builds a fresh one that
    	// starts from UNKNOWN. Before Initialize, or after unregistering, there is no monitor.
    	if (gAudioServiceMonitor != null)
    	{
    		gAudioServiceMonitor.CleanUp(activity);
    	}
    	gAudioServiceMonitor = null;
    	mCurrentMediaState = MEDIA_STATE_UNKNOWN;
    }

    public static String GetDeepLink(Activity activity)
    {
        Uri data = activity.getIntent().getData();
        // Returns an empty string, never null, when the launching intent carries no data URI.
        if (data != null)
        {
        	return data.toString();
        }
		else
		{
			return "";
		}
    }
    
    public static void EnableImmersiveMode(final Activity activity)
    {
        // Changes to view flags are made on the UI thread, so they are posted there.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (Util.isCurrentAPILevelGreaterThanOrEqualTo(Build.VERSION_CODES.KITKAT)) // Immersive mode requires API level 19 (Android 4.4, KitKat) and above.
                {
                    final View decorView = activity.getWindow().getDecorView();
                    // IMMERSIVE_STICKY lets a swipe reveal the bars only temporarily, and the
                    // LAYOUT flags keep the content laid out full-screen while the bars show.
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() { 
                        public void onSystemUiVisibilityChange(int visibility) 
                        { 
                            // Re-apply immersive mode once the system bars become visible.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)  
                            {
                                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                            } 
                        }
                     });
                }
            }
        });
    }
    
    public static void Vibrate(final Activity activity, String vibrationPattern)
    {
    	Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    	
    	if (vibrationPattern != null && !vibrationPattern.isEmpty())
    	{
    		// A repeat index of -1 plays the converted pattern once without looping.
    		vibrator.vibrate(MorseCodeConverter.pattern(vibrationPattern), -1);
    	}
    	else
    	{
    		  vibrator.vibrate(EMPTY_STRING_VIBRATION_TIME);
    	}
    }

    /**
     * Returns safe area bottom inset in pixels.
     */
    public static int getSafeInsetBottom(Activity activity) {

        // Display cutouts are reported only from API level 28 (P); earlier levels and screens
        // without a cutout give 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // get the current display cutout, may be null
            DisplayCutout cutout = activity.getWindow()
                    .getDecorView()
                    .getRootWindowInsets()
                    .getDisplayCutout();

            if (cutout != null) {
                return cutout.getSafeInsetBottom();
            }
        }

        return 0;

    }

    /**
     * Returns safe area top inset in pixels
     */
    public static int getSafeInsetTop(Activity activity) {

        // This uses the same checks as getSafeInsetBottom but reads the top edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // get the current display cutout, may be null
            DisplayCutout cutout = activity.getWindow()
                    .getDecorView()
                    .getRootWindowInsets()
                    .getDisplayCutout();

            if (cutout != null) {
                return cutout.getSafeInsetTop();
            }
        }

        return 0;
    }

	public static String FormatNumbers(double number)
	{
		// Uses the current default locale
		NumberFormat numberFormat = NumberFormat.getInstance();
		// In US English, 1234567.891 gives "1,234,567.891", and in German it gives
		// "1.234.567,891"; the default format keeps at most three fraction digits.
		return numberFormat.format(number);
	}

	/**
	 * Owns the focus listener and the Unity callback target; the focus state it computes is stored
	 * in the outer class's static field.
	 */
	private class AudioServiceMonitor 
     {

        /**
         * The last state sent to Unity; the listener compares it with mCurrentMediaState so that
         * messages go out only on a change.
         */
        private int currentStatus = MEDIA_STATE_UNKNOWN;
        private String callbackName;
        private String objName;

        public void RegisterCallbacks(Activity activity, String objName, String callback)
        {
            if (objName != null && callback != null)
            {
                this.objName = objName;
                this.callbackName = callback;
                // Resetting to UNKNOWN before requesting focus means the new callback always
                // receives the current state once.
                currentStatus = MEDIA_STATE_UNKNOWN;
                RequestAudioFocus(activity);
            }
        }
        
        public void UnregisterCallbacks(Activity activity)
        {
        	objName = null;
        	callbackName = null;
        	
        	// The static Cleanup abandons focus and clears the shared reference, so this instance
        	// is dropped and Initialize must run before callbacks are registered again.
        	AndroidPlatform.Cleanup(activity);
        }

        private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        	
            public void onAudioFocusChange(int focusChange) 
            {
            	// Only these two gain codes count as active; every other code, including losses
            	// that allow ducking, sets INACTIVE.
            	if (focusChange == AudioManager.AUDIOFOCUS_GAIN ||
            		focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT )
            	{
            		Log.d(TAG, "AUDIOFOCUS_GAIN");
            		
            		mCurrentMediaState = MEDIA_STATE_ACTIVE;
            	}
            	else 
            	{
            		Log.d(TAG, "AUDIOFOCUS_LOST");
            		
            		mCurrentMediaState = MEDIA_STATE_INACTIVE;
            	}
            	
            	// currentStatus advances only when a message is actually sent: losing focus sends
            	// "true", regaining it sends "false", and a repeated loss sends nothing.
            	if (mCurrentMediaState != currentStatus)
            	{
            		if (objName != null && callbackName != null)
            		{
            			Log.d(TAG, "Current Status Changed from" + currentStatus + " To " + mCurrentMediaState);
            			currentStatus = mCurrentMediaState;
            			UnityPlayer.UnitySendMessage(objName, callbackName, currentStatus == MEDIA_STATE_INACTIVE ? "true" : "false");
            		}
            	}
            }
        };

        private void RequestAudioFocus(Context c) 
        {
            AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

            // Request audio focus
            int result = audioManager.requestAudioFocus(afChangeListener,
                                             AudioManager.STREAM_MUSIC,
                                             // Request permanent focus
                                             AudioManager.AUDIOFOCUS_GAIN);

            // Any result other than granted counts as inactive.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 
            {
            	Log.d(TAG, "AUDIOFOCUS_REQUEST_GRANTED");
            	
            	mCurrentMediaState = MEDIA_STATE_ACTIVE;
            }
            else
            {
            	Log.d(TAG, "AUDIOFOCUS_REQUEST_DENIED");
            	
            	mCurrentMediaState = MEDIA_STATE_INACTIVE;
            }

            // Unlike the listener, this sends the state whenever callbacks are set, even if it has
            // not changed.
            if (objName == null || callbackName == null) return;
            
            Log.d(TAG, "Current Status Changed from" + currentStatus + " To " + mCurrentMediaState);
			currentStatus = mCurrentMediaState;
			UnityPlayer.UnitySendMessage(objName, callbackName, currentStatus == MEDIA_STATE_INACTIVE ? "true" : "false");
        }
    
        public void CleanUp(Context c) 
        {
            AudioManager audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // Focus is abandoned with the same listener object that requested it, which identifies
            // the request to release.
            audioManager.abandonAudioFocus(afChangeListener);
        }

        /**
         * The context is ignored; focus is requested only when callbacks are registered.
         */
        public AudioServiceMonitor(Context c)
        {
        }
    }
};
