/*
 * Routes a game's purchase request into the store activity and the shared PurchaseManager
 * singleton, and handles Google Play history checks and pre-registration rewards. startPurchase
 * resolves the platform through PayloadValidator, loads that store's keys from the SDK config and
 * launches GooglePlayV3Activity with the purchase info. executePurchase then passes the work to
 * PurchaseManager, handing it this object along with an optional limit strategy. init queries
 * Google Play history, strips the pre-register product out of the result into UserSession and
 * sends the rest to ResupplyPlugin; onEnterServer later claims that stored reward through a normal
 * purchase.
 */
package com.lanrato.riversdk.core.purchase.business;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.FailureCallback;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.SDKCallbackInstance;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.core.purchase.PurchaseFlow;
import com.lanrato.riversdk.core.purchase.PurchaseManager;
import com.lanrato.riversdk.core.purchase.action.ResupplyAction;
import com.lanrato.riversdk.core.purchase.activity.GooglePlayV3Activity;
import com.lanrato.riversdk.core.purchase.listener.PurchaseHistoryListener;
import com.lanrato.riversdk.core.purchase.dao.PurchaseDao;
import com.lanrato.riversdk.core.purchase.presenter.BasePurchasePresenter;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.purchase.strategy.CustomLimitedStrategy;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;

import java.util.List;
import java.util.Map;

public abstract class BasePurchaseBusiness
		implements PurchaseFlow, ResupplyAction.ContactServiceListener, PurchaseModelProvider {
	private static final String TAG = "BasePurchaseBusinessImp";

	/**
	 * Created per instance; it holds the cached purchase fields and the flag that records a
	 * claimed pre-register reward.
	 */
	protected final PurchaseDao purchaseDao = new PurchaseDao();

	/**
	 * Optional; createOrder checks for null and then builds the model directly through
	 * PayloadValidator.
	 */
	protected AbstractPurchaseBusiness delegate;

	/**
	 * Copies the role, server, order and remark fields into a Bundle under PREF_ keys; purchase
	 * type goes in as an int, every other field as a string. It is stored through the DAO with the
	 * application context rather than the activity.
	 */
	public void cachePurchaseInfo(Activity activity, PurchaseInfo purchaseInfo) {
		Bundle bundle = new Bundle();
		bundle.putString("PREF_PRODUCTID", purchaseInfo.getProductId());
		bundle.putString("PREF_SERVER_CODE", purchaseInfo.getServerId());
		bundle.putString("PREF_ROLE_ID", purchaseInfo.getRoleId());
		bundle.putString("PREF_ROLE_NAME", purchaseInfo.getRoleName());
		bundle.putString("PREF_ROLE_LEVEL", purchaseInfo.getRoleLevel());
		bundle.putString("PREF_CP_ORDERID", purchaseInfo.getCpOrderId());
		bundle.putString("PREF_REMARK", purchaseInfo.getRemark());
		bundle.putInt("PREF_PURCHASE_TYPE", purchaseInfo.getPurchaseType());
		purchaseDao.setBundle(activity.getApplicationContext(), bundle);
	}

	/**
	 * Goes through showViewThenRetry with a null PurchaseInfo, so the failure that is reported
	 * later carries no purchase info.
	 */
	protected void showErrorDialog(int code, String msg, FailureCallback failureCallback) {
		showViewThenRetry(null, code, msg, failureCallback);
	}

	/**
	 * Shows nothing itself: it registers a WEBVIEW callback with SDKCallbackInstance, and the
	 * failure with the captured code and message is reported only when that view is dismissed.
	 */
	protected void showViewThenRetry(final PurchaseInfo purchaseInfo, final int code, final String msg,
									 final FailureCallback failureCallback) {
		ShowViewCallback showViewCallback = new ShowViewCallback() {
			@Override
			public void onViewShow() {

			}

			@Override
			public void onViewDismiss() {
				reportFailure(purchaseInfo, code, msg, null);
			}
		};
		SDKCallbackInstance.getInstance().register(SDKCallbackInstance.SDKCallbackType.WEBVIEW, showViewCallback);
	}

	protected void reportFailure(PurchaseInfo purchaseInfo, int code, String msg, FailureCallback failureCallback) {
		// Errors reach the game through whatever callback is registered under the PURCHASE type at
		// the time of reporting.
		SDKCallback callback = SDKCallbackInstance.getInstance().getCallback(SDKCallbackInstance.SDKCallbackType.PURCHASE);
		BasePurchasePresenter.notifyError(purchaseInfo, code, msg, null, callback);
	}

	public abstract void startPurchaseFlow(Activity activity, PurchaseInfo purchaseInfo, SDKCallback callback);

	/**
	 * 支付接口
	 *
	 * @param activity     上下文
	 * @param purchaseInfo 订单信息
	 */
	@ApiMarker
	public void startPurchase(Activity activity, PurchaseInfo purchaseInfo) {
		// The view class is passed to the activity as a class path string; a blank value makes the
		// launch a logged no-op.
		String viewClassPath = getViewClassName();
		startGooglePlayActivity(activity, viewClassPath, purchaseInfo);
	}

	/**
	 * Both guards log and return without notifying any callback, so the caller gets no result. The
	 * store configuration is written before the activity check, so it is set even when no activity
	 * is launched.
	 */
	public void startGooglePlayActivity(Activity activity, String viewClassPath, PurchaseInfo purchaseInfo) {
		if (StringUtils.isBlank(viewClassPath)) {
			LogHelper.e(TAG, "viewClassPath is empty!!!!");
			return;
		}

		if (purchaseInfo == null) {
			LogHelper.e(TAG, "purchaseInfo is null!!!!");
			return;
		}
		PayloadValidator.prepareInfo(purchaseInfo);

		PlatformInfo.Platform purchasePlatform = PayloadValidator.getPlatform();

		// ONESTORE needs both an app id and an API key; every other platform, including unknown
		// ones, gets the Google key.
		switch (purchasePlatform) {
			case ONESTORE:
				String oneStoreApiKey = GameConfigManager.getInstance().getSdkConfig().getStringData("ONESTORE_API_KEY");
				PlatformInfo.setOneStoreConfig(GameConfigManager.getInstance().getSdkConfig().getStringData("ONESTORE_APPID"),
						oneStoreApiKey);
				break;
			default:
				PlatformInfo.setGoogleConfig(GameConfigManager.getInstance().getSdkConfig().getStringData("GOOGLE_API_KEY"));
		}

		// The platform is stored on the info as well as sent as its own extra, so both the object
		// and the intent carry it.
		purchaseInfo.setPlatform(purchasePlatform);

		// An inactive activity ends the call silently after the info and config have already been
		// changed.
		if (!ActivityUtils.isActive(activity)) {
			return;
		}

		LogHelper.i(TAG, "startActivity GooglePlayV3Activity platform=" + purchasePlatform + " purchaseInfo=" + StringUtils.toLogString(purchaseInfo));
		Intent intent = new Intent(activity, GooglePlayV3Activity.class);
		intent.putExtra("PURCHASE_PLATFORM", purchasePlatform);
		intent.putExtra("IVIEW_CLASS_PATH", viewClassPath);
		// PurchaseInfo travels through the intent as an extra, which requires it to be
		// Serializable or Parcelable.
		intent.putExtra("PURCHASEINFO", purchaseInfo);
		activity.startActivity(intent);
	}

	public void executePurchase(Activity activity,
								PlatformInfo.Platform purchasePlatform,
								PurchaseInfo purchaseInfo,
								PurchaseCallback<Bundle> purchaseCallback) {

		// 是否开启有限制购买
		CustomLimitedStrategy customLimitedStrategy = purchaseInfo.isOpenLimited() ? new CustomLimitedStrategy() : null;

		// This object is passed three times, next to a limit strategy that is null when limited
		// purchase is off; the class implements PurchaseFlow, PurchaseModelProvider and
		// ResupplyAction.ContactServiceListener.
		PurchaseManager purchaseManager = PurchaseManager.getInstance();
		purchaseManager.executePurchase(activity, purchasePlatform, purchaseInfo, this,
				this, customLimitedStrategy, purchaseCallback, this);
	}

	/**
	 * At SDK init the store history is checked: unconsumed purchases go to resupply and are consumed.
	 */
	public void init(Context context) {
		checkPurchaseHistory(context);
	}

	/**
	 * On entering a game server the pre-register reward, if any, is granted to the role.
	 */
	public void onEnterServer(Activity activity, String serverCode, String roleId, String roleName, BasePurchaseBusiness flow) {
		grantPreRegisterReward(activity, serverCode, roleId, roleName, flow);
	}

	/**
	 * Does nothing unless PayloadValidator reports GOOGLEPLAY, and sets the Google key before
	 * querying. The query runs with an empty PurchaseInfo and the application context, while the
	 * listener keeps the original context for handlePreRegister. The outer callback only logs.
	 */
	public void checkPurchaseHistory(final Context context) {
		final Context applicationContext = context.getApplicationContext();
		PlatformInfo.Platform platform = PayloadValidator.getPlatform();
		if (platform != PlatformInfo.Platform.GOOGLEPLAY) {
			return;
		}

		PlatformInfo.setGoogleConfig(GameConfigManager.getInstance().getSdkConfig().getStringData("GOOGLE_API_KEY"));

		PurchaseHistoryListener purchaseHistoryListener = new PurchaseHistoryListener() {
			private static final String TAG = "CheckPurchaseHistory";

			@Override
			public void queryPurchaseEnd(int code, String msg,
										 List<StorePurchaseData> storePurchaseDatas) {
				LogHelper.d(TAG, "queryPurchaseEnd code=" + code
						+ " msg=" + msg
						+ " storePurchaseDatas=" + StringUtils.toLogString(storePurchaseDatas));
				// The order matters: handlePreRegister removes the pre-register entry from the
				// same list before it goes to resupply, so the reward is not delivered as an
				// ordinary unconsumed purchase. Example: history [A, P], where P is the
				// pre-register id, leaves ResupplyPlugin with only [A].
				if (code == 1) {
					// 处理带有标识产品ID的内购记录（预注册）
					handlePreRegister(context, storePurchaseDatas);

					// 重要：未完成消耗的历史记录处理
					ResupplyPlugin.getInstance().addTasksAndDispatch(storePurchaseDatas, false);
				}
			}

			@Override
			public void consumeEnd(int code, String msg,
								   List<StorePurchaseData> consumeList,
								   Map<StorePurchaseData, PurchaseResult2> resultMap) {
				LogHelper.d(TAG, "consumeEnd code=" + code
						+ " msg=" + msg
						+ " consumeList=" + StringUtils.toLogString(consumeList));
				// 消耗成功
				if (code == 1) {
					// Consume status is updated only for a successful callback with a non-empty
					// list.
					if (consumeList != null && consumeList.size() > 0) {
						// 批量更新消耗状态
						ResupplyPlugin.getInstance().updateConsumeStatusBatch(consumeList);
					}
				}
			}
		};

		PurchaseInfo purchaseInfo = new PurchaseInfo();
		PurchaseManager.getInstance().queryPurchaseHistory(applicationContext, purchaseInfo,
				PlatformInfo.Platform.GOOGLEPLAY, purchaseHistoryListener,
				new PurchaseCallback<List<StorePurchaseData>>() {
					@Override
					public void onSuccess(List<StorePurchaseData> res) {
						LogHelper.d(TAG, "checkPurchaseHistory onSuccess res = " + (res == null ? "null" : res.toString()));
					}

					@Override
					public void onCancel() {
						LogHelper.w(TAG, "checkPurchaseHistory onCancel");
					}

					@Override
					public void onFailure(int code, String msg) {
						String errorMsg = "[ code = " + code + " ] " + msg;
						LogHelper.w(TAG, "checkPurchaseHistory onFailure msg = " + errorMsg);
					}

					@Override
					public void onError(int code, String msg, Map<String, Object> ext) {
						String errorMsg = "[ code = " + code + " ] " + msg;
						LogHelper.w(TAG, "checkPurchaseHistory onFailure msg = " + errorMsg);
					}
				});
	}

	@ApiMarker
	private void handlePreRegister(Context context, List<StorePurchaseData> storePurchaseDatas) {
		String preProductId = getPreRegisterProductId(context);
		if (StringUtils.isBlank(preProductId)) {
			LogHelper.i(TAG, "handlePreRegister preProductId is null!!!");
			return;
		}

		if (storePurchaseDatas == null || storePurchaseDatas.size() == 0) {
			LogHelper.i(TAG, "handlePreRegister success, but not found preRegisterId!!!");
			UserSession.getInstance().setPreRegisterReward(false);
		} else {
			// Removal waits until after the for-each loop, because removing inside it would throw
			// ConcurrentModificationException. If several entries match, only the last one is
			// removed.
			StorePurchaseData removeData = null;
			for (StorePurchaseData purchaseData : storePurchaseDatas) {
				if (preProductId.equals(purchaseData.getProductId())) {
					// 找到预注册奖励
					RiverDataMonitor.getInstance().trackEvent("custom_pre_register_reward",
							"from_pre_register", "");

					UserSession.getInstance().setPreRegisterData(purchaseData);
					UserSession.getInstance().setPreRegisterReward(true);

					// 等待将预注册奖励从列表中删除
					removeData = purchaseData;
				}
			}

			if (removeData != null) {
				storePurchaseDatas.remove(removeData);
			}
		}
	}

	@ApiMarker
	public void grantPreRegisterReward(Activity activity, String serverId, String roleId, String roleName, PurchaseFlow purchaseFlow) {
		final Context context = activity.getApplicationContext();
		if (!isPreRegisterValid(context)) {
			LogHelper.d(TAG, "getGooglePreRegisterRewardIfNeed invalid pre register!!");
			return;
		}

		if (!UserSession.getInstance().isFromPreRegister() && !UserSession.getInstance().isFromPreRegisterCache()) { // 登录后查询到的拥有的预注册id和缓存互相对比都为空
			LogHelper.d(TAG, "用户不是来自于预注册！");
			return;
		}

		String productId = getPreRegisterProductId(activity.getApplicationContext());
		LogHelper.i(TAG, "getGooglePreRegisterRewardIfNeed productId=" + productId);

		if (purchaseDao.hasPreRegisterReward(activity)) {
			LogHelper.i(TAG, "you had got the pre-register reward. id=" + productId);
			return;
		}

		final PurchaseInfo purchaseInfo = new PurchaseInfo(roleId, roleName, "1", serverId, productId,
				"", "", "1");

		PayloadValidator.prepareInfo(purchaseInfo);

		PlatformInfo.setGoogleConfig(GameConfigManager.getInstance().getSdkConfig().getStringData("GOOGLE_API_KEY"));

		PurchaseManager.getInstance().purchase(activity, PlatformInfo.Platform.GOOGLEPLAY,
				purchaseInfo, UserSession.getInstance().getRewardConfig(), purchaseFlow, this,
				new PurchaseCallback<Bundle>() {
					@Override
					public void onSuccess(Bundle data) {
						LogHelper.i(TAG, "getPreRegisterReward onSuccess");
						// 确认购买后，清除预注册奖励
						clearPreRegister(context);
					}

					@Override
					public void onCancel() {
						LogHelper.w(TAG, "getPreRegisterReward onCancel");
					}

					@Override
					public void onFailure(int code, String msg) {
						String errorMsg = "[ code = " + code + " ] " + msg;
						LogHelper.w(TAG, "getPreRegisterReward onFailure msg = " + errorMsg);
						// Code 20051 clears the stored pre-register state just as success does.
						// Any other code is only reported to the monitor and leaves the state in
						// place. onError routes here, so it is handled the same way.
						if (code == 20051) {
							clearPreRegister(context);
						} else {
							RiverDataMonitor.getInstance().trackPurchaseFailed(purchaseInfo, PlatformInfo.Platform.GOOGLEPLAY, code, msg);
						}
					}

					@Override
					public void onError(int code, String msg, Map<String, Object> ext) {
						onFailure(code, msg);
					}
				});
	}

	/**
	 * 获得预注册商品ID
	 */
	private String getPreRegisterProductId(Context context) {
		// The id comes from PayloadValidator, so the history check, the validity test and the
		// grant all read the same source.
		return PayloadValidator.loadPreRegisterId(context);
	}

	private boolean isPreRegisterValid(Context context) {
		// Exact, case-sensitive match on the publish config value; any other publisher disables
		// the reward.
		String publishPlar = GameConfigManager.getInstance().getPublishConfig().getStringData("RiverSDK.PublishPlatform");
		if (!"googlePlay".equals(publishPlar)) {
			return false;
		}

		String preRegisterId = getPreRegisterProductId(context);
		return StringUtils.isNotBlank(preRegisterId);
	}

	/**
	 * 清除缓存的预注册商品ID
	 */
	private void clearPreRegister(Context context) {
		// Clears both the persisted DAO record and the in-memory session data, so neither the
		// cache check nor the session check in grantPreRegisterReward passes afterwards.
		purchaseDao.clearPreRegisterReward(context);
		UserSession.getInstance().clearPreRegisterData();
	}

	/**
	 * Converts an order back into a PurchaseInfo; this is the reverse of createOrder.
	 */
	protected PurchaseInfo prepareInfo(OrderInfo order) {
		return PayloadValidator.toPurchaseInfo(order);
	}

	@Override
	public OrderInfo createOrder(String transactionId, PurchaseInfo purchaseInfo, PurchaseProductDetails purchaseProductDetails) {
		if (delegate != null)
			return delegate.buildPurchaseModel(transactionId, purchaseInfo, purchaseProductDetails);

		return PayloadValidator.buildPurchaseModel(transactionId, purchaseInfo, purchaseProductDetails);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// These lifecycle methods forward to the shared PurchaseManager singleton, so dispose
		// affects every business that uses it.
		PurchaseManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
	}

	public void releaseActivity(Activity activity) {
		PurchaseManager.getInstance().releaseActivity(activity);
	}

	public void dispose() {
		PurchaseManager.getInstance().dispose();
	}

	/**
	 * Adapts a store ResultCallback to a PurchaseCallback: the success code is dropped, onError
	 * passes a null extras map, and a null listener turns every call into a no-op. Being an inner
	 * class, it holds a reference to the enclosing business.
	 */
	public class ProductPurchaseCallback implements ResultCallback<StorePurchaseData> {
		private PurchaseCallback<PurchaseResult> listener;

		public ProductPurchaseCallback(PurchaseCallback<PurchaseResult> listener) {
			this.listener = listener;
		}

		@Override
		public void onSuccess(int code, StorePurchaseData result) {
			if (listener != null) {
				PurchaseResult purchaseResult = new PurchaseResult();
				purchaseResult.setProductId(result.getProductId());
				purchaseResult.setPurchaseData(result);
				listener.onSuccess(purchaseResult);
			}
		}

		@Override
		public void onFailure(int code, String msg) {
			if (listener != null) {
				listener.onFailure(code, msg);
			}
		}

		@Override
		public void onError(int code, String msg) {
			if (listener != null) {
				listener.onError(code, msg, null);
			}
		}
	}

	/**
	 * On success the returned string becomes the transaction id for createOrder, which goes
	 * through the delegate when one is set. Failure and error pass straight through, with null
	 * extras on error.
	 */
	public class PurchaseDetailsCallback implements ResultCallback<String> {
		private PurchaseInfo info;
		private PurchaseProductDetails details;
		private PurchaseCallback<OrderInfo> callback;

		public PurchaseDetailsCallback(PurchaseInfo purchaseInfo, PurchaseProductDetails details,
									   PurchaseCallback<OrderInfo> callback) {
			this.info = purchaseInfo;
			this.details = details;
			this.callback = callback;
		}

		@Override
		public void onSuccess(int code, String result) {
			if (callback != null) {
				callback.onSuccess(createOrder(result, info, details));
			}
		}

		@Override
		public void onFailure(int code, String msg) {
			if (callback != null) {
				callback.onFailure(code, msg);
			}
		}

		@Override
		public void onError(int code, String msg) {
			if (callback != null) {
				callback.onError(code, msg, null);
			}
		}
	}
}
