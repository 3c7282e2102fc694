/*
 * Shows the user's payment records in a pull-to-refresh list and reacts to PaymentRequest
 * callbacks. onCreate shows the progress overlay and starts getList. When the list arrives, the
 * results are copied into lists shared with PaymentAdapter, the recurring flags and cancellation
 * date are pushed onto the adapter, and the spinner and overlay are hidden. Finishing a recurring
 * cancellation clears the adapter's recurring flag, reloads the list and may show an alert. On
 * error, the screen either defers to forced re-login or shows an alert that closes it.
 */
package com.evmemex.app.content.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class PaymentRecordListActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate {
    /**
     * Matched in onActivityResult to recognise results from the cancel-recurring flow.
     */
    public static int RequestCode_CancelRecurring = 1001;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * These exact list instances are handed to PaymentAdapter, so clearing and refilling them,
     * then calling notifyDataSetChanged, updates the rows without building a new adapter.
     */
    private ArrayList<Payment> mDataset = new ArrayList<>();
    private ArrayList<PaymentCancelRecurring> mCancelRecurringArrayList = new ArrayList<>();

    private PaymentAdapter mPaymentAdapter;
    private PaymentRequest mPaymentRequest;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean hasRecurring = false;
    private boolean hasiTunesRecurring = false;
    private String cancelRecurringDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_record);
        // Toolbar setup
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // A support action bar exists here because the toolbar was installed just above.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(LinearLayout.VISIBLE);

        recyclerView = findViewById(R.id.payment_record_recycler_view);

        recyclerView.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Init PaymentRequest
        mPaymentRequest = new PaymentRequest(this);
        mPaymentRequest.mGetListDelegate = this;
        // First load. The overlay stays visible until either the list or the error callback hides
        // it.
        mPaymentRequest.getList();

        // Swipe To Refresh 下拉刷新
        swipeRefreshLayout = findViewById(R.id.sl);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // A pull reuses getList, and the spinner is stopped in didPaymentRequest_GetListFinished.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPaymentContent();
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, PaymentRecordListActivity.class.getSimpleName());

        // Rebinds the rows on resume so they reflect any changes made while the screen was away.
        if (mPaymentAdapter != null) {
            mPaymentAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPaymentContent() {
        mPaymentRequest.getList();
    }
    // GetListDelegate
    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> resultList, boolean hasRecurring, boolean hasiTunesRecurring, String cancelRecurringDate, ArrayList<PaymentCancelRecurring> cancelRecurringarraylist){
        // Stored so onActivityResult and the cancel callback can read them later.
        this.hasRecurring = hasRecurring;
        this.hasiTunesRecurring = hasiTunesRecurring;
        this.cancelRecurringDate = cancelRecurringDate;

        // clear plus addAll keeps the list object the adapter already holds.
        mDataset.clear();
        mDataset.addAll(resultList);

        mCancelRecurringArrayList.clear();
        mCancelRecurringArrayList.addAll(cancelRecurringarraylist);

        // The first result creates the adapter and passes it the progress overlay view; later
        // results only update its fields.
        if (mPaymentAdapter == null) {
            mPaymentAdapter = new PaymentAdapter(this, mPaymentRequest, findViewById(R.id.progress_layout),mDataset,mCancelRecurringArrayList);
            mPaymentAdapter.hasRecurring = this.hasRecurring;
            mPaymentAdapter.hasiTunesRecurring = this.hasiTunesRecurring;
            mPaymentAdapter.cancelRecurringDate = this.cancelRecurringDate;
            recyclerView.setAdapter(mPaymentAdapter);
        } else {
            mPaymentAdapter.hasRecurring = this.hasRecurring;
            mPaymentAdapter.hasiTunesRecurring = this.hasiTunesRecurring;
            mPaymentAdapter.cancelRecurringDate = this.cancelRecurringDate;
            mPaymentAdapter.notifyDataSetChanged();
        }
        // Runs in both branches, so a pull-to-refresh spinner always stops when data arrives.
        swipeRefreshLayout.setRefreshing(false);
        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(LinearLayout.GONE);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String msg) {
        findViewById(R.id.progress_layout).setVisibility(View.GONE);
        // The adapter must already exist, which means a list result has arrived earlier. The flag
        // is cleared at once, before the reload confirms the new state.
        mPaymentAdapter.hasRecurring = false;
        mPaymentAdapter.notifyDataSetChanged();

        // Reloads so the records and recurring flags come from the server again.
        mPaymentRequest.getList();
        if (msg == null || msg.isEmpty()) {
            msg = "";
        }

        // When hasiTunesRecurring is set, the store-specific note is added. For a server message
        // "A" the text becomes "A", a blank line, then the note; for an empty message only the
        // note is shown.
        if (this.hasiTunesRecurring) {
            if (msg.isEmpty()) {
                msg = getResources().getString(R.string.action_cancel_itunes_recurring);
            }
            else {
                msg = msg + "\n" + "\n" + getResources().getString(R.string.action_cancel_itunes_recurring);
            }
        }

        // No alert appears when there is no server message and hasiTunesRecurring is false.
        if (!msg.isEmpty()) {
            new SingolAlertView(this)
                    .setTitle(R.string.Activity_Msg_Alert_Title)
                    .addMessage(msg)
                    .addButton(R.string.Confirm, null)
                    .show(this);
        }
    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest ggRequest, int requestType, String errMsg, ETConnection.ConnectionErrorType errType, int HttpStatusCode, DialogData data) {
        ((LinearLayout)findViewById(R.id.progress_layout)).setVisibility(LinearLayout.GONE);

        // Check if ReLogin
        if (GeneralHelper.isForceReLogin(this, errType, HttpStatusCode))
            return;

        // errMsg is replaced by the text AppGlobal builds from the error type and status code.
        errMsg = AppGlobal.showErrorMeesageWithType(this, errMsg, errType, this, ggRequest, requestType, HttpStatusCode);
        // Confirming the error alert closes this screen.
        AppGlobal.showAlertConfirmOnly(this, errMsg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            //先檢查是誰
            if (requestCode == PaymentRecordListActivity.RequestCode_CancelRecurring) {
                // With RESULT_OK, data must be non-null. Missing extras keep the current values,
                // and only this activity's fields change, not the adapter's.
                hasRecurring = data.getBooleanExtra("hasRecurring", hasRecurring);
                cancelRecurringDate = data.hasExtra("cancelRecurringDate") ? data.getStringExtra("cancelRecurringDate") : cancelRecurringDate;
            }
        }
    }
}
