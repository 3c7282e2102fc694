package com.evmemex.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.Pixel.AppPixel;

/**
 * Logged-out home. E-mail login / sign-up, forgot password, terms and about open their own
 * screens and this page closes (those screens open it again on Back, as TermsActivity does).
 * Facebook, LINE, Apple and SMS logins run through AccountHelper with this page as the delegate;
 * on success AccountHelper opens the next screen and this page closes.
 */
public class LandingActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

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
        AccountHelper.SharedHelper(this).setDelegate(this, this);
        AppPixel.setScreenName(this, "LandingActivity");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobal.closeApp(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openAndClose(Intent intent) {
        startActivity(intent);
        finish();
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void startSmsLogin() {
        // TODO SMS
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountHelper accountHelper = AccountHelper.SharedHelper(this);
        // onActivityResult runs before onResume, so the helper must report to this page already.
        accountHelper.setDelegate(this, this);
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

    private void onSmsActivityResult(int resultCode, Intent data) {
        // TODO SMS
        showProgress(false);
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
}
