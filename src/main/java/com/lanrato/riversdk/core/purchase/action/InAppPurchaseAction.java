/*
 * Runs the store purchase step of an ActionChain. It takes the OrderInfo handed in as params and
 * asks the chain's handler to open the store purchase flow. Each PurchaseCallback outcome becomes
 * a listener notification followed by chain.finished. Every outcome, success included, ends the
 * chain here rather than calling proceed; on success the StorePurchaseData is kept as this
 * action's purchase result. The callback passed to run must be an ActionChain, and its contextRef
 * must hold an Activity.
 */
package com.lanrato.riversdk.core.purchase.action;

import android.app.Activity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.Map;

/**
 * 商品购买
 * 
 */
public class InAppPurchaseAction extends PurchaseAction {

	public static final String ACTION_NAME = "InAppPurchaseAction";

	public InAppPurchaseAction(String actionName) {
		super(actionName);
	}

	@Override
	public void run(ActionCallback callback, Object params) {
		// The cast throws ClassCastException if the previous step passed anything other than an
		// OrderInfo; null passes the cast and is handled below.
		launchPurchase(callback, (OrderInfo) params);
	}

	public void launchPurchase(ActionCallback callback, final OrderInfo orderInfo) {
		LogHelper.i(ACTION_NAME, "launchPurchaseFlow orderInfo:"
				+ StringUtils.objectToString(orderInfo));
		final ActionChain chain = (ActionChain) callback;
		// inAppPurchaseStart fires before the null check, so the listener can receive a null
		// order.
		if (chain.listener != null){
			chain.listener.inAppPurchaseStart(orderInfo);
		}

		// A null order ends the chain as STATUS_FAILURE with code 20030, the same code
		// PurchaseAction maps to this action's name.
		if (orderInfo == null) {
			String errorMsg = "launchPurchaseFlow error! orderId is null!";
			LogHelper.e(ACTION_NAME, errorMsg);
			if (chain.listener != null){
				chain.listener.inAppPurchaseEnd(20030, errorMsg, null);
			}
			// 需要回调
			chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, 20030, errorMsg, null);
			return;
		}

		try {
			// If the context is not an Activity, this cast throws inside the try, and the catch
			// ends the chain with 20030.
			Activity activity = (Activity) chain.contextRef.get();
			chain.handler
					.purchase(activity,
							orderInfo,
							new PurchaseCallback<StorePurchaseData>() {

								@Override
								public void onFailure(int statusCode,
										String errorMsg) {
									LogHelper.w(
											ACTION_NAME,
											"purchase onFailure["
													+ chain.purchaseInfo
															.getProductId()
													+ "]"
													+ " statusCode = "
													+ statusCode
													+ " errorMsg = "
													+ errorMsg);
									// The listener always gets 20030 for failure, error and
									// cancel, while finished receives the store's own statusCode
									// (or -1 for cancel), so the two codes can differ.
									if (chain.listener != null){
										chain.listener.inAppPurchaseEnd(20030, errorMsg, null);
									}
									chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, statusCode, errorMsg,
											null);
								}

								@Override
								public void onError(int statusCode,
										String errorMsg, Map<String, Object> extras) {
									LogHelper.w(
											ACTION_NAME,
											"purchase onError["
													+ chain.purchaseInfo
															.getProductId()
													+ "]"
													+ " statusCode = "
													+ statusCode
													+ " errorMsg = "
													+ errorMsg);
									if (chain.listener != null){
										chain.listener.inAppPurchaseEnd(20030, errorMsg, null);
									}
									chain.finished(ACTION_NAME, PurchaseAction.STATUS_ERROR, statusCode, errorMsg, null);
								}

								@Override
								public void onCancel() {
									LogHelper.w(ACTION_NAME,
											"purchase onCancel!!");
									if (chain.listener != null){
										chain.listener.inAppPurchaseEnd(20030,
												"CANCEL", null);
									}
									chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1,
											"CANCEL",
											null);
								}

								@Override
								public void onSuccess(StorePurchaseData purchase) {
									LogHelper.i(ACTION_NAME,
											"purchase onSuccess purchase="
													+ StringUtils.objectToString(purchase));
									purchase.setTimestamp(String.valueOf(System.currentTimeMillis()));
									if(StringUtils.isEmpty(purchase.getDeveloperPayload())){
										// 防止外面没有设置developerPayload
										purchase.setDeveloperPayload(orderInfo.getTransId());
									}
									if (chain.listener != null){
										chain.listener.inAppPurchaseEnd(1, "SUCCESS", purchase);
									}
									// 保存订单到结果中去
									setPurchaseResult(new PurchaseResult2<StorePurchaseData>(STATUS_SUCCESS,
											1, "SUCCESS", true, purchase));
									// setPurchaseResult runs first so the result is already on
									// this action when the chain finishes.
									chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1,
											"SUCCESS",
											null);
								}
							});
		} catch (Exception e) {
			e.printStackTrace();
			if (chain.listener != null){
				chain.listener.inAppPurchaseEnd(20030, e.toString(), null);
			}
			// exceptionCallback logs the exception and adds an EXT_MSG entry holding the exception
			// text and its top stack frame. It then finishes the chain as STATUS_ERROR, using the
			// localized r1_gp_purchase_error text when the context is non-null.
			exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME,
					20030, e, null);
		}
	}

}
