package com.evmemex.app.content.payment.google.iab;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePair;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app server's side of a Google Play purchase, for ETIabHelperV2: reserve an order before the
 * Play flow (pre-checkout), cancel that reservation, have a finished purchase verified (a valid
 * purchase makes the member VIP on the server), and log billing errors.
 *
 * Several verifications may be in flight at once (restore), so each reply is matched to its
 * Purchase by the purchase token it sent.
 */
public class ETIabHelperRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    private static final String TAG = "ETIabHelperRequest";

    public static final int ETIabHelperRequestType_PreCheckOut = 1;
    public static final int ETIabHelperRequestType_VerifyPurchase = 2;
    public static final int ETIabHelperRequestType_CancelPreCheckOut = 3;
    public static final int ETIabHelperRequestType_SubmitErrorMessage = 4;

    private Context mContext;
    /**
     * Purchases sent for verification, by purchase token, until their reply arrives.
     */
    private final Map<String, Purchase> mVerifyingPurchases = new HashMap<>();
    /**
     * showTokenErrorDialog of each verification in flight, by purchase token.
     */
    private final Map<String, Boolean> mShowTokenErrorDialog = new HashMap<>();

    public ETIabHelperRequestDelegate mDelegate;

    public ETIabHelperRequest(Context context) {
        mContext = context;
    }

    /**
     * Reserves an order for the sku; didPurchasePreCheckout tells whether the Play flow may start.
     */
    public void doPreCheckOut(SkuDetails skuDetails) {
        if (skuDetails == null) {
            if (mDelegate != null)
                mDelegate.didPurchasePreCheckout(false, "", mContext.getResources().getString(R.string.Connection_Fail_Message));
            return;
        }

        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("productID", skuDetails.getSku());
        data.add("price", skuDetails.getPrice());
        data.add("currency", skuDetails.getPriceCurrencyCode());
        data.add("type", skuDetails.getType());

        postRequestWithAuth(AppGlobal.Server_Api + "/api/GooglePlay/PreCheckOut", data, ETIabHelperRequestType_PreCheckOut);
    }

    /**
     * Sends a purchase for verification. skuDetails may be null (price and currency are then
     * sent empty); showTokenErrorDialog is handed to didPurchaseTokenError.
     */
    public void doVerifyPurchase(Purchase purchase, boolean acknowledged, SkuDetails skuDetails, boolean showTokenErrorDialog) {
        mVerifyingPurchases.put(purchase.getPurchaseToken(), purchase);
        mShowTokenErrorDialog.put(purchase.getPurchaseToken(), showTokenErrorDialog);

        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("productID", purchase.getSku());
        data.add("purchaseToken", purchase.getPurchaseToken());
        data.add("orderId", purchase.getOrderId());
        data.add("packageName", purchase.getPackageName());
        data.add("originalJson", purchase.getOriginalJson());
        data.add("signature", purchase.getSignature());
        data.add("acknowledged", acknowledged);
        data.add("price", skuDetails != null ? skuDetails.getPrice() : "");
        data.add("currency", skuDetails != null ? skuDetails.getPriceCurrencyCode() : "");

        postRequestWithAuth(AppGlobal.Server_Api + "/api/GooglePlay/VerifyPurchase", data, ETIabHelperRequestType_VerifyPurchase);
    }

    /**
     * Cancels the reservation of an order the Play flow did not complete. Only a server refusal is
     * reported as a failure (the helper then asks again); a failed connection is not reported.
     */
    public void doCancelPreCheckOut(String sku, String debugMessage) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("productID", sku);
        data.add("message", debugMessage);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/GooglePlay/CancelPreCheckOut", data, ETIabHelperRequestType_CancelPreCheckOut);
    }

    /**
     * Logs a billing error on the server; nobody waits for the answer.
     */
    public void doSubmitErrorMessage(String message) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("message", message);

        String url = AppGlobal.Server_Api + "/api/GooglePlay/SubmitErrorMessage";
        if (TokenHelper.Selected_TokenInfo != null) {
            postRequestWithAuth(url, data, ETIabHelperRequestType_SubmitErrorMessage);
        } else {
            postRequest(url, data, ETIabHelperRequestType_SubmitErrorMessage);
        }
    }

    private static String sentValue(ETUrlConnection connection, String key) {
        ETKeyValuePair pair = connection.keyPairValues != null ? connection.keyPairValues.get(key) : null;
        return pair != null && pair.value != null ? pair.value.toString() : "";
    }

    /**
     * Ends the bookkeeping of a verification and returns its purchase.
     */
    private Purchase takeVerifyingPurchase(ETUrlConnection connection) {
        String purchaseToken = sentValue(connection, "purchaseToken");
        mShowTokenErrorDialog.remove(purchaseToken);
        return mVerifyingPurchases.remove(purchaseToken);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int requestType = urlConnection.connectionType;

        if (requestType == ETIabHelperRequestType_SubmitErrorMessage) {
            return;
        }

        // A 401 that survived the token refresh
        if (connection.connectionResponseCode == 401) {
            didTokenError(urlConnection);
            return;
        }

        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        JSONObject resultDict = null;
        boolean success = false;
        try {
            if (response.has("resultDict")) {
                resultDict = response.getJSONObject("resultDict");
                success = resultDict.optString("result", "").equals("1");
                message = resultDict.optString("message", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mDelegate == null) {
            if (requestType == ETIabHelperRequestType_VerifyPurchase)
                takeVerifyingPurchase(urlConnection);
            return;
        }

        switch (requestType) {
            case ETIabHelperRequestType_PreCheckOut:
                mDelegate.didPurchasePreCheckout(success, sentValue(urlConnection, "productID"), message);
                break;

            case ETIabHelperRequestType_CancelPreCheckOut:
                mDelegate.didPurchaseCancelPreCheckout(success, sentValue(urlConnection, "productID"), message);
                break;

            case ETIabHelperRequestType_VerifyPurchase: {
                Purchase purchase = takeVerifyingPurchase(urlConnection);
                if (resultDict == null) {
                    mDelegate.didPurchaseError(purchase);
                } else if (success) {
                    mDelegate.didPurchaseValid(purchase, message, resultDict.optString("redirect", ""));
                } else {
                    mDelegate.didPurchaseNotValid(purchase, message,
                            resultDict.optBoolean("showServerErrMsg", false),
                            resultDict.optBoolean("showRestorePurchase", false));
                }
                break;
            }
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int requestType = urlConnection.connectionType;
        Log.w(TAG, "request " + requestType + " failed: " + errorType);

        if (requestType == ETIabHelperRequestType_SubmitErrorMessage) {
            return;
        }

        if (errorType == ETConnection.ConnectionErrorType.TokenMissing
                || errorType == ETConnection.ConnectionErrorType.TokenRefreshError
                || connection.connectionResponseCode == 401) {
            didTokenError(urlConnection);
            return;
        }

        Purchase purchase = null;
        if (requestType == ETIabHelperRequestType_VerifyPurchase) {
            purchase = takeVerifyingPurchase(urlConnection);
        }

        if (mDelegate == null) return;

        switch (requestType) {
            case ETIabHelperRequestType_PreCheckOut:
                mDelegate.didPurchasePreCheckout(false, sentValue(urlConnection, "productID"), mContext.getResources().getString(R.string.Connection_Fail_Message));
                break;
            case ETIabHelperRequestType_VerifyPurchase:
                mDelegate.didPurchaseError(purchase);
                break;
            case ETIabHelperRequestType_CancelPreCheckOut:
                // Not reported: the helper would re-send at once, forever while offline.
                break;
        }
    }

    /**
     * The member must log in again. The pending purchase call is also ended with
     * didPurchaseError, which returns the helper to ready.
     */
    private void didTokenError(ETUrlConnection connection) {
        Purchase purchase = null;
        boolean showDialog = true;
        if (connection.connectionType == ETIabHelperRequestType_VerifyPurchase) {
            Boolean show = mShowTokenErrorDialog.get(sentValue(connection, "purchaseToken"));
            showDialog = show == null || show;
            purchase = takeVerifyingPurchase(connection);
        }

        if (mDelegate == null) return;

        if (connection.connectionType != ETIabHelperRequestType_CancelPreCheckOut) {
            mDelegate.didPurchaseError(purchase);
        }
        mDelegate.didPurchaseTokenError(showDialog);
    }

    public interface ETIabHelperRequestDelegate {
        /**
         * redirect is the server's page for the finished order (may carry InternalRefNum=...).
         */
        void didPurchaseValid(Purchase purchase, String message, String redirect);

        void didPurchaseNotValid(Purchase purchase, String message, boolean showServerErrMsg, boolean showRestorePurchase);

        /**
         * The verification could not be done (no answer from the server).
         */
        void didPurchaseError(Purchase purchase);

        void didPurchasePreCheckout(Boolean success, String sku, String debugMessage);

        void didPurchaseCancelPreCheckout(Boolean success, String sku, String debugMessage);

        void didPurchaseTokenError(boolean showDialog);
    }
}
