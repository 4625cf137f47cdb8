package com.lanrato.riversdk.core.purchase.action;

import android.content.Context;
import android.text.TextUtils;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;

import java.util.HashMap;
import java.util.Map;

/**
 * One step of an ActionChain. IN is what the previous step passed in, and OUT is the result a step
 * may store for the chain's end.
 */
public abstract class PurchaseAction<IN, OUT extends PurchaseResult2> {

	/**
	 * These are the status values passed to finished; cancel paths also use -1 as their code.
	 */
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_CANCEL = -1;
	public static final int STATUS_FAILURE = 0;
	public static final int STATUS_ERROR = 2;

	/**
	 * Defaults to true; only setActionCancelable changes it.
	 */
	public boolean cancelable = true;

	public final String name;
	private static final Map<String, Integer> ERROR_CODES = new HashMap<String, Integer>();

	/**
	 * 每个action名称对应的错误码
	 */
	static {
		// Keys are action names, and several steps share a code, e.g. both deliver actions map to
		// 20051. Names missing from the map fall back to 10000.
		ERROR_CODES.put("CheckPurchasesAction",
				20009);
		ERROR_CODES.put("CheckSpectificPurchaseAction",
				20009);
		ERROR_CODES.put("ConsumeAction",
				20040);
		ERROR_CODES.put("ReConsumeAction",
				20041);
		ERROR_CODES.put("ConsumeListAction",
				20041);
		ERROR_CODES.put("DeliverAction",
				20051);
		ERROR_CODES.put("DeliverAsyncAction",
				20051);
		ERROR_CODES.put("GetOrderIdAction",
				20021);
		ERROR_CODES.put("GetOrderIdAsyncAction",
				20021);
		ERROR_CODES.put(InAppPurchaseAction.ACTION_NAME,
				20030);
		ERROR_CODES.put(InitAction.ACTION_NAME,
				20000);
		ERROR_CODES.put(QueryAction.ACTION_NAME,
				20010);
		ERROR_CODES.put(QueryProductListAction.ACTION_NAME,
				20010);
		// Keyed by its own name, with the same 20009 as QueryPurchasesAction.
		ERROR_CODES.put(QueryPurchases2Action.ACTION_NAME,
				20009);
		ERROR_CODES.put("QueryPurchasesAction",
				20009);
		ERROR_CODES.put("SubsInitAction",
				20000);
		ERROR_CODES.put("SubsPurchaseAction",
				20031);
		ERROR_CODES.put("SubsQueryAction",
				20011);
	}

	private OUT purchaseResult;
	private IN params;

	/**
	 * 定义purchaseAction
	 * @param actionName 内部action名称
	 */
	public PurchaseAction(String actionName) {
		this.name = actionName;
	}

	/**
	 * 开始执行
	 * @param callback 关联各个action执行的链
	 * @param params 上一层action传递的跟当前action相关的参数
	 */
	public void start(ActionCallback callback, IN params) {
		// params are stored before run, so getParams returns them while run is still working and
		// after it ends.
		this.params = params;
		run(callback, params);
	}

	/**
	 * 需要执行的步骤
	 * @param callback 关联各个action执行的链
	 * @param params 上一层action传递的跟当前action相关的参数
	 */
	public abstract void run(ActionCallback callback, IN params);

	/**
	 * 获取参数
	 * @return
	 */
	public IN getParams() {
		return this.params;
	}

	public OUT getPurchaseResult(){
		return this.purchaseResult;
	}

	public void setPurchaseResult(OUT outPayload){
		this.purchaseResult = outPayload;
	}

	public void setActionCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}

	public boolean isCancelable(){
		return this.cancelable;
	}

	public static int getErrorCodeByStep(String nextStep) {
		// This is the code for an empty or unmapped step name. No null values are put in the map,
		// so the unboxing after containsKey cannot hit null.
		int errorCode = 10000;
		if (TextUtils.isEmpty(nextStep)) {
			return errorCode;
		}
		if (ERROR_CODES.containsKey(nextStep)) {
			return ERROR_CODES.get(nextStep);
		}
		return errorCode;
	}

	/**
	 * 网络异常通知
	 *
	 * @param context   上下文用于找到string.xml中的text
	 * @param chain 用于接着当前步骤继续验证还是结束流程
	 * @param actionName 当前action名称
	 * @param code      当前结果的外部错误码,返回给供应商
	 * @param errorMsg  错误信息，为空时使用默认的网络错误文案
	 * @param extras    额外信息
	 */
	public void netErrorCallback(final Context context, ActionChain chain, String actionName, int code,
			String errorMsg, Map<String, Object> extras) {
		String message = "";
		if (!TextUtils.isEmpty(errorMsg)) {
			message = errorMsg;
		} else {
			message = ResourceUtils.getString(context,
					"r1_network_error");
		}
		// 网络异常
		message = "[10001]" + message;
		chain.finished(actionName, PurchaseAction.STATUS_ERROR, code, message, extras);
	}

	/**
	 * 未知的错误信息通知
	 *
	 * @param chain 用于接着当前步骤继续验证还是结束流程
	 * @param actionName 当前action名称
	 * @param code
	 *            当前结果的外部错误码,返回给供应商
	 */
	public void unKnownErrorCallback(ActionChain chain, String actionName, int code, Map<String, Object> maps) {
		String message = "Error during purchase.";
		chain.finished(actionName, PurchaseAction.STATUS_FAILURE, code, message, maps);
	}

	/**
	 * 内部未知异常错误回调处理
	 *
	 * @param context
	 *            上下文也就是activity
	 * @param chain
	 *            用于接着当前步骤继续验证还是结束流程
	 * @param actionName 当前action名称
	 * @param code 当前结果的外部错误码
	 * @param exception
	 *            实际异常
	 */
	public void exceptionCallback(final Context context,
			ActionChain chain, String actionName, int code, Exception exception) {
		exceptionCallback(context, chain, actionName, code, exception, null);
	}

	/**
	 * 内部未知异常错误回调处理
	 * @param context 上下文用于找到string.xml中的text
	 * @param chain 用于接着当前步骤继续验证还是结束流程
	 * @param actionName 当前action名称
	 * @param code 当前结果的外部错误码,返回给供应商
	 * @param exception 实际异常
	 * @param maps 额外信息
	 */
	public void exceptionCallback(final Context context,
			ActionChain chain, String actionName, int code, Exception exception,
			Map<String, Object> maps) {
		LogHelper.exception(name, exception);
		String message = "Error during purchase.";
		// A null context keeps the English fallback text.
		if(context != null) {
			message = ResourceUtils.getString(context,"r1_gp_purchase_error");
		}
		// When the caller passes a map, EXT_MSG is written into that same map and overwrites any
		// existing EXT_MSG entry.
		Map<String, Object> paramsExt = maps;
		StringBuilder sb = new StringBuilder();
		sb.append(exception.toString());
		StackTraceElement[] list = exception.getStackTrace();
		// EXT_MSG is the exception's toString plus its top stack frame on a new line; an empty
		// stack trace leaves just toString.
		if (list.length >= 1) {
			sb.append(System.getProperty("line.separator"));
			sb.append(list[0].toString());
		}
		if (paramsExt == null) {
			paramsExt = new HashMap<String, Object>(4);
		}
		paramsExt.put("EXT_MSG", sb.toString());
		chain.finished(actionName, PurchaseAction.STATUS_ERROR, code, message, paramsExt);
	}

	/**
	 * action中的回调，用于通知下一个action进入要执行的步骤
	 */
	public interface ActionCallback {

		/**
		 * 带类型流转至下一个事件
		 * @param param 传递的参数
		 * @param callbackType 类型
		 */
		void proceed(Object param, int callbackType);

		/**
		 * 正常流转至下一个事件
		 * @param param 传递的参数
		 */
		void proceed(Object param);

		/**
		 * action执行结束，用于结束调用者ActionChain执行
		 * @param actionName 当前action名称
		 * @param status 结束类型 PurchaseAction#
		 * STATUS_FAILURE, PurchaseAction#STATUS_ERROR, PurchaseAction#
		 * STATUS_CANCEL, PurchaseAction#STATUS_SUCCESS
		 * @param code 当前结果的外部错误码,返回给供应商
		 * @param message 结果信息
		 * @param extras 结束的额外参数
		 */
		void finished(String actionName, int status, int code,
				String message, Map<String, Object> extras);

	}

}
