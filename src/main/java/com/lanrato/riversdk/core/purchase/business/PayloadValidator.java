package com.lanrato.riversdk.core.purchase.business;

import android.content.Context;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.purchase.model.OrderInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseInfo;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;

import java.util.Locale;
import java.util.Random;

/**
 * Builds orders from purchase requests and recognizes the SDK trans ids carried as developer
 * payload.
 */
public class PayloadValidator {

    private static final String TRANS_ID_PREFIX = "SDK";
    private static final String TRANS_ID_PATTERN = TRANS_ID_PREFIX + "\\d{19}";
    private static final Random RANDOM = new Random();

    /**
     * Fills the user fields of the current session into the request.
     */
    public static void prepareInfo(PurchaseInfo purchaseInfo) {
        if (purchaseInfo == null) {
            return;
        }
        purchaseInfo.setLoginAccount(UserSession.getInstance().getLoginAccount());
        purchaseInfo.setUserId(UserSession.getInstance().getUserId());
    }

    /**
     * The store of this build: ONESTORE when the publish platform is "oneStore", else GOOGLEPLAY.
     */
    public static PlatformInfo.Platform getPlatform() {
        String publishPlatform = GameConfigManager.getInstance().getPlatformConfig().getStringData("RiverSDK.PublishPlatform");
        return "oneStore".equalsIgnoreCase(publishPlatform) ? PlatformInfo.Platform.ONESTORE : PlatformInfo.Platform.GOOGLEPLAY;
    }

    /**
     * An order for the request. Without an SDK trans id the server order id is used as trans id,
     * so the store purchase carries it as developer payload.
     */
    public static OrderInfo buildPurchaseModel(String orderId, PurchaseInfo purchaseInfo, PurchaseProductDetails details) {
        OrderInfo order = new OrderInfo();
        order.setOrderId(orderId);
        order.setTransId(StringUtils.isEmpty(purchaseInfo.getTransId()) ? orderId : purchaseInfo.getTransId());
        order.setProductId(purchaseInfo.getProductId());
        order.setCpProductId(purchaseInfo.getCpProductId());
        order.setCpOrderId(purchaseInfo.getCpOrderId());
        order.setRoleId(purchaseInfo.getRoleId());
        order.setRoleName(purchaseInfo.getRoleName());
        order.setRoleLevel(purchaseInfo.getRoleLevel());
        order.setServerId(purchaseInfo.getServerId());
        order.setRemark(purchaseInfo.getRemark());
        order.setPurchaseType(purchaseInfo.getPurchaseType());
        order.setLoginAccount(purchaseInfo.getLoginAccount());
        order.setUserId(purchaseInfo.getUserId());
        order.setTagCurrency(purchaseInfo.getTagCurrency());
        order.setTagMoney(purchaseInfo.getTagMoney());
        order.setProductDesc(purchaseInfo.getProductDesc());
        order.setReward(purchaseInfo.isReward());
        order.setPurchaseMode(purchaseInfo.getPurchaseMode());
        order.setPlatform(purchaseInfo.getPlatform());
        order.setProductDetails(details);
        order.setTimestamp(String.valueOf(System.currentTimeMillis()));
        return order;
    }

    /**
     * An order known only by its developer payload, which is then its order id and trans id.
     */
    public static OrderInfo createOrderInfo(String developerPayload, PurchaseInfo purchaseInfo, PurchaseProductDetails details) {
        OrderInfo order = buildPurchaseModel(developerPayload, purchaseInfo, details);
        order.setTransId(developerPayload);
        return order;
    }

    /**
     * The request an order was made from.
     */
    public static PurchaseInfo toPurchaseInfo(OrderInfo order) {
        if (order == null) {
            return null;
        }
        PurchaseInfo info = new PurchaseInfo(order.getRoleId(), order.getRoleName(), order.getRoleLevel(),
                order.getServerId(), order.getProductId(), order.getCpOrderId(), order.getRemark());
        info.setPurchaseType(order.getPurchaseType());
        info.setCpProductId(order.getCpProductId());
        info.setLoginAccount(order.getLoginAccount());
        info.setUserId(order.getUserId());
        info.setTransId(order.getTransId());
        info.setReward(order.getReward());
        info.setPurchaseMode(order.getPurchaseMode());
        info.setPlatform(order.getPlatform());
        return info;
    }

    /**
     * A new SDK trans id: the prefix, the time in milliseconds and six random digits.
     */
    public static String generateTransId(PurchaseInfo purchaseInfo) {
        return TRANS_ID_PREFIX + System.currentTimeMillis() + String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    }

    /**
     * True when the payload is an SDK trans id made by generateTransId.
     */
    public static boolean isValid(String developerPayload) {
        return developerPayload != null && developerPayload.matches(TRANS_ID_PATTERN);
    }

    /**
     * The product id of the pre-register reward, from the SDK config.
     */
    public static String loadPreRegisterId(Context context) {
        return GameConfigManager.getInstance().getSdkConfig().getStringData("GOOGLE_PRE_REGISTER_ID");
    }
}
