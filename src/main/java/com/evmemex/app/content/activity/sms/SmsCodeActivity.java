/*
 * Collects the code the user received and hands it to the shared SMSVerifyHelper, choosing the
 * Firebase or the server check by the helper's provider. The screen makes itself the helper's
 * delegate in onCreate and again in onResume. The helper answers through the three delegate
 * callbacks: loading changes toggle the overlay, a successful resend redraws the reminder and
 * countdown, and a successful verification finishes with the result intent. Phone, country code,
 * provider and reminder stay in the helper from the send step; this screen writes only code and
 * isHadCode.
 */
package com.evmemex.app.content.activity.sms;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Constants;
import com.evmemex.app.framework.Pixel.AppPixel;

/**
 * Second SMS step: shows the reminder from the send step, takes the code and verifies it through
 * SMSVerifyHelper (Firebase or server). Resend is offered when the server allows it, after its
 * countdown. On success it returns RESULT_OK with the verified phone (see createResultData).
 */
public class SmsCodeActivity extends AppCompatActivity implements SMSVerifyHelper.Delegate {

    private SMSVerifyHelper mHelper;
    private EditText etCode;
    private Button btnResend;
    private CountDownTimer mResendTimer;
    /** Set by a failed verification; a success right after it means "no account yet" (sign-up). */
    private boolean mVerifyFailed = false;

    /**
     * Result extras: phoneNumber, countryCode, verificationCode, provider and isSingup (true when
     * the server said the number has no account yet).
     */
    public static Intent createResultData(SMSVerifyHelper helper, boolean isSignup) {
        // Reads only helper fields, so the helper must already hold the entered code. Both SMS
        // screens call it, so either finishing path gives the same extras. It also writes
        // helper.function under EXTRA_FUNCTION, and the sign-up flag goes under PREF_KEY_IS_SINGUP
        // rather than an EXTRA_ key, so readers must use that key.
        Intent data = new Intent();
        data.putExtra(Constants.EXTRA_PHONE_NUMBER, helper.phone);
        data.putExtra(Constants.EXTRA_COUNTRY_CODE, helper.countryCode);
        data.putExtra(Constants.EXTRA_VERIFY_CODE, helper.code);
        data.putExtra(Constants.EXTRA_PROVIDER, helper.provider);
        data.putExtra(Constants.EXTRA_FUNCTION, helper.function);
        data.putExtra(Constants.PREF_KEY_IS_SINGUP, isSignup);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_code);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.sms_code_title);
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow goes to onOptionsItemSelected, which finishes without calling setResult, so
        // the caller gets RESULT_CANCELED.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // No initWithIntent here: the helper still holds what the phone screen loaded and sent.
        mHelper = SMSVerifyHelper.SharedHelper();
        mHelper.setDelegate(this);

        etCode = findViewById(R.id.etCode);
        btnResend = findViewById(R.id.btnResend);

        findViewById(R.id.btnVerify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptVerify();
            }
        });
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before each send, as the phone screen does; the outcome comes back
                // through didSMSVerifyHelperNextStep.
                mHelper.isHadCode = false;
                mHelper.sendSMS();
            }
        });

        // The first draw uses the reminder and resend values from the send that opened this
        // screen.
        showSendState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Claims the single delegate slot again in case another screen took it while this one was
        // in the background.
        mHelper.setDelegate(this);
        AppPixel.setScreenName(this, "SmsCodeActivity");
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so onTick and onFinish no longer write to the button of a destroyed
        // screen.
        if (mResendTimer != null) {
            mResendTimer.cancel();
        }
        mHelper.removeDelegate(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the reminder of the last send and restarts the resend countdown.
     */
    private void showSendState() {
        TextView tvReminder = findViewById(R.id.tvReminder);
        // A null reminder shows as empty text, and each literal backslash-n pair in the text
        // becomes a real line break.
        tvReminder.setText(mHelper.reminder == null ? "" : mHelper.reminder.replace("\\n", "\n"));

        // Any running countdown is dropped first, so a resend never leaves two timers writing the
        // button label.
        if (mResendTimer != null) {
            mResendTimer.cancel();
            mResendTimer = null;
        }
        // If the server does not allow resending, the button is hidden and no timer starts.
        if (!mHelper.canResendSMSCode) {
            btnResend.setVisibility(View.GONE);
            return;
        }
        btnResend.setVisibility(View.VISIBLE);
        // Zero or negative seconds mean the resend is available at once, with no countdown.
        if (mHelper.resendSMSCodeSec <= 0) {
            btnResend.setEnabled(true);
            btnResend.setText(R.string.action_resend);
            return;
        }
        btnResend.setEnabled(false);
        btnResend.setText(getString(R.string.sms_code_resend_countdown, mHelper.resendSMSCodeSec));
        // For example, 60 seconds gives a 60000 ms timer that ticks every 1000 ms; the 1000L makes
        // the multiplication a long. onTick rounds up, so 59400 ms left still shows 60, and the
        // label never shows 0 before onFinish enables the button.
        mResendTimer = new CountDownTimer(mHelper.resendSMSCodeSec * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnResend.setText(getString(R.string.sms_code_resend_countdown, (int) Math.ceil(millisUntilFinished / 1000.0)));
            }

            @Override
            public void onFinish() {
                btnResend.setEnabled(true);
                btnResend.setText(R.string.action_resend);
            }
        }.start();
    }

    private void attemptVerify() {
        // Only an empty code is rejected here; length and format are left to the verification.
        String code = etCode.getText().toString().trim();
        etCode.setError(null);
        if (TextUtils.isEmpty(code)) {
            etCode.setError(getString(R.string.sms_error_code_invalid));
            etCode.requestFocus();
            return;
        }

        // The code is stored on the helper first, because both verify calls and createResultData
        // read it from there.
        mHelper.code = code;
        // Cleared for each attempt, so a failure from an earlier try cannot mark this attempt's
        // success as sign-up.
        mVerifyFailed = false;
        // The helper hides the loading view when the verification answers.
        showProgress(true);
        // The constant is compared first, so a null provider takes the server path instead of
        // throwing.
        if (Constants.SMS_PROVIDER_FIREBASE.equals(mHelper.provider)) {
            mHelper.verifyPhoneNumberWithCode();
        } else {
            mHelper.verifyCodeWithServer("");
        }
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //region SMSVerifyHelper Delegate
    @Override
    public void didSMSVerifyHelperShowLoading(boolean isLoading) {
        showProgress(isLoading);
    }

    @Override
    public void didSMSVerifyHelperNextStep(boolean isSuccess) {
        // A resend from this screen succeeded: new reminder and countdown.
        if (isSuccess) {
            showSendState();
        }
    }

    @Override
    public void didSMSVerifyHelperVerified(boolean isSuccess) {
        if (isSuccess) {
            // mVerifyFailed becomes isSignup: it is true only if a failed callback came during
            // this attempt before this success.
            setResult(RESULT_OK, createResultData(mHelper, mVerifyFailed));
            finish();
        } else {
            // No message is shown here; the screen stays open for another try.
            mVerifyFailed = true;
        }
    }
    //endregion
}
