/*
 * Runs store purchases as chains of step objects for one platform at a time. A single shared
 * instance takes a PurchaseAction and checks getComponent(ComponentType.PURCHASE).checked for its
 * platform, plus, in the activity-based flows, ActivityUtils.isAvailable. It then looks up the
 * platform's config in PlatformInfo.configs and its PurchaseHandler in the inherited handlers map.
 * It builds a fixed list of steps, wraps it in a chain type and starts it with proceed(config). If
 * a check fails, the action's callback gets onFailure instead. The methods at the end build the
 * PurchaseAction themselves for common cases.
 */
package com.lanrato.riversdk.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.annotation.method.ApiMarker;
import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.ActivityUtils;
import com.lanrato.riversdk.component.core.ComponentManager;
import com.lanrato.riversdk.component.core.model.ComponentType;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.action.ConsumeAction;
import com.lanrato.riversdk.core.purchase.action.ConsumeListAction;
import com.lanrato.riversdk.core.purchase.action.DeliverAction;
import com.lanrato.riversdk.core.purchase.action.GetOrderIdAction;
import com.lanrato.riversdk.core.purchase.action.InAppPurchaseAction;
import com.lanrato.riversdk.core.purchase.action.InitAction;
import com.lanrato.riversdk.core.purchase.action.PreRegisterEndAction;
import com.lanrato.riversdk.core.purchase.action.QueryAction;
import com.lanrato.riversdk.core.purchase.action.QueryProductListAction;
import com.lanrato.riversdk.core.purchase.action.QueryPurchases2Action;
import com.lanrato.riversdk.core.purchase.action.QueryPurchasesAction;
import com.lanrato.riversdk.core.purchase.action.ResupplyAction;
import com.lanrato.riversdk.core.purchase.action.SubsInitAction;
import com.lanrato.riversdk.core.purchase.action.SubsPurchaseAction;
import com.lanrato.riversdk.core.purchase.action.SubsQueryAction;
import com.lanrato.riversdk.core.purchase.action2.DeliverAsyncAction;
import com.lanrato.riversdk.core.purchase.action2.GetOrderIdAsyncAction;
import com.lanrato.riversdk.core.purchase.action.chain.ActionChain;
import com.lanrato.riversdk.core.purchase.action.chain.AsyncPurchaseActionChain;
import com.lanrato.riversdk.core.purchase.action.chain.CheckPurchaseActionChain;
import com.lanrato.riversdk.core.purchase.action.chain.ConsumeSPActionChain;
import com.lanrato.riversdk.core.purchase.action.chain.PurchaseActionChain;
import com.lanrato.riversdk.core.purchase.action.listener.AsyncPurchaseActionListener;
import com.lanrato.riversdk.core.purchase.action.listener.CustomPurchaseActionListener;
import com.lanrato.riversdk.core.purchase.business.BasePurchaseBusiness;
import com.lanrato.riversdk.core.purchase.business.PayloadValidator;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.listener.PurchaseHistoryListener;
import com.lanrato.riversdk.core.purchase.listener.PurchaseListener;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;
import com.lanrato.riversdk.core.resupply.deliver.ResupplyPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供内购组件的核心方法
 *
 * 基于责任链模式构建支付动作链并执行:
 * {@link PurchaseActionChain}
 * {@link AsyncPurchaseActionChain}
 *
 */
public class PurchaseManager extends ComponentManager {


    private static final String TAG = "RiverPurchaseHandler";

    /**
     * volatile is needed for the double-checked lock in getInstance; without it another thread
     * could see the reference before the constructor has finished.
     */
    private volatile static PurchaseManager instance;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private PurchaseManager() {
    }

    /**
     * The outer null test skips locking once the instance exists. The inner test stops two threads
     * that both saw null from each creating an instance.
     */
    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null) {
                    instance = new PurchaseManager();
                }
            }
        }
        return instance;
    }

    /**
     *  支付入口,按购买类型(1:内购商品 2:订阅)构建支付流程.
     *  最终会获取和初始化配置相绑定的内购组件进行购买.
     * @param activity
     * @param purchaseAction
     */
    public void purchase(Activity activity, PurchaseAction purchaseAction) {

        // Both conditions must hold. A platform that fails the component check and an activity
        // that fails isAvailable end in the same failure path.
        if (getComponent(ComponentType.PURCHASE).checked(purchaseAction.getPlatform())
                && ActivityUtils.isAvailable(activity)) {

            PlatformInfo.PlatformConfig config = PlatformInfo.configs.get(purchaseAction.getPlatform());

            // The handler map is keyed by the same platform as the config, so the chain gets the
            // handler and config of one platform.
            PurchaseHandler handler = (PurchaseHandler) this.handlers.get(purchaseAction.getPlatform());

            // Only types 1 and 2 are handled. Any other value runs no chain and never calls the
            // callback, so the caller gets no result at all.
            if (purchaseAction.getPurchaseInfo().getPurchaseType() == 1){
                runPurchaseChain(activity,config, handler, purchaseAction);
            } else if (purchaseAction.getPurchaseInfo().getPurchaseType() == 2){
                runSubscriptionChain(activity,config, handler, purchaseAction);
            }

        } else {
            // Error code 0 is used for both the component failure and the activity failure, so the
            // two cannot be told apart by code.
            String errorTip = "params is empty or the " + purchaseAction.getPlatform().name() + " jar is not found!";
            purchaseAction.getCallback().onFailure(0, errorTip);
        }
    }

    @ApiMarker
    private void runPurchaseChain(Activity activity, PlatformInfo.PlatformConfig config,
                                  PurchaseHandler purchaseHandler, PurchaseAction purchaseAction) {

        LogHelper.d(TAG, "purchaseWithActionChain activity="+activity +" config="+config
                +" purchaseHandler=" + purchaseHandler + " purchaseAction="+purchaseAction);

        // Built-in order for an in-app purchase: InitAction, QueryPurchasesAction, QueryAction,
        // GetOrderIdAction, InAppPurchaseAction, ConsumeAction, DeliverAction. Consume comes
        // before delivery here, unlike the background variant.
        List<com.lanrato.riversdk.core.purchase.action.PurchaseAction> actions = new ArrayList<>();
        actions.add(new InitAction("InitAction"));
        actions.add(new QueryPurchasesAction("QueryPurchasesAction"));
        actions.add(new QueryAction("QueryAction"));
        actions.add(new GetOrderIdAction("GetOrderIdAction"));
        actions.add(new InAppPurchaseAction("InAppPurchaseAction"));
        actions.add(new ConsumeAction("ConsumeAction"));
        //发货给游戏
        actions.add(new DeliverAction("DeliverAction"));

        ActionChain actionChain = new PurchaseActionChain(activity,actions,0,purchaseHandler,purchaseAction);

        // The caller's pre-actions go in front of InitAction and the post-actions after
        // DeliverAction. With one post-action the chain holds eight steps.
        actionChain.prependActions(purchaseAction.getActions());
        actionChain.appendActions(purchaseAction.getPostActions());
        actionChain.proceed(config);
    }

    /**
     *  异步支付入口,按购买类型(1:内购商品 2:订阅)构建支付流程.
     *  最终会获取和初始化配置相绑定的内购组件进行购买.
     * @param activity
     * @param purchaseAction
     */
    public void purchaseAsync(Activity activity, PurchaseAction purchaseAction) {
        if (getComponent(ComponentType.PURCHASE).checked(purchaseAction.getPlatform())
                && ActivityUtils.isAvailable(activity)) {

            PlatformInfo.PlatformConfig config = PlatformInfo.configs.get(purchaseAction.getPlatform());

            PurchaseHandler handler = (PurchaseHandler) this.handlers.get(purchaseAction.getPlatform());

            if (purchaseAction.getPurchaseInfo().getPurchaseType() == 1){
                runAsyncPurchaseChain(activity,config, handler, purchaseAction);
            } else if (purchaseAction.getPurchaseInfo().getPurchaseType() == 2){
                runSubscriptionChain(activity,config, handler, purchaseAction);
            }
        } else {
            String errorTip = "params is empty or the " + purchaseAction.getPlatform().name() + " jar is not found!";
            purchaseAction.getCallback().onFailure(0, errorTip);
        }
    }

    @ApiMarker
    private void runAsyncPurchaseChain(Activity activity, PlatformInfo.PlatformConfig config,
                                       PurchaseHandler purchaseHandler, PurchaseAction purchaseAction) {
        LogHelper.d(TAG, "purchaseWithActionChainAsync activity="+activity +" config="+config
                +" purchaseHandler=" + purchaseHandler + " purchaseAction="+purchaseAction);

        // Here GetOrderIdAsyncAction runs before InitAction, and delivery uses DeliverAsyncAction.
        // ConsumeAction is left out of the base list and appended only after the caller's
        // post-actions.
        List<com.lanrato.riversdk.core.purchase.action.PurchaseAction> actions = new ArrayList<>();
        actions.add(new GetOrderIdAsyncAction("GetOrderIdAsyncAction"));
        actions.add(new InitAction("InitAction"));
        actions.add(new QueryPurchasesAction("QueryPurchasesAction"));
        actions.add(new QueryAction("QueryAction"));
        actions.add(new InAppPurchaseAction("InAppPurchaseAction"));
        actions.add(new DeliverAsyncAction("DeliverAsyncAction"));

        ActionChain actionChain = new AsyncPurchaseActionChain(activity,actions,0,purchaseHandler,purchaseAction);

        actionChain.prependActions(purchaseAction.getActions());
        actionChain.appendActions(purchaseAction.getPostActions());
        // 消耗放在所有后置动作之后
        actionChain.appendActions(new ConsumeAction("ConsumeAction"));
        actionChain.proceed(config);
    }


    /**
     * Subscriptions have no consume step: InitAction, SubsInitAction, SubsQueryAction,
     * GetOrderIdAction, SubsPurchaseAction, DeliverAction. Both purchase and purchaseAsync use
     * this same chain for type 2.
     */
    private void runSubscriptionChain(Activity activity, PlatformInfo.PlatformConfig config, PurchaseHandler purchaseHandler,
                                      PurchaseAction purchaseAction) {
        List<com.lanrato.riversdk.core.purchase.action.PurchaseAction> actions = new ArrayList<>();
        actions.add(new InitAction("InitAction"));
        actions.add(new SubsInitAction("SubsInitAction"));
        actions.add(new SubsQueryAction("SubsQueryAction"));
        actions.add(new GetOrderIdAction("GetOrderIdAction"));
        actions.add(new SubsPurchaseAction("SubsPurchaseAction"));
        //发货给游戏
        actions.add(new DeliverAction("DeliverAction"));

        ActionChain actionChain = new PurchaseActionChain(activity,actions,0,purchaseHandler,purchaseAction);

        actionChain.prependActions(purchaseAction.getActions());
        actionChain.appendActions(purchaseAction.getPostActions());
        actionChain.proceed(config);
    }


    /**
     *  根据已有的内购数据执行消耗与发货流程.
     * @param activity
     * @param storePurchaseData
     * @param purchaseAction
     */
    public void purchaseStoreData(Activity activity, StorePurchaseData storePurchaseData,PurchaseAction purchaseAction) {
        // Same checks as purchase, but the purchase type is not read, so store data of any type
        // goes through the consume-and-deliver chain.
        if (getComponent(ComponentType.PURCHASE).checked(purchaseAction.getPlatform())
                && ActivityUtils.isAvailable(activity)) {

            PlatformInfo.PlatformConfig config = PlatformInfo.configs.get(purchaseAction.getPlatform());

            PurchaseHandler handler = (PurchaseHandler) this.handlers.get(purchaseAction.getPlatform());

            runStorePurchaseChain(activity,config,storePurchaseData, handler, purchaseAction);
        } else {
            String errorTip = "params is empty or the " + purchaseAction.getPlatform().name() + " jar is not found!";
            purchaseAction.getCallback().onFailure(0, errorTip);
        }
    }


    private void runStorePurchaseChain(Activity activity, PlatformInfo.PlatformConfig config,
                                       StorePurchaseData storePurchaseData, PurchaseHandler purchaseHandler,
                                       PurchaseAction purchaseAction) {

        // Starts from purchase data the caller already has. QueryPurchases2Action receives it
        // directly, and there is no order-id or store purchase step before consume and deliver.
        List<com.lanrato.riversdk.core.purchase.action.PurchaseAction> actions = new ArrayList<>();
        actions.add(new InitAction("InitAction"));
        actions.add(new QueryPurchases2Action("QueryPurchases2Action",storePurchaseData));
        actions.add(new ConsumeAction("ConsumeAction"));
        //发货给游戏
        actions.add(new DeliverAction("DeliverAction"));

        ActionChain actionChain = new ConsumeSPActionChain(activity,actions,0,purchaseHandler,purchaseAction);

        actionChain.prependActions(purchaseAction.getActions());
        actionChain.appendActions(purchaseAction.getPostActions());
        actionChain.proceed(config);
    }

    /**
     *  初始化内购组件,查询并消耗未完成的订单
     * @param context
     * @param purchaseAction
     */
    public void init(Context context, PurchaseAction purchaseAction) {

        // Only the component is checked. There is no activity here, so this can run from any
        // context.
        if (getComponent(ComponentType.PURCHASE).checked(purchaseAction.getPlatform())) {

            PlatformInfo.PlatformConfig config = PlatformInfo.configs.get(purchaseAction.getPlatform());

            PurchaseHandler handler = (PurchaseHandler) this.handlers.get(purchaseAction.getPlatform());

            // The application context is passed on rather than the caller's context, so the chain
            // does not keep the given context itself.
            runInitChain(context.getApplicationContext(),config, handler, purchaseAction);

        } else {
            String errorTip = "params is empty or the " + purchaseAction.getPlatform().name() + " jar is not found!";
            purchaseAction.getCallback().onFailure(0, errorTip);
        }
    }


    private void runInitChain(Context context, PlatformInfo.PlatformConfig config,
                              PurchaseHandler purchaseHandler, PurchaseAction purchaseAction) {

        // Caller pre- and post-actions are not added to this chain, so any set on the
        // PurchaseAction are ignored here.
        List<com.lanrato.riversdk.core.purchase.action.PurchaseAction> actions = new ArrayList<>();
        actions.add(new InitAction("InitAction"));
        actions.add(new QueryPurchasesAction("QueryPurchasesAction"));
        actions.add(new ConsumeListAction("ConsumeListAction"));
        ActionChain actionChain = new CheckPurchaseActionChain(context,actions,0,purchaseHandler,purchaseAction);
        actionChain.proceed(config);
    }

    /**
     * 查询商品信息
     * @param context
     * @param purchaseType
     * @param productIdList
     * @param purchaseAction
     */
    public void queryProductList(Context context, int purchaseType, List<String> productIdList , PurchaseAction purchaseAction ){
        // Unlike the other entry points, this runs a plain ActionChain, and the caller's pre- and
        // post-actions are not added.
        if (getComponent(ComponentType.PURCHASE).checked(purchaseAction.getPlatform())) {
            PurchaseHandler handler = (PurchaseHandler)this.handlers.get(purchaseAction.getPlatform());
            PlatformInfo.PlatformConfig config = PlatformInfo.configs.get(purchaseAction.getPlatform());
            List<com.lanrato.riversdk.core.purchase.action.PurchaseAction> actions = new ArrayList<>();
            actions.add(new InitAction("InitAction"));
            actions.add(new QueryProductListAction("QueryProductListAction",purchaseType,productIdList));
            ActionChain actionChain = new ActionChain(context,actions,0, handler, purchaseAction);
            actionChain.proceed(config);
        } else {
            String errorTip = "params is empty or the " + purchaseAction.getPlatform().name() + " jar is not found!";
            int errorCode;
            // Type 1 fails with 20010. Every other type, not only 2, fails with 20011; for
            // example, type 3 gives 20011.
            if ( purchaseType == 1){
                errorCode = 20010;
            }else {
                errorCode = 20011;
            }
            purchaseAction.getCallback().onFailure(errorCode, errorTip);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, PurchaseAction purchaseAction) {
        // A null request is skipped before its platform is read. The handler found in the map is
        // called without a further check.
        if (purchaseAction != null && getComponent(ComponentType.PURCHASE).checked(purchaseAction.getPlatform())) {
            PurchaseHandler handler = (PurchaseHandler)this.handlers.get(purchaseAction.getPlatform());
            handler.onActivityResult(activity, requestCode, resultCode, data);
        }

    }

    public void release(Context context,PurchaseAction purchaseAction){
        if (purchaseAction != null && getComponent(ComponentType.PURCHASE).checked(purchaseAction.getPlatform())) {
            PurchaseHandler handler = (PurchaseHandler)this.handlers.get(purchaseAction.getPlatform());
            handler.release(context);
        }
    }

    /**
     * Purchase for a business: mode "2" fetches the order id in the background. A delivery error
     * offers the resupply dialog, whose contact action goes to contactListener.
     */
    public void executePurchase(Activity activity, PlatformInfo.Platform platform, PurchaseInfo purchaseInfo,
                                PurchaseFlow flow, BasePurchaseBusiness business, PurchaseListener limitStrategy,
                                PurchaseCallback<Bundle> callback, ResupplyAction.ContactServiceListener contactListener) {
        // Only the exact string "2" selects background mode. A null or any other mode, such as
        // "1", runs the in-app chain and gets CustomPurchaseActionListener.
        boolean async = "2".equals(purchaseInfo.getPurchaseMode());
        Context context = activity.getApplicationContext();
        // The single post-action set here replaces any the caller would set. The purchase type
        // still decides the chain, so mode "2" with type 2 runs the subscription chain.
        PurchaseAction purchaseAction = new PurchaseAction().setPlatform(platform).setPurchaseInfo(purchaseInfo)
                .setFlow(flow).setCallback(callback).setListener(limitStrategy)
                .setInterceptor(async ? new AsyncPurchaseActionListener(context, platform, purchaseInfo, business)
                        : new CustomPurchaseActionListener(context, platform, purchaseInfo, business))
                .setPostActions(new ResupplyAction(ResupplyAction.ACTION_NAME, contactListener));
        if (async) {
            purchaseAsync(activity, purchaseAction);
        } else {
            purchase(activity, purchaseAction);
        }
    }

    /**
     * Queries the unconsumed store purchases and consumes them; listener gets the step hooks.
     */
    public void queryPurchaseHistory(Context context, PurchaseInfo purchaseInfo, PlatformInfo.Platform platform,
                                     PurchaseHistoryListener listener, PurchaseCallback<List<StorePurchaseData>> callback) {
        // Goes through init, so it needs no activity. No flow or listener is set, and the failure
        // path uses the given callback.
        init(context, new PurchaseAction().setPlatform(platform).setPurchaseInfo(purchaseInfo)
                .setInterceptor(listener).setCallback(callback));
    }

    /**
     * Grants the pre-register reward: the owned reward purchase gets its payload and order, then is
     * consumed and delivered.
     */
    public void purchase(Activity activity, PlatformInfo.Platform platform, PurchaseInfo purchaseInfo,
                         StorePurchaseData rewardData, PurchaseFlow flow, BasePurchaseBusiness business,
                         PurchaseCallback<Bundle> callback) {
        // The request is built before the checks below, so the interceptor is created even when
        // the method then fails.
        PurchaseAction purchaseAction = new PurchaseAction().setPlatform(platform).setPurchaseInfo(purchaseInfo)
                .setFlow(flow).setCallback(callback)
                .setInterceptor(new CustomPurchaseActionListener(activity.getApplicationContext(), platform, purchaseInfo, business) {
                    @Override
                    public void deliverStart(StorePurchaseData reward) {
                        // No store purchase or order step runs for the reward: its delivery is
                        // recorded on the reward and the order PreRegisterEndAction saved.
                        storePurchaseData = reward;
                        // The saved order is found by using the reward's developer payload as the
                        // transaction id.
                        orderInfo = ResupplyPlugin.getInstance().getOrderInfoByTransId(reward.getDeveloperPayload());
                        super.deliverStart(reward);
                    }
                });
        // A null rewardData fails here with code 0, the same as a failed component or activity
        // check.
        if (rewardData == null || !getComponent(ComponentType.PURCHASE).checked(platform)
                || !ActivityUtils.isAvailable(activity)) {
            callback.onFailure(0, "params is empty or the " + platform.name() + " jar is not found!");
            return;
        }
        // Fixed order: init, take the given reward data, PreRegisterEndAction, consume, deliver,
        // then a ResupplyAction built with the business object rather than a contact listener. No
        // caller actions are added.
        List<com.lanrato.riversdk.core.purchase.action.PurchaseAction> actions = new ArrayList<>();
        actions.add(new InitAction("InitAction"));
        actions.add(new QueryPurchases2Action("QueryPurchases2Action", rewardData));
        actions.add(new PreRegisterEndAction(PreRegisterEndAction.ACTION_NAME));
        actions.add(new ConsumeAction("ConsumeAction"));
        actions.add(new DeliverAction("DeliverAction"));
        actions.add(new ResupplyAction(ResupplyAction.ACTION_NAME, business));
        new PurchaseActionChain(activity, actions, 0, (PurchaseHandler) handlers.get(platform), purchaseAction)
                .proceed(PlatformInfo.configs.get(platform));
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Builds a request carrying only the platform from PayloadValidator.getPlatform, for
        // callers that keep no PurchaseAction.
        onActivityResult(activity, requestCode, resultCode, data, new PurchaseAction().setPlatform(PayloadValidator.getPlatform()));
    }

    public void releaseActivity(Activity activity) {
        // The activity is passed as the context that the handler's release receives.
        release(activity, new PurchaseAction().setPlatform(PayloadValidator.getPlatform()));
    }

    /**
     * Releases the store component without an activity.
     */
    public void dispose() {
        // Passes a null context, so the handler's release is called with null.
        release(null, new PurchaseAction().setPlatform(PayloadValidator.getPlatform()));
    }
}
