/*
 * Record of one route, holding its type, destination class, path and group. It is made through
 * build and read by the Router, which uses the type to decide what to create and the destination
 * class as the service's key.
 */
package com.lanrato.riversdk.router.annotation.model;

import java.util.Map;

/**
 * 路由信息
 */
public class RouteInfo {

    /**
     * CUSTOM_SERVICE is the only type.
     */
    private RouteType type;
    /**
     * The Router creates it with its no-argument constructor.
     */
    private Class<?> destination;
    private String path;
    private String group;

    /**
     * paramsType (names and types of route parameters) is null in every route file; service
     * routes take none.
     */
    public static RouteInfo build(RouteType type, Class<?> destination, String path, String group,
                                  Map<String, Integer> paramsType) {
        // paramsType is not kept.
        RouteInfo info = new RouteInfo();
        info.type = type;
        info.destination = destination;
        info.path = path;
        info.group = group;
        return info;
    }

    public RouteType getType() {
        return type;
    }

    public void setType(RouteType type) {
        this.type = type;
    }

    public Class<?> getDestination() {
        return destination;
    }

    public void setDestination(Class<?> destination) {
        this.destination = destination;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
