/*
 * Rewrites Google Play billing failure messages into localized text for the purchase error tip.
 * The raw "msg" is split into package name, sub response code and store message. The numeric code
 * selects a string resource, and the result map's "msg" is replaced with "[package][code]" plus
 * that text. Messages that cannot be split are copied unchanged into the tip instead.
 */
package com.lanrato.riversdk.core.purchase.google.error;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.billingclient.api.BillingClient;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.view.PurchaseErrorTipDialog;
import com.lanrato.riversdk.core.util.PurchaseMessageParser;

import java.util.List;
import java.util.Map;

public class GoogleErrorMessageMapper implements PurchaseErrorTipHandler {


    public static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * Several response codes share one resource name, so timeout, disconnect and unavailable all
     * show the same text.
     */
    public static SparseArray<String> ERROR_MESSAGES = new SparseArray<>(16);

    static {
        // Google Play response code -> string resource name
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "r1_gp_service_disconnect");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "r1_gp_purchase_error");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "r1_gp_service_disconnect");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.USER_CANCELED, "r1_gp_user_canceled");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "r1_gp_service_disconnect");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "r1_gp_service_unavailable");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "r1_gp_item_unavailable");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "r1_gp_purchase_error");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.ERROR, "r1_gp_purchase_error");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "r1_gp_item_already_owned");
        ERROR_MESSAGES.put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "r1_gp_item_not_owned");
    }

    private Context appContext;

    public GoogleErrorMessageMapper(Context context) {
        // Only the application context is kept, so the mapper does not hold on to a shorter-lived
        // context.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public void applyErrorTip(PurchaseErrorTipDialog.ErrorTipInfo errorTip, int errorCode, Map<String, String> result) {

        String msg = result.get("msg");

        List<String> msgList = PurchaseMessageParser.splitMessage(msg);
        // When the message does not split, the tip shows the raw text and the result map stays
        // untouched.
        if (msgList == null) {
            errorTip.message = msg;
            return;
        }

        String gpPackageName = msgList.get(0);
        String subResponseCode = msgList.get(1);
        String localizedMsg = msgList.get(2);


        // -127 marks a failed parse; the method then returns without changing anything.
        int subCode = -127;
        try {
            subCode = Integer.parseInt(subResponseCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (subCode == -127) {
            return;
        }


        if (subCode == BillingClient.BillingResponseCode.ERROR) {
            // A generic ERROR whose store text contains "data is null" becomes a permission tip
            // with an activate button instead of the generic error text.
            if (localizedMsg != null && localizedMsg.contains("data is null")) {
                result.put("msg", "[" + gpPackageName + "][" + subCode + "]" + ResourceUtils.getString(appContext, "r1_gp_store_lack_of_perm"));
                errorTip.type = PurchaseErrorTipDialog.Type.GOOGLE_LACK_PERM;
                errorTip.actionText = ResourceUtils.getString(appContext, "r1_goto_activate");
                return;
            }
        }


        String localizedMsgKey = ERROR_MESSAGES.get(subCode);
        // Codes with no resource entry keep their original message.
        if (StringUtils.isEmpty(localizedMsgKey)) {
            return;
        }


        String resolvedMsg = ResourceUtils.getString(appContext, localizedMsgKey);

        // Example: package "com.android.vending", code 7 and resource text "Owned" give
        // "[com.android.vending][7]Owned"; an empty resource falls back to the store's own text.
        result.put("msg", "[" + gpPackageName + "][" + subCode + "]" + (TextUtils.isEmpty(resolvedMsg) ? localizedMsg : resolvedMsg));
    }


}
