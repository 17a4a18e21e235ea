/*
 * Parses one product listing from Google Play billing JSON into fields. It turns
 * price_amount_micros into a float amount rounded to cents, and builds a display price from that
 * amount and the currency symbol. All parsing happens in the two-argument constructor, and the
 * getters return the stored values. Missing keys read as empty strings or 0 through optString and
 * optLong.
 */
package com.bradanix.billing;

import java.text.DecimalFormat;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    float mAmount;
    String mCur;
    String mDisplayPrice;

    public SkuDetails() {

    }

    /**
     * Assumes the item type "inapp".
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // Converts micros to units, then rounds to cents. For example, 1990000 gives 1.99, and
        // 1234567 gives 1.234567, then round(123.4567)=123, so 1.23.
        mAmount = (float)(Long.valueOf(o.optLong("price_amount_micros", 0)).doubleValue() / 1000000);
        mAmount = Math.round(mAmount * 100) / 100f;
        mCur = o.optString("price_currency_code");
        mDisplayPrice = displayPrice(mAmount, mCur);
    }

    public String getSku() {
        return mSku;
    }
    public String getType() {
        return mType;
    }
    public String getPrice() {
        return mPrice;
    }
    public String getTitle() {
        return mTitle;
    }
    public String getDescription() {
        return mDescription;
    }
    public float getAmount() {
        return mAmount;
    }
    public String getCur() {
        return mCur;
    }
    public String getDisplayPrice() {
        return mDisplayPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }

    /**
     * Strips trailing zeros and then formats any remaining fraction to two places. For example,
     * 1.0 becomes "1" and 1.5 becomes "1.50". The symbol comes from Currency.getSymbol for the
     * default locale, so "USD" may show as "$" or "US$". An unknown or empty code makes
     * getInstance throw IllegalArgumentException, which escapes the constructor.
     */
    private String displayPrice(Number unitPrice, String sCurrencyCode) {
        DecimalFormat nf = new DecimalFormat("0.00");
        Currency currency = Currency.getInstance(sCurrencyCode);
        String sUnitPrice = unitPrice.toString();
        if (sUnitPrice.indexOf(".") > 0) {
            sUnitPrice = sUnitPrice.replaceAll("0+?$", "");//去掉后面无用的零
            sUnitPrice = sUnitPrice.replaceAll("[.]$", "");//如小数点后面全是零则去掉小数点
            if (sUnitPrice.indexOf(".") > 0)
                sUnitPrice = nf.format(Double.valueOf(sUnitPrice));
        }
        return currency.getSymbol() + sUnitPrice;
    }
}
