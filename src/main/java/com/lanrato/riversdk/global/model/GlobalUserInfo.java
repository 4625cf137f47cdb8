/*
 * Caches one user's third-party account data in a process-wide singleton: bind state, name and
 * account for five providers, plus a display name. Each getter returns the cached field unless it
 * is empty, and otherwise reads the value from GlobalLoginDao with the application context and
 * keeps what comes back. Setters change only the in-memory field, and clearCache empties every
 * field so that the next reads go back to the DAO. The context comes from init or initIfNeeded, or
 * lazily from the current activity when neither has supplied one.
 */
package com.lanrato.riversdk.global.model;

import android.content.Context;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.core.RiverSDKApplicationProxy;
import com.lanrato.riversdk.global.business.ProviderResolver;
import com.lanrato.riversdk.global.login.storage.GlobalLoginDao;

public class GlobalUserInfo {
    /**
     * Volatile makes the double-checked locking in getInstance work, because other threads cannot
     * see a half-built instance through this field.
     */
    private static volatile GlobalUserInfo instance;
    /**
     * A zero-length array used only as the monitor for creating the singleton.
     */
    private static byte[] lock = new byte[0];

    public static final String SHARED_PREF_NAME = "GlobalUserInformation";

    /**
     * Set by init and read only by initIfNeeded; the getters never check it.
     */
    private volatile boolean initialized = false;
    /**
     * Every cached field starts as "", so the first read of each getter falls through to
     * GlobalLoginDao.
     */
    private String gpBindState = "";
    private String fbBindState = "";
    private String twBindState = "";
    private String lineBindState = "";
    private String naverBindState = "";
    private String gpName = "";

    private String fbName = "";
    private String twName = "";
    private String lineName = "";
    private String naverName = "";
    private String gpAccount = "";
    private String fbAccount = "";
    private String twAccount = "";
    private String lineAccount = "";
    private String naverAccount = "";
    /**
     * Unlike the other fields this one starts as null, while clearCache later sets it to "".
     */
    private String displayName;

    /**
     * Holds the application context rather than an activity, so the long-lived singleton does not
     * keep an activity alive.
     */
    private Context appContext;

    private GlobalUserInfo() {
    }

    /**
     * The first null check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from creating two instances.
     */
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
     * A null context keeps any context stored earlier, but the instance is still marked
     * initialized.
     */
    public void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        initialized = true;
    }

    /**
     * A non-null context replaces the stored one on every call, even after initialization. init
     * runs only on the first call, where it repeats the same assignment and sets the flag.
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
        // The getters treat an empty field as not loaded, so after this reset each one reloads
        // from GlobalLoginDao. appContext and initialized are left as they are.
        gpBindState = "";
        fbBindState = "";
        twBindState = "";
        lineBindState = "";
        naverBindState = "";
        gpName = "";
        fbName = "";
        twName = "";
        lineName = "";
        naverName = "";
        gpAccount = "";
        fbAccount = "";
        twAccount = "";
        lineAccount = "";
        naverAccount = "";
        displayName = "";
    }

    public String getGpBindState() {
        // Lazy load: after clearCache the field is "", so the first call asks the DAO. If the DAO
        // also returns an empty value, the field stays empty and every later call asks the DAO
        // again.
        if (StringUtils.isEmpty(gpBindState)) {
            gpBindState = GlobalLoginDao.getInstance().getGpBindState(getAppContext());
        }
        return gpBindState;
    }

    /**
     * Only the cached copy changes; nothing here writes the value through GlobalLoginDao. Passing
     * an empty value makes the next getter reload it from the DAO. The other setters below work
     * the same way.
     */
    public void setGpBindState(String gpBindState) {
        this.gpBindState = gpBindState;
    }

    public String getFbBindState() {
        if (StringUtils.isEmpty(fbBindState)) {
            fbBindState = GlobalLoginDao.getInstance().getFbBindState(getAppContext());
        }
        return fbBindState;
    }

    public void setFbBindState(String fbBindState) {
        this.fbBindState = fbBindState;
    }

    public String getTwBindState() {
        if (StringUtils.isEmpty(twBindState)) {
            twBindState = GlobalLoginDao.getInstance().getTwBindState(getAppContext());
        }
        return twBindState;
    }

    public void setTwBindState(String twBindState) {
        this.twBindState = twBindState;
    }

    public String getLineBindState() {
        if (StringUtils.isEmpty(lineBindState)) {
            lineBindState = GlobalLoginDao.getInstance().getLineBindState(getAppContext());
        }
        return lineBindState;
    }

    public void setLineBindState(String lineBindState) {
        this.lineBindState = lineBindState;
    }

    public String getNaverBindState() {
        if (StringUtils.isEmpty(naverBindState)) {
            naverBindState = GlobalLoginDao.getInstance().getNaverBindState(getAppContext());
        }
        return naverBindState;
    }

    public void setNaverBindState(String naverBindState) {
        this.naverBindState = naverBindState;
    }

    public String getGpName() {
        if (StringUtils.isEmpty(gpName)) {
            gpName = GlobalLoginDao.getInstance().getGpName(getAppContext());
        }
        return gpName;
    }

    public void setGpName(String gpName) {
        this.gpName = gpName;
    }

    public String getFbName() {
        if (StringUtils.isEmpty(fbName)) {
            fbName = GlobalLoginDao.getInstance().getFbName(getAppContext());
        }
        return fbName;
    }

    public void setFbName(String fbName) {
        this.fbName = fbName;
    }

    public String getTwName() {
        if (StringUtils.isEmpty(twName)) {
            twName = GlobalLoginDao.getInstance().getTwName(getAppContext());
        }
        return twName;
    }

    public void setTwName(String twName) {
        this.twName = twName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getLineName() {
        if (StringUtils.isEmpty(lineName)) {
            lineName = GlobalLoginDao.getInstance().getLineName(getAppContext());
        }
        return lineName;
    }

    public void setNaverName(String naverName) {
        this.naverName = naverName;
    }

    public String getNaverName() {
        if (StringUtils.isEmpty(naverName)) {
            naverName = GlobalLoginDao.getInstance().getNaverName(getAppContext());
        }
        return naverName;
    }

    public String getGpAccount() {
        if (StringUtils.isEmpty(gpAccount)) {
            gpAccount = GlobalLoginDao.getInstance().getGpAccount(getAppContext());
        }
        return gpAccount;
    }

    public void setGpAccount(String gpAccount) {
        this.gpAccount = gpAccount;
    }

    public String getFbAccount() {
        if (StringUtils.isEmpty(fbAccount)) {
            fbAccount = GlobalLoginDao.getInstance().getFbAccount(getAppContext());
        }
        return fbAccount;
    }

    public void setFbAccount(String fbAccount) {
        this.fbAccount = fbAccount;
    }

    public String getTwAccount() {
        if (StringUtils.isEmpty(twAccount)) {
            twAccount = GlobalLoginDao.getInstance().getTwAccount(getAppContext());
        }
        return twAccount;
    }

    public void setTwAccount(String twAccount) {
        this.twAccount = twAccount;
    }

    public void setLineAccount(String lineAccount) {
        this.lineAccount = lineAccount;
    }

    public String getLineAccount() {
        if (StringUtils.isEmpty(lineAccount)) {
            lineAccount = GlobalLoginDao.getInstance().getLineAccount(getAppContext());
        }
        return lineAccount;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setNaverAccount(String naverAccount) {
        this.naverAccount = naverAccount;
    }

    public String getNaverAccount() {
        if (StringUtils.isEmpty(naverAccount)) {
            naverAccount = GlobalLoginDao.getInstance().getNaverAccount(getAppContext());
        }
        return naverAccount;
    }

    public String getDisplayName() {
        // Same lazy rule as the provider getters; the initial null also counts as not loaded here
        // only if StringUtils.isEmpty treats null as empty.
        if (StringUtils.isEmpty(displayName)) {
            displayName = GlobalLoginDao.getInstance().getDisplayName(getAppContext());
        }
        return displayName;
    }

    /**
     * Falls back to the current activity's application context when none was stored, and caches
     * it. It returns null if init was never given a context and there is no current activity; the
     * getters then pass that null on to the DAO.
     */
    public Context getAppContext() {
        if (appContext == null && RiverSDKApplicationProxy.getCurrentActivity() != null) {
            appContext = RiverSDKApplicationProxy.getCurrentActivity().getApplicationContext();
        }
        return appContext;
    }

    public String getSkinBrand() {
        // Not cached: the brand adapter is resolved again with the current context on each call.
        return ProviderResolver.getBrandAdapter(getAppContext()).getSkinBrand();
    }
}
