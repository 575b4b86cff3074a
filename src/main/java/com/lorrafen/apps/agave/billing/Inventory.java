package com.lorrafen.apps.agave.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query of the store found: the product details and the purchases the user owns, by
 * product id.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, FeatureInfo> purchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public FeatureInfo getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(FeatureInfo purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void erasePurchase(String sku) {
        purchaseMap.remove(sku);
    }
}
