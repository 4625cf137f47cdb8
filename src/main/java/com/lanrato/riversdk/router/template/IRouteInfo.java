package com.lanrato.riversdk.router.template;

import com.lanrato.riversdk.router.annotation.model.RouteInfo;

/**
 * A route file: one route point.
 */
public interface IRouteInfo {
    RouteInfo getRouteInfo();
}
