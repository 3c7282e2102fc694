/*
 * Popup that confirms account removal. Its notice ends in red linked text that opens the
 * recurring-payment cancellation screen. The confirm button sends the removal request, and the
 * cancel button or a tap on the background closes the popup. The isRequesting flag gates every
 * exit: while a removal request is pending, confirm, cancel, background taps and the back key are
 * all ignored. An error clears the flag and shows an alert unless forced re-login takes over, and
 * success logs the user out.
 */
package com.evmemex.app.content.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.payment.CancelRecurringActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;

public class RemoveAccPopupActivity extends AppCompatActivity implements AccountRequest.Delegate {
    private AccountRequest mAccountRequest;
    /**
     * Set when confirm is tapped and cleared only by the error callback. The success path leaves
     * it set because logout follows.
     */
    private boolean isRequesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remove_account_popup);

        mAccountRequest = new AccountRequest(RemoveAccPopupActivity.this);
        mAccountRequest.mDelegate = this;

        // Opens the cancel-recurring screen on top without closing this popup.
        ClickableSpan clickableSpan = new ClickableSpan(){
            @Override
            public void onClick(View view){
                Intent cancelRecurringIntent = new Intent(view.getContext(),CancelRecurringActivity.class);

                startActivity(cancelRecurringIntent);
            }
        };

        SpannableString spannableStringTop = new SpannableString(getResources().getString(R.string.prompt_del_acc_cancel_renew_content));
        Spannable span2 = new SpannableString(getResources().getString(R.string.prompt_del_acc_cancel_renew_content2));

        // Both spans run from 0 to the string's length, so all of the appended second text is red
        // and tappable while the first text stays plain.
        span2.setSpan(clickableSpan, 0, span2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_color)), 0, span2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tvCancelRecurring = findViewById(R.id.tvCancelRecurring);
        tvCancelRecurring.setText(spannableStringTop);
        tvCancelRecurring.append(span2);
        // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
        tvCancelRecurring.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvConfirm = (TextView) findViewById(R.id.tvConfirm);
        tvConfirm.setFocusable(true);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents a second removal request while the first is pending. A repeated tap
                // does nothing.
                if (RemoveAccPopupActivity.this.isRequesting) {
                    return;
                }
                RemoveAccPopupActivity.this.isRequesting = true;
                mAccountRequest.doRemoveAcc();
            }
        });

        TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
        tvCancel.setFocusable(true);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is blocked while a request is pending, so its callback still has a live
                // activity to act on.
                if (!isRequesting) {
                    RemoveAccPopupActivity.this.finish();
                }
            }
        });

        LinearLayout popupBackground = (LinearLayout) findViewById(R.id.popup_bg);
        popupBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRequesting) {
                    RemoveAccPopupActivity.this.finish();
                }
            }
        });

        LinearLayout popupContainer = (LinearLayout) findViewById(R.id.popup_parent);
        // Setting a listener, even null, makes the container clickable. Taps on it are then
        // consumed there instead of reaching the background handler that closes the popup.
        popupContainer.setOnClickListener(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skips the default back-key handling while a request is pending. Otherwise the key
        // behaves normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isRequesting){
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reports the screen name on each resume.
        AppPixel.setScreenName(this, "RemoveAccPopupActivity");
    }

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
        // A completed removal logs the user out through AccountHelper.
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
        // Cleared before the re-login check, so the popup can be retried or closed again even when
        // that check returns early.
        this.isRequesting = false;

        if (GeneralHelper.isForceReLogin(RemoveAccPopupActivity.this, errorType, connectionResponseCode)){
            return;
        }

        AppGlobal.showAlertConfirmOnly(RemoveAccPopupActivity.this, AppGlobal.showErrorMeesageWithType(
                RemoveAccPopupActivity.this, message, errorType, this, request, requestType, connectionResponseCode), null);
    }
    //endregion
}
