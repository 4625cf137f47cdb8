/*
 * A full-screen, non-cancelable dialog holding an empty transparent view. The view catches taps
 * and passes the dialog to an OnTouchCallback, which lets the caller decide when to dismiss it.
 */
package com.lanrato.riversdk.global.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

public class TransparentDialog extends Dialog {

    public TransparentDialog(@NonNull Context context, final OnTouchCallback callback) {
        super(context);
        View contentView = new View(context);
        setContentView(contentView);
        setupWindow();
        // Back presses and outside taps cannot close it. It stays open until the callback or the
        // caller dismisses it.
        setCancelable(false);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                // A null callback is allowed; taps are then only tracked.
                if (callback != null) {
                    callback.onTouch(TransparentDialog.this);
                }
            }
        });
    }

    /**
     * Removes the decor padding and stretches the window to match its parent, so the invisible
     * view covers the whole screen.
     */
    private void setupWindow() {
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    public interface OnTouchCallback {
        void onTouch(Dialog dialog);
    }
}
