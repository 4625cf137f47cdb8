/*
 * Connects the U8SDK game framework to the RiverSDKApi instance obtained for the "global" key. U8
 * calls the public methods of this singleton, each method forwards to a river SDK call, and each
 * river callback is turned into a U8SDK result code or a login JSON string. initSDK has to run
 * first, because it sets riverSDKApi, registers the init and switch-account callbacks, and routes
 * activity lifecycle events to the river SDK. Auto-login, the login view and an account switch all
 * produce the same login JSON fields. A switched account is held in AccountJsonString until the
 * next login() or loginCustom() call hands it to U8, and payments echo the caller's mallId back
 * with result codes 10 and 11.
 */
package com.gm99.dzg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanrato.riversdk.common.utils.ToastUtil;
import com.lanrato.riversdk.core.RiverSDKApi;
import com.lanrato.riversdk.core.callback.SDKCallback;
import com.lanrato.riversdk.core.callback.ShowViewCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.u8.sdk.ActivityCallbackAdapter;
import com.u8.sdk.PayParams;
import com.u8.sdk.SDKParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class paoyou37SDK {
    /**
     * Log tag used by most messages here; some logs use their own literal tags instead.
     */
    private final String TAG = "paoyou37SDK";
    /**
     * Null until the first getInstance call creates it.
     */
    private static paoyou37SDK instance;
    /**
     * appID and appSecret are filled only by parseSDKParams.
     */
    private String appID;
    private String appSecret;
    /**
     * Login JSON saved by the switch-account callback; it only matters while isSDKLogin is true.
     */
    private String AccountJsonString;
    /**
     * Set in initSDK; the login, logout, view, report and pay methods all dereference it, so
     * initSDK must run before any of them.
     */
    private RiverSDKApi riverSDKApi;
    /**
     * True from an account switch until the next login() or loginCustom() hands the stored JSON to
     * U8 and resets it to false.
     */
    private boolean isSDKLogin = false;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private paoyou37SDK() {
    }

    /**
     * Creates the single instance on the first call, without any locking.
     */
    public static paoyou37SDK getInstance() {
        if (instance == null) {
            instance = new paoyou37SDK();
        }
        return instance;
    }

    /**
     * Reads the two app credentials from the U8 parameters under the keys 37_AppID and
     * 37_AppSecret.
     */
    private void parseSDKParams(SDKParams sdkParams) {
        this.appID = sdkParams.getString("37_AppID");
        this.appSecret = sdkParams.getString("37_AppSecret");
    }

    // 初始化SDK
    public void initSDK(final Activity context) {
        try {
            // The init callback, the switch-account callback and the lifecycle adapter below all
            // use this same reference.
            this.riverSDKApi = RiverSDKApi.getInstance("global");

            this.riverSDKApi.sqSDKInit(context, new SDKCallback() {
                @Override
                public void onResult(int i, Map<String, String> map) {
                    // Only result code 1 is reported to U8SDK as init success (code 1); any other
                    // code as init failed (code 2).
                    if (1 == i) {
                        U8SDK.getInstance().onResult(1, "init success");
                    } else {
                        U8SDK.getInstance().onResult(2, "init failed.resultCode:" + i);
                    }
                    // Missing map entries come back as null and are logged as the text null.
                    Log.d(TAG, "----------sqSDKInit-------------" + map.get("packageName") + " : " + map.get("gid") + "  :" + map.get("pid") + " :" + map.get("ptCode") + " :" + map.get("device"));
                }
            });
            // Builds the same JSON fields as loginSuccess, but stores the result instead of
            // passing it to onLoginResult, so the two builders have to be kept in step.
            this.riverSDKApi.sqSDKSetSwitchAccountCallback(new SDKCallback() {
                @Override
                public void onResult(int i, Map<String, String> map) {
                    Log.d(TAG, "----------sqSDK switchAccount-------------");
                    UserType userType = UserType.toUserType(map.get("userType"));
                    String userID = map.get("userId");
                    String sign = map.get("sign");
                    String timeStamp = map.get("timeStamp");
                    String deviceID = map.get("device");
                    String gameCode = map.get("gameCode");
                    String channelID = map.get("channelId");

                    JSONObject loginString = new JSONObject();
                    try {
                        // Keys are renamed on the way out: userId becomes uid, timeStamp becomes
                        // timestamp, device becomes deviceID, and channelId becomes channelID.
                        loginString.put("userType", userType);
                        loginString.put("uid", userID);
                        loginString.put("sign", sign);
                        loginString.put("timestamp", timeStamp);
                        loginString.put("deviceID", deviceID);
                        loginString.put("gameCode", gameCode);
                        loginString.put("channelID", channelID);
                        Log.i("u8-SDK切换账号成功-暂存数据：", "uid:" + userID);
                        // The JSON is stored and the flag set before onLogout, so a login() or
                        // loginCustom() call made after that logout finds isSDKLogin true and
                        // replays this account.
                        AccountJsonString = loginString.toString();
                        isSDKLogin = true;
                        U8SDK.getInstance().onLogout();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If building the JSON fails, U8 gets login-failed code 5 and no account
                        // is stored.
                        U8SDK.getInstance().onResult(5, "login failed. exception:" + e.getMessage());
                    }
                }
            });
            // onCreate is forwarded only after both callbacks have been registered.
            this.riverSDKApi.onCreate(context);
        } catch (Exception e) {
            // An exception during init is only printed; no init-failed result is sent to U8 from
            // here, and the lifecycle adapter below is still registered.
            e.printStackTrace();
        }
        // Each override runs the adapter's default first, then forwards the event along with the
        // Activity given to initSDK, which the anonymous class keeps.
        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                riverSDKApi.onActivityResult(context, requestCode, resultCode, data);
            }

            @Override
            public void onPause() {
                super.onPause();
                riverSDKApi.onPause(context);
            }

            @Override
            public void onResume() {
                super.onResume();
                riverSDKApi.onResume(context);
            }

            @Override
            public void onNewIntent(Intent intent) {
                super.onNewIntent(intent);
                riverSDKApi.onNewIntent(context, intent);
            }

            @Override
            public void onStop() {
                super.onStop();
                riverSDKApi.onStop(context);
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                riverSDKApi.onDestroy(context);
            }

            @Override
            public void onRestart() {
                super.onRestart();
                riverSDKApi.onRestart(context);
            }

            @Override
            public void onStart() {
                super.onStart();
                riverSDKApi.onStart(context);
            }
        });
    }


    // 优先回调切换账号时暂存的数据，否则自动登录并回调登录结果
    public void loginCustom() {
        // A stored switched account takes priority: it is handed to U8 once and the flag is
        // cleared, so a second call falls through to auto-login.
        if (isSDKLogin) {
            Log.i("u8sdk：", "回调存储的数据");
            U8SDK.getInstance().onLoginResult(AccountJsonString);
            isSDKLogin = false;
        } else {
            try {
                // Auto-login result codes: 1 builds the login JSON in loginSuccess, and 10001
                // becomes U8 code 0 with no toast. Any other code, for example 2, becomes U8 code
                // 5, and the SDK's msg is shown as a toast.
                riverSDKApi.sqSDKAutoLogin(U8SDK.getInstance().getContext(), new SDKCallback() {
                    @Override
                    public void onResult(int resultCode, Map<String, String> map) {
                        if (1 == resultCode) {
                            loginSuccess(map);
                        } else if (10001 == resultCode) {
                            U8SDK.getInstance().onResult(0, "login failed.resultCode:" + resultCode);
                        } else {
                            U8SDK.getInstance().onResult(5, "login failed.resultCode:" + resultCode);
                            String msg = map.get("msg");
                            ToastUtil.toastByData(U8SDK.getInstance().getContext(), msg);
                            Log.i("loginCustom-登录失败-错误信息是：", msg);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // An exception thrown by the auto-login call itself is also reported as code 5.
                U8SDK.getInstance().onResult(5, "login failed. exception:" + e.getMessage());
            }
        }
    }

    // 优先回调切换账号时暂存的数据，否则自动登录并回调登录结果
    public void login() {
        // Follows the same flow as loginCustom in every branch, so a change to one belongs in the
        // other too.
        if (isSDKLogin) {
            Log.i("u8sdk", "回调存储的数据");
            U8SDK.getInstance().onLoginResult(AccountJsonString);
            isSDKLogin = false;
        } else {
            try {
                riverSDKApi.sqSDKAutoLogin(U8SDK.getInstance().getContext(), new SDKCallback() {
                    @Override
                    public void onResult(int resultCode, Map<String, String> map) {
                        if (1 == resultCode) {
                            loginSuccess(map);
                        } else if (10001 == resultCode) {
                            U8SDK.getInstance().onResult(0, "login failed.resultCode:" + resultCode);
                        } else {
                            U8SDK.getInstance().onResult(5, "login failed.resultCode:" + resultCode);
                            String msg = map.get("msg");
                            ToastUtil.toastByData(U8SDK.getInstance().getContext(), msg);
                            Log.i("loginCustom-登录失败-错误信息是：", msg);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                U8SDK.getInstance().onResult(5, "login failed. exception:" + e.getMessage());
            }
        }
    }

    /**
     * Shared by auto-login and the login view: turns the river SDK's result map into the login
     * JSON that U8 receives through onLoginResult.
     */
    private void loginSuccess(Map<String, String> map) {
        // Absent map entries read as null, and JSONObject.put removes a key whose value is null,
        // so such fields are missing from the JSON rather than set to null.
        UserType userType = UserType.toUserType(map.get("userType"));
        String userID = map.get("userId");
        String sign = map.get("sign");
        String timeStamp = map.get("timeStamp");
        String deviceID = map.get("device");
        String gameCode = map.get("gameCode");
        String channelID = map.get("channelId");
        JSONObject loginString = new JSONObject();
        try {
            loginString.put("userType", userType);
            loginString.put("uid", userID);
            loginString.put("sign", sign);
            loginString.put("timestamp", timeStamp);
            loginString.put("deviceID", deviceID);
            loginString.put("gameCode", gameCode);
            loginString.put("channelID", channelID);
            Log.i("u8-SDK登录成功-前往服务端验证：", "uid:" + userID);
            U8SDK.getInstance().onLoginResult(loginString.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            U8SDK.getInstance().onResult(5, "login failed. exception:" + e.getMessage());
        }
    }

    /**
     * Same logic as logout. When the river SDK reports a logged-in user, it logs out there first
     * and tells U8 only after code 1; otherwise U8 is told at once.
     */
    public void switchLogin() {
        if (riverSDKApi.sqSDKhasLogin()) {
            riverSDKApi.sqSDKLogout(U8SDK.getInstance().getContext(), new SDKCallback() {
                @Override
                public void onResult(int code, Map<String, String> map) {
                    String tipsString;
                    if (code == 1) {
                        tipsString = "退出登录完成";
                        U8SDK.getInstance().onLogout();
                        Log.i(TAG, tipsString);
                    } else if (code == 0) {
                        tipsString = "账号登出失败请重试：" + "\n";
                        ToastUtil.toastByData(
                                U8SDK.getInstance().getContext(), tipsString);
                        Log.e(TAG, "logoutFail,code=" + code);
                    }
                }
            });
        } else {
            U8SDK.getInstance().onLogout();
        }
    }

    public void startSDKLoginView() {
        // Result 1 goes through loginSuccess; any other code becomes U8 code 5, and the msg is
        // only logged, with no toast as auto-login shows.
        this.riverSDKApi.sqSDKPresentLoginView(U8SDK.getInstance().getContext(), new SDKCallback() {
            @Override
            public void onResult(int resultCode, Map<String, String> map) {
                if (1 == resultCode) {
                    loginSuccess(map);
                } else {
                    String msg = map.get("msg");
                    U8SDK.getInstance().onResult(5, "login failed.resultCode:" + resultCode);
                    Log.i("切换账号-登录失败-失败信息是：", msg);
                }
            }
        });
    }


    /**
     * Same branches as switchLogin, including the silent handling of codes other than 0 and 1.
     */
    public void logout() {
        if (riverSDKApi.sqSDKhasLogin()) {
            riverSDKApi.sqSDKLogout(U8SDK.getInstance().getContext(), new SDKCallback() {
                @Override
                public void onResult(int code, Map<String, String> map) {
                    String tipsString;
                    if (code == 1) {
                        tipsString = "退出登录完成";
                        U8SDK.getInstance().onLogout();
                        Log.i(TAG, tipsString);
                    } else if (code == 0) {
                        tipsString = "账号登出失败请重试：" + "\n";
                        ToastUtil.toastByData(
                                U8SDK.getInstance().getContext(), tipsString);
                        Log.e(TAG, "logoutFail,code=" + code);
                    }
                }
            });
        } else {
            U8SDK.getInstance().onLogout();
        }
    }

    public void ShowUserCenter() {
        // Both view callbacks only log; nothing is reported to U8.
        this.riverSDKApi.sqSDKPresentUserCenterView(U8SDK.getInstance().getContext(), new ShowViewCallback() {
            @Override
            public void onViewShow() {
                Log.i(TAG, "UserCenter onViewShow");
            }

            @Override
            public void onViewDismiss() {
                Log.i(TAG, "UserCenter onViewDismiss");
            }
        });
    }

    public void faq() {
        // As with the user center, the show and dismiss callbacks only log.
        this.riverSDKApi.sqSDKPresentFAQView(U8SDK.getInstance().getContext(), new ShowViewCallback() {
            @Override
            public void onViewShow() {
                Log.i(TAG, "faq: onViewShow");
            }

            @Override
            public void onViewDismiss() {
                Log.i(TAG, "faq: onViewDismiss");
            }
        });
    }

    public void exit() {
        Log.i("###################：", "点击了返回键");
        // Built on U8's current activity. The positive button's empty handler just lets the dialog
        // close, and setCancelable(true) lets Back close it too, so the game keeps running in both
        // cases.
        AlertDialog.Builder builder = new AlertDialog.Builder(U8SDK.getInstance().getContext());
        builder.setTitle("ゲーム終了");
        builder.setMessage("旦那様～もうだけ少し遊びませんか？");
        builder.setCancelable(true);
        builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNeutralButton("いいえT_T", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes the activity, then ends the whole process with System.exit(0), so
                // nothing after this call runs.
                U8SDK.getInstance().getContext().finish();
                System.exit(0);
            }
        });
        builder.show();
    }


    public void submitExtraData(UserExtraData data) {
        // Only two data types are handled: 8 reports server and role to the river SDK, and 9
        // tracks a named game event; every other type is ignored.
        switch (data.getDataType()) {
            case 8:
                // String.valueOf turns the server ID into the text stored under serverCode.
                String serverId = String.valueOf(data.getServerID());
                String roleId = data.getRoleID();
                String roleName = data.getRoleName();
                String rolelevel = data.getRoleLevel();

                Bundle reportServerParams = new Bundle();
                reportServerParams.putString("serverCode", serverId);
                reportServerParams.putString("roleId", roleId);
                reportServerParams.putString("roleName", roleName);
                reportServerParams.putString("roleLevel", rolelevel);
                riverSDKApi.sqSDKReportServerCode(U8SDK.getInstance().getContext(), reportServerParams);
                break;
            case  9:
                String eventName = data.getEventName();
                String eventKey = data.getEventKey();
                String eventValue = data.getEventValue();
                Log.i("#########事件上报#########：",eventName+eventKey+eventValue);
                this.riverSDKApi.sqSDKTrackGameEvent(eventName, eventKey, eventValue);
                break;
            default:
                break;
        }
    }

    /*
     * 玩家支付
     */

    public void pay(PayParams params) {
        // Role level goes through String.valueOf so it fits the string-valued bundle key.
        String serverId = params.getServerId();
        String roleId = params.getRoleId();
        String roleName = params.getRoleName();
        String roleLevel = String.valueOf(params.getRoleLevel());
        String productId = params.getProductId();
        String orderID = params.getOrderID();
        // Declared final because the purchase callback captures it. It goes to the SDK as REMARK
        // and is echoed back in both result JSONs, so each result carries the order's mallId.
        final String mallId = params.getMallId();
        Log.d("购买-serverId是：", serverId);
        Log.d("购买-roleId是：", roleId);
        Log.d("购买-roleName是：", roleName);
        Log.d("购买-roleLevel是：", roleLevel);
        Log.d("购买-productId是：", productId);
        Log.d("购买-orderID是：", orderID);
        Log.d("购买-mallId-REMARK是：", mallId);

        Bundle purchaseParams = new Bundle();
        // Purchase type is fixed at 1; pay fills eight of the twelve PurchaseParamsKey keys.
        purchaseParams.putInt(PurchaseParamsKey.PURCHASE_TYPE, 1);
        purchaseParams.putString(PurchaseParamsKey.ROLE_ID, roleId);
        purchaseParams.putString(PurchaseParamsKey.ROLE_NAME, roleName);
        purchaseParams.putString(PurchaseParamsKey.ROLE_LEVEL, roleLevel);
        purchaseParams.putString(PurchaseParamsKey.SERVER_ID, serverId);
        purchaseParams.putString(PurchaseParamsKey.PRODUCT_ID, productId);
        purchaseParams.putString(PurchaseParamsKey.CP_ORDER_ID, orderID);
        purchaseParams.putString(PurchaseParamsKey.REMARK, mallId);
        this.riverSDKApi.sqSDKInAppPurchase(U8SDK.getInstance().getContext(), purchaseParams, new SDKCallback() {
            @Override
            public void onResult(int resultCode, Map<String, String> data) {
                // Success becomes U8 code 10 with JSON fields result, msg and mallId; for example,
                // productId p1 gives msg "productId: p1".
                if (1 == resultCode) {
                    String productID = data.get("productId");
                    String tipsString = "productId: " + productID;
                    JSONObject resultJson = new JSONObject();
                    try {
                        resultJson.put("result", "pay success");
                        resultJson.put("msg", tipsString);
                        resultJson.put("mallId",mallId);
                        Log.i("购买成功-返回给客户端的是：",resultJson.toString());
                        U8SDK.getInstance().onResult(10, resultJson.toString());
                    } catch (JSONException e) {
                        // A JSONException is only printed, so U8 gets no pay result for this
                        // purchase.
                        e.printStackTrace();
                    }
                } else {
                    // Failure becomes U8 code 11. Missing entries concatenate as null: msg cancel,
                    // errorCode 2 and no errorMsg give [cancel][2][null].
                    String msg = data.get("msg");
                    String errorCode = data.get("errorCode");
                    String errorMsg = data.get("errorMsg");
                    String errStr = "[" + msg + "][" + errorCode + "][" + errorMsg + "]";
                    JSONObject resultJson = new JSONObject();
                    try {
                        resultJson.put("result", errStr);
                        resultJson.put("mallId",mallId);
                        Log.i("购买失败-返回给客户端的是：",resultJson.toString());
                        U8SDK.getInstance().onResult(11, resultJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    // 在SDK页面中打开链接
    public void openLink(String url) {
        // The url is passed through as given; both view callbacks only log.
        this.riverSDKApi.sqSDKOpenLink(U8SDK.getInstance().getContext(), url, new ShowViewCallback() {
                @Override
                public void onViewShow() {
                    Log.d(TAG, "webview：onViewShow");
                }

                @Override
                public void onViewDismiss() {
                    Log.d(TAG, "webview：onViewDismiss");
                }

        });
    }

    /**
     * 内购参数的键
     */
    public final class PurchaseParamsKey {
        /**
         * Keys of the Bundle handed to sqSDKInAppPurchase. pay sets PURCHASE_TYPE, PRODUCT_ID,
         * ROLE_ID, ROLE_NAME, ROLE_LEVEL, SERVER_ID, CP_ORDER_ID and REMARK.
         */
        public static final String PURCHASE_TYPE = "purchaseType";

        public static final String PRODUCT_ID = "productId";

        public static final String CP_PRODUCT_ID = "cpProductId";

        public static final String ROLE_ID = "roleId";

        public static final String ROLE_NAME = "roleName";

        public static final String ROLE_LEVEL = "roleLevel";

        public static final String SERVER_ID = "serverId";

        public static final String CP_ORDER_ID = "cpOrderId";

        public static final String REMARK = "remark";

        public static final String TAG_CURRENCY = "tagCurrency";

        public static final String TAG_MONEY = "tagMoney";

        public static final String PRODUCT_DESC = "productDesc";
    }
}
