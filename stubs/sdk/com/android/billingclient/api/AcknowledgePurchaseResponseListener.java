// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (billing library not reachable here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
