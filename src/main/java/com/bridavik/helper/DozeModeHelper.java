/*
 * Asks the user to exempt the app from battery optimization and reports the outcome through
 * OnIgnoreDozeListener. All three public request methods feed one private method. From M on, if
 * the app is not already exempt, that method shows an explanatory dialog. Its OK button checks the
 * exemption again and either reports it granted or calls showPermissionsDialog.
 * showPermissionsDialog opens the per-app system prompt, falls back to the general optimization
 * settings list, or shows a manual-instructions dialog when neither can be opened. The activity
 * must forward onActivityResult so that results for REQUEST_IGNORE_DOZE_CODE reach the listener.
 */
package com.bridavik.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.bridavik.R;

public class DozeModeHelper {

    /**
     * May be null; every callback site checks it first.
     */
    OnIgnoreDozeListener listener;
    /**
     * Per instance: true while the explanatory dialog is up. It is cleared by the dialog's dismiss
     * listener.
     */
    private boolean isShown = false;
    /**
     * onActivityResult ignores any other request code.
     */
    public static int REQUEST_IGNORE_DOZE_CODE = 12343;

    public DozeModeHelper(OnIgnoreDozeListener listener) {
        this.listener = listener;
    }

    /**
     * True if either the per-app prompt or the general settings list resolves to an activity,
     * which decides between launching one of them and the manual dialog.
     */
    private boolean isWhiteListCanBePrompted(Activity activity) {

        String packageName = activity.getPackageName();
        Intent directIntent = new Intent();
        directIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        directIntent.setData(Uri.parse("package:" + packageName));
        // The intent counts as usable only when at least one activity matches it with
        // MATCH_DEFAULT_ONLY.
        boolean isCallable = activity.getPackageManager().queryIntentActivities(directIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        if (isCallable) return true;

        Intent indirectIntent = new Intent();
        indirectIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        return activity.getPackageManager().queryIntentActivities(indirectIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Same check as the first half of isWhiteListCanBePrompted; it picks the per-app prompt over
     * the general list.
     */
    private boolean isCallable(Activity activity) {
        String packageName = activity.getPackageName();
        Intent directIntent = new Intent();
        directIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        directIntent.setData(Uri.parse("package:" + packageName));
        return activity.getPackageManager().queryIntentActivities(directIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Used when no settings screen can be opened. Its OK button only closes the warning.
     */
    private void showManuallyDialog(Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setMessage(R.string.doze_permission_request_prompt_error)
                .setTitle(R.string.warning).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            }
        });
        dialog.create().show();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IGNORE_DOZE_CODE) {

            // A canceled result is settled by asking PowerManager, so an exemption already in
            // place still reports granted. Below M nothing is reported.
            if (resultCode == Activity.RESULT_CANCELED) {
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                String packageName = activity.getPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
                    if (!isIgnoringBatteryOptimizations) {
                        if (listener != null) {
                            listener.onDenied();
                        }
                    } else {
                        if (listener != null) {
                            listener.onGranted();
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // An OK result is reported as granted without asking PowerManager; any other
                // result code reports nothing.
                if (listener != null) {
                    listener.onGranted();
                }
            }
        }
    }

    public void showPermissionsDialog(Activity activity) {
        if (!isWhiteListCanBePrompted(activity)) {
            showManuallyDialog(activity);
        } else {
            try {
                if (isCallable(activity)) {
                    String packageName = activity.getPackageName();
                    Intent myIntent = new Intent();
                    myIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    myIntent.setData(Uri.parse("package:" + packageName));
                    activity.startActivityForResult(myIntent, REQUEST_IGNORE_DOZE_CODE);
                } else {
                    Intent myIntent = new Intent();
                    myIntent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    activity.startActivityForResult(myIntent, REQUEST_IGNORE_DOZE_CODE);
                }
            } catch (Exception ex) {
                if (ex instanceof ActivityNotFoundException) {
                    showManuallyDialog(activity);
                }
            }
        }
    }

    private void requestIgnoreDozeMode(final Activity activity, boolean forStreamingCase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            String packageName = activity.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
                if (!isIgnoringBatteryOptimizations && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When a rationale is due, denied is reported at once and no dialog is shown.
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                    if (!shouldShowRequestPermissionRationale) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        // Without cancel the dialog closes only through a button, so the user's
                        // choice always reaches the listener.
                        dialog.setCancelable(false);
                        // Each button dismisses the dialog, which clears isShown and lets a later
                        // request show the dialog again.
                        dialog.setOnDismissListener(dialog1 -> isShown = false);
                        // The streaming variant changes only the message; the title and buttons
                        // are the same.
                        dialog.setMessage(forStreamingCase ? R.string.doze_permission_request_streaming
                                : R.string.doze_permission_request_text)
                                .setTitle(R.string.doze_permission_request_title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Checked again at click time, since the user may have granted
                                    // the exemption elsewhere while the dialog was open.
                                    boolean isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
                                    if (!isIgnoringBatteryOptimizations) {
                                        showPermissionsDialog(activity);
                                    } else {
                                        if (listener != null) {
                                            listener.onGranted();
                                        }
                                    }
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onDenied();
                                }
                            }
                        });
                        // A second request while the dialog is up builds a dialog but neither
                        // shows it nor calls the listener.
                        if (!isShown) {
                            dialog.create().show();
                            isShown = true;
                        }
                    } else {
                        if (listener != null) {
                            listener.onDenied();
                        }
                    }
                }
            }
        }
    }

    public void requestIgnoreDozeMode(final Activity activity) {
        requestIgnoreDozeMode(activity, false);
    }

    /**
     * Identical to requestIgnoreDozeMode; both use the non-streaming message.
     */
    public void requestIgnoreDozeModeAtStart(final Activity activity) {
        requestIgnoreDozeMode(activity, false);
    }
    public void requestIgnoreDozeModeForStreaming(final Activity activity) {
        requestIgnoreDozeMode(activity, true);
    }

    public interface OnIgnoreDozeListener {
        void onGranted();

        void onDenied();
    }
}
