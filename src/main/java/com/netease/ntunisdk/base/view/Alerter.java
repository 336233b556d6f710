package com.netease.ntunisdk.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain dialog with a message and one or two buttons.
 */
public class Alerter {
    private final Context context;
    private AlertDialog dialog;

    public Alerter(Context context) {
        this.context = context;
    }

    /**
     * No negative button is shown when its text is null; without a cancel listener the dialog
     * closes only through a button.
     */
    public void showDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
                           String negativeText, DialogInterface.OnClickListener negativeListener,
                           DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setCancelable(cancelListener != null)
                .setOnCancelListener(cancelListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
