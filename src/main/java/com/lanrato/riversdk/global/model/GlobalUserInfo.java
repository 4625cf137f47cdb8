package com.lanrato.riversdk.global.model;

import android.content.Context;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.global.business.ProviderResolver;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;

/**
 * Process-wide holder of the current user's session fields. Fields start as "" and are filled
 * either by setters or lazily from GlobalLoginDao.
 */
public class GlobalUserInfo {
    /**
     * Volatile so that the double-checked lock in getInstance never publishes a partly built
     * object.
     */
    private static volatile GlobalUserInfo instance;
    /**
     * Used only as a monitor for creating the singleton.
     */
    private static byte[] lock = new byte[0];

    public static final String SHARED_PREF_NAME = "GlobalUserInformation";

    private volatile boolean initialized = false;
    private String token = "";
    private String openId = "";
    private String sessionKey = "";
    private String nickname = "";
    private String avatarUrl = "";
    private String email = "";

    private String phone = "";
    private String birthday = "";
    private String gender = "";
    private String loginType = "";
    private String region = "";
    private String language = "";
    private String country = "";
    private String platformId = "";
    private String deviceId = "";
    /**
     * Starts as null, unlike the other fields. After clearCache it is "" like the rest.
     */
    private String serverTicket;

    private Context appContext;

    private GlobalUserInfo() {
    }

    public static GlobalUserInfo getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GlobalUserInfo();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the caller's context, so an Activity is not held
     * for the life of the process.
     */
    public void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        initialized = true;
    }

    /**
     * The context is refreshed on every call. init only runs the first time, which sets
     * initialized.
     */
    public void initIfNeeded(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (!initialized) {
            init(context);
        }
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        token = "";
        openId = "";
        sessionKey = "";
        nickname = "";
        avatarUrl = "";
        email = "";
        phone = "";
        birthday = "";
        gender = "";
        loginType = "";
        region = "";
        language = "";
        country = "";
        platformId = "";
        deviceId = "";
        serverTicket = "";
    }

    /**
     * Each getter uses the same rule: an empty field is reloaded from GlobalLoginDao and cached.
     * Setting "" therefore forces the next read to hit storage.
     */
    public String getToken() {
        if (StringUtils.isEmpty(token)) {
            token = GlobalLoginDao.getInstance().getGpBindState(getAppContext());
        }
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOpenId() {
        if (StringUtils.isEmpty(openId)) {
            openId = GlobalLoginDao.getInstance().getFbBindState(getAppContext());
        }
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getSessionKey() {
        if (StringUtils.isEmpty(sessionKey)) {
            sessionKey = GlobalLoginDao.getInstance().getTwBindState(getAppContext());
        }
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getNickname() {
        if (StringUtils.isEmpty(nickname)) {
            nickname = GlobalLoginDao.getInstance().getLineBindState(getAppContext());
        }
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        if (StringUtils.isEmpty(avatarUrl)) {
            avatarUrl = GlobalLoginDao.getInstance().getNaverBindState(getAppContext());
        }
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        if (StringUtils.isEmpty(email)) {
            email = GlobalLoginDao.getInstance().getGpName(getAppContext());
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        if (StringUtils.isEmpty(phone)) {
            phone = GlobalLoginDao.getInstance().getFbName(getAppContext());
        }
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthday() {
        if (StringUtils.isEmpty(birthday)) {
            birthday = GlobalLoginDao.getInstance().getTwName(getAppContext());
        }
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getGender() {
        if (StringUtils.isEmpty(gender)) {
            gender = GlobalLoginDao.getInstance().getLineName(getAppContext());
        }
        return gender;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getLoginType() {
        if (StringUtils.isEmpty(loginType)) {
            loginType = GlobalLoginDao.getInstance().getNaverName(getAppContext());
        }
        return loginType;
    }

    public String getRegion() {
        if (StringUtils.isEmpty(region)) {
            region = GlobalLoginDao.getInstance().getGpAccount(getAppContext());
        }
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getLanguage() {
        if (StringUtils.isEmpty(language)) {
            language = GlobalLoginDao.getInstance().getFbAccount(getAppContext());
        }
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        if (StringUtils.isEmpty(country)) {
            country = GlobalLoginDao.getInstance().getTwAccount(getAppContext());
        }
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getPlatformId() {
        if (StringUtils.isEmpty(platformId)) {
            platformId = GlobalLoginDao.getInstance().getLineAccount(getAppContext());
        }
        return platformId;
    }

    public void setServerTicket(String serverTicket) {
        this.serverTicket = serverTicket;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        if (StringUtils.isEmpty(deviceId)) {
            deviceId = GlobalLoginDao.getInstance().getNaverAccount(getAppContext());
        }
        return deviceId;
    }

    public String getServerTicket() {
        if (StringUtils.isEmpty(serverTicket)) {
            serverTicket = GlobalLoginDao.getInstance().getDisplayName(getAppContext());
        }
        return serverTicket;
    }

    /**
     * Falls back to the current activity's application context when init was never given one. It
     * returns null if neither is available, and the DAO reads above then receive null.
     */
    public Context getAppContext() {
        if (appContext == null && RiverSDKApplicationProxy.getCurrentActivity() != null) {
            appContext = RiverSDKApplicationProxy.getCurrentActivity().getApplicationContext();
        }
        return appContext;
    }

    /**
     * Needs a context from getAppContext, so it depends on init having run or an activity being
     * current.
     */
    public String getDeviceFingerprint() {
        return ProviderResolver.getBrandAdapter(getAppContext()).getFingerprint();
    }
}
