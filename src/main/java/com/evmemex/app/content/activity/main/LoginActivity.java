/*
 * Validates an email and password locally, then hands them to the shared AccountHelper. Its
 * delegate callbacks hide the progress overlay and close the screen on success. Up and Back both
 * go through backToLanding, which starts the landing page and finishes this one.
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
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.Pixel.AppPixel;

/**
 * Email login. AccountHelper sends the login and the after-login request, alerts its own errors
 * and opens the next screen. The landing page closes itself when it opens this screen, so Up and
 * Back open it again (the same rule as TermsActivity).
 */
public class LoginActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    /**
     * Read only in attemptLogin; the server never sees the raw fields before the checks pass.
     */
    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.login_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared helper reports to whichever screen set itself last.
        AccountHelper.SharedHelper(this).setDelegate(this, this);
        AppPixel.setScreenName(this, "LoginActivity");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToLanding();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back takes the same path as the Up arrow, so the landing page is started again instead
        // of just dropping this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLanding();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backToLanding() {
        startActivity(new Intent(this, LandingActivity.class));
        finish();
    }

    private void attemptLogin() {
        // The email is trimmed but the password is not, so spaces in a password count as
        // characters.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Old errors are cleared first, so at most one field shows an error after each attempt.
        etEmail.setError(null);
        etPassword.setError(null);

        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            etEmail.requestFocus();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.base_string_invalid_email));
            etEmail.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_field_required));
            etPassword.requestFocus();
            return;
        }

        // The overlay blocks a second tap while the request runs; either delegate callback hides
        // it.
        showProgress(true);
        AccountHelper.SharedHelper(this).doLoginWithUsername(email, password);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //region AccountHelper Delegate
    @Override
    public void didLoginSuccess(AccountHelper pSelf) {
        // AccountHelper opens the next screen right after this call.
        showProgress(false);
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper pSelf) {
        showProgress(false);
    }
    //endregion
}
