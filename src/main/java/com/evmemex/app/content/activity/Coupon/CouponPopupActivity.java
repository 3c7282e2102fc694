/*
 * Shows a coupon amount in a popup and, on submit, asks PaymentRequest for a coupon using an empty
 * email string. Show starts the popup with the amount in the content extra, and onCreate binds
 * views before running initVar, the listeners and initView. A successful reply is repackaged as
 * extras and handed to CouponActivity while this popup closes. An error shows an alert whose
 * confirm action closes the popup, unless a forced re-login applies.
 */
package com.evmemex.app.content.activity.Coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.CountryCode;
import com.evmemex.app.request.Coupon;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PaymentRequest;

import java.util.ArrayList;

public class CouponPopupActivity
        extends AppCompatActivity
        implements  PaymentRequest.GetListDelegate {
    private ViewGroup progress_layout;
    private ViewGroup close_layout;
    private TextView tvAmount;
    private Button btnSubmit;

    private PaymentRequest paymentRequest;
    public static void Show(Activity mActivity, Coupon mCoupon) {
        // A null coupon returns without starting anything, so the caller gets neither a popup nor
        // an error.
        if(mCoupon == null){
            return;
        }
         final Intent in = new Intent(mActivity, CouponPopupActivity.class);
        // The amount travels under the content key, which initView reads back.
        in.putExtra("content",mCoupon.couponAmount);
        mActivity.startActivity(in);
        //anim
        AnimationHelper.intentDialogAnimation(mActivity);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_popup);
        // Views are bound first so that the listeners and initView find them non-null.
        findViewById();
        initVar();
        setListener();
        initView();
    }
    public void initVar() {
        paymentRequest = new PaymentRequest(this);
        paymentRequest.mGetListDelegate = this;
    }
    public void findViewById() {
        close_layout = findViewById(R.id.layout_close);
        tvAmount = findViewById(R.id.tvAmount);
        progress_layout = findViewById(R.id.progress_layout);
        btnSubmit = findViewById(R.id.btnSubmit);
    }
    private void setListener() {
        final CouponPopupActivity activity = this;
        close_layout.setOnClickListener((view) ->{
            activity.finishAct();
        });
        btnSubmit.setOnClickListener((view) ->{
            // Progress stays visible until one of the delegate callbacks hides it.
            activity.progress_layout.setVisibility(View.VISIBLE);
            // The request is made with an empty email; the reply's send method then decides how
            // CouponActivity will collect an address or phone.
            activity.paymentRequest.getCoupon("");
        });
    }
    private void initView(){
        Intent in = getIntent();
        String amount = in.getStringExtra("content");
        tvAmount.setText(amount);
    }
    private void finishAct() {
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }


    @Override
    public void didPaymentRequest_GetCouponFinished(ArrayList<CountryCode> countryCodeArr, String sendCouponMethod, String header, String content, String cannotReceive, String message, String receiveBy,String receiveByIcon) {
        progress_layout.setVisibility(View.GONE);

        // No couponType extra is added, so CouponActivity defaults it to empty and treats the
        // submission as a regular coupon rather than a free trial.
        Intent intent = new Intent(this, CouponActivity.class);
        intent.putParcelableArrayListExtra("countryCodeArr",countryCodeArr);
        intent.putExtra("cannotReceive",cannotReceive);
        intent.putExtra("sendCouponMethod",sendCouponMethod);
        intent.putExtra("title",header);
        intent.putExtra("content",content);
        intent.putExtra("receiveBy",receiveBy);
        intent.putExtra("receiveByIcon",receiveByIcon);

        // finish only marks this popup to close, so the startActivity call right after still
        // launches CouponActivity.
        finishAct();
        startActivity(intent);
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest mPaymentRequest, int mPaymentRequestCode,
                                        String mErrorMessage, ETConnection.ConnectionErrorType errorType, int subErrorCode, DialogData dialogData) {
        progress_layout.setVisibility(View.GONE);
        // Unless a forced re-login applies, every request code takes the default case, where the
        // text returned by showErrorMeesageWithType replaces the message and confirming the alert
        // closes the popup.
        if (!GeneralHelper.isForceReLogin(this, errorType, subErrorCode)) {
            switch (mPaymentRequestCode) {
                default:
                    mErrorMessage = AppGlobal.showErrorMeesageWithType(this, mErrorMessage, errorType, this, mPaymentRequest, mPaymentRequestCode, subErrorCode);
                    AppGlobal.showAlertConfirmOnly(this,mErrorMessage,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finishAct();
                                }
                            });
                    break;
            }
        }
    }
}
