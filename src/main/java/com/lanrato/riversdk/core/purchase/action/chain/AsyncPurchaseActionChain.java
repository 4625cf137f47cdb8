/*
 * Purchase chain that fetches the server order ID in the background while the store purchase goes
 * ahead. The pending OrderInfo for a PurchaseInfo lives in pendingServerOrders: the in-app
 * purchase step creates it when missing, the order-id result fills in its ID, and the delivery
 * step receives it before starting. After delivery, control jumps to ConsumeAction, and the final
 * outcome comes from the action recorded before it in indexFlow. A static aborted flag is cleared
 * when a run starts at index 0 and set by every notify, so a late order-id result is ignored.
 */
package com.lanrato.riversdk.core.purchase.action.chain;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.purchase.PurchaseConfig;
import com.lanrato.riversdk.core.purchase.PurchaseHandler;
import com.lanrato.riversdk.core.purchase.action.ConsumeAction;
import com.lanrato.riversdk.core.purchase.action.PurchaseAction;
import com.lanrato.riversdk.core.purchase.action2.DeliverAsyncAction;
import com.lanrato.riversdk.core.purchase.action2.GetOrderIdAsyncAction;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.PurchaseResult2;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;
import java.util.Map;

public class AsyncPurchaseActionChain extends PurchaseActionChain {

    private static final String TAG = "AsyncPurchaseActionChain";

    // 系统回调ActionChain是不同的实例，所以利用static进行数据共享隔离
    private static boolean aborted = false;

    public AsyncPurchaseActionChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config) {
        super(context, actions, index, handler, config);
    }

    public AsyncPurchaseActionChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config, String flow) {
        super(context, actions, index, handler, config, flow);
    }

    @Override
    protected ActionChain newChain(Context context, List<PurchaseAction> actions, int index, PurchaseHandler handler, PurchaseConfig config, String indexFlow) {
        // Keeps each follow-on chain an AsyncPurchaseActionChain, so these overrides also handle
        // the next callback.
        return new AsyncPurchaseActionChain(contextRef.get(), actions, index, handler, config, indexFlow);
    }

    private OrderInfo findOrder(PurchaseInfo info) {
        // Keyed by the PurchaseInfo, so repeated lookups within one purchase find the same
        // OrderInfo object.
        return pendingServerOrders.get(info);
    }

    @Override
    public void proceed(Object params, int index) {
        if (index == 0) {
            LogHelper.d(TAG, "proceed purchase start!!");
            aborted = false;
        }
        // Indices outside the list go to the base class, which either ends the run from the last
        // action's result or rejects a negative index.
        if (index >= 0 && index < actions.size()) {
            PurchaseAction action = actions.get(index);
            switch(action.name) {
                case "ConsumeAction":
                    handleConsumeStart((ConsumeAction)action, params, index);
                    break;
                case "InAppPurchaseAction":
                    // The purchase action receives the pending OrderInfo instead of the incoming
                    // params. The incoming params are only read as product details.
                    handleInAppPurchase(params, index);
                    break;
                case DeliverAsyncAction.ACTION_NAME:
                    DeliverAsyncAction deliveryAction = (DeliverAsyncAction)action;
                    // Delivery is given whatever pending order is stored at this moment. Its ID
                    // may still be the empty one from handleInAppPurchase if the order-id result
                    // has not arrived.
                    deliveryAction.setOrderInfo(findOrder(purchaseInfo));
                    // falls through to the default handling
                default:
                    super.proceed(params, index);
                    break;
            }
        } else {
            super.proceed(params, index);
        }
    }

    private void handleConsumeStart(ConsumeAction action, Object nextParams, int nextIndex) {
        LogHelper.d(TAG, "handleConsumeStart indexFlow="+indexFlow);
        // The consume index is not in indexFlow yet, so this returns the last index started, which
        // is the step that jumped here. For example, indexFlow "0,1,2,3," with consume at 5 reads
        // action 3. An empty trail falls back to nextIndex - 1.
        int resultIndex = parseIndexFromFlow(nextIndex);
        if (resultIndex == -1) {
            resultIndex = nextIndex - 1;
        }
        PurchaseAction preAction = actions.get(resultIndex);
        PurchaseResult2 purchaseResult = preAction.getPurchaseResult();
        if (preAction.getPurchaseResult() == null) {
            notifyFailure(20040, ERROR_MESSAGE);
        } else {
            // Consume runs after a success or a plain STATUS_FAILURE result. Any other result
            // status ends the run with an error that carries no ext.
            if (purchaseResult.isSuccess() || purchaseResult.getStatus() == PurchaseAction.STATUS_FAILURE) {
                super.proceed(nextParams, nextIndex);
            } else {
                notifyError(purchaseResult.getCode(), purchaseResult.getMsg(), null);
            }
        }
    }

    private void handleInAppPurchase(Object nextParams, int nextIndex) {
        OrderInfo orderInfo = findOrder(purchaseInfo);
        PurchaseProductDetails productDetails = nextParams instanceof PurchaseProductDetails ? (PurchaseProductDetails) nextParams : null;
        if (orderInfo == null) {
            // Creates a local order with an empty ID and stores it, so the later order-id result
            // updates this same object.
            orderInfo = purchaseFlow.createOrder("", purchaseInfo, productDetails);
            pendingServerOrders.put(purchaseInfo, orderInfo);
        }
        // Product details from params are used only when the order has none or they are not valid.
        // Valid details stored earlier are kept.
        if (orderInfo.getProductDetails() == null || !orderInfo.getProductDetails().isVaild()) {
            orderInfo.setProductDetails(productDetails);
        }
        super.proceed(orderInfo, nextIndex);
    }

    @Override
    protected void proceedNext(String step, PurchaseResult2 result, Object nextParams) {
        switch (step) {
            case GetOrderIdAsyncAction.ACTION_NAME:
                // The order-id action already moved the chain on in its run, so this step only
                // stores the result and does not advance.
                handleGetOrderId(result);
                break;
            case DeliverAsyncAction.ACTION_NAME:
                try {
                    // Skips any actions between delivery and consume by jumping to the first
                    // action named ConsumeAction.
                    int nextIndex = indexOfAction("ConsumeAction");
                    proceed(nextParams, nextIndex);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    notifySuccess(result.getResult());
                }
                break;
            case "ConsumeAction":
                // After consume, the run's result comes from the action before it, not from the
                // consume result.
                handleDeliverResult(result);
                break;
            default:
                super.proceedNext(step, result, nextParams);
                break;
        }
    }

    private void handleGetOrderId(PurchaseResult2 result) {
        // A result that arrives after the run has ended is dropped, so it cannot change the order
        // of a finished purchase.
        if (aborted) {
            LogHelper.d(TAG, "handleGetOrderIdSucc purchase was abort!!");
            return;
        }
        if (result == null || !(result.getResult() instanceof OrderInfo)) {
            return;
        }
        OrderInfo newOrder = (OrderInfo) result.getResult();
        OrderInfo pendingOrder = findOrder(purchaseInfo);
        if (pendingOrder == null) {
            pendingServerOrders.put(purchaseInfo, newOrder);
        } else {
            // An existing pending order keeps its object and product details. Only a non-empty new
            // order ID replaces its ID.
            if (StringUtils.isNotEmpty(newOrder.getOrderId())) {
                pendingOrder.setOrderId(newOrder.getOrderId());
            }
        }
    }

    private void handleDeliverResult(PurchaseResult2 result) {
        int last = startIndex - 1;
        // last is the consume action, and its predecessor in indexFlow is the step that jumped to
        // it. For example, indexFlow "0,1,2,3,5," with consume at 5 gives preIndex 3.
        int preIndex = parseIndexFromFlow(last);
        if (preIndex == -1) {
            preIndex = last - 1;
        }
        StorePurchaseData storeData = (StorePurchaseData) actions.get(last).getParams();
        PurchaseAction preAction = actions.get(preIndex);
        // When the predecessor has a stored result, it replaces the consume result, so the caller
        // receives that step's outcome.
        if (preAction.getPurchaseResult() != null) {
            result = preAction.getPurchaseResult();
        }
        if (result == null) {
            notifyError(20040, ERROR_MESSAGE, null);
            return;
        }
        if (!result.isSuccess()) {
            notifyError(result.getCode(), result.getMsg(), null);
            return;
        }
        try {
            Object data = result.getResult();
            notifySuccess(data);
        } catch (ClassCastException e) {
            e.printStackTrace();
            notifyError(20040, ERROR_MESSAGE, null);
        }
    }

    @Override
    protected void handleCallbackError(String step, int statusCode, String errorMsg, Map<String, Object> ext) {
        switch (step) {
            case DeliverAsyncAction.ACTION_NAME:
                // A delivery error does not end the run. The chain continues with the action right
                // after delivery and passes it delivery's params.
                int pre = startIndex - 1;
                try {
                    Object params = actions.get(pre).getParams();
                    LogHelper.d(TAG, "handleCallbackError continue next step. params:" + StringUtils.toJson(params));
                    proceed(params);
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    super.handleCallbackError(step, statusCode, errorMsg, ext);
                }
                break;
            case "ConsumeAction":
                handleConsumeError(statusCode, errorMsg, ext);
                break;
            default:
                super.handleCallbackError(step, statusCode, errorMsg, ext);
                break;
        }
    }

    @Override
    protected void handleCallbackFailed(String step, int statusCode, String errorMsg, Map<String, Object> ext) {
        switch (step) {
            case "ConsumeAction":
                handleConsumeError(statusCode, errorMsg, ext);
                break;
            case DeliverAsyncAction.ACTION_NAME:
                int pre = startIndex - 1;
                // A delivery failure still jumps to consume and carries delivery's params. The
                // cast expects the action at startIndex - 1 to be the delivery action.
                DeliverAsyncAction action = (DeliverAsyncAction) actions.get(pre);
                try {
                    proceed(action.getParams(), indexOfAction("ConsumeAction"));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    notifyFailure(action.getPurchaseResult().getCode(), action.getPurchaseResult().getMsg());
                }
                break;
            default:
                super.handleCallbackFailed(step, statusCode, errorMsg, ext);
                break;
        }
    }

    /**
     * A consume error or failure is settled by the action before consume. Its success still ends
     * the run in success, and its failure gives an error with its code. A missing result falls
     * back to the consume code, message and ext.
     */
    private void handleConsumeError(int statusCode, String errorMsg, Map<String, Object> ext) {
        int last = startIndex - 1;
        int preIndex = parseIndexFromFlow(last);
        if (preIndex == -1) {
            preIndex = last - 1;
        }
        PurchaseAction action = actions.get(preIndex);
        PurchaseResult2 purchaseResult = action.getPurchaseResult();
        if (purchaseResult == null) {
            notifyError(statusCode, errorMsg, ext);
        } else {
            if (purchaseResult.isSuccess()) {
                try {
                    notifySuccess(purchaseResult.getResult());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    notifyError(statusCode, errorMsg, ext);
                }
            } else {
                notifyError(purchaseResult.getCode(), purchaseResult.getMsg(), null);
            }
        }
    }

    // 保护机制，避免重复回调
    @Override
    public void notifyCancel() {
        // Every terminal notification marks the run as ended so that a late order-id result is
        // dropped. Because the flag is static, this affects every chain until the next run starts
        // at index 0.
        aborted = true;
        super.notifyCancel();
    }

    @Override
    public void notifyError(int code, String msg, Map<String, Object> data) {
        aborted = true;
        super.notifyError(code, msg, data);
    }

    @Override
    public void notifyFailure(int code, String errorMsg) {
        aborted = true;
        super.notifyFailure(code, errorMsg);
    }

    @Override
    public void notifySuccess(Object result) {
        aborted = true;
        super.notifySuccess(result);
    }

}
