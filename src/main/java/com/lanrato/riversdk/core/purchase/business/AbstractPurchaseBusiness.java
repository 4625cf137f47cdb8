/*
 * Defines the store-specific operations a purchase backend must supply: channel and store names,
 * extra order parameters, querying store orders, creating an order and consuming a product. Each
 * asynchronous operation reports through a ResultCallback. The two concrete helpers hand off to
 * PayloadValidator, so every subclass prepares info and builds order models the same way.
 */
package com.lanrato.riversdk.core.purchase.business;

import android.app.Activity;
import android.os.Bundle;

import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.purchase.dao.PurchaseDao;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractPurchaseBusiness {
  /**
   * DAO supplied at construction and kept for subclasses; nothing in this class reads it.
   */
  protected final PurchaseDao purchaseDao;

  public AbstractPurchaseBusiness(PurchaseDao purchaseDao) {
    this.purchaseDao = purchaseDao;
  }

  protected void prepareInfo(PurchaseInfo purchaseInfo) {
    PayloadValidator.prepareInfo(purchaseInfo);
  }

  /**
   * BasePurchaseBusiness.createOrder calls this when its delegate is set, so an override changes
   * every order model built through that path.
   */
  public OrderInfo buildPurchaseModel(String transactionId,
                                      PurchaseInfo purchaseInfo,
                                      PurchaseProductDetails purchaseProductDetails) {
    return PayloadValidator.buildPurchaseModel(transactionId, purchaseInfo, purchaseProductDetails);
  }

  public abstract String getChannelName(PlatformInfo.Platform purchasePlatform);

  public abstract Map<String, String> buildExtraParams(PurchaseInfo purchaseInfo,
                                                       StorePurchaseData storePurchaseData,
                                                       Bundle bundle);

  public abstract void queryStoreOrders(Activity activity, PurchaseInfo purchaseInfo,
                                        ResultCallback<JSONObject> resultCallback);

  /**
   * The String result fits BasePurchaseBusiness.PurchaseDetailsCallback, which passes it on as the
   * transaction id when building the OrderInfo.
   */
  public abstract void createOrder(Activity activity, PurchaseInfo purchaseInfo,
                                   PurchaseProductDetails purchaseProductDetails,
                                   Bundle extrasParams, ResultCallback<String> resultCallback);

  /**
   * The StorePurchaseData result fits BasePurchaseBusiness.ProductPurchaseCallback, which wraps it
   * into a PurchaseResult carrying its product id.
   */
  public abstract void consumeProduct(Activity activity, PurchaseInfo purchaseInfo,
                                      StorePurchaseData purchaseData,
                                      Bundle extras,
                                      ResultCallback<StorePurchaseData> resultCallback);

  public abstract String getStoreName(PlatformInfo.Platform purchasePlatform);
}
