/*
 * Collects email, password, name, gender and birthday, checks them field by field, then passes
 * them to AccountHelper.doSignUp. The birthday is kept as a "yyyy-MM-dd" string in mBirthday; the
 * date picker both writes it and reads it back to set its start date. Navigation and the delegate
 * handling work as on the login screen: Up and Back restart the landing page, and a successful
 * callback finishes this screen.
 */
package com.evmemex.app.content.activity.main;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.Pixel.AppPixel;

import java.util.Calendar;

/**
 * Email sign-up. AccountHelper.doSignUp sends the form; on success it logs in with the same email
 * and password and opens the profile screen in sign-up mode. Up and Back open the landing page
 * again, which closed itself when it opened this screen.
 */
public class SignupActivity extends AppCompatActivity implements AccountHelper.AccountHelperDelegate {

    private EditText etEmail;
    private EditText etPassword;
    private EditText etName;
    /**
     * Holds the female and male buttons; an unanswered gender is marked on the rbFemale view,
     * since a RadioGroup cannot show an error of its own.
     */
    private RadioGroup rgGender;
    private TextView tvBirthday;
    /** "yyyy-MM-dd", the format the profile screen sends for birthdays; empty until picked. */
    private String mBirthday = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.signup_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        etName = findViewById(R.id.etName);
        rgGender = findViewById(R.id.rgGender);
        tvBirthday = findViewById(R.id.tvBirthday);

        // Any selection clears the "required" error that attemptSignup put on rbFemale.
        rgGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                ((TextView) findViewById(R.id.rbFemale)).setError(null);
            }
        });
        tvBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayPicker();
            }
        });
        findViewById(R.id.btnSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignup();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountHelper.SharedHelper(this).setDelegate(this, this);
        AppPixel.setScreenName(this, "SignupActivity");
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

    private void showBirthdayPicker() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens 20 years back from today when no date has been picked yet.
        int year = calendar.get(Calendar.YEAR) - 20;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // A picked date is parsed back, and the month is turned from 1-based text into Calendar's
        // 0-based month. For example, "1999-03-07" gives 1999, 2, 7.
        if (!mBirthday.isEmpty()) {
            String[] parts = mBirthday.split("-");
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]) - 1;
            day = Integer.parseInt(parts[2]);
        }

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePickerDialog reports 0-based months. March 7 arrives as month 2, becomes 3
                // and is stored as "1999-03-07", with a zero added before one-digit values.
                month++;
                mBirthday = String.valueOf(year) + "-" + (month < 10 ? "0" : "") + month + "-" + (day < 10 ? "0" : "") + day;
                tvBirthday.setText(mBirthday);
                tvBirthday.setError(null);
            }
        }, year, month, day);
        // Dates after today cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * Text fields are checked in the order email, password, name, then gender and birthday; the
     * first missing or invalid value stops the attempt.
     */
    private void attemptSignup() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        String name = etName.getText().toString().trim();
        etEmail.setError(null);
        etPassword.setError(null);
        etName.setError(null);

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
        if (TextUtils.isEmpty(name)) {
            etName.setError(getString(R.string.error_field_required));
            etName.requestFocus();
            return;
        }
        // -1 is RadioGroup's value for no checked button. Any checked id other than rbFemale is
        // sent as "male".
        int checkedId = rgGender.getCheckedRadioButtonId();
        if (checkedId == -1) {
            ((TextView) findViewById(R.id.rbFemale)).setError(getString(R.string.error_field_required));
            return;
        }
        if (mBirthday.isEmpty()) {
            tvBirthday.setError(getString(R.string.error_field_required));
            return;
        }
        // The server and the rest of the app use "male" / "female".
        String gender = (checkedId == R.id.rbFemale) ? "female" : "male";

        showProgress(true);
        // mBirthday is non-empty here and already in "yyyy-MM-dd" form.
        AccountHelper.SharedHelper(this).doSignUp(email, password, name, gender, mBirthday);
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    //region AccountHelper Delegate
    @Override
    public void didLoginSuccess(AccountHelper pSelf) {
        // AccountHelper opens the profile screen right after this call.
        showProgress(false);
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper pSelf) {
        showProgress(false);
    }
    //endregion
}
