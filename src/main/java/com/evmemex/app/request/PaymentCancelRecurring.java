/*
 * Holds the cancel-recurring action code, message and url for one entry of a payment listing
 * reply, with a zero action and empty strings when keys are missing.
 */
package com.evmemex.app.request;

import org.json.JSONObject;

public class PaymentCancelRecurring {

    int action = 0;
    String message = "";
    String url = "";

    /**
     * json must be non-null; each missing key falls back to 0 or "".
     */
    public PaymentCancelRecurring(JSONObject json){
        action = json.optInt("cancelRecurringAction",0);
        message = json.optString("cancelRecurringMessage","");
        url = json.optString("cancelRecurringUrl","");
    }

    public PaymentCancelRecurring(int action, String message, String url){
        this.action = action;
        this.message = message;
        this.url = url;
    }

    public int getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
