/*
 * Collects an email address or phone number so a coupon or free trial can be sent, submits it
 * through PaymentRequest, and shows the result. Setup reads intent extras into fields, turning
 * nulls into empty strings or an empty list. It then binds views, attaches listeners and fills the
 * views from those fields. Submitting validates the input that matches the send method, shows the
 * progress layout and picks one of three requests. The success callbacks store the returned texts
 * and list and rebuild the screen, while the error callback hides progress and shows a message
 * unless a forced re-login applies.
 */
package com.evmemex.app.content.activity.Coupon;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AnimationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.CountryCode;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PaymentRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CouponActivity
        extends AppCompatActivity
        implements PaymentRequest.GetListDelegate {

    private LinearLayout progress_layout;

    private static final String sendCouponMethod_SMS = "SMS";
    private static final String sendCouponMethod_Email = "email";
    public static final String sendCouponType_FreeTrial = "freeTrial";


    private TextView tvContent,tvCannotReceive,tvReceiveBy,tvCountryCode;
    private EditText etEmail,etPhone;
    private Button btnSubmit;
    private LinearLayout phoneContainer;
    private ImageView ivReceiveBy;

    private RelativeLayout layout_close;

    private PaymentRequest paymentRequest;

    private ArrayList<CountryCode> countryCodeArr;

    /**
     * Only couponType gets the empty-string initializer; the others start null until initVar or
     * validation assigns them.
     */
    private String header,content,sendCouponMethod,cannotReceive,email,phone,receiveBy,receiveByIcon,couponType = "";
    private CountryCode selectedCountryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        initVar();
        findViewById();
        setListener();
        initView();
        // Must follow initView, which blanks both inputs; placed earlier, the email box would end
        // up empty.
        etEmail.setText(AppGlobal.mMember().mEmail);
    }
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this,"CouponActivity");
    }
    private void initVar(){
        Intent intent = getIntent();
        header = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        sendCouponMethod = intent.getStringExtra("sendCouponMethod");
        cannotReceive = intent.getStringExtra("cannotReceive");
        countryCodeArr = intent.getParcelableArrayListExtra("countryCodeArr");
        receiveByIcon = intent.getStringExtra("receiveByIcon");
        receiveBy = intent.getStringExtra("receiveBy");
        couponType = intent.getStringExtra("couponType");

        // Defaulting the extras lets initView, validation and submitToServer call equals and size
        // without null checks; for example, a missing sendCouponMethod becomes empty and so
        // selects the email path.
        if(header == null){
            header = "";
        }
        if(content == null){
            content = "";
        }
        if(sendCouponMethod == null){
            sendCouponMethod = "";
        }
        if(cannotReceive == null){
            cannotReceive = "";
        }
        if(countryCodeArr == null){
            countryCodeArr = new ArrayList<>();
        }
        if(receiveByIcon == null){
            receiveByIcon = "";
        }
        if(receiveBy == null){
            receiveBy = "";
        }
        if(couponType == null){
            couponType = "";
        }

        // Registering this activity as the delegate sends the request's results to the callbacks
        // below.
        paymentRequest = new PaymentRequest(this);
        paymentRequest.mGetListDelegate = this;
    }
    private void finishAct(){
        finish();
        AnimationHelper.finishExitSlideDown(this);
    }
    private void findViewById(){


        progress_layout = (LinearLayout) findViewById(R.id.progress_layout);
        tvContent = findViewById(R.id.tvContent);
        tvCannotReceive = findViewById(R.id.tvCannotReceive);
        tvReceiveBy = findViewById(R.id.tvReceiveBy);
        ivReceiveBy = findViewById(R.id.ivReceiveBy);
        btnSubmit = findViewById(R.id.btnSubmit);


        layout_close = findViewById(R.id.layout_close);
        etEmail = findViewById(R.id.etEmail);
        phoneContainer = findViewById(R.id.phoneContainer);
        tvCountryCode = findViewById(R.id.tvCountryCode);
        etPhone = findViewById(R.id.etPhone);
    }
    private void setListener(){
        final CouponActivity activity = this;
        // Each tap builds a fresh adapter over the current countryCodeArr, so a list replaced by a
        // server reply shows up in the next dialog.
        tvCountryCode.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.CustomDialog);
            CountryCodeAdapter arrayAdapter = new CountryCodeAdapter(activity, countryCodeArr);
            builder.setTitle(getResources().getString(R.string.self_profile_country_code_title));
            builder.setAdapter(arrayAdapter, (dialogInterface, position) -> {
                selectCountryCode(position);
            });
            builder.show();
        });
        btnSubmit.setOnClickListener(v -> {
            if(validation()){
                submitToServer();
            }
        });
        layout_close.setOnClickListener(v -> finishAct());
    }
    private void initView(){

        tvContent.setText(content);
        tvCannotReceive.setText(cannotReceive);
        tvReceiveBy.setText(receiveBy);
        // Clearing first keeps a previous icon from lingering when the new URL is empty and
        // Picasso is not called.
        ivReceiveBy.setImageBitmap(null);
        if(receiveByIcon != null && !receiveByIcon.isEmpty()){
            Picasso.get().load(receiveByIcon).into(ivReceiveBy);
        }

        // Only the exact value SMS selects the phone input; any other value, including the empty
        // default, shows the email box.
        if(sendCouponMethod.equals(sendCouponMethod_SMS)){
            etEmail.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.VISIBLE);

        }else{
            etEmail.setVisibility(View.VISIBLE);
            phoneContainer.setVisibility(View.GONE);
        }
        // couponType is assigned only in initVar, so this label choice keeps whatever the
        // launching intent set, even after a server reply.
        if(couponType.equalsIgnoreCase(CouponActivity.sendCouponType_FreeTrial)){
            btnSubmit.setText(getResources().getString(R.string.btn_coupon_send_v2));
        }

        // Both inputs are blanked on every call, including each rebuild after a successful
        // request.
        etEmail.setText("");
        etPhone.setText("");

        // Preselects the first country; with an empty list nothing is chosen, and
        // selectedCountryCode keeps its previous value, which is null on the first run.
        selectCountryCode(0);
    }
    private void selectCountryCode(int position){
        // Guards against an index past the list; for example, position 0 with an empty list fails
        // 0 < 0 and leaves the label unchanged.
        if(position < countryCodeArr.size()){
            selectedCountryCode = countryCodeArr.get(position);
            // The label is the country name, a space, then a plus and the description; a name with
            // description 852 gives "name +852".
            tvCountryCode.setText(selectedCountryCode.getCountry() + " +" + selectedCountryCode.getDescription());
        }
    }

    private boolean validation(){
        // The trimmed values are stored in the email and phone fields, which submitToServer reads
        // afterwards, so validation must run first.
        email = etEmail.getText().toString().trim();
        phone = etPhone.getText().toString().trim();
        // Only the input shown for the current method is checked; the other may be blank.
        if(sendCouponMethod.equals(sendCouponMethod_SMS)){
            if(TextUtils.isEmpty(phone)){
                AppGlobal.showAlertConfirmOnly(this, getResources().getString(R.string.message),
                        getResources().getString(R.string.coupon_phone_missing),null);
                return false;
            }
        }else{
            if(TextUtils.isEmpty(email)){
                AppGlobal.showAlertConfirmOnly(this, getResources().getString(R.string.message),
                        getResources().getString(R.string.coupon_email_missing),null);
                return false;
            }
        }

        return true;
    }

    private void submitToServer(){
        progress_layout.setVisibility(View.VISIBLE);
        // A free-trial coupon type always goes by SMS with phone and country code, whatever
        // sendCouponMethod holds; otherwise the method picks SMS or email.
        if(couponType.equalsIgnoreCase(CouponActivity.sendCouponType_FreeTrial)){

            paymentRequest.getTrialBySMS(phone,selectedCountryCode);
        }else{

            if(sendCouponMethod.equals(sendCouponMethod_SMS)){
                paymentRequest.getCouponBySMS(phone,selectedCountryCode);
            }else{
                paymentRequest.getCoupon(email);
            }
        }
    }

    /**
     * Overwrites the screen state with the server's values and re-runs initView, which also resets
     * both inputs and reselects the first country of the new list.
     */
    @Override
    public void didPaymentRequest_GetCouponFinished(ArrayList<CountryCode> countryCodeArr, String sendCouponMethod, String header, String content, String cannotReceive, String message, String receiveBy,String receiveByIcon) {
        progress_layout.setVisibility(View.GONE);
        this.countryCodeArr = countryCodeArr;
        this.cannotReceive = cannotReceive;
        this.sendCouponMethod = sendCouponMethod;
        this.header = header;
        this.content = content;
        this.receiveBy = receiveBy;
        this.receiveByIcon = receiveByIcon;

        initView();
        // The alert appears only for a non-empty message.
        if(!TextUtils.isEmpty(message))
            AppGlobal.showAlertConfirmOnly(this,message, null);
    }

    /**
     * Handles the free-trial reply the same way as the coupon reply above.
     */
    @Override
    public void didPaymentRequest_GetFreeTrialFinished(ArrayList<CountryCode> countryCodeArr, String sendCouponMethod, String header, String content, String cannotReceive, String message, String receiveBy,String receiveByIcon) {
        progress_layout.setVisibility(View.GONE);
        this.countryCodeArr = countryCodeArr;
        this.cannotReceive = cannotReceive;
        this.sendCouponMethod = sendCouponMethod;
        this.header = header;
        this.content = content;
        this.receiveBy = receiveBy;
        this.receiveByIcon = receiveByIcon;

        initView();
        if(!TextUtils.isEmpty(message))
            AppGlobal.showAlertConfirmOnly(this,message, null);
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest mPaymentRequest, int mPaymentRequestCode,
                                        String mErrorMessage, ETConnection.ConnectionErrorType errorType, int subErrorCode, DialogData dialogData) {
        progress_layout.setVisibility(View.GONE);
        // When a forced re-login applies, nothing more is shown. Otherwise every request code
        // falls to the default case, where the text returned by showErrorMeesageWithType replaces
        // the server message and is shown in an alert whose confirm action does nothing.
        if (!GeneralHelper.isForceReLogin(this, errorType, subErrorCode)) {
            switch (mPaymentRequestCode) {
                default:
                    mErrorMessage = AppGlobal.showErrorMeesageWithType(this, mErrorMessage, errorType, this, mPaymentRequest, mPaymentRequestCode, subErrorCode);
                    AppGlobal.showAlertConfirmOnly(this,mErrorMessage, view -> {

                    });
                    break;
            }
        }
    }
}
