/*
 * Gives the app advertising hooks that do nothing: begin, optionalHint and completedTask are
 * empty, rewardAvailable always returns false, and privacyChoices only passes a message to
 * Ui.error.
 */
package com.dalsaro.oem;

import android.app.Activity;

public final class AdsController {
    private final Activity activity;

    public AdsController(Activity activity) {
        this.activity = activity;
    }

    public void begin() {
    }

    public void privacyChoices() {
        Ui.error(activity, "Advertising is not included in this version. There are no advertising consent choices to change.");
    }

    public void optionalHint(Runnable after) {
    }

    public boolean rewardAvailable() {
        return false;
    }

    public void completedTask() {
    }
}
