/*
 * Queries details for a fixed list of product IDs given at construction, with queryType choosing
 * the kind of query in the handler. Unlike QueryAction it never calls proceed. A non-empty result
 * is cached with ProductDetailsCache.saveAll and converted to a JSONObject stored as this action's
 * purchase result, and the chain then finishes with STATUS_SUCCESS. Null or empty results, handler
 * failures, cancel and exceptions also end the chain through finished.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.utils.ProductDetailsCache;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QueryProductListAction extends
		PurchaseAction<Object, PurchaseResult2<JSONObject>> {

	public static final String ACTION_NAME = "QueryProductListAction";

	private List<String> productIds;

	/**
	 * Passed straight to queryProductDetailsByType. Here it only picks the error code: 1 gives
	 * 20010 and any other value gives 20011.
	 */
	private int queryType;

	public QueryProductListAction(String actionName, int queryType, List<String> productIds) {
		super(actionName);
		this.queryType = queryType;
		this.productIds = productIds;
	}

	/**
	 * params is not read; the IDs and the query type come from the constructor.
	 */
	@Override
	public void run(ActionCallback callback, Object params) {
		final ActionChain chain = (ActionChain) callback;
		if (chain.listener != null) {
			chain.listener.queryProductListStart(productIds);
		}

		try {
			chain.handler.queryProductDetailsByType(chain.contextRef.get(), queryType,
					productIds, new PurchaseCallback<List<PurchaseProductDetails>>() {

						@Override
						public void onSuccess(List<PurchaseProductDetails> productDetailsList) {
							handleProductListResult(chain, productDetailsList);
						}

						@Override
						public void onFailure(int statusCode, String errorMsg) {
							LogHelper.w(
									ACTION_NAME,
									"getSkuDetails" + " onFailure"
											+ " statusCode = " + statusCode
											+ " errorMsg = " + errorMsg);
							handleProductListFailure(chain, statusCode, errorMsg);
						}

						@Override
						public void onError(int statusCode, String errorMsg,
								Map<String, Object> extras) {
							LogHelper.w(
									ACTION_NAME,
									"getSkuDetails" + " onError"
											+ " statusCode = " + statusCode
											+ " errorMsg = " + errorMsg);
							handleProductListFailure(chain, statusCode, errorMsg);
						}

						@Override
						public void onCancel() {
							if (chain.listener != null) {
								// Example: with queryType 2 the listener receives 20011, while
								// finished still receives -1 with "CANCEL".
								int errorCode = (queryType == 1)? 20010
										: 20011;
								chain.listener.queryProductListEnd(errorCode,
										"CANCEL", null);
							}
							chain.finished(ACTION_NAME,
									PurchaseAction.STATUS_CANCEL,
									-1,
									"CANCEL", null);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			int errorCode = (queryType == 1)? 20010
					: 20011;

			if (chain.listener != null) {
				chain.listener.queryProductListEnd(errorCode,
						e.toString(), null);
			}
			exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME,
					errorCode, e);
		}
	}

	/**
	 * Unlike the empty-result and exception paths, the handler's statusCode goes unchanged to both
	 * the listener and finished, without the 20010/20011 mapping.
	 */
	protected void handleProductListFailure(ActionChain chain, int statusCode, String errorMsg) {
		if (chain.listener != null){
			chain.listener.queryProductListEnd(statusCode,errorMsg,null);
		}
		String msg = "[ code = " + statusCode + " ] " + errorMsg;
		LogHelper.w(ACTION_NAME, "getSkuDetails onError msg = " + msg);
		chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE,
				statusCode, errorMsg, null);
	}

	protected void handleProductListResult(ActionChain chain, List<PurchaseProductDetails> productDetailsList) {
		// An empty list is treated like null and ends the chain as STATUS_FAILURE with the mapped
		// code.
		if (productDetailsList == null || productDetailsList.size() == 0) {
			LogHelper.w(ACTION_NAME,
					"getSkuDetails error! JSONObject is null");
			int errorCode = (queryType == 1)? 20010
					: 20011;

			if (chain.listener != null) {
				chain.listener
						.queryProductListEnd(
								errorCode,
								"getSkuDetails error! JSONObject is null",
								null);
			}
			chain.finished(
					ACTION_NAME,
					PurchaseAction.STATUS_FAILURE,
					errorCode,
					"getSkuDetails error! JSONObject is null", null);
			return;
		}

		if (chain.listener != null) {
			chain.listener
					.queryProductListEnd(1,
							"SUCCESS",
							productDetailsList);
		}

		// Products are cached before the JSON is built, so they stay cached even if some fail to
		// serialize.
		ProductDetailsCache.saveAll(productDetailsList);
		// 构造结果返回
		buildProductListResult(productDetailsList, chain);

	}

	private void buildProductListResult(List<PurchaseProductDetails> productDetailsList, ActionChain chain) {
		// Each product becomes a key equal to its product ID, whose value is Gson's JSON text as a
		// string rather than a nested object, e.g. {"id1":"{...}"}. A repeated product ID
		// overwrites the earlier entry.
		JSONObject productsJson = new JSONObject();
		Gson gson = JsonUtils.getGson();
		for (PurchaseProductDetails productDetails : productDetailsList) {
			try {
				productsJson.put(productDetails.getProductId(), gson.toJson(productDetails));
			} catch (Exception e) {
				// A product whose entry cannot be put, such as one with a null ID, is skipped and
				// the others are still returned.
				e.printStackTrace();
			}
		}

		// The result is stored before finished, so it is already on this action when the chain
		// ends.
		setPurchaseResult(new PurchaseResult2<JSONObject>(STATUS_SUCCESS,
				1, "SUCCESS",
				true, productsJson));

		chain.finished(ACTION_NAME, PurchaseAction.STATUS_SUCCESS,
				1, "SUCCESS", null);
	}

}
