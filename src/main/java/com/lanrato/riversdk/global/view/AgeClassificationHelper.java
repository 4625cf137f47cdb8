/*
 * Asks the player for an age bracket in a radio-group dialog and reports the result to an
 * AgeVerificationCallback. The constructor only builds the dialog, so show() must be called
 * afterwards to display it. The under-age choice leads to a notice that ends in underRequiredAge.
 * The middle bracket leads to a yes/no prompt for parental consent. The adult choice calls
 * satifyRequiredAge at once.
 */
package com.lanrato.riversdk.global.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.view.AlertDialogBuilder;
import com.lanrato.riversdk.global.consent.AgeVerificationCallback;

import java.util.HashMap;

/**
 * 输入年龄弹框
 */
public class AgeClassificationHelper{
    /**
     * The main age dialog. It is created once, then shared by show() and dismiss().
     */
    private AlertDialogBuilder dialog;
    /**
     * show() checks that this activity is still alive before it displays anything.
     */
    private Activity activity;
    private AgeVerificationCallback callback;

    public AgeClassificationHelper(Activity activity,AgeVerificationCallback callback) {
        this.activity = activity;
        this.callback = callback;
        showAgeSelectionDialog(activity);
    }

    /**
     * Inflates a new age layout, sets it as the dialog's content and wires the confirm button.
     * rg_age is read inside the listener, so it sees the choice made at click time.
     */
    private void showAgeSelectionDialog(Activity activity){
        if (dialog == null) {
            dialog = new AlertDialogBuilder(activity);
        }
        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "g1_sdk_age_classification_dialog_layout"), null);
        RadioGroup rg_age = view.findViewById(ResourceUtils.getResourceId(activity, "rg_age"));

        dialog.setView(view);
        dialog.setPositiveButton(ResourceUtils.getStringId(activity, "g1_sdk_dialog_confirm_btn_text"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                // If no radio button is checked, the dialog stays open and nothing is tracked.
                int selectedId = rg_age.getCheckedRadioButtonId();
                if (selectedId == View.NO_ID) {
                    return;
                }
                // The track value starts as adult_age and is overwritten by the matching branch.
                // For example, checking rb_between_age sends need_parent_agreement_age.
                String trackValue = "adult_age";
                if (selectedId == ResourceUtils.getResourceId(activity, "rb_under_age")) {
                    // The follow-up dialog opens before this dialog is dismissed below, so the
                    // player moves straight from one to the other.
                    showUnderAgeDialog(activity,callback);
                    trackValue = "under_required_age";
                } else if(selectedId == ResourceUtils.getResourceId(activity, "rb_between_age")){
                    showParentAgreementDialog(activity,callback);
                    trackValue = "need_parent_agreement_age";
                } else if(selectedId == ResourceUtils.getResourceId(activity, "rb_above_age")) {
                    // An adult needs no further prompt, so the callback fires here.
                    callback.satifyRequiredAge();
                    trackValue = "adult_age";
                }
                // One event is sent for each confirmed choice. A parental answer sends a second
                // event later.
                RiverDataMonitor.getInstance().trackEvent("custom_age_classification", trackValue, new HashMap<String, Object>());
                dismiss();
            }
        });

    }

    /**
     * A notice with a single confirm button. underRequiredAge is reported only when that button is
     * tapped, not when the notice appears.
     */
    private void showUnderAgeDialog(Activity activity,final AgeVerificationCallback callback){
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(ResourceUtils.getStringId(activity, "g1_sdk_dialog_notice"));
        builder.setMessage(ResourceUtils.getStringId(activity, "g1_sdk_cant_continue_game"));
        builder.setPositiveButton(ResourceUtils.getStringId(activity, "g1_sdk_dialog_confirm_btn_text"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                callback.underRequiredAge();
                builder.dismiss();
            }
        });
        builder.show();
    }

    /**
     * A yes/no prompt built from a shared tip layout. Yes counts as meeting the age requirement
     * and No as under age. Each answer is tracked before the callback runs.
     */
    private void showParentAgreementDialog(Activity activity,final AgeVerificationCallback callback){
        final AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        View view = LayoutInflater.from(activity).inflate(ResourceUtils.getLayoutId(activity, "r1_sdk_tip_dialog_content_layout"), null);
        TextView titleTextView = view.findViewById(ResourceUtils.getResourceId(activity, "tv_title"));
        TextView messageTextView = view.findViewById(ResourceUtils.getResourceId(activity, "tv_message"));
        titleTextView.setText(ResourceUtils.getString(activity, "g1_sdk_dialog_notice"));
        messageTextView.setText(ResourceUtils.getString(activity, "g1_sdk_with_parents_agreement"));
        builder.setView(view);
        builder.setPositiveButton(ResourceUtils.getStringId(activity, "g1_sdk_yes"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                RiverDataMonitor.getInstance().trackEvent("custom_age_classification", "with_parent_agreement", new HashMap<String, Object>());
                callback.satifyRequiredAge();
                builder.dismiss();

            }
        });
        builder.setNegativeButton(ResourceUtils.getStringId(activity, "g1_sdk_no"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RiverDataMonitor.getInstance().trackViewClick(this, v);
                RiverDataMonitor.getInstance().trackEvent("custom_age_classification", "without_parent_agreement", new HashMap<String, Object>());
                callback.underRequiredAge();
                builder.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Does nothing if no dialog exists or the activity is no longer alive. Otherwise it records a
     * UI-show event and then displays the dialog.
     */
    public void show(){
        if(dialog != null && ActivityUtils.isActivityAlive(activity)){
            RiverDataMonitor.getInstance().trackUIShow(this);
            dialog.show();
        }
    }

    public void dismiss(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

}
