/*
 * Shows a popup offering an upgrade from trial to VIP, filled from the launching intent's title,
 * message, product, payment method, plan and terms extras. Submitting takes one of two paths. If
 * the payment method is "Stripe", ignoring case, it sends a server request through PaymentRequest.
 * Otherwise it starts an in-app purchase through ETIabHelperV2, which reports back through
 * delegate callbacks. Each purchase result becomes an alert with an error code and one or two
 * buttons, which can retry, switch to restore, email support or open settings. The mHelperPurchase
 * and mHelperRestore flags record which operation Retry repeats. A successful result clears
 * DataLoader's data, sets RESULT_OK and closes the popup.
 */
package com.evmemex.app.content.activity.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.google.ETIabHelperV2;
import com.evmemex.app.framework.google.PurchaseVerifyResult;
import com.evmemex.app.framework.permission.FloatWindowManager;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PaymentRequest;

/**
 * Acts as the delegate for both the in-app purchase helper and the payment request, so every
 * purchase outcome comes back through the callbacks below.
 */
public class TrialBecomeVipPopupActivity extends DialogBaseActivity implements ETIabHelperV2.ETIabHelperDelegate, PaymentRequest.GetListDelegate {

    // Layouts
    private LinearLayout progress_layout;
    // UI
    private ImageView ivClose;
    private TextView tvTitle, tvMessage, tvBecomeFreeTrialVipHint;
    private Button btnSubmit;
    // Handler
    private ETIabHelperV2 etIabHelperV2;

    /**
     * productID is the SKU given to the purchase helper, planNum is sent with the Stripe request,
     * and terms replaces the hint text only when it is non-empty.
     */
    private String productID, paymentMethod, planNum, terms;
    /**
     * Only Retry reads these flags: submit sets purchase true and restore false, and the restore
     * branch of the second alert button sets them the other way.
     */
    private boolean mHelperPurchase = false;
    private boolean mHelperRestore = false;

    /**
     * Its delegate is set to this activity in onCreate, so the Stripe result and any error both
     * arrive in the two PaymentRequest callbacks at the end of the class.
     */
    private PaymentRequest paymentRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_become_vip_popup);
        // Runs before any view lookup so the delegate and lifecycle observer are in place before a
        // purchase can start.
        initIAB();
        progress_layout = findViewById(R.id.progress_layout);
        // UI Def.
        ivClose = findViewById(R.id.ivClose);
        tvTitle = findViewById(R.id.tvTitle);
        tvMessage = findViewById(R.id.tvMessage);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvBecomeFreeTrialVipHint = findViewById(R.id.tvBecomeFreeTrialVipHint);

        paymentRequest = new PaymentRequest(this);
        paymentRequest.mGetListDelegate = this;

        // Set Extra Data
        tvTitle.setText(this.getIntent().getStringExtra("title"));
        tvMessage.setText(this.getIntent().getStringExtra("message"));
        productID = this.getIntent().getStringExtra("ProductID");
        paymentMethod = this.getIntent().getStringExtra("paymentMethod");
        planNum = this.getIntent().getStringExtra("planNum");
        terms = this.getIntent().getStringExtra("terms");

        // A null or empty terms extra leaves the hint text the layout already has.
        if (terms != null && terms.length() > 0) {
            tvBecomeFreeTrialVipHint.setText(terms);
        }

        // Action Def.
        ivClose.setOnClickListener(v -> finishAct());
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress_layout.setVisibility(View.VISIBLE);
                // The Stripe path makes no purchase-helper call; the progress layer stays up until
                // didPaymentRequest_GetStripeTrialUpgradeVIP or didPaymentRequest_Error hides it.
                if (paymentMethod.equalsIgnoreCase("Stripe")) {
                    paymentRequest.getStripeTrialUpgradeVIP(planNum);
                } else {
                    progress_layout.setVisibility(View.VISIBLE);
                    // Marking this as a purchase makes a later Retry call doPurchase again instead
                    // of doRestore.
                    mHelperPurchase = true;
                    mHelperRestore = false;
                    doPurchase();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "TrialBecomeVipPopupActivity");
        // Takes the instance from getInstance again on every resume; the delegate and lifecycle
        // observer are set only once, in initIAB during onCreate.
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; results are handled through the helper's delegate
        // callbacks, not here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initIAB() {
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;
        // Registering as a lifecycle observer passes this activity's lifecycle events to the
        // helper.
        this.getLifecycle().addObserver(etIabHelperV2);
    }

    private void doPurchase() {
        etIabHelperV2.doPurchase(productID);
    }

    @Override
    boolean closeActivityOnResume() {
        return false;
    }

    @Override
    void finishAct() {
        // Finishes first and then plays the slide-down exit animation.
        this.finish();
        AnimationHelper.finishExitSlideDown(this);
    }

    @Override
    public void didETIabHelperResult(int status, PurchaseVerifyResult verifyResult) {
        // Adapts a verify result to the full handler, passing a null redirect URL and the
        // purchase's original JSON as purchaseJson so it can go into a support email.
        didETIabHelperResult(status, verifyResult.message, null, verifyResult.purchase.getOriginalJson(), verifyResult.showServerErrMsg, verifyResult.showRestorePurchase);
    }

    @Override
    public void didETIabHelperResult(int status, String message, String redirectUrl, String sku, boolean showServerErrMsg) {
        // Fills showRestorePurchase with false; the value passed as sku lands in the purchaseJson
        // parameter.
        didETIabHelperResult(status, message, redirectUrl, sku, showServerErrMsg, false);
    }

    /**
     * Turns a helper status into an alert whose message, button labels and button actions depend
     * on the status, then shows it.
     */
    public void didETIabHelperResult(int status, String message, String redirectUrl, String purchaseJson, boolean showServerErrMsg, boolean showRestorePurchase) {
        // Posting to the main looper makes the view and alert work run on the UI thread, whatever
        // thread calls this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress layer stays visible under the alert; a button handler or the
                // dismiss listener hides it.
                progress_layout.setVisibility(View.VISIBLE);
                boolean showRedirectAlert = false;
                String showMsg = "";
                // By default the alert has one button labelled Confirm; a second button appears
                // only when a case sets alertBtnCancel.
                String alertBtnOk = getResources().getString(R.string.Confirm);
                String alertBtnCancel = null;
                switch (status) {
                    case 0:
                        AppPixel.LogGooglePlayPurchase(TrialBecomeVipPopupActivity.this);
                        AppPixel.LogProductByPeriod_GooglePay(TrialBecomeVipPopupActivity.this, productID);
                        // Purchase Success
                        if (message != null && !message.isEmpty()) {
                            showMsg = message;
                        } else {
                            showMsg = getResources().getString(R.string.status_PurchaseSuccess);
                            if (redirectUrl != null && !redirectUrl.trim().isEmpty()) {
                                // The marker is searched in a lowercased copy but cut from the
                                // original string, so the value keeps its case. For example,
                                // "done?InternalRefNum=AB12&x=1" appends "AB12&x=1", everything
                                // after the marker.
                                if (redirectUrl.toLowerCase().indexOf("internalrefnum=") > -1) {
                                    showMsg = showMsg + "\n\n" + getResources().getString(R.string.internal_ref_num) + redirectUrl.substring(redirectUrl.toLowerCase().indexOf("internalrefnum=") + "internalrefnum=".length());
                                }
                            }
                        }
                        // This flag makes the OK button clear cached data, return RESULT_OK and
                        // close the popup instead of only hiding the progress layer.
                        showRedirectAlert = true;
                        break;
                    // Cases 1, 3, 6 and 14 are retried by the second button's handler, which
                    // repeats the last purchase or restore if the helper is ready.
                    case 1:
                        // Helper is Null
                        showMsg = getResources().getString(R.string.status_HelperIsNull) + "\n(Error: 1001)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        alertBtnCancel = getResources().getString(R.string.Retry);
                        break;
                    case 3:
                        // Loading Inventory Fail
                        showMsg = getResources().getString(R.string.status_LoadInventoryFailure) + "\n(Error: 1007)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        alertBtnCancel = getResources().getString(R.string.Retry);
                        break;
                    case 6:
                        // Loading Inventory Fail
                        showMsg = getResources().getString(R.string.status_LoadInventoryFailure) + "\n(Error: 1008)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        alertBtnCancel = getResources().getString(R.string.Retry);
                        break;
                    // The second button for this case opens a support email, or starts a restore
                    // when showRestorePurchase is set.
                    case 2:
                        // Purchase Fail
                        showMsg = getResources().getString(R.string.status_PurchaseFailure, getString(R.string.app_name)) + "\n(Error: 1006)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        alertBtnCancel = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        break;
                    // Cases without a second button leave only Confirm, which hides the progress
                    // layer.
                    case 4:
                        // Purchase is Purchased
                        showMsg = getResources().getString(R.string.status_PurchaseIsPurchased);
                        break;
                    case 5:
                        // Restore Purchase Success
                        showMsg = getResources().getString(R.string.status_RestoreSuccess);
                        if (redirectUrl != null && !redirectUrl.trim().isEmpty()) {
                            if (redirectUrl.toLowerCase().indexOf("internalrefnum=") > -1) {
                                showMsg = showMsg + "\n\n" + getResources().getString(R.string.internal_ref_num) + redirectUrl.substring(redirectUrl.toLowerCase().indexOf("internalrefnum=") + "internalrefnum=".length());
                            }
                        }
                        showRedirectAlert = true;
                        break;
                    case 7:
                        // Restore Purchase Fail (No Purchased Item)
                        showMsg = getResources().getString(R.string.status_RestoreNoPurchasedItem);
                        break;
                    case 8:
                        // Restore Purchase is Used .
                        showMsg = getResources().getString(R.string.status_RestorePurchaseUsed);
                        break;
                    case 9:
                        // Helper is Purchasing
                        showMsg = getResources().getString(R.string.status_HelperPurchasing) + "\n(Error: 1002)";
                        break;
                    case 10:
                        // Helper is Restoring
                        showMsg = getResources().getString(R.string.status_HelperRestoring) + "\n(Error: 1003)";
                        break;
                    case 11:
                        // Helper is Verifying
                        showMsg = getResources().getString(R.string.status_HelperVerifing) + "\n(Error: 1004)";
                        break;
                    case 14:
                        // Helper is checkouting...
                        showMsg = getResources().getString(R.string.status_HelperCheckouting) + "\n(Error: 1011)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        break;
                    case 15:
                        // Helper Checkout is Fail
                        showMsg = getResources().getString(R.string.status_HelperCheckoutFailure, getString(R.string.app_name)) + "\n(Error: 1012)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        alertBtnCancel = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        break;
                    case 19:
                        // Need Google Login
                        showMsg = getResources().getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1009)";
                        break;
                    case 22:
                        // No Network
                        showMsg = getResources().getString(R.string.NoNetwork_Error) + "\n(Error: 1013)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        break;
                    case 23:
                        // Purchase is Verify Fail
                        if (!TextUtils.isEmpty(message) && showServerErrMsg) {
                            showMsg = message;
                        } else {
                            showMsg = getResources().getString(R.string.status_VerifyFailure) + "\n(Error: 1014)";
                        }
                        // With showRestorePurchase, the second button is labelled Retry but starts
                        // a restore in its handler, and pressing Confirm also opens a follow-up
                        // alert.
                        if (showRestorePurchase) {
                            alertBtnOk = getResources().getString(R.string.Confirm);
                            alertBtnCancel = getResources().getString(R.string.Retry);
                        } else {
                            alertBtnOk = getResources().getString(R.string.Confirm);
                        }
                        break;
                    case 104:
                        // Payment Service returned no Data
                        showMsg = getResources().getString(R.string.status_GoogleReturnNullData, getString(R.string.app_name)) + "\n(Error: 1010)";
                        alertBtnOk = getResources().getString(R.string.Close);
                        alertBtnCancel = getResources().getString(R.string.goto_setting);
                        break;
                    case 109:
                        // PurchaseIsNull
                        showMsg = getResources().getString(R.string.status_PurchaseIsNull) + "\n(Error: 1017)";
                        break;
                    case 110:
                        // Google Login Error
                        showMsg = getResources().getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1015)";
                        break;
                    case 20:
                        // Shows the bare status number, so the user sees "20".
                        showMsg = status + "";
                        break;
                    case 102:
                    case 105:
                        // User cancelled
                        showMsg = getResources().getString(R.string.status_UserCancelled) + "\n(Error: 1005)";
                        break;
                    case 100:
                        // SKU Not Found
                        showMsg = getResources().getString(R.string.status_SkuNotFound) + "\n(Error: 1016)";
                        break;
                    default:
                        // Unknown status
                        showMsg = message;
                        break;
                }

                SingolAlertView alertView = new SingolAlertView(TrialBecomeVipPopupActivity.this);
                alertView.setTitle(R.string.purchase_information);
                alertView.addMessage(showMsg);
                // Copied to a final local so the anonymous click listener can read it.
                boolean finalShowRedirectAlert = showRedirectAlert;
                alertView.addButton(alertBtnOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On success, clearing DataLoader's data before returning RESULT_OK lets
                        // the caller reload after the upgrade.
                        if (finalShowRedirectAlert) {
                            DataLoader.SharedLoader(TrialBecomeVipPopupActivity.this).clearAllData();
                            setResult(Activity.RESULT_OK);
                            finishAct();
                        } else {
                            progress_layout.setVisibility(View.GONE);
                        }

                        // After a verify failure that allows restore, a second alert offers
                        // Confirm or a support email.
                        if (status == 23 && showRestorePurchase) {
                            SingolAlertView alertView = new SingolAlertView(TrialBecomeVipPopupActivity.this);
                            alertView.setTitle(R.string.purchase_information);
                            alertView.addMessage(getResources().getString(R.string.status_VerifyFailure_2));
                            alertView.addButton(getResources().getString(R.string.Confirm), null);
                            alertView.addButton(getResources().getString(R.string.status_PurchaseFailure_Contact), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The email body is "***<wrong_information>***\nReference
                                    // Message:<message>", then "\n" and the purchase JSON when
                                    // present, then "\n***<dun_del_above_information>***".
                                    String str_content = GeneralHelper.isValidString(purchaseJson) ? ("\n" + purchaseJson) : "";
                                    String str_content_1 = "***" + getResources().getString(R.string.wrong_information) + "***\n";
                                    String str_content_4 = str_content_1 + "Reference Message:" + message + str_content + "\n";
                                    String str_content_6 = str_content_4 + "***" + getResources().getString(R.string.dun_del_above_information) + "***";
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    // The support address comes from the build type's "support"
                                    // value, with AppGlobal.Support_Email_HK as the fallback.
                                    intent.setData(Uri.parse("mailto:" + AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
                                    // The subject carries the logged-in user's key so support can
                                    // match the account.
                                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.buy_vip_fail) + " (Reference Key: " + AppGlobal.LoginUserPkey + ")");
                                    intent.putExtra(Intent.EXTRA_TEXT, str_content_6);
                                    startActivity(intent);
                                }
                            });
                            alertView.setCancelable(false);
                            alertView.show(TrialBecomeVipPopupActivity.this);
                        }
                    }
                });
                // Hides the progress layer however the alert goes away.
                alertView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        progress_layout.setVisibility(View.GONE);
                    }
                });
                // Only statuses that set alertBtnCancel get this second button; it hides the
                // progress layer first and then acts by status.
                if (alertBtnCancel != null) {
                    alertView.addButton(alertBtnCancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            progress_layout.setVisibility(View.GONE);
                            switch (status) {
                                case 1:
                                case 3:
                                case 6:
                                case 14:
                                    // Retry does nothing more than hide the progress layer when
                                    // the helper is not ready or when neither flag is set.
                                    if (etIabHelperV2.isReady()) {
                                        if (mHelperPurchase) {
                                            progress_layout.setVisibility(View.VISIBLE);
                                            etIabHelperV2.doPurchase(productID);
                                        } else if (mHelperRestore) {
                                            progress_layout.setVisibility(View.VISIBLE);
                                            etIabHelperV2.doRestore();
                                        }
                                    }
                                    break;
                                case 2:
                                case 15:
                                case 23:
                                    // Switches the flags to restore so a later Retry repeats the
                                    // restore rather than the purchase.
                                    if (showRestorePurchase) {
                                        mHelperPurchase = false;
                                        mHelperRestore = true;
                                        etIabHelperV2.doRestore();
                                    } else {
                                        // Builds the same support email as the follow-up alert,
                                        // here testing the JSON with TextUtils.isEmpty.
                                        String str_content = !TextUtils.isEmpty(purchaseJson) ? ("\n" + purchaseJson) : "";
                                        String str_content_1 = "***" + getResources().getString(R.string.wrong_information) + "***\n";
                                        String str_content_4 = str_content_1 + "Reference Message:" + message + str_content + "\n";
                                        String str_content_6 = str_content_4 + "***" + getResources().getString(R.string.dun_del_above_information) + "***";
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("mailto:" + AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
                                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.buy_vip_fail) + " (Reference Key: " + AppGlobal.LoginUserPkey + ")");
                                        intent.putExtra(Intent.EXTRA_TEXT, str_content_6);
                                        startActivity(intent);
                                    }
                                    break;
                                case 104:
                                    progress_layout.setVisibility(View.GONE);
                                    // Hands the user to a settings screen through
                                    // FloatWindowManager.
                                    FloatWindowManager.getInstance().gotToSetting(TrialBecomeVipPopupActivity.this);
                                    break;
                            }
                        }
                    });
                }
                // A non-cancelable alert makes the user choose a button, so one of the handlers
                // above always runs.
                alertView.setCancelable(false);
                alertView.show(TrialBecomeVipPopupActivity.this);
            }
        });
    }

    /**
     * Left empty, so the back key does nothing; the popup closes only through ivClose or a success
     * alert.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void didETIabHelperTokenError(boolean token) {
        // Any token error from the purchase helper sends the user through GeneralHelper's forced
        // re-login.
        GeneralHelper.isForceReLogin(TrialBecomeVipPopupActivity.this, null, true);
    }

    @Override
    public void didPaymentRequest_GetStripeTrialUpgradeVIP(String redirectUrl, DialogData dialogData) {
        progress_layout.setVisibility(View.GONE);
        View.OnClickListener clickListener = v -> {
            // With no dialog data or an empty redirect, the listener does nothing and the popup
            // stays open.
            if (dialogData != null && dialogData.redirectUrl != null && !dialogData.redirectUrl.isEmpty()) {
                if (TokenHelper.Selected_TokenInfo != null) {
                    // Puts the selected access token in place of the placeholder, so
                    // "upgrade?t={accessToken}" becomes "upgrade?t=" followed by the token, and
                    // opens it with ACTION_VIEW.
                    String openURL = dialogData.redirectUrl.replace("{accessToken}", TokenHelper.Selected_TokenInfo.mAccessToken);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(openURL));
                    startActivity(i);
                } else {
                    // Without selected token info, the popup closes instead of opening a page.
                    finishAct();
                }
            }
        };
        // With text to show, the listener runs when Confirm is pressed; otherwise it runs at once
        // with a null view.
        if (redirectUrl != null && !redirectUrl.isEmpty()) {
            SingolAlertView alertView = new SingolAlertView(this);
            alertView.setTitle(R.string.message);
            alertView.addMessage(redirectUrl);
            alertView.addButton(R.string.Confirm, clickListener);
            alertView.show(this);
        } else {
            clickListener.onClick(null);
        }
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest paymentRequest, int statusCode, String message, ETConnection.ConnectionErrorType errorType, int forceErrorCode, DialogData redirect) {
        progress_layout.setVisibility(View.GONE);
        View.OnClickListener clickListener = v -> {
            if (redirect != null && redirect.redirectUrl != null && !redirect.redirectUrl.isEmpty()) {
                if (TokenHelper.Selected_TokenInfo != null) {
                    // Replaces the placeholder with the selected access token before opening the
                    // error's redirect page.
                    String openURL = redirect.redirectUrl.replace("{accessToken}", TokenHelper.Selected_TokenInfo.mAccessToken);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(openURL));
                    startActivity(i);
                }
            }
        };
        // A non-empty error message is shown first and its Confirm button runs the redirect
        // listener; with no message the listener runs immediately.
        if (message != null && !message.isEmpty()) {
            SingolAlertView alertView = new SingolAlertView(this);
            alertView.setTitle(R.string.message);
            alertView.addMessage(message);
            alertView.addButton(R.string.Confirm, clickListener);
            alertView.show(this);
        } else {
            clickListener.onClick(null);
        }
    }
}
