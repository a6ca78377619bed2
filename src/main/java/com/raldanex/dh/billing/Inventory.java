/*
 * Maps SKUs to owned purchases; getPurchase returns null for a SKU that isn't owned.
 */
package com.raldanex.dh.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned, by SKU, as an inventory query gives them.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
