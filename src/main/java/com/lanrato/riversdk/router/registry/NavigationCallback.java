package com.lanrato.riversdk.router.registry;

import com.lanrato.riversdk.router.postcard.Postcard;

public interface NavigationCallback {

    /**
     * No route is registered at the postcard's path.
     */
    void onLost(Postcard postcard);

    /**
     * The destination was reached (for a service: its instance is in postcard.getService()).
     */
    void onArrival(Postcard postcard);
}
