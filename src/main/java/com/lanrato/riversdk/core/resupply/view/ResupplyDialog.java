/*
 * Thin fluent wrapper over AlertDialog.Builder: each setter configures the builder and returns
 * this, and show builds and displays the dialog. Button clicks are routed to the DialogCallback's
 * onConfirm or onCancel, and the platform's usual dismiss on button click still applies.
 */
package com.lanrato.riversdk.core.resupply.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanrato.riversdk.core.callback.DialogCallback;

/**
 * Resupply prompt: a message with a confirm button and an optional cancel button.
 */
public class ResupplyDialog {

    private final AlertDialog.Builder builder;

    public ResupplyDialog(Activity activity) {
        builder = new AlertDialog.Builder(activity);
    }

    public ResupplyDialog setCanceled(boolean cancelable) {
        // false stops the back key and outside touches from closing the dialog, leaving the
        // buttons as the only way out.
        builder.setCancelable(cancelable);
        return this;
    }

    public ResupplyDialog setContent(int stringResId) {
        builder.setMessage(stringResId);
        return this;
    }

    public ResupplyDialog setContent(String content) {
        builder.setMessage(content);
        return this;
    }

    /**
     * @param cancelTextId -1 for no cancel button
     */
    public ResupplyDialog setClickListener(int confirmTextId, int cancelTextId, final DialogCallback callback) {
        // The confirm button is always added, and callback is invoked without a null check, so it
        // must be non-null.
        builder.setPositiveButton(confirmTextId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        });
        if (cancelTextId != -1) {
            builder.setNegativeButton(cancelTextId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onCancel();
                }
            });
        }
        return this;
    }

    public void show() {
        // Each call creates a new dialog from the builder, so calling show twice puts up two
        // dialogs.
        builder.show();
    }
}
