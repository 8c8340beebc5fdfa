/*
 * Parses one purchase record's JSON and keeps the product id, developer payload and token, along
 * with the raw JSON and the item type passed in by the caller. Inventory keys purchases by getSku
 * and filters them by getItemType.
 */
package ru.bravevan.preference.iab_utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String itemType;
    String sku;
    String token;
    String developerPayload;
    String originalJson;

    public Purchase(String itemType, String originalJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = originalJson;
        // A malformed string makes the JSONObject constructor throw JSONException, and this
        // constructor passes it on.
        JSONObject o = new JSONObject(originalJson);
        o.optString("orderId");
        o.optString("packageName");
        // A missing key gives an empty string rather than null, so such a purchase would be keyed
        // under an empty sku.
        sku = o.optString("productId");
        o.optLong("purchaseTime");
        o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        // The token key is tried first, then purchaseToken; if both are missing the token is an
        // empty string.
        token = o.optString("token", o.optString("purchaseToken"));
        o.optBoolean("autoRenewing");
    }

    public String getDeveloperPayload() { return developerPayload; }

    public String getItemType() { return itemType; }

    public String getSku() { return sku; }

    public String getToken() { return token; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
}
