// Stand-in for Google Play billing, which is not rebuilt here. It answers unpaid: a purchase
// succeeds only for a SKU that a test's own call to pay(sku) has set paid. The store's side
// (payments and the purchases owned and not yet consumed) is kept for the whole run, as the store
// keeps it across the app's starts. Results are delivered on the main thread, as the real helper does.
package com.raldanex.dh.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
    /** The purchases owned and not yet consumed, by SKU. */
    static final Map<String, Purchase> owned = new ConcurrentHashMap<String, Purchase>();

    /** For a test's own call only: the next purchase of this SKU is paid. */
    public static void pay(String sku) {
        paid.add(sku);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private boolean mDisposed = false;
    private boolean mAsyncInProgress = false;
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The public key is ignored; the real helper uses it to verify each purchase's signature.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Always succeeds without binding to a billing service.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        deliver(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * querySkuDetails and moreSkus are ignored, so no SKU details come back.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mAsyncInProgress = true;
        deliver(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                Inventory inventory = new Inventory();
                inventory.mPurchaseMap.putAll(owned);
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** Starts the store's purchase screen; handleActivityResult with the same request code ends the flow. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // No check that setup finished or that another operation is running, where the real helper
        // throws IllegalStateException.
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
    }

    /**
     * resultCode and data are ignored: the outcome comes from owned and pay, not from the returned
     * intent's response code, data and signature.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        mAsyncInProgress = false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (owned.containsKey(mPurchasingSku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned."), null);
        } else if (paid.remove(mPurchasingSku)) {
            Purchase purchase = newPurchase(mPurchasingSku);
            owned.put(mPurchasingSku, purchase);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mAsyncInProgress = true;
        deliver(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                owned.remove(purchase.mSku);
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.mSku));
            }
        });
    }

    public void dispose() {
        mDisposed = true;
        mContext = null;
        mPurchaseListener = null;
    }

    /**
     * Results after dispose are dropped quietly; the real helper throws on calls made after
     * dispose.
     */
    private void deliver(final Runnable result) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    result.run();
                }
            }
        });
    }

    private Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", mContext.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            String signedData = json.toString();
            // The signature is a Base64 SHA-256 digest of the data, not a signature made with
            // Google Play's key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8));
            return new Purchase(ITEM_TYPE_INAPP, signedData, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
