/*
 * Keeps a login's local state in two SharedPreferences files, mostly through SharedPrefUtils.
 * loginSpName holds the last login name, user type, login status, role id and a comma-separated
 * list of "name-password" entries; userInfoSpName holds the string values of a bundle and is wiped
 * whole by clearLoginData. Subclasses supply how a password and credentials are stored and how the
 * account list is read back. saveLoginInfo and saveRoleInfo also hand their data to the
 * UserSession singleton. The account list is rewritten whole on each save or delete, so a newly
 * saved entry is always first.
 */
package com.lanrato.riversdk.core.login.storage;

import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.utils.DeviceIdHelper;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.login.model.LoginAccount;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.UserSession;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Stored login data: the last account and its type in loginSpName, the bound accounts in
 * userInfoSpName.
 */
public abstract class BaseLoginDao {

    protected static String loginSpName = "RIVERSDK_LOGIN_SP_STORAGE";

    protected static String userInfoSpName = "RIVERSDK_USER_INFO_SP_STORAGE";

    public abstract void setPassword(Context context, String pwd);

    public abstract String getPassword(Context context);

    public abstract void saveCredentials(Context context, String loginName, String pwd, UserType type);

    public abstract ArrayList<LoginAccount> getAccountList(Context context);

    public void saveLoginInfo(Context context, UserType type, JSONObject json) {
        UserSession.getInstance().saveLoginInfo(context, type, json);
    }

    /**
     * Puts "loginName-pwd" first in the comma-separated account list, replacing an earlier entry
     * of the same name. An entry's name ends at its last "-", so "a" does not replace "a-b".
     */
    public void saveEncryptedCredentials(Context context, String loginName, String pwd) {
        // The new entry starts the builder, so it lands first and the older entries follow in
        // their saved order.
        StringBuilder accounts = new StringBuilder(loginName + "-" + pwd);
        String saved = SharedPrefUtils.get(context, loginSpName, "PREF_ACCOUNTS", "");
        if (StringUtils.isNotEmpty(saved)) {
            for (String entry : saved.split(",")) {
                // Keeps every entry except this name's own. For name "a", the entry "a-x" is
                // dropped because its last "-" is at index 1, equal to the name's length. The
                // entry "ab-x" fails startsWith and is kept, and "a-b-x" has its last "-" at 3 and
                // is also kept.
                if (!entry.startsWith(loginName + "-") || entry.lastIndexOf("-") > loginName.length()) {
                    accounts.append(",").append(entry);
                }
            }
        }
        SharedPrefUtils.put(context, loginSpName, "PREF_ACCOUNTS", accounts.toString());
    }

    /**
     * Drops the account's entry from the account list.
     */
    public void deleteAccount(Context context, String loginName) {
        StringBuilder accounts = new StringBuilder();
        for (String entry : SharedPrefUtils.get(context, loginSpName, "PREF_ACCOUNTS", "").split(",")) {
            // Uses the same test as saveEncryptedCredentials. Empty pieces are skipped, such as
            // the single "" that split gives for an empty saved list.
            if (StringUtils.isNotEmpty(entry) && (!entry.startsWith(loginName + "-") || entry.lastIndexOf("-") > loginName.length())) {
                // A comma goes only between kept entries, so deleting the sole entry stores an
                // empty string and hasSavedAccount then returns false.
                accounts.append(accounts.length() == 0 ? "" : ",").append(entry);
            }
        }
        SharedPrefUtils.put(context, loginSpName, "PREF_ACCOUNTS", accounts.toString());
    }

    public boolean hasSavedAccount(Context context) {
        return StringUtils.isNotEmpty(SharedPrefUtils.get(context, loginSpName, "PREF_ACCOUNTS", ""));
    }

    public void setLoginName(Context context, String loginName) {
        SharedPrefUtils.put(context, loginSpName, "PREF_LOGIN_NAME", loginName);
    }

    public String getUserName(Context context) {
        return SharedPrefUtils.get(context, loginSpName, "PREF_LOGIN_NAME", "");
    }

    public void setUserType(Context context, UserType type) {
        // String.valueOf stores the constant's name, which UserType.toUserType parses back. A null
        // type is stored as "null", which parses to NULL_TYPE.
        SharedPrefUtils.put(context, loginSpName, "PREF_USER_TYPE", String.valueOf(type));
    }

    public String getSavedUserType(Context context) {
        return SharedPrefUtils.get(context, loginSpName, "PREF_USER_TYPE", "");
    }

    public void setLoginStatus(Context context, boolean loggedIn) {
        SharedPrefUtils.put(context, loginSpName, "PREF_LOGIN_STATUS", loggedIn);
    }

    /**
     * Forgets the last account's name and password and the bound accounts; the account list
     * stays.
     */
    public void clearLoginData(Context context) {
        SharedPrefUtils.put(context, loginSpName, "PREF_LOGIN_NAME", "");
        SharedPrefUtils.put(context, loginSpName, "PREF_PWD", "");
        // Clears every key saveBundle wrote, whatever its name, and not only a fixed set of keys.
        context.getSharedPreferences(userInfoSpName, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Stores each String of the bundle under its key in userInfoSpName.
     */
    public void saveBundle(Context context, Bundle bundle) {
        for (String key : bundle.keySet()) {
            // A key whose value is missing, null or not a String is stored as the empty default.
            SharedPrefUtils.put(context, userInfoSpName, key, bundle.getString(key, ""));
        }
    }

    public void saveRoleInfo(Context context, String serverCode, String roleId, String roleName, String roleLevel) {
        UserSession.getInstance().setRoleInfo(serverCode, roleId, roleName, roleLevel);
        // Only the role id is persisted here; the server code, role name and level are kept only
        // in UserSession.
        setRoleId(context, roleId);
    }

    public void setRoleId(Context context, String roleId) {
        SharedPrefUtils.put(context, loginSpName, "PREF_ROLE_ID", roleId);
    }

    public String getGameRoleId(Context context) {
        return SharedPrefUtils.get(context, loginSpName, "PREF_ROLE_ID", "");
    }

    public String getDeviceLoginId(Context context) {
        // Builds a new DeviceIdHelper on every call instead of reading the id GameConfigManager
        // caches.
        return new DeviceIdHelper(context).getDeviceId().toString();
    }
}
