/*
 * A mutable record of one purchase order: product and role data, the SDK and game-side order ids,
 * currency, amount and description strings, a processing status and the payment platform. Callers
 * fill it through setters, and nothing here checks the values. equals and the constant hashCode
 * let hash-based collections treat two records with a shared id as one order. compareTo hands off
 * to compareTimestamp, so sorting a list of these puts newer timestamps first. toString prints
 * every field, for logging.
 */
package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;

/**
 * Stored order record. Equality is by transId, then cpOrderId. The natural ordering is by
 * timestamp, newest first, orders without a timestamp last.
 */
public class OrderInfo implements Comparable {
    /**
     * status starts at STATUS_NONE, but setStatus accepts any int, so these four values are the
     * only states the class itself defines.
     */
    public final static int STATUS_NONE = -1; // 初始化
    public final static int STATUS_PENDING = 0; // 订单待处理
    public final static int STATUS_DONE = 1; // 订单处理成功
    public final static int STATUS_FAILED = 2; // 订单处理失败
    /**
     * orderId, transId and the tag/desc fields default to "" while productId, roleId and similar
     * default to null, so toString shows "null" for fields that were never set.
     */
    private String orderId = "";
    private String productId;
    private String sign;
    private String merchantName;
    private PurchaseProductDetails productDetails;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String cpOrderId;
    private String remark;
    /**
     * Defaults to 1, the same default PurchaseInfo uses.
     */
    private int purchaseType = 1; // 支付类型
    private String loginAccount;
    private String userId;
    private String gpId;

    private String timestamp;
    private String ext;
    /**
     * An empty transId never matches in equals, so a fresh record can only be matched through
     * cpOrderId.
     */
    private String transId = "";
    private String cpProductId = "";
    private String tagCurrency = "";
    private String tagMoney = "";
    private String productDesc = "";

    /**
     * Kept as a string rather than a boolean, and printed by toString under the key isReward.
     */
    private String reward = "0";
    /**
     * volatile, so a status written on one thread is seen by getStatus on another; the other
     * fields get no such guarantee.
     */
    private volatile int status = STATUS_NONE;
    private String purchaseMode;

    private PlatformInfo.Platform platform;

    @Override
    public int compareTo(Object object) {
        // The raw Comparable parameter is cast, so comparing with a non-OrderInfo throws
        // ClassCastException, while null passes the cast and compareTimestamp returns 1.
        return compareTimestamp((OrderInfo) object);
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }


    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public PurchaseProductDetails getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(PurchaseProductDetails productDetails) {
        this.productDetails = productDetails;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(int purchaseType) {
        this.purchaseType = purchaseType;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    public void setLoginAccount(String loginAccount) {
        this.loginAccount = loginAccount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGpId() {
        return gpId;
    }

    public void setGpId(String gpId) {
        this.gpId = gpId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getCpProductId() {
        return cpProductId;
    }

    public void setCpProductId(String cpProductId) {
        this.cpProductId = cpProductId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTagCurrency() {
        return tagCurrency;
    }

    public void setTagCurrency(String tagCurrency) {
        this.tagCurrency = tagCurrency;
    }

    public String getTagMoney() {
        return tagMoney;
    }

    public void setTagMoney(String tagMoney) {
        this.tagMoney = tagMoney;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public String getPurchaseMode() {
        return purchaseMode;
    }

    public void setPurchaseMode(String purchaseMode) {
        this.purchaseMode = purchaseMode;
    }

    public PlatformInfo.Platform getPlatform() {
        return platform;
    }

    public void setPlatform(PlatformInfo.Platform platform) {
        this.platform = platform;
    }

    @Override
    public boolean equals(Object obj) {
        // Object.equals is identity, and obj is not an OrderInfo here, so this branch returns
        // false, including for null.
        if (!(obj instanceof OrderInfo)) {
            return super.equals(obj);
        }
        OrderInfo orderInfo = (OrderInfo) obj;
        // orderIdTmp holds the other record's transId and orderIdLocal its cpOrderId.
        String orderIdTmp = orderInfo.getTransId();
        String orderIdLocal = orderInfo.getCpOrderId();
        // Both transIds must be non-empty to match, so two records that both still have the
        // default "" are not made equal by it.
        if (StringUtils.isNotEmpty(orderIdTmp) && StringUtils.isNotEmpty(transId) && transId.equals(orderIdTmp)) {
            return true;
        }
        // Reached when transIds are empty or differ. Example: A{transId "T1", cpOrderId "C1"} and
        // B{transId "T2", cpOrderId "C1"} fail the transId test and then match on cpOrderId, so
        // they are equal.
        return StringUtils.isNotEmpty(orderIdLocal) && StringUtils.isNotEmpty(cpOrderId) && cpOrderId.equals(orderIdLocal);
    }

    @Override
    public int hashCode() {
        // equals matches on transId alone or on cpOrderId alone, so a hash of either id would
        // split equal orders; all orders share one hash and equals tells them apart.
        return 0;
    }

    @Override
    public String toString() {
        return "OrderInfo{" +
                "roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel='" + roleLevel + '\'' +
                ", serverId='" + serverId + '\'' +
                ", cpOrderId='" + cpOrderId + '\'' +
                ", remark='" + remark + '\'' +
                ", purchaseType=" + purchaseType +
                ", loginAccount='" + loginAccount + '\'' +
                ", userId='" + userId + '\'' +
                ", gpId='" + gpId + '\'' +
                ", orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", sign='" + sign + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", ext='" + ext + '\'' +
                ", transId='" + transId + '\'' +
                ", cpProductId='" + cpProductId + '\'' +
                ", tagCurrency='" + tagCurrency + '\'' +
                ", tagMoney='" + tagMoney + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", productDetails=" + productDetails +
                ", isReward='" + reward + '\'' +
                ", status=" + status +
                ", purchaseMode='" + purchaseMode + '\''+
                ", platform=" + platform +
                '}';
    }

    /**
     * 按timestamp比较两个订单
     *
     * @param orderInfo
     * @return 传入为空时返回1；两个timestamp都为空时返回0，只有一方为空时timestamp为空的订单排在后面；
     * 否则返回orderInfo的timestamp与本订单timestamp的比较结果
     */
    public int compareTimestamp(OrderInfo orderInfo) {
        if (orderInfo == null) {
            return 1;
        }
        if (StringUtils.isEmpty(this.timestamp) && StringUtils.isEmpty(orderInfo.getTimestamp())) {
            return 0;
        }
        if (StringUtils.isNotEmpty(this.timestamp) && StringUtils.isNotEmpty(orderInfo.getTimestamp())) {
            // Compared as strings, character by character, so timestamps sort by time only when
            // they share one length and format. Example: this "20", other "10" gives
            // "10".compareTo("20") < 0, so this newer order sorts first.
            return orderInfo.getTimestamp().compareTo(this.timestamp);
        }
        // Only one side is empty here; e.g. this empty returns 1, moving this after the other.
        return StringUtils.isEmpty(this.timestamp) ? 1 : -1;
    }
}
