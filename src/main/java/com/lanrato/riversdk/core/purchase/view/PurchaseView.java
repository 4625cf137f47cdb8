/*
 * Wraps a PurchasePresenter for the purchase activity. purchase hands the launch bundle and the
 * PURCHASE callback registered at that moment to the presenter. Every lifecycle method and
 * onActivityResult passes straight through to the same presenter instance, so the presenter only
 * sees the events the host activity forwards, in the order it forwards them. showAnim is separate
 * UI work that spins the loading image.
 */
package com.lanrato.riversdk.core.purchase.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.purchase.presenter.PurchasePresenter;
import com.lanrato.riversdk.core.view.IView;

/**
 * Content of the purchase activity: runs the purchase of its bundle (PURCHASEINFO,
 * PURCHASE_PLATFORM) through the presenter, reporting to the game's PURCHASE callback, and passes
 * the activity's lifecycle on.
 */
public class PurchaseView extends IView {

    private final Bundle paramsBundle;
    /**
     * One presenter is created with each view, so any state the presenter keeps across lifecycle
     * calls lives exactly as long as this view.
     */
    private final PurchasePresenter presenter = new PurchasePresenter();

    public PurchaseView(Activity activity, Bundle paramsBundle) {
        super(activity);
        this.paramsBundle = paramsBundle;
    }

    public void purchase(Activity activity) {
        // The callback is looked up on each call rather than stored, so the result goes to
        // whichever PURCHASE callback is registered when the purchase starts.
        SDKCallback callback = SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.PURCHASE);
        presenter.purchase(activity, paramsBundle, callback);
    }

    /**
     * Spins the loading image until the view goes away.
     */
    public void showAnim(ImageView imageView) {
        // A pivot at 0.5 of the view's own width and height turns the image around its center.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn every 1000 ms; the linear interpolator keeps the speed constant, so the
        // infinite repeats join without a visible pause.
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotate);
    }

    public void onCreate(Activity activity) {
        presenter.onCreate(activity);
    }

    public void onStart(Activity activity) {
        presenter.onStart(activity);
    }

    public void onResume(Activity activity) {
        presenter.onResume(activity);
    }

    public void onPause(Activity activity) {
        presenter.onPause(activity);
    }

    public void onStop(Activity activity) {
        presenter.onStop(activity);
    }

    public void onRestart(Activity activity) {
        presenter.onRestart(activity);
    }

    public void onDestroy(Activity activity) {
        presenter.onDestroy(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Request code, result code and data are passed on unchanged, so the presenter receives
        // the results of activities launched from this activity.
        presenter.onActivityResult(activity, requestCode, resultCode, data);
    }
}
