/*
 * Adds a shortcut to QueryPurchasesAction. When StorePurchaseData was supplied at construction,
 * run passes it to the next action with proceed and skips the inherited query. Without it, run
 * delegates to the parent's run with the same arguments.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

/**
 * 已有购买数据时直接进入下一步，否则按QueryPurchasesAction查询
 */
public class QueryPurchases2Action extends QueryPurchasesAction {

	public static final String ACTION_NAME = "QueryPurchases2Action";

	/**
	 * May be null; null selects the inherited path in run.
	 */
	private StorePurchaseData purchaseData;

	public QueryPurchases2Action(String actionName, StorePurchaseData data) {
		super(actionName);
		this.purchaseData = data;
	}

	@Override
	public void run(ActionCallback callback, final Object object) {
		LogHelper.i(ACTION_NAME,
				"queryInventory2 params:" + StringUtils.objectToString(object));
		final ActionChain chain = (ActionChain) callback;

		if (purchaseData != null) {
			chain.proceed(purchaseData);
		}else{
			super.run(callback, object);
		}
	}

}
