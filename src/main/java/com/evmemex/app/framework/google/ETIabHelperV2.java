/*
 * Wraps the Play Billing client in one shared helper that runs purchases and restores through a
 * server checkout and verification step, and reports each outcome to ETIabHelperDelegate. The
 * ON_CREATE handler builds the client and connects, and the setup callback sets mHelperStatus,
 * which isReady checks. doPurchase loads SKU details when needed and checks existing purchases,
 * then asks ETIabHelperRequest for a pre-checkout. That callback launches the billing flow, and
 * onPurchasesUpdated sends each purchase through acknowledgement and server verification.
 * Verification callbacks collect results until every queued purchase has one, then report a single
 * outcome and return to ready. billingClient exists only after create has run.
 */
package com.evmemex.app.framework.google;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.evmemex.app.R;
import com.evmemex.app.content.payment.google.iab.ETIabHelperRequest;
import com.evmemex.app.framework.connection.Connectivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ETIabHelperV2 implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener, ETIabHelperRequest.ETIabHelperRequestDelegate {
    public String TAG = "IABHelper.V2";

    /**
     * Result codes passed to ETIabHelperDelegate as statusCode; the numbering has gaps, so callers
     * must compare against these constants rather than assume a range.
     */
    public static final int Status_PurchaseSuccess = 0;
    public static final int Status_HelperIsNull = 1;
    public static final int Status_PurchaseFailure = 2;
    public static final int Status_PurchaseLoadInventoryFailure = 3;
    public static final int Status_PurchaseIsPurchased = 4;
    public static final int Status_RestoreSuccess = 5;
    public static final int Status_RestoreLoadInventoryFailure = 6;
    public static final int Status_RestoreNoPurchasedItem = 7;
    public static final int Status_RestorePurchaseUsed = 8;
    public static final int Status_HelperPurchasing = 9;
    public static final int Status_HelperRestoring = 10;
    public static final int Status_HelperVerifing = 11;
    public static final int Status_HelperCheckouting = 14;
    public static final int Status_HelperCheckoutFailure = 15;
    public static final int Status_GoogleNeedLogin = 19;
    public static final int Status_Consuming = 20;
    public static final int Status_VerifyFailure = 23;
    public static final int Status_SKU_QUERY_DISCONNECTED = 99;
    public static final int Status_SKU_QUERY_SKU_NOT_FOUND = 100;
    public static final int Status_SKU_QUERY_SKU_ERROR = 101;
    public static final int Status_SKU_QUERY_SKU_USER_CANCELED = 102;
    public static final int Status_SKU_QUERY_SKU_NOT_EXPECTED = 103;
    public static final int Status_BILLING_RESULT_NULL = 104;
    public static final int Status_BILLING_USER_CANCELED = 105;
    public static final int Status_BILLING_ITEM_ALREADY_OWNED = 106;
    public static final int Status_BILLING_DEVELOPER_ERROR = 107;
    public static final int Status_BILLING_PURCHASELIST_NULL = 108;
    public static final int Status_VERIFY_PURCHASE_NULL = 109;
    public static final int Status_BILLING_NOT_SUPPORT = 110;
    public static final int Status_NoNetworks = 22;

    /**
     * Helper Status
     */
    private static final int HelperStatus_NotReady = -1;
    /**
     * Negative states mean billing is unusable, zero is idle and positive values mark an operation
     * in progress; isReady passes only at HelperStatus_Ready.
     */
    private static final int HelperStatus_NotSupportGooglePlay = -3;
    private static final int HelperStatus_NeedLoginGooglePlay = -2;
    private static final int HelperStatus_Ready = 0;
    private static final int HelperStatus_Purchasing = 1;
    private static final int HelperStatus_Restoring = 2;
    private static final int HelperStatus_VerifyCachedData = 3;
    private static final int HelperStatus_VerifyPurchasedData = 4;
    private static final int HelperStatus_Checkouting = 6;

    /** --- Class --- */
    private static volatile ETIabHelperV2 INSTANCE;
    /**
     * Most result paths call this without a null check, so it must be assigned before the helper
     * starts any operation or receives billing callbacks.
     */
    public ETIabHelperDelegate mDelegate;
    private ETIabHelperRequest mHelperRequest;

    /** --- Param --- */
    private int mHelperStatus = -1;
    /**
     * Set by doPurchase; onPurchasesUpdated uses it to cancel the server pre-checkout when the
     * billing flow does not complete.
     */
    private String currentSku;
    private Activity activity;
    private Application app;

    /** --- BillingClient --- */
    private BillingClient billingClient;
    /**
     * SKU id to details, filled by addSkuDetails from successful queries; doPurchase and doRestore
     * query only when an id is missing here.
     */
    private Map<String, SkuDetails> mSkuDetails;
    /**
     * SKUs returned by the subscription query; didPurchaseValid consumes any verified purchase
     * whose SKU is not listed here.
     */
    private ArrayList<String> mSkuIsSubscription;
    /**
     * Purchases sent to server verification; completeVerify waits until mPurchaseVerifyResults has
     * the same size before reporting.
     */
    private ArrayList<Purchase> mPurchseDetails;
    private ArrayList<PurchaseVerifyResult> mPurchaseVerifyResults;

    /**
     * The first overload carries status codes and messages; the second carries a full verify
     * result for the verify-failure and used-record outcomes.
     */
    public interface ETIabHelperDelegate {
        void didETIabHelperResult(int statusCode, String errMsg, String redirect, String serverErrMsg, boolean showRestorePurchase);
        void didETIabHelperResult(int statusCode, PurchaseVerifyResult result);
        void didETIabHelperTokenError(boolean showDialog);
    }

    /**
     * Points the request object's delegate back at this helper, so server answers arrive in the
     * didPurchase* methods below.
     */
    private ETIabHelperV2(Activity activity) {
        this.activity = activity;
        this.app = activity.getApplication();
        mHelperRequest = new ETIabHelperRequest(app);
        mHelperRequest.mDelegate = this;
        mPurchseDetails = new ArrayList<>();
        mPurchaseVerifyResults = new ArrayList<>();
        mSkuDetails = new HashMap<>();
        mSkuIsSubscription = new ArrayList<>();
    }

    /**
     * The instance is created once, but every call swaps in the given activity, so billing flows
     * and resources use the latest caller.
     */
    public static ETIabHelperV2 getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (ETIabHelperV2.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ETIabHelperV2(activity);
                }
            }
        }
        INSTANCE.activity = activity;
        return INSTANCE;
    }

    /**
     * BillingClientLifecycle
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "ON_CREATE");
        // The client is built on the application context with this helper as purchase listener;
        // the library requires pending purchases to be enabled before build.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        startBillingClientConnection();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // billingClient is not cleared here, so a later create builds and connects a fresh client.
        if(billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    /**
     * Public Methods
     */
    public boolean isReady() {
        // Silent check: with no activity the network test is skipped and no status is sent to the
        // delegate, but a non-ready status is still reported to the server.
        return isReady(null, false);
    }

    public boolean isReady(Activity activity) {
        return isReady(activity, true);
    }

    /**
     * Not-ready handling checks the network first: no connection reports Status_NoNetworks instead
     * of the state. Otherwise, with showDialog, the state maps to a code, e.g.
     * HelperStatus_Purchasing (1) gives Status_HelperPurchasing (9); HelperStatus_NotReady and
     * HelperStatus_Checkouting have no case, so only the server report happens.
     */
    private boolean isReady(Activity activity, boolean showDialog) {
        if (mHelperStatus == HelperStatus_Ready) {
            return true;
        }

        if (activity != null && !Connectivity.isNetworkConnected(activity)) {
            mDelegate.didETIabHelperResult(Status_NoNetworks, null, null, null, false);
            mHelperRequest.doSubmitErrorMessage("[isReady] No Network ");
        }
        else {
            if (showDialog) {
                switch (mHelperStatus) {
                    case HelperStatus_NeedLoginGooglePlay:
                        mDelegate.didETIabHelperResult(Status_GoogleNeedLogin, "", "", null, false);
                        break;
                    case HelperStatus_NotSupportGooglePlay:
                        mDelegate.didETIabHelperResult(Status_BILLING_NOT_SUPPORT, "", "", null, false);
                        break;
                    case HelperStatus_VerifyCachedData:
                    case HelperStatus_VerifyPurchasedData:
                        mDelegate.didETIabHelperResult(Status_HelperVerifing, "", "", null, false);
                        break;
                    case HelperStatus_Purchasing:
                        mDelegate.didETIabHelperResult(Status_HelperPurchasing, "", "", null, false);
                        break;
                    case HelperStatus_Restoring:
                        mDelegate.didETIabHelperResult(Status_HelperRestoring, "", "", null, false);
                        break;
                }
            }
            mHelperRequest.doSubmitErrorMessage("[isReady] mHelperStatus:" + mHelperStatus);
        }

        return false;
    }

    /**
     * Joins the two asynchronous SKU queries, one per type, whichever answers first. Each answer
     * is stored and successful lists are cached. Once both have arrived, the
     * didQuerySkuDetailsFinished hook runs, which callers override to continue their flow.
     */
    class QuerySkuDetailsListener {
        boolean hasReceivedSubs = false;
        boolean hasReceivedInApp = false;
        BillingResult billingResultSubs;
        List<SkuDetails> skuDetailsListSubs;
        BillingResult billingResultInApp;
        List<SkuDetails> skuDetailsListInApp;
        void didQuerySkuDetails(BillingResult billingResult, List<SkuDetails> skuDetailsList, String skuType) {
            if (skuType.equals(BillingClient.SkuType.SUBS)) {
                billingResultSubs = billingResult;
                skuDetailsListSubs = skuDetailsList;
                hasReceivedSubs = true;
            }
            else {
                billingResultInApp = billingResult;
                skuDetailsListInApp = skuDetailsList;
                hasReceivedInApp = true;
            }

            // Only OK lists are cached; failed results stay stored for getDebugMessage.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                addSkuDetails(skuDetailsList, skuType);
            }
            if (hasReceivedSubs && hasReceivedInApp) {
                didQuerySkuDetailsFinished();
            }
        }
        public void didQuerySkuDetailsFinished() { }
        /**
         * Checks the subscription result before the in-app one and returns the first non-OK result
         * as "(code)message", optionally reporting the mapped status. Example: subs OK and in-app
         * ERROR give "(6)" plus its message and Status_SKU_QUERY_SKU_ERROR. An empty string means
         * both were OK.
         */
        String getDebugMessage(boolean showResult) {
            for (BillingResult billingResult : new BillingResult[]{billingResultSubs, billingResultInApp}) {
                int code = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                switch (code) {
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                        if (showResult) mDelegate.didETIabHelperResult(Status_SKU_QUERY_DISCONNECTED, debugMessage, "", null, false);
                        return "(" + code + ")" + debugMessage;
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                        if (showResult) mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_ERROR, debugMessage, "", null, false);
                        return "(" + code + ")" + debugMessage;
                    case BillingClient.BillingResponseCode.OK: break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        if (showResult) mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_USER_CANCELED, debugMessage, "", null, false);
                        return "(" + code + ")" + debugMessage;
                    default:
                        if (showResult) mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_NOT_EXPECTED, debugMessage, "", null, false);
                        return "(" + code + ")" + debugMessage;
                }
            }
            return "";
        }
    }

    /**
     * Private helper methods
     */
    private void startBillingClientConnection() {
        // Skips the connect when already ready; the outcome arrives in onBillingSetupFinished.
        if(!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * The same list is queried as both types, so the caller does not need to know each SKU's type.
     * One shared listener collects both answers; with a null listener a plain one is used, which
     * only caches.
     */
    private void querySkuDetailsAsync(List<String> skuList, QuerySkuDetailsListener listener) {
        if (listener == null) {
            listener = new QuerySkuDetailsListener();
        }
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, listener);
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, listener);
    }

    private void querySkuDetailsAsync(String skuType, List<String> skuList, QuerySkuDetailsListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(skuList)
                .build();
        // skuType is captured so the listener knows which of its two halves this answer fills.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            listener.didQuerySkuDetails(billingResult, skuDetailsList, skuType);
        });
    }

    private void addSkuDetails(List<SkuDetails> skuDetailsList, String skuType) {
        // Only SKUs returned by the subscription query are recorded as subscriptions, which later
        // keeps them from being consumed.
        boolean isSubscription = skuType.equals(BillingClient.SkuType.SUBS);
        if (skuDetailsList != null) {
            for (SkuDetails skuDetails : skuDetailsList) {
                mSkuDetails.put(skuDetails.getSku(), skuDetails);
                if (isSubscription) {
                    mSkuIsSubscription.add(skuDetails.getSku());
                }
            }
        }
    }

    /**
     * Splits a comma list without trimming: "a,b" gives [a, b], "a, b" gives [a, " b"], and "a"
     * gives [a].
     */
    public static List<String> getSkusWithString(String skuString) {
        List<String> skuList = new ArrayList<>();
        if (skuString.contains(",")) {
            skuList.addAll(Arrays.asList(skuString.split(",")));
        }
        else {
            skuList.add(skuString);
        }
        return skuList;
    }

    /**
     * Purchase
     */
    public void doPurchase(String sku) {
        SkuDetails skuDetails = mSkuDetails.get(sku);
        this.currentSku = sku;

        // Without cached details, the SKU is queried and doPurchase re-enters once it is cached;
        // the second call finds it, so this recursion runs at most once.
        if (skuDetails == null) {
            querySkuDetailsAsync(getSkusWithString(sku), new QuerySkuDetailsListener(){
                @Override
                public void didQuerySkuDetailsFinished() {
                    if (mSkuDetails.containsKey(sku)) {
                        doPurchase(sku);
                    }
                    else {
                        String errMsg = getDebugMessage(true);
                        // An empty message means both queries succeeded but the SKU was not
                        // returned; otherwise getDebugMessage(true) has already reported the
                        // mapped error.
                        if (errMsg.length() == 0) {
                            mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_NOT_FOUND, "", "", null, false);
                        }
                        // The server report always gets some text, even for the not-found case.
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = "Sku not found";
                        }
                        mHelperRequest.doSubmitErrorMessage("[doPurchase] " + errMsg);
                    }
                }
            });
            return;
        }

        // Both lookups run synchronous queryPurchases calls; a matching in-app purchase takes
        // precedence over a subscription.
        Purchase purchaseInApp = getServerPurchaseInApp(sku);
        Purchase purchaseSub = getServerPurchaseSubs(sku);

        if (purchaseInApp != null) {
            // An in-app purchase in state 0 goes straight to verification; any other state starts
            // a new checkout.
            if (purchaseInApp.getPurchaseState() == 0) {
                mHelperStatus = HelperStatus_VerifyPurchasedData;
                verifyPurchaseData(purchaseInApp);
            }
            else {
                checkOutItem(sku);
            }
        }
        else if (purchaseSub != null && purchaseSub.isAutoRenewing()) {
            // A subscription counts as owned only while it auto-renews; otherwise the else branch
            // starts a new checkout.
            mHelperStatus = HelperStatus_VerifyPurchasedData;
            verifyPurchaseData(purchaseSub);
        }
        else {
            checkOutItem(sku);
        }
    }

    /**
     * The server pre-checkout runs before any billing flow; its answer comes back in
     * didPurchasePreCheckout.
     */
    private void checkOutItem(String sku) {
        mHelperStatus = HelperStatus_Checkouting;
        mHelperRequest.doPreCheckOut(mSkuDetails.get(sku));
    }

    /**
     * Payment
     */
    private void doPurchaseWithFinishedCheckout(String sku) {
        // Purchasing status makes completeVerify report purchase success rather than restore. The
        // flow launches on the activity most recently passed to getInstance, and its result
        // arrives in onPurchasesUpdated.
        mHelperStatus = HelperStatus_Purchasing;
        SkuDetails skuDetails = mSkuDetails.get(sku);
        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, billingParams);
    }


    /**
     * Verify Item
     */
    private void verifyPurchaseData(Purchase purchase) {
        // Each verification appends to mPurchseDetails before the server request, so
        // completeVerify counts it.
        if (purchase == null) {
            mDelegate.didETIabHelperResult(Status_VERIFY_PURCHASE_NULL, "", "", null, false);
            mHelperRequest.doSubmitErrorMessage("[verifyPurchaseData] Verify Purchase Null");
        }
        else {
            String sku = purchase.getSku();
            if (purchase.isAcknowledged()) {
                mPurchseDetails.add(purchase);
                mHelperRequest.doVerifyPurchase(purchase, true, mSkuDetails.get(sku), true);
            }
            else {
                // An unacknowledged purchase is acknowledged first; the response code is not
                // inspected, and verification follows either way.
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                billingClient.acknowledgePurchase(acknowledgePurchaseParamsBuilder.build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        mPurchseDetails.add(purchase);
                        mHelperRequest.doVerifyPurchase(purchase, true, mSkuDetails.get(sku), true);
                    }
                });
            }
        }

    }

    /**
     * Get Purchase
     */
    private Purchase getServerPurchaseSubs(String sku) { return getServerPurchase(sku, BillingClient.SkuType.SUBS); }

    private Purchase getServerPurchaseInApp(String sku) { return getServerPurchase(sku, BillingClient.SkuType.INAPP); }

    /**
     * Returns the first purchase whose SKU equals the given one, or null when none matches or the
     * list is null.
     */
    private Purchase getServerPurchase(String sku, String skuType) {
        List<Purchase> purchaseList = getPurchaseList(skuType);
        if (purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                if (purchase.getSku().equals(sku)) {
                    return purchase;
                }
            }
        }

        return null;
    }

    private List<Purchase> getPurchaseList(String skuTyp) {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuTyp);
        if (purchasesResult.getPurchasesList() != null) {
            return purchasesResult.getPurchasesList();
        }
        return null;
    }

    /**
     * Google Play API V2
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Only these three codes change the status; any other code leaves the previous value, such
        // as HelperStatus_NotReady after a disconnect.
        int code = billingResult.getResponseCode();
        String message = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + code + " " + message);

        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                mHelperStatus = HelperStatus_Ready;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                mHelperStatus = HelperStatus_NeedLoginGooglePlay;
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                mHelperStatus = HelperStatus_NotSupportGooglePlay;
                break;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        // Reconnects at once after marking the helper not ready; the next setup result sets the
        // status again.
        mHelperStatus = HelperStatus_NotReady;
        billingClient.startConnection(this);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // The parameter is annotated non-null, but the annotation is not enforced at runtime, so
        // null is still handled here.
        if (billingResult == null) {
            mDelegate.didETIabHelperResult(Status_BILLING_RESULT_NULL, "", "", null, false);
            mHelperRequest.doSubmitErrorMessage("[onPurchasesUpdated] Billing Result null");
            return;
        }

        // Handling runs 500 ms later through a Handler bound to the calling thread's looper.
        new Handler().postDelayed(() -> {
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // Returning here skips the status reset and server report below;
                    // completeVerify resets the status once every result is in.
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            verifyPurchaseData(purchase);
                        }
                        // Verification resets the helper status when it completes.
                        return;
                    }
                    else {
                        // With no break, this case continues into the cancel branch, so the
                        // delegate also receives Status_BILLING_USER_CANCELED and the pre-checkout
                        // is cancelled.
                        mDelegate.didETIabHelperResult(Status_BILLING_PURCHASELIST_NULL, debugMessage, "", null, false);
                        Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    }
                    // falls through
                case BillingClient.BillingResponseCode.USER_CANCELED:
                // ITEM_UNAVAILABLE is reported with the same user-canceled status.
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    mDelegate.didETIabHelperResult(Status_BILLING_USER_CANCELED, debugMessage, "", null, false);
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    // Cancels the server pre-checkout for the SKU that doPurchase last set.
                    mHelperRequest.doCancelPreCheckOut(currentSku, "");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    mDelegate.didETIabHelperResult(Status_BILLING_ITEM_ALREADY_OWNED, debugMessage, "", null, false);
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    mHelperRequest.doCancelPreCheckOut(currentSku, "");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    mDelegate.didETIabHelperResult(Status_BILLING_DEVELOPER_ERROR, debugMessage, "", null, false);
                    Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                    );
                    mHelperRequest.doCancelPreCheckOut(currentSku, "");
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    mDelegate.didETIabHelperResult(Status_SKU_QUERY_SKU_ERROR, debugMessage, "", null, false);
                    mHelperRequest.doCancelPreCheckOut(currentSku, "");
                    break;
            }

            // Every outcome except user cancel is reported to the server, including codes with no
            // case above, and the helper returns to ready.
            if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                mHelperRequest.doSubmitErrorMessage("[onPurchasesUpdated] ResponseCode:" + responseCode);
            }
            mHelperStatus = HelperStatus_Ready;

        }, 500);
    }

    /**
     * RequestDelegate
     */
    @Override
    public void didPurchaseValid(Purchase purchase, String message, String redirect) {
        // Consumption runs asynchronously and its result is ignored; completeVerify runs without
        // waiting for it.
        mPurchaseVerifyResults.add(PurchaseVerifyResult.NewValidResult(purchase, message, redirect));
        if (!mSkuIsSubscription.contains(purchase.getSku())) {
            // 每個消耗性 item 購買後必須做 consume 的動作
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.consumeAsync(consumeParams, (billingResult, outToken) ->{
            });
        }
        completeVerify();
    }

    @Override
    public void didPurchaseNotValid(Purchase purchase, String message, boolean showServerErrMsg, boolean showRestorePurchase) {
        mPurchaseVerifyResults.add(PurchaseVerifyResult.NewInvalidResult(purchase, message, showServerErrMsg, showRestorePurchase));
        completeVerify();
    }

    /**
     * Reports only once every queued purchase has a result. The first valid result wins: purchase
     * success during a purchase or verify, otherwise restore success. With none valid, the first
     * result is reported as a failure, and during a restore its message is replaced. Example: a
     * restore of two purchases where the first is invalid waits at 2 vs 1, then a valid second
     * gives Status_RestoreSuccess. Both paths clear the lists and return to ready.
     */
    private void completeVerify() {
        if (mPurchseDetails.size() == mPurchaseVerifyResults.size()) {
            for (PurchaseVerifyResult result : mPurchaseVerifyResults) {
                if (result.isValid) {
                    if (mHelperStatus == HelperStatus_Purchasing || mHelperStatus == HelperStatus_VerifyCachedData || mHelperStatus == HelperStatus_VerifyPurchasedData) {
                        mDelegate.didETIabHelperResult(Status_PurchaseSuccess, result.message, result.redirect, null, false);
                    }
                    else {
                        // Reads resources through the stored activity, so it must still be alive
                        // when verification completes.
                        mDelegate.didETIabHelperResult(Status_RestoreSuccess, activity.getResources().getString(R.string.iab_restore_success_added_vip), result.redirect, null, false);
                    }

                    mPurchseDetails.clear();
                    mPurchaseVerifyResults.clear();
                    mHelperStatus = HelperStatus_Ready;
                    return;
                }
            }

            // no valid
            PurchaseVerifyResult errResult = mPurchaseVerifyResults.get(0);
            if (mHelperStatus == HelperStatus_Purchasing || mHelperStatus == HelperStatus_VerifyCachedData || mHelperStatus == HelperStatus_VerifyPurchasedData) {
                mDelegate.didETIabHelperResult(Status_VerifyFailure, errResult);
            }
            else {
                errResult.message = activity.getResources().getString(R.string.iab_error_restore_fail_used_record);
                mDelegate.didETIabHelperResult(Status_RestorePurchaseUsed, errResult);
            }

            mPurchseDetails.clear();
            mPurchaseVerifyResults.clear();
            mHelperStatus = HelperStatus_Ready;

        }
    }

    @Override
    public void didPurchaseError(Purchase purchase) {
        // Only the status is reset; no verify result is recorded and the delegate is not called.
        mHelperStatus = HelperStatus_Ready;
    }

    @Override
    public void didPurchasePreCheckout(Boolean success, String sku, String debugMessage) {
        // Success launches the billing flow for the SKU the server returned; failure returns to
        // ready and reports Status_HelperCheckoutFailure.
        if (success) {
            doPurchaseWithFinishedCheckout(sku);
        }
        else {
            mHelperStatus = HelperStatus_Ready;
            mDelegate.didETIabHelperResult(Status_HelperCheckoutFailure, debugMessage, null, null, false);
            mHelperRequest.doSubmitErrorMessage("[didPurchasePreCheckout] Pre checkout failure");
        }
    }

    @Override
    public void didPurchaseCancelPreCheckout(Boolean success, String sku, String debugMessage) {
        // Each failed cancel sends a new cancel request, with no retry limit.
        if (!success) {
            mHelperRequest.doCancelPreCheckOut(sku, debugMessage);
        }
    }

    @Override
    public void didPurchaseTokenError(boolean showDialog) {
        mDelegate.didETIabHelperTokenError(showDialog);
    }

    /**
     * Restore
     */
    public void doRestore(){
        // Restoring status makes completeVerify report restore outcomes instead of purchase
        // outcomes.
        mHelperStatus = HelperStatus_Restoring;

        List<Purchase> subscriptionList = getPurchaseList(BillingClient.SkuType.SUBS);
        List<Purchase> itemList = getPurchaseList(BillingClient.SkuType.INAPP);

        ArrayList<Purchase> allPurchase = new ArrayList<>();
        if (subscriptionList!= null) allPurchase.addAll(subscriptionList);
        if (itemList!= null) allPurchase.addAll(itemList);

        ArrayList<String> queryList = new ArrayList<>();
        boolean needQuery = false;
        for (Purchase purchase : allPurchase) {
            queryList.add(purchase.getSku());
            if (!mSkuDetails.containsKey(purchase.getSku())) {
                needQuery = true;
            }
        }

        // needQuery is true only when some purchase exists, so an empty restore always reaches the
        // no-item branch below.
        if (needQuery) {
            querySkuDetailsAsync(queryList, new QuerySkuDetailsListener(){
                @Override
                public void didQuerySkuDetailsFinished() {
                    // Every purchase is verified after the query, whether or not its details were
                    // found.
                    for (Purchase purchase : allPurchase) {
                        verifyPurchaseData(purchase);
                    }
                }
            });
        }
        else {
            if (allPurchase.size() == 0) {
                mHelperStatus = HelperStatus_Ready;
                mDelegate.didETIabHelperResult(Status_RestoreNoPurchasedItem, "", "", null, false);
            }
            else {
                for (Purchase purchase : allPurchase) {
                    verifyPurchaseData(purchase);
                }
            }
        }
    }
}
