/*
 * Shows a one-button, dark-themed Android alert from a static call. When the button is pressed, it
 * sends a fixed parameter string to a Unity object method. Show builds a new instance that holds
 * the callback target, and RunShowDialog stores the dialog text in fields and posts to the UI
 * thread, where ShowDialog builds and shows the dialog. The Unity message is sent only if both the
 * object name and the function name are non-empty; otherwise the press just closes the dialog.
 */
package com.ea.android_alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class NativeAlert
{
    private Activity mActivity;

    private String mTitle;
    private String mText;
    private boolean mCancelable;
    public String applicationGameObjectName = null;
    public String applicationHandlerFunction = null;
    /**
     * This is sent as the message argument; Show replaces this default with whatever it receives,
     * including null.
     */
    public String applicationHandlerParam = "";

    public static void Show(Activity activity, String title, String text, 
                            String applicationGameObjectName, 
                            String applicationHandlerFunction, 
                            String applicationHandlerParam, boolean cancelable)
    {
        NativeAlert alert = new NativeAlert();
        alert.applicationGameObjectName = applicationGameObjectName;
        alert.applicationHandlerFunction = applicationHandlerFunction;
        alert.applicationHandlerParam = applicationHandlerParam;
        alert.RunShowDialog(activity, title, text, cancelable);
    }

    /**
     * Copies the arguments into fields so the runnable can read them later on the UI thread; the
     * method returns before the dialog appears.
     */
    protected void RunShowDialog(Activity activity, final String title, final String text, boolean cancelable)
    {
        mActivity = activity;
        mTitle = title;
        mText = text;
        mCancelable = cancelable;
        Runnable showDialogTask = new Runnable() 
        {
            public void run() 
            { 
                // The button label is fixed to "OK" here, although ShowDialog accepts any label.
                ShowDialog(mActivity, mTitle, mText, mCancelable, "OK");
            }
        };
        mActivity.runOnUiThread(showDialogTask);
    }

    protected void ShowDialog(Activity activity, String title, String text,
                              boolean cancelable, String btn1_text)
    {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        AlertDialog alert = builder.create();
        
        alert.setTitle(title);
        alert.setMessage(text);
        alert.setButton(AlertDialog.BUTTON_POSITIVE, btn1_text, 
                    new DialogInterface.OnClickListener() 
                    {
        public void onClick(DialogInterface dialog, int which) 
        {
                // Each null check comes before the matching length() call, so length() is never
                // called on null; an empty or null parameter is still sent.
                if ((applicationGameObjectName != null) &&
                    (applicationGameObjectName.length() > 0) &&
                    (applicationHandlerFunction != null) &&
                    (applicationHandlerFunction.length() > 0)) 
                {
                    UnityPlayer.UnitySendMessage(applicationGameObjectName,
                        applicationHandlerFunction, applicationHandlerParam);
                }
            }});

        // Remove alert icon.
        alert.setIcon(0);

        // Set whether alert is cancelable.
        alert.setCanceledOnTouchOutside(cancelable);
        // Set whether key back can dismiss the dialog.
        alert.setCancelable(cancelable);

        alert.show();
    }
}
