/*
 * Caches product details by product id at two levels: a process-wide concurrent map, and a private
 * SharedPreferences file that holds each entry as Gson JSON. save writes to both, while saveAll
 * fills only the map. The two reads are separate, so a caller that wants a fallback asks memory
 * first and then the file. A hit in the file is not copied back into memory.
 */
package com.lanrato.riversdk.core.purchase.utils;

import android.content.Context;

import com.lanrato.riversdk.common.utils.JsonUtils;
import com.lanrato.riversdk.core.purchase.model.PurchaseProductDetails;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Product details by product id, in memory and in a preferences file that outlives the process.
 */
public class ProductDetailsCache {

    private static final String PREFS_NAME = "river_product_details";
    /**
     * Static, so every caller in the process shares it and it is lost when the process dies.
     * ConcurrentHashMap rejects null keys and null values.
     */
    private static final Map<String, PurchaseProductDetails> MEMORY = new ConcurrentHashMap<>();

    public static PurchaseProductDetails getFromMemory(String productId) {
        // A null id returns early because ConcurrentHashMap.get throws on a null key.
        return productId == null ? null : MEMORY.get(productId);
    }

    public static PurchaseProductDetails getFromFile(Context context, String productId) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(productId, null);
        return json == null ? null : JsonUtils.getGson().fromJson(json, PurchaseProductDetails.class);
    }

    public static void save(Context context, String productId, PurchaseProductDetails details) {
        MEMORY.put(productId, details);
        // The map is updated first and apply() writes the file asynchronously, so a memory read
        // right after save sees the new value even before the file write finishes.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(productId, JsonUtils.getGson().toJson(details)).apply();
    }

    /**
     * Memory only, keyed by each details' product id.
     */
    public static void saveAll(List<PurchaseProductDetails> detailsList) {
        for (PurchaseProductDetails details : detailsList) {
            // Entries without an id are skipped, because a null key would make the map throw.
            if (details.getProductId() != null) {
                MEMORY.put(details.getProductId(), details);
            }
        }
    }
}
