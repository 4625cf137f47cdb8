package com.lanrato.riversdk.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class reachable through the Router at path ("/group/name"). Each marked class has a
 * route file router.routes.RiverRouter$$Serivces$group$name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RiverRoute {
    String path();
}
