/*
 * Runs a single Google Play in-app purchase from start to finish, with one instance per payment.
 * After billing setup it queries the inventory for the product. An owned purchase already in the
 * inventory is resubmitted; otherwise the code gets an order id from the pay server, launches the
 * purchase flow with that id as payload, posts the signed receipt to the server, consumes the
 * purchase and reports to the listener. Server calls run on their own threads, and results reach
 * the listener through invoke on the UI thread. The static ourInstance marks the payment in
 * progress, which lets GameCaffSDK block a second payment and route activity results here.
 */
package com.bradanix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bradanix.billing.IabHelper;
import com.bradanix.billing.IabResult;
import com.bradanix.billing.Inventory;
import com.bradanix.billing.Purchase;
import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.HttpHelper;
import com.bradanix.xdsdk.ThirdParty;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPayment {
    private static final String TAG = "SDK";

    /**
     * Set in the constructor and cleared in invoke or finalize; a non-null value means a payment
     * is running.
     */
    private static IabPayment ourInstance = null;

    public static IabPayment getInstance() {
        return ourInstance;
    }

    @Override
    protected void finalize() {
        // Clears the reference only if a newer instance has not already replaced it.
        if (ourInstance == this) ourInstance = null;
    }

    private IabHelper mIabHelper;

    private Activity mActivity;
    private GameCaffSDK.PaymentListener mListener;
    private Inventory mInventory;
    private Purchase mPurchase;
    private SkuDetails mDetails;
    /**
     * Guards startPayment so billing setup starts at most once per instance.
     */
    private boolean mSetupDone = false;

    private String mSvrID, mProductID, mMark;
    private int mLevel;
    /**
     * Empty until the getorder reply supplies one; submit later overwrites it with the purchase's
     * developer payload.
     */
    private String mOrderID = "";

    /**
     * Fills in the payment parameters before startPayment, because the setup and query callbacks
     * read them.
     */
    public static void payWithProductID(Activity activity, String product, String server, String extra, int level, GameCaffSDK.PaymentListener listener) {
        IabPayment instance = new IabPayment(activity);
        instance.mListener = listener;
        instance.mSvrID = server;
        instance.mProductID = product;
        instance.mLevel = level;
        instance.mMark = extra;
        instance.startPayment();
    }

    public IabPayment(Activity activity) {
        ourInstance = this;
        // The billing helper is built with the app's public key from CometUtility, which IabHelper
        // uses to check purchase signatures.
        mIabHelper = new IabHelper(activity, CometUtility.getIABPubkey(activity));
        mIabHelper.enableDebugLogging(true, "SDK:Iap:");
        mActivity = activity;
    }

    /**
     * Asks the pay server for a new order id on a worker thread; on success it moves on to
     * perperPay, and otherwise it shows the server message and reports a cancel.
     */
    public void getOrderID() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject res;
                int error = 0;
                long theTime = System.currentTimeMillis() / 1000;
                LogUtil.d(TAG, String.valueOf(theTime));
                LogUtil.d(TAG, SP.getString(mActivity, Constants.APPID, "") + mSvrID +
                        SP.getInt(mActivity, Constants.UID, 0) + mProductID + "1" + mMark);
                // Signature: md5 of (md5(appkey + time) + appid + svrid + uid + pid + "1" + mark);
                // the "1" matches quantity=1 in the posted fields, so the two must change
                // together.
                String sign = CometUtility.md5(CometUtility.md5(SP.getString(mActivity, Constants.APPKEY, "") + theTime) +
                        SP.getString(mActivity, Constants.APPID, "") + mSvrID +
                        SP.getInt(mActivity, Constants.UID, 0) + mProductID + "1" + mMark);

                // The product id, server id, user name, device and ad ids and mark are
                // URL-encoded; appid and the language are inserted as stored.
                String p = String.format(CometOptions.lang,
                        "appid=%s&svrid=%s&pid=%s&uid=%d&uname=%s&quantity=1&device_id=%s&adid=%s&platform=google&mark=%s&l=%s&time=%d&sign=%s",
                        SP.getString(mActivity, Constants.APPID, ""),
                        CometUtility.urlencode(mSvrID),
                        CometUtility.urlencode(mProductID),
                        SP.getInt(mActivity, Constants.UID, 0),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.USERNAME, "")),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.DEVICEID, "")),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.ADVERTISING_ID, "")),
                        CometUtility.urlencode(mMark),
                        SP.getString(mActivity, Constants.LANGUAGE, ""),
                        theTime, sign);
                String url = String.format("http://%s/gate.php?mod=api&opt=getorder",
                        CometOptions.getPayHost(mActivity));
                res = HttpHelper.post(url, p, mActivity);
                LogUtil.d(TAG, String.format("%s&%s\r\n%s", url, p, res.toString()));
                // A missing or empty "ret" leaves error at 0, which counts as success; a
                // non-numeric "ret" is caught and also leaves 0.
                if (res.has("ret")) {
                    try {
                        if (!res.getString("ret").isEmpty()) {
                            error = res.getInt("ret");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (error != 0) {
                    String msg = "";
                    if (res.has("msg")) {
                        try {
                            msg = res.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    XDHelper.showToast(mActivity, msg);
                    invoke(false);
                    return;
                }
                if (res.has("data")) {
                    try {
                        if (res.getJSONObject("data").has("order_id")) {
                            mOrderID = res.getJSONObject("data").getString("order_id");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty id means the reply had no data.order_id, and no purchase is started
                // without one.
                if (mOrderID.isEmpty()) {
                    XDHelper.showToast(mActivity, "Invalid order ID.");
                    invoke(false);
                    return;
                }

                // Called on this worker thread, not the UI thread.
                perperPay();
            }
        };
        thread.start();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void perperPay() {
        try {
            // Request code 0 is used, and the server order id goes in as the developer payload, so
            // submit can read it back from the purchase.
            mIabHelper.launchPurchaseFlow(mActivity, mProductID, 0, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    Log.d(TAG, String.format("Purchase finished: [%d]%s , purchase: %s", result.getResponse(), result, info));
                    if (result.isFailure()) {
                        // A user cancel is reported without a toast; other failures show a
                        // numbered error.
                        if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                            invoke(false);
                            return;
                        } else {
                            // For the "android.test.purchased" id a failed result still goes on to
                            // submit.
                            if (!mProductID.equals("android.test.purchased")) {
                                showFail("02");
                                invoke(false);
                                return;
                            }
                        }
                    }
                    submit(info);
                }
            }, mOrderID);
        } catch (IllegalStateException ex) {
            // A launch rejected by the helper's state only shows the retry message.
            XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "MSG_PAYMENT_RETRY", "string")));
        }
    }

    public void startPayment() {
        if (mSetupDone) {
            return;
        }
        mSetupDone = true;
        // Billing setup comes first; only after it succeeds is the inventory queried, and only
        // after that is an order requested.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isFailure()) {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                } else {
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    showFail("01");
                    invoke(false);
                    return;
                }
                List<String> productArray = new ArrayList<String>();
                productArray.add(mProductID);
                try {
                    // Queries the inventory with SKU details for just this product, so mDetails
                    // can be read from the result.
                    mIabHelper.queryInventoryAsync(true, productArray, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (!result.isFailure()) {
                                mInventory = inv;
                                Log.d(TAG, "Query inventory success.");
                                // An owned, unconsumed purchase is resubmitted to the server
                                // before any new purchase is made; the first one found is used and
                                // the loop stops there.
                                if (!inv.getAllOwnedSkus().isEmpty()) {
                                    for (String s : inv.getAllOwnedSkus()) {
                                        Purchase p = inv.getPurchase(s);
                                        if (p != null) {
                                            Log.d(TAG, "Show Repayment message.");
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                                                }
                                            });
                                            mDetails = mInventory.getSkuDetails(mProductID);
                                            submit(p);
                                            return;
                                        }
                                    }
                                }
                                mDetails = mInventory.getSkuDetails(mProductID);
                                // Without SkuDetails the product is unknown to the store, so the
                                // payment ends with code 10 before any order is created.
                                if (mDetails == null) {
                                    Log.d(TAG, "mDetails is null");
                                    showFail("10");
                                    invoke(false);
                                    return;
                                }
                                Log.d(TAG, "Getting Order ID.");
                                getOrderID();
                            } else {
                                Log.d(TAG, "Query inventory failed: " + result);
                                showFail("04");
                                invoke(false);
                            }
                        }
                    });
                } catch (IllegalStateException ex) {
                    showFail("07");
                    invoke(false);
                }
            }
        });
    }

    /**
     * Error codes used here: 01 setup, 02 purchase, 04 inventory query, 06 receipt building, 07
     * query rejected by the helper's state, 10 no SKU details.
     */
    private void showFail(String error) {
        XDHelper.showToast(mActivity, String.format("[%s]in-app billing failed.", error));
    }

    /**
     * Builds a receipt from the purchase's original JSON and signature, posts it to the pay server
     * on a worker thread, then hands the result to finishPay on the UI thread.
     */
    private void submit(Purchase info) {
        this.mPurchase = info;
        final String receipt;
        try {
            JSONObject json = new JSONObject();
            json.put("INAPP_PURCHASE_DATA", info.getOriginalJson());
            json.put("INAPP_DATA_SIGNATURE", info.getSignature());
            // The order id is taken from the purchase itself, so a resubmitted earlier purchase
            // keeps the order it was bought under.
            mOrderID = info.getDeveloperPayload();
            receipt = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            showFail("06");
            invoke(false);
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject res;
                int error = 0;
                long time = System.currentTimeMillis() / 1000;
                // Signature: md5 of (md5(appkey + time) + receipt + order id + purchase token);
                // the receipt is signed before URL-encoding.
                String sign = CometUtility.md5(CometUtility.md5(SP.getString(mActivity, Constants.APPKEY, "") + time) +
                        receipt + mOrderID + mPurchase.getToken());
                String p = String.format(CometOptions.lang, "orderid=%s&receipt=%s&tid=%s&time=%d&sign=%s&l=%s",
                        mOrderID, CometUtility.urlencode(receipt), mPurchase.getToken(), time, sign, SP.getString(mActivity, Constants.LANGUAGE, ""));
                String url = String.format("http://%s/gate.php?mod=api&opt=submit",
                        CometOptions.getPayHost(mActivity));
                res = HttpHelper.post(url, p, mActivity);
                LogUtil.d(TAG, String.format("%s&%s\r\n%s", url, p, res.toString()));
                if (res.has("ret")) {
                    try {
                        if (!res.getString("ret").isEmpty()) {
                            error = res.getInt("ret");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String msg = "";
                if (res.has("msg")) {
                    try {
                        msg = res.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (error != 0) {
                    XDHelper.showToast(mActivity, msg);
                    invoke(false);
                    return;
                }
                // A server message is shown on success as well as on failure.
                if (!msg.isEmpty()) {
                    XDHelper.showToast(mActivity, msg);
                }
                // "ok" means the server reported no price, and finishPay then skips ThirdParty
                // reporting; if "price" is present but "currency" is not, the price is kept and
                // currency stays "".
                String price = "ok";
                String currency = "";
                if (res.has("data")) {
                    try {
                        if (res.getJSONObject("data").has("price")) {
                            price = res.getJSONObject("data").getString("price");
                            currency = res.getJSONObject("data").getString("currency");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String finalPrice = price;
                final String finalCurrency = currency;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishPay(finalPrice, finalCurrency);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * An empty price string counts as failure; any other value consumes the purchase and reports
     * success.
     */
    public void finishPay(String price, String currency) {
        if (price.equals("")) {
            invoke(false);
            return;
        }
        // Consumption runs asynchronously and its outcome is only logged; success is reported
        // without waiting for it.
        mIabHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            }
        });
        invoke(true);
        // Example: price "4.99" with currency "USD" passes 4.99f to ThirdParty.paymentSuccess; a
        // price such as "abc" only logs the NumberFormatException.
        if (!price.equals("ok")) {
            Log.d(TAG, "ThirdParty.paymentSuccess");
            try {
                ThirdParty.paymentSuccess(mActivity, mProductID, Float.parseFloat(price), mOrderID, currency);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * The only path that ends a payment; the result is delivered on the UI thread.
     */
    private void invoke(final boolean success) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ourInstance is cleared before the listener runs, so the listener can start
                // another payment right away.
                ourInstance = null;
                if (success) {
                    // On failures before the inventory query, mDetails is still null, but those
                    // paths call onCancel, not onPayment.
                    mListener.onPayment(mDetails);
                } else {
                    mListener.onCancel();
                }
            }
        });
    }
}
