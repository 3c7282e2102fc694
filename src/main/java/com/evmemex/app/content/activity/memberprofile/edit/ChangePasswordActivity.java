/*
 * Sends an old and a new password to the server through an AccountRequest whose delegate is this
 * activity. Save checks the three fields locally, shows the progress overlay and starts the
 * request. The success callback toasts and finishes with RESULT_OK. The error callback hides the
 * overlay, defers to the force-relogin check and otherwise shows an alert, leaving the form open
 * for another try.
 */
package com.evmemex.app.content.activity.memberprofile.edit;

import android.os.Bundle;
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
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;

/**
 * Changes the login password: old password, new password typed twice. RESULT_OK on success.
 */
public class ChangePasswordActivity extends AppCompatActivity implements AccountRequest.Delegate {

    private AccountRequest mAccountRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.change_password_title);

        mAccountRequest = new AccountRequest(this);
        // Results come back through mDelegate, which is set right after construction and before
        // any request can start.
        mAccountRequest.mDelegate = this;

        final EditText etOld = findViewById(R.id.etOldPassword);
        final EditText etNew = findViewById(R.id.etNewPassword);
        final EditText etConfirm = findViewById(R.id.etConfirmPassword);
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Passwords are read without trimming, so leading or trailing spaces are sent as
            // typed.
            String oldPassword = etOld.getText().toString();
            String newPassword = etNew.getText().toString();
            // Checks run in order and stop at the first failure, so only one field shows an error
            // per click: an empty old password, then an empty new one, then a confirmation that
            // differs.
            if (oldPassword.isEmpty()) {
                etOld.setError(getString(R.string.error_field_required));
            } else if (newPassword.isEmpty()) {
                etNew.setError(getString(R.string.error_field_required));
            } else if (!newPassword.equals(etConfirm.getText().toString())) {
                etConfirm.setError(getString(R.string.change_password_not_match));
            } else {
                findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
                mAccountRequest.doChangePassword(oldPassword, newPassword);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "ChangePasswordActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String msg) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        // An empty or null server message falls back to the generic save_success text.
        Toast.makeText(this, msg != null && !msg.isEmpty() ? msg : getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String msg, ETConnection.ConnectionErrorType errorType, int errorCode) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        // A forced re-login skips the alert. In either case the overlay is already hidden, so the
        // form can be submitted again.
        if (GeneralHelper.isForceReLogin(this, errorType, errorCode)) return;
        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, msg, errorType, this, request, connectionType, errorCode), null);
    }

    /**
     * The other Delegate callbacks are for requests this screen never starts and stay empty.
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
    public void didAccountRequest_ChangeEmailFinished(String msg, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String msg, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String msg, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String msg) {
    }
}
