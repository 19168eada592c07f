/*
 * Shows a message dialog with an OK button and can close the hosting activity once that dialog
 * goes away. displayError builds, shows and stores the dialog. finishOnClick then adds a dismiss
 * listener to that stored dialog, so it must be called after displayError.
 */
package com.quamelio.hfmobile.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorHandler {
    private Context mContext;

    private AlertDialog alertDialog;

    public ErrorHandler(Context context)
    {
        this.mContext = context;
    }

    public void displayError(String title, String message)
    {
        try {
            alertDialog = new AlertDialog.Builder(mContext).create();
            // The title is left out when it is null, empty or the literal text "null", so such a
            // dialog shows only its message.
            if(title != null && !title.isEmpty() && !title.equals("null")) {
                alertDialog.setTitle(title);
            }
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    public void finishOnClick()
    {
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });
    }
}
