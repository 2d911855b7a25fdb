/*
 * Click listener that calls onBackPressed on its UpdateLiveTVEPG, so any click runs exactly what
 * Back runs.
 */
package com.synolix.xciptv.updatecontents;

import android.view.View;

/**
 * UpdateLiveTVEPG's Cancel/Close button: it does what Back does.
 */
public class ActionButtonListener implements View.OnClickListener {
    private final UpdateLiveTVEPG activity;

    public ActionButtonListener(UpdateLiveTVEPG activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
