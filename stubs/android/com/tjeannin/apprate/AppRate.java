// Stand-in for the AppRate library, which no registry serves: counts launches in
// SharedPreferences and shows the given rate dialog when due, until it is answered.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;

public class AppRate {
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";

    private final Activity activity;
    private final SharedPreferences preferences;
    private AlertDialog.Builder dialogBuilder;
    private long minDaysUntilPrompt;
    private long minLaunchesUntilPrompt;

    public AppRate(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        this.dialogBuilder = builder;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        this.minDaysUntilPrompt = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        this.minLaunchesUntilPrompt = launches;
        return this;
    }

    /**
     * Counts this launch and shows the dialog once enough launches and days have passed.
     */
    public void init() {
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        long launches = preferences.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = preferences.getLong(FIRST_LAUNCH, System.currentTimeMillis());
        preferences.edit().putLong(LAUNCH_COUNT, launches).putLong(FIRST_LAUNCH, firstLaunch).commit();
        if (launches >= minLaunchesUntilPrompt
                && System.currentTimeMillis() - firstLaunch >= minDaysUntilPrompt * DateUtils.DAY_IN_MILLIS) {
            showDialog();
        }
    }

    /**
     * Yes opens the app's store page, yes and no end the prompt for good, not now lets it come again.
     */
    private void showDialog() {
        final AlertDialog dialog = dialogBuilder.show();
        for (final int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            dialog.getButton(button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                    if (button != DialogInterface.BUTTON_NEUTRAL) {
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
                    }
                    dialog.dismiss();
                }
            });
        }
    }
}
