/*
 * Checks the e-mail address the user typed and sends it through AccountRequest.doForgotPassword,
 * showing a progress overlay until the delegate answers. The request object is made once in
 * onCreate, with this activity as its delegate. On success an alert appears whose confirm button
 * calls close. An error either ends in a forced re-login through GeneralHelper.isForceReLogin or
 * shows an alert with the mapped error text. Up, Back and the success alert all leave through
 * close.
 */
package com.evmemex.app.content.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;

/**
 * Sends the account e-mail to /api/Account/ForgotPassword and shows the server's answer. Opened
 * from the login screen (plain finish on Back) or from the landing page with comFrom "landing"
 * (the landing page is opened again on Back, as in TermsActivity).
 */
public class ForgotPasswordActivity extends AppCompatActivity implements AccountRequest.Delegate {

    /**
     * One request object serves every send from this screen; its delegate is set once in onCreate.
     */
    private AccountRequest mAccountRequest;
    private EditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.forgot_password_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mAccountRequest = new AccountRequest(this);
        // The delegate must be set before the first send, or the answer would not come back to
        // this screen.
        mAccountRequest.mDelegate = this;

        etEmail = findViewById(R.id.etEmail);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ForgotPasswordActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            // Back is routed to close instead of super, so the landing page rule also applies to
            // Back.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void close() {
        // Comparing against the literal tolerates a missing comFrom extra, which then just
        // finishes.
        if ("landing".equals(getIntent().getStringExtra("comFrom")))
            startActivity(new Intent(this, LandingActivity.class));
        finish();
    }

    private void attemptSend() {
        // Trimming lets an address typed with stray spaces pass the pattern check, and the server
        // receives the trimmed value.
        String email = etEmail.getText().toString().trim();
        // A previous error is cleared before rechecking, so an error does not stay on screen after
        // the text has been fixed.
        etEmail.setError(null);
        // An empty field stops here with a required-field error and focus; no request is sent.
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            etEmail.requestFocus();
            return;
        }
        // Text that fails Android's e-mail pattern gets its own error message and sends nothing.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.base_string_invalid_email));
            etEmail.requestFocus();
            return;
        }

        // The overlay is shown before the call; both the success and error callbacks hide it, so
        // each send ends with the overlay gone.
        showProgress(true);
        mAccountRequest.doForgotPassword(email);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //region AccountRequest Delegate
    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message) {
        showProgress(false);
        // An empty server message falls back to the local "check your e-mail" text.
        String text = TextUtils.isEmpty(message) ? getString(R.string.forgot_password_sent) : message;
        AppGlobal.showAlertConfirmOnly(this, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes only after the user confirms the alert, through the same
                // landing page rule as Back.
                close();
            }
        });
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        showProgress(false);
        // When a forced re-login is handled, no alert is shown here.
        if (GeneralHelper.isForceReLogin(this, errorType, connectionResponseCode)) {
            return;
        }
        // The alert has no click handler, so the screen stays open for another try.
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(
                this, message, errorType, this, request, requestType, connectionResponseCode), null);
    }

    /**
     * This screen only sends forgot-password requests, so this and the other callbacks below are
     * left empty.
     */
    @Override
    public void didAccountRequest_SignUpFinished(String message) {
    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member memberInfo, String message, boolean showDailyPromote, int showPopUpType) {
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String message) {
    }
    //endregion
}
