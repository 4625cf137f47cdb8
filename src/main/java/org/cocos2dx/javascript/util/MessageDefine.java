/*
 * Holds build switches, OBB expectations and the message keys and values exchanged with the JS
 * layer and the SDK.
 */
package org.cocos2dx.javascript.util;

public class MessageDefine {

    /**
     * The only mutable field, set and read by any code without synchronization.
     */
    public static long startTime;
    //是否启用u8sdk
    public static final boolean IS_SUPPORT_U8SDK = true;
    //是否启用obb
    public static final boolean IS_USE_OBB = true;
    //OBB文件版本号
    public static final int REMOTE_OBB_VERSION = 1;
    //需要每次修改更新obb的大小和md5
    public static final long OBB_FILE_LENGTH = 258649820;
    public static final String OBB_FILE_MD5 = "123324234";
    //渠道号码
    public static final int CHANNEL_NUMBER = 101;

    //上传角色信息的时候的类型；
    public static final int UPLOAD_DATA_TYPE = 9;

    //客户端发给js的消息
    public static final String PERMISSION_REQUEST = "permission_request";
    /**
     * These keys name the message sent to JS; the numeric strings below are the values.
     */
    public static final String SDK_LOGIN_SUCCEED = "sdk_login_succeed";
    public static final String LOGO_DISPLAY = "logo_display";
    public static final String CLIENT_INIT = "client_init";

    //客户端发给sdk的消息
    public static final String UPLOAD_NAME_LOSS = "custom_loss";
    
    //sdk发给JS的消息
    public static final String MESSAGE_PERMISSION_GRANTED = "1";//权限授予
    public static final String MESSAGE_PERMISSION_DENIED = "2";//权限拒绝
    public static final String MESSAGE_VALUE_SDK_LOGIN_SUCCESS = "601";//登录成功
    public static final String MESSAGE_VALUE_SDK_LOGIN_FAILURE = "602";//登录失败
    /**
     * Equal to MESSAGE_PERMISSION_GRANTED, so a receiver cannot tell them apart by value.
     */
    public static final String MESSAGE_DEFAULT_VALUE = "1"; //默认value;

}
