// Stand-in for Google Play Billing's SkuDetails (billing library not reachable here): a sku known by id and type only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Play is not reachable, so no title or price is known: price fields are empty. */
public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return "";
    }

    public String getPriceCurrencyCode() {
        return "";
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", sku).put("type", type).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
