/*
 * Immutable holder of the server code, role id, role name and award id, which ShareAction passes
 * unchanged to the chosen share manager; nothing here checks them for null.
 */
package com.lanrato.riversdk.core.share;

/**
 * The role a share award is granted to, and the award's id.
 */
public class ShareAwardInfo {

    private final String serverCode;
    private final String roleId;
    private final String roleName;
    private final String shareAwardId;

    public ShareAwardInfo(String serverCode, String roleId, String roleName, String shareAwardId) {
        this.serverCode = serverCode;
        this.roleId = roleId;
        this.roleName = roleName;
        this.shareAwardId = shareAwardId;
    }

    public String getServerCode() {
        return serverCode;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getShareAwardId() {
        return shareAwardId;
    }
}
