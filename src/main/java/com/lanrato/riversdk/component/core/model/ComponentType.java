package com.lanrato.riversdk.component.core.model;

/**
 * A component, with the last segment of its handlers' route paths: the Google Play purchase
 * handler is at "/googleplay/purchasev9".
 */
public enum ComponentType {
    PURCHASE("purchasev9");

    private final String routeName;

    ComponentType(String routeName) {
        this.routeName = routeName;
    }

    public String getRouteName() {
        return routeName;
    }
}
