package ru.bravevan.preference.iab_utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * Both maps are keyed by SKU, so a second entry for the same SKU replaces the first.
     */
    Map<String,SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String,Purchase> purchaseMap = new HashMap<>();

    Inventory() { }

    // Returns a list of purchased SKUs for the given type
     List<String> getSkusByType(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchaseMap.values()) {
            // Throws NullPointerException if a stored purchase has a null item type.
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    // returns the purchase information for a given product,
    // or null if there is no purchase.
    public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }

    // returns the sku details for a given product,
    // or null if there are no details.
    public SkuDetails getSkuDetails(String sku) { return skuDetailsMap.get(sku); }

    void addSkuDetails(SkuDetails d) { skuDetailsMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { purchaseMap.put(p.getSku(), p); }
}
