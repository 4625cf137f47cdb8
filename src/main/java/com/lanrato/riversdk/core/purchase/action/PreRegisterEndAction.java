/*
 * Takes the store's purchase record for a pre-registered product and stamps it with a generated
 * developerPayload. It then saves a matching OrderInfo through ResupplyPlugin and passes the same
 * data object on with proceed. A null input ends the chain instead.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.business.PayloadValidator;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;

/**
 * 预注册结束处理：为预注册商品生成developerPayload并保存订单
 * 
 */
public class PreRegisterEndAction extends PurchaseAction {

	public static final String ACTION_NAME = "PreRegisterEndAction";

	public PreRegisterEndAction(String actionName) {
		super(actionName);
	}

	@Override
	public void run(ActionCallback callback, Object params) {
		handlePreRegisterEnd(callback, (StorePurchaseData) params);
	}

	/**
	 * 处理预注册商品
	 *
	 * @param callback 与其他action关联
	 * @param sdkPurchase 原生商店返回的商品数据
	 */
	public void handlePreRegisterEnd(ActionCallback callback, StorePurchaseData sdkPurchase) {
		ActionChain chain = (ActionChain) callback;

		// 无效数据，需要立即失败
		if (sdkPurchase == null) {
			LogHelper.e(ACTION_NAME, "the purchases is invalid!");

			// 网络异常回调，结束Chain
			netErrorCallback(chain.contextRef.get().getApplicationContext(), chain, ACTION_NAME,
					20050, "", null);
			return;
		}

		LogHelper.w(ACTION_NAME, "storePurchaseDatas = " + StringUtils.objectToString(sdkPurchase));

		// 生成预注册的developerPayload
		String developerPayload = "PRE_REGISTER" + "_" + System.currentTimeMillis();
		sdkPurchase.setDeveloperPayload(developerPayload);
		// 保存订单
		ResupplyPlugin.getInstance().saveOrderInfo(createPreRegisterOrder(developerPayload, chain.purchaseInfo));

		// The order is saved before proceed, so it already exists when the next action runs.
		chain.proceed(sdkPurchase);

	}

	private OrderInfo createPreRegisterOrder(String developerPayload, PurchaseInfo purchaseInfo) {
		// 将当前订单情况组织成订单
		return PayloadValidator.createOrderInfo(developerPayload,
				purchaseInfo, null);
	}

}
