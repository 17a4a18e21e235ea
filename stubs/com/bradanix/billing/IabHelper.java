// Stand-in for the Google Play in-app billing helper (com.bradanix.billing.IabHelper over Play's billing
// service, which can't be had here). Setup succeeds; product details come from the catalog
// /standin/catalog.json (stubs/standin/catalog.json); a purchase answers "user cancelled" (unpaid) unless a
// test has called setPaidForTest(true): then it answers a Purchase carrying the developer payload and a
// token, owned until it is consumed. Answers to the async calls arrive on the main thread.
package com.bradanix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static boolean sPaid = false;
    /** the purchases Play holds for the user, by sku, until consumed */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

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

    /** Only tests call this: whether purchases are paid (default: unpaid, the user cancels). */
    public static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }

    /**
     * The public key is ignored here; the library helper keeps it to verify purchase signatures,
     * so no purchase in this stub is signature-checked.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    /**
     * Calls the listener at once on the caller's thread without binding to Play's billing service,
     * whereas the library helper reports setup asynchronously once the service connects and can
     * fail.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup successful.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    private static JSONObject catalogEntry(String sku) throws IabException {
        try {
            InputStream in = IabHelper.class.getResourceAsStream("/standin/catalog.json");
            if (in == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "No product catalog");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONArray products = new JSONObject(out.toString("UTF-8")).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("productId").equals(sku)) {
                    return products.getJSONObject(i);
                }
            }
            return null;
        } catch (IOException | JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad product catalog", e);
        }
    }

    /**
     * No setup check is made and owned purchases come from the static map, not from Play; the
     * library helper fails when setup has not finished.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inv = new Inventory();
        synchronized (sOwned) {
            for (Purchase p : sOwned.values()) {
                inv.addPurchase(p);
            }
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                JSONObject entry = catalogEntry(sku);
                if (entry != null) {
                    try {
                        inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, entry.toString()));
                    } catch (JSONException e) {
                        throw new IabException(IABHELPER_BAD_RESPONSE, "Bad product details: " + sku, e);
                    }
                }
            }
        }
        logDebug("Inventory: owned " + sOwned.keySet() + ", asked " + moreSkus);
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * No purchase screen is launched and the listener is posted directly, unlike the library
     * helper, which starts Play's buy intent and answers from handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase = null;
        if (!sPaid) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            try {
                if (catalogEntry(sku) == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku);
                } else {
                    JSONObject json = new JSONObject();
                    json.put("orderId", "GPA.standin-" + UUID.randomUUID());
                    json.put("packageName", mContext.getPackageName());
                    json.put("productId", sku);
                    json.put("purchaseTime", System.currentTimeMillis());
                    json.put("purchaseState", 0);
                    json.put("developerPayload", extraData);
                    json.put("purchaseToken", UUID.randomUUID().toString());
                    purchase = new Purchase(ITEM_TYPE_INAPP, json.toString(), "");
                    synchronized (sOwned) {
                        sOwned.put(sku, purchase);
                    }
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (IabException e) {
                result = e.getResult();
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, e.getMessage());
            }
        }
        logDebug("Purchase of " + sku + ": " + result);
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(finalResult, finalPurchase);
            }
        });
    }

    /** No purchase screen is ever started, so no activity result is Play's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Removes the purchase at once on the caller's thread, unlike the library helper, which
     * consumes through Play's service on a worker thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        synchronized (sOwned) {
            sOwned.remove(purchase.getSku());
        }
        logDebug("Consumed " + purchase.getSku());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }
}
