/*
 * Drives an InAppBillingService in a fixed order: startSetup must succeed first, and any query,
 * purchase or consume made before that throws IllegalStateException. Each of those calls marks
 * itself busy with flagStartAsync, does its service work either on the calling thread or inside a
 * Runnable posted to the main looper, and clears the mark with flagEndAsync just before its
 * listener runs. The store answers with JSON strings, which are parsed into FeatureInfo and
 * SkuDetails and collected in an Inventory.
 */
package com.lorrafen.apps.agave.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;
import java.util.Map;

/**
 * In-app billing helper: connects to the store's billing service, queries what the user owns and
 * what the products cost, runs a purchase and consumes a purchase. Every answer reaches its
 * listener on the main thread. One asynchronous call runs at a time.
 */
public class BillingClient {

    public static final int RESPONSE_OK = InAppBillingService.RESULT_OK;
    public static final int RESPONSE_USER_CANCELED = InAppBillingService.RESULT_USER_CANCELED;
    public static final int RESPONSE_ITEM_NOT_OWNED = InAppBillingService.RESULT_ITEM_NOT_OWNED;
    public static final int RESPONSE_ERROR = InAppBillingService.RESULT_ERROR;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface InventoryFinishedListener {
        void onInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, FeatureInfo info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(FeatureInfo purchase, BillingResult result);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InAppBillingService service;
    /**
     * True only when isBillingSupported answered OK; a failed setup leaves it false, so startSetup
     * may be called again.
     */
    private boolean setupDone = false;
    /**
     * Name of the operation in progress, or null when none is; it also names that operation in the
     * overlap error.
     */
    private String asyncOperation = null;
    /**
     * Request code of the purchase in progress, or -1 when none is; handleActivityResult reads it.
     */
    private int purchaseRequestCode = -1;

    /**
     * signatureBase64 is the app's licence key (Base64) for the store's signed answers. The
     * service here answers in-process and signs nothing, so it is not consulted.
     */
    public BillingClient(Context context, String signatureBase64) {
        // The application context is kept when there is one, so the client does not hold on to an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void startSetup(final SetupListener listener) {
        if (setupDone) {
            throw new IllegalStateException("Billing is already set up.");
        }
        // Connecting and the support check both run on the calling thread; only the listener call
        // is posted.
        service = InAppBillingService.connect(context);
        final int response = service.isBillingSupported(context.getPackageName());
        setupDone = response == RESPONSE_OK;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSetupFinished(new BillingResult(response,
                            response == RESPONSE_OK ? "Setup successful." : "Billing is not available: " + describe(response)));
                }
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryListener listener) {
        // Setup is checked before the busy mark is set, so a call made before setup throws without
        // leaving an operation marked as running.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The inventory is filled inside the posted Runnable, so the service is queried on
                // the main thread, and the listener gets null rather than a partial inventory when
                // parsing fails.
                Inventory inventory = new Inventory();
                BillingResult result = queryInventory(inventory, querySkuDetails, moreSkus);
                flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final PurchaseFinishedListener listener, String payload) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // The code is stored before the store is asked, so handleActivityResult claims results
        // with it while the purchase is pending.
        purchaseRequestCode = requestCode;
        // The purchase is requested right away on the calling thread; reading back the bought
        // record waits for the posted Runnable.
        final int response = service.purchase(context.getPackageName(), sku, payload);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FeatureInfo purchase = null;
                BillingResult result = new BillingResult(response, describe(response));
                if (response == RESPONSE_OK) {
                    try {
                        // A success is confirmed by finding the sku among the owned purchases; a
                        // missing or unparsable record turns the result into RESPONSE_ERROR and
                        // the listener gets a null purchase.
                        String json = service.getPurchases(context.getPackageName()).get(sku);
                        purchase = json != null ? new FeatureInfo(json) : null;
                    } catch (JSONException e) {
                        purchase = null;
                    }
                    if (purchase == null) {
                        result = new BillingResult(RESPONSE_ERROR, "The store reported a purchase it does not hold: " + sku);
                    }
                }
                // The request code and the busy mark are both cleared before the listener runs, so
                // the listener can start another billing call.
                purchaseRequestCode = -1;
                flagEndAsync();
                if (listener != null) {
                    listener.onPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * The purchase flow answers through its listener. An activity result is ours only while a
     * purchase with that request code is still in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, with a purchase started under code 5, a result for code 5 returns true;
        // once the flow has finished, the code is -1 and every result returns false.
        return purchaseRequestCode != -1 && requestCode == purchaseRequestCode;
    }

    public void consumeAsync(final FeatureInfo purchase, final ConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                // A null purchase, or one whose record had no purchaseToken (optString then gives
                // ""), is reported as item not owned without calling the service.
                if (purchase == null || purchase.getToken().equals("")) {
                    result = new BillingResult(RESPONSE_ITEM_NOT_OWNED, "No purchase to consume.");
                } else {
                    int response = service.consumePurchase(context.getPackageName(), purchase.getToken());
                    result = new BillingResult(response, response == RESPONSE_OK ? "Successful consume of sku " + purchase.getSku() : describe(response));
                }
                flagEndAsync();
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    private BillingResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> skus) {
        try {
            // Owned purchases are added first; one bad JSON record ends the whole refresh with
            // RESPONSE_ERROR, and the async caller then discards the inventory.
            for (String json : service.getPurchases(context.getPackageName()).values()) {
                inventory.addPurchase(new FeatureInfo(json));
            }
            // Prices are fetched only when they were asked for and a sku list was given; a null
            // list skips them without an error.
            if (querySkuDetails && skus != null) {
                for (Map.Entry<String, String> details : service.getSkuDetails(context.getPackageName(), skus).entrySet()) {
                    inventory.addSkuDetails(new SkuDetails(details.getKey(), details.getValue()));
                }
            }
        } catch (JSONException e) {
            return new BillingResult(RESPONSE_ERROR, "Bad answer from the store: " + e.getMessage());
        }
        return new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up; cannot " + operation + ".");
        }
    }

    private void flagStartAsync(String operation) {
        // An overlapping call throws here, before any service call, so the operation already
        // running is left as it was.
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start " + operation + " while " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void flagEndAsync() {
        asyncOperation = null;
    }

    /**
     * Turns a response code into a log message; a code not listed gives "Error " plus the number,
     * for example "Error 6.".
     */
    private static String describe(int response) {
        switch (response) {
            case InAppBillingService.RESULT_OK:
                return "OK";
            case InAppBillingService.RESULT_USER_CANCELED:
                return "User canceled.";
            case InAppBillingService.RESULT_ITEM_UNAVAILABLE:
                return "Item unavailable.";
            case InAppBillingService.RESULT_ITEM_ALREADY_OWNED:
                return "Item already owned.";
            case InAppBillingService.RESULT_ITEM_NOT_OWNED:
                return "Item not owned.";
            default:
                return "Error " + response + ".";
        }
    }
}
