// Stand-in for the U8 framework: the game's receiver of every U8 result (see U8SDK for the codes).
package com.u8.sdk.platform;

import com.u8.sdk.ProductQueryResult;
import com.u8.sdk.U8Order;
import com.u8.sdk.verify.URealNameInfo;
import com.u8.sdk.verify.UToken;

import java.util.List;

public interface U8InitListener {
    void onInitResult(int code, String msg);

    void onLoginResult(int code, UToken token);

    void onProductQueryResult(List<ProductQueryResult> resultList);

    void onLogout();

    void onPayResult(int code, String msg);

    void onDestroy();

    void onSwitchAccount(UToken token);

    void onSinglePayResult(int code, U8Order order);

    void onRealnameResult(URealNameInfo realnameInfo);

    void onResult(int code, String msg);
}
