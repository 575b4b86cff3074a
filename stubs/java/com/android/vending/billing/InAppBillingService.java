// Stand-in for the store's in-app billing service (Google Play is not here). It answers as for an unpaid user:
// billing is supported, product details come from the product list stubs/billing/products.json (path from the
// system property "billing.products"), nobody owns anything, and every purchase ends cancelled by the user.
// Only a test's own call to recordPurchase puts a purchase in it; clearPurchases empties it again.
package com.android.vending.billing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchases recorded by tests: product id -> purchase record (JSON). */
    private static final Map<String, String> purchases = new LinkedHashMap<>();
    private static int orderCount = 0;

    private final String packageName;

    private InAppBillingService(String packageName) {
        this.packageName = packageName;
    }

    public static InAppBillingService connect(Context context) {
        return new InAppBillingService(context.getPackageName());
    }

    public int isBillingSupported(String packageName) {
        return this.packageName.equals(packageName) ? RESULT_OK : RESULT_ERROR;
    }

    /** Product details (productId, type, price, title, description) of those products the list holds. */
    public Map<String, String> getSkuDetails(String packageName, List<String> skus) {
        Map<String, String> details = new LinkedHashMap<>();
        JSONArray products = readProducts();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && skus.contains(product.optString("productId"))) {
                details.put(product.optString("productId"), product.toString());
            }
        }
        return details;
    }

    /** Product id -> purchase record (productId, orderId, purchaseTime, purchaseState, purchaseToken, developerPayload). */
    public Map<String, String> getPurchases(String packageName) {
        synchronized (purchases) {
            return new LinkedHashMap<>(purchases);
        }
    }

    /** The buyer here never pays: an offered product ends cancelled, an owned one is reported as owned. */
    public int purchase(String packageName, String sku, String developerPayload) {
        synchronized (purchases) {
            if (purchases.containsKey(sku)) {
                return RESULT_ITEM_ALREADY_OWNED;
            }
        }
        if (getSkuDetails(packageName, Collections.singletonList(sku)).isEmpty()) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        return RESULT_USER_CANCELED;
    }

    public int consumePurchase(String packageName, String purchaseToken) {
        synchronized (purchases) {
            for (Map.Entry<String, String> purchase : purchases.entrySet()) {
                try {
                    if (new JSONObject(purchase.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                        purchases.remove(purchase.getKey());
                        return RESULT_OK;
                    }
                } catch (JSONException e) {
                    return RESULT_ERROR;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** For tests only: records that the user owns sku, bought at purchaseTime (ms since the epoch). */
    public static void recordPurchase(String sku, long purchaseTime) {
        synchronized (purchases) {
            orderCount++;
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("productId", sku);
                purchase.put("orderId", "stand-in." + orderCount);
                purchase.put("purchaseTime", purchaseTime);
                purchase.put("purchaseState", 0);
                purchase.put("purchaseToken", "token." + orderCount + "." + sku);
                purchase.put("developerPayload", "");
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            purchases.put(sku, purchase.toString());
        }
    }

    /** For tests only: forgets every recorded purchase. */
    public static void clearPurchases() {
        synchronized (purchases) {
            purchases.clear();
        }
    }

    private static JSONArray readProducts() {
        File file = new File(System.getProperty("billing.products", "stubs/billing/products.json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("products");
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }
}
