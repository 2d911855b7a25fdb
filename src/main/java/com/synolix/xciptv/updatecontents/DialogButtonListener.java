/*
 * Click listener tied at construction to one AlertDialog; any click on the view it is set on
 * dismisses that dialog.
 */
package com.synolix.xciptv.updatecontents;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * A message dialog's OK button: it dismisses the dialog.
 */
public class DialogButtonListener implements View.OnClickListener {
    private final AlertDialog dialog;

    public DialogButtonListener(Context context, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
