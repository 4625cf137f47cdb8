package com.lanrato.riversdk.global.resource;

import android.content.Context;

import com.lanrato.riversdk.common.utils.StringUtils;
import com.lanrato.riversdk.router.template.IServices;

/**
 * Brand-specific values, routed at "/<brand>/brand".
 */
public abstract class BrandAdapter implements IServices {

    @Override
    public void init(Context context) {
    }

    public abstract String getBrandName();

    protected abstract String getDefaultRegion();

    /**
     * The web pages' skin: the brand name, followed by "_" and the region when there is one, e.g.
     * "37games_TW".
     */
    public String getSkinBrand() {
        String region = getDefaultRegion();
        return StringUtils.isEmpty(region) ? getBrandName() : getBrandName() + "_" + region;
    }
}
