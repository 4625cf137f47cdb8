package com.lanrato.riversdk.router.annotation.model;

public enum RouteType {
    /**
     * A service object (IServices): navigation returns its single instance.
     */
    CUSTOM_SERVICE
}
