/*
 * Lets the member replace the login e-mail or ask for the confirmation mail again, both through
 * one AccountRequest whose delegate is this activity. A button click validates input and shows the
 * progress overlay. The matching callback hides the overlay, passes any returned token to
 * saveToken and shows the server message. Only the change-email path finishes with RESULT_OK;
 * errors go through the shared force-relogin check and alert.
 */
package com.evmemex.app.content.activity.memberprofile.edit;

import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;

/**
 * Changes the login e-mail. The server answers with a new token for the new address; it is
 * saved with the member, and RESULT_OK tells the caller to re-read AppGlobal.mMember().mEmail.
 * The confirmation mail can be sent again from here.
 */
public class ChangeEmailActivity extends AppCompatActivity implements AccountRequest.Delegate {

    private AccountRequest mAccountRequest;
    private EditText etEmail;
    /**
     * Holds the address from the last accepted Save click. The change callback reads this field
     * rather than the text box, so edits made while the request runs do not change what gets
     * stored.
     */
    private String mNewEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.change_email_title);

        mAccountRequest = new AccountRequest(this);
        // Callbacks arrive through mDelegate, so it is set here, before either request can start.
        mAccountRequest.mDelegate = this;

        String email = AppGlobal.mMember().mEmail;
        ((TextView) findViewById(R.id.tvCurrentEmail)).setText(email == null ? "" : email);
        etEmail = findViewById(R.id.etEmail);

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            mNewEmail = etEmail.getText().toString().trim();
            // Input is trimmed before both checks. An empty field and a malformed address are each
            // reported on the field, and no request is sent.
            if (mNewEmail.isEmpty()) {
                etEmail.setError(getString(R.string.error_field_required));
            } else if (!Patterns.EMAIL_ADDRESS.matcher(mNewEmail).matches()) {
                etEmail.setError(getString(R.string.base_string_invalid_email));
            } else {
                showProgress(true);
                mAccountRequest.doChangeEmail(mNewEmail);
            }
        });
        findViewById(R.id.btnResend).setOnClickListener(v -> {
            showProgress(true);
            // Resend needs no input and does not touch mNewEmail.
            mAccountRequest.doResendEmailConfirmation();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ChangeEmailActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Updates the in-memory member, then the selected token, then both stored copies, so the saved
     * profile already holds the new token. An empty email leaves the address as it is, which is
     * how the resend path refreshes only the token.
     */
    private void saveToken(String email, TokenInfo tokenInfo) {
        // The new address and token are kept only when a token came back.
        if (tokenInfo != null && tokenInfo.mAccessToken != null && !tokenInfo.mAccessToken.isEmpty()) {
            if (!email.isEmpty()) AppGlobal.mMember().mEmail = email;
            AppGlobal.mMember().mTokenInfo = tokenInfo;
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());
            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());
        }
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String msg, TokenInfo tokenInfo) {
        showProgress(false);
        saveToken(mNewEmail, tokenInfo);
        if (msg != null && !msg.isEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // RESULT_OK is set whether or not saveToken stored anything, so the caller re-reads the
        // member either way.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String msg, TokenInfo tokenInfo) {
        showProgress(false);
        // An empty email keeps the current address; the screen stays open after a resend.
        saveToken("", tokenInfo);
        if (msg != null && !msg.isEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String msg, ETConnection.ConnectionErrorType errorType, int errorCode) {
        showProgress(false);
        // When isForceReLogin returns true, no alert is shown here. Otherwise the error text is
        // built from the message, error type and code and shown in a single-button alert.
        if (GeneralHelper.isForceReLogin(this, errorType, errorCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, msg, errorType, this, request, connectionType, errorCode), null);
    }

    /**
     * The remaining Delegate callbacks belong to requests this screen never starts, so they are
     * left empty.
     */
    @Override
    public void didAccountRequest_SignUpFinished(String msg) {
    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member memberData, String msg, boolean showDailyPromote, int showPopUpType) {
    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String msg) {
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String msg) {
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String msg, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String msg) {
    }
}
