/*
 * Lets the user write a blog text entry and sends it with BlogRequest.addBlog. The approval banner
 * is picked from the "valApproved" intent extra, and the editor is prefilled from "displayVal".
 * While a request is pending, the save menu item and the editor are disabled, and both the success
 * and the error callbacks turn them back on. On success the cached own-blog listing is cleared, a
 * toast is shown, the trimmed text goes back to the caller with RESULT_OK, and the activity
 * finishes. Errors end in a re-login, a payment-plan prompt, a DialogHelper dialog or a plain
 * alert.
 */
package com.evmemex.app.content.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.BlogReply;
import com.evmemex.app.request.BlogRequest;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.PhoneCountryCode;

import java.util.ArrayList;

/**
 * Both delegate interfaces are implemented so that this activity can be the mDelegate of its two
 * request objects. Only the add-blog, blog-error, resend-confirmation and account-error callbacks
 * do any work.
 */
public class BlogAddActivity extends AppCompatActivity implements BlogRequest.Delegate, AccountRequest.Delegate {

    private AccountRequest mAccountRequest;
    private BlogRequest mBlogRequest;
    /**
     * This field is shadowed inside didBlogRequest_Error by a parameter of the same name, so that
     * method uses the parameter's value.
     */
    private DialogData mDialogData;
    private Menu mMenu;
    private PopupWindow pw;
    private String newEmail = "";
    /**
     * Filled from the "displayVal" extra and used only to prefill the editor.
     */
    private String displayVal = "";
    private String tempVal = "";
    /**
     * Filled from the "valApproved" extra and tested once in onCreate to choose which banner is
     * shown.
     */
    private String valApproved = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_text);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        TextView mMYTV = (TextView) this.findViewById(R.id.my_toolbar_title);
        mMYTV.setText(getResources().getString(R.string.mood_share));

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        TextView tvTitle = findViewById(R.id.tvTextDesc);
        tvTitle.setText(getResources().getString(R.string.add_blog_hint));

        Intent mIntent = getIntent();
        // getStringExtra returns null when the extra holds a non-String value, so displayVal and
        // valApproved can be null even after hasExtra succeeds; the null checks below cover that.
        if (mIntent.hasExtra("displayVal"))
            displayVal = mIntent.getStringExtra("displayVal");

        if (mIntent.hasExtra("valApproved"))
            valApproved = mIntent.getStringExtra("valApproved");

        mBlogRequest = new BlogRequest(this);
        mBlogRequest.mDelegate = this;

        mAccountRequest = new AccountRequest(this);
        mAccountRequest.mDelegate = this;

        EditText mEditText = (EditText) this.findViewById(R.id.txtContent);
        if (displayVal != null)
            mEditText.setText(displayVal);

        // Three states. A null or blank value shows the waiting-for-approval warning. "0", in any
        // case, shows the rejected banner. Any other value, such as "1", hides both banners.
        if (valApproved == null || valApproved.trim().isEmpty()) {
            ((LinearLayout) findViewById(R.id.warning_layout)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.reject_layout)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.lblWarning)).setText(getResources().getString(R.string.warning_intro_waiting_approval));
        } else {
            // The null check repeats the one above and always passes here; only the comparison
            // with "0" decides the branch.
            if (valApproved != null && valApproved.equalsIgnoreCase("0")) {
                ((LinearLayout) findViewById(R.id.warning_layout)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.reject_layout)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.lblReject)).setText(getResources().getString(R.string.warning_intro_rejected));
            } else {
                ((LinearLayout) findViewById(R.id.warning_layout)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.reject_layout)).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "BlogAddActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // The menu is kept so attemptAddBlog and both result callbacks can toggle the save item.
        // The save item can only be tapped once this has run, so mMenu is set by then.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                attemptAddBlog();
                return true;

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Disabling the save item and the editor stops a second submission while the request is
     * pending and keeps the text fixed for the result callback. The text is trimmed, so "  hi  "
     * is sent as "hi". Empty text is not checked here and is sent as is.
     */
    private void attemptAddBlog() {
        mMenu.findItem(R.id.action_save).setEnabled(false);
        EditText mEditText = (EditText) this.findViewById(R.id.txtContent);
        mEditText.setEnabled(false);

        String strContent = String.valueOf(mEditText.getText()).trim();
        mEditText.setError(null);

        mBlogRequest.addBlog(strContent);
    }

    @Override
    public void didBlogRequest_AddBlogFinished(String result) {
        // Drops the cached listing of the user's own blogs so that the next load of that list
        // fetches it again, including the new entry.
        DataLoader.SharedLoader(this).clearDataWithKey("kType_BlogListing_MySelf");

        mMenu.findItem(R.id.action_save).setEnabled(true);
        EditText mEditText = (EditText) this.findViewById(R.id.txtContent);
        mEditText.setEnabled(true);

        String strMsg = result;
        // A non-blank message from the server is shown as is; a null or blank one falls back to
        // the default success text.
        if (result == null || result.trim().isEmpty())
            strMsg = getResources().getString(R.string.add_blog_success_msg);

        Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_SHORT).show();

        Intent returnIntent = new Intent();
        // The editor still holds the submitted text because it was disabled during the request, so
        // the caller gets the same trimmed content that was sent.
        returnIntent.putExtra("blogContent", String.valueOf(mEditText.getText()).trim());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void didBlogRequest_Error(BlogRequest serviceRequest, int apiCode, String message, int function, int provider, ETConnection.ConnectionErrorType errorType, int responseCode, ArrayList<PhoneCountryCode> countryCodeArr, String countryCode, String phoneNumber, String errorState, String userCountry, DialogData mDialogData) {
        // The form is turned back on before any early return, so every error path, including the
        // forced re-login, leaves the save item and the editor usable.
        mMenu.findItem(R.id.action_save).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).setEnabled(true);
        ((EditText) findViewById(R.id.txtContent)).requestFocus();

        // When isForceReLogin returns true, no alert is shown here.
        if (GeneralHelper.isForceReLogin(this, errorType, responseCode))
            return;

        // Only the pair apiCode 3 and function 1 shows this alert. Its confirm button opens
        // PaymentPlanActivity and then closes this screen, discarding the draft.
        if (apiCode == 3 && function == 1) {
            String errorMsg = "";
            errorMsg = AppGlobal.showErrorMeesageWithType(this, message, errorType, this, serviceRequest, apiCode, responseCode);
            AppGlobal.showAlertConfirmOnly(this, errorMsg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BlogAddActivity.this, PaymentPlanActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else if (apiCode == 3 && DialogHelper.SharedHelper().showDialog(mDialogData, dialogCallBack)) {
            // the dialog helper has shown its own dialog
        } else {
            // Fallback for every other error: the message text built by showErrorMeesageWithType
            // goes into a single-button alert that just closes.
            String errorMsg = "";
            errorMsg = AppGlobal.showErrorMeesageWithType(this, message, errorType, this, serviceRequest, apiCode, responseCode);
            AppGlobal.showAlertConfirmOnly(this, errorMsg, null);
        }
    }

    /**
     * Passed to DialogHelper.showDialog so that the activity results of that dialog's flow come
     * back to this screen. The branch for the trial-VIP request code takes no action.
     */
    private ActivityResultHelper.Callback dialogCallBack = new ActivityResultHelper.Callback() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == DialogHelper.RequestCode_TrialBecomeVIP) {
            }
        }
    };


    /**
     * Account callbacks that are empty here; only the resend-confirmation callback and the error
     * callback act.
     */
    @Override
    public void didAccountRequest_LoginFinished(TokenInfo mTokenInfo) {

    }

    @Override
    public void didAccountRequest_SignUpFinished(String successMessage) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member mMember, String successMessage, boolean didRegister, int couponCount) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String successMessage) {
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String successMessage) {
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String successMessage, TokenInfo mTokenInfo) {
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String succesMessage, TokenInfo mTokenInfo) {

    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String msg) {
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String succesMessage, TokenInfo mTokenInfo) {
        // The server's message is shown whether or not a token came back.
        Toast.makeText(getApplicationContext(), succesMessage, Toast.LENGTH_SHORT).show();


        // The member and the selected token are changed and saved only when a token with a
        // non-empty access token came back; otherwise only the toast appears.
        if (mTokenInfo != null && !mTokenInfo.mAccessToken.isEmpty()) {
            AppGlobal.mMember().mEmail = newEmail;
            AppGlobal.mMember().mTokenInfo = mTokenInfo;

            TokenHelper.Selected_TokenInfo = mTokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());
            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());
            newEmail = "";
        }
        pw.dismiss();
    }

    @Override
    public void didAccountRequest_Error(AccountRequest serviceRequest, int apiCode, String message, ETConnection.ConnectionErrorType errorType, int responseCode) {

        // apiCode 7 is handled first. If the popup is showing, its resend button is turned back
        // on, and newEmail is reset. This runs even when the re-login check below returns early.
        if (apiCode == 7) { // resend fail
            if (pw != null && pw.isShowing()) {
                View mView = pw.getContentView();
                Button mButton = (Button) mView.findViewById(R.id.btnResend);
                mButton.setEnabled(true);
            }

            newEmail = "";
        }

        if (GeneralHelper.isForceReLogin(this, errorType, responseCode))
            return;

        // Any account error that does not force a re-login is shown in a single-button alert.
        String errorMsg = "";
        errorMsg = AppGlobal.showErrorMeesageWithType(this, message, errorType, this, serviceRequest, apiCode, responseCode);
        AppGlobal.showAlertConfirmOnly(this, errorMsg, null);
    }

    /**
     * Blog callbacks not used by this screen; only add-blog and the error callback act.
     */
    @Override
    public void didBlogRequest_getSingleBlog(String message, Blog mBlog) {

    }

    @Override
    public void didBlogRequest_LikeBlogFinished(String message) {

    }

    @Override
    public void didBlogRequest_AddPhotoFinished(String message) {

    }

    @Override
    public void didBlogRequest_GetListFinished(BlogRequest mBlogRequest, ArrayList<Blog> mBlogArr, String iconDisplay, boolean isOldBlog, String tempVal) {

    }

    @Override
    public void didBlogRequest_getBlogReplyInnerList(BlogRequest mBlogRequest, String iconDisplay, int blogId, ArrayList<BlogReply> mBlogReplyInnerArr, ArrayList<BlogReply> mBlogReplyArr, String blogCommentContent, boolean isFromEmptyView, boolean refresh) {

    }

    @Override
    public void didBlogRequest_AddBlogReply(String successMessage) {

    }

    @Override
    public void didBlogRequest_checkBlogReplyRight(BlogRequest mBlogRequest, int apiCode, int failedCode, String message, int blogId, ArrayList<PhoneCountryCode> mPhoneCountryArr, String phoneNo, String userCountry, DialogData mDialogData) {

    }

    @Override
    public void didBlogRequest_AddBlogInnerReply(String message) {

    }

    @Override
    public void didBlogRequest_RemoveBlogFinished(String msg, String errorMsg) {

    }

    @Override
    public void didBlogRequest_GetLatestBlogFinished(Blog mBlog) {

    }

    @Override
    public void didBlogRequest_GetBlogReplyList(BlogRequest mBlogRequest, String iconDisplay, int blogId, ArrayList<BlogReply> mReplyArr, String blogCommentContent, boolean isFromEmptyView, boolean refresh) {

    }
}
