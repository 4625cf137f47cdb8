/*
 * The constructor builds the whole view tree in code: a padded white column holding the title, the
 * message, a custom-view frame and a right-aligned button row, set as the content of one
 * BaseDialog. Each setter fills one part and returns this for chaining, and show and dismiss then
 * act on that dialog.
 */
package com.lanrato.riversdk.core.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain prompt: title, message or a custom view, and up to two buttons whose listeners decide
 * when it closes.
 */
public class AlertDialogBuilder {
    private final Activity activity;
    private final BaseDialog dialog;
    private final TextView tvTitle;
    private final TextView tvMessage;
    private final FrameLayout flCustom;
    private final Button btnNegative;
    private final Button btnPositive;

    public AlertDialogBuilder(Activity activity) {
        this.activity = activity;
        // This is 16dp in pixels, used for the outer padding and for the space above and below the
        // message: at density 2.0 it is 32 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);
        tvTitle = new TextView(activity);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setGravity(Gravity.CENTER);
        // Title, message and both buttons start GONE and become VISIBLE only when their setter
        // runs, so unused parts take no space.
        tvTitle.setVisibility(View.GONE);
        tvMessage = new TextView(activity);
        tvMessage.setTextColor(Color.DKGRAY);
        tvMessage.setPadding(0, padding, 0, padding);
        tvMessage.setVisibility(View.GONE);
        flCustom = new FrameLayout(activity);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        btnNegative = new Button(activity);
        btnNegative.setVisibility(View.GONE);
        btnPositive = new Button(activity);
        btnPositive.setVisibility(View.GONE);
        buttons.addView(btnNegative);
        // Negative is added before positive, so with END gravity the positive button sits
        // rightmost.
        buttons.addView(btnPositive);
        root.addView(tvTitle);
        root.addView(tvMessage);
        root.addView(flCustom);
        root.addView(buttons);
        dialog = new BaseDialog(activity);
        dialog.setContentView(root);
    }

    public AlertDialogBuilder setTitle(String title) {
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialogBuilder setTitle(int resId) {
        // The int overloads resolve the string through the activity and then behave like the
        // String versions.
        return setTitle(activity.getString(resId));
    }

    public AlertDialogBuilder setMessage(String message) {
        tvMessage.setText(message);
        tvMessage.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialogBuilder setMessage(int resId) {
        return setMessage(activity.getString(resId));
    }

    public AlertDialogBuilder setView(View view) {
        // A second setView replaces the first; a view that already has a parent makes addView
        // throw IllegalStateException.
        flCustom.removeAllViews();
        flCustom.addView(view);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        btnPositive.setText(text);
        // The listener replaces any earlier one and nothing else is attached, so the dialog stays
        // open until the listener calls dismiss.
        btnPositive.setOnClickListener(listener);
        btnPositive.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int resId, View.OnClickListener listener) {
        return setPositiveButton(activity.getString(resId), listener);
    }

    public AlertDialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        btnNegative.setText(text);
        btnNegative.setOnClickListener(listener);
        btnNegative.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int resId, View.OnClickListener listener) {
        return setNegativeButton(activity.getString(resId), listener);
    }

    public void show() {
        // Skipped while the activity is finishing, so no dialog window is added to an activity
        // that is going away; the caller is not told that it was skipped.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        // Guarded by isShowing, so dismissing twice, or before show, does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
