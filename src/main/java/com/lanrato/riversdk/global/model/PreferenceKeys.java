/*
 * String keys for stored user settings: display name, floating-view data and visibility, privacy
 * and age-rating dialog state, per-provider binding data, first code-login flag, agreement state
 * and user mode. Readers and writers find an entry by the constant's string value, so changing a
 * value points them at a different entry.
 */
package com.lanrato.riversdk.global.model;

import com.lanrato.riversdk.core.model.BaseModel;

/**
 * Holds only constants; nothing from BaseModel is used here.
 */
public class PreferenceKeys extends BaseModel {
    /**
     * 用户名
     */
    public static final String KEY_DISPLAY_NAME = "PREF_DISPLAY_NAME";

    /**
     * 浮标展示按钮信息
     */
    public static final String KEY_FLOAT_VIEW_URL = "PREF_FLOAT_VIEW_URL";
    /**
     * Falls under the same floating-view button comment as the URL key above it.
     */
    public static final String KEY_FLOAT_VIEW_FUN_INFO = "PREF_FLOAT_VIEW_FUN_INFO";
    /**
     * 浮标开启状态
     */
    public static final String KEY_FLOATVIEW_NEVER_SHOW = "PREF_FLOATVIEW_NEVER_SHOW";

    /**
     * 隐私弹框状态
     */
    public static final String KEY_SHOW_PRIVACY_RULE = "PREF_SHOW_PRIVACY_RULE";
    /**
     * 是否显示年龄分级弹框
     */
    public static final String KEY_SHOW_AGE_CLASSIFICATION_DIALOG = "PREF_SHOW_AGE_CLASSIFICATION_DIALOG";

    /**
     * 账号绑定信息
     */
    public static final String KEY_IS_BIND_GP = "PREF_IS_BIND_GP";
    /**
     * Each provider has three keys, for bind state, name and account. These match the five
     * providers whose values GlobalUserInfo caches.
     */
    public static final String KEY_GP_NAME = "PREF_GP_NAME";
    public static final String KEY_GP_ACCOUNT = "PREF_GP_ACCOUNT";

    public static final String KEY_IS_BIND_FB = "PREF_IS_BIND_FB";
    public static final String KEY_FB_NAME = "PREF_FB_NAME";
    public static final String KEY_FB_ACCOUNT = "PREF_FB_ACCOUNT";

    public static final String KEY_IS_BIND_TW = "PREF_IS_BIND_TW";
    public static final String KEY_TW_NAME = "PREF_TW_NAME";
    public static final String KEY_TW_ACCOUNT = "PREF_TW_ACCOUNT";

    public static final String KEY_IS_BIND_LINE = "PREF_IS_BIND_LINE";
    public static final String KEY_LINE_NAME = "PREF_LINE_NAME";
    public static final String KEY_LINE_ACCOUNT = "PREF_LINE_ACCOUNT";

    public static final String KEY_IS_BIND_NAVER = "PREF_IS_BIND_NAVER";
    public static final String KEY_NAVER_NAME = "PREF_NAVER_NAME";
    public static final String KEY_NAVER_ACCOUNT = "PREF_NAVER_ACCOUNT";

    /**
     * 是否首次 CODE 登录
     */
    public static final String KEY_FIRST_MIGRATE_CODE_LOGIN = "PREF_FIRST_MIGRATE_CODE_LOGIN";

    /**
     * 协议状态
     */
    public static final String KEY_AGREEMENT_STATE = "PREF_AGREEMENT_STATE";

    /**
     * 模式选择 key
     */
    public static final String KEY_USER_MODE = "PREF_USER_MODE";
}
