/*
 * Shows two kinds of permission notices as AlertDialogs built from a string resource; neither
 * method checks or requests a permission itself.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.StringRes;

import com.bridavik.R;

public class PermissionHelper {

    /**
     * The OK button's listener is empty; the dialog closes through AlertDialog's default dismiss
     * on button click.
     */
    public static void showPermissionWarning(Context context, @StringRes int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog permissionDialog = builder
                .setMessage(messageId)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();
        permissionDialog.show();
    }


    /**
     * Here the OK text sits on the negative button and only dismisses, while the positive grant
     * button hands the click to the caller's listener.
     */
    public static void showPermissionDozeWarning(Activity activity, @StringRes int messageId, DialogInterface.OnClickListener listener) {
        AlertDialog dozeDialog = new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.grant_permission, listener)
                .create();
        dozeDialog.show();
    }

}
