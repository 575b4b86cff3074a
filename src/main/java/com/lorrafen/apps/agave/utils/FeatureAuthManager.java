/*
 * Decides which paid feature tiers the app unlocks by combining three sources in a fixed order.
 * The first is a family access code, decrypted with the member PIN and tested as a bit mask. The
 * second is the purchases in the billing inventory, and the third is booleans cached in AgavePrefs
 * for the time before any inventory has arrived. The constructor starts the billing client and an
 * asynchronous inventory query whose listener fills the shared inventory field, so every check
 * made before that callback reads the cached preferences. The checks nest: each add-on check first
 * asks its pro check, which first asks all access, so owning a wider product also unlocks the
 * narrower ones. The allow-trial preference gates the code path, the family tiers and a
 * server-backed trial period whose expiry answer is stored, after which favorites outside the
 * user's tiers are deleted.
 */
package com.lorrafen.apps.agave.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.billing.Base64Codec;
import com.lorrafen.apps.agave.commerce.billing.Base64DecoderException;
import com.lorrafen.apps.agave.billing.BillingClient;
import com.lorrafen.apps.agave.billing.BillingResult;
import com.lorrafen.apps.agave.billing.FeatureInfo;
import com.lorrafen.apps.agave.billing.Inventory;
import com.lorrafen.apps.agave.billing.SkuDetails;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.apps.agave.data.store.FavoritesDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.lib.callback.MessageListener;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one inventory snapshot and the application context for its whole life. Callers reach it
 * through getInstance or getAccess, because the constructor is package-private.
 */
public class FeatureAuthManager {
    static {
        // Runs once when the class loads, so the native getters for the licence key, salts and API
        // credentials can be called from the constructor onwards.
        System.loadLibrary("agave-jni");
    }
    /**
     * getInstance replaces this instance when it is null and also while its inventory is still
     * null.
     */
    private static FeatureAuthManager instance = null;
    private final String TAG = "FeatureAuthManager";
    /**
     * Written only by purchaseListener after a successful query. While it is null, every check
     * reads its cached preference instead of live purchases.
     */
    private Inventory inventory;
    /**
     * Host for the trial, timestamp and increment requests. The constructor overrides it with the
     * pref_api_host preference, keeping this value as the default.
     */
    String apiHost = "api.agaveha.com";

    /**
     * Every product the inventory query asks for. A SKU left out of this list never appears in the
     * inventory, so hasPurchase for it would stay false.
     */
    public static final String[] allSkus = { "agave_app_full_acess", "agave_app_all_access_subscription_01",
            "agave_app_limited_01", "agave_app_full_nox_01", "agave_app_extended_reach_01", "agave_app_full_flora_01", "agave_app_full_portal_01", "agave_app_full_variables_01", "agave_app_family_access_02", "agave_app_family_access_01", "agave_app_family_access_00", "agave_app_flora_01",
            "agave_app_thermostat_01", "agave_app_program_access_01", "agave_app_portal_access_02", "agave_app_elk_01" };

    /**
     * allSkus without the four pro bundles (extended reach, full flora, full portal, full
     * variables). alternateSkus points at it.
     */
    public static final String[] basicSkus = { "agave_app_full_acess", "agave_app_all_access_subscription_01",
            "agave_app_limited_01", "agave_app_full_nox_01", "agave_app_family_access_02", "agave_app_family_access_01", "agave_app_family_access_00", "agave_app_flora_01", "agave_app_thermostat_01", "agave_app_program_access_01",
            "agave_app_portal_access_02", "agave_app_elk_01" };

    /**
     * The four core products plus the four pro bundles, with none of the family, single add-on or
     * elk products.
     */
    public static final String[] proSkus = { "agave_app_full_acess", "agave_app_all_access_subscription_01",
            "agave_app_limited_01", "agave_app_full_nox_01",
            "agave_app_extended_reach_01", "agave_app_full_flora_01", "agave_app_full_portal_01", "agave_app_full_variables_01" };

    /**
     * The products that feed the all access, extended and basic checks directly. accessLevelSkus
     * is the same four as a set.
     */
    public static final String[] coreSkus = { "agave_app_full_acess", "agave_app_all_access_subscription_01",
            "agave_app_limited_01", "agave_app_full_nox_01" };


    /**
     * Read only by hasExtendedPurchase, which tests the full access product separately before
     * looping over these. The unspecified iteration order of the set does not matter, because any
     * valid match sets the result to true.
     */
    public static final Set<String> extendedSkus = new HashSet<>(Arrays.asList(
            "agave_app_full_nox_01",
            "agave_app_extended_reach_01", "agave_app_full_flora_01", "agave_app_full_portal_01", "agave_app_full_variables_01"
    ));

    /**
     * Built from coreSkus, so it holds exactly those four product ids.
     */
    public static final Set<String> accessLevelSkus = new HashSet<>(Arrays.asList(coreSkus));

    // The purchase list shows every product; a licensed user without a family access level gets
    // the list without the extended bundles.
    public static final String[] defaultSkus = allSkus;
    public static final String[] alternateSkus = basicSkus;

    /**
     * basicSkus with the four core products removed: the three family tiers, the four single
     * add-ons and elk.
     */
    public static final String[] familySkus = { "agave_app_family_access_02", "agave_app_family_access_01", "agave_app_family_access_00", "agave_app_flora_01",
            "agave_app_thermostat_01", "agave_app_program_access_01", "agave_app_portal_access_02", "agave_app_elk_01"};


    /**
     * Implemented in the agave-jni library loaded above. Nothing in this class caches the results,
     * so each call goes back to native code.
     */
    public native String getLicenseKey();
    public native String getFeatureSalt();
    public native String getAccountSalt();
    public native String getAPIUserName();
    public native String getAPIPassword();

    /**
     * Application context given at construction, used for preferences, resources and the data
     * sources. showProductDialog takes its own context for the dialog views.
     */
    final Context context;

    /**
     * Replaces the application-wide billing client with a new one built from the native licence
     * key and starts its setup. The inventory query is issued only from the setup callback, so no
     * inventory result can arrive before setup succeeds.
     */
    FeatureAuthManager(Context context) {
        AgaveLogger.debug(TAG, "FeatureAuthManager");

        AgaveApplication.getInstance().sessionManager = new BillingClient(context, getLicenseKey());

        AgaveApplication.getInstance().sessionManager.startSetup(new BillingClient.SetupListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        if (result.isSuccess()) {
                            AgaveLogger.debug(TAG, "Setting up In-app Billing: " + result);
                            try {
                                // Asks for details of every product in allSkus and reports through
                                // purchaseListener. An IllegalStateException from the query is
                                // swallowed, with its trace printed only while the application's
                                // paused flag is set, and inventory then stays null.
                                AgaveApplication.getInstance().sessionManager.queryInventoryAsync(true, Arrays.asList(allSkus),purchaseListener);
                            } catch (java.lang.IllegalStateException e){
                                if (AgaveApplication.getInstance().paused) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            // On a setup failure no query is made, so inventory stays null and the
                            // checks keep using cached preferences.
                            AgaveLogger.debug(TAG, "Problem setting up In-app Billing: " + result);
                        }
                    }
                });
        // purchaseListener is a field initializer, so it already exists when the setup callback
        // uses it, even though context and apiHost are assigned only after startSetup returns.
        this.context = context;
        // Reads the stored host override through the context just assigned, so this line has to
        // stay after the assignment above.
        apiHost = AgavePrefs.getDefaultString("pref_api_host", apiHost, context);
    }


    /**
     * Returns the cached instance only once its inventory has been filled. A call made before that
     * builds a new manager, which installs another billing client on the application and starts
     * setup and the inventory query again.
     */
    public static FeatureAuthManager getInstance(Context context) {
        if (instance == null||instance.inventory == null) {
            instance = new FeatureAuthManager(context);
        }
        return instance;
    }

    private final BillingClient.QueryListener purchaseListener
            = new BillingClient.QueryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            // Is it a failure?
            if (result.isFailure()) {
                AgaveLogger.debug(TAG, "IAB AUTH FAILURE");
                AgaveLogger.debug(TAG, result.getMessage());
                return;
            }

                AgaveLogger.debug(TAG, "IAB AUTH SUCCESS");
                inventory = inv;
        }
    };

    /**
     * Uses the same listener as the constructor, so a successful reload replaces the snapshot and
     * a failed one keeps the old snapshot. Any RuntimeException from the client, such as a query
     * already running, is logged and dropped.
     */
    public void reloadInventory() {
        // Check for items that we have owned.
        try {
            AgaveApplication.getInstance().sessionManager.queryInventoryAsync(true, Arrays.asList(allSkus), purchaseListener);
        } catch (final RuntimeException e) {
            // A query may already be in progress; ignore it.
            AgaveLogger.debug(TAG, "Reload already in progress");
        }

    }

    /**
     * Returns null both while no inventory has arrived and when the product was not bought. The
     * caller cannot tell these two cases apart from the result.
     */
    public FeatureInfo getFeatureInfo(String sku) {
        if(inventory!=null&&inventory.hasPurchase(sku)){
            return inventory.getPurchase(sku);
        }
        return null;
    }


    /**
     * Returns null only while no inventory has arrived; otherwise the inventory's own lookup
     * decides.
     */
    public SkuDetails getSkuDetails(String sku) {
        if(inventory!=null){
            return inventory.getSkuDetails(sku);
        }
        return null;
    }

    /**
     * A purchase counts only with purchase state 0 and a purchase time, in milliseconds, more than
     * 10 whole seconds before now. For example, a purchase at 1,000,000 ms gives 1000 s; at
     * 1,011,000 ms now is 1011 s and 1010 < 1011 is true, but at 1,010,500 ms now is 1010 s and
     * the check fails.
     */
    public boolean isPurchaseValid(String sku) {
        if(inventory!=null){
            FeatureInfo featureInfo = inventory.getPurchase(sku);

            Date now = new Date();
            if(featureInfo!=null&&featureInfo.getPurchaseState()==0&&(featureInfo.getPurchaseTime()/1000)+10 < ( now.getTime()/1000)){
                return true;
            }
        }
        return false;
    }

    /**
     * Constant true; isAccountFeatureEnabled relies on it.
     */
    public boolean isBillingAvailable() {
        return true;
    }

    /**
     * Constant true whatever the arguments.
     */
    public boolean isFeatureAllowed(boolean millis, boolean force) {
        return true;
    }

    /**
     * Applies the same state-0 and 10-second rule as isPurchaseValid to the full access product
     * and then to each product in extendedSkus. The result is true if any of them passes, and
     * false while inventory is null.
     */
    public boolean hasExtendedPurchase(){
        if(inventory!=null){
            boolean extendedAccessEnabled = false;
            FeatureInfo featureInfo = inventory.getPurchase("agave_app_full_acess");
            Date now = new Date();

            if(featureInfo!=null&&featureInfo.getPurchaseState()==0&&(featureInfo.getPurchaseTime()/1000)+10 < ( now.getTime()/1000)){
                extendedAccessEnabled = true;
            }
            for (String proTier: extendedSkus) {
                featureInfo = inventory.getPurchase(proTier);
                if(featureInfo!=null&&featureInfo.getPurchaseState()==0&&(featureInfo.getPurchaseTime()/1000)+10 < ( now.getTime()/1000)){
                    extendedAccessEnabled =  true;
                }
            }
            return extendedAccessEnabled;
        }
        return false;
    }

    /**
     * millis set makes the real check run even during a trial and skips the preference write.
     * force set leaves the subscription product out of the inventory test. isSkuEnabled passes
     * millis=true so a trial does not mark everything as owned.
     */
    public boolean isAllAccessEnabled(boolean millis, boolean force){
        AgaveLogger.debug(TAG, "ALL ACCESS: " + millis+ " : "+force );

        if(isServiceAvailable()) {
            boolean fullAccessEnabled = false;
            // During an active trial with millis false, the result is true without looking at
            // codes or purchases.
            if (!isTrialActive() || millis) {
                // An access code of "0" means no family code is stored, so the decryption is
                // skipped.
                if (!AgavePrefs.getAccessCode(context).equals("0")) {
                    try {
                        // The stored code is decrypted with the stored PIN and parsed as an int,
                        // and bit 16384 decides. A decryption error, a non-numeric result or a
                        // closed allow-trial gate in hasFeatureFlag all leave the result false.
                        fullAccessEnabled = hasFeatureFlag(16384, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }

                // The inventory is consulted only when the code did not grant access. With no
                // inventory the last persisted answer is reused, so an offline start keeps the
                // previous result.
                if (!fullAccessEnabled) {
                    if (inventory == null) {
                        fullAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_all_access_enabled_key), false, context);
                    } else {
                        // The one-time full access product always counts. The subscription counts
                        // only when force is false, which is what hasSubscription relies on.
                        fullAccessEnabled = inventory.hasPurchase("agave_app_full_acess") || (inventory.hasPurchase("agave_app_all_access_subscription_01") && !force);
                    }
                }

                // Only a plain call (both flags false) persists the answer, so probing calls from
                // isSkuEnabled or with force cannot overwrite the cached value.
                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_all_access_enabled_key), fullAccessEnabled, context);
                }
            } else {
                // Also taken during an active trial, which leaves the cached preference untouched.
                fullAccessEnabled = true;
            }
            return fullAccessEnabled;
        }else{
            // Returns the negation of isServiceAvailable, which is false while that method returns
            // true.
            return !isServiceAvailable();
        }
    }
    /**
     * Short-circuits in the order large, medium, tiny. Once one tier is true, the later tiers are
     * not evaluated and their cached preferences are not rewritten.
     */
    public boolean isAnyFamilyAccess(){
        return isFamilyLargeAccess()||isFamilyAccess()||isFamilyTinyAccess();
    }

    /**
     * Needs the allow-trial preference, unlike the paid checks. The family checks ignore access
     * codes and the trial period, and they write their preference on every gated call, because
     * they take no millis or force flags.
     */
    public boolean isFamilyTinyAccess(){
        boolean tinyAccessEnabled = false;
        if(isServiceAvailable()&&AgavePrefs.getBooleanPref(context.getString(R.string.pref_allowtrial_key), false, context)) {

            if (inventory == null) {
                tinyAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_family_access_tiny_enabled_key), false, context);
            } else {
                tinyAccessEnabled = inventory.hasPurchase("agave_app_family_access_00");
            }
            // Writes even when the value came from the preference itself, which keeps it unchanged
            // while inventory is null.
            AgavePrefs.putBoolean(context.getString(R.string.pref_family_access_tiny_enabled_key), tinyAccessEnabled, context);
        }else{
            tinyAccessEnabled = !isServiceAvailable();
        }
        return tinyAccessEnabled;
    }


    /**
     * Same pattern as the tiny tier, for product agave_app_family_access_01 and its own preference
     * key.
     */
    public boolean isFamilyAccess(){

        boolean familyAccessEnabled = false;
        if(isServiceAvailable()&&AgavePrefs.getBooleanPref(context.getString(R.string.pref_allowtrial_key), false, context)) {

            if (inventory == null) {
                familyAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_family_access_enabled_key), false, context);
            } else {
                familyAccessEnabled = inventory.hasPurchase("agave_app_family_access_01");
            }
            AgavePrefs.putBoolean(context.getString(R.string.pref_family_access_enabled_key), familyAccessEnabled, context);
        }else{
            familyAccessEnabled = !isServiceAvailable();
        }
        return familyAccessEnabled;
    }

    /**
     * Same pattern as the tiny tier, for product agave_app_family_access_02 and its own preference
     * key.
     */
    public boolean isFamilyLargeAccess(){

        boolean familyLargeAccessEnabled = false;
        if(isServiceAvailable()&&AgavePrefs.getBooleanPref(context.getString(R.string.pref_allowtrial_key), false, context)) {

            if (inventory == null) {
                familyLargeAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_family_access_large_enabled_key), false, context);
            } else {
                familyLargeAccessEnabled = inventory.hasPurchase("agave_app_family_access_02");
            }
            AgavePrefs.putBoolean(context.getString(R.string.pref_family_access_large_enabled_key), familyLargeAccessEnabled, context);
        }else{
            familyLargeAccessEnabled = !isServiceAvailable();
        }
        return familyLargeAccessEnabled;
    }


    /**
     * True if any of the five pro checks passes; otherwise bit 8192 of the decrypted access code
     * decides. millis and force pass unchanged to every callee, so the preference writes follow
     * the same rule as in the callees.
     */
    public boolean isExtendedAccessEnabled(boolean millis, boolean force) {
        boolean proAccessEnabled = false;
        AgaveLogger.debug(TAG, "extendedAccessEnabled "+millis+" : "+force);

        // Evaluation stops at the first true. Each pro check starts with isAllAccessEnabled, so a
        // call that finds nothing runs the all access check five times.
        if(isFullAccess(millis, force)||(isThermoProAccess(millis, force))||(isFloraProAccess(millis, force))||(isPortalProAccess(millis, force))||(isVariablesProAccess(millis, force))){
            proAccessEnabled = true;
        }
        if(!proAccessEnabled){
            try {
                // Unlike the other code checks this one does not skip an access code of "0".
                // Whatever the decryption or the int parse throws is caught, and the result stays
                // false.
                proAccessEnabled = hasFeatureFlag(8192, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
            } catch (Exception e) {
                if (AgaveApplication.getInstance().paused) {
                    e.printStackTrace();
                }
            }
        }

        return proAccessEnabled;
    }
    /**
     * Order: all access, then bit 8192 of the access code, then the nox product or its cached
     * preference. The preference is written only when all access did not already answer true.
     */
    private boolean isFullAccess(boolean millis, boolean force) {
        boolean proAccessEnabled = false;
        AgaveLogger.debug(TAG, "FULL:");
        if(isServiceAvailable()) {
            proAccessEnabled = isAllAccessEnabled(millis, force);

            if (!proAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {

                    try {
                        proAccessEnabled = hasFeatureFlag(8192, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!proAccessEnabled) {

                    if (inventory == null) {
                        AgaveLogger.debug(TAG, "NULL inventory");
                        // With a family code stored but not granting the bit, the cached
                        // preference is not read, so the result stays false until the inventory
                        // arrives.
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            proAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_pro_enabled_key), false, context);
                        }

                    } else {
                        AgaveLogger.debug(TAG, "FULL IAB");
                        proAccessEnabled = inventory.hasPurchase("agave_app_full_nox_01");

                    }
                }
                // Sits inside the branch where all access was false, so an all access user leaves
                // pref_pro_enabled_key as it was.
                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_pro_enabled_key), proAccessEnabled, context);
                }
            }
        }else{
            proAccessEnabled = !isServiceAvailable();
        }

        return proAccessEnabled;
    }
    /**
     * Like isFullAccess but the code needs both bit 8192 and bit 1, and the product is
     * agave_app_extended_reach_01. For example, rights 8193 (8192 + 1) pass, while 8192 alone or 1
     * alone do not.
     */
    private boolean isThermoProAccess(boolean millis, boolean force) {
        boolean proAccessEnabled = false;
        if(isServiceAvailable()) {
            proAccessEnabled = isAllAccessEnabled(millis, force);


            if (!proAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {

                    try {
                        // Each hasFeatureFlag call decrypts the code again. With the && operator,
                        // the second decryption runs only when the first bit is set.
                        proAccessEnabled = hasFeatureFlag(8192, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))))&&hasFeatureFlag(1,Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!proAccessEnabled) {

                    if (inventory == null) {
                        // A stored family code that failed above blocks the cached fallback, as in
                        // isFullAccess.
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            proAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_pro_thermo_enabled_key), false, context);
                        }

                    } else {
                        proAccessEnabled = inventory.hasPurchase("agave_app_extended_reach_01");

                    }
                }

                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_pro_thermo_enabled_key), proAccessEnabled, context);
                }
            }
        }else{
            proAccessEnabled = !isServiceAvailable();
        }

        return proAccessEnabled;
    }
    /**
     * Like isThermoProAccess but needs bits 8192 and 16 from the code, then the full flora product
     * or pref_pro_flora_enabled_key.
     */
    private boolean isFloraProAccess(boolean millis, boolean force) {
        boolean proAccessEnabled = false;
        if(isServiceAvailable()) {
            proAccessEnabled = isAllAccessEnabled(millis, force);

            if (!proAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {

                    try {
                        proAccessEnabled = hasFeatureFlag(8192, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))))&&hasFeatureFlag(16,Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!proAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            proAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_pro_flora_enabled_key), false, context);
                        }

                    } else {
                        proAccessEnabled = inventory.hasPurchase("agave_app_full_flora_01");

                    }
                }

                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_pro_flora_enabled_key), proAccessEnabled, context);
                }
            }
        }else{
            proAccessEnabled = !isServiceAvailable();
        }
        return proAccessEnabled;
    }
    /**
     * Like isThermoProAccess but needs bits 8192 and 4 from the code, then the full portal product
     * or pref_pro_portal_enabled_key.
     */
    private boolean isPortalProAccess(boolean millis, boolean force) {
        boolean proAccessEnabled = false;
        if(isServiceAvailable()) {
            proAccessEnabled = isAllAccessEnabled(millis, force);

            if (!proAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {

                    try {
                        proAccessEnabled = hasFeatureFlag(8192, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))))&&hasFeatureFlag(4,Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!proAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            proAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_pro_portal_enabled_key), false, context);
                        }

                    } else {
                        proAccessEnabled = inventory.hasPurchase("agave_app_full_portal_01");

                    }
                }

                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_pro_portal_enabled_key), proAccessEnabled, context);
                }
            }
        }else{
            proAccessEnabled = !isServiceAvailable();
        }
        return proAccessEnabled;
    }
    /**
     * Like isThermoProAccess but needs bits 8192 and 2 from the code, then the full variables
     * product or pref_pro_vars_enabled_key.
     */
    private boolean isVariablesProAccess(boolean millis, boolean force) {
        boolean proAccessEnabled = false;
        if(isServiceAvailable()) {
            proAccessEnabled = isAllAccessEnabled(millis, force);

            if (!proAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {

                    try {
                        proAccessEnabled = hasFeatureFlag(8192, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))))&&hasFeatureFlag(2,Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!proAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            proAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_pro_vars_enabled_key), false, context);
                        }

                    } else {
                        proAccessEnabled = inventory.hasPurchase("agave_app_full_variables_01");

                    }
                }

                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_pro_vars_enabled_key), proAccessEnabled, context);
                }
            }
        }else{
            proAccessEnabled = !isServiceAvailable();
        }
        return proAccessEnabled;
    }


    /**
     * Widest tier. Any extended, pro or all access answer passes first; after that, bit 4096 of
     * the access code, then the limited product or its cached preference.
     */
    public boolean isBasicAccess(boolean millis, boolean force) {
        boolean basicAccessEnabled = false;
        AgaveLogger.debug(TAG, "BASIC:");
    if(isServiceAvailable()) {
        basicAccessEnabled = isExtendedAccessEnabled(millis, force);
        if (!basicAccessEnabled) {
            if (!AgavePrefs.getAccessCode(context).equals("0")) {
                try {
                    basicAccessEnabled = hasFeatureFlag(4096, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                } catch (Exception e) {
                    if (AgaveApplication.getInstance().paused) {
                        e.printStackTrace();
                    }
                }
            }
            if (!basicAccessEnabled) {

                if (inventory == null) {
                    if(AgavePrefs.getAccessCode(context).equals("0")){
                        basicAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_basic_enabled_key), false, context);
                    }
                } else {
                    basicAccessEnabled = inventory.hasPurchase("agave_app_limited_01");

                }
            }
            // Reached only when nothing above the basic tier granted access, so the basic
            // preference keeps its old value for higher-tier users.
            if (!millis && !force) {
                AgavePrefs.putBoolean(context.getString(R.string.pref_basic_enabled_key), basicAccessEnabled, context);
            }
        }
    }else{
        basicAccessEnabled = !isServiceAvailable();
    }
        return basicAccessEnabled;
    }

    /**
     * Irrigation add-on chain: the full flora pro check, then bit 16 alone, then the
     * agave_app_flora_01 product or its cached preference. A code with bit 16 but without 8192
     * passes here while failing the pro check.
     */
    public boolean isFloraAccess(boolean millis, boolean force) {
        boolean basicAccessEnabled = false;
        if(isServiceAvailable()) {
            basicAccessEnabled = isFloraProAccess(millis, force);
            if (!basicAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {
                    try {
                        basicAccessEnabled = hasFeatureFlag(16, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!basicAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            basicAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_flora_access_enabled_key), false, context);
                        }
                    } else {
                        basicAccessEnabled = inventory.hasPurchase("agave_app_flora_01");

                    }
                }
                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_flora_access_enabled_key), basicAccessEnabled, context);
                }
            }
        }else{
            basicAccessEnabled = !isServiceAvailable();
        }
        return basicAccessEnabled;
    }

    /**
     * Thermostat chain: the extended reach pro check, then bit 1 alone, then
     * agave_app_thermostat_01 or its cached preference.
     */
    public boolean isThermostatAccess(boolean millis, boolean force) {
        boolean basicAccessEnabled = false;
        if(isServiceAvailable()) {
            basicAccessEnabled = isThermoProAccess(millis, force);
            if (!basicAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {
                    try {
                        basicAccessEnabled = hasFeatureFlag(1, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!basicAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            basicAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_thermostat_access_enabled_key), false, context);
                        }
                    } else {
                        basicAccessEnabled = inventory.hasPurchase("agave_app_thermostat_01");

                    }
                }
                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_thermostat_access_enabled_key), basicAccessEnabled, context);
                }
            }
        }else{
            basicAccessEnabled = !isServiceAvailable();
        }

        return basicAccessEnabled;
    }


    /**
     * Portal chain: the full portal pro check, then bit 4 alone, then agave_app_portal_access_02
     * or pref_udiportal_enabled_key.
     */
    public boolean isPortalAccess(boolean millis, boolean force) {
        boolean basicAccessEnabled = false;
        if(isServiceAvailable()) {
            basicAccessEnabled = isPortalProAccess(millis, force);
            if (!basicAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {
                    try {
                        basicAccessEnabled = hasFeatureFlag(4, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!basicAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            basicAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_udiportal_enabled_key), false, context);
                        }
                    } else {
                        basicAccessEnabled = inventory.hasPurchase("agave_app_portal_access_02");
                    }
                }
                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_udiportal_enabled_key), basicAccessEnabled, context);
                }
            }
        }else{
            basicAccessEnabled = !isServiceAvailable();
        }
        return basicAccessEnabled;
    }


    /**
     * Programs and variables chain: the full variables pro check, then bit 2 alone, then
     * agave_app_program_access_01 or its cached preference.
     */
    public boolean isProgramAccess(boolean millis, boolean force) {
        boolean basicAccessEnabled = false;
        if(isServiceAvailable()) {
            basicAccessEnabled = isVariablesProAccess(millis, force);
            if (!basicAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {
                    try {
                        basicAccessEnabled = hasFeatureFlag(2, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!basicAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            basicAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_program_access_enabled_key), false, context);
                        }
                    } else {
                        basicAccessEnabled = inventory.hasPurchase("agave_app_program_access_01");
                    }
                }
                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_program_access_enabled_key), basicAccessEnabled, context);
                }
            }
        }else{
            basicAccessEnabled = !isServiceAvailable();
        }
        return basicAccessEnabled;
    }


    /**
     * Elk has no pro bundle, so it falls straight from all access to bit 8 of the code, then
     * agave_app_elk_01 or its cached preference.
     */
    public boolean isElkAccess(boolean millis, boolean force) {
        boolean basicAccessEnabled = false;
        if(isServiceAvailable()) {
            basicAccessEnabled = isAllAccessEnabled(millis, force);
            if (!basicAccessEnabled) {
                if (!AgavePrefs.getAccessCode(context).equals("0")) {

                    try {
                        basicAccessEnabled = hasFeatureFlag(8, Integer.parseInt(decryptCredentials(AgavePrefs.getAccessCode(context), AgavePrefs.getAccessPin(context))));
                    } catch (Exception e) {
                        if (AgaveApplication.getInstance().paused) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!basicAccessEnabled) {

                    if (inventory == null) {
                        if(AgavePrefs.getAccessCode(context).equals("0")){
                            basicAccessEnabled = AgavePrefs.getBoolean(context.getString(R.string.pref_elk_access_enabled_key), false, context);
                        }
                    } else {
                        basicAccessEnabled = inventory.hasPurchase("agave_app_elk_01");
                    }
                }

                if (!millis && !force) {
                    AgavePrefs.putBoolean(context.getString(R.string.pref_elk_access_enabled_key), basicAccessEnabled, context);
                }
            }
        }else{
            basicAccessEnabled = !isServiceAvailable();
        }
        return basicAccessEnabled;
    }
    /**
     * Maps a product id to the check that would unlock its feature, with millis=true so nothing is
     * persisted and a running trial does not count. For example, agave_app_limited_01 is true for
     * an all access owner because isBasicAccess starts with the wider checks. An unknown id gives
     * false.
     */
    public boolean isSkuEnabled(String key) {
         switch (key){
             case "agave_app_all_access_subscription_01":
             case "agave_app_full_acess":
                 return isAllAccessEnabled(true, false);


             case "agave_app_full_nox_01":
                 return isFullAccess(true, false);


             case "agave_app_extended_reach_01":
                 return isThermoProAccess(true, false);


             case "agave_app_full_flora_01":
                 return isFloraProAccess(true, false);

             case "agave_app_full_portal_01":
                 return isPortalProAccess(true, false);

             case "agave_app_full_variables_01":
                 return isVariablesProAccess(true, false);
             case "agave_app_limited_01":
                 return isBasicAccess(true, false);


             case "agave_app_flora_01":

                 return isFloraAccess(true, false);


             case "agave_app_portal_access_02":

                 return isPortalAccess(true, false);


             case "agave_app_thermostat_01":

                 return isThermostatAccess(true, false);


             case "agave_app_program_access_01":

                 return isProgramAccess(true, false);


             case "agave_app_elk_01":

                 return isElkAccess(true, false);
             // The family tiers take no flags, so these three cases do write their preferences,
             // unlike the cases above.
             case "agave_app_family_access_00":
                 return isFamilyTinyAccess();

             case "agave_app_family_access_01":
                 return isFamilyAccess();

             case "agave_app_family_access_02":
                 return isFamilyLargeAccess();
             default:
                 return false;
         }
    }


    /**
     * Constant true, so every check above takes its main branch.
     */
    public boolean isServiceAvailable() {
        return true;
    }

    /**
     * Adds 30 days to the stored trial time and compares the result with now. For example, a time
     * stored 10 days ago ends 20 days from now and gives true, while one stored 31 days ago gives
     * false. Returns false without reading anything when the allow-trial preference is off.
     */
    public boolean isTrialActive(){
        if(!AgavePrefs.getBooleanPref(context.getString(R.string.pref_allowtrial_key), false, context)){
            return false;
        }
        AgaveLogger.debug(TAG, "TRIAL: "+AgaveApplication.getInstance().notified);

        // The same pattern is used to parse whatever the server callbacks store through
        // setTrialTime, after they collapse ": " to ":".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date d;

            String trialTime = AgavePrefs.getTrialTime("0000-00-00 00:00:00", context);
            AgaveLogger.debug(TAG, "TrialTime: "+trialTime);

            d = df.parse(trialTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            calendar.add(Calendar.DAY_OF_MONTH, 30);
            return (calendar.getTime().getTime()>(new Date()).getTime());



        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable stored time falls back to the notified flag, which the server
            // callbacks set on a successful reply.
            return AgaveApplication.getInstance().notified;
        }
    }
    /**
     * Hex digest of the string's default-charset bytes. BigInteger.toString(16) drops leading
     * zeros, so a digest starting with zero bits comes out shorter than 32 characters. Returns
     * null for null input or when MD5 is unavailable.
     */
    String md5(String input) {

        if(input==null){
            return null;
        }
        String refString=null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(input.getBytes(), 0, input.length());
            refString= new BigInteger(1,m.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return refString;
    }

    /**
     * Registers the controller and device with the server so that it records a trial start, then
     * stores the expiry date the server returns. Does nothing while the allow-trial preference is
     * off.
     */
    public void requestTrialTimestamp() {

        if(!AgavePrefs.getBooleanPref(context.getString(R.string.pref_allowtrial_key), false, context)){
            return;
        }
        SceneDataSource mySceneData;
        mySceneData = new SceneDataSource(context);
        // Credentials come from the native getters on each call.
        final AuthenticatedClient client = new AuthenticatedClient(getAPIUserName(), getAPIPassword());
        JSONObject pInfo = new JSONObject();

        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Vector<String> accountInfo = new Vector<String>();
            // The controller address is taken from the first scene row with node_flag '12'. When
            // there is no such row, getItem(0) throws, the outer catch prints it and no request is
            // sent.
            accountInfo.add(mySceneData.getScenes("node_flag = '12'", null).getItem(0).getAddress());
            pInfo.put("accounts" , new JSONArray(Collections.singletonList(accountInfo)));
            pInfo.put("isy" , mySceneData.getScenes("node_flag = '12'", null).getItem(0).getAddress());
            pInfo.put("deviceid" ,android_id);

            // PUT with a 5000 timeout. The reply arrives later in the listener, so this method
            // returns before any trial time is stored.
            client.put(
                    apiHost, true, "/agave/v2/timestamp", pInfo.toString(), 5000, new MessageListener() {
                        @Override
                        public void onMessage(String message) {

                            AgaveLogger.debug("API RESULT", "" + message);
                            try {

                                // A reply containing "404" or an empty reply leaves the stored
                                // trial time and notified untouched. A null message throws inside
                                // the try and is logged as a save error.
                                if (!message.contains("404") && !message.equals("")) {

                                    AgaveApplication.getInstance().notified = true;
                                    JSONObject OneResultObj = new JSONObject(message);
                                    AgaveLogger.debug("API Result",
                                            OneResultObj.get("ExpireDate").toString());
                                    // Collapses ": " to ":" so the stored text matches the
                                    // yyyy-MM-dd HH:mm:ss pattern that isTrialActive parses.
                                    AgavePrefs.setTrialTime(OneResultObj.get("ExpireDate").toString().replace(": ", ":"), context);
                                }
                            } catch (Exception e) {

                                AgaveLogger.debug(TAG, "Error Saving User data");
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Last server reply and the time it arrived. Both are written together in the reply callback
     * and read only by checkForTrialPeriod.
     */
    private String cachedResult = null;
    private Date cacheTime = null;
    /**
     * Returns false without calling the listener while the allow-trial preference is off.
     * Otherwise it returns true and calls the listener exactly once: at once from the cache, or
     * later from the server reply.
     */
    public boolean checkForTrialPeriod(final MessageListener listener) {
        if(!AgavePrefs.getBooleanPref(context.getString(R.string.pref_allowtrial_key), false, context)){
            return false;
        }
        AgaveLogger.debug(TAG, "checkForTrialPeriod");

        SceneDataSource mySceneData;
        mySceneData = new SceneDataSource(context);

        // A reply younger than 60000 ms is reused. For example, one cached 45 s ago is reused,
        // while one cached 61 s ago triggers a new request. A cached reply with no cacheTime
        // counts as fresh.
        if (cachedResult != null && (cacheTime == null || cacheTime.getTime() >= (new Date()).getTime() - 60000)) {

            //result cached and within 1 minute of request being made

            AgaveLogger.debug(TAG, "CACHE");
            listener.onMessage(cachedResult);

        } else {

            AgaveLogger.debug(TAG, "NO CACHE");
            final AuthenticatedClient client = new AuthenticatedClient(getAPIUserName(), getAPIPassword());
            final JSONObject pInfo = new JSONObject();

            try {
                Vector<String> accountInfo = new Vector<String>();
                // When no scene row has node_flag '12', the catch leaves pInfo empty and the
                // request still goes out as {}.
                accountInfo.add(mySceneData.getScenes("node_flag = '12'", null).getItem(0).getAddress());
                pInfo.put("accounts" , new JSONArray(Collections.singletonList(accountInfo)));
            } catch (Exception e) {
                if (AgaveApplication.getInstance().paused) {
                    e.printStackTrace();
                }
            }
            // Flattens a list that was written out as a string into a nested array. For example,
            // ["[A]"] becomes [["A"]] after the two replacements, and text without those sequences
            // passes unchanged. Only the authorized request uses this form; the increment request
            // below sends pInfo unchanged.
            String postInfo = pInfo.toString().replace("[\"[", "[[\"").replace("]\"]", "\"]]");

            AgaveLogger.debug(TAG, postInfo);
            client.postSecure(
                    apiHost, true, "/agave/v2/authorized", postInfo, 5000, new MessageListener() {
                        @Override
                        public void onMessage(String message) {
                            AgaveLogger.debug(TAG, "RESULT: " + message);

                            // Any reply containing "200" counts as success and is tested first, so
                            // a body holding both "200" and "403" takes this branch. notified is
                            // set even when the expiry date cannot be parsed.
                            if (message!=null&&message.contains("200")) {
                                AgaveLogger.debug(TAG, "*******************************" + message);
                                AgaveLogger.debug(TAG, "Server request success: " + message);

                                try {
                                    JSONObject OneResultObj = new JSONObject(message);
                                    AgaveLogger.debug("API Result",
                                            OneResultObj.get("ExpireDate").toString());
                                    AgavePrefs.setTrialTime(OneResultObj.get("ExpireDate").toString().replace(": ", ":"), context);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AgaveApplication.getInstance().notified = true;

                            } else {
                                AgaveLogger.debug(TAG, "Server request fail");

                                try {
                                    if (message != null) {
                                        AgaveLogger.debug(TAG, "Result: " + message);
                                        // 403 asks the server to start a trial through
                                        // requestTrialTimestamp, whose own reply stores the expiry
                                        // later. 401 and unrecognised replies store the ExpireDate
                                        // they carry. "Error 404" stores the all-zero time that
                                        // isTrialActive then parses.
                                        if(message.contains("403")){
                                            requestTrialTimestamp();
                                        }else if (message.contains("401")) {

                                            JSONObject OneResultObj = new JSONObject(message);
                                            AgavePrefs.setTrialTime(OneResultObj.get("ExpireDate").toString().replace(": ", ":"), context);

                                        } else if (message.contains("Error 404")) {
                                            AgavePrefs.setTrialTime("0000-00-00 00:00:00", context);
                                        } else {

                                            JSONObject OneResultObj = new JSONObject(message);
                                            AgavePrefs.setTrialTime(OneResultObj.get("ExpireDate").toString().replace(": ", ":"), context);
                                        }
                                    }else{
                                        AgaveLogger.info(TAG, "NULL RESULT");

                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                            // Runs after every reply, including failures, once the trial time may
                            // have changed. With millis and force both false, the checks below
                            // also refresh their cached preferences.
                            if (!isTrialActive() && !isAllAccessEnabled(false, false)) {
                                final NodeDataSource myNodeData = new NodeDataSource(context);
                                final FavoritesDataSource myFavoritesData = new FavoritesDataSource(context);
                                final ProgramDataSource myProgramData = new ProgramDataSource(context);
                                final VariableDataSource myVarData = new VariableDataSource(context);
                                if (!isThermostatAccess(false, false)) {

                                    // Thermostat-type nodes whose favorites are dropped when
                                    // thermostat access is missing. Column 2 of each row is the
                                    // address passed to deleteFavoriteByAddress.
                                    Cursor c = myNodeData.queryNodes("((_type like '5.%' AND node_family = 1 AND node_flag = 128) OR (node_family = 4 AND _type like '4.140%' AND node_flag = 128))", null);

                                    if (c != null && c.getCount() > 0) {
                                        while (c.moveToNext()) {
                                            myFavoritesData.deleteFavoriteByAddress(c.getString(2));
                                        }
                                    }
                                }
                                if (!isFloraAccess(false, false)) {

                                    // Irrigation nodes whose address ends in 1. Their favorites
                                    // are dropped when irrigation access is missing.
                                    Cursor c = myNodeData.queryNodes("(_type LIKE '4.0%' AND node_family = 1 AND node_addr LIKE '%1' )", null);

                                    if (c != null && c.getCount() > 0) {
                                        while (c.moveToNext()) {
                                            myFavoritesData.deleteFavoriteByAddress(c.getString(2));
                                        }
                                    }
                                }
                                if (!isProgramAccess(false, false)) {
                                    // Without program access, every program favorite is dropped by
                                    // the address in column 1, and every variable favorite by the
                                    // key built below.
                                    Cursor cpr = myProgramData.queryPrograms(null);

                                    if (cpr != null && cpr.getCount() > 0) {
                                        while (cpr.moveToNext()) {
                                            myFavoritesData.deleteFavoriteByAddress(cpr.getString(1));
                                        }
                                    }
                                    Cursor cvar = myVarData.queryVariables((String) null);

                                    if (cvar != null && cvar.getCount() > 0) {
                                        while (cvar.moveToNext()) {
                                            // Variable favorites are keyed as column 3, an
                                            // underscore, then column 1 of the variable row.
                                            myFavoritesData.deleteFavoriteByAddress(cvar.getString(3) + "_" + cvar.getString(1));
                                        }
                                    }
                                }


                            }

                            AgaveLogger.debug(TAG, "endOnFinished");
                            // Sent with a null listener, so its reply is ignored and the caller
                            // does not wait for it.
                            client.postSecure(
                                    apiHost, true, "/agave/v2/increment", pInfo.toString(), 5000, null
                            );
                            // Caches the reply even when it is null or a failure, so the next call
                            // within a minute gets the same answer without contacting the server.
                            cachedResult = message;
                            cacheTime = new Date();
                            listener.onMessage(message);

                        }
                    });
            AgaveLogger.debug(TAG, "END");

        }
        return true;
    }

    /**
     * Three core products and the subscription get fixed HTML text; every other product shows the
     * description from its store details unchanged.
     */
    private Spanned getDescriptionHtml(SkuDetails skuDetails) {
        String id = skuDetails.getSku();
        switch (id) {

            case "agave_app_all_access_subscription_01":
                return Html.fromHtml("<strong>Subscription</strong/><br/>" +
                        " - All available add-ons<br/>" +
                        " - All available supported devices<br/>" +
                        " - <strong>Family Manager not available with this purchase.</strong><br/>" +
                        " <strong>Weekly Payments</strong> - Cancel subscription when done.<br/>" +
                        "Recommended for testing a new feature or avoiding larger upfront payment.");
            case "agave_app_full_acess":
                // getColor returns an ARGB int, and substring(2) drops the alpha byte from its hex
                // form. For example, 0xFF336699 prints as FF336699 and becomes 336699 for the font
                // tag.
                return Html.fromHtml("<strong>INVESTOR</strong><br/><br/>" +
                        "<strong>One-time purchase</strong>, use on all of your Android devices<br/> - <strong>(requires logging in with the same Google Account you use to purchase Agave)</strong><br/><br/>" +
                        "In addition to Extended Access, All Access Pass adds<br/> - All available add-ons<br/> - All available supported devices<br/> - All features, supported devices, and add-ons added in the future<br/> - <strong>Family Manager not included with purchase.</strong><br/><br/>" +
                        " -- <strong>"+String.format("<font color=\"#%s\">", String.format("%X", context.getResources().getColor(R.color.colorAccentDark)).substring(2))+"This purchase is intended for those that wish to invest in the continued development of Agave and the android ecosystem on the ISY</font></strong>");
            case "agave_app_full_nox_01":
                return Html.fromHtml("<strong>One-time purchase</strong>, use on all of your Android devices<br/> - <strong>(requires logging in with the same Google Account you use to purchase Agave)</strong><br/><br/>" +
                "In addition to Basic Limited Access, Extended Access adds<br/> - Access to ISY outside your home network <br/> - Multiple ISY connections<br/> - Add Insteon and X10 devices to the ISY from within the app<br/> - Add Scenes to the ISY from within the app " +
                        "<br/> - Add and edit Rooms to the ISY from within the app<br/> - Variable precision (5.x only)"
                );
            case "agave_app_limited_01":
                return Html.fromHtml("<strong>One-time purchase</strong>, use on all of your Android devices" +
                        " <br/> - <strong>(requires logging in with the same Google Account you use to purchase Agave)</strong><br/><br/>" +
                        "All standard features on the same network as your ISY (in other words, at home on your home network)" +
                        "\n" +
                        "Useful for a home tablet keypad" +
                        "<br/>" +
                        "<strong>Standard Features</strong>" +
                        "<br/>" +
                        " - Subscription for realtime updates" +
                        "<br/>" +
                        " - SSL Connections" +
                        "<br/>" +
                        " - Customizable for almost any setup" +
                        "<br/>" +
                        " - On/Off Switch Relay control" +
                        "<br/>" +
                        " - Dimmer Control" +
                        "<br/>" +
                        " - IO Linc Sensor/Relay Contro" +
                        "<br/>" +
                        " - Triggerlinc Open/Close sensor" +
                        "<br/>" +
                        " - Motion Sensors" +
                        "<br/>" +
                        " - Smoke Sensor" +
                        "<br/>" +
                        " - LED lights" +
                        "<br/>" +
                        " - Door locks" +
                        "<br/>" +
                        " - Multiple ISY Profiles" +
                        "<br/>" +
                        " - Customizable button and status labels for most devices" +
                        "<br/>" +
                        " - Climate/Weather if enabled");
        }
        // Wrapped as a SpannedString so both paths return a Spanned for setMessage.
        return new SpannedString(skuDetails.getDescription());
    }
    /**
     * Does nothing when productDetails is null. Without allowPurchase, the listener sits on an OK
     * button; with it, the listener sits on Purchase, and Cancel only closes the dialog. The
     * description colour is read through the field context, not this parameter.
     */
    public void showProductDialog(Context context, SkuDetails productDetails, final boolean allowPurchase, final DialogInterface.OnClickListener listener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_title, null);

        if(productDetails!=null) {
            ((TextView) dialogView.findViewById(R.id.dialog_title_text)).setText(productDetails.getTitle());
            ((ImageView) dialogView.findViewById(R.id.dialog_title_image)).setImageResource(R.drawable.icon_default_agave);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getDescriptionHtml(productDetails));
            builder.setView(dialogView);
            builder.setCancelable(true);
            if (!allowPurchase) {
                builder.setPositiveButton("OK", listener);
            } else {
                builder.setPositiveButton("Purchase", listener);
                builder.setNegativeButton("Cancel", null);
            }
            builder.show();
        }
    }

    /**
     * AES via AesCipher with the access string as the password and the native feature salt.
     * decryptCredentials reverses it when given the same access string.
     */
    public String encryptCredentials(String toCrypt, String access) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new AesCipher().encrypt(toCrypt, access, getFeatureSalt());
    }
    /**
     * Every access code check above parses this result as an int, so a decrypted text that is not
     * a number ends up as a caught exception and no access.
     */
    public String decryptCredentials(String toDecrypt, String access) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return new AesCipher().decrypt(toDecrypt,access, getFeatureSalt());
    }
    /**
     * Password-based DES decryption keyed by the stored account key joined with the PIN, salted
     * with the native account salt over 20 iterations. The input is Base64 text and the result is
     * read as UTF-8. A wrong PIN shows up as an exception, usually a padding error.
     */
    public String decryptAccountProperty(String property, String pin) throws Base64DecoderException, UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey myPbeKey = null;
        byte[] realPw = null;
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");

        PBEKeySpec keySpec = new PBEKeySpec((AgavePrefs.getAccountKey(context)+pin).toCharArray());
        myPbeKey = keyFactory.generateSecret(keySpec);

        Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");


        pbeCipher.init(Cipher.DECRYPT_MODE, myPbeKey, new PBEParameterSpec(getAccountSalt().getBytes(), 20));
        realPw = pbeCipher.doFinal(Base64Codec.decode(property));

        return new String(realPw, "UTF-8");

    }

    /**
     * True only when every bit of flag is set in accessRights, and only while the allow-trial
     * preference is on. For example, rights 12288 (8192 + 4096) pass flag 4096, but fail flag
     * 16384 because 12288 & 16384 is 0.
     */
    public boolean hasFeatureFlag(int flag, int accessRights) {
        boolean returner = false;
        if (AgavePrefs.getBooleanPref(context.getString(R.string.pref_allowtrial_key), false, context)) {
            returner = (accessRights & flag) == flag;
        }
        return returner;

    }

    // The names the screens and services ask by, each joined to the check above that decides it.
    // millis and force keep the meaning they have there.

    /** Any licence: basic access, or a level that includes it. */
    public boolean isAuthorized(boolean millis, boolean force) {
        // isBasicAccess starts with the extended check, so every pro or all access answer passes
        // here too, including an active trial when millis is false.
        return isBasicAccess(millis, force);
    }

    /**
     * Same answer and same preference writes as isAuthorized.
     */
    public boolean checkAccess(boolean millis, boolean force) {
        return isBasicAccess(millis, force);
    }

    public boolean isLicensed(boolean millis, boolean force) {
        return isBasicAccess(millis, force);
    }

    public boolean hasBasicAccess(boolean millis, boolean force) {
        return isBasicAccess(millis, force);
    }

    /** Connections to a controller on the local network are basic access. */
    public boolean isLocalAccessAllowed(boolean millis, boolean force) {
        // Same chain as isAuthorized; with both flags false it persists the basic preference as
        // well.
        return isBasicAccess(millis, force);
    }

    public boolean isPrimaryAllowed(boolean millis, boolean force) {
        return isBasicAccess(millis, force);
    }

    public boolean hasProfileAccess(boolean millis, boolean force) {
        return isBasicAccess(millis, force);
    }

    public boolean isFamilyFeatureEnabled(boolean millis, boolean force) {
        return isBasicAccess(millis, force);
    }

    /** A purchased level rather than the subscription alone. */
    public boolean hasPurchasedAccess(boolean millis, boolean force) {
        // Follows isBasicAccess, so the subscription path through all access also passes here when
        // force is false.
        return isBasicAccess(millis, force);
    }

    /**
     * Extended access: connections from outside the home network, several connections, adding
     * devices, scenes and rooms, variable precision.
     */
    public boolean hasExtendedAccess(boolean millis, boolean force) {
        // Any of the five pro checks or bit 8192 of the access code grants this; isFullAccess, not
        // this method, reads the nox product.
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean hasFullAccess(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean hasAccessLevel(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean isExternalAccessAllowed(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean isSecondaryAllowed(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean hasMultiConnection(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean hasRoomsAccess(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean isFeatureEnabled(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean hasPremiumAccess(boolean millis, boolean force) {
        return isExtendedAccessEnabled(millis, force);
    }

    public boolean hasAllAccess(boolean millis, boolean force) {
        // Passes the flags through unchanged, so force leaves the subscription out here too.
        return isAllAccessEnabled(millis, force);
    }

    /** All access that comes from the subscription only (force leaves the subscription out). */
    public boolean hasSubscription(boolean millis, boolean force) {
        // For example, with only the subscription owned and no trial or code, the first call is
        // true and the second false, giving true. With the full access product owned, both calls
        // are true, giving false. An active trial with millis false also makes both true.
        return isAllAccessEnabled(millis, force) && !isAllAccessEnabled(millis, true);
    }

    public boolean hasThermostatAccess(boolean millis, boolean force) {
        return isThermostatAccess(millis, force);
    }

    public boolean isThermostatAuthorized(boolean millis, boolean force) {
        return isThermostatAccess(millis, force);
    }

    /** The sensor lists add the thermostat nodes with thermostat access. */
    public boolean hasExtraSensorsFeature(boolean millis, boolean force) {
        // Same answer as isThermostatAccess, whose chain starts with all access.
        return isThermostatAccess(millis, force);
    }

    public boolean hasFloraAccess(boolean millis, boolean force) {
        return isFloraAccess(millis, force);
    }

    /** The sensor lists add the irrigation button nodes with irrigation access. */
    public boolean hasButtonNodesFeature(boolean millis, boolean force) {
        // Same answer as isFloraAccess, so bit 16 of a family code alone enables these nodes.
        return isFloraAccess(millis, force);
    }

    public boolean hasProgramAccess(boolean millis, boolean force) {
        return isProgramAccess(millis, force);
    }

    public boolean hasVariableAccess(boolean millis, boolean force) {
        // Programs and variables share one tier, so this gives the same answer as
        // hasProgramAccess.
        return isProgramAccess(millis, force);
    }

    public boolean hasAccess(boolean millis, boolean force) {
        return isProgramAccess(millis, force);
    }

    public boolean hasElkAccess(boolean millis, boolean force) {
        // Elk falls back to all access rather than to any pro bundle.
        return isElkAccess(millis, force);
    }

    public boolean isElkFeatureEnabled(boolean millis, boolean force) {
        return isElkAccess(millis, force);
    }

    public boolean hasPortalAccess(boolean millis, boolean force) {
        // All five portal names below give the same answer as isPortalAccess.
        return isPortalAccess(millis, force);
    }

    public boolean hasPortal(boolean millis, boolean force) {
        return isPortalAccess(millis, force);
    }

    public boolean hasPortalIntegration(boolean millis, boolean force) {
        return isPortalAccess(millis, force);
    }

    public boolean isPortalAccessAllowed(boolean millis, boolean force) {
        return isPortalAccess(millis, force);
    }

    public boolean isPortalAllowed(boolean millis, boolean force) {
        return isPortalAccess(millis, force);
    }

    public boolean isTrialPeriod() {
        // Returns false while the allow-trial preference is off, whatever trial time is stored.
        return isTrialActive();
    }

    /** The product's feature is already enabled, by this purchase or by another. */
    public boolean isAvailable(String sku) {
        // Goes through isSkuEnabled, so nothing is persisted and a running trial does not count.
        return isSkuEnabled(sku);
    }

    public boolean hasPurchased(String sku) {
        // Needs the live inventory; while it is null the answer is false even if a cached
        // preference says otherwise.
        return isPurchaseValid(sku);
    }

    public boolean hasAccessFlag(int flag, int accessRights) {
        // Carries the allow-trial gate of hasFeatureFlag, so it is false whenever that preference
        // is off.
        return hasFeatureFlag(flag, accessRights);
    }

    /** The family manager tiers: 3, 2 and 1 members. */
    public boolean hasFamilyTierLarge() {
        // Each tier reads exactly one family product, so owning the large tier does not make the
        // smaller tier checks true.
        return isFamilyLargeAccess();
    }

    public boolean hasFamilyTierMedium() {
        return isFamilyAccess();
    }

    public boolean hasFamilyTierSmall() {
        return isFamilyTinyAccess();
    }

    public static FeatureAuthManager getAccess(Context context) {
        // Same instance rules as getInstance, including the rebuild while no inventory has
        // arrived.
        return getInstance(context);
    }

    public boolean hasAgaveProAccess() {
        // Gives the family large tier answer, not any pro bundle check.
        return isFamilyLargeAccess();
    }

    public boolean hasProAccess() {
        // Gives the medium family tier answer.
        return isFamilyAccess();
    }

    public boolean hasFreeAccess() {
        // Gives the tiny family tier answer.
        return isFamilyTinyAccess();
    }

    public boolean hasFamilyManager() {
        // Each of these four names gives the isAnyFamilyAccess answer, true when any family tier
        // is owned or cached.
        return isAnyFamilyAccess();
    }

    public boolean hasFamilySharing() {
        return isAnyFamilyAccess();
    }

    public boolean hasFamilyAccess() {
        return isAnyFamilyAccess();
    }

    public boolean canShareAccess() {
        return isAnyFamilyAccess();
    }

    /** This install is not a family member's: it holds no member code. */
    public boolean isPrimaryAccount() {
        // Compares the stored member code with "0", so a missing code must be stored as "0" for
        // this to be true.
        return AgavePrefs.getCurrentFamilyMemberCode(context).equals("0");
    }

    /** The account screen lists the purchases, so it is there while billing is. */
    public boolean isAccountFeatureEnabled() {
        // True as long as isBillingAvailable stays constant true.
        return isBillingAvailable();
    }

    public boolean checkGpdmStatus(MessageListener listener) {
        // Same preference gate, cache and favorite clean-up as checkForTrialPeriod.
        return checkForTrialPeriod(listener);
    }

    public void refresh() {
        // Both refresh names only start a new query; the fresh inventory lands later through
        // purchaseListener.
        reloadInventory();
    }

    public void refreshPurchases() {
        reloadInventory();
    }

    public void showPurchaseDialog(Context context, SkuDetails productDetails, boolean allowPurchase, DialogInterface.OnClickListener listener) {
        // Builds nothing when productDetails is null, like showProductDialog.
        showProductDialog(context, productDetails, allowPurchase, listener);
    }

    // A family member's key is the access level (flags) encrypted with the member's PIN.

    public String encodeAuthKey(String accessCode, String pin) throws GeneralSecurityException, UnsupportedEncodingException {
        // The PIN is the AES password, so decodeAuthKey opens the result only with the same PIN.
        return encryptCredentials(accessCode, pin);
    }

    public String decodeAuthKey(String authKey, String pin) throws GeneralSecurityException, UnsupportedEncodingException {
        // Returns the access flags as text; the access checks parse it with Integer.parseInt
        // before testing bits.
        return decryptCredentials(authKey, pin);
    }

    public String validateMemberKey(String authKey, String pin) throws GeneralSecurityException, UnsupportedEncodingException {
        // Returns the decrypted text; a wrong PIN surfaces as one of the declared exceptions
        // rather than as a false result.
        return decryptCredentials(authKey, pin);
    }

    public String getAccessLevel(String authKey, String pin) throws GeneralSecurityException, UnsupportedEncodingException {
        // Same decryption as decodeAuthKey; parse the text as an int before passing it to
        // hasAccessFlag.
        return decryptCredentials(authKey, pin);
    }

    /** Keys of the old 12-character form; throws when the PIN does not open the key. */
    public void validateLegacyMemberKey(String authKey, String pin) throws GeneralSecurityException, UnsupportedEncodingException, Base64DecoderException {
        // The decrypted text is discarded, so the only outcome is whether an exception is thrown.
        decryptAccountProperty(authKey, pin);
    }
}
