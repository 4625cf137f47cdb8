/*
 * Runs the platform initialization step of an ActionChain. It passes the PlatformConfig from
 * params to the chain's handler and maps the handler's callback onto listener initStart and
 * initEnd calls. Only success moves the chain forward, through proceed with the handler's Integer
 * value. Failure, error, cancel, a null config and a thrown exception all end the chain through
 * finished. Every listener call carries chain.purchaseInfo rather than the config.
 */
package com.lanrato.riversdk.core.purchase.action;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;

import java.util.Map;

/**
 * 平台插件内部初始化
 * 
 */
public class InitAction extends PurchaseAction {

	public static final String ACTION_NAME = "InitAction";

	public InitAction(String actionName) {
		super(actionName);
	}

	@Override
	public void run(ActionCallback callback, Object params) {
		initialize(callback, (PlatformInfo.PlatformConfig) params);
	}

	public void initialize(ActionCallback callback, final PlatformInfo.PlatformConfig configParam) {
		LogHelper.i(ACTION_NAME, "init config:" + StringUtils.objectToString(configParam));
		final ActionChain chain = (ActionChain) callback;

		if (chain.listener != null){
			chain.listener.initStart(chain.purchaseInfo);
		}

		// A null config ends the chain as STATUS_FAILURE with code 20000, the code PurchaseAction
		// assigns to this action's name.
		if (configParam == null) {
			String callbackMessage = "can't not start purchase! the params is null!";
			LogHelper.w(ACTION_NAME, callbackMessage);
			if (chain.listener != null){
				chain.listener.initEnd(20000, callbackMessage, chain.purchaseInfo);
			}
			// 参数为空，结束流程
			chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, 20000, callbackMessage,
					null);
			return;
		}

		try {
			chain.handler.initialize(chain.contextRef.get(), configParam,
					new PurchaseCallback<Integer>() {

						@Override
						public void onSuccess(Integer value) {
							// On success the chain is not finished; the Integer from the handler
							// becomes the params of the next action.
							LogHelper.i(ACTION_NAME, "init onSuccess!!");
							if (chain.listener != null){
								chain.listener.initEnd(1,
										"SUCCESS",
										chain.purchaseInfo);
							}
							// 在这里就不回调给供应商
							chain.proceed(value);
						}

						@Override
						public void onFailure(int statusCode, String errorMsg) {
							LogHelper.w(ACTION_NAME, "init onFailure statusCode = "
									+ statusCode + " errorMsg = " + errorMsg);
							if (chain.listener != null){
								// The listener gets 20000 on every non-success path, while
								// finished receives the handler's statusCode.
								chain.listener.initEnd(20000, errorMsg, chain.purchaseInfo);
							}
							chain.finished(ACTION_NAME, PurchaseAction.STATUS_FAILURE, statusCode, errorMsg, null);
						}

						@Override
						public void onError(int statusCode, String errorMsg, Map<String, Object> extras) {
							LogHelper.w(ACTION_NAME, "init onError statusCode = "
									+ statusCode + " errorMsg = " + errorMsg);
							if (chain.listener != null){
								chain.listener.initEnd(20000, errorMsg, chain.purchaseInfo);
							}
							// Unlike onFailure and onCancel, onError forwards the handler's extras
							// map to finished.
							chain.finished(ACTION_NAME, PurchaseAction.STATUS_ERROR, statusCode, errorMsg, extras);
						}

						@Override
						public void onCancel() {
							LogHelper.w(ACTION_NAME, "init onCancel");
							if (chain.listener != null){
								chain.listener.initEnd(20000,
										"CANCEL", chain.purchaseInfo);
							}
							chain.finished(ACTION_NAME, PurchaseAction.STATUS_CANCEL, -1,
									"CANCEL",
									null);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			if (chain.listener != null){
				chain.listener.initEnd(20000, e.toString(), chain.purchaseInfo);
			}
			// The five-argument exceptionCallback passes null extras, so a fresh map is created to
			// hold EXT_MSG.
			exceptionCallback(chain.contextRef.get(), chain, ACTION_NAME,
					20000, e);
		}
	}

}
