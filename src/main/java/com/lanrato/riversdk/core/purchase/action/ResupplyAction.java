/*
 * Redelivers a store purchase, either through a resupply dialog or by queuing it with
 * ResupplyPlugin. With local resupply on, the dialog's outcome becomes a stored PurchaseResult2,
 * and a dialog success proceeds the chain with the same purchase data. Every other outcome goes
 * through notifyFailure, which stores an error result and calls the base netErrorCallback. This
 * includes a null purchase, the queued mode, an exception, a cancel or a request for customer
 * service. When the user picks customer service, contactListener gets the dialog's Activity before
 * the failure is reported.
 */
package com.lanrato.riversdk.core.purchase.action;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.listener.ResupplyCallback;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;

import java.util.Map;

import org.json.JSONObject;

/**
 * 补发
 */
public class ResupplyAction extends PurchaseAction {
    public static final String ACTION_NAME = "ResupplyAction";

    /**
     * This field is optional; when it is null, choosing customer service only fails the resupply.
     */
    private ContactServiceListener contactListener;

    /**
     * The two-argument constructor keeps this true, so the dialog path is the default.
     */
    private boolean useLocalResupply = true;

    public ResupplyAction(String name, ContactServiceListener contactListener) {
        super(name);
        this.contactListener = contactListener;
    }

    public ResupplyAction(String name, ContactServiceListener contactListener, boolean useLocalResupply) {
        super(name);
        this.contactListener = contactListener;
        this.useLocalResupply = useLocalResupply;
    }

    @Override
    public void run(ActionCallback callback, Object params) {
        // params must be a StorePurchaseData or null; any other type throws ClassCastException
        // here, outside resupply's try.
        resupply(callback, (StorePurchaseData) params);
    }

    public void resupply(ActionCallback callback, StorePurchaseData purchaseData) {
        final ActionChain chain = (ActionChain) callback;
        if (purchaseData == null) {
            // The empty message makes notifyFailure substitute the network-error string, and the
            // stored result carries null data.
            notifyFailure(chain.contextRef.get(), chain, purchaseData, ACTION_NAME, 20060, "", null);
            return;
        }

        try {
            if (useLocalResupply) {
                startResupply(chain, purchaseData);
            } else {
                // Once queued, the purchase is still reported through the failure path, so in this
                // mode the chain never proceeds.
                ResupplyPlugin.getInstance().addPurchaseTask(purchaseData);
                notifyFailure(chain.contextRef.get().getApplicationContext(), chain, purchaseData, ACTION_NAME, 20060, "", null);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            notifyFailure(chain.contextRef.get(), chain, purchaseData, ACTION_NAME, 20060, "", null);
        }

    }

    private void startResupply(final ActionChain chain, final StorePurchaseData purchaseData) {
        if (chain.listener != null) {
            chain.listener.resupplyStart(purchaseData);
        }

        // The dialog needs an Activity; any other context type throws ClassCastException, which
        // resupply's catch turns into a 20060 failure.
        final Activity activity = (Activity) chain.contextRef.get();

        ResupplyPlugin.getInstance().showResupplyDialog(activity, purchaseData, new ResupplyCallback<JSONObject>() {
            @Override
            public void onResupplyFailure(String errorMsg) {
                // The fallback text is resolved here as well, so the listener and notifyFailure
                // see the same message.
                String message = (TextUtils.isEmpty(errorMsg)) ? ResourceUtils.getString(chain.contextRef.get(), "r1_network_error") : errorMsg;
                if (chain.listener != null) {
                    chain.listener.resupplyEnd(20060, message, purchaseData);
                }
                notifyFailure(chain.contextRef.get(), chain, purchaseData, ACTION_NAME, 20060, message, null);
            }

            @Override
            public void onResupplySuccess(JSONObject jsonObject) {
                if (chain.listener != null) {
                    // The listener hears success before the body is checked; for a null body
                    // onResupplyFailure then also sends resupplyEnd with 20060.
                    chain.listener.resupplyEnd(1, "SUCCESS", purchaseData);
                }
                if (jsonObject == null) {
                    onResupplyFailure(null);
                    return;
                }
                int result = jsonObject.optInt("result");
                String msg = jsonObject.optString("msg");
                // Only result 1 records a success (status 1). Anything else records status 0 with
                // code 20060.
                if (result == 1) {
                    postResult(purchaseData, true, PurchaseAction.STATUS_SUCCESS, 1, msg);
                } else {
                    postResult(purchaseData, false, PurchaseAction.STATUS_FAILURE, 20060, msg);
                }
                // proceed runs for both result values; only the stored result differs between
                // them.
                chain.proceed(purchaseData);
            }

            @Override
            public void onResupplyCancel() {
                // A cancel is treated as a failure with no message, so the network-error text is
                // used.
                onResupplyFailure(null);
            }

            @Override
            public void onContactService() {
                if (contactListener != null) {
                    // contactCS runs before the failure is reported, while the dialog's activity
                    // is still the one passed in.
                    contactListener.contactCS(activity);
                }
                // 联系客服也当做failure处理
                onResupplyFailure(null);
            }
        });
    }

    /**
     * context is used only to resolve the fallback message and is then passed on to
     * netErrorCallback.
     */
    private void notifyFailure(Context context, ActionChain chain, StorePurchaseData purchaseData, String actionName, int errorCode, String errorMsg, Map<String, Object> extras) {

        String message;
        if (TextUtils.isEmpty(errorMsg)) {
            message = ResourceUtils.getString(context, "r1_network_error");
        } else {
            message = errorMsg;
        }

        // The stored result always uses status 2 and code 20060 and prefixes "[10001]". For
        // example, "timeout" becomes "[10001]timeout". The errorCode argument only reaches
        // netErrorCallback.
        postResult(purchaseData, false, PurchaseAction.STATUS_ERROR, 20060, "[10001]" + message);
        super.netErrorCallback(context, chain, actionName, errorCode, message, extras);
    }

    private void postResult(StorePurchaseData purchaseData, boolean success, int status, int code, String message) {
        PurchaseResult2<StorePurchaseData> result = new PurchaseResult2<StorePurchaseData>(status, code, message, success, purchaseData);
        setPurchaseResult(result);
    }

    public interface ContactServiceListener {
        /**
         * Called with the resupply dialog's Activity when the user asks for customer service.
         */
        void contactCS(Activity activity);
    }
}
