/*
 * Runs a purchase screen supplied by class name. onCreate builds that view by reflection from this
 * activity and its extras, makes it the content view and starts it. If no suitable view comes out,
 * the activity finishes at once. Every later lifecycle callback and every activity result is
 * forwarded to the view after the framework's own handling.
 */
package com.lanrato.riversdk.core.purchase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.ComponentFactory;
import com.lanrato.riversdk.core.purchase.view.PurchaseView;

/**
 * Hosts the store purchase: shows the PurchaseView named by the IVIEW_CLASS_PATH extra, built from
 * this activity and its extras, and passes the lifecycle on to it.
 */
public class GooglePlayV3Activity extends Activity {

    private static final String TAG = "GooglePlayV3Activity";

    private PurchaseView purchaseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // An intent without extras gives a null class path and a null Bundle argument.
        String viewClassPath = extras == null ? null : extras.getString("IVIEW_CLASS_PATH");
        // The named class needs a constructor taking (Activity, Bundle). It receives this activity
        // and the same extras Bundle.
        Object view = ComponentFactory.createInstanceWithArgs(viewClassPath,
                new Class<?>[]{Activity.class, Bundle.class}, new Object[]{this, extras});
        // instanceof is false for null, so a failed creation and a non-PurchaseView class both end
        // here.
        if (!(view instanceof PurchaseView)) {
            LogHelper.e(TAG, "no purchase view for " + viewClassPath);
            finish();
            return;
        }
        purchaseView = (PurchaseView) view;
        setContentView(purchaseView);
        // Called after setContentView, so the view is already attached when it starts.
        purchaseView.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lifecycle callbacks still arrive after finish() in onCreate, so each forward checks that
        // a view exists.
        if (purchaseView != null) {
            purchaseView.onStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (purchaseView != null) {
            purchaseView.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (purchaseView != null) {
            purchaseView.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (purchaseView != null) {
            purchaseView.onStop(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (purchaseView != null) {
            purchaseView.onRestart(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (purchaseView != null) {
            purchaseView.onDestroy(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (purchaseView != null) {
            // Hands on the results of activities started from this one, with the original request
            // code.
            purchaseView.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
