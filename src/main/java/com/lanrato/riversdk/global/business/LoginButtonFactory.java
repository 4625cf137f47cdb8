/*
 * Maps login types to login button views and to short type codes, driven by the string-array
 * resource g1_sdk_third_login_type_array that lists an app's enabled third-party logins.
 * createLoginButton builds the view for one UserType. getThirdLoginTypes turns the configured
 * array into short codes, and isLoginTypeSupported checks one type against the same array. The
 * methods share no state; each reads its argument or the resource afresh.
 */
package com.lanrato.riversdk.global.business;

import android.content.Context;

import com.lanrato.riversdk.common.utils.ResourceUtils;
import com.lanrato.riversdk.core.callback.ResultCallback;
import com.lanrato.riversdk.core.login.model.UserType;
import com.lanrato.riversdk.global.login.callback.LoginPresenter;
import com.lanrato.riversdk.global.login.view.BaseAuthorizedLoginButton;
import com.lanrato.riversdk.global.login.view.FbAuthorizedLoginBtn;
import com.lanrato.riversdk.global.login.view.GoogleAuthrizedLoginBtn;
import com.lanrato.riversdk.global.login.view.GuestAuthorizedLoginBtn;
import com.lanrato.riversdk.global.login.view.LineAuthorizedLoginBtn;
import com.lanrato.riversdk.global.login.view.NaverAuthorizedLoginBtn;
import com.lanrato.riversdk.global.login.view.TWAuthorizedLoginBtn;

import java.util.ArrayList;
import java.util.List;

public class LoginButtonFactory {

    /**
     * 创建登录按钮实例
     */
    public static BaseAuthorizedLoginButton createLoginButton(UserType thirdLoginType, Context context
            , LoginPresenter presenter, ResultCallback loginCallback) {
        // Every button gets the same context, presenter and callback. Any UserType without a case
        // here, such as NORMAL_TYPE or MIGRATE_CODE, falls through to return null, so callers must
        // check the result. A null type makes the switch throw NullPointerException.
        switch (thirdLoginType) {
            case FACEBOOK_TYPE:
                return new FbAuthorizedLoginBtn(context, presenter, loginCallback);
            case ANYNOMOUS_TYPE:
                return new GuestAuthorizedLoginBtn(context, presenter, loginCallback);
            case LINE_TYPE:
                return new LineAuthorizedLoginBtn(context, presenter, loginCallback);
            case NAVER_TYPE:
                return new NaverAuthorizedLoginBtn(context, presenter, loginCallback);
            case GOOGLE_TYPE:
                return new GoogleAuthrizedLoginBtn(context, presenter, loginCallback);
            case TWITTER_TYPE:
                return new TWAuthorizedLoginBtn(context, presenter, loginCallback);
        }
        return null;
    }

    public static List<String> getThirdLoginTypes(Context context) {
        List<String> types = new ArrayList<String>();
        try {
            // Any exception, such as a missing array resource or a null UserType reaching the
            // switch, is caught below; the returned list then holds only the codes added before
            // the failure.
            String[] typeStrArray = context.getResources().getStringArray(ResourceUtils.getArrayId(context, "g1_sdk_third_login_type_array"));
            for (String typeStr : typeStrArray) {
                // Output follows the resource order and keeps duplicates. Types with no case
                // below, such as ANYNOMOUS_TYPE, add nothing: entries mapping to FACEBOOK_TYPE,
                // ANYNOMOUS_TYPE and GOOGLE_TYPE give [fb, gp].
                UserType thirdLoginType = UserType.toUserType(typeStr);
                // 按UserType映射登录方式简称
                switch (thirdLoginType) {
                    case FACEBOOK_TYPE:
                        types.add("fb");
                        break;
                    case LINE_TYPE:
                        types.add("ln");
                        break;
                    case NAVER_TYPE:
                        types.add("nv");
                        break;
                    case GOOGLE_TYPE:
                        types.add("gp");
                        break;
                    case TWITTER_TYPE:
                        types.add("tw");
                        break;
                    case MIGRATE_CODE:
                        types.add("mg");
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return types;
    }

    public static boolean isLoginTypeSupported(Context context, UserType userType) {
        // Unlike getThirdLoginTypes, this compares each raw entry with the enum constant's name,
        // case-sensitively and without toUserType, and lets resource lookup exceptions propagate
        // to the caller.
        String[] typeStrArray = context.getResources().getStringArray(ResourceUtils.getArrayId(context, "g1_sdk_third_login_type_array"));
        if (typeStrArray != null) {
            for (String typeStr : typeStrArray) {
                if (typeStr.equals(userType.name())) {
                    return true;
                }
            }
        }
        return false;
    }
}
