/*
 * Shows three resupply prompts: purchase resupply, in-game resupply and contact service. Each
 * public method posts work to the UI thread through TaskExecutor and returns at once. On that
 * thread the private builder checks ActivityUtils.isActivityAlive. It then either shows a
 * ResupplyDialog built with setCanceled(false) and wired to the listener, or calls the listener's
 * onCancel without showing anything. An exception thrown while building or showing is printed and
 * passed to onError, so the listener must be non-null: both the dead-activity path and the failure
 * path call it.
 */
package com.lanrato.riversdk.core.resupply.deliver;

import android.app.Activity;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.TaskExecutor;
import com.lanrato.riversdk.core.callback.DialogCallback;
import com.lanrato.riversdk.core.resupply.listener.DialogListener;
import com.lanrato.riversdk.core.resupply.view.ResupplyDialog;

public class ResupplyDialogs {

    /**
     * The listener reaches a builder typed to DialogCallback, so only that interface of it is used
     * there.
     */
    public static void showPurchaseResupply(final Activity activity, final DialogListener listener){
        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showPurchaseResupplyDialog(activity, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    // onError is called on the UI thread, inside the posted Runnable, not on the
                    // caller's thread.
                    listener.onError(e);
                }
            }
        });
    }

    private static void showPurchaseResupplyDialog(Activity activity, DialogCallback callback) {
        if (ActivityUtils.isActivityAlive(activity)) {
            ResupplyDialog dialog = new ResupplyDialog(activity);
            // Content is passed as a string resource id, as in the contact dialog. Only the
            // confirm label id is given, and -1 fills the second slot, where the contact dialog
            // passes a retry-later label.
            dialog
                    .setCanceled(false)
                    .setContent(ResourceUtils.getStringId(activity, "r1_sdk_purchase_resupply_tips"))
                    .setClickListener(ResourceUtils.getStringId(activity, "r1_sdk_confirm"), -1, callback)
                    .show();
        } else {
            callback.onCancel();
        }
    }

    public static void showInGameResupply(final Activity activity, final DialogListener listener){
        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showInGameResupplyDialog(activity, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(e);
                }
            }
        });
    }

    private static void showInGameResupplyDialog(Activity activity, DialogListener listener) {
        if (ActivityUtils.isActivityAlive(activity)) {
            ResupplyDialog dialog = new ResupplyDialog(activity);
            // Content is read with getString, so the resolved text is passed here, while the other
            // two dialogs pass an id.
            dialog
                    .setCanceled(false)
                    .setContent(ResourceUtils.getString(activity, "r1_sdk_ingame_resupply_tips"))
                    .setClickListener(ResourceUtils.getStringId(activity, "r1_sdk_confirm"), -1, listener)
                    .show();
        } else {
            listener.onCancel();
        }
    }

    public static void showContactService(final Activity activity, final DialogListener listener){
        TaskExecutor.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showContactServiceDialog(activity, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(e);
                }
            }
        });
    }

    private static void showContactServiceDialog(Activity activity, DialogListener listener) {
        if (ActivityUtils.isActivityAlive(activity)) {
            ResupplyDialog dialog = new ResupplyDialog(activity);
            // Two label ids are passed, contact service then retry later, and both are routed to
            // the same listener.
            dialog
                    .setCanceled(false)
                    .setContent(ResourceUtils.getStringId(activity, "r1_sdk_contact_service_tips"))
                    .setClickListener(ResourceUtils.getStringId(activity, "r1_sdk_contact_service"),
                            ResourceUtils.getStringId(activity, "r1_sdk_retry_later"),
                            listener)
                    .show();
        } else {
            listener.onCancel();
        }
    }

}
