/*
 * Adds nothing to OneStoreParams; StorePurchaseHandler picks it for OneStore platforms.
 */
package com.lanrato.riversdk.global.purchase.store;

import com.lanrato.riversdk.global.purchase.base.OneStoreParams;
import com.lanrato.riversdk.annotation.method.ApiMarker;

@ApiMarker
public class OneStorePurchaseAdapter extends OneStoreParams {
}
