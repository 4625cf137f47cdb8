/*
 * Single-method contract for a resupply job: execute runs it against a PurchaseFlow and reports a
 * ResupplyResult.
 */
package com.lanrato.riversdk.core.resupply.task;

import com.lanrato.riversdk.core.purchase.PurchaseFlow;
import com.lanrato.riversdk.core.resupply.model.ResupplyResult;

/**
 * desc   : 补发任务对象基类
 */
public interface ResupplyTask {

    public ResupplyResult execute(PurchaseFlow pf);

}
