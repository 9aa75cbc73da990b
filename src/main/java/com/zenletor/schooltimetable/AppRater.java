/*
 * Counts app launches and, on every 25th launch, asks the user to rate the app, unless the current
 * build is already marked as rated. The launch counter is stored through Singleton's preferences
 * and editor. The rated flag is stored in the "MyPreferences" file under a key made from the
 * version code and name, so each new build can prompt again. The dialog's Rate button opens the
 * store listing and sets the flag, Send Feedback hands off to Singleton.sendFeedback, and Remind
 * me later stores nothing.
 */
package com.zenletor.schooltimetable;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

public class AppRater {

    public static void afterResumeAskForRatingStuff(final AppCompatActivity appCompatActivity) {
        // Increments the launch counter and applies it; a missing key reads as 0, so the first
        // launch stores 1.
        Singleton.getInstance().getEditor().putLong("numberOfTimesLaunched", Singleton.getInstance().getPreferences().getLong("numberOfTimesLaunched", 0) + 1);
        Singleton.getInstance().getEditor().apply();
        // Example: counts 25, 50 and 75 pass the modulo test, while 24 and 26 do not; once this
        // build is flagged as rated, no count triggers the dialog.
        if (!checkIfRatedThisVersion() && Singleton.getInstance().getPreferences().getLong("numberOfTimesLaunched", 0) % 25 == 0) { // every 25th opening
                // The no-argument Handler posts to the calling thread's looper. The 2000 ms delay
                // holds a reference to the activity until it runs; a screen closed by then gets no
                // dialog.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!appCompatActivity.isFinishing() && !appCompatActivity.isDestroyed())
                            showRateDialog(appCompatActivity);
                    }
                }, 2000);
        }
    }

    /**
     * Stores true under "<versionCode>_<versionName>", which is "28_28" with the BuildConfig
     * values. A later build uses a different key, so the flag does not carry over.
     */
    public static void saveRatedApp() {
        SharedPreferences previous = Singleton.getInstance().getApplicationContext()
                .getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = previous.edit();
        edit.putBoolean(BuildConfig.VERSION_CODE + "_" + BuildConfig.VERSION_NAME, true);
        edit.apply();
    }

    /**
     * Returns true only when the key for this build exists and holds true; a missing key or a
     * stored false both give false.
     */
    public static boolean checkIfRatedThisVersion() {
        SharedPreferences previous = Singleton.getInstance().getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        if (previous.contains(BuildConfig.VERSION_CODE + "_" + BuildConfig.VERSION_NAME)) {
            if (previous.getBoolean(BuildConfig.VERSION_CODE + "_" + BuildConfig.VERSION_NAME, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the dialog with no launch-count or rated-flag check, so callers decide when it
     * appears.
     */
    public static void showRateDialog(final Activity sendingActivity) {

        View yourCustomView = sendingActivity.getLayoutInflater().inflate(R.layout.ratepopup, null, false);
        new MaterialDialog.Builder(sendingActivity)
                .backgroundColor(Color.parseColor("#1b1b1b"))
                .customView(yourCustomView, false)
                .positiveText("Rate")
                .negativeText("Send Feedback")
                .neutralText("Remind me later")
                .positiveColor(Color.parseColor("#FFFFFF"))
                .neutralColor(Color.parseColor("#FFFFFF"))
                .negativeColor(Color.parseColor("#FFFFFF"))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        System.out.println("Positive!");
                        try {
                            // The market: URI needs an installed app that handles it; if there is
                            // none, ActivityNotFoundException is caught and only printed.
                            sendingActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Singleton.getInstance().getApplicationContext().getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Runs even when no store app opened, so tapping Rate ends prompting for
                        // this version either way.
                        saveRatedApp();
                    }
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // Nothing is saved here, so the prompt returns at the next multiple of 25
                        // launches.
                        System.out.println("Neutral");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        System.out.println("Negative…");
                        // Sending feedback leaves the rated flag unset, so later prompts still
                        // happen.
                        Singleton.getInstance().sendFeedback(sendingActivity);
                    }
                })
                .show();
    }

}
