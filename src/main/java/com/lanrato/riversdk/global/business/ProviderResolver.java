/*
 * Resolves per-brand implementations of the privacy dialog, brand adapter and language adapter
 * through the Router, keyed by a path built from the lowercased brand name. Each getter falls back
 * to a default implementation when the Router returns null, so callers receive a non-null
 * provider.
 */
package com.lanrato.riversdk.global.business;

import android.content.Context;

import com.lanrato.riversdk.global.resource.BrandAdapter;
import com.lanrato.riversdk.global.resource.DefaultBrandAdapter;
import com.lanrato.riversdk.global.resource.DefaultLanguageAdapter;
import com.lanrato.riversdk.global.resource.DefaultPrivacyDialogProvider;
import com.lanrato.riversdk.global.resource.LanguageAdapter;
import com.lanrato.riversdk.global.resource.PrivayDialogProvider;
import com.lanrato.riversdk.router.Router;

public class ProviderResolver {

    public static String getPrivacyDialogPath(Context context) {
        return buildPath(context, "privacyDialog");
    }

    public static String getBrandPath(Context context) {
        return buildPath(context, "brand");
    }

    public static String getLanguagePath(Context context) {
        return buildPath(context, "language");
    }

    private static String buildPath(Context context, String type) {
        // E.g. brand name "abc" and type "language" give "/abc/language"; the brand comes from the
        // g1_sdk_brand resource through GlobalSdkUtils.
        return "/" + GlobalSdkUtils.getBrandName(context) + "/" + type;
    }

    /**
     * 获取隐私政策dialog的实现，会根据不同的brand指定不同的dialog
     */
    public static PrivayDialogProvider getPrivacyDialogProvider(Context context) {
        // The navigation result is cast to the expected interface, so anything registered under
        // this path must implement it.
        PrivayDialogProvider provider = (PrivayDialogProvider) Router.getInstance().build(getPrivacyDialogPath(context)).navigation();

        return provider == null ? new DefaultPrivacyDialogProvider() : provider;
    }

    public static BrandAdapter getBrandAdapter(Context context) {
        BrandAdapter provider = (BrandAdapter) Router.getInstance().build(getBrandPath(context)).navigation();
        return provider == null ? new DefaultBrandAdapter() : provider;
    }

    public static LanguageAdapter getLanguageAdapter(Context context) {
        LanguageAdapter provider = (LanguageAdapter) Router.getInstance().build(getLanguagePath(context)).navigation();

        return provider == null ? new DefaultLanguageAdapter() : provider;
    }

}
