// Test-only shadow of the Play Billing stand-in: while `paid` is set, a billing flow ends as a purchase Google Play
// reports as paid, so a test can follow the purchase up to the server's verification (which refuses it).
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

@Implements(BillingClient.class)
public class PaidBilling {
    public static boolean paid;

    @RealObject private BillingClient real;

    @Implementation
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
        if (!paid) {
            return Shadow.directlyOn(real, BillingClient.class, "launchBillingFlow",
                    ClassParameter.from(Activity.class, activity), ClassParameter.from(BillingFlowParams.class, params));
        }
        String sku = params.getSkuDetails().getSku();
        Purchase purchase = new Purchase(new JSONObject().put("productId", sku).put("orderId", "GPA.test-" + sku)
                .put("purchaseToken", "token-" + sku).put("purchaseState", 0).put("acknowledged", true).toString(), "test-signature");
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(real, "purchasesUpdatedListener");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("").build();
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(ok, Collections.singletonList(purchase)));
        return ok;
    }
}
