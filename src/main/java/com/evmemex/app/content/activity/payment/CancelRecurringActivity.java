/*
 * Shows the steps for cancelling a subscription and carries the recurring state the caller passed
 * in its intent. It starts from the hasRecurring and cancelRecurringDate extras. When a payment
 * list result arrives through the PaymentRequest delegate callbacks, it writes the new values back
 * into that same intent and sets it as RESULT_OK data, so the launching screen can read the
 * updated state after this one finishes. Errors hide the progress overlay and then end in an
 * alert, unless a forced re-login takes over.
 */
package com.evmemex.app.content.activity.payment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Payment;
import com.evmemex.app.request.PaymentCancelRecurring;
import com.evmemex.app.request.PaymentRequest;

import java.util.ArrayList;

public class CancelRecurringActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate {
    PaymentRequest mPaymentRequest;

    private boolean hasRecurring = false;
    private boolean hasiTunesRecurring = false;
    private String cancelRecurringDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cancel_recurring);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        TextView tvDesc = findViewById(R.id.tvDesc);
        // The steps text is a format string whose one argument is the app name from resources.
        tvDesc.setText(getString(R.string.cancel_subscription_steps, getString(R.string.app_name)));

        ActionBar mActionbar = getSupportActionBar();
        // setSupportActionBar above is what makes getSupportActionBar return this toolbar here;
        // the up arrow enabled here is handled in onOptionsItemSelected.
        mActionbar.setDisplayHomeAsUpEnabled(true);
        mActionbar.setDisplayShowTitleEnabled(false);

        // A missing hasRecurring extra defaults to false, and getStringExtra returns null for a
        // missing date.
        hasRecurring = getIntent().getBooleanExtra("hasRecurring", false);
        cancelRecurringDate = getIntent().getStringExtra("cancelRecurringDate");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen; if no list result has arrived, the caller gets the default
        // RESULT_CANCELED with no data.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppPixel.setScreenName(this, "CancelRecurringActivity");
    }


    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> mPaymentHistory, final boolean hasRecurring,
                                                  final boolean hasiTunesRecurring, final String cancelRecurringDate,
                                                  ArrayList<PaymentCancelRecurring> paymentCancelRecurrings) {
        // Putting the values into the activity's own intent and passing that intent to setResult
        // makes them the result data the caller receives in onActivityResult.
        getIntent().putExtra("hasRecurring", hasRecurring);
        getIntent().putExtra("cancelRecurringDate", cancelRecurringDate);

        this.setResult(RESULT_OK, getIntent());

        this.hasRecurring = hasRecurring;
        this.cancelRecurringDate = cancelRecurringDate;

        findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String message) {
        // re-get list
        mPaymentRequest.getList();

        // The list is requested again on every cancel result, but the alert appears only for a
        // non-null, non-empty message.
        if (message != null && !message.isEmpty()) {
            // Show message
            new SingolAlertView(this)
                    .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                    .addMessage(message)
                    .addButton(R.string.Confirm, null)
                    .setCancelable(false)
                    .show(this);
        }
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest paymentRequest, int sequence, String errorMsg, ETConnection.ConnectionErrorType errorType, int errorRes, DialogData mDialogData) {
        // Hide Progress
        findViewById(R.id.progress_layout).setVisibility(View.GONE);

        // When GeneralHelper.isForceReLogin returns true, the generic error alert is skipped; the
        // progress overlay is already hidden either way.
        if (GeneralHelper.isForceReLogin(this, errorType, errorRes))
            return;

        AppGlobal.showAlertConfirmOnly(this, AppGlobal.showErrorMeesageWithType(this, errorMsg, errorType, this, paymentRequest, sequence, errorRes), null);
    }
}
