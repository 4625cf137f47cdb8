/*
 * Collects the string keys shared across the SDK, so that code writing a value and code reading it
 * use one spelling. Each key is a public static final String set from a literal, which makes it a
 * compile-time constant that Java copies into every class using it; a changed value only takes
 * effect in callers that are recompiled. The keys carry no behaviour, and matching on them is
 * exact, so case matters.
 */
package com.lanrato.riversdk.core.constant;

/**
 * des:整个SDK通用的key
 */
public class SdkKeys {

    /**
     * TW, LINE, NAVER, GP and FB each get the same trio of upper-case keys: an IS_BIND_ flag key,
     * a _NAME key and an _ACCOUNT key.
     */
    public static final String IS_BIND_TW_KEY = "IS_BIND_TW";
    public static final String TW_NAME_KEY = "TW_NAME";
    public static final String TW_ACCOUNT_KEY = "TW_ACCOUNT";

    public static final String IS_BIND_LINE_KEY = "IS_BIND_LINE";
    public static final String LINE_NAME_KEY = "LINE_NAME";
    public static final String LINE_ACCOUNT_KEY = "LINE_ACCOUNT";

    public static final String IS_BIND_NAVER_KEY = "IS_BIND_NAVER";
    public static final String NAVER_NAME_KEY = "NAVER_NAME";
    public static final String NAVER_ACCOUNT_KEY = "NAVER_ACCOUNT";

    public static final String FIRST_PLAY_KEY = "FIRST_PLAY";

    public static final String ISLOGOUT_KEY = "ISLOGOUT";

    public static final String GAME_TOKEN_KEY = "GAME_TOKEN";
    public static final String LOGIN_TOKEN_KEY = "LOGIN_TOKEN";

    public static final String UPDATE_KEY = "UPDATE";
    public static final String DOWNLOAD_URL_KEY = "DOWNLOAD_URL";
    public static final String VERSION_KEY = "VERSION";
    /**
     * VERSION_KEY and VERSION_LOWER_KEY differ only in case; string lookups are case-sensitive, so
     * "VERSION" and "version" reach different entries and the spelling must match the data being
     * read.
     */
    public static final String VERSION_LOWER_KEY = "version";

    public static final String  ZA_STATE_KEY = "ZA_STATE";

    public static final String ERROR_CODE_KEY = "ERROR_CODE";

    public static final String ANDROID_TERMS_STATE_KEY = "ANDROID_TERMS_STATE";

    /**
     * From here on, lower camelCase keys such as sign and requestId sit beside upper snake case
     * ones; the string value must match its source exactly, whatever the constant is called.
     */
    public static final String SIGN_KEY = "sign";
    public static final String REQUEST_ID_KEY = "requestId";
    public static final String MERCHANT_NAME_KEY = "merchantName";
    public static final String EXT_RESERVED_KEY = "extReserved";

    public static final String RULE_STYLE_KEY = "RULE_STYLE";


    public static final String CUSTOM_DIALOG_KEY = "CUSTOM_DIALOG";
    /**
     * RESULT_KEY is "result", the same literal CustomDialogManager reads with optInt, whereas
     * RESULT_FLAG_KEY further down is "RESULT" in capitals, a different key.
     */
    public static final String RESULT_KEY = "result";

    public static final String FORWARD_LINK_KEY = "FORWARD_LINK";

    public static final String ANDROID_STATE_KEY = "ANDROID_STATE";
    public static final String FUNCTION_ICON_KEY = "FUNCTION_ICON";
    public static final String FUNCTION_OPEN_KEY = "FUNCTION_OPEN";
    public static final String ROLE_LEVEL_LIMIT_KEY = "ROLE_LEVEL_LIMIT";
    public static final String SHOW_RED_POINT_KEY = "SHOW_RED_POINT";
    public static final String SHOW_RED_TIME_KEY = "SHOW_RED_TIME";
    public static final String HAS_RED_POINT_KEY = "HAS_RED_POINT";

    public static final String WEB_VIEW_TOKEN_KEY = "WEB_VIEW_TOKEN";

    public static final String DISPLAY_NAME_KEY = "DISPLAY_NAME";

    public static final String UPLOAD_ID_KEY = "uploadId";
    public static final String IS_ALLOWED_KEY = "isAllowed";
    public static final String TOKEN_KEY = "token";
    public static final String PARTS_KEY = "parts";
    public static final String PART_KEY = "part";
    public static final String URL_KEY = "url";
    public static final String CONFIG_KEY = "config";
    public static final String TOKEN_V_KEY = "token_v";

    public static final String NEED_COMPLETE_KEY = "NEED_COMPLETE";

    public static final String REMARK_KEY = "REMARK";
    public static final String MONEY_KEY = "money";
    public static final String CP_ORDER_ID_KEY = "cpOrderId";
    public static final String CO_ORDER_ID_KEY = "coOrderId";
    public static final String SDK_ORDER_ID_KEY = "sdkOrderId";

    public static final String ACCOUNT_BAN_KEY = "ACCOUNT_BAN";
    public static final String BAN_START_DATE_KEY = "BAN_START_DATE";
    public static final String BAN_REASON_KEY = "BAN_REASON";
    public static final String NEED_POPUP_KEY = "NEED_POPUP";
    public static final String POPUP_BTN_URL_KEY = "POPUP_BTN_URL";
    public static final String POPUP_BTN_TEXT_KEY = "POPUP_BTN_TEXT";

    public static final String TOKEN_U_KEY = "token_u";
    public static final String TOKEN_D_KEY = "token_d";
    public static final String TOKEN_Z_KEY = "token_z";
    public static final String DEVICE_KEY = "device";

    public static final String SDK_STATE_KEY = "sdk_state";
    public static final String SDK_ICON_KEY = "sdk_icon";
    public static final String FUNCTION_LISTS_KEY = "function_lists";
    /**
     * ITEM_ID_KEY holds "ID", the same string as ID_KEY below, so both constants read and write
     * the same entry.
     */
    public static final String ITEM_ID_KEY = "ID";
    public static final String ACTIVITY_ID_KEY = "ACTIVITY_ID";
    public static final String GAME_ID_KEY = "GAME_ID";
    public static final String FUNCTION_CONFIG_ID_KEY = "FUNCTION_CONFIG_ID";
    public static final String FUNCTION_TYPE_KEY = "FUNCTION_TYPE";
    public static final String FUNCTION_NAME_KEY = "FUNCTION_NAME";

    public static final String CODE_KEY = "code";
    /**
     * DATA_KEY is "data", the same field name CustomDialogManager reads and passes to Gson as the
     * dialog config.
     */
    public static final String DATA_KEY = "data";
    /**
     * ERROR_CODE_LOWER_KEY ("error_code") and ERROR_CODE_KEY ("ERROR_CODE") are distinct keys, not
     * aliases.
     */
    public static final String ERROR_CODE_LOWER_KEY = "error_code";
    public static final String MSG_KEY = "msg";

    public static final String LOGIN_ACCOUNT_KEY = "LOGIN_ACCOUNT";
    public static final String ID_KEY = "ID";
    public static final String UID_KEY = "UID";
    public static final String SID_KEY = "SID";
    public static final String PID_KEY = "PID";
    public static final String EMAIL_KEY = "EMAIL";
    public static final String TIMESTAMP_KEY = "TIMESTAMP";

    public static final String IS_BINDING_KEY = "IS_BINDING";
    public static final String RESULT_FLAG_KEY = "RESULT";
    public static final String BINDING_USER_KEY = "BINDING_USER";

    public static final String USER_TYPE_KEY = "USER_TYPE";
    public static final String LOGIN_UNIQUEID_KEY = "LOGIN_UNIQUEID";



    public static final String ORDER_ID_KEY = "orderId";
    public static final String PRODUCT_ID_KEY = "productId";

    public static final String ISLAST_KEY = "ISLAST";



    public static final String IS_BIND_GP_KEY = "IS_BIND_GP";
    public static final String GP_NAME_KEY = "GP_NAME";
    public static final String GP_ACCOUNT_KEY = "GP_ACCOUNT";

    public static final String IS_BIND_FB_KEY = "IS_BIND_FB";
    public static final String FB_NAME_KEY = "FB_NAME";
    public static final String FB_ACCOUNT_KEY = "FB_ACCOUNT";




}
