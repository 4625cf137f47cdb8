/*
 * Static helpers that forward purchase figures and failures to RiverDataMonitor.
 */
package com.lanrato.riversdk.core.purchase.business;

import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

import org.json.JSONObject;

public class PurchaseEventHandler {
	private static final String TAG = "PurchaseEventHandler";

	public static void trackDollars(JSONObject dollarsJson) {
		if (dollarsJson != null) {
			String dollars = dollarsJson.optString("money");
			LogHelper.i(TAG, "purchase dollars=" + dollars);
			// "9.99" is tracked as 9.99f; a non-numeric value such as "abc" is caught and only
			// printed. A missing "money" field gives an empty string, so nothing is tracked.
			if (!TextUtils.isEmpty(dollars)) {
				try {
					RiverDataMonitor.getInstance().trackNDollars(Float.valueOf(dollars));
				} catch (NumberFormatException exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	public static void trackPurchaseError(PurchaseInfo purchaseInfo, int code, String msg) {
		// Always reports as THIRD_PARTY with code 20001 and folds the real code into the message:
		// code 3 with "timeout" becomes "[3]timeout".
		RiverDataMonitor.getInstance().trackPurchaseFailed(purchaseInfo,
				PlatformInfo.Platform.THIRD_PARTY, 20001,
				"[" + code + "]" + msg);
	}
}
