/*
 * Runs a list of purchase actions one after another and turns their outcome into a single call on
 * the purchase callback. Each chain instance stands at one position. proceed starts the action at
 * startIndex and gives it a new chain positioned one step later, so when that action reports back
 * through finished or proceed, startIndex - 1 names the action that just ran. Chains built this
 * way share the actions list, config and handler, and each carries a copy of indexFlow. finished
 * routes by status to handleCallback methods, which either advance through proceedNext or end the
 * run with a notify call.
 */
package com.lanrato.riversdk.core.purchase.action.chain;

import android.content.Context;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.PurchaseConfig;
import com.lanrato.riversdk.core.purchase.PurchaseFlow;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.action.PurchaseAction;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallbackWrapper;
import com.lanrato.riversdk.core.purchase.listener.PurchaseHistoryListener;
import com.lanrato.riversdk.core.purchase.listener.PurchaseListener;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Serves as the ActionCallback that each action receives. Subclasses change the routing by
 * overriding newChain, proceedNext and the handleCallback methods, and newChain must return the
 * subclass so that later callbacks still use those overrides.
 */
public class ActionChain implements PurchaseAction.ActionCallback {

    public static final String CHAIN_NAME = "ActionChain";

    /**
     * Generic message used when a failure has no action message to pass on, for example with code
     * 10000 below.
     */
    public static final String ERROR_MESSAGE = "Error during purchase.";

    public PurchaseHandler handler;
    public PurchaseConfig config;
    /**
     * tracker comes from config.getListener() and listener from config.getInterceptor(). listener
     * can be replaced through setListener, and actions such as the order-id request call its start
     * and end hooks when it is not null.
     */
    public PurchaseListener tracker;
    public PurchaseHistoryListener listener;
    public PurchaseFlow purchaseFlow;
    public PurchaseInfo purchaseInfo;

    /**
     * The same list object is handed to every chain that newChain builds, so insertAction,
     * prependActions and appendActions change the list that chains already in flight see.
     * Inserting before an index also shifts which action a chain's startIndex points at.
     */
    public List<PurchaseAction> actions;
    /**
     * Holds only the batch from the latest call. A second prependActions or appendActions replaces
     * this field, but both batches stay in actions.
     */
    public List<PurchaseAction> prefixActions = new ArrayList<>();
    public List<PurchaseAction> suffixActions = new ArrayList<>();

    /**
     * Held weakly so that a pending chain does not keep an Activity alive. get() may return null
     * once the context has been collected.
     */
    public WeakReference<Context> contextRef;
    /**
     * Index of the next action this chain will start. Inside an action's callback, startIndex - 1
     * is the action that reported.
     */
    public final int startIndex;
    /**
     * Indices of the actions started so far, each followed by a comma. For example, it is "0,1,2,"
     * after the first three actions.
     */
    public String indexFlow;

    /**
     * A PurchaseCallbackWrapper built around config.getCallback() and this chain. Every notify
     * method goes through it.
     */
    private PurchaseCallback callback;

    /**
     * Starts with an empty index trail, so parseIndexFromFlow returns -1 until an action has been
     * started.
     */
    public ActionChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config) {
        this.contextRef = new WeakReference<>(context);
        this.actions = actions;
        this.startIndex = index;
        this.handler = handler;
        this.config = config;

        this.purchaseInfo = config.getPurchaseInfo();
        this.purchaseFlow = config.getFlow();
        this.callback = createCallback(config);
        this.listener = config.getInterceptor();
        this.tracker = config.getListener();
        this.indexFlow = "";
    }

    /**
     * Used by newChain to carry the trail of started indices into the chain that the next action
     * receives.
     */
    public ActionChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config, String flow) {
        this.contextRef = new WeakReference<>(context);
        this.actions = actions;
        this.startIndex = index;
        this.handler = handler;
        this.config = config;

        this.purchaseInfo = config.getPurchaseInfo();
        this.purchaseFlow = config.getFlow();
        this.callback = createCallback(config);
        this.listener = config.getInterceptor();
        this.tracker = config.getListener();
        this.indexFlow = flow;
    }

    private PurchaseCallback createCallback(PurchaseConfig config) {
        return new PurchaseCallbackWrapper(this, config.getCallback());
    }

    @Override
    public void proceed(Object obj) {
        // Starts the action at this chain's own position. Calling it on the chain an action
        // received therefore moves on to the action after that one.
        proceed(obj, startIndex);
    }

    @Override
    public void proceed(Object params, int index) {
        LogHelper.d(CHAIN_NAME, "proceed index = " + index + " params=" + StringUtils.toJson(params));
        if (index < 0) {
            throw new RuntimeException("proceed error index = " + index);
        }
        // Past the end, the run is over and the last action's stored result decides between
        // success and failure. For example, with three actions the chain given to action 2 has
        // startIndex 3, so proceeding on it lands here and reads action 2's result.
        if (index >= actions.size()) {
            LogHelper.w(CHAIN_NAME, index+" out of bounds!!");
            int pre = index - 1;
            PurchaseResult2 lastResult = actions.get(pre).getPurchaseResult();
            LogHelper.d(CHAIN_NAME, "pre index="+pre +" purchaseResult="+StringUtils.toJson(lastResult));
            if (lastResult == null) {
                LogHelper.w(CHAIN_NAME, "pre purchaseResult is null!!callback failed!!");
                notifyFailure(10000, ERROR_MESSAGE);
                return;
            }
            if (lastResult.isSuccess()) {
                try {
                    notifySuccess(lastResult.getResult());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    notifyFailure(10000, ERROR_MESSAGE);
                }
            } else {
                LogHelper.w(CHAIN_NAME, "pre purchaseResult is failed!!code="+lastResult.getCode() +" msg:"+lastResult.getMsg());
                notifyFailure(lastResult.getCode(), lastResult.getMsg());
            }
        } else {
            PurchaseAction action = actions.get(index);
            LogHelper.d(CHAIN_NAME, "proceed index = " + index + " currentAction is " + action.name);
            // While config.isSkipInit() is true, a cancelable action is not started. The run ends
            // with onCancel and no later action runs.
            if (isCancelled() && action.isCancelable()) {
                LogHelper.d(CHAIN_NAME, "user cancel! currentAction is " + action.name);
                notifyCancel();
            } else {
                // The index is recorded before the action starts, and the resulting string is
                // handed to the new chain. Later appends made by that chain build new strings and
                // leave this chain's trail alone.
                indexFlow = indexFlow + index + ",";
                // The action receives a new chain positioned at index + 1 and calls back on that
                // chain, not on this instance.
                action.start(newChain(contextRef.get(), actions, index + 1, handler, config, indexFlow), params);
            }
        }
    }

    /**
     * Subclasses override this to keep their own type for the next step. The context argument is
     * not used: the new chain wraps whatever this chain's weak reference still holds, which may be
     * null.
     */
    protected ActionChain newChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config, String indexFlow) {
        return new ActionChain(contextRef.get(), actions, index, handler, config, indexFlow);
    }

    @ApiMarker
    @Override
    public void finished(String step, int statusCode, int errorCode, String errorMsg, Map<String, Object> ext) {
        LogHelper.d(CHAIN_NAME, "finished step=" + step + " statusCode=" + statusCode + " errorCode=" + errorCode + " errorMsg=" + errorMsg + " ext=" + ext);
        // -1 cancel, 1 success, 2 error, any other status is a failure
        switch (statusCode) {
            case PurchaseAction.STATUS_CANCEL:
                handleCallbackCancel(step, errorCode, errorMsg, ext);
                break;
            case PurchaseAction.STATUS_SUCCESS:
                handleCallbackSuccess(step, errorCode, errorMsg, ext);
                break;
            case PurchaseAction.STATUS_ERROR:
                handleCallbackError(step, errorCode, errorMsg, ext);
                break;
            default:
                handleCallbackFailed(step, errorCode, errorMsg, ext);
                break;
        }
    }

    /*
    <*** 事件回调 start ***>
     */
    @ApiMarker
    protected void handleCallbackCancel(String step, int errorCode, String errorMsg, Map<String, Object> ext) {
        LogHelper.d(CHAIN_NAME, "handleCallbackCancel step=" + step + " errorCode=" + errorCode + " errorMsg=" + errorMsg + " ext=" + ext);
        // A cancel that carries ext data is reported as an error together with that data. Without
        // ext it becomes onCancel.
        if (ext != null) {
            notifyError(errorCode, errorMsg, ext);
        } else {
            notifyCancel();
        }
    }

    @ApiMarker
    protected void handleCallbackFailed(String step, int errorCode, String errorMsg, Map<String, Object> ext) {
        LogHelper.d(CHAIN_NAME, "handleCallbackFailed step=" + step + " errorCode=" + errorCode + " errorMsg=" + errorMsg + " ext=" + ext);
        // Any other status follows the same split: with ext it becomes onError carrying that data,
        // and without ext it becomes onFailure with the given code and message.
        if (ext != null) {
            notifyError(errorCode, errorMsg, ext);
        } else {
            notifyFailure(errorCode, errorMsg);
        }
    }

    @ApiMarker
    protected void handleCallbackSuccess(String step, int statusCode, String errorMsg, Map<String, Object> ext) {
        LogHelper.d(CHAIN_NAME, "handleCallbackSuccess step=" + step + " errorCode=" + statusCode + " errorMsg=" + errorMsg + " ext=" + ext);
        // Guards against a missing list or a position past the end. The action that just finished
        // sits at startIndex - 1.
        if (actions == null || startIndex < 0 || startIndex > actions.size()) {
            notifyFailure(10000, ERROR_MESSAGE);
            return;
        }
        int lastIndex = startIndex - 1;
        PurchaseAction action = actions.get(lastIndex);
        // The code used for a missing or unreadable result comes from the step name, not from the
        // code passed in.
        int errorCode = PurchaseAction.getErrorCodeByStep(step);
        PurchaseResult2 purchaseResult = action.getPurchaseResult();
        LogHelper.d(CHAIN_NAME, "curr purchaseResult="+StringUtils.toJson(purchaseResult));
        // The action's own stored result decides whether the run continues, not the status
        // argument. A stored failure ends the run with that result's code and message.
        if (purchaseResult == null) {
            notifyFailure(errorCode, ERROR_MESSAGE);
        } else {
            try {
                if (purchaseResult.isSuccess()) {
                    proceedNext(step, purchaseResult, action.getParams());
                } else {
                    notifyFailure(purchaseResult.getCode(), purchaseResult.getMsg());
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
                notifyFailure(errorCode, ERROR_MESSAGE);
            }
        }
    }

    /**
     * Default way of moving on: starts the action at startIndex with the finished action's params.
     * Subclasses catch specific steps here to jump ahead, store data or end the run.
     */
    protected void proceedNext(String step, PurchaseResult2 result, Object params) {
        proceed(params);
    }

    @ApiMarker
    protected void handleCallbackError(String step, int errorCode, String errorMsg, Map<String, Object> ext) {
        LogHelper.d(CHAIN_NAME, "handleCallbackError step=" + step + " errorCode=" + errorCode + " errorMsg=" + errorMsg + " ext=" + ext);
        // In this class an error always ends the run, and ext is passed through even when it is
        // null.
        notifyError(errorCode, errorMsg, ext);
    }

    /*
    <*** 事件回调 end ***>
     */

    public boolean isCancelled() {
        // Read only in proceed, before a cancelable action starts, so a cancel takes effect at the
        // next cancelable action rather than at once.
        return config != null && config.isSkipInit();
    }

    /**
     * 插入一个新的Action在指定index位置
     */
    public boolean insertAction(int index, PurchaseAction action) {
        if (action == null) {
            return false;
        }
        // index may equal actions.size(), which appends. A null action or an index outside 0..size
        // leaves the list unchanged and returns false.
        if (index < 0 || index > actions.size()) {
            return false;
        }
        actions.add(index, action);
        return true;
    }

    public int indexOfAction(String name) {
        if (StringUtils.isEmpty(name)) {
            return -1;
        }
        // Linear search that returns the first action with that name. It returns -1 for an empty
        // name or when nothing matches.
        for (int i=0; i<actions.size(); i++) {
            if (name.equals(actions.get(i).name)) {
                return i;
            }
        }
        return -1;
    }

    public void prependActions(PurchaseAction... actions) {
        if (actions != null && actions.length > 0) {
            // Arrays.asList wraps the varargs array. The new actions go to the front, which raises
            // every existing index by the number added.
            this.prefixActions = Arrays.asList(actions);
            this.actions.addAll(0, this.prefixActions);
        }
    }

    public void appendActions(PurchaseAction... actions) {
        if (actions != null && actions.length > 0) {
            this.suffixActions = Arrays.asList(actions);
            // Added after all existing actions, so they run after the last original action and
            // before the past-the-end result check.
            this.actions.addAll(this.suffixActions);
        }
    }

    public void setListener(PurchaseHistoryListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the index recorded in indexFlow just before the given index,
     * or the last recorded index if the given one is not in indexFlow.
     */
    protected int parseIndexFromFlow(int index) {
        // For example, with indexFlow "0,1,2,5,", index 5 gives 2, and index 7 is absent and gives
        // 5, the last one. The first recorded index has none before it and gives -1.
        if (StringUtils.isEmpty(indexFlow)) {
            return -1;
        }
        // split drops the trailing empty entry, so "0,1,2," becomes [0, 1, 2]. Matching is by
        // string, so a repeated index matches its first occurrence.
        List<String> flow = Arrays.asList(indexFlow.split(","));
        int pos = flow.indexOf(String.valueOf(index));
        if (pos == -1) {
            return Integer.parseInt(flow.get(flow.size() - 1));
        } else {
            return pos == 0 ? -1 : Integer.parseInt(flow.get(pos - 1));
        }
    }

    /*
    <*** 事件回调 ***>
     */

    public void notifySuccess(Object result) {
        // Each notify method forwards to the wrapped callback. Subclasses override these methods
        // to record that the run has ended.
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public void notifyError(int code, String msg, Map<String, Object> data) {
        if (callback != null) {
            callback.onError(code, msg, data);
        }
    }

    public void notifyFailure(int code, String errorMsg) {
        if (callback != null) {
            callback.onFailure(code, errorMsg);
        }
    }

    public void notifyCancel() {
        if (callback != null) {
            callback.onCancel();
        }
    }
}
