/*
 * Holds one process-wide set of login, role and language fields in memory and mirrors most of them
 * to a private preferences file named RIVERSDK_USER_SESSION. Nothing reaches the file until init,
 * load or saveLoginInfo has stored an application context; before that, setters change memory only
 * and getPrefs returns null. A user set by saveLoginInfo and a role set by setRoleInfo come back
 * through load in a later process. clearSession removes both from memory and the file. The
 * pre-register mark is kept as a stored uid that isPreRegister compares against.
 */
package com.lanrato.riversdk.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.core.constant.SdkKeys;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.purchase.model.StorePurchaseData;

import org.json.JSONObject;

/**
 * The logged-in user, the role in play and the chosen language. Every change is written to
 * preferences, and load() brings it back in a new process.
 */
public class UserSession {
    private static final String TAG = "UserSession";
    private static final String SP_NAME = "RIVERSDK_USER_SESSION";
    /**
     * Created eagerly once; every caller through getInstance reads and changes the same fields.
     */
    private static final UserSession INSTANCE = new UserSession();

    /**
     * Set only through init; while it is null, put and getPrefs do nothing.
     */
    private Context appContext;
    private boolean loggedIn;
    private String userId = "";
    private String loginAccount = "";
    private String userName = "";
    private String loginToken = "";
    private String gameToken = "";
    private String timestamp = "";
    private String loginPwd = "";
    /**
     * NULL_TYPE stands for no logged-in user; clearSession resets to it.
     */
    private UserType userType = UserType.NULL_TYPE;
    private String serverId = "";
    private String roleId = "";
    private String roleName = "";
    private String roleLevel = "";
    private String language = "";
    private int languageCode;
    private String mac = "";
    private String loginMethod = "";
    private String bindPlatform = "";
    private boolean preRegisterReward;
    /**
     * Held in memory only; getRewardConfig returns it and clearPreRegisterData drops it.
     */
    private StorePurchaseData preRegisterData;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return INSTANCE;
    }

    /**
     * The application context is kept instead of the given one, so an Activity passed here is not
     * held by the singleton; a null context leaves any earlier one in place.
     */
    public void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public void load(Context context) {
        init(context);
        // With no context stored, load returns and every field keeps its current value.
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        // Keys missing from the file fall back to false, empty or 0, so on a first start load
        // leaves loggedIn false and userId empty.
        loggedIn = sp.getBoolean("LOGGED_IN", false);
        userId = sp.getString(SdkKeys.UID_KEY, "");
        loginAccount = sp.getString(SdkKeys.LOGIN_ACCOUNT_KEY, "");
        userName = sp.getString(SdkKeys.DISPLAY_NAME_KEY, "");
        loginToken = sp.getString(SdkKeys.LOGIN_TOKEN_KEY, "");
        gameToken = sp.getString(SdkKeys.GAME_TOKEN_KEY, "");
        timestamp = sp.getString(SdkKeys.TIMESTAMP_KEY, "");
        // The type is stored as text and turned back by UserType.toUserType; with no stored type,
        // NULL_TYPE's name is what gets converted.
        userType = UserType.toUserType(sp.getString(SdkKeys.USER_TYPE_KEY, UserType.NULL_TYPE.name()));
        serverId = sp.getString("SERVER_ID", "");
        roleId = sp.getString("ROLE_ID", "");
        roleName = sp.getString("ROLE_NAME", "");
        roleLevel = sp.getString("ROLE_LEVEL", "");
        language = sp.getString("LANGUAGE", "");
        languageCode = sp.getInt("LANGUAGE_CODE", 0);
        loginMethod = sp.getString("LOGIN_METHOD", "");
        bindPlatform = sp.getString("BIND_PLATFORM", "");
        LogHelper.d(TAG, "load userId=" + userId + " userType=" + userType + " loggedIn=" + loggedIn);
    }

    /**
     * Takes the user from a successful login answer (UID, LOGIN_ACCOUNT, tokens...).
     */
    public void saveLoginInfo(Context context, UserType type, JSONObject data) {
        init(context);
        // Marked logged in even when data is null; then the previous user fields stay and are
        // written again under the new type.
        loggedIn = true;
        userType = type;
        if (data != null) {
            // optString gives an empty string for a key the answer lacks, so a field absent from
            // data is blanked rather than kept from an earlier login.
            userId = data.optString(SdkKeys.UID_KEY);
            loginAccount = data.optString(SdkKeys.LOGIN_ACCOUNT_KEY);
            userName = data.optString(SdkKeys.DISPLAY_NAME_KEY);
            loginToken = data.optString(SdkKeys.LOGIN_TOKEN_KEY);
            gameToken = data.optString(SdkKeys.GAME_TOKEN_KEY);
            timestamp = data.optString(SdkKeys.TIMESTAMP_KEY);
        }
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // apply writes in the background; the fields above are already set, so getters see the
            // new user at once.
            sp.edit().putBoolean("LOGGED_IN", true)
                    .putString(SdkKeys.UID_KEY, userId)
                    .putString(SdkKeys.LOGIN_ACCOUNT_KEY, loginAccount)
                    .putString(SdkKeys.DISPLAY_NAME_KEY, userName)
                    .putString(SdkKeys.LOGIN_TOKEN_KEY, loginToken)
                    .putString(SdkKeys.GAME_TOKEN_KEY, gameToken)
                    .putString(SdkKeys.TIMESTAMP_KEY, timestamp)
                    .putString(SdkKeys.USER_TYPE_KEY, String.valueOf(type))
                    .apply();
        }
    }

    public void setRoleInfo(String serverId, String roleId, String roleName, String roleLevel) {
        this.serverId = serverId;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        // Role fields reach the file only when a context has been stored; otherwise they last
        // until the process ends.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().putString("SERVER_ID", serverId).putString("ROLE_ID", roleId)
                    .putString("ROLE_NAME", roleName).putString("ROLE_LEVEL", roleLevel).apply();
        }
    }

    /**
     * Forgets the user and the role; the language stays.
     */
    public void clearSession() {
        LogHelper.d(TAG, "clearSession");
        // The language fields, loginMethod, bindPlatform, mac and the pre-register state are left
        // untouched, both in memory and in the file.
        loggedIn = false;
        userId = "";
        loginAccount = "";
        userName = "";
        loginToken = "";
        gameToken = "";
        timestamp = "";
        // loginPwd is never written to the file, so clearing memory is enough for it.
        loginPwd = "";
        userType = UserType.NULL_TYPE;
        serverId = "";
        roleId = "";
        roleName = "";
        roleLevel = "";
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().remove("LOGGED_IN").remove(SdkKeys.UID_KEY).remove(SdkKeys.LOGIN_ACCOUNT_KEY)
                    .remove(SdkKeys.DISPLAY_NAME_KEY).remove(SdkKeys.LOGIN_TOKEN_KEY)
                    .remove(SdkKeys.GAME_TOKEN_KEY).remove(SdkKeys.TIMESTAMP_KEY)
                    .remove(SdkKeys.USER_TYPE_KEY).remove("SERVER_ID").remove("ROLE_ID")
                    .remove("ROLE_NAME").remove("ROLE_LEVEL").apply();
        }
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Same check as isLoggedIn.
     */
    public boolean isLogin() {
        return isLoggedIn();
    }

    public String getUserId() {
        return userId;
    }

    /**
     * getUid and getLoginUid return the same field as getUserId.
     */
    public String getUid() {
        return userId;
    }

    public String getLoginUid() {
        return userId;
    }

    public String getLoginAccount() {
        return loginAccount;
    }

    /**
     * Same field as getLoginAccount.
     */
    public String getLoginName() {
        return loginAccount;
    }

    /**
     * The display name, or the account when the server sent none.
     */
    public String getUserName() {
        // Example: with userName empty and loginAccount "guest01", this returns "guest01".
        return userName == null || userName.length() == 0 ? loginAccount : userName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    /**
     * Kept in memory only.
     */
    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Same field as getTimestamp.
     */
    public String getLoginTimestamp() {
        return timestamp;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
        // Saved through put, so before a context is stored only memory changes.
        put(SdkKeys.USER_TYPE_KEY, String.valueOf(userType));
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

    /**
     * The SDK language, e.g. "en-US".
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
        put("LANGUAGE", language);
    }

    /**
     * The zone the pages are shown for: the SDK language.
     */
    public String getZone() {
        // Reads the same field as getLanguage, so setLanguage changes both.
        return language;
    }

    /**
     * The language the game chose by its ISO code; 0 when it chose none.
     */
    public int getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(int languageCode) {
        this.languageCode = languageCode;
        put("LANGUAGE_CODE", languageCode);
    }

    /**
     * Same as setLanguageCode: the ISO value is stored under LANGUAGE_CODE.
     */
    public void setLanguageIso(int iso) {
        setLanguageCode(iso);
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setLoginMethod(String loginMethod) {
        this.loginMethod = loginMethod;
        put("LOGIN_METHOD", loginMethod);
    }

    public void setBindPlatform(String bindPlatform) {
        this.bindPlatform = bindPlatform;
        put("BIND_PLATFORM", bindPlatform);
    }

    /**
     * Whether the store history of this session holds the pre-register reward.
     */
    public boolean isFromPreRegister() {
        // Memory only, so it starts false in every new process; isFromPreRegisterCache reads the
        // stored uid instead.
        return preRegisterReward;
    }

    /**
     * Whether the pre-register reward was found for the current user in an earlier session.
     */
    public boolean isFromPreRegisterCache() {
        // Uses the current userId, so it is false before login and after clearSession empties it.
        return isPreRegister(userId);
    }

    public boolean isPreRegister(String uid) {
        SharedPreferences sp = getPrefs();
        // True only when a context is stored and uid is non-empty and equal to PRE_REGISTER_UID;
        // for example, a stored "1001" with uid "1001" gives true.
        return sp != null && uid != null && uid.length() > 0 && uid.equals(sp.getString("PRE_REGISTER_UID", ""));
    }

    public void setPreRegisterReward(boolean preRegisterReward) {
        this.preRegisterReward = preRegisterReward;
        if (preRegisterReward) {
            // Binds the mark to whichever userId is set when this is called; passing false clears
            // only the in-memory flag and leaves the stored uid until clearPreRegisterData.
            put("PRE_REGISTER_UID", userId);
        }
    }

    public void setPreRegisterData(StorePurchaseData preRegisterData) {
        this.preRegisterData = preRegisterData;
    }

    /**
     * The store purchase that carries the pre-register reward.
     */
    public StorePurchaseData getRewardConfig() {
        return preRegisterData;
    }

    /**
     * Resets the flag, the purchase and the stored uid together, so isFromPreRegister and
     * isPreRegister both turn false.
     */
    public void clearPreRegisterData() {
        preRegisterReward = false;
        preRegisterData = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().remove("PRE_REGISTER_UID").apply();
        }
    }

    private void put(String key, Object value) {
        // Writes through SharedPrefUtils with the same SP_NAME that getPrefs opens; with no
        // context the value stays in memory only.
        if (appContext != null) {
            SharedPrefUtils.put(appContext, SP_NAME, key, value);
        }
    }

    private SharedPreferences getPrefs() {
        // Null until init has run; every caller checks for null and skips the file.
        return appContext == null ? null : appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
