package com.ea.android_alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

/**
 * Two-button dialog that reports the chosen button to a Unity object method as the string "Yes" or
 * "No".
 */
public class YesNoDialog
{
    private String applicationGameObjectName;
    private String applicationHandlerFunction;
    private Activity mActivity;
    private String mMessage;
    private String mYes;
    private String mNo;

    public static void Show(Activity activity, String message, String yes,
                            String no, String applicationGameObjectName,
                            String applicationHandlerFunction)
    {
        YesNoDialog dialog = new YesNoDialog();
        // The target must be registered before the dialog shows, since the click listener reads
        // these fields when a button is tapped.
        dialog.RegisterLocalNotificationCallback(applicationGameObjectName, 
                                           applicationHandlerFunction);
        dialog.RunShowDialog(activity, message, yes, no);
    }

    public void RunShowDialog(Activity activity, final String message, 
                              final String yes, final String no)
    {
        mActivity = activity;
        mMessage = message;
        mYes = yes;
        mNo = no;
        Runnable showDialogTask = new Runnable()
        {
            public void run()
            {
                ShowDialog(mActivity, mMessage, mYes, mNo);
            }
        };
        // Building and showing the dialog has to happen on the UI thread.
        mActivity.runOnUiThread(showDialogTask);
    }

    public void ShowDialog(Activity activity, String message, 
                           String yes, String no)
    {
        //this handler is triggered when you click button of the dialog
        DialogInterface.OnClickListener dialogClickListener = 
                         new DialogInterface.OnClickListener()
        {
            // The back key cancels the dialog without calling this listener, so Unity then gets no
            // answer.
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //in this handler, you can find in which button of the Dialog
                //you clicked (Yes or No button)
                if ((applicationGameObjectName != null) &&
                    (applicationHandlerFunction != null))
                {
                    // Only the positive and negative buttons are set below, so no other button
                    // code reaches here.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            //you can identify that user clicked on Yes
                            UnityPlayer.UnitySendMessage(applicationGameObjectName,
                                applicationHandlerFunction, "Yes");
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //you can identify that user clicked on No
                            UnityPlayer.UnitySendMessage(applicationGameObjectName,
                                applicationHandlerFunction, "No");
                            break;
                    }
                }
                // Clearing the target means this instance reports at most one answer.
                applicationGameObjectName = null;
                applicationHandlerFunction = null;
            }
        };

        //you can initialize your Dialog builder that shows you the Yes/No 
        //Dialog Box
        AlertDialog.Builder builder =
            new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
        //set the message of the dialog
        builder.setMessage(message)
        //this method set the "Yes" button and its handler 
        //(just delegate to the dialog click listener above)
        .setPositiveButton(yes, dialogClickListener)
        //this method set the "No" button and its handler 
        //(just delegate to the dialog click listener above)
        .setNegativeButton(no, dialogClickListener)
        //show the dialog.
        .show();
    }

    /**
     * Replaces any earlier target; a null in either argument stops the report.
     */
    public void RegisterLocalNotificationCallback(String objectName, String callback)
    {
        applicationGameObjectName = objectName;
        applicationHandlerFunction = callback;
    }
}
