/*
 * Holds one role's server id, role id, name and level, plus its VIP level, diamonds and castle
 * level, all as strings. The values are set once in the constructor and read through getters and
 * toString.
 */
package com.lanrato.riversdk.core.model;

/**
 * The game role the player entered a server with.
 */
public class ServerRoleInfo {
    private String serverId;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String vipLevel;
    private String diamonds;
    private String castleLevel;

    public ServerRoleInfo(String serverCode, String roleId, String roleName) {
        // The short form fills level, VIP level, diamonds and castle level with empty strings
        // rather than null, so toString prints them blank.
        this(serverCode, roleId, roleName, "", "", "", "");
    }

    public ServerRoleInfo(String serverCode, String roleId, String roleName, String roleLevel,
                          String vipLevel, String diamonds, String castleLevel) {
        // The server code passed in is what getServerId returns.
        this.serverId = serverCode;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.vipLevel = vipLevel;
        this.diamonds = diamonds;
        this.castleLevel = castleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getDiamonds() {
        return diamonds;
    }

    public String getCastleLevel() {
        return castleLevel;
    }

    @Override
    public String toString() {
        // Prints every field as it is, including empty strings and nulls.
        return "ServerRoleInfo{serverId=" + serverId + ", roleId=" + roleId + ", roleName=" + roleName
                + ", roleLevel=" + roleLevel + ", vipLevel=" + vipLevel + ", diamonds=" + diamonds
                + ", castleLevel=" + castleLevel + "}";
    }
}
