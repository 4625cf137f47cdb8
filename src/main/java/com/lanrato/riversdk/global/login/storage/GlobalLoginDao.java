/*
 * Overseas-login persistence layered on BaseLoginDao, a single shared instance that reads and
 * writes login values in SharedPreferences through SharedPrefUtils. spName, declared here, holds
 * agreement, age-dialog, migration, user-mode and float-view flags. loginSpName and
 * userInfoSpName, from the base class, hold credentials, cached float-view data, bind states and
 * the display name. saveBindAccounts and saveLoginInfo copy server responses both into the
 * GlobalUserInfo singleton and into storage, while the getters read storage only. Passwords are
 * encrypted with CryptoUtils before storage and decrypted on read, including each account-list
 * entry.
 */
package com.lanrato.riversdk.global.login.storage;

import android.content.Context;
import android.os.Bundle;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.common.utils.SharedPrefUtils;
import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.floatview.model.FunctionInfo;
import com.lanrato.riversdk.core.login.storage.BaseLoginDao;
import com.lanrato.riversdk.core.login.model.LoginAccount;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.core.model.UserSession;
import com.lanrato.riversdk.core.util.CryptoUtils;
import com.lanrato.riversdk.global.model.GlobalUserInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 海外版登录数据存储
 */
public class GlobalLoginDao extends BaseLoginDao {
    public static final String LOG_TAG = "GlobalLoginDao";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance; only
     * a caller that still finds it null inside the class lock constructs it.
     */
    private static volatile GlobalLoginDao instance = null;

    private GlobalLoginDao() {
    }

    public static GlobalLoginDao getInstance() {
        if (instance == null) {
            synchronized (GlobalLoginDao.class) {
                if (instance == null) {
                    instance = new GlobalLoginDao();
                }
            }
        }
        return instance;
    }

    /**
     * Preference file for this class's own flags, separate from the base class's loginSpName and
     * userInfoSpName.
     */
    protected static String spName = "RIVERSDK_GLOBAL_LOGIN_SP_STORAGE";

    /**
     * 将第三方的帐号绑定状态持久化
     */
    public void saveBindAccounts(Context context, UserType userType, JSONObject responseData)
            throws RuntimeException {
        // Five services are read, each with three fields: bind state IS_BIND_x, nickname x_NAME
        // and account x_ACCOUNT. optString returns "" for a missing key, so a partial response
        // overwrites the absent fields with empty strings in GlobalUserInfo and in the bundle. A
        // null responseData throws NullPointerException.
        String globalGpBindState;
        String gpName;
        String gpAccount;
        String globalFbBindState;
        String fbName;
        String fbAccount;
        String globalTwBindState;
        String twName;
        String twAccount;
        String globalLineBindState;
        String lineName;
        String lineAccount;
        String globalNaverBindState;
        String naverName;
        String naverAccount;

        final String KEY_GLOBAL_GP_BIND_STATE_ = "IS_BIND_GP";
        //根据key寻找对应的value值，key在jsonobject不存在时返回的是""
        globalGpBindState = responseData.optString(KEY_GLOBAL_GP_BIND_STATE_);
        // GlobalUserInfo is updated field by field before the bundle is written, so the in-memory
        // copy already holds the new values when saveBundle runs.
        GlobalUserInfo.getInstance().setGpBindState(globalGpBindState);
        final String KEY_GP_NAME = "GP_NAME";
        gpName = responseData.optString(KEY_GP_NAME);
        GlobalUserInfo.getInstance().setGpName(gpName);
        final String KEY_GP_ACCOUNT = "GP_ACCOUNT";
        gpAccount = responseData.optString(KEY_GP_ACCOUNT);
        GlobalUserInfo.getInstance().setGpAccount(gpAccount);

        final String KEY_GLOBAL_FB_BIND_STATE_ = "IS_BIND_FB";

        globalFbBindState = responseData.optString(KEY_GLOBAL_FB_BIND_STATE_);
        GlobalUserInfo.getInstance().setFbBindState(globalFbBindState);
        final String KEY_FB_NAME = "FB_NAME";
        fbName = responseData.optString(KEY_FB_NAME);
        GlobalUserInfo.getInstance().setFbName(fbName);
        final String KEY_FB_ACCOUNT = "FB_ACCOUNT";
        fbAccount = responseData.optString(KEY_FB_ACCOUNT);
        GlobalUserInfo.getInstance().setFbAccount(fbAccount);

        final String KEY_GLOBAL_TW_BIND_STATE_ = "IS_BIND_TW";
        globalTwBindState = responseData.optString(KEY_GLOBAL_TW_BIND_STATE_);
        GlobalUserInfo.getInstance().setTwBindState(globalTwBindState);
        final String KEY_TW_NAME = "TW_NAME";
        twName = responseData.optString(KEY_TW_NAME);
        GlobalUserInfo.getInstance().setTwName(twName);
        final String KEY_TW_ACCOUNT = "TW_ACCOUNT";
        twAccount = responseData.optString(KEY_TW_ACCOUNT);
        GlobalUserInfo.getInstance().setTwAccount(twAccount);

        final String KEY_GLOBAL_LINE_BIND_STATE_ = "IS_BIND_LINE";
        globalLineBindState = responseData.optString(KEY_GLOBAL_LINE_BIND_STATE_);
        GlobalUserInfo.getInstance().setLineBindState(globalLineBindState);
        final String KEY_LINE_NAME = "LINE_NAME";
        lineName = responseData.optString(KEY_LINE_NAME);
        GlobalUserInfo.getInstance().setLineName(lineName);
        final String KEY_LINE_ACCOUNT = "LINE_ACCOUNT";
        lineAccount = responseData.optString(KEY_LINE_ACCOUNT);
        GlobalUserInfo.getInstance().setLineAccount(lineAccount);

        final String KEY_GLOBAL_NAVER_BIND_STATE_ = "IS_BIND_NAVER";
        globalNaverBindState = responseData.optString(KEY_GLOBAL_NAVER_BIND_STATE_);
        GlobalUserInfo.getInstance().setNaverBindState(globalNaverBindState);
        final String KEY_NAVER_NAME = "NAVER_NAME";
        naverName = responseData.optString(KEY_NAVER_NAME);
        GlobalUserInfo.getInstance().setNaverName(naverName);
        final String KEY_NAVER_ACCOUNT = "NAVER_ACCOUNT";
        naverAccount = responseData.optString(KEY_NAVER_ACCOUNT);
        GlobalUserInfo.getInstance().setNaverAccount(naverAccount);
        // Storage keys are the response keys prefixed with PREF_, the same keys the bind getters
        // below read; all fifteen values go through a single saveBundle call.
        Bundle accountBundle = new Bundle();
        accountBundle.putString("PREF_IS_BIND_GP", globalGpBindState);
        accountBundle.putString("PREF_GP_NAME", gpName);
        accountBundle.putString("PREF_GP_ACCOUNT", gpAccount);
        accountBundle.putString("PREF_IS_BIND_FB", globalFbBindState);
        accountBundle.putString("PREF_FB_NAME", fbName);
        accountBundle.putString("PREF_FB_ACCOUNT", fbAccount);
        accountBundle.putString("PREF_IS_BIND_TW", globalTwBindState);
        accountBundle.putString("PREF_TW_NAME", twName);
        accountBundle.putString("PREF_TW_ACCOUNT", twAccount);
        accountBundle.putString("PREF_IS_BIND_LINE", globalLineBindState);
        accountBundle.putString("PREF_LINE_NAME", lineName);
        accountBundle.putString("PREF_LINE_ACCOUNT", lineAccount);
        accountBundle.putString("PREF_IS_BIND_NAVER", globalNaverBindState);
        accountBundle.putString("PREF_NAVER_NAME", naverName);
        accountBundle.putString("PREF_NAVER_ACCOUNT", naverAccount);

        GlobalLoginDao.getInstance().saveBundle(context, accountBundle);
    }

    /**
     * 更新同意协议状态
     */
    public void savePrivacyAccepted(Context context, boolean accepted) {
        // Stored as a boolean; isPrivacyAccepted returns false until this has been called once.
        SharedPrefUtils.put(context, spName, "PREF_AGREEMENT_STATE", accepted);
    }

    /**
     * 获取同意协议状态
     *
     * @return true：已同意，false：未同意
     */
    public boolean isPrivacyAccepted(Context context) {
        return SharedPrefUtils.get(context, spName, "PREF_AGREEMENT_STATE", false);
    }

    /**
     * 更新是否显示年龄分级弹窗
     *
     * @param showDialog 1：展示；0：不展示
     */
    public void saveAgeState(Context context, int showDialog) {
        // Stored as an int. needVerifyAge treats only 1 as shown.
        SharedPrefUtils.put(context, spName, "PREF_SHOW_AGE_CLASSIFICATION_DIALOG", showDialog);
    }

    /**
     * 获取是否显示年龄分级弹窗状态
     *
     * @return true：展示，false：不展示
     */
    public boolean needVerifyAge(Context context) {
        // Defaults to 1, so verification is required on a fresh install until saveAgeState stores
        // something else; saving 2, for example, also returns false.
        int result = SharedPrefUtils.get(context, spName, "PREF_SHOW_AGE_CLASSIFICATION_DIALOG", 1);
        return result == 1;
    }

    /**
     * 保存是否首次由老版本code登陆进行了帐号迁移
     *
     * @param isCodeLogin true，首次是老code登陆；false，不是
     */
    public void setMigrateCodeFlag(Context context, boolean isCodeLogin) {
        SharedPrefUtils.put(context, spName, "PREF_FIRST_MIGRATE_CODE_LOGIN", isCodeLogin);
    }

    /**
     * 返回是否首次由老版本code登陆进行了帐号迁移
     *
     * @return true，第一次code登陆；false，不是
     */
    public boolean isFirstMigrateCodeLogin(Context context) {
        // False until setMigrateCodeFlag stores true.
        return SharedPrefUtils.get(context, spName, "PREF_FIRST_MIGRATE_CODE_LOGIN", false);
    }

    /**
     * 获取登录模式
     */
    public String getUserMode(Context context) {
        // Returns "2" when no mode has been saved; otherwise the string exactly as given to
        // setUserMode.
        return SharedPrefUtils.get(context, spName, "PREF_USER_MODE", "2");
    }

    /**
     * 设置登录模式userMode
     */
    public void setUserMode(Context context, String userMode) {
        SharedPrefUtils.put(context, spName, "PREF_USER_MODE", userMode);
    }

    /**
     * 更新登录成功帐号的密码信息，密码属于敏感信息
     */
    @Override
    public void setPassword(Context context, String pwd) {
        // The session keeps the plain password and only the stored copy is encrypted. An empty
        // password skips encryption and is stored as given.
        UserSession.getInstance().setLoginPwd(pwd);
        if (StringUtils.isNotEmpty(pwd)) {
            pwd = CryptoUtils.getInstance().encrypt(pwd);
        }
        SharedPrefUtils.put(context, loginSpName, "PREF_PWD", pwd);
    }

    /**
     * 获取登录成功帐号的密码，密码属于敏感信息
     */
    @Override
    public String getPassword(Context context) {
        // Reverses setPassword: a non-empty stored value is decrypted, and an empty one comes back
        // as "", which is also the default when nothing was saved.
        String pwd = SharedPrefUtils.get(context, loginSpName, "PREF_PWD", "");
        if (StringUtils.isNotEmpty(pwd)) {
            pwd = CryptoUtils.getInstance().decrypt(pwd);
        }
        return pwd;
    }

    /**
     * 保存float/url值
     */
    public void setFloatViewUrl(Context context, String floatViewUrl) {
        // Kept in spName, unlike the function info below, which lives in loginSpName.
        SharedPrefUtils.put(context, spName, "PREF_FLOAT_VIEW_URL", floatViewUrl);
    }

    /**
     * 获取float/url值
     */
    public String getFloatViewUrl(Context context) {
        return SharedPrefUtils.get(context, spName, "PREF_FLOAT_VIEW_URL", "");
    }


    /**
     * 保存float/getFunctionInfo接口返回数据
     */
    public void setFloatViewFunInfo(Context context, FunctionInfo functionInfo) {
        if (functionInfo != null) {
            // Serialized with the shared Gson. A null argument stores an empty string, which
            // getFloatViewFunInfo reads back as null.
            String funInfoJson = JsonUtils.getGson().toJson(functionInfo);
            SharedPrefUtils.put(context, loginSpName, "PREF_FLOAT_VIEW_FUN_INFO", funInfoJson);
        } else {
            SharedPrefUtils.put(context, loginSpName, "PREF_FLOAT_VIEW_FUN_INFO", "");
        }
    }

    /**
     * 获取float/getFunctionInfo接口返回数据
     */
    public FunctionInfo getFloatViewFunInfo(Context context) {
        String funInfoJson = SharedPrefUtils.get(context, loginSpName, "PREF_FLOAT_VIEW_FUN_INFO", "");
        // Empty means never saved or cleared. Malformed JSON is logged and also yields null, so
        // callers must handle null in both cases.
        if (StringUtils.isEmpty(funInfoJson)) {
            return null;
        } else {
            FunctionInfo functionInfo = null;
            try {
                functionInfo = JsonUtils.getGson().fromJson(funInfoJson, FunctionInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.e(LOG_TAG, "getFloatViewFunInfo error:" + e.toString());
            }
            return functionInfo;
        }
    }

    /**
     * 保存浮标不再显示标识
     */
    public void setFloatViewNeverShow(Context context, boolean floatViewNeverShow) {
        SharedPrefUtils.put(context, spName, "PREF_FLOATVIEW_NEVER_SHOW", floatViewNeverShow);
    }

    /**
     * 获取浮标不再显示标识
     */
    public boolean isFloatViewNeverShow(Context context) {
        //默认显示
        return SharedPrefUtils.get(context, spName, "PREF_FLOATVIEW_NEVER_SHOW", false);
    }

    /**
     * 保存是否显示隐私规则
     * 0：未显示；1：已显示
     */
    public void savePrivacyRule(Context context, int showPrivacyRule) {
        // Kept as an int and read back by getPrivacyRule, which defaults to 0.
        SharedPrefUtils.put(context, spName, "PREF_SHOW_PRIVACY_RULE", showPrivacyRule);
    }

    /**
     * 返回是否显示使用条款：
     * 0：未显示；1：已显示,默认为0
     */
    public int getPrivacyRule(Context context) {
        return SharedPrefUtils.get(context, spName, "PREF_SHOW_PRIVACY_RULE", 0);
    }


    /**
     * 返回Google帐号绑定状态
     *
     * @return 1:已绑定，0：未绑定
     */
    public String getGpBindState(Context context) {
        // Bind states default to "0" when the key is absent, and nicknames and accounts default to
        // "". All of these getters read userInfoSpName, not spName.
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_IS_BIND_GP", "0");
    }

    /**
     * 返回Google账号的昵称
     */
    public String getGpName(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_GP_NAME", "");
    }

    /**
     * 返回Google账号
     */
    public String getGpAccount(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_GP_ACCOUNT", "");
    }

    /**
     * 返回Facebook帐号绑定状态
     *
     * @return 1:已绑定，0：未绑定
     */
    public String getFbBindState(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_IS_BIND_FB", "0");
    }

    /**
     * 返回fb账号的昵称
     */
    public String getFbName(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_FB_NAME", "");
    }

    /**
     * 返回fb账号
     */
    public String getFbAccount(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_FB_ACCOUNT", "");
    }

    /**
     * 返回Twitter帐号绑定状态
     *
     * @return 1:已绑定，0：未绑定
     */
    public String getTwBindState(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_IS_BIND_TW", "0");
    }

    /**
     * 返回twitter账号的昵称
     */
    public String getTwName(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_TW_NAME", "");
    }

    /**
     * 返回twitter账号
     */
    public String getTwAccount(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_TW_ACCOUNT", "");
    }


    /**
     * 返回LINE帐号绑定状态
     *
     * @return 1:已绑定，0：未绑定
     */
    public String getLineBindState(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_IS_BIND_LINE", "0");
    }

    /**
     * 返回line账号的昵称
     */
    public String getLineName(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_LINE_NAME", "");
    }

    /**
     * 返回line账号
     */
    public String getLineAccount(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_LINE_ACCOUNT", "");
    }


    /**
     * 返回Naver帐号绑定状态
     *
     * @return 1:已绑定，0：未绑定
     */
    public String getNaverBindState(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_IS_BIND_NAVER", "0");
    }

    /**
     * 返回Naver账号的昵称
     */
    public String getNaverName(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_NAVER_NAME", "");
    }

    /**
     * 返回Naver账号
     */
    public String getNaverAccount(Context context) {
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_NAVER_ACCOUNT", "");
    }

    public String getDisplayName(Context context) {
        // Written by saveLoginInfo when a response carries DISPLAY_NAME; empty if none ever has.
        return SharedPrefUtils.get(context, userInfoSpName, "PREF_DISPLAY_NAME", "");
    }

    public void setDisplayName(Context context, String displayName) {
        SharedPrefUtils.put(context, userInfoSpName, "PREF_DISPLAY_NAME", displayName);
    }

    /**
     * 保存登录成功所返回的数据
     *
     * @param type 登录方式，用于区分json的解析
     * @param json 服务端返回的数据
     */
    @Override
    public void saveLoginInfo(Context context, UserType type, JSONObject json) {
        // The base class saves the common fields first. The display name is saved only when the
        // key is present, so a response without it keeps the earlier stored name.
        super.saveLoginInfo(context, type, json);
        if (json != null && json.has("DISPLAY_NAME")) {
            String displayName = json.optString("DISPLAY_NAME");

            setDisplayName(context, displayName);
            GlobalUserInfo.getInstance().setDisplayName(displayName);
        }
    }

    @Override
    public void saveCredentials(Context context, String loginName, String pwd, UserType type) {
        // Name and password are saved only for NORMAL_TYPE with both non-empty. Third-party logins
        // and incomplete input still record the user type and set the login status to true.
        if (UserType.NORMAL_TYPE == type) {
            if (StringUtils.isNotEmpty(loginName) && StringUtils.isNotEmpty(pwd)) {
                setLoginName(context, loginName);
                // setPassword and saveEncryptedCredentials each receive the plain password and
                // encrypt it themselves, so it is encrypted once per storage location.
                setPassword(context, pwd);
                saveEncryptedCredentials(context, loginName, pwd);
            }
        }

        setUserType(context, type);
        setLoginStatus(context, true);
    }

    @Override
    public void saveEncryptedCredentials(Context context, String loginName, String pwd) {
        // Returns before saving anything when either part is empty, so the base class is never
        // given an empty name or password from here.
        if (StringUtils.isEmpty(loginName) || StringUtils.isEmpty(pwd)) {
            return;
        }
        // Encrypted before the base class stores it; getAccountList decrypts each entry's password
        // on read.
        pwd = CryptoUtils.getInstance().encrypt(pwd);
        super.saveEncryptedCredentials(context, loginName, pwd);
    }

    /**
     * 返回当前登录的所有帐号
     */
    @Override
    public ArrayList<LoginAccount> getAccountList(Context context) {
        // Stored as comma-separated "account-encryptedPwd" entries, e.g. "a-<enc1>,b-<enc2>". Each
        // entry must contain "-", or substring throws StringIndexOutOfBoundsException. It is split
        // at its last "-": the account may hold one, the Base64 password never does.
        String accountString = SharedPrefUtils.get(context, loginSpName, "PREF_ACCOUNTS", "");
        // Returns an empty list, never null, when nothing is stored.
        ArrayList<LoginAccount> accountLists = new ArrayList<>();
        if (StringUtils.isNotEmpty(accountString)) {
            String[] accountArray = accountString.split(",");
            // split never returns null, but a value made only of commas, such as ",,", splits into
            // zero entries.
            if (accountArray == null || accountArray.length == 0) {
                return accountLists;
            }
            for (int i = 0; i < accountArray.length; i++) {
                String accountPwd = accountArray[i];
                int split = accountPwd.lastIndexOf("-");
                // E.g. "a-b-XYZ" gives account "a-b" and encrypted password "XYZ", which is then
                // decrypted; entries keep their stored order.
                String account = accountPwd.substring(0, split);
                String pwd = accountPwd.substring(split + 1);
                //存储的pwd是加密的
                accountLists.add(new LoginAccount(account, CryptoUtils.getInstance().decrypt(pwd)));
            }
        }
        return accountLists;
    }
}
