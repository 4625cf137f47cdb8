/*
 * A brand adapter registered under a router path; it reports a fixed brand name and chooses a
 * default region.
 */
package com.lanrato.riversdk.global.resource;

import android.text.TextUtils;

import com.lanrato.riversdk.common.utils.LocaleInfo;
import com.lanrato.riversdk.core.model.GameConfigManager;
import com.lanrato.riversdk.router.annotation.RiverRoute;

@RiverRoute(path = "/37games/brand")
public class DefaultBrandAdapter extends BrandAdapter {

    @Override
    public String getBrandName() {
        return "37games";
    }

    /**
     * Returns the game config's region. If that region is null or empty, it falls back to the
     * country code from the device locale.
     */
    protected String getDefaultRegion() {
        String region = GameConfigManager.getInstance().getRegion();
        if (TextUtils.isEmpty(region)) {
            region = LocaleInfo.getCountryCode();
        }
        return region;
    }
}
