/*
 * Keeps the store's purchase JSON and signature as given, and reads the SKU from the JSON's
 * productId field.
 */
package com.raldanex.dh.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: its item type, the store's JSON (productId, orderId, purchaseToken) and its signature.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Invalid JSON makes the constructor throw JSONException; a missing productId gives an
		// empty SKU.
		mSku = new JSONObject(mOriginalJson).optString("productId");
		mSignature = signature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
