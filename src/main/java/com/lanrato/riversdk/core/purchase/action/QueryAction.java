/*
 * Looks up the details of the chain's single product. It tries an in-memory cache first, then the
 * handler's query with one retry, then a file cache. Any details found are announced to the
 * listener and handed to the next action with proceed; details returned by the handler are also
 * saved through ProductDetailsCache. The chain ends with finished on any of these: cancel, null
 * details, an exception, or a second failure or error with no file copy. retryCount lives on the
 * action object and is shared by the query callbacks and the failure handler.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.utils.ProductDetailsCache;

import java.util.Map;

/**
 * 商品查询
 * 
 */
public class QueryAction extends
		PurchaseAction<Object, PurchaseResult2<PurchaseProductDetails>> {

	public static final String ACTION_NAME = "QueryAction";
	/**
	 * Counts retries already made; 0 means the single retry is still available.
	 */
	protected int retryCount = 0;

	public QueryAction(String actionName) {
		super(actionName);
	}

	@Override
	public void run(ActionCallback callback, final Object object) {
		LogHelper.i(ACTION_NAME,
				"queryInventory params:" + StringUtils.objectToString(object));
		final ActionChain chain = (ActionChain) callback;

		if (chain.listener != null) {
			chain.listener.queryProductStart(chain.purchaseInfo.getProductId());
		}

		// 查找是否有缓存
		PurchaseProductDetails cached = ProductDetailsCache.getFromMemory(chain.purchaseInfo
				.getProductId());
		// A memory hit skips the handler entirely and does not write to the cache again.
		if (cached != null) {
			if (chain.listener != null) {
				chain.listener.queryProductEnd(1,
						"SUCCESS", cached);
			}
			LogHelper.i(ACTION_NAME,
					"querySuccess get from memory productDetails="
							+ cached.toString());
			chain.proceed(cached);
			return;
		}

		// 进行正式的查询
		requestProductDetails(chain);

	}

	private void requestProductDetails(final ActionChain chain){
		try {
			chain.handler.queryProductDetails(chain.contextRef.get(),
					chain.purchaseInfo.getProductId(),
					new PurchaseCallback<PurchaseProductDetails>() {

						@Override
						public void onSuccess(PurchaseProductDetails productDetails) {
							LogHelper.w(ACTION_NAME,
									"queryInventory onSuccess " + StringUtils.objectToString(productDetails));
							handleQuerySuccess(chain,productDetails);
						}

						@Override
						public void onFailure(int statusCode, String errorMsg) {
							// The retry count only decorates the log line; handleQueryFailure
							// receives the raw errorMsg.
							String msg = errorMsg + " retryTimes=" + retryCount;
							LogHelper.w(ACTION_NAME, "queryInventory onFailure["
									+ chain.purchaseInfo.getProductId() + "]"
									+ " statusCode = " + statusCode
									+ " errorMsg = " + msg);
							handleQueryFailure(chain, statusCode, errorMsg);
						}

						@Override
						public void onError(int statusCode, String errorMsg,
								Map<String, Object> extras) {
							String msg = errorMsg + " retryTimes=" + retryCount;
							LogHelper.w(ACTION_NAME, "queryInventory onError["
									+ chain.purchaseInfo.getProductId() + "]"
									+ " statusCode = " + statusCode
									+ " errorMsg = " + msg);
							handleQueryFailure(chain, statusCode, errorMsg);
						}

						@Override
						public void onCancel() {
							// Cancel is never retried and does not consult the file cache.
							LogHelper.w(ACTION_NAME, "queryInventory onCancel["
									+ chain.purchaseInfo.getProductId() + "]");
							if (chain.listener != null) {
								chain.listener
										.queryProductEnd(20010,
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
			if (chain.listener != null) {
				chain.listener.queryProductEnd(20010,
						e.toString(), null);
			}
			// Any exception thrown while starting the query, including the retry call, is caught
			// here and ends the chain with 20010.
			exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME,
					20010, e);
		}
	}

	protected void handleQueryFailure(final ActionChain chain, int statusCode, String errorMsg) {
		// Example: the first onFailure sees retryCount 0, raises it to 1 and queries again. A
		// second failure finds 1 and falls through to the file cache.
		if (retryCount == 0){
			retryCount += 1;
			LogHelper.i(ACTION_NAME, "queryFailure retry again!!");
			requestProductDetails(chain);
		}else{
			// The file cache is read only after the retry has also failed; memory hits and fresh
			// results never reach this branch.
			PurchaseProductDetails fileCached =
					ProductDetailsCache.getFromFile(chain.contextRef.get().getApplicationContext(),
							chain.purchaseInfo.getProductId());
			if (fileCached != null){
				LogHelper.i(ACTION_NAME,
						"queryFailure use file cache productDetails="
								+ fileCached.toString());
				if (chain.listener != null) {
					chain.listener
							.queryProductEnd(1,
									"SUCCESS", fileCached);
				}
				chain.proceed(fileCached);
			}else{
				String msg = "[ code = " + statusCode + " ] " + errorMsg;
				LogHelper.w(ACTION_NAME, "queryInventory onError msg = " + msg);
				if (chain.listener != null) {
					chain.listener.queryProductEnd(20010, errorMsg, null);
				}
				// The message gets the retry count in parentheses, so "timeout" becomes
				// "timeout(1)". finished receives the handler's statusCode, while the listener was
				// given 20010.
				chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE,
						statusCode, errorMsg + "(" + retryCount + ")", null);
			}
		}
	}

	/**
	 * Reached only from the handler's onSuccess, possibly after the retry, so retryCount is 0 or 1
	 * here.
	 */
	protected void handleQuerySuccess(final ActionChain chain, PurchaseProductDetails productDetails) {
		// 验证数据
		if (productDetails == null) {
			LogHelper.w(ACTION_NAME, "query inventory error! productDetails is null");
			if (chain.listener != null) {
				chain.listener.queryProductEnd(20010,
						"query inventory error! productDetails is null", null);
			}
			chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE,
					20010, "query inventory error! productDetails is null(" + retryCount + ")", null);
			return;
		}

		if (chain.listener != null) {
			chain.listener.queryProductEnd(1,
					"SUCCESS", productDetails);
		}

		LogHelper.i(ACTION_NAME, "querySuccess retryTimes=" + retryCount
				+ " productDetails=" + productDetails.toString());
		// Only handler results are saved; values served from memory or file are not written back.
		ProductDetailsCache.save(chain.contextRef.get().getApplicationContext(),
				chain.purchaseInfo.getProductId(), productDetails);
		chain.proceed(productDetails);
	}

}
