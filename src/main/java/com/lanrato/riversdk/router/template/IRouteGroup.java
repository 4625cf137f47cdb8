package com.lanrato.riversdk.router.template;

/**
 * Marker of the old group-based route classes (see RouteRegistry.groupClasses).
 */
public interface IRouteGroup {
}
