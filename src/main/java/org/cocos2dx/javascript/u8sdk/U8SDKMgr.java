/*
 * Connects the game's JavaScript layer to the U8 platform SDK. Static entry points for login,
 * payment through sdkVip, role data upload, account pages, logout and exit pass their decoded
 * parameters to U8Platform. init registers the one listener whose callbacks report back by
 * evaluating "cc.<name>(...)" strings on the GL thread, with string arguments passed through
 * escapeJsString. Activity lifecycle, new-intent, activity-result and permission-result events are
 * forwarded unchanged to U8SDK. The listener's responses to JS only happen after init has
 * registered it.
 */
package org.cocos2dx.javascript.u8sdk;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.global.dzgjp.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.u8.sdk.PayParams;
import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.platform.U8ExitListener;
import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.platform.U8Platform;
import com.u8.sdk.plugin.U8SpecialInterface;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SplashActivity;
import org.cocos2dx.javascript.bugly.BuglyExt;
import org.cocos2dx.javascript.util.InstallAPK;
import org.cocos2dx.javascript.util.MessageDefine;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class U8SDKMgr {
    /**
     * Fixed names of global cc.* JS functions that the evalString calls invoke; the JS side must
     * define a function with each of these exact names.
     */
    private static final String installAPKFailCallback = "installAPKFailReturn";
    private static final String loginCallback = "loginReturn";
    private static final String logoutCallback = "logoutReturn";
    private static final String switchAccountCallback = "switchAccountReturn";
    private static final String paySucCallback = "paySucReturn";
    private static final String payFailCallback = "payFailReturn";

    public static boolean checkIsSupportSDK() {
        return MessageDefine.IS_SUPPORT_U8SDK;
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        // The extra 16 characters leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void installAPK(String path, String filename) {
        // Delegates to InstallAPK, passing the activity in both of the first two positions and
        // installAPKFailCallback as the callback name; filename is not forwarded.
        InstallAPK.installAPK(AppActivity.getInstance(), AppActivity.getInstance(), installAPKFailCallback, path);
    }

    public static void init() {

        // 初始化SDK
        U8Platform.getInstance().init(AppActivity.getInstance(), new U8InitListener() {
            @Override
            public void onInitResult(int code, String msg) {
                Log.d("U8SDK", "init result.code:" + code + ";msg:" + msg);
                Log.d("U8SDK", "curr start from game center:" + U8SpecialInterface.getInstance().isFromGameCenter(AppActivity.getInstance()));
                // Only code 1 is handled. It sends two native events under LOGO_DISPLAY, first
                // with CLIENT_INIT and then with the default value.
                if (code == 1) {
                    // 初始化成功
                    uploadNative(MessageDefine.LOGO_DISPLAY, MessageDefine.CLIENT_INIT);
                    uploadNative(MessageDefine.LOGO_DISPLAY, MessageDefine.MESSAGE_DEFAULT_VALUE);
                }
            }

            @Override
            public void onLoginResult(int code, UToken token) {
                Log.d("U8SDK", "login result.code:" + code);
                // Codes other than 4 and 5 are ignored.
                switch (code) {
                    case 4: {
                        // 登录成功
                        final String userId = token.getUserID();
                        final String tokenStr = token.getToken();
                        final String platformUserId = token.getSdkUserID();
                        final String platformUserName = token.getSdkUsername();
                        // The Bugly user id is set before JS is told, so later crash reports carry
                        // this user.
                        CrashReport.setUserId(userId);
                        AppActivity.getInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: userId u1 and token t"x produce
                                // cc.loginReturn("u1","t\"x",...), with each of the four fields
                                // escaped separately.
                                Cocos2dxJavascriptJavaBridge.evalString("cc." + loginCallback + "(\"" + escapeJsString(userId) + "\",\"" + escapeJsString(tokenStr) + "\",\"" + escapeJsString(platformUserId) + "\",\"" + escapeJsString(platformUserName) + "\")");
                            }
                        });
                        Toast.makeText(AppActivity.getContext(), R.string.yq_toast_text_02, Toast.LENGTH_LONG).show();
                        AppActivity.getInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("cc.eventUploadReturn(\"sdk_login_succeed\",\"601\")");
                            }
                        });
                    }
                    break;
                    case 5: {
                        // 登录失败
                        Log.d("U8SDK", "login failed from sdk.");
                        Toast.makeText(AppActivity.getContext(), R.string.yq_toast_text_03, Toast.LENGTH_LONG).show();
                        AppActivity.getInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("cc.eventUploadReturn(\"sdk_login_succeed\",\"602\")");
                            }
                        });
                        // After a failed login the SDK's account switch is started, and its
                        // success arrives in onSwitchAccount.
                        switchAccount();
                    }
                    break;

                }
            }

            @Override
            public void onProductQueryResult(List<ProductQueryResult> resultList) {
            }

            @Override
            public void onLogout() {
                Log.d("U8SDK", "logout success");
                AppActivity.getInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // JS receives the logout with no arguments.
                        Cocos2dxJavascriptJavaBridge.evalString("cc." + logoutCallback + "()");
                    }
                });

            }

            // 支付结果回调
            @Override
            public void onPayResult(int code, String msg) {
                Log.d("U8SDK", "pay result. code:" + code + ";msg:" + msg);
                // Code 10 is success; 11, 33 and 34 are failures; every other code is ignored.
                switch (code) {
                    case 10: {
                        // 支付成功
                        JSONObject objJson = JSONObject.parseObject(msg);
                        final String mallId = objJson.getString("mallId");
                        AppActivity.getInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.evalString("cc." + paySucCallback + "(\"" + escapeJsString(mallId) + "\")");
                            }
                        });
                    }
                    break;
                    case 11:
                    case 33:
                    case 34:
                        AppActivity.getInstance().runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Failures pass the raw numeric code, for example
                                // cc.payFailReturn(33).
                                Cocos2dxJavascriptJavaBridge.evalString("cc." + payFailCallback + "(" + code + ")");
                            }
                        });
                        // 支付失败
                        break;

                }
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onSwitchAccount(UToken token) {
                // Follows the login-success path: the same four token fields go to
                // switchAccountReturn, followed by the same toast and the 601 event.
                final String userId = token.getUserID();
                final String tokenStr = token.getToken();
                final String platformUserId = token.getSdkUserID();
                final String platformUserName = token.getSdkUsername();
                CrashReport.setUserId(userId);
                AppActivity.getInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("cc." + switchAccountCallback + "(\"" + escapeJsString(userId) + "\",\"" + escapeJsString(tokenStr) + "\",\"" + escapeJsString(platformUserId) + "\",\"" + escapeJsString(platformUserName) + "\")");
                    }
                });
                Toast.makeText(AppActivity.getInstance(), R.string.yq_toast_text_02, Toast.LENGTH_LONG).show();
                AppActivity.getInstance().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("cc.eventUploadReturn(\"sdk_login_succeed\",\"601\")");
                    }
                });
            }

            // 单笔支付结果回调
            @Override
            public void onSinglePayResult(int code, U8Order order) {

            }

            // 实名认证回调
            @Override
            public void onRealnameResult(URealNameInfo realnameInfo) {
                Log.d("U8SDK", "实名认证结果[" + realnameInfo.getResultType() + "][" + realnameInfo.isRealname() + "][" + realnameInfo.getAge() + "]");
            }

            // SDK扩展接口结果回调
            @Override
            public void onResult(int code, String msg) {
                switch (code) {
                    case 29:
                        // 实名认证
                        Log.d("U8SDK", "实名认证结果[" + Integer.valueOf(msg) + "]");
                        break;
                    case 60: {
                        Log.d("U8SDK", "手机号绑定成功");
                    }
                    break;
                    case 61:
                        Log.d("U8SDK", "手机号绑定失败");
                        break;
                }
            }

        });
    }

    /**
     * U8Platform is always queried. U8User is queried as well when it reports support for
     * queryAntiAddiction, so both calls can be made in one invocation.
     */
    public static void realName() {
        U8Platform.getInstance().queryAntiAddiction();
        if (U8User.getInstance().isSupport("queryAntiAddiction")) {
            U8User.getInstance().queryAntiAddiction();
        }
    }

    /**
     * SDK调用方法
     */

    // 登陆接口调用
    public static void login(String uploadData) {
        // Login uses the context held by U8SDK rather than AppActivity; uploadData is not read.
        U8Platform.getInstance().login(U8SDK.getInstance().getContext());
    }

    // 账号中心调用
    public static void showAccountCenter() {
        U8Platform.getInstance().ShowUserCenter(AppActivity.getInstance());
    }

    public static void queryAntiAddiction() {
        U8Platform.getInstance().queryAntiAddiction();
    }

    /**
     * cusOrder is a JSON object, and its roleName is Base64 text that is decoded and then
     * URL-decoded. Buy count is fixed at 1, and the extension field repeats orderId. If parsing
     * throws, the exception is reported and pay still runs with whatever fields were set before
     * the failure.
     */
    public static void sdkVip(String cusOrder, String extra1, String extra2) {
        final PayParams payParams = new PayParams();
        try {
            JSONObject jsonObj = JSONObject.parseObject(cusOrder);
            String orderId = jsonObj.getString("orderId");
            String role_name_in_base64 = jsonObj.getString("roleName");
            // Base64.DEFAULT decoding, then the bytes become a String in the default charset
            // before Uri.decode undoes percent escapes.
            String s = new String(Base64.decode(role_name_in_base64, Base64.DEFAULT));
            String role_name = Uri.decode(s);
            payParams.setProductId(jsonObj.getString("productId"));
            payParams.setProductName(jsonObj.getString("productName"));
            payParams.setProductDesc(jsonObj.getString("productDesc"));
            payParams.setPrice(jsonObj.getIntValue("price"));
            payParams.setBuyNum(1);
            payParams.setRatio(jsonObj.getIntValue("ratio"));
            payParams.setGameCoin(jsonObj.getIntValue("gameCoin"));
            payParams.setCoinNum(jsonObj.getIntValue("coinNum"));
            payParams.setServerId(jsonObj.getString("serverId"));
            payParams.setServerName(jsonObj.getString("serverName"));
            payParams.setRoleId(jsonObj.getString("roleId"));
            payParams.setRoleLevel(jsonObj.getIntValue("roleLevel"));
            payParams.setRoleName(role_name);
            payParams.setVip(jsonObj.getString("vip"));
            payParams.setSdkTime(jsonObj.getString("sdkTime"));
            payParams.setExtension(jsonObj.getString("orderId"));
            payParams.setMallId(jsonObj.getString("mallId"));

            Log.d("U8SDK", "sdkPay.orderId:" + orderId);
        } catch (Exception e) {
            BuglyExt.postException(e);
            e.printStackTrace();
        }
        // 支付接口调用
        U8Platform.getInstance().pay(AppActivity.getInstance(), payParams);
    }

    // 求助界面
    public static void faq() {
        U8Platform.getInstance().faq(AppActivity.getInstance());
    }

    // 论坛界面
    public static void showBBS() {
        U8Platform.getInstance().showBbs(AppActivity.getInstance());
    }

    // 礼包界面
    public static void showGift() {
        U8Platform.getInstance().showGift(AppActivity.getInstance());
    }

    // 手机绑定界面
    public static void bindPhone() {
        U8Platform.getInstance().bindPhone(AppActivity.getInstance());
    }

    // 角色信息上报
    public static void submitExtraData(String cusData) {
        // Nothing here catches errors. A missing or non-numeric serverId, moneyNum,
        // roleCreateTime, roleLevelUpTime, totalCoin, consumeCoin, itemConsumeTime or
        // powerChangeTime throws NumberFormatException to the caller before anything is submitted.
        JSONObject jsonObj = JSONObject.parseObject(cusData);
        UserExtraData data = new UserExtraData();
        String role_name_in_base64 = jsonObj.getString("roleName");
        String s = new String(Base64.decode(role_name_in_base64, Base64.DEFAULT));
        String role_name = Uri.decode(s);
        data.setDataType(jsonObj.getIntValue("dataType"));
        data.setServerID(Integer.parseInt(jsonObj.getString("serverId")));
        data.setServerName(jsonObj.getString("serverName"));
        data.setRoleID(jsonObj.getString("roleId"));
        data.setRoleName(role_name);
        data.setRoleLevel(jsonObj.getString("roleLevel"));
        data.setRoleType(jsonObj.getString("roleType"));
        data.setRoleBronLevel(jsonObj.getString("roleBronLevel"));
        data.setPower(jsonObj.getString("power"));
        data.setPartyName(jsonObj.getString("partyName"));
        data.setVip(jsonObj.getString("vip"));
        // Device OS is always sent as "2", the same value uploadNative uses.
        data.setDeviceOS("2");
        data.setMoneyNum(Integer.parseInt(jsonObj.getString("moneyNum")));
        data.setRoleCreateTime(Long.parseLong(jsonObj.getString("roleCreateTime")));
        data.setRoleLevelUpTime(Long.parseLong(jsonObj.getString("roleLevelUpTime")));
        data.setTotleCoin(Integer.parseInt(jsonObj.getString("totalCoin")));
        data.setConsumeCoin(Integer.parseInt(jsonObj.getString("consumeCoin")));
        data.setItem_id(jsonObj.getString("itemId"));
        data.setItem_name(jsonObj.getString("itemName"));
        data.setItem_total_price(jsonObj.getString("itemTotalPrice"));
        data.setItem_remain_coin(jsonObj.getString("itemRemainCoin"));
        data.setItem_consume_time(Integer.parseInt(jsonObj.getString("itemConsumeTime")));
        data.setRanking(jsonObj.getString("ranking"));
        data.setPowerChangeTime(Integer.parseInt(jsonObj.getString("powerChangeTime")));
        data.setEventKey(jsonObj.getString("eventKey"));
        data.setEventName(jsonObj.getString("eventName"));
        data.setEventValue(jsonObj.getString("eventValue"));
        Log.d("[U8SDK TEST]"," Upload Data" + data.toString());
        U8Platform.getInstance().submitExtraData(data);
    }

    /**
     * Submits a placeholder record where every role field is "0" or 0, the type is
     * UPLOAD_DATA_TYPE and the event name is UPLOAD_NAME_LOSS. Only the event key and value differ
     * between calls.
     */
    private static void uploadNative(String key, String value) {
        UserExtraData data = new UserExtraData();
        data.setDataType(MessageDefine.UPLOAD_DATA_TYPE);
        data.setServerID(0);
        data.setServerName("0");
        data.setRoleID("0");
        data.setRoleName("0");
        data.setRoleLevel("0");
        data.setRoleType("0");
        data.setRoleBronLevel("0");
        data.setPower("0");
        data.setPartyName("0");
        data.setVip("0");
        data.setDeviceOS("2");
        data.setMoneyNum(0);
        data.setRoleCreateTime(0);
        data.setRoleLevelUpTime(0);
        data.setTotleCoin(0);
        data.setConsumeCoin(0);
        data.setItem_id("0");
        data.setItem_name("0");
        data.setItem_total_price("0");
        data.setItem_remain_coin("0");
        data.setItem_consume_time(0);
        data.setRanking("0");
        data.setPowerChangeTime(0);
        data.setEventName(MessageDefine.UPLOAD_NAME_LOSS);
        data.setEventKey(key);
        data.setEventValue(value);

        Log.d("[U8SDK TEST]"," Native Upload Data" + data.toString());
        U8Platform.getInstance().submitExtraData(data);
    }

    // 切换账号
    public static void switchAccount() {
        // Also called automatically after a login failure (code 5).
        U8Platform.getInstance().switchAccount();
    }

    // 登出
    public static void logout(String cusData) {
        U8Platform.getInstance().logout();
    }

    // 退出游戏
    public static void quitGame() {
        // The exit listener only logs; this method does not finish the activity itself.
        U8Platform.getInstance().exitSDK(new U8ExitListener() {
            @Override
            public void onGameExit() {
                Log.d("[U8SDK TEST]"," QuitGame");
            }
        });
    }

    /**
     * SDK生命周期方法
     */
    public static void onResume() {
        // Each lifecycle method below forwards its event unchanged to U8SDK.
        U8SDK.getInstance().onResume();
    }

    public static void onPause() {
        U8SDK.getInstance().onPause();
    }

    public static void onStop() {
        U8SDK.getInstance().onStop();
    }

    public static void onDestroy() {
        U8SDK.getInstance().onDestroy();
    }

    public static void onRestart() {
        U8SDK.getInstance().onRestart();
    }

    public static void onStart() {
        U8SDK.getInstance().onStart();
    }

    public static void onNewIntent(Intent intent) {
        U8SDK.getInstance().onNewIntent(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        U8SDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    // 打开外链接（url）
    public static void openLink(String url) {
        U8Platform.getInstance().openLink(AppActivity.getInstance(), url);
    }

    // 重启APP
    public static void restartAppActivity() {
        // The splash activity is started in a new task before killProcess is called, so the
        // relaunch is already requested when this process ends. overridePendingTransition(0, 0)
        // turns off both animations.
        Intent intent = new Intent(AppActivity.getInstance(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppActivity.getInstance().startActivity(intent);
        AppActivity.getInstance().overridePendingTransition(0, 0);       //取消过渡动画
        android.os.Process.killProcess(android.os.Process.myPid());      //结束进程
    }

    /**
     * 保持屏幕常亮
     */
    public static void keepScreenOn(final boolean keepScreenOn) {
        // Window flags are changed on the UI thread, so the work is posted there; the flag is
        // declared final so the Runnable can capture it.
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("keepScreenOn", "=======需要设置的状态=========: " + keepScreenOn);
                Window window = AppActivity.getInstance().getWindow();
                if (keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }
}
