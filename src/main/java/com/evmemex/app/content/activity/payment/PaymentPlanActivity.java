/*
 * Builds the VIP plan screen and drives a purchase from plan tap to result alert. onCreate wires
 * the plan list, feature pager and restore button, registers the screen as the billing helper's
 * delegate and asks PaymentRequest for the plans; the spinner stays up until one of the two
 * PaymentRequest callbacks hides it. A plan tap goes through onPlanSelected either straight to
 * doPurchase or through PaymentMethodActivity and back via onActivityResult. doPurchase and the
 * restore paths hand the work to ETIabHelperV2, whose results come back through the
 * didETIabHelperResult callbacks and all end in showIabResult. State shared across these steps is
 * mDataset (indexed by adapter position), the popup fields saved from the plan listing, and
 * mProductID, which is set when a purchase starts and read when it succeeds.
 */
package com.evmemex.app.content.activity.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Constants;
import com.evmemex.app.content.activity.Coupon.CouponPopupActivity;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.payment.PaymentFeature.PaymentFeatureFragment;
import com.evmemex.app.content.activity.payment.PaymentMethod.PaymentMethodActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.google.ETIabHelperV2;
import com.evmemex.app.framework.google.PurchaseVerifyResult;
import com.evmemex.app.request.Coupon;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Payment;
import com.evmemex.app.request.PaymentFeature;
import com.evmemex.app.request.PaymentRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The VIP plan screen. It lists the plans and features sent by /api/Payment/PlanListing, lets the
 * member pick a plan (and a payment method when the server asks for the method popup) and buys it
 * through Google Play with ETIabHelperV2. The server verifies the purchase and makes the member
 * VIP; on success the loader's cache is cleared and the screen closes.
 * Extras (all optional): comeFrom, username, userPhoto, customMessage, isUploadPhoto,
 * customDefaultPlan (a server plan index, like defaultPlanNum).
 */
public class PaymentPlanActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate, ETIabHelperV2.ETIabHelperDelegate {
    /**
     * Request code that ties the PaymentMethodActivity result to this screen in onActivityResult;
     * any other code is ignored there.
     */
    private static final int RequestCode_PaymentMethod = 1001;

    private View progress_layout;
    private RecyclerView recyclerView;
    private ViewPager featurePager;
    private ImageView ivBanner;
    private Button btnRestore;

    private PaymentRequest mPaymentRequest;
    private PaymentPlanAdapter mPaymentPlanAdapter;
    /**
     * Filled in place by the plan-list callback; adapter positions from row clicks and the
     * position returned by the method popup both index this list.
     */
    private ArrayList<Payment> mDataset = new ArrayList<>();
    /**
     * Backs the feature pager; it stays empty, so the pager has no pages, until the plan listing
     * arrives.
     */
    private ArrayList<PaymentFeature> mFeatures = new ArrayList<>();

    private ETIabHelperV2 etIabHelperV2;

    /**
     * Set from the plan listing and forwarded unchanged to PaymentMethodActivity when the method
     * popup is used.
     */
    private String mAvailablePaymentMethod = "";
    private String mPopupTitle;
    private String mPopupMessage;
    private String mImageUrl;
    /**
     * When true, a plan tap opens the payment-method popup instead of buying at once; false until
     * the plan listing says otherwise.
     */
    private boolean mShowSelectMethodPopup = false;
    /**
     * Product id of the purchase in progress, for the purchase log on success.
     */
    private String mProductID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_plan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        progress_layout = findViewById(R.id.progress_layout);
        recyclerView = findViewById(R.id.payment_plan_recycler_view);
        featurePager = findViewById(R.id.featurePager);
        ivBanner = findViewById(R.id.ivBanner);
        btnRestore = findViewById(R.id.btnRestore);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mPaymentPlanAdapter = new PaymentPlanAdapter(this, mDataset);
        mPaymentPlanAdapter.setDelegateListener(new PaymentPlanAdapter.Delegate() {
            @Override
            public void onItemClick(View view, PaymentPlanAdapter.viewHolder holder, int position) {
                onPlanSelected(position);
            }
        });
        recyclerView.setAdapter(mPaymentPlanAdapter);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible feature page is resumed;
        // pages are built lazily from mFeatures, so the count follows that list after each
        // notifyDataSetChanged.
        featurePager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return PaymentFeatureFragment.newInstance(mFeatures.get(position));
            }

            @Override
            public int getCount() {
                return mFeatures.size();
            }
        });

        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the helper is not ready does nothing, with no message; when ready,
                // the spinner stays up until showIabResult hides it.
                if (etIabHelperV2.isReady(PaymentPlanActivity.this)) {
                    progress_layout.setVisibility(View.VISIBLE);
                    etIabHelperV2.doRestore();
                }
            }
        });

        // The helper and its delegate are set before the plan request starts, so purchase
        // callbacks have a target from the first tap onward.
        initIAB();

        // The screen's reason and the member shown in the features are sent so the server can
        // word the plan listing for them.
        String comeFrom = getIntent().getStringExtra("comeFrom");
        // An explicit comeFrom wins; the upload-photo flag only supplies "uploadPhoto" when
        // comeFrom is missing or empty.
        if (TextUtils.isEmpty(comeFrom) && getIntent().getBooleanExtra("isUploadPhoto", false)) {
            comeFrom = "uploadPhoto";
        }
        String message = getIntent().getStringExtra("customMessage");
        // customMessage wins over username; if both are missing the request is sent with null.
        if (TextUtils.isEmpty(message)) {
            message = getIntent().getStringExtra("username");
        }

        mPaymentRequest = new PaymentRequest(this);
        mPaymentRequest.mGetListDelegate = this;
        // Either PaymentRequest callback hides this spinner, so it never outlives the request.
        progress_layout.setVisibility(View.VISIBLE);
        mPaymentRequest.getPlantList(comeFrom, getIntent().getStringExtra("userPhoto"), message);
    }

    private void initIAB() {
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;
        // Registering the helper as a lifecycle observer lets it follow this activity's lifecycle
        // events without extra calls from here.
        this.getLifecycle().addObserver(etIabHelperV2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, PaymentPlanActivity.class.getSimpleName());
        // A popup opened on top may have taken the helper's delegate.
        etIabHelperV2 = ETIabHelperV2.getInstance(this);
        etIabHelperV2.mDelegate = this;
    }

    private void onPlanSelected(int position) {
        // Guards against a stale click position after the list was replaced; out-of-range taps are
        // dropped.
        if (position < 0 || position >= mDataset.size())
            return;

        Payment plan = mDataset.get(position);
        if (mShowSelectMethodPopup) {
            Intent intent = new Intent(this, PaymentMethodActivity.class);
            intent.putExtra("title", mPopupTitle);
            intent.putExtra("tipsContent", mPopupMessage);
            intent.putExtra("tipsIconUrl", mImageUrl);
            intent.putExtra("paymentMethod", mAvailablePaymentMethod);
            // Null plan fields are sent as "" so the popup always gets a string extra.
            intent.putExtra("paymentMethodDiscount", plan.mDiscountRate != null ? plan.mDiscountRate : "");
            intent.putExtra("googlePlayExtraPeriod", plan.mGooglePlayExtraPeriod != null ? plan.mGooglePlayExtraPeriod : "");
            // The position travels to the popup and back in its result, because this screen keeps
            // no other record of which plan was tapped.
            intent.putExtra("position", position);
            startActivityForResult(intent, RequestCode_PaymentMethod);
            AnimationHelper.intentDialogAnimation(this);
        } else {
            doPurchase(plan);
        }
    }

    private void doPurchase(Payment plan) {
        // A plan without a product id cannot be bought and is skipped silently; this also covers a
        // free-trial banner whose coupon has no trial product id.
        if (TextUtils.isEmpty(plan.mProductID))
            return;

        if (etIabHelperV2.isReady(this)) {
            progress_layout.setVisibility(View.VISIBLE);
            // Stored before the purchase starts, because the success branch of showIabResult logs
            // it after the helper reports back.
            mProductID = plan.mProductID;
            etIabHelperV2.doPurchase(plan.mProductID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled popup, a non-OK result or a missing Intent ends here with nothing bought.
        if (requestCode == RequestCode_PaymentMethod && resultCode == RESULT_OK && data != null) {
            String method = data.getStringExtra("method");
            int position = data.getIntExtra("position", -1);
            // Only the Google Play method leads to a purchase on this screen; other methods
            // returned by the popup are ignored. The position is checked again, so the -1 default
            // for a missing extra is dropped.
            if (Constants.PaymentMethod_GooglePlay.equalsIgnoreCase(method) && position >= 0 && position < mDataset.size()) {
                doPurchase(mDataset.get(position));
            }
        }
    }

    //region PaymentRequest Delegate
    @Override
    public void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> data, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, int groupNum, ArrayList<PaymentFeature> basicFunction, String popupTitle, String popupMessage, String imageUrl, boolean showSelectMethodPopup, String exclusiveFunctionIcon, boolean showExclusiveFunctionTag, Coupon coupon, DialogData dialogData) {
        progress_layout.setVisibility(View.GONE);

        // Saved for onPlanSelected, which reads them only when the method popup is enabled.
        mAvailablePaymentMethod = availablePaymentMethod;
        mPopupTitle = popupTitle;
        mPopupMessage = popupMessage;
        mImageUrl = imageUrl;
        mShowSelectMethodPopup = showSelectMethodPopup;

        // The caller's default plan (a server index, while the list is in reverse order) replaces
        // the server's default.
        if (getIntent().hasExtra("customDefaultPlan")) {
            // With 4 plans and customDefaultPlan 0, index = 4 - 1 - 0 = 3, the last row;
            // customDefaultPlan 3 gives row 0. An index outside the list leaves the server's
            // defaults as they are.
            int index = data.size() - 1 - getIntent().getIntExtra("customDefaultPlan", 0);
            if (index >= 0 && index < data.size()) {
                // Every flag is cleared first, so exactly one plan is marked default afterwards.
                for (Payment payment : data) {
                    payment.isDefaultPlan = false;
                }
                data.get(index).isDefaultPlan = true;
            }
        }

        mDataset.clear();
        mDataset.addAll(data);
        // Currency is set before the refresh so every rebound row shows it.
        mPaymentPlanAdapter.currency = currency;
        mPaymentPlanAdapter.notifyDataSetChanged();

        mFeatures.clear();
        mFeatures.addAll(basicFunction);
        featurePager.getAdapter().notifyDataSetChanged();
        // The pager is hidden when the listing has no features rather than showing an empty area.
        featurePager.setVisibility(mFeatures.isEmpty() ? View.GONE : View.VISIBLE);

        // The restore button appears only when the server reports a purchase that can be restored.
        btnRestore.setVisibility(hasResumePurchase ? View.VISIBLE : View.GONE);

        // The banner needs all three: the show flag, a banner type other than NoShow, and a
        // non-empty image URL; otherwise it is hidden.
        if (coupon.showCouponBanner && coupon.bannerType != Coupon.BannerType_NoShow && !TextUtils.isEmpty(coupon.bannerURL)) {
            ivBanner.setVisibility(View.VISIBLE);
            Picasso.get().load(AppGlobal.getPhotoUrl(coupon.bannerURL)).into(ivBanner);
            ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A free-trial banner buys the trial product directly, skipping the method
                    // popup; every other banner type opens the coupon popup.
                    if (coupon.bannerType == Coupon.BannerType_FreeTrial) {
                        // A bare Payment is enough here because doPurchase reads only mProductID.
                        Payment trialPlan = new Payment();
                        trialPlan.mProductID = coupon.freeTrialPlanProductID;
                        doPurchase(trialPlan);
                    } else {
                        CouponPopupActivity.Show(PaymentPlanActivity.this, coupon);
                    }
                }
            });
        } else {
            ivBanner.setVisibility(View.GONE);
        }

        // Independent of the banner: the coupon popup can open on its own as soon as the plans
        // load.
        if (coupon.showCoupon) {
            CouponPopupActivity.Show(this, coupon);
        }
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode, DialogData dialogData) {
        progress_layout.setVisibility(View.GONE);

        // When a forced re-login handles the error, no alert is shown.
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode))
            return;

        // The text shown in the alert is whatever showErrorMeesageWithType returns, not the raw
        // server message.
        message = AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode);
        // Without plans there is nothing to show, so confirming the error closes the screen.
        AppGlobal.showAlertConfirmOnly(this, message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    //endregion

    //region ETIabHelper Delegate
    @Override
    public void didETIabHelperResult(int status, PurchaseVerifyResult verifyResult) {
        // The PurchaseVerifyResult variant passes the server's showServerErrMsg flag through, so a
        // verify failure may show the server's own text.
        showIabResult(status, verifyResult.message, verifyResult.redirect, verifyResult.showServerErrMsg, verifyResult.showRestorePurchase);
    }

    @Override
    public void didETIabHelperResult(int status, String message, String redirectUrl, String serverErrMsg, boolean showRestorePurchase) {
        // This variant always passes false for showServerErrMsg, so a verify failure here shows
        // the fixed text with its error number, and serverErrMsg is not used.
        showIabResult(status, message, redirectUrl, false, showRestorePurchase);
    }

    @Override
    public void didETIabHelperTokenError(boolean showDialog) {
        // A token error sends the member through GeneralHelper's forced re-login.
        GeneralHelper.isForceReLogin(PaymentPlanActivity.this, null, true);
    }

    /**
     * Shows one alert per purchase or restore outcome, on the main thread. Success (0 purchase,
     * 5 restore) clears the loader's cache so screens reload the new VIP state, and closes.
     */
    private void showIabResult(int status, String message, String redirectUrl, boolean showServerErrMsg, boolean showRestorePurchase) {
        // Posting to the main looper runs the view and alert work on the UI thread, whatever
        // thread the callback arrived on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progress_layout.setVisibility(View.GONE);
                // Only the two success statuses set isSuccess; only a verify failure can set
                // canRestore.
                boolean isSuccess = false;
                boolean canRestore = false;
                String showMsg;
                switch (status) {
                    case ETIabHelperV2.Status_PurchaseSuccess:
                        AppPixel.LogGooglePlayPurchase(PaymentPlanActivity.this);
                        AppPixel.LogProductByPeriod_GooglePay(PaymentPlanActivity.this, mProductID != null ? mProductID : "");
                        // A server message replaces the default text; the reference-number line is
                        // added only to the default text.
                        showMsg = !TextUtils.isEmpty(message) ? message : getString(R.string.status_PurchaseSuccess) + refNum(redirectUrl);
                        isSuccess = true;
                        break;
                    case ETIabHelperV2.Status_RestoreSuccess:
                        showMsg = getString(R.string.status_RestoreSuccess) + refNum(redirectUrl);
                        isSuccess = true;
                        break;
                    case ETIabHelperV2.Status_HelperIsNull:
                        showMsg = getString(R.string.status_HelperIsNull) + "\n(Error: 1001)";
                        break;
                    case ETIabHelperV2.Status_PurchaseFailure:
                        showMsg = getString(R.string.status_PurchaseFailure, getString(R.string.app_name)) + "\n(Error: 1006)";
                        break;
                    // Both inventory failures share one text and differ only in the error number
                    // appended.
                    case ETIabHelperV2.Status_PurchaseLoadInventoryFailure:
                    case ETIabHelperV2.Status_RestoreLoadInventoryFailure:
                        showMsg = getString(R.string.status_LoadInventoryFailure) + "\n(Error: " + (status == 3 ? 1007 : 1008) + ")";
                        break;
                    case ETIabHelperV2.Status_PurchaseIsPurchased:
                        showMsg = getString(R.string.status_PurchaseIsPurchased);
                        break;
                    case ETIabHelperV2.Status_RestoreNoPurchasedItem:
                        showMsg = getString(R.string.status_RestoreNoPurchasedItem);
                        break;
                    case ETIabHelperV2.Status_RestorePurchaseUsed:
                        showMsg = getString(R.string.status_RestorePurchaseUsed);
                        break;
                    case ETIabHelperV2.Status_HelperPurchasing:
                        showMsg = getString(R.string.status_HelperPurchasing) + "\n(Error: 1002)";
                        break;
                    case ETIabHelperV2.Status_HelperRestoring:
                        showMsg = getString(R.string.status_HelperRestoring) + "\n(Error: 1003)";
                        break;
                    case ETIabHelperV2.Status_HelperVerifing:
                        showMsg = getString(R.string.status_HelperVerifing) + "\n(Error: 1004)";
                        break;
                    case ETIabHelperV2.Status_HelperCheckouting:
                        showMsg = getString(R.string.status_HelperCheckouting) + "\n(Error: 1011)";
                        break;
                    case ETIabHelperV2.Status_HelperCheckoutFailure:
                        showMsg = getString(R.string.status_HelperCheckoutFailure, getString(R.string.app_name)) + "\n(Error: 1012)";
                        break;
                    case ETIabHelperV2.Status_GoogleNeedLogin:
                        showMsg = getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1009)";
                        break;
                    case ETIabHelperV2.Status_BILLING_NOT_SUPPORT:
                        showMsg = getString(R.string.status_GoogleNeedLogin) + "\n(Error: 1015)";
                        break;
                    case ETIabHelperV2.Status_NoNetworks:
                        showMsg = getString(R.string.NoNetwork_Error) + "\n(Error: 1013)";
                        break;
                    case ETIabHelperV2.Status_VerifyFailure:
                        // The server's message is shown only when it is non-empty and the server
                        // allowed it; otherwise the fixed text with its error number is used.
                        showMsg = (!TextUtils.isEmpty(message) && showServerErrMsg) ? message : getString(R.string.status_VerifyFailure) + "\n(Error: 1014)";
                        canRestore = showRestorePurchase;
                        break;
                    case ETIabHelperV2.Status_BILLING_RESULT_NULL:
                        showMsg = getString(R.string.status_GoogleReturnNullData, getString(R.string.app_name)) + "\n(Error: 1010)";
                        break;
                    case ETIabHelperV2.Status_VERIFY_PURCHASE_NULL:
                        showMsg = getString(R.string.status_PurchaseIsNull) + "\n(Error: 1017)";
                        break;
                    case ETIabHelperV2.Status_SKU_QUERY_SKU_USER_CANCELED:
                    case ETIabHelperV2.Status_BILLING_USER_CANCELED:
                        showMsg = getString(R.string.status_UserCancelled) + "\n(Error: 1005)";
                        break;
                    case ETIabHelperV2.Status_SKU_QUERY_SKU_NOT_FOUND:
                        showMsg = getString(R.string.status_SkuNotFound) + "\n(Error: 1016)";
                        break;
                    default:
                        // Any status not listed shows the helper's message if there is one,
                        // otherwise the generic failure text with the raw status as its error
                        // number.
                        showMsg = !TextUtils.isEmpty(message) ? message
                                : getString(R.string.status_PurchaseFailure, getString(R.string.app_name)) + "\n(Error: " + status + ")";
                        break;
                }

                // Copied into a final local so the click listener below can read it.
                final boolean finalIsSuccess = isSuccess;
                SingolAlertView alertView = new SingolAlertView(PaymentPlanActivity.this);
                alertView.setTitle(R.string.purchase_information);
                alertView.addMessage(showMsg);
                alertView.addButton(R.string.Confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // On failure Confirm does nothing more here, and the member stays on the
                        // plan screen.
                        if (finalIsSuccess) {
                            // The cache is cleared before finishing so screens that load next
                            // fetch the new VIP state; RESULT_OK tells the opener the purchase or
                            // restore succeeded.
                            DataLoader.SharedLoader(PaymentPlanActivity.this).clearAllData();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                });
                // A verify failure the server allows to restore offers the restore at once.
                if (canRestore) {
                    // Retry runs a restore with the spinner shown; its outcome comes back through
                    // the same callbacks and opens a new alert.
                    alertView.addButton(R.string.Retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            progress_layout.setVisibility(View.VISIBLE);
                            etIabHelperV2.doRestore();
                        }
                    });
                }
                // Not cancelable, so the alert closes only through a button and a success always
                // goes through the Confirm path above.
                alertView.setCancelable(false);
                alertView.show(PaymentPlanActivity.this);
            }
        });
    }

    /**
     * The purchase reference number carried in the redirect URL ("...InternalRefNum=A12"), as an
     * extra line; "" when there is none.
     */
    private String refNum(String redirectUrl) {
        // The match ignores case, so "InternalRefNum=" and "internalrefnum=" are both found; a
        // null URL or one without the key adds nothing.
        if (redirectUrl != null && redirectUrl.toLowerCase().contains("internalrefnum=")) {
            int start = redirectUrl.toLowerCase().indexOf("internalrefnum=") + "internalrefnum=".length();
            // Everything after the key up to the end of the URL is appended, after a blank line
            // and the localized label.
            return "\n\n" + getString(R.string.internal_ref_num) + redirectUrl.substring(start);
        }
        return "";
    }
    //endregion
}
