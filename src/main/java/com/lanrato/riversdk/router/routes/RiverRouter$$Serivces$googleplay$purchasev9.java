/*
 * Declares one route point that registers GooglePlayPurchaseHandlerV9 as a custom service at path
 * /googleplay/purchasev9 in group googleplay, with null passed as the last RouteInfo.build
 * argument.
 */
package com.lanrato.riversdk.router.routes;

import com.lanrato.riversdk.functions.googleplay.handler.GooglePlayPurchaseHandlerV9;
import com.lanrato.riversdk.router.annotation.model.RouteInfo;
import com.lanrato.riversdk.router.annotation.model.RouteType;
import com.lanrato.riversdk.router.template.IRouteInfo;

/**
 * 路由点
 */
public class RiverRouter$$Serivces$googleplay$purchasev9 implements IRouteInfo {

    @Override
    public RouteInfo getRouteInfo() {
        return RouteInfo.build(RouteType.CUSTOM_SERVICE, GooglePlayPurchaseHandlerV9.class, "/googleplay/purchasev9", "googleplay", null);
    }
}
