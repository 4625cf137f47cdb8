/*
 * A serializable purchase request that carries role, server, product and order ids, reward and
 * channel flags, display price data and the target platform. PurchasePresenter reads it from a
 * Bundle under "PURCHASEINFO". The overloaded constructors fill growing subsets of the fields and
 * leave the rest at their declared defaults. isVaild is the one check on it: it requires the five
 * ids a purchase needs. BasePurchasePresenter copies its product and order ids into the maps sent
 * to callbacks.
 */
package com.lanrato.riversdk.core.purchase.model;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.component.core.model.PlatformInfo;

import java.io.Serializable;

public class PurchaseInfo implements Serializable {
    /**
     * A fixed id lets Java serialization read back an instance written before fields changed; a
     * mismatch would throw InvalidClassException.
     */
    private static final long serialVersionUID = 138912381290388976L;
    /**
     * The flag is held as a string and defaults to "0", not to this value, so callers compare
     * strings.
     */
    public static final String REWARD = "1";

    /**
     * channelSource defaults to "0", the same value as CHANNELSOURCE_0.
     */
    public static final String CHANNELSOURCE_THIRDPAGE = "thirdPage";
    public static final String CHANNELSOURCE_0 = "0";

    private String loginAccount;
    private String userId;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String productId;
    private String cpOrderId;
    /**
     * Defaults to "" instead of null, so constructors that skip cpProductId still give the
     * callback maps an empty string.
     */
    private String cpProductId = "";
    private String remark;
    private String isReward = "0";
    private int purchaseType = 1;

    private String channelSource = "0";

    private String tagCurrency = "";
    private String tagMoney = "";
    private String productDesc = "";
    private String transId = "";
    /**
     * Defaults to "1", while OrderInfo leaves purchaseMode null.
     */
    private String purchaseMode = "1";

    /**
     * Not printed by toString.
     */
    private boolean openLimited = false;

    private PlatformInfo.Platform platform;

    /**
     * Leaves every field at its declared default, for callers that fill the object through
     * setters.
     */
    public PurchaseInfo() {

    }

    public PurchaseInfo(String roleId, String roleName, String roleLevel, String serverId, String productId, String cpOrderId, String remark) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.productId = productId;
        this.cpOrderId = cpOrderId;
        this.remark = remark;
        // Set again although the field already defaults to 1; the overload at 427 chains here and
        // so also starts with type 1.
        this.purchaseType = 1;
    }

    public PurchaseInfo(String roleId, String roleName, String roleLevel, String serverId, String productId, String cpOrderId, String remark, int purchaseType) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.productId = productId;
        this.cpOrderId = cpOrderId;
        this.remark = remark;
        this.purchaseType = purchaseType;
    }

    /**
     * Adds cpProductId, placed before remark in the parameter list.
     */
    public PurchaseInfo(String roleId, String roleName, String roleLevel, String serverId, String productId, String cpOrderId, String cpProductId, String remark, int purchaseType) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.productId = productId;
        this.cpOrderId = cpOrderId;
        this.cpProductId = cpProductId;
        this.remark = remark;
        this.purchaseType = purchaseType;
    }

    /**
     * purchaseType comes first and remark last here, unlike the other overloads; all the other
     * parameters are Strings, so passing them in the wrong order still compiles.
     */
    public PurchaseInfo(int purchaseType, String roleId, String roleName, String roleLevel, String serverId, String productId, String cpOrderId, String cpProductId, String tagCurrency, String tagMoney, String productDesc, String remark) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.serverId = serverId;
        this.productId = productId;
        this.cpOrderId = cpOrderId;
        this.cpProductId = cpProductId;
        this.tagCurrency = tagCurrency;
        this.tagMoney = tagMoney;
        this.productDesc = productDesc;
        this.remark = remark;

        this.purchaseType = purchaseType;
    }

    public PurchaseInfo(String roleId, String roleName, String roleLevel, String serverId, String productId, String cpOrderId, String remark, String isReward) {
        // Chains to the seven-argument constructor, which leaves purchaseType at 1 and cpProductId
        // at "", then overrides only the reward flag.
        this(roleId, roleName, roleLevel, serverId, productId, cpOrderId, remark);
        this.isReward = isReward;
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

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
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

    public String getCpProductId() {
        return cpProductId;
    }

    public void setCpProductId(String cpProductId) {
        this.cpProductId = cpProductId;
    }

    /**
     * Returns the String flag, not a boolean, so test it with equals rather than in a condition.
     */
    public String isReward() {
        return isReward;
    }

    /**
     * Writes the isReward field despite the setter's name.
     */
    public void setReward(String reward) {
        this.isReward = reward;
    }

    public String getChannelSource() {
        return channelSource;
    }

    public void setChannelSource(String channelSource) {
        this.channelSource = channelSource;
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

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public String getPurchaseMode() {
        return purchaseMode;
    }

    public void setPurchaseMode(String purchaseMode) {
        this.purchaseMode = purchaseMode;
    }

    public boolean isOpenLimited() {
        return openLimited;
    }

    public void setOpenLimited(boolean openLimited) {
        this.openLimited = openLimited;
    }

    public PlatformInfo.Platform getPlatform() {
        return platform;
    }

    public void setPlatform(PlatformInfo.Platform platform) {
        this.platform = platform;
    }

    @Override
    public String toString() {
        // openLimited is left out of this output.
        return "PurchaseInfo{" +
                "loginAccount='" + loginAccount + '\'' +
                ", userId='" + userId + '\'' +
                ", roleId='" + roleId + '\'' +
                ", roleName='" + roleName + '\'' +
                ", roleLevel='" + roleLevel + '\'' +
                ", serverId='" + serverId + '\'' +
                ", productId='" + productId + '\'' +
                ", cpOrderId='" + cpOrderId + '\'' +
                ", cpProductId='" + cpProductId + '\'' +
                ", remark='" + remark + '\'' +
                ", isReward='" + isReward + '\'' +
                ", purchaseType=" + purchaseType +
                ", channelSource='" + channelSource + '\'' +
                ", tagCurrency='" + tagCurrency + '\'' +
                ", tagMoney='" + tagMoney + '\'' +
                ", productDesc='" + productDesc + '\'' +
                ", transId='" + transId + '\'' +
                ", purchaseMode='" + purchaseMode + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }

    public boolean isVaild() {
        // roleName, cpProductId and remark are not required. Example: all five ids set and
        // roleName null gives true; cpOrderId "" gives false.
        return StringUtils.isNotEmpty(roleId) && StringUtils.isNotEmpty(roleLevel)
                && StringUtils.isNotEmpty(serverId) && StringUtils.isNotEmpty(productId)
                && StringUtils.isNotEmpty(cpOrderId);
    }
}
