/*
 * Returns one cached BasePurchaseBusiness per purchase mode, built on first request by the creator
 * registered through setCreator. getBusiness reads the mode from the SDK config key PURCHASE_MODE
 * and defaults to "1". setCreator must be called before any mode is first requested.
 */
package com.lanrato.riversdk.core.purchase.business;

import com.lanrato.riversdk.core.model.GameConfigManager;

import java.util.HashMap;
import java.util.Map;

public class PurchaseBusinessFactory {
	private static BusinessCreator creator;

	public interface BusinessCreator {
		BasePurchaseBusiness createPurchaseBusiness(String mode);
	}

	private static class BusinessCache {
		private static final Map<String, BasePurchaseBusiness> businesses = new HashMap<>(4);

		public BasePurchaseBusiness createBusiness(String mode) {
			// A null result from the creator is stored but still reads as missing, so the creator
			// is asked again on the next lookup.
			BasePurchaseBusiness business = businesses.get(mode);
			if (business == null) {
				business = creator.createPurchaseBusiness(mode);
				businesses.put(mode, business);
			}
			return business;
		}
	}

	private static BusinessCache cache = new BusinessCache();

	public static void setCreator(BusinessCreator factory) {
		PurchaseBusinessFactory.creator = factory;
	}

	public static BasePurchaseBusiness getBusiness() {
		String mode = GameConfigManager.getInstance().getSdkConfig().getStringData("PURCHASE_MODE", "1");
		return getBusinessByMode(mode);
	}

	public static BasePurchaseBusiness getBusinessByMode(String mode) {
		return cache.createBusiness(mode);
	}
}
