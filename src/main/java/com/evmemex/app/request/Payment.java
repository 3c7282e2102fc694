/*
 * Holds one payment record or one purchasable plan, filled from a server JSON object. The JSON
 * constructor copies each key into a public field, with null for missing strings and arrays. It
 * turns an extra period of "0" into an empty string. PaymentRequest sets the default, best-price
 * and popular flags after construction, and the UI keeps a selected flag through the accessors.
 * getFormattedExclusiveFunction flattens the exclusive-function array into display text.
 */
package com.evmemex.app.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment {

    public String   mPkey;                          // Primary Key
    public String   mPlatform;                      // Payment Platform
    public String   mInternalRefNum;                // Internal Ref. Number
    public String   mTransactionID;                 // Transaction ID
    public String   mCurrency;                      // Currency
    public String   mAmount;                        // Payment Amount
    public String   mFilePath;                      // File path
    public String   mTransferDate;                  // Transfer Date
    public String   mSettledDate;                   // Settled Date
    public String   mCreatedDate;                   // Created Date
    public String   mItem;                          // Item
    public String   mPeriod;                        // Period
    public String   mExtraPeriod;
    public String   mMonthlyAmount;                 // Monthly Amount
    public JSONArray mBasicFunction;                // The Basic Function of Plan
    public JSONArray mExclusiveFunction;            // The Exclusive Function of Plan
    public String   mProductID;                     // Product ID
    public String   mMainPrice;                     // Main part of the price
    public String   mSubPrice;                      // Sub part of the price
    public String   mTips;                          // Tips for this plan
    public boolean  isBestPricePlan = false;        // Best Price Plan
    public boolean  isPopularPlan = false;          // Popular Plan
    public boolean  isDefaultPlan = false;          // Default Plan
    public String   mDiscountRate;                  // Discount Rate
    /**
     * Not read from JSON; both constructors start it false and only setSelected changes it.
     */
    private boolean isSelected;
    public String   mGooglePlayExtraPeriod;

    public Payment(){
        isSelected = false;
    }

    /**
     * A null json leaves every field at its Java default, including isSelected false and the three
     * plan flags false.
     */
    public Payment(JSONObject json) throws JSONException {
        if (json == null)
            return;

        // Each optString uses a null fallback, so a missing key leaves the field null rather than
        // empty; callers must check for null.
        mPkey               = json.optString("pkey", null);
        mPlatform           = json.optString("platform", null);
        mInternalRefNum     = json.optString("internalRefNum", null);
        mTransactionID      = json.optString("transactionID", null);
        mCurrency           = json.optString("currency", null);
        mAmount             = json.optString("amount", null);
        mFilePath           = json.optString("filePath", null);
        mTransferDate       = json.optString("transferDate", null);
        mSettledDate        = json.optString("settledDate", null);
        mCreatedDate        = json.optString("createdDate", null);
        mItem               = json.optString("item", null);
        mPeriod             = json.optString("period", null);
        mExtraPeriod        = json.optString("extraPeriod", null);
        mMonthlyAmount      = json.optString("monthlyAmount", null);
        // optJSONArray returns null when the key is missing or not an array, so
        // getFormattedExclusiveFunction checks for null.
        mBasicFunction      = json.optJSONArray("basicFunction");
        mExclusiveFunction  = json.optJSONArray("exclusiveFunction");
        mProductID          = json.optString("productID", null);
        mMainPrice          = json.optString("mainPrice", null);
        mSubPrice           = json.optString("subPrice", null);
        mTips               = json.optString("tips", null);
        mDiscountRate       = json.optString("discountRate", null);
        mGooglePlayExtraPeriod = json.optString("googlePlayExtraPeriod", null);

        // Reset on every parse so a freshly built plan never starts out selected.
        isSelected          = false;

        // Normalizes a zero extra period to empty so callers can test only for emptiness: "0"
        // becomes "", "3" stays "3", and null is left null.
        if(mExtraPeriod != null && !mExtraPeriod.isEmpty()){
            if(mExtraPeriod.equalsIgnoreCase("0"))
                mExtraPeriod = "";
        }

        // Same normalization as mExtraPeriod, applied to the store-specific extra period.
        if(mGooglePlayExtraPeriod != null && !mGooglePlayExtraPeriod.isEmpty()){
            if(mGooglePlayExtraPeriod.equalsIgnoreCase("0"))
                mGooglePlayExtraPeriod = "";
        }
    }

    /**
     * Joins the exclusive-function entries with newlines and adds no trailing separator. For
     * example ["A","B","C"] gives "A\nB\nC", one entry gives just that entry, and a null array
     * gives "".
     */
    public String getFormattedExclusiveFunction(){

        StringBuilder text = new StringBuilder();

        if(mExclusiveFunction != null) {

            for (int idx = 0; idx < mExclusiveFunction.length(); idx++) {

                try {
                    // If getString throws, the newline below is skipped too; the entry and its
                    // separator are left out and the loop goes on.
                    text.append(mExclusiveFunction.getString(idx));

                    // A separator goes after every entry except the last, so the text never ends
                    // with a newline.
                    if (idx != mExclusiveFunction.length() - 1)
                        text.append("\n");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return text.toString();
        }
        else{
            return "";
        }
    }

    public boolean isSelected() {
        return isSelected;
    }
    public void setSelected(boolean selected) {
        isSelected = selected;
    }

}
