/*
 * Holds one purchase request and the settings of a single run: platform, purchase details,
 * platform-specific flow, result callback, interceptor, listener, caller steps to run before and
 * after the built-in ones, and an extras bundle. Setters return the same object, so a request is
 * built in one chained expression. Each run method then hands this object to the PurchaseManager
 * singleton, which reads these fields to pick the store handler and the step list. The finished
 * flag is the only state here that a run itself can change.
 */
package com.lanrato.riversdk.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.purchase.failure.PurchaseCallback;
import com.lanrato.riversdk.core.purchase.listener.PurchaseHistoryListener;
import com.lanrato.riversdk.core.purchase.listener.PurchaseListener;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.List;

/**
 * 支付事件
 *
 * 设置支付平台准备支付
 */
public class PurchaseAction implements PurchaseConfig {

    /** 内购支付请求标识 */
    public static final String ACTION_NAME = "PurchaseAction";

    /**
     * Starts false and is only read through isSkipInit; its setter returns void, so it has to be
     * set outside a chained build.
     */
    private boolean skipInit = false;
    /**
     * Starts false. markFinished turns it on and no method here turns it off, so a reused instance
     * reports finished from then on.
     */
    private boolean finished = false;

    /**
     * Created in the constructor, so the put methods always have a bundle to write into.
     */
    private Bundle extras;

    /**
     * 平台
     */
    private PlatformInfo.Platform platform;

    /** 支付目标信息 */
    private PurchaseInfo purchaseInfo;

    /** 支付流程 */
    private PurchaseFlow flow;

    /** 支付结果回调 */
    private PurchaseCallback callback;

    /** 支付流程拦截器 */
    private PurchaseHistoryListener interceptor;

    /** 支付流程监听器 */
    private PurchaseListener listener;

    /** 支付流程前置动作 */
    private com.lanrato.riversdk.core.purchase.action.PurchaseAction [] actions;

    /** 支付流程后置动作 */
    private com.lanrato.riversdk.core.purchase.action.PurchaseAction [] postActions;

    public PurchaseAction(){
        extras = new Bundle();
    }

    public PurchaseAction setPlatform(PlatformInfo.Platform platform) {
        this.platform = platform;
        return this;
    }

    public PlatformInfo.Platform getPlatform() {
        return platform;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public PurchaseAction setPurchaseInfo(PurchaseInfo purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
        return this;
    }

    public PurchaseFlow getFlow() {
        return flow;
    }

    public PurchaseAction setFlow(PurchaseFlow flow) {
        this.flow = flow;
        return this;
    }

    public PurchaseCallback getCallback() {
        return callback;
    }

    public PurchaseAction setCallback(PurchaseCallback callback) {
        this.callback = callback;
        return this;
    }

    public PurchaseHistoryListener getInterceptor() {
        return interceptor;
    }

    public PurchaseAction setInterceptor(PurchaseHistoryListener interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public PurchaseListener getListener() {
        return listener;
    }

    public PurchaseAction setListener(PurchaseListener listener) {
        this.listener = listener;
        return this;
    }

    public com.lanrato.riversdk.core.purchase.action.PurchaseAction[] getActions() {
        return actions;
    }

    /**
     * With varargs, setActions() with no arguments stores an empty array, while passing an
     * existing array stores that same array, so later changes to it by the caller are seen here.
     */
    public PurchaseAction setActions(com.lanrato.riversdk.core.purchase.action.PurchaseAction... actions) {
        this.actions = actions;
        return this;
    }

    public com.lanrato.riversdk.core.purchase.action.PurchaseAction[] getPostActions() {
        return postActions;
    }

    public PurchaseAction setPostActions(com.lanrato.riversdk.core.purchase.action.PurchaseAction... postActions) {
        this.postActions = postActions;
        return this;
    }

    public boolean isSkipInit() {
        return skipInit;
    }

    public void setSkipInit(boolean skipInit) {
        this.skipInit = skipInit;
    }

    /**
     * A later put with the same name replaces the earlier value whatever its type; for example,
     * putIntExtra("k", 1) followed by putStringExtra("k", "x") leaves only "x" under "k".
     */
    public PurchaseAction putStringExtra(String name,String value){
        if (extras == null){
            extras = new Bundle();
        }
        extras.putString(name,value);
        return this;
    }

    public PurchaseAction putBooleanExtra(String name,boolean value){
        if (extras == null){
            extras = new Bundle();
        }
        extras.putBoolean(name,value);
        return this;
    }

    public PurchaseAction putIntExtra(String name,int value){
        if (extras == null){
            extras = new Bundle();
        }
        extras.putInt(name,value);
        return this;
    }

    /**
     * Returns the live bundle, not a copy, so changes made through it show up in later reads.
     */
    public Bundle getExtras(){
        return extras;
    }

    public boolean isFinished() {
        return finished;
    }

    public void markFinished(){
        this.finished = true;
    }

    /**
     * The manager picks the step list from the purchase type: type 1 runs the in-app chain and
     * type 2 the subscription chain.
     */
    public void purchase(Activity activity){
        PurchaseManager.getInstance().purchase(activity,this);
    }

    /**
     * Differs from purchase only for type 1, which gets the background order-id chain. Type 2 runs
     * the same subscription chain in both modes.
     */
    public void purchaseAsync(Activity activity){

        PurchaseManager.getInstance().purchaseAsync(activity, this);
    }

    /**
     * 查询商品信息
     * @param context
     * @param purchaseType
     * @param productIdList
     */
    public void queryProductList(Context context, int purchaseType, List<String> productIdList ){
        PurchaseManager.getInstance().queryProductList(context,purchaseType,productIdList,this);
    }

    public void purchaseStoreData(Activity activity, StorePurchaseData data){
        PurchaseManager.getInstance().purchaseStoreData(activity,data,this);
    }

    public void init(Context context){
        PurchaseManager.getInstance().init(context,this);
    }

    /**
     * Forwards the result to the store handler of this request's platform. Nothing happens if the
     * manager's component check fails for that platform.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        PurchaseManager.getInstance().onActivityResult(activity,requestCode,resultCode,data,this);
    }

    public void release(Context context){
        PurchaseManager.getInstance().release(context,this);
    }

}
