/*
 * Creates an SDK order for the given product details through purchaseFlow.createOrder and finishes
 * the chain with the order info. getOrderId announces the start with the purchase info and
 * details. It rejects null details with failure 20021, and otherwise calls createOrder with the
 * activity. On success the order is stamped with the current time before the listener and the
 * result see it. Failure and cancel report 20021, while error reports 20020 and ends through
 * netErrorCallback.
 */
package com.lanrato.riversdk.core.purchase.action;

import android.app.Activity;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;

import java.util.Map;

/**
 * Requests an SDK order id for the product details.
 */
public class GetOrderIdAction extends PurchaseAction {

	public static final String ACTION_NAME = "GetOrderIdAction";
	public GetOrderIdAction(String name) {
		super(name);
	}

	@Override
	public void run(ActionCallback callback, Object params) {
		// params must be a PurchaseProductDetails or null. Another type throws ClassCastException
		// before getOrderId runs.
		PurchaseProductDetails detail = (PurchaseProductDetails) params;
		getOrderId(callback, detail);
	}

	public void getOrderId(final ActionCallback callback, final PurchaseProductDetails productDetails) {
		LogHelper.i(ACTION_NAME, "getSDKOrderId productDetails:" + StringUtils.objectToString(productDetails));
		final ActionChain chain = (ActionChain) callback;

		if (chain.listener != null) {
			// The start is announced before the null check, so null details still produce a start
			// and then an end with 20021.
			chain.listener.getOrderIdStart(chain.purchaseInfo, productDetails);
		}

		if (productDetails == null) {
			LogHelper.w(ACTION_NAME,"getSDKOrderId "+"request store server error！the productDetails is null!");
			if (chain.listener != null) {
				chain.listener.getOrderIdEnd(20021,
						"request store server error！the productDetails is null!",
						null);
			}
			chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, 20021, "request store server error！the productDetails is null!", null);
			return;
		}

		try {
			// The context must be an Activity. A wrong type throws inside the try and is reported
			// with 20021.
			Activity activity = (Activity) chain.contextRef.get();
			chain.purchaseFlow.createOrder(activity, chain.purchaseInfo, productDetails, null,
					new PurchaseCallback<OrderInfo>() {
						@Override
						public void onSuccess(OrderInfo orderInfo) {
							LogHelper.i(ACTION_NAME, "getSDKOrderId onSuccess orderInfo=" + StringUtils.objectToString(orderInfo));
							// The timestamp is the current epoch time in milliseconds as a decimal
							// string, set before the listener and result see the order.
							orderInfo.setTimestamp(String.valueOf(System.currentTimeMillis()));
							if (chain.listener != null) {
								chain.listener.getOrderIdEnd(1,
										"SUCCESS",
										orderInfo);
							}
							PurchaseResult2<OrderInfo> purchaseResultWrapper = new PurchaseResult2<OrderInfo>(
									PurchaseAction.STATUS_SUCCESS,
									1,
									"SUCCESS",
									true,
									orderInfo);
							setPurchaseResult(purchaseResultWrapper);
							chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
						}

						@Override
						public void onFailure(int statusCode, String errorMsg) {
							// productDetails cannot be null here, since the null case returned
							// before the request.
							LogHelper.w(ACTION_NAME, "getSDKOrderId onFailure["+productDetails.toString()+"] statusCode = " + statusCode + " errorMsg = " + errorMsg);
							if (chain.listener != null) {
								chain.listener.getOrderIdEnd(20021,
										errorMsg,
										null);
							}
							// The handler's statusCode only reaches the log. The listener and the
							// chain both get 20021.
							chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, 20021, errorMsg, null);
						}

						@Override
						public void onError(int statusCode, String errorMsg, Map<String, Object> data) {
							if (chain.listener != null) {
								chain.listener.getOrderIdEnd(20020,
										errorMsg,
										null);
							}
							// The error is not logged here. It ends through netErrorCallback with
							// 20020 and the handler's data map.
							netErrorCallback(chain.contextRef.get(), chain, ACTION_NAME, 20020, errorMsg, data);
						}

						@Override
						public void onCancel() {
							LogHelper.i(ACTION_NAME, "getSDKOrderId onCancel");
							if (chain.listener != null) {
								chain.listener.getOrderIdEnd(20021,
										"CANCEL",
										null);
							}
							// Cancel reports 20021 rather than -1 and sets no result.
							chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, 20021, "CANCEL", null);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			if (chain.listener != null) {
				chain.listener.getOrderIdEnd(20021,
						e.toString(),
						null);
			}
			// Exceptions thrown while createOrder runs, including the Activity cast, are reported
			// with 20021.
			exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME, 20021, e);
		}
	}
}
