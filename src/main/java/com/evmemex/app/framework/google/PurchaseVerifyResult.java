/*
 * Holds one server verification outcome for a purchase. Each factory fills only the fields for its
 * case, and the helper's completeVerify collects these to pick what it reports.
 */
package com.evmemex.app.framework.google;

import com.android.billingclient.api.Purchase;

public class PurchaseVerifyResult {
    public Purchase purchase;

    public boolean isValid;
    public String message;

    // is valid
    public String redirect;
    
    //is not valid
    public boolean showServerErrMsg;
    public boolean showRestorePurchase;

    public static PurchaseVerifyResult NewValidResult(Purchase purchase, String message, String redirect) {
        PurchaseVerifyResult result = new PurchaseVerifyResult();
        result.purchase = purchase;
        result.isValid = true;
        result.message = message;
        result.redirect = redirect;
        return result;
    }

    /**
     * redirect stays null here, while the two display flags are set only for invalid results.
     */
    public static PurchaseVerifyResult NewInvalidResult(Purchase purchase, String message, boolean showServerErrMsg, boolean showRestorePurchase) {
        PurchaseVerifyResult result = new PurchaseVerifyResult();
        result.purchase = purchase;
        result.isValid = false;
        result.message = message;
        result.showServerErrMsg = showServerErrMsg;
        result.showRestorePurchase = showRestorePurchase;
        return result;
    }
}
