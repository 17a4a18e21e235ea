/*
 * Looks up in-app product details by SKU through IabHelper and hands them to a
 * ProductQueryListener. Each SkuDetails found is cached in a static map shared by all instances.
 * Every entry point first asks queryInCache, which answers only when every SKU is cached; on a
 * miss, a new instance runs billing setup and then queries the inventory. queryProducts uses the
 * asynchronous inventory query, while queryProductsSync starts a thread that runs the blocking
 * query in batches of ten. On setup or query failure a toast with code 01 or 04 is shown and the
 * listener receives null.
 */
package com.bradanix.xdsdk;

import android.app.Activity;
import android.util.Log;

import com.bradanix.billing.IabException;
import com.bradanix.billing.IabHelper;
import com.bradanix.billing.IabResult;
import com.bradanix.billing.Inventory;
import com.bradanix.billing.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductQuery {

    private Activity mContext;
    private IabHelper mIabHelper;
    /**
     * Keyed by SKU and only ever added to here; entries outlive every ProductQuery instance.
     */
    static private HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();

    /**
     * Each instance owns its own IabHelper, built with the public key from CometUtility. The entry
     * points create a new instance on every call.
     */
    public ProductQuery(Activity act){
        mIabHelper = new IabHelper(act, CometUtility.getIABPubkey(act));
        this.mContext = act;
    }

    public interface ProductQueryListener{
        public void onQuery(List<SkuDetails> skus);
    }

    /**
     * Returns at once: the cache check and the query run on a new thread, and the listener is
     * called from that thread or from wherever the setup callback runs. querySync removes items
     * from skus, so the list must be mutable, and after a cache miss the caller finds it emptied.
     */
    public static void queryProductsSync(final Activity act, final List<String> skus, final ProductQueryListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProductQuery productQuery = new ProductQuery(act);
                List<SkuDetails> cache = productQuery.queryInCache(skus);
                if(cache != null){
                    listener.onQuery(cache);
                }else{
                    productQuery.querySync(skus, listener);
                }
            }
        }).start();
    }

    /**
     * A cache hit calls the listener before this method returns; on a miss the listener runs later
     * from the billing callbacks. An empty list counts as a full hit and yields an empty list
     * without any setup.
     */
    public static void queryProducts(Activity act, List<String> skus, ProductQueryListener listener){
        ProductQuery productQuery = new ProductQuery(act);
        List<SkuDetails> cache = productQuery.queryInCache(skus);
        if(cache != null){
            listener.onQuery(cache);
        }else{
            productQuery.query(skus, listener);
        }
    }

    /**
     * Wraps the SKU in a new mutable list, so a single-SKU lookup takes the same cache and query
     * path.
     */
    public static void queryProduct(Activity act, String sku, ProductQueryListener listener){
        List<String> skus = new ArrayList<>();
        skus.add(sku);
        queryProducts(act, skus, listener);
    }

    private void query(final List<String> skus, final ProductQueryListener listener){
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Setup failure shows code 01 and reports null, so the listener must handle null
                // as well as an empty or partial list.
                if (!result.isFailure()) {
                    Log.d("SDK", "Setup successful. Querying inventory.");
                    mIabHelper.queryInventoryAsync(true, skus,
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                    if (!result.isFailure()) {
                                        Log.d("SDK", "Query inventory success.");
                                        List<SkuDetails> details = new ArrayList<>();
                                        // SKUs the store returns no details for are left out of
                                        // the result. Because they stay uncached, the next lookup
                                        // that includes them misses the cache again.
                                        for(String sku : skus){
                                            SkuDetails skuDetail = inventory.getSkuDetails(sku);
                                            if(skuDetail != null) {
                                                Log.d("SDK", "Get sku details: " + skuDetail);
                                                mSkuDetails.put(sku, skuDetail);
                                                details.add(skuDetail);
                                            }
                                        }
                                        listener.onQuery(details);

                                    } else {
                                        Log.d("SDK", "Query inventory failed: " + result);
                                        showFail("04");
                                        listener.onQuery(null);
                                    }
                                }
                            });

                } else {
                    Log.d("SDK", "Problem setting up in-app billing: " + result);
                    showFail("01");
                    listener.onQuery(null);
                }
            }
        });
    }

    private void querySync(final List<String> skus, final ProductQueryListener listener){
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isFailure()) {
                    Log.d("SDK", "Setup successful. Querying inventory.");

                    // Collects results across all batches; the list is delivered only if every
                    // batch succeeds.
                    List<SkuDetails> details = new ArrayList<>();

                    // Query in batches of at most 10 SKUs, consuming the input list
                    while(!skus.isEmpty()){
                        Inventory inventory;
                        List<String> queryList = new ArrayList<>();
                        // Moves up to ten SKUs from the front of skus into queryList. With 23 SKUs
                        // the batches are 10, 10 and 3; the break ends a short final batch once
                        // skus is empty.
                        for(int i = 0; i < 10; i++){
                            queryList.add(skus.get(0));
                            skus.remove(0);
                            if(skus.isEmpty()){
                                break;
                            }
                        }
                        try{
                            // Blocking query. A failure in any batch shows code 04 and reports
                            // null, dropping the details gathered so far. Earlier batches stay
                            // cached, and the SKUs not yet moved remain in skus.
                            inventory = mIabHelper.queryInventory(true, queryList);
                        }catch (IabException e){
                            e.printStackTrace();
                            Log.d("SDK", "Query inventory failed: " + e.getLocalizedMessage());
                            showFail("04");
                            listener.onQuery(null);
                            return;
                        }
                        Log.d("SDK", "Query inventory success." + queryList.toString());

                        for(String sku : queryList){
                            SkuDetails skuDetail = inventory.getSkuDetails(sku);
                            if(skuDetail != null) {
                                Log.d("SDK", "Get sku details: " + skuDetail);
                                mSkuDetails.put(sku, skuDetail);
                                details.add(skuDetail);
                            }
                        }
                    }
                    listener.onQuery(details);
                } else {
                    Log.d("SDK", "Problem setting up in-app billing: " + result);
                    showFail("01");
                    listener.onQuery(null);
                }
            }
        });
    }

    /**
     * Formats the ERROR_INFO string resource with the error code; the code appears only if that
     * resource has a matching format specifier.
     */
    private void showFail(String errno){
        String fail = mContext.getResources().getString(XDHelper.getIdentifier(mContext, "ERROR_INFO", "string"));
        fail = String.format(fail, errno);
        XDHelper.showToast(mContext, fail);
    }

    // Returns null unless every requested SKU is already cached
    private List<SkuDetails> queryInCache(List<String> skus) {
        // Example: with A cached and B not, [A, B] returns null, and the whole list is queried
        // again, A included. A hit keeps the order of skus.
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails skuDetails = mSkuDetails.get(sku);
            if(skuDetails == null){
                return null;
            }else{
                skuDetailsList.add(skuDetails);
            }
        }
        return skuDetailsList;
    }

}
