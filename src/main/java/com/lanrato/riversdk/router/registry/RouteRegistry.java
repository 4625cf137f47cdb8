/*
 * Holds the router's global lookup tables as static maps: route info keyed by string, service
 * instances keyed by class, and deprecated group-class and legacy-route maps.
 */
package com.lanrato.riversdk.router.registry;

import com.lanrato.riversdk.router.annotation.model.RouteInfo;
import com.lanrato.riversdk.router.template.IRouteGroup;
import com.lanrato.riversdk.router.template.IServices;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册表
 */
public class RouteRegistry {
    //路由分组类
    @Deprecated
    public static Map<String, Class<? extends IRouteGroup>> groupClasses = new HashMap<>();
    //路由信息
    public static Map<String, RouteInfo> routes = new HashMap<>();
    //服务实例
    public static Map<Class, IServices> services = new HashMap<>();
    //旧版路由信息
    @Deprecated
    public static Map<String, RouteInfo> legacyRoutes = new HashMap<>();

    /**
     * Empties all four maps in place, so any code still holding a reference to one of them sees it
     * empty.
     */
    public static void clearAll() {
        routes.clear();
        groupClasses.clear();
        services.clear();
        legacyRoutes.clear();
    }
}
