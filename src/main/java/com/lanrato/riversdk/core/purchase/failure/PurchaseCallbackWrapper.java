/*
 * Wraps a purchase callback so that failures are renumbered according to the chain action that was
 * running when they occurred. On failure, cancel or error, the code is mapped first, then
 * releaseSession marks the shared PurchaseConfig finished, and only then is the wrapped callback
 * told. Success skips the mapping but still marks the session finished. The chain's startIndex and
 * action list are read at call time, so the result depends on how far the chain has advanced.
 */
package com.lanrato.riversdk.core.purchase.failure;

import android.text.TextUtils;

import com.lanrato.riversdk.common.utils.ReflectionUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.PurchaseConfig;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 包装购买回调，按失败时所在的Action映射失败码
 */
public class PurchaseCallbackWrapper implements PurchaseCallback {


    /**
     * May be null when built with the two-argument constructor; every use is null-checked.
     */
    protected PurchaseConfig session;


    protected PurchaseCallback callback;


    /**
     * Read only by mapFailureCode to find the current action; null disables mapping.
     */
    protected ActionChain chain;


    public PurchaseCallbackWrapper(PurchaseConfig session, ActionChain chain, PurchaseCallback callback) {
        this.session = session;
        this.chain = chain;
        this.callback = callback;
    }

    public PurchaseCallbackWrapper(ActionChain chain, PurchaseCallback callback) {
        this.chain = chain;
        this.callback = callback;
    }


    @Override
    public void onFailure(int code, String msg) {
        // The limited flag is true only when the message text contains "10001"; it changes the
        // result only for order-id and deliver actions.
        code = mapFailureCode(code, msg != null && msg.contains(String.valueOf(10001)));
        releaseSession(code, msg, null);

        if (callback != null) {
            callback.onFailure(code, msg);
        }
    }

    @Override
    public void onCancel() {
        // Cancel is mapped like a failure with status -1, so a cancel during QueryAction yields
        // 20010.
        int code = mapFailureCode(-1, false);


        releaseSession(code, "取消", null);

        if (callback != null) {
            // The caller receives onError with status -1, and the mapped code travels in the
            // "EXT_MSG" entry instead of the status.
            Map<String,Object> extMap = new HashMap<>();
            extMap.put("EXT_MSG",code);
            callback.onError(-1, "Recharge canceled",extMap);
        }
    }

    @Override
    public void onSuccess(Object result) {

        if (session != null) {
            session.markFinished();
        }

        if (callback != null)
            callback.onSuccess(result);
    }

    /**
     * @param statusCode 原始状态码
     * @param msg        失败原因
     * @param ext        附加信息
     */
    @Override
    public void onError(int statusCode, String msg, Map ext) {
        int code = mapFailureCode(statusCode, msg != null && msg.contains(String.valueOf(10001)));
        releaseSession(code, msg, ext);
        if (callback != null) {
            callback.onError(code, msg, ext);
        }

    }


    /**
     * Map the failure code by the action in which the failure happened
     *
     * @param statusCode Real statusCode
     * @param limited    Limited purchased
     * @return Map code
     */
    private int mapFailureCode(int statusCode, boolean limited) {

        // Mapping applies only when startIndex lies in 1..size, because the action consulted is
        // actions[startIndex - 1]; an index of 0 or past the end keeps the raw code.
        if (chain != null && chain.startIndex > 0 && chain.startIndex <= chain.actions.size()) {

            // Codes already inside 20000..20060 pass unchanged, so a code that was mapped once
            // keeps its value if it is reported again.
            if (20000 <= statusCode && statusCode <= 20060)
                return statusCode;


            // Example: startIndex 3 with actions[2] named "DeliverAction" and a message containing
            // "10001" gives 20050, otherwise 20051. Unlisted action names keep the raw code.
            switch (chain.actions.get(chain.startIndex - 1).name) {
                case "InitAction":
                case "SubsInitAction":
                    return 20000;
                case "QueryAction":
                case "SubsQueryAction":
                    return 20010;
                case "GetOrderIdAction":
                case "GetOrderIdAsyncAction":
                    return limited ? 20020 : 20021;
                case "InAppPurchaseAction":
                case "SubsPurchaseAction":
                    return 20030;
                case "ConsumeAction":
                case "ConsumeListAction":
                    return 20040;
                case "ReConsumeAction":
                    return 20041;
                case "DeliverAction":
                case "DeliverAsyncAction":
                    return limited ? 20050 : 20051;
                default:
                    return statusCode;
            }

        } else {
            return statusCode;
        }
    }

    /**
     * Subclasses may override this hook; code, msg and ext are ignored here.
     */
    protected void releaseSession(int code, String msg, Map ext) {
        if (session != null) {
            session.markFinished();
        }
    }


    /**
     * Appends the map's "ext_msg" value after a dash, e.g. "fail" with ext_msg "timeout" becomes
     * "fail-timeout"; empty or identical values leave msg as is.
     */
    @Deprecated
    private String appendExtMsg(String msg, Map ext) {
        if (ext != null && ext.containsKey("ext_msg")) {
            Object extObj = ext.get("ext_msg");
            String extMsgVal = extObj == null ? "" : extObj.toString();
            if (!TextUtils.isEmpty(extMsgVal) && !extMsgVal.equals(msg)) {
                msg = msg + "-" + extMsgVal;
            }
        }
        return msg;
    }

    /**
     * Looks up the monitor class and its getInstance and trackPurchaseFailed methods by name. Each
     * lookup or invocation failure is printed and swallowed, so a missing monitor does not
     * interrupt the purchase flow.
     */
    @Deprecated
    private final void reportPurchaseFailed(PurchaseInfo pi, PlatformInfo.Platform platform, int error, String reason) {
        try {
            // looked up by reflection
            Class<?> monitorCls = Class.forName("com.lanrato.riversdk.core.monitor.RiverDataMonitor");

            try {
                Method getInstance = monitorCls.getDeclaredMethod("getInstance");
                ReflectionUtils.makeAccessible(getInstance);
                try {
                    Object monitor = getInstance.invoke(null);

                    Method trackPurchaseFailed = monitorCls.getDeclaredMethod("trackPurchaseFailed",
                            PurchaseInfo.class, PlatformInfo.Platform.class, int.class, String.class);
                    ReflectionUtils.makeAccessible(trackPurchaseFailed);
                    trackPurchaseFailed.invoke(monitor, pi, platform, error, reason);

                } catch (IllegalAccessException iae) {
                    iae.printStackTrace();
                } catch (InvocationTargetException ite) {
                    ite.printStackTrace();
                }
            } catch (NoSuchMethodException nsme) {
                nsme.printStackTrace();
            }
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
    }
}
