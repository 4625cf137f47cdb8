/*
 * Runs a purchase by reading the PurchaseInfo and platform from a Bundle and handing them to a
 * business processor obtained from PurchaseBusinessFactory. The processor reports back through one
 * callback object. Failure and cancel both funnel into its onError, which reports the error to the
 * caller's SDKCallback. Success reports to the caller and records a first-purchase event once.
 * Either outcome then closes a GooglePlayV3Activity if that is the live host. Activity results and
 * destruction are forwarded to the same processor, and startProcessing also disposes it.
 */
package com.lanrato.riversdk.core.purchase.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.purchase.activity.GooglePlayV3Activity;
import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.purchase.business.PurchaseBusinessFactory;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PurchasePresenter extends BasePurchasePresenter {
    public static final String PRESENTER_TAG = "PurchasePresenter";
    /**
     * Fetched once when the presenter is built; every use checks it for null, and a null processor
     * makes startPurchase do nothing, with no callback at all.
     */
    private final BasePurchaseBusiness processor = PurchaseBusinessFactory.getBusiness();

    @Override
    public void purchase(Activity activity, Bundle bundle, SDKCallback sdkCallback) {
        // A missing key yields null, which is passed on; a null bundle throws NullPointerException
        // here.
        PurchaseInfo purchaseInfo = (PurchaseInfo)bundle.getSerializable("PURCHASEINFO");
        PlatformInfo.Platform platform = (PlatformInfo.Platform)bundle.getSerializable("PURCHASE_PLATFORM");
        startPurchase(activity, purchaseInfo, platform, sdkCallback);
    }

    @ApiMarker
    private void startPurchase(final Activity activity, final PurchaseInfo purchaseInfo, PlatformInfo.Platform platform, final SDKCallback sdkCallback) {
        LogHelper.d(PRESENTER_TAG, "startPurchase activity=" + activity + " purchaseInfo=" + purchaseInfo + " platform=" + platform + " purchaseCallback=" + sdkCallback);
        if (this.processor != null) {
            // The callback holds only a weak reference, so a pending purchase does not keep the
            // activity alive; get() may return null once it has been collected.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
            this.processor.executePurchase(activity, platform, purchaseInfo, new PurchaseCallback<Bundle>() {
                @Override
                public void onFailure(int code, String msg) {
                    // Routed through onError with no extra map, so the sdk and co order ids in the
                    // error map are "".
                    onError(code, msg, null);
                }

                @Override
                public void onCancel() {
                    // Cancel is reported as code -1 with a string resource looked up through the
                    // possibly collected activity.
                    final String userCanceled = ResourceUtils.getString(activityRef.get(), "r1_gp_user_canceled");
                    // Calls the callback's own onError, so a cancel is logged, reported and
                    // finishes the activity like any error.
                    this.onError(-1, userCanceled, null);
                }

                @Override
                public void onError(int code, String msg, Map<String, Object> map) {
                    String errorMsg = "[ code = " + code + " ] " + msg;
                    LogHelper.w(PRESENTER_TAG, "purchase onError msg = " + errorMsg);
                    // The caller gets the raw msg; the coded errorMsg is only logged.
                    notifyError(purchaseInfo, code, msg, map, sdkCallback);
                    finishGooglePlayActivity(activityRef.get());
                }

                @Override
                public void onSuccess(Bundle bundle) {
                    LogHelper.i(PRESENTER_TAG, "purchaseSuccess result:" + StringUtils.objectToString(bundle));
                    // Passing null as msg leaves the success map without a "msg" key.
                    notifySuccess(purchaseInfo, null, bundle, sdkCallback);

                    // Checked first so the first-purchase event is tracked only while not yet
                    // reported.
                    if (!RiverDataMonitor.getInstance().hasReportedEvent("first_purchase")) {
                        RiverDataMonitor.getInstance().trackFirstPurchase(purchaseInfo);
                    }
                    finishGooglePlayActivity(activityRef.get());
                }
            });
        }
    }

    private void finishGooglePlayActivity(Activity activity) {
        // Only a live GooglePlayV3Activity is finished; any other host activity is left open.
        if (ActivityUtils.isAlive(activity) && activity instanceof GooglePlayV3Activity) {
            activity.finish();
        }
    }

    // returns the text between '[' and ':]', or an empty string
    @Override
    public String parseMessage(String message) {
        // The lazy group stops at the first ":]". Example: "[E42:] failed" returns "E42". A null
        // message throws NullPointerException from matcher.
        Matcher matcher = Pattern.compile("\\[(.*?)\\:]").matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public boolean isBlocked(Activity activity) {
        // canPurchase always returns true, so this always returns false.
        return !this.canPurchase(activity);
    }

    private boolean canPurchase(Context context) {
        return true;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
        if (this.processor != null) {
            // Forwarded so the processor can read results of activities it started.
            this.processor.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        if (this.processor != null) {
            // Lets the processor drop its hold on this activity when it is destroyed.
            this.processor.releaseActivity(activity);
        }
    }

    @Override
    public void startProcessing() {
        super.startProcessing();
        if (this.processor != null) {
            // Marks the presenter busy, then has the processor dispose its state.
            this.processor.dispose();
        }
    }
}
