package com.lanrato.riversdk.router;

import android.content.Context;

import com.lanrato.riversdk.common.log.LogHelper;
import com.lanrato.riversdk.router.annotation.model.RouteInfo;
import com.lanrato.riversdk.router.annotation.model.RouteType;
import com.lanrato.riversdk.router.postcard.Postcard;
import com.lanrato.riversdk.router.registry.NavigationCallback;
import com.lanrato.riversdk.router.registry.RouteRegistry;
import com.lanrato.riversdk.router.template.IRouteInfo;
import com.lanrato.riversdk.router.template.IServices;

/**
 * Path router. A path "/group/name" is served by the route file
 * router.routes.RiverRouter$$Serivces$group$name, loaded on first use into RouteRegistry.routes.
 * Service routes give one shared instance per destination class, kept in RouteRegistry.services.
 */
public class Router {

    private static final String TAG = "Router";
    private static final String ROUTE_CLASS_PREFIX = "com.lanrato.riversdk.router.routes.RiverRouter$$Serivces$";

    private static volatile Router instance;

    private Context appContext;

    private Router() {
    }

    public static Router getInstance() {
        if (instance == null) {
            synchronized (Router.class) {
                if (instance == null) {
                    instance = new Router();
                }
            }
        }
        return instance;
    }

    /**
     * The application context is handed to services that are navigated to without a context.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The group is the first path segment: "/37games/brand" gives group "37games".
     */
    public Postcard build(String path) {
        String group = null;
        if (path != null && path.startsWith("/") && path.indexOf('/', 1) > 1) {
            group = path.substring(1, path.indexOf('/', 1));
        }
        return new Postcard(path, group);
    }

    /**
     * Returns the service instance at the postcard's path, or null when no route is registered
     * there. requestCode is for page routes; service routes ignore it.
     */
    public synchronized Object navigate(Context context, Postcard postcard, int requestCode, NavigationCallback callback) {
        RouteInfo routeInfo = findRoute(postcard);
        if (routeInfo == null) {
            LogHelper.router(LogHelper.W, TAG, "no route at " + postcard.getPath());
            if (callback != null) {
                callback.onLost(postcard);
            }
            return null;
        }
        postcard.setType(routeInfo.getType());
        postcard.setDestination(routeInfo.getDestination());
        Object result = null;
        if (routeInfo.getType() == RouteType.CUSTOM_SERVICE) {
            IServices service = RouteRegistry.services.get(routeInfo.getDestination());
            if (service == null) {
                try {
                    service = (IServices) routeInfo.getDestination().newInstance();
                } catch (Exception e) {
                    LogHelper.exception(TAG, e);
                    return null;
                }
                service.init(context != null ? context : appContext);
                RouteRegistry.services.put(routeInfo.getDestination(), service);
            }
            postcard.withService(service);
            result = service;
        }
        if (callback != null) {
            callback.onArrival(postcard);
        }
        return result;
    }

    private RouteInfo findRoute(Postcard postcard) {
        String path = postcard.getPath();
        RouteInfo routeInfo = RouteRegistry.routes.get(path);
        if (routeInfo != null || postcard.getGroup() == null) {
            return routeInfo;
        }
        String name = path.substring(postcard.getGroup().length() + 2).replace('/', '$');
        try {
            Class<?> routeClass = Class.forName(ROUTE_CLASS_PREFIX + postcard.getGroup() + "$" + name);
            routeInfo = ((IRouteInfo) routeClass.newInstance()).getRouteInfo();
        } catch (Exception | LinkageError e) {
            return null;
        }
        RouteRegistry.routes.put(path, routeInfo);
        return routeInfo;
    }
}
