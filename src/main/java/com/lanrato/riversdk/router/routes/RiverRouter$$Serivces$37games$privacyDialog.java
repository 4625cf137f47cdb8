/*
 * Supplies the route for DefaultPrivacyDialogProvider as a custom service at path
 * /37games/privacyDialog in group 37games; each getRouteInfo call builds a new RouteInfo with null
 * as the final argument.
 */
package com.lanrato.riversdk.router.routes;

import com.lanrato.riversdk.global.resource.DefaultPrivacyDialogProvider;
import com.lanrato.riversdk.router.annotation.model.RouteInfo;
import com.lanrato.riversdk.router.annotation.model.RouteType;
import com.lanrato.riversdk.router.template.IRouteInfo;

/**
 * 路由点
 */
public class RiverRouter$$Serivces$37games$privacyDialog implements IRouteInfo {

    /**
     * 返回路由节点信息
     */
    @Override
    public RouteInfo getRouteInfo() {
        return RouteInfo.build(RouteType.CUSTOM_SERVICE, DefaultPrivacyDialogProvider.class, "/37games/privacyDialog", "37games",
                null);
    }
}
