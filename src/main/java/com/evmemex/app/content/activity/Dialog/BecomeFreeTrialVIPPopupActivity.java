/*
 * Shows a free-trial VIP offer popup built from intent extras, then either forwards the user to a
 * coupon screen or runs an in-app purchase through the shared ETIabHelperV2 instance. onCreate
 * reads the extras, registers this activity as the helper's delegate and wires the close and
 * submit buttons. The helper reports back through the didETIabHelperResult overloads, which all
 * funnel into the six-argument version. That version maps the status code to an alert whose
 * buttons finish the popup, retry, restore, open settings or compose a support email. The
 * mHelperPurchase and mHelperRestore flags record which helper operation a Retry button should
 * repeat.
 */
package com.evmemex.app.content.activity.Dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.Coupon.CouponActivity;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.google.ETIabHelperV2;
import com.evmemex.app.framework.google.PurchaseVerifyResult;
import com.evmemex.app.framework.permission.FloatWindowManager;
import com.evmemex.app.request.CountryCode;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.GeneralHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Implements the helper's delegate interface so purchase and restore outcomes arrive in the
 * didETIabHelperResult overloads and didETIabHelperTokenError below.
 */
public class BecomeFreeTrialVIPPopupActivity extends DialogBaseActivity implements ETIabHelperV2.ETIabHelperDelegate {
    private ImageView ivClose, ivImage;
    private RelativeLayout btnSubmit;
    private TextView tvPriceAfter, tvBecomeFreeTrialVipHint;
    private LinearLayout progress_layout;
    private ETIabHelperV2 etIabHelperV2;
    private String productID;
    /**
     * The submit button sets purchase mode, and the second alert button switches to restore mode
     * for codes 2, 15 and 23. The retry branch for codes 1, 3, 6 and 14 reads these flags and
     * starts nothing when both are false.
     */
    private boolean mHelperPurchase = false;
    private boolean mHelperRestore = false;
    private String icon, paymentMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_become_free_trial_vippopup);

        // Called before any view lookup, so the helper already has this activity as its delegate
        // before the user can press submit.
        initIAB();

        progress_layout = findViewById(R.id.progress_layout);
        ivClose = findViewById(R.id.ivClose);
        ivImage = findViewById(R.id.ivImage);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvPriceAfter = findViewById(R.id.tvPriceAfter);

        tvBecomeFreeTrialVipHint = findViewById(R.id.tvBecomeFreeTrialVipHint);

        // Kept for doPurchase, for the retry branch and for the per-product log call in the
        // success case.
        productID = this.getIntent().getStringExtra("ProductID");

        Intent intent = getIntent();
        icon = intent.getStringExtra("icon");
        header = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        sendCouponMethod = intent.getStringExtra("sendCouponMethod");
        cannotReceive = intent.getStringExtra("cannotReceive");
        countryCodeArr = intent.getParcelableArrayListExtra("countryCodeArr");
        receiveByIcon = intent.getStringExtra("receiveByIcon");
        receiveBy = intent.getStringExtra("receiveBy");
        paymentMethod = intent.getStringExtra("paymentMethod");
        terms = intent.getStringExtra("terms");
        desc = intent.getStringExtra("desc");

        // Every string extra except icon, paymentMethod and ProductID falls back to an empty
        // string, and the country list falls back to an empty list. This lets showSMSView forward
        // them without null values.
        if (header == null)
            header = "";
        if (content == null)
            content = "";
        if (sendCouponMethod == null)
            sendCouponMethod = "";
        if (cannotReceive == null)
            cannotReceive = "";
        if (countryCodeArr == null)
            countryCodeArr = new ArrayList<>();
        if (receiveByIcon == null)
            receiveByIcon = "";
        if (receiveBy == null)
            receiveBy = "";
        if (terms == null)
            terms = "";
        if (desc == null)
            desc = "";

        tvPriceAfter.setText(desc);

        // When terms is empty the hint view keeps whatever text the layout gives it.
        if (terms.length() > 0)
            tvBecomeFreeTrialVipHint.setText(terms);

        // A missing or empty icon URL skips the Picasso load, leaving ivImage with its layout
        // content.
        if (icon != null && !icon.isEmpty())
            Picasso.get().load(icon).into(ivImage);

        // Because onBackPressed is swallowed, this button and the success alert's button are the
        // only paths in this class that finish the popup.
        ivClose.setOnClickListener(v -> finishAct());

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // A matching payment method hands off to the coupon screen with no purchase call.
               // Any other value shows the progress overlay and starts an in-app purchase of
               // productID.
               if (paymentMethod.equalsIgnoreCase("Stripe")) {
                   showSMSView();
                } else {
                    progress_layout.setVisibility(View.VISIBLE);
                    // Marks purchase mode so that a later Retry on codes 1, 3, 6 or 14 repeats
                    // doPurchase instead of doRestore.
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

        AppPixel.setScreenName(this, "BecomeFreeTrialVIPPopupActivity");

        // Refetches the helper from getInstance on every resume. The delegate assignment and
        // lifecycle observer from initIAB are not repeated here.
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Binds this activity as the helper's delegate so its results reach the didETIabHelperResult
     * overloads.
     */
    private void initIAB() {
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;

        // The helper is registered as a lifecycle observer of this activity only when the
        // application's tracked current activity is a MainContentActivity; otherwise no observer
        // is added here.
        if (MyApplication.getApplication().mCurrentActivity instanceof MainContentActivity) {
            getLifecycle().addObserver(etIabHelperV2);
        }
    }

    private void doPurchase() {
        etIabHelperV2.doPurchase(productID);
    }

    /**
     * Calls finish() first and then applies AnimationHelper's slide-down exit transition for this
     * activity.
     */
    @Override
    void finishAct() {
        finish();

        AnimationHelper.finishExitSlideDown(this);
    }

    @Override
    boolean closeActivityOnResume() {
        return false;
    }

    /**
     * Returning without calling super keeps the back key from closing the popup.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Adapts the result-object callback. It passes a null redirect, the purchase's original JSON,
     * the server-error flag and the restore-useful flag from the result.
     */
    @Override
    public void didETIabHelperResult(int parResult, PurchaseVerifyResult parPurchaseVerifyResult) {
        didETIabHelperResult(parResult, parPurchaseVerifyResult.message, null, parPurchaseVerifyResult.purchase.getOriginalJson(), parPurchaseVerifyResult.showServerErrMsg, parPurchaseVerifyResult.showRestorePurchase);
    }

    /**
     * Callers of this overload never get the restore path, since parIsRestoreUseful is fixed to
     * false.
     */
    @Override
    public void didETIabHelperResult(int parResult, String parMsg, String parRedirect, String parOrgJson, boolean parIsServerErr) {
        didETIabHelperResult(parResult, parMsg, parRedirect, parOrgJson, parIsServerErr, false);
    }

    /**
     * Posts all work to the main looper, so views and alerts are touched on the UI thread whatever
     * thread the helper calls from. The progress overlay stays visible while the alert is up and
     * is hidden by the dismiss listener or by a non-finishing button.
     */
    public void didETIabHelperResult(final int parResult, final String parMsg, final String parRedirect, final String parOrgJson, final boolean parIsServerErr, final boolean parIsRestoreUseful) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                progress_layout.setVisibility(View.VISIBLE);

                String strMsg = "";
                String secondBtnTitle = null;
                String firstBtnTitle = getResources().getString(R.string.Confirm);
                // Only codes 0 and 5 leave this true; every other case, including default, sets it
                // false, so only those two finish the popup from the first button.
                boolean finishOnBtnClick = true;
                // Map the helper's status code to the alert message and buttons
                switch (parResult) {
                    // Code 0 logs the purchase and the product, then shows the caller's message
                    // when one is given, and the purchase-success text otherwise.
                    case 0: {
                        AppPixel.LogGooglePlayPurchase(BecomeFreeTrialVIPPopupActivity.this);
                        AppPixel.LogProductByPeriod_GooglePay(BecomeFreeTrialVIPPopupActivity.this, productID);

                        if (parMsg != null && !parMsg.isEmpty()) {
                            strMsg = parMsg;
                        } else {
                            strMsg = getResources().getString(R.string.status_PurchaseSuccess);
                            if (parRedirect != null && !parRedirect.trim().isEmpty()) {
                                // The offset 15 is the length of "internalrefnum=", so the
                                // reference starts right after the equals sign. For example,
                                // "done?InternalRefNum=AB12" matches case-insensitively, and the
                                // substring of the original string yields "AB12" with its case
                                // kept.
                                if (parRedirect.toLowerCase().indexOf("internalrefnum=") > -1) {
                                    strMsg += "\n\n" + getResources().getString(R.string.internal_ref_num) + parRedirect.substring(parRedirect.toLowerCase().indexOf("internalrefnum=") + 15);
                                }
                            }
                        }
                    }
                    break;

                    // Code 5 always uses the restore-success text, with the same optional
                    // reference-number suffix as the purchase branch.
                    case 5: {
                        strMsg = getResources().getString(R.string.status_RestoreSuccess);
                        if (parRedirect != null && !parRedirect.trim().isEmpty()) {
                            if (parRedirect.toLowerCase().indexOf("internalrefnum=") > -1) {
                                strMsg += "\n\n" + getResources().getString(R.string.internal_ref_num) + parRedirect.substring(parRedirect.toLowerCase().indexOf("internalrefnum=") + 15);
                            }
                        }
                    }
                    break;

                    // Codes 102 and 105 share one message and the same error suffix.
                    case 102:
                    case 105: {
                        strMsg = getResources().getString(R.string.status_UserCancelled) + "\n(Error: 1005)";
                        finishOnBtnClick = false;
                    }
                    break;

                    // Close plus Retry; the Retry branch below repeats the last operation if the
                    // helper reports ready.
                    case 1: {
                        strMsg = getResources().getString(R.string.status_HelperIsNull) + "\n(Error: 1001)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        secondBtnTitle = getResources().getString(R.string.Retry);
                        finishOnBtnClick = false;
                    }
                    break;

                    case 9: {
                        strMsg = getResources().getString(R.string.status_HelperPurchasing) + "\n(Error: 1002)";
                        finishOnBtnClick = false;
                    }
                    break;

                    case 10: {
                        strMsg = getResources().getString(R.string.status_HelperRestoring) + "\n(Error: 1003)";
                        finishOnBtnClick = false;
                    }
                    break;

                    case 11: {
                        strMsg = getResources().getString(R.string.status_HelperVerifing) + "\n(Error: 1004)";
                        finishOnBtnClick = false;
                    }
                    break;

                    case 14: {
                        strMsg = getResources().getString(R.string.status_HelperCheckouting) + "\n(Error: 1011)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        finishOnBtnClick = false;
                    }
                    break;

                    case 4: {
                        strMsg = getResources().getString(R.string.status_PurchaseIsPurchased);
                        finishOnBtnClick = false;
                    }
                    break;

                    case 7: {
                        strMsg = getResources().getString(R.string.status_RestoreNoPurchasedItem);
                        finishOnBtnClick = false;
                    }
                    break;

                    case 8: {
                        strMsg = getResources().getString(R.string.status_RestorePurchaseUsed);
                        finishOnBtnClick = false;
                    }
                    break;

                    case 100: {
                        strMsg = getResources().getString(R.string.status_SkuNotFound) + "\n(Error: 1016)";
                        finishOnBtnClick = false;
                    }
                    break;

                    case 3: {
                        strMsg = getResources().getString(R.string.status_LoadInventoryFailure) + "\n(Error: 1007)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        secondBtnTitle = getResources().getString(R.string.Retry);
                        finishOnBtnClick = false;
                    }
                    break;

                    case 6: {
                        strMsg = getResources().getString(R.string.status_LoadInventoryFailure) + "\n(Error: 1008)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        secondBtnTitle = getResources().getString(R.string.Retry);
                        finishOnBtnClick = false;
                    }
                    break;

                    // The caller's message replaces the generic verify-failure text only when it
                    // is non-empty and marked as a server error. A Retry second button appears
                    // only when restore is useful.
                    case 23: {
                        if (!TextUtils.isEmpty(parMsg) && parIsServerErr) {
                            strMsg = parMsg;
                        } else {
                            strMsg = getResources().getString(R.string.status_VerifyFailure) + "\n(Error: 1014)";
                        }
                        if (parIsRestoreUseful) {
                            firstBtnTitle = getResources().getString(R.string.Confirm);
                            secondBtnTitle = getResources().getString(R.string.Retry);
                            finishOnBtnClick = false;
                        } else {
                            firstBtnTitle = getResources().getString(R.string.Confirm);
                            finishOnBtnClick = false;
                        }
                    }
                    break;

                    case 19: {
                        strMsg = getResources().getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1009)";
                        finishOnBtnClick = false;
                    }
                    break;

                    case 110: {
                        strMsg = getResources().getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1015)";
                        finishOnBtnClick = false;
                    }
                    break;

                    case 104: {
                        strMsg = getResources().getString(R.string.status_GoogleReturnNullData, getString(R.string.app_name)) + "\n(Error: 1010)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        secondBtnTitle = getResources().getString(R.string.goto_setting);
                        finishOnBtnClick = false;
                    }
                    break;

                    case 2:
                        strMsg = getResources().getString(R.string.status_PurchaseFailure, getString(R.string.app_name)) + "\n(Error: 1006)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        secondBtnTitle = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        finishOnBtnClick = false;
                        break;

                    case 15:
                        strMsg = getResources().getString(R.string.status_HelperCheckoutFailure, getString(R.string.app_name)) + "\n(Error: 1012)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        secondBtnTitle = getResources().getString(R.string.status_PurchaseFailure_Contact);
                        finishOnBtnClick = false;
                        break;

                    case 22:
                        strMsg = getResources().getString(R.string.NoNetwork_Error) + "\n(Error: 1013)";
                        firstBtnTitle = getResources().getString(R.string.Close);
                        finishOnBtnClick = false;
                        break;

                    // Code 20 shows only the number itself, so the message reads "20".
                    case 20:
                        strMsg = "" + parResult;
                        finishOnBtnClick = false;
                        break;

                    case 109:
                        strMsg = getResources().getString(R.string.status_PurchaseIsNull) + "\n(Error: 1017)";
                        finishOnBtnClick = false;
                        break;

                    // Unlisted codes show the caller's message unchanged and never finish the
                    // popup.
                    default:
                        strMsg = parMsg;
                        finishOnBtnClick = false;
                        break;
                }

                // Copied to a final local because the anonymous click listener cannot capture the
                // reassigned variable.
                final boolean finalFinishOnBtnClick = finishOnBtnClick;
                final SingolAlertView theAlert = new SingolAlertView(BecomeFreeTrialVIPPopupActivity.this);
                theAlert.setTitle(R.string.purchase_information);
                theAlert.addMessage(strMsg);
                theAlert.addButton(firstBtnTitle, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For codes 0 and 5 the first button clears DataLoader's data, returns
                        // RESULT_OK to the caller and finishes. For all other codes it only hides
                        // the progress overlay.
                        if (finalFinishOnBtnClick) {
                            DataLoader.SharedLoader(BecomeFreeTrialVIPPopupActivity.this).clearAllData();

                            setResult(RESULT_OK);
                            finishAct();
                        } else {
                            progress_layout.setVisibility(View.GONE);
                        }

                        // Code 23 with restore useful opens a second alert after the first button.
                        // Its Confirm button has no listener, and its contact button composes the
                        // support email.
                        if (parResult == 23) {
                            if (parIsRestoreUseful) {
                                SingolAlertView theAlert = new SingolAlertView(BecomeFreeTrialVIPPopupActivity.this);
                                theAlert.setTitle(R.string.purchase_information);
                                theAlert.addMessage(getResources().getString(R.string.status_VerifyFailure_2));
                                theAlert.addButton(getResources().getString(R.string.Confirm), null);
                                theAlert.addButton(getResources().getString(R.string.status_PurchaseFailure_Contact), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The raw purchase JSON is added on its own line only when
                                        // GeneralHelper accepts it as a valid string.
                                        String strSupplementalMsg = "";
                                        if (GeneralHelper.isValidString(parOrgJson)) {
                                            strSupplementalMsg = "\n" + parOrgJson;
                                        }

                                        String strMsg = "";
                                        // The body puts a marker line before and after the
                                        // reference text. With parMsg "X" and JSON "{}" it reads:
                                        // wrong_information marker, then "Reference Message:X",
                                        // then "{}", then the do-not-delete marker.
                                        strMsg += "***" + getResources().getString(R.string.wrong_information) + "***" + "\n";
                                        strMsg += "Reference Message:" + parMsg + strSupplementalMsg + "\n";
                                        strMsg += "***" + getResources().getString(R.string.dun_del_above_information) + "***";

                                        Intent it = new Intent(Intent.ACTION_SENDTO);
                                        // The address comes from the build-type value under
                                        // "support", with AppGlobal.Support_Email_HK passed as the
                                        // default. SENDTO with a mailto URI targets mail apps.
                                        it.setData(Uri.parse("mailto:" + AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
                                        // The subject carries the logged-in user's key so a report
                                        // can be matched to an account.
                                        it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.buy_vip_fail) + " (Reference Key: " + AppGlobal.LoginUserPkey + ")");
                                        it.putExtra(Intent.EXTRA_TEXT, strMsg);
                                        startActivity(it);
                                    }
                                });
                                theAlert.setCancelable(false);
                                theAlert.show(BecomeFreeTrialVIPPopupActivity.this);
                            }
                        }
                    }
                });
                // Any dismissal of the main alert hides the progress overlay, including after a
                // finishing button.
                theAlert.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        progress_layout.setVisibility(View.GONE);
                    }
                });

                // A second button exists for codes 1, 3 and 6, for 23 when restore is useful, and
                // for 104, 2 and 15. Its action depends on the status code that produced the
                // alert.
                if (secondBtnTitle != null) {
                    theAlert.addButton(secondBtnTitle, new View.OnClickListener() {
                        public void onClick(View v) {
                            progress_layout.setVisibility(View.GONE);

                            switch (parResult) {
                                case 1:
                                case 3:
                                case 6:
                                // When the helper is ready, the overlay comes back on and the
                                // operation recorded by the mode flags is reissued. If the helper
                                // is not ready, the button only hides the overlay.
                                case 14: {
                                    if (etIabHelperV2.isReady()) {
                                        if (mHelperPurchase) {
                                            progress_layout.setVisibility(View.VISIBLE);
                                            etIabHelperV2.doPurchase(productID);
                                        } else if (mHelperRestore) {
                                            progress_layout.setVisibility(View.VISIBLE);
                                            etIabHelperV2.doRestore();
                                        }
                                    }
                                }
                                break;

                                case 2:
                                case 15:
                                case 23: {
                                    // Restore is taken only when the caller flagged it as useful,
                                    // and the mode flags switch so a later Retry repeats the
                                    // restore. Otherwise the same support email as the follow-up
                                    // alert is composed, here gated on TextUtils.isEmpty instead.
                                    if (parIsRestoreUseful) {
                                        mHelperPurchase = false;
                                        mHelperRestore = true;
                                        etIabHelperV2.doRestore();
                                    } else {
                                        String strSupplementalMsg = "";
                                        if (!TextUtils.isEmpty(parOrgJson)) {
                                            strSupplementalMsg = "\n" + parOrgJson;
                                        }

                                        String strMsg = "";
                                        strMsg += "***" + getResources().getString(R.string.wrong_information) + "***" + "\n";
                                        strMsg += "Reference Message:" + parMsg + strSupplementalMsg + "\n";
                                        strMsg += "***" + getResources().getString(R.string.dun_del_above_information) + "***";

                                        Intent it = new Intent(Intent.ACTION_SENDTO);
                                        it.setData(Uri.parse("mailto:" + AppBuildInType.SharedBuildType().getStringValue("support", AppGlobal.Support_Email_HK)));
                                        it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.buy_vip_fail) + " (Reference Key: " + AppGlobal.LoginUserPkey + ")");
                                        it.putExtra(Intent.EXTRA_TEXT, strMsg);
                                        startActivity(it);
                                    }
                                    break;
                                }

                                // Code 104 sends the user to the settings screen that
                                // FloatWindowManager opens.
                                case 104:
                                    progress_layout.setVisibility(View.GONE);
                                    FloatWindowManager.getInstance().gotToSetting(BecomeFreeTrialVIPPopupActivity.this);
                                    break;
                            }
                        }
                    });
                }
                theAlert.setCancelable(false);
                theAlert.show(BecomeFreeTrialVIPPopupActivity.this);
            }
        });
    }

    @Override
    public void didETIabHelperTokenError(boolean parIsFromCheckToken) {
        GeneralHelper.isForceReLogin(this, null, true);
    }

    /**
     * Field initializers run before onCreate, which then overwrites each value from the intent
     * extras with the same empty defaults as a fallback.
     */
    private String header = "", content = "", sendCouponMethod = "", cannotReceive = "", receiveByIcon = "", receiveBy = "", terms = "", desc = "";
    private ArrayList<CountryCode> countryCodeArr = new ArrayList<>();

    /**
     * Forwards the stored offer details to CouponActivity with couponType fixed to "freeTrial".
     * This popup is not finished, so it stays beneath the coupon screen.
     */
    public void showSMSView() {
        Intent intent = new Intent(this, CouponActivity.class);
        intent.putParcelableArrayListExtra("countryCodeArr", countryCodeArr);
        intent.putExtra("cannotReceive", cannotReceive);
        intent.putExtra("sendCouponMethod", sendCouponMethod);
        intent.putExtra("title", header);
        intent.putExtra("content", content);
        intent.putExtra("receiveBy", receiveBy);
        intent.putExtra("receiveByIcon", receiveByIcon);
        intent.putExtra("couponType", "freeTrial");
        startActivity(intent);
    }
}
