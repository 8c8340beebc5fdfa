// Stand-in for the Play Store app's in-app billing service (the host IabHelper binds to): it takes no payment, so it answers every purchase unpaid.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the products and the paid, not yet consumed purchases of one device. Its catalogue and
 * its paid purchases come only from addProduct and recordPaidPurchase: nothing else can make it
 * pay.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    /** Purchase JSON by purchase token. */
    private final Map<String, String> purchases = new LinkedHashMap<>();
    private int orderCount;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /**
     * Adds a product of the developer's catalogue with its formatted price.
     */
    public void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    /**
     * Records a purchase of the product as paid (the one way to pay here) and broadcasts that the
     * purchases changed, as the Play Store does.
     */
    public void recordPaidPurchase(String sku) throws JSONException {
        String token = "standin." + sku + "." + (++orderCount);
        JSONObject purchase = new JSONObject()
                .put("orderId", token)
                .put("packageName", context.getPackageName())
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", "")
                .put("purchaseToken", token);
        purchases.put(token, purchase.toString());
        context.sendBroadcast(new Intent(ACTION_PURCHASES_UPDATED));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here. The Play Store also answers OK for "subs" from API 3 on.
        return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        try {
            for (String sku : skus) {
                if (prices.containsKey(sku)) {
                    // Only productId, type, price and title are given. The Play Store's details
                    // also carry a description and the price in micros with its currency code.
                    details.add(new JSONObject().put("productId", sku).put("type", type)
                            .put("price", prices.get(sku)).put("title", sku).toString());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * There is no payment screen here, so a known product is answered with billing unavailable.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(prices.containsKey(sku) ? RESULT_BILLING_UNAVAILABLE : RESULT_ITEM_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (String json : purchases.values()) {
                skus.add(new JSONObject(json).getString("productId"));
                // Every signature is empty here, while the Play Store signs each purchase's JSON.
                // The type and continuationToken are ignored, so every stored purchase comes back
                // in a single answer.
                signatures.add("");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (purchases.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
