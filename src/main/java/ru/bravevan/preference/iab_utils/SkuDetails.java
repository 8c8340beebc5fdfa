/*
 * Parses one product listing's JSON and keeps the product id, the price text and the raw JSON,
 * which toString returns.
 */
package ru.bravevan.preference.iab_utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String price;
    private final String json;
    private final String sku;

    /**
     * In-App Billing product data.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        this.json = json;
        // Malformed JSON makes the constructor throw JSONException.
        JSONObject o = new JSONObject(this.json);
        sku = o.optString("productId");
        o.optString("type");
        // The price is kept as the display string from the JSON; a missing key yields an empty
        // string, not null.
        price = o.optString("price");
        o.optLong("price_amount_micros");
        o.optString("price_currency_code");
        o.optString("title");
        o.optString("description");
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
