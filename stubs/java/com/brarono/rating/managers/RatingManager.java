// Stand-in for the maker's own rating library (not served anywhere): a small working replacement
// that counts launches and shows the "rate this app" and "contact us" dialogs.
package com.brarono.rating.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.brarono.rating.callbacks.RatingCallback;

import java.util.concurrent.TimeUnit;

public class RatingManager {

    private static final String PREFS_NAME = "rating";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_ANSWERED = "answered";

    private static RatingManager instance;

    private RatingManager() {
    }

    public static synchronized RatingManager getInstance() {
        if (instance == null) {
            instance = new RatingManager();
        }
        return instance;
    }

    /** Counts one more launch. */
    public void trackLaunch(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }

    public int getLaunchCount(Context context) {
        return prefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    /**
     * Shows the rating dialog when forced, or when the user has not answered it yet and either the
     * launch count reached minLaunches or the app was installed at least minDaysSinceInstall days
     * ago.
     */
    public void showRateDialogIfNeeded(final Activity activity, long minDaysSinceInstall, int minLaunches,
                                       boolean force, final RatingCallback callback) {
        final SharedPreferences prefs = prefs(activity);
        boolean answered = prefs.getBoolean(KEY_ANSWERED, false);
        boolean due = force || (!answered
                && (getLaunchCount(activity) >= minLaunches || daysSinceInstall(activity) >= minDaysSinceInstall));
        if (!due) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // no store app on this device
                        }
                        if (callback != null) callback.onConfirm();
                    }
                })
                .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                        if (callback != null) callback.onDismiss();
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start counting again so it asks again later
                        prefs.edit().putInt(KEY_LAUNCH_COUNT, 0).apply();
                        if (callback != null) callback.onCancel();
                    }
                });
        AlertDialog dialog = builder.create();
        // Only back or a touch outside cancels; a button click dismisses without cancelling.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                prefs.edit().putInt(KEY_LAUNCH_COUNT, 0).apply();
                if (callback != null) callback.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * Shows a "Contact us" dialog offering to write an email to the given address. The type is kept
     * for the callers' sake but unused by this stand-in.
     */
    public void showContactDialog(final Activity activity, int type, final String email, final RatingCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Contact us")
                .setMessage("Questions, ideas or problems? Write us an email at " + email + ".")
                .setPositiveButton("Write", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                        } catch (ActivityNotFoundException e) {
                            // no email app on this device
                        }
                        if (callback != null) callback.onConfirm();
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onDismiss();
                    }
                })
                .create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) callback.onCancel();
            }
        });
        dialog.show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Whole days since the package was first installed; 0 if the lookup fails. */
    private static long daysSinceInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - info.firstInstallTime);
        } catch (Exception e) {
            return 0;
        }
    }
}
