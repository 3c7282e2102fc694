/*
 * Shows the secondary account settings screen and sends each row to another screen: payment
 * records, email change, the account-removal popup, password change and an account-status picker.
 * On creation it starts a payment-list request. Its success or error callback decides whether the
 * payment-records row and its divider appear, then replaces the loading view with the content
 * view. The account-status row opens a picker for a result, and a valid choice is kept in
 * isAccActive and sent as a member-detail update. Only when that update finishes is the choice
 * copied into the shared member and saved.
 */
package com.evmemex.app.content.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangePasswordActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.PaymentRecordListActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.Payment;
import com.evmemex.app.request.PaymentCancelRecurring;
import com.evmemex.app.request.PaymentRequest;

import java.util.ArrayList;

public class OtherSettingActivity extends AppCompatActivity implements PaymentRequest.GetListDelegate, AccountRequest.Delegate, MemberRequest.UpdateMemberDetailDelegate {
    /**
     * Request code for the account-status picker. It is passed to startActivityForResult and
     * matched again in onActivityResult.
     */
    private static final int RequestCode_ChangeAccStatus = 0;

    private PaymentRequest mPaymentRequest;
    private LinearLayout paymentLinearLayout;
    private View dividerPayment;

    private MemberRequest mMemberRequest;
    private AccountRequest mAccountRequest;
    /**
     * Holds the status chosen in the picker between sending the update and its success callback,
     * which writes it into the shared member. It stays null until a valid picker result has
     * arrived.
     */
    private Boolean isAccActive;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_setting_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Turns on the toolbar's back arrow, whose tap reaches onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        this.mPaymentRequest = new PaymentRequest(OtherSettingActivity.this);
        this.mPaymentRequest.mGetListDelegate = this;
        // The loading view stays up until one of this request's callbacks, success or error, swaps
        // it for the content view.
        this.mPaymentRequest.getList();

        mMemberRequest = new MemberRequest(OtherSettingActivity.this);
        mMemberRequest.mUpdateDelegate = this;

        mAccountRequest = new AccountRequest(OtherSettingActivity.this);
        mAccountRequest.mDelegate = this;

        paymentLinearLayout = (LinearLayout) findViewById(R.id.rowVIPRecords);
        dividerPayment = findViewById(R.id.dividerVIPRecords);

        paymentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PaymentRecordListActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout changeEmailLinearLayout = (LinearLayout) findViewById(R.id.rowChangeEmail);
        changeEmailLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ChangeEmailActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.rowRemoveAcc).setOnClickListener(v -> startActivity(new Intent(v.getContext(), RemoveAccPopupActivity.class)));
        findViewById(R.id.rowChangePassword).setOnClickListener(v -> startActivity(new Intent(v.getContext(), ChangePasswordActivity.class)));

        LinearLayout rowChangeAccStatus = (LinearLayout) findViewById(R.id.rowDelAcc);
        rowChangeAccStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OtherSettingActivity.this, TypeSelectionActivity.class);
                // The picker receives its type name, the current status converted by
                // String.valueOf as the preselected key, and a title from resources.
                intent.putExtra("typeName", "accStatus");
                intent.putExtra("typeKey", String.valueOf(AppGlobal.mMember().mAccActive));
                intent.putExtra("typeTitle", getResources().getString(R.string.pref_change_acc_status_setting));
                // The chosen value comes back to onActivityResult under
                // RequestCode_ChangeAccStatus.
                startActivityForResult(intent, RequestCode_ChangeAccStatus);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The back arrow only closes this screen. Other items fall through to the default
        // handling.
        if(id == android.R.id.home){
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reports the screen name on every resume, so returning from a child screen counts again.
        AppPixel.setScreenName(this, "OtherSettingActivity");
    }

    // region MemberRequest Delegate
    @Override
    public void didMemberRequest_UpdateMemberDetailFinished(String message) {
        // The server message is shown only when it is non-empty. The status is stored either way.
        if (message != null && !message.isEmpty()){
            new SingolAlertView(this)
                    .setTitle(getResources().getString(R.string.Activity_Msg_Alert_Title))
                    .addMessage(message)
                    .addButton(R.string.Confirm, null)
                    .show(this);
        }

        // The local status changes only after the server has accepted the update, so a failed
        // update leaves the shared member as it was.
        AppGlobal.mMember().mAccActive = this.isAccActive;
        Member.SaveProfile(this, AppGlobal.mMember());
    }

    @Override
    public void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        // When isForceReLogin returns true, the re-login path handles the error and no alert is
        // shown. Otherwise the built message appears with a single confirm button.
        if (GeneralHelper.isForceReLogin(OtherSettingActivity.this, errorType, connectionResponseCode)){
            return;
        }

        AppGlobal.showAlertConfirmOnly(OtherSettingActivity.this, AppGlobal.showErrorMeesageWithType(
                OtherSettingActivity.this, message, errorType, this, request, requestType, connectionResponseCode), null);
    }
    //endregion

    //region Payment Request Delegate
    @Override
    public void didPaymentRequest_GetListFinished(ArrayList<Payment> paymentRecordsList, boolean isNull, boolean checkVipMember, String message, ArrayList<PaymentCancelRecurring> cancelRecurringRecordsList) {
        // A null or empty list hides the row and its divider. For example, a list of two payments
        // shows both. The other arguments are not used here.
        if (paymentRecordsList == null || paymentRecordsList.size() == 0) {
            paymentLinearLayout.setVisibility(View.GONE);
            dividerPayment.setVisibility(View.GONE);
        }
        else {
            paymentLinearLayout.setVisibility(View.VISIBLE);
            dividerPayment.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingView).setVisibility(View.GONE);
    }

    @Override
    public void didPaymentRequest_CancelRecurringFinished(String message) {

    }

    @Override
    public void didPaymentRequest_Error(PaymentRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode, DialogData dialogData) {
        // On error the row is hidden just as for an empty list. The content is still revealed so
        // the screen does not stay on the loading view.
        paymentLinearLayout.setVisibility(View.GONE);
        dividerPayment.setVisibility(View.GONE);

        findViewById(R.id.contentView).setVisibility(View.VISIBLE);
        findViewById(R.id.loadingView).setVisibility(View.GONE);

        // The return value is ignored because no alert follows on this path.
        GeneralHelper.isForceReLogin(OtherSettingActivity.this, errorType, connectionResponseCode);
    }
    //endregion

    //region AccountRequest Delegate
    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {

    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String message, TokenInfo newTokenInfo) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member memberInfo, String message, boolean hasToUpdate, int actionType) {

    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String message) {
        // Finishing account removal logs the user out through AccountHelper, using this activity.
        AccountHelper.SharedHelper(this).doLogout(this);
    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String message){
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_SignUpFinished(String message) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String message, TokenInfo tokenInfo) {

    }

    @Override
    public void didAccountRequest_Error(AccountRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int connectionResponseCode) {
        if (GeneralHelper.isForceReLogin(OtherSettingActivity.this, errorType, connectionResponseCode)){
            return;
        }

        AppGlobal.showAlertConfirmOnly(OtherSettingActivity.this, AppGlobal.showErrorMeesageWithType(
                OtherSettingActivity.this, message, errorType, this, request, requestType, connectionResponseCode), null);
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and any other result code leave the status unchanged.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case RequestCode_ChangeAccStatus:
                    String selectedOptionName = "typeVal";
                    String selectedOptionKey = "typeKey";

                    // Both typeVal and typeKey must be present and non-empty, but only typeKey's
                    // value is used.
                    if (data.hasExtra(selectedOptionName) && data.hasExtra(selectedOptionKey) &&
                            !data.getStringExtra(selectedOptionName).isEmpty() && !data.getStringExtra(selectedOptionKey).isEmpty()){
                        // parseBoolean gives true only for "true" in any letter case. For example,
                        // "false" or "1" gives false. The raw key string, not the parsed value, is
                        // what gets sent as accActive.
                        isAccActive = Boolean.parseBoolean(data.getStringExtra(selectedOptionKey));
                        mMemberRequest.updateMemberDetail("accActive", data.getStringExtra(selectedOptionKey));
                    }
                    break;
            }
        }
    }
}
