// Stand-in for the U8 framework: role data or a game event that the game reports through the user plugin.
package com.u8.sdk;

public class UserExtraData {
    private int dataType;
    private int serverID;
    private String serverName;
    private String roleID;
    private String roleName;
    private String roleLevel;
    private String roleType;
    private String roleBronLevel;
    private String power;
    private String partyName;
    private String vip;
    private String deviceOS;
    private int moneyNum;
    private long roleCreateTime;
    private long roleLevelUpTime;
    private int totleCoin;
    private int consumeCoin;
    private String item_id;
    private String item_name;
    private String item_total_price;
    private String item_remain_coin;
    private int item_consume_time;
    private String ranking;
    private int powerChangeTime;
    private String eventKey;
    private String eventName;
    private String eventValue;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getServerID() {
        return serverID;
    }

    public void setServerID(int serverID) {
        this.serverID = serverID;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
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

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public void setRoleBronLevel(String roleBronLevel) {
        this.roleBronLevel = roleBronLevel;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setMoneyNum(int moneyNum) {
        this.moneyNum = moneyNum;
    }

    public void setRoleCreateTime(long roleCreateTime) {
        this.roleCreateTime = roleCreateTime;
    }

    public void setRoleLevelUpTime(long roleLevelUpTime) {
        this.roleLevelUpTime = roleLevelUpTime;
    }

    public void setTotleCoin(int totleCoin) {
        this.totleCoin = totleCoin;
    }

    public void setConsumeCoin(int consumeCoin) {
        this.consumeCoin = consumeCoin;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public void setItem_total_price(String item_total_price) {
        this.item_total_price = item_total_price;
    }

    public void setItem_remain_coin(String item_remain_coin) {
        this.item_remain_coin = item_remain_coin;
    }

    public void setItem_consume_time(int item_consume_time) {
        this.item_consume_time = item_consume_time;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public void setPowerChangeTime(int powerChangeTime) {
        this.powerChangeTime = powerChangeTime;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }

    @Override
    public String toString() {
        return "UserExtraData{"
                + "dataType=" + dataType
                + ", serverID=" + serverID
                + ", serverName=" + serverName
                + ", roleID=" + roleID
                + ", roleName=" + roleName
                + ", roleLevel=" + roleLevel
                + ", roleType=" + roleType
                + ", roleBronLevel=" + roleBronLevel
                + ", power=" + power
                + ", partyName=" + partyName
                + ", vip=" + vip
                + ", deviceOS=" + deviceOS
                + ", moneyNum=" + moneyNum
                + ", roleCreateTime=" + roleCreateTime
                + ", roleLevelUpTime=" + roleLevelUpTime
                + ", totleCoin=" + totleCoin
                + ", consumeCoin=" + consumeCoin
                + ", item_id=" + item_id
                + ", item_name=" + item_name
                + ", item_total_price=" + item_total_price
                + ", item_remain_coin=" + item_remain_coin
                + ", item_consume_time=" + item_consume_time
                + ", ranking=" + ranking
                + ", powerChangeTime=" + powerChangeTime
                + ", eventKey=" + eventKey
                + ", eventName=" + eventName
                + ", eventValue=" + eventValue
                + "}";
    }
}
