/*
 * Builds the logged-out entry page and routes each button either to another screen or to a login
 * through the shared AccountHelper. Plain links use openAndClose, so this page finishes as the
 * next screen starts. Social logins show the progress overlay first and rely on the delegate
 * callbacks to hide it. The SMS path takes several hops: getSmsInfo, then
 * didPhoneVerificationRequest_GetSmsInfoFinished reads the stored settings, then doLoginWithSMS.
 * Its result comes back under SMS_REQUEST_CODE to onSmsActivityResult. AccountHelper is a shared
 * object, so this page registers itself as its delegate in both onResume and onActivityResult.
 */
package com.evmemex.app.content.activity.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Constants;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PhoneCountryCode;
import com.evmemex.app.request.PhoneVerificationRequest;

import java.util.ArrayList;

/**
 * Logged-out home. E-mail login / sign-up, forgot password, terms and about open their own
 * screens and this page closes (those screens open it again on Back, as TermsActivity does).
 * Facebook, LINE, Apple and SMS logins run through AccountHelper with this page as the delegate;
 * on success AccountHelper opens the next screen and this page closes. The SMS button first
 * fetches the SMS settings (country codes, description, provider) with PhoneVerificationRequest.
 */
public class LandingActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate, PhoneVerificationRequest.Delegate {

    /**
     * Created once in onCreate; the only call made on it here is getSmsInfo, whose answer arrives
     * in the delegate methods below.
     */
    private PhoneVerificationRequest mPhoneVerificationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        mPhoneVerificationRequest = new PhoneVerificationRequest(this);
        // Set before any button can be tapped, so the SMS info answer or error always reaches this
        // page.
        mPhoneVerificationRequest.mDelegate = this;

        ((TextView) findViewById(R.id.tvWelcome)).setText(getString(R.string.landing_welcome, getString(R.string.app_name)));

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndClose(new Intent(LandingActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.btnSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndClose(new Intent(LandingActivity.this, SignupActivity.class));
            }
        });
        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndClose(new Intent(LandingActivity.this, ForgotPasswordActivity.class).putExtra("comFrom", "landing"));
            }
        });
        findViewById(R.id.tvTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndClose(new Intent(LandingActivity.this, TermsActivity.class).putExtra("comFrom", "landing"));
            }
        });
        findViewById(R.id.tvAboutUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndClose(new Intent(LandingActivity.this, AboutUsActivity.class).putExtra("comFrom", "landing"));
            }
        });

        // Each social login shows the overlay before the asynchronous call; didLoginSuccess or
        // didLoginFailure hides it again.
        findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                AccountHelper.SharedHelper(LandingActivity.this).doLoginWithFacebook();
            }
        });
        findViewById(R.id.btnLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                AccountHelper.SharedHelper(LandingActivity.this).doLoginWithLine();
            }
        });
        // Apple login needs the sign-in URL from GetAppURL; without it the button is hidden.
        View btnApple = findViewById(R.id.btnApple);
        // Checked once at creation, so a URL stored later only shows the button when the page is
        // created again.
        btnApple.setVisibility(TextUtils.isEmpty(AppGlobal.getSignInWithAppleUrl(this)) ? View.GONE : View.VISIBLE);
        btnApple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);
                AccountHelper.SharedHelper(LandingActivity.this).doLoginWithApple();
            }
        });
        findViewById(R.id.btnSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSmsLogin();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering again on every resume makes callbacks come here after another screen that
        // uses the same helper has taken them.
        AccountHelper.SharedHelper(this).setDelegate(this, this);
        AppPixel.setScreenName(this, "LandingActivity");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and AppGlobal.closeApp is called, so the default finish never runs;
        // returning true stops any further Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobal.closeApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The target screen starts before this page finishes, so there is no moment without a screen
     * on top.
     */
    private void openAndClose(Intent intent) {
        startActivity(intent);
        finish();
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void startSmsLogin() {
        // The overlay stays up until the SMS info answer or the error callback hides it.
        showProgress(true);
        mPhoneVerificationRequest.getSmsInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountHelper accountHelper = AccountHelper.SharedHelper(this);
        // onActivityResult runs before onResume, so the helper must report to this page already.
        accountHelper.setDelegate(this, this);
        // LINE, Apple and SMS results are matched by their request codes; every other request code
        // is passed to the Facebook handler.
        switch (requestCode) {
            case AccountHelper.LINE_REQUEST_CODE:
                accountHelper.onLineActivityResult(requestCode, resultCode, data);
                break;
            case AccountHelper.APPLE_REQUEST_CODE:
                accountHelper.onAppleActivityResult(requestCode, resultCode, data);
                break;
            case AccountHelper.SMS_REQUEST_CODE:
                onSmsActivityResult(resultCode, data);
                break;
            default:
                accountHelper.onFacebookActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The verification of an SMS login selects the member's token (PhoneVerificationRequest), so
     * the login goes on with the after-login request. A phone with no account yet goes to sign-up.
     */
    private void onSmsActivityResult(int resultCode, Intent data) {
        // A cancelled verification changes nothing; the overlay was already hidden when the SMS
        // info arrived.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A selected token means the phone already belongs to an account, so only the after-login
        // request is left, with the overlay shown until its callback.
        if (TokenHelper.Selected_TokenInfo != null) {
            showProgress(true);
            AccountHelper.SharedHelper(this).doAfterLogin();
        } else if (data != null && data.getBooleanExtra(Constants.PREF_KEY_IS_SINGUP, false)) {
            openAndClose(new Intent(this, SignupActivity.class));
        }
    }

    //region AccountHelper Delegate
    @Override
    public void didLoginSuccess(AccountHelper pSelf) {
        // AccountHelper opens the main or profile screen right after this call.
        showProgress(false);
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper pSelf) {
        showProgress(false);
    }
    //endregion

    //region PhoneVerificationRequest Delegate
    @Override
    public void didPhoneVerificationRequest_GetSmsInfoFinished(boolean success, int errorCode, String message) {
        showProgress(false);
        if (!success) {
            // An empty server message falls back to the generic connection-failure text.
            AppGlobal.showAlertConfirmOnly(this, TextUtils.isEmpty(message) ? getString(R.string.Connection_Fail_Message) : message, null);
            return;
        }
        // The SMS settings come from the "singol" preferences. If keys are missing, the defaults
        // are an empty country list ("[]"), an empty user country, an empty description and the
        // server provider constant.
        SharedPreferences preferences = getSharedPreferences("singol", Context.MODE_PRIVATE);
        ArrayList<PhoneCountryCode> countryCodes = PhoneCountryCode.convertFromJsonString(preferences.getString(Constants.PREF_KEY_COUNTRY_CODE_LIST, "[]"));
        String userCountry = preferences.getString(Constants.PREF_KEY_USER_COUNTRY, "");
        String desc = preferences.getString(Constants.PREF_KEY_SMS_DESC, "");
        String provider = preferences.getString(Constants.PREF_KEY_PROVIDER, Constants.SMS_PROVIDER_SERVER);
        AccountHelper.SharedHelper(this).doLoginWithSMS(countryCodes, userCountry, desc, provider);
    }

    /**
     * This page never asks for a code check, so this callback has nothing to do.
     */
    @Override
    public void didPhoneVerificationRequest_VerifyCodeFinished(boolean success, int errorCode, String message, String smsCode) {
    }

    @Override
    public void didPhoneVerificationRequest_Error(PhoneVerificationRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {
        showProgress(false);
        // GeneralHelper decides whether the error forces a new login; when it does, the alert is
        // skipped.
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode)) {
            return;
        }
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, message, errorType, this, request, requestType, responseCode), null);
    }
    //endregion
}
