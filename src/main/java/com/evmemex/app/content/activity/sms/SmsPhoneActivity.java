/*
 * Collects the country code and phone number, stores them in the shared SMSVerifyHelper and asks
 * it to send the SMS. The helper is first filled from this screen's launch intent, which supplies
 * the description text, the country list and any preset phone, country code or user country. When
 * the helper reports a successful send, the code screen is started for a result. Its RESULT_OK
 * intent is passed through unchanged. A verification reported straight to this screen finishes it
 * with result data built the same way.
 */
package com.evmemex.app.content.activity.sms;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.request.PhoneCountryCode;

import java.util.ArrayList;

/**
 * First SMS step: pick the country code, type the phone number and send. SMSVerifyHelper (set up
 * from this screen's launch extras) sends the SMS; on its next step the code screen opens, and its
 * RESULT_OK (with the verified phone) is handed on to whoever started this screen.
 */
public class SmsPhoneActivity extends AppCompatActivity implements SMSVerifyHelper.Delegate {

    /**
     * Matched only in onActivityResult, to tell the code screen's result apart.
     */
    private static final int REQUEST_SMS_CODE = 1;

    private SMSVerifyHelper mHelper;
    private Spinner spCountryCode;
    private EditText etPhone;
    /** Set by a failed verification; a success right after it means "no account yet" (sign-up). */
    private boolean mVerifyFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_phone);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.my_toolbar_title)).setText(R.string.sms_phone_title);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        mHelper = SMSVerifyHelper.SharedHelper();
        // Must run before desc, spinnerOptions, countryCode, userCountry and phone are read below.
        mHelper.initWithIntent(getIntent());
        mHelper.setDelegate(this);
        // A null list becomes an empty one so the adapter and the preselect loop work. An empty
        // spinner has no selection, so attemptSend then returns without any message.
        if (mHelper.spinnerOptions == null) {
            mHelper.spinnerOptions = new ArrayList<>();
        }

        ((TextView) findViewById(R.id.tvDesc)).setText(mHelper.desc);

        spCountryCode = findViewById(R.id.spCountryCode);
        spCountryCode.setAdapter(new CountryCodeSpinnerAdapter(this, R.layout.item_country_code_spinner, mHelper.spinnerOptions));
        // Preselect the code passed in, else the user's country.
        for (int i = 0; i < mHelper.spinnerOptions.size(); i++) {
            PhoneCountryCode option = mHelper.spinnerOptions.get(i);
            // The preset code is matched against the option's description, the same field
            // attemptSend writes back. The user country is tried only when no code was given, and
            // matches the option's id or country, ignoring case. The first match wins; with no
            // match the spinner stays at position 0.
            boolean isCode = !TextUtils.isEmpty(mHelper.countryCode) && mHelper.countryCode.equals(option.getDescription());
            boolean isCountry = TextUtils.isEmpty(mHelper.countryCode) && !TextUtils.isEmpty(mHelper.userCountry)
                    && (mHelper.userCountry.equalsIgnoreCase(option.getId()) || mHelper.userCountry.equalsIgnoreCase(option.getCountry()));
            if (isCode || isCountry) {
                spCountryCode.setSelection(i);
                break;
            }
        }

        etPhone = findViewById(R.id.etPhone);
        // A phone preset by the launch intent fills the field so the user can send again without
        // retyping it.
        if (!TextUtils.isEmpty(mHelper.phone)) {
            etPhone.setText(mHelper.phone);
        }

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
        // The code screen takes the helper's single delegate while it is open.
        mHelper.setDelegate(this);
        AppPixel.setScreenName(this, "SmsPhoneActivity");
    }

    @Override
    protected void onDestroy() {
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

    private void attemptSend() {
        String phone = etPhone.getText().toString().trim();
        etPhone.setError(null);
        if (TextUtils.isEmpty(phone)) {
            etPhone.setError(getString(R.string.sms_error_phone_invalid));
            etPhone.requestFocus();
            return;
        }
        // Null only when the spinner has no items; the send is then dropped silently.
        PhoneCountryCode selected = (PhoneCountryCode) spCountryCode.getSelectedItem();
        if (selected == null) {
            return;
        }

        mHelper.phone = phone;
        // The helper keeps the option's description as the country code, not its id.
        mHelper.countryCode = selected.getDescription();
        // Each send clears isHadCode and the failure flag, so a sign-up mark from an earlier
        // number cannot carry over.
        mHelper.isHadCode = false;
        mVerifyFailed = false;
        mHelper.sendSMS();
    }

    private void showProgress(boolean show) {
        findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SMS_CODE && resultCode == RESULT_OK) {
            // The code screen's intent is passed on as is. Any other result leaves this screen
            // open so the number can be changed and sent again.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    //region SMSVerifyHelper Delegate
    @Override
    public void didSMSVerifyHelperShowLoading(boolean isLoading) {
        showProgress(isLoading);
    }

    @Override
    public void didSMSVerifyHelperNextStep(boolean isSuccess) {
        if (isSuccess) {
            // Runs for each successful send started here; while open, the code screen holds the
            // delegate, so its own resends do not reach this method.
            startActivityForResult(new Intent(this, SmsCodeActivity.class), REQUEST_SMS_CODE);
        }
    }

    @Override
    public void didSMSVerifyHelperVerified(boolean isSuccess) {
        // Firebase can verify the number by itself before the code screen opens.
        if (isSuccess) {
            // Uses the code screen's builder so callers get the same extras whichever screen
            // finishes the flow.
            setResult(RESULT_OK, SmsCodeActivity.createResultData(mHelper, mVerifyFailed));
            finish();
        } else {
            mVerifyFailed = true;
        }
    }
    //endregion
}
