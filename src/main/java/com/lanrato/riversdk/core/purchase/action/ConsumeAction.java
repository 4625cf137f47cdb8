/*
 * Consumes one store purchase through the chain's handler and finishes the chain with the outcome.
 * run casts params to StorePurchaseData and delegates to consume. consume announces the start to
 * the listener, rejects a null purchase with failure 20040, and otherwise calls
 * handler.consumePurchase. On success the purchase returned by the handler is marked with consume
 * status 1 and wrapped as the success result. Failure, error and cancel report 20040 to the
 * listener and finish the chain with the matching status.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.Map;

/**
 * Consumes a single store purchase.
 */
public class ConsumeAction extends PurchaseAction {
	/**
	 * Name constants for this action. Logging and chain.finished below use the instance's name
	 * field set by the constructor.
	 */
	public static final String CONSUME_ACTION_NAME = "ConsumeAction";
	public static final String RE_CONSUME_ACTION_NAME = "ReConsumeAction";

	public ConsumeAction(String name) {
		super(name);
		setActionCancelable(false);
	}

	@Override
	public void run(ActionCallback callback, Object params) {
		// params must be a StorePurchaseData or null. Any other type throws ClassCastException
		// before consume runs.
		StorePurchaseData purchase = (StorePurchaseData) params;
		consume(callback, purchase);
	}

	public void consume(final ActionCallback callback, final StorePurchaseData purchase) {
		LogHelper.i(name, "comsumeAsyn purchase=" + StringUtils.objectToString(purchase));
		final ActionChain chain = (ActionChain) callback;
		if (chain.listener != null) {
			// The start is announced before the null check, so a null purchase produces a start
			// followed by an end with 20040.
			chain.listener.consumeStart(purchase);
		}

		if (purchase == null) {
			LogHelper.w(name, "comsumeAsyn error! the purchase is null!");
			if(chain.listener != null){
				chain.listener.consumeEnd(20040,
						"comsumeAsyn error! the purchase is null!",
						null);
			}
			chain.finished(name, PurchaseAction.STATUS_FAILURE, 20040, "comsumeAsyn error! the purchase is null!", null);
			return;
		}

		try {
			chain.handler.consumePurchase(chain.contextRef.get(), purchase, new PurchaseCallback<StorePurchaseData>() {
				@Override
				public void onSuccess(StorePurchaseData storePurchaseData) {
					LogHelper.i(name, "consume success!!");
					LogHelper.i(name, storePurchaseData);
					if (chain.listener != null) {
						// The listener is given the original input purchase, while the result
						// below wraps the object returned by the handler.
						chain.listener.consumeEnd(1,
												"SUCCESS",
												purchase);
					}
					// Only the returned object is marked. A null return still produces a success
					// result, with null data.
					if (storePurchaseData != null) {
						storePurchaseData.setConsumeStatus(1);
					}
					PurchaseResult2<StorePurchaseData> purchaseResultWrapper = new PurchaseResult2<StorePurchaseData>(
							PurchaseAction.STATUS_SUCCESS,
							1,
							"SUCCESS",
							true,
							storePurchaseData);
					setPurchaseResult(purchaseResultWrapper);
					chain.finished(name, PurchaseAction.STATUS_SUCCESS, 1, "SUCCESS", null);
				}

				@Override
				public void onFailure(int statusCode, String errorMsg) {
					LogHelper.w(name, "comsumeAsyn error! code=" + statusCode + " errorMsg=" + errorMsg);
					if(chain.listener != null){
						chain.listener.consumeEnd(20040,
								errorMsg,
								purchase);
					}
					chain.finished(name, PurchaseAction.STATUS_FAILURE, statusCode, errorMsg, null);
				}

				@Override
				public void onError(int statusCode, String errorMsg, Map<String, Object> data) {
					LogHelper.w(name, "comsumeAsyn error! code=" + statusCode + " errorMsg=" + errorMsg);
					if(chain.listener != null){
						chain.listener.consumeEnd(20040,
													errorMsg,
													purchase);
					}
					chain.finished(name, PurchaseAction.STATUS_ERROR, statusCode, errorMsg, data);
				}

				@Override
				public void onCancel() {
					LogHelper.w(name, "comsumeAsyn cancel!");
					if(chain.listener != null){
						chain.listener.consumeEnd(20040,
												"CANCEL",
												purchase);
					}
					// Cancel carries no handler code, so the chain gets -1 while the listener gets
					// 20040.
					chain.finished(name, PurchaseAction.STATUS_CANCEL, -1, "CANCEL", null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if(chain.listener != null){
				chain.listener.consumeEnd(20040,
										e.toString(),
										purchase);
			}
			// Exceptions thrown while consumePurchase runs are reported with 20040 and no extra
			// data.
			exceptionCallback(chain.contextRef.get(), chain, name, 20040, e, null);
		}
	}
}
