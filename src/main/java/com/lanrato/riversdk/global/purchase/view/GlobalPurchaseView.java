/*
 * A purchase view that, once created, inflates its payment layout into itself, starts the loading
 * animation on its spinner image and then starts the purchase flow it inherits from PurchaseView.
 */
package com.lanrato.riversdk.global.purchase.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.purchase.view.PurchaseView;

public class GlobalPurchaseView extends PurchaseView {
    public static final String TAG = "GlobalPurchaseView";

    public GlobalPurchaseView(Activity activity, Bundle paramsBundle) {
        super(activity, paramsBundle);
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        initView(activity);
        // This runs last, so the layout and loading animation are already on screen when the
        // purchase begins.
        purchase(activity);
    }

    private void initView(Activity activity) {
        inflate(activity, ResourceUtils.getLayoutId(activity, "g1_sdk_activity_googlepay"), this);
        ImageView mIvGooglePayLoading = findViewById(ResourceUtils.getResourceId(activity, "iv_pay_loading"));
        showAnim(mIvGooglePayLoading);
    }
}
