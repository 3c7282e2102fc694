package com.evmemex.app.content.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.Member;

/**
 * Handles links into the app that arrive with the launch intent of SplashActivity. The app's
 * own link is the password reset link from the "forgot password" email, e.g.
 * https://host/Account/ResetPassword?email=a@b.com&code=XYZ: the member is asked for a new
 * password, it is sent with the code, and the start continues logged in with the token that
 * comes back. Any other link is left to the normal start.
 *
 * (The Facebook deferred link kept by AppGlobal is attribution data, sent as fbReferrer with the
 * login requests; it is not a link to act on.)
 */
public class DeepLinkHelper implements AccountRequest.Delegate {
    private static final String TAG = "DeepLinkHelper";
    private static final String Flag_ResetPassword = "resetpassword";
    private static final String Field_Password = "password";

    private static DeepLinkHelper sDeepLinkHelper;

    private AccountRequest mAccountRequest;
    private Activity mActivity;
    private String mEmail;
    private String mCode;
    /** True from the moment a link is taken until the start is handed back. */
    private boolean mIsHandling = false;

    public static DeepLinkHelper SharedHelper(Context context) {
        if (sDeepLinkHelper == null) {
            sDeepLinkHelper = new DeepLinkHelper(context.getApplicationContext());
        }
        return sDeepLinkHelper;
    }

    private DeepLinkHelper(Context context) {
        mAccountRequest = new AccountRequest(context);
        mAccountRequest.mDelegate = this;
    }

    /**
     * Returns true when the link was taken; the helper then finishes the start itself. Returns
     * false when there is no link of the app's own, and the caller goes on with the normal start.
     */
    public boolean deepLinkCome(Activity activity, Intent intent) {
        // The start steps run again on every resume; a link being handled keeps the start.
        if (mIsHandling && activity == mActivity) return true;
        if (intent == null) return false;
        // A launch from the recent-apps list re-delivers the old link.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;

        Uri uri = intent.getData();
        if (uri == null || !uri.isHierarchical()) return false;
        Log.d(TAG, "Link: " + uri.getHost() + uri.getPath());

        String link = (uri.getHost() + uri.getPath()).toLowerCase();
        if (!link.contains(Flag_ResetPassword)) return false;

        String email = getQueryParameter(uri, "email");
        String code = getQueryParameter(uri, "code");
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(code)) return false;

        // The link is used once; a later start of the same activity goes the normal way.
        intent.setData(null);

        mActivity = activity;
        mEmail = email;
        mCode = code;
        mIsHandling = true;
        showResetPasswordView();
        return true;
    }

    private void showResetPasswordView() {
        final SingolAlertView alertView = new SingolAlertView(mActivity);
        alertView.setTitle(mActivity.getString(R.string.DeepLink_ResetPassword_Title));
        alertView.addMessage(mActivity.getString(R.string.DeepLink_ResetPassword_Message, mEmail));
        alertView.addEditText(Field_Password);
        alertView.getEditText(Field_Password).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alertView.getEditText(Field_Password).setHint(R.string.DeepLink_ResetPassword_PlaceHolder);
        alertView.addButton(R.string.Cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueStart();
            }
        });
        alertView.addButton(R.string.Confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = alertView.getEditText(Field_Password).getText().toString();
                if (password.length() == 0) {
                    showResetPasswordView();
                } else {
                    mAccountRequest.doResetPassword(mEmail, password, mCode);
                }
            }
        });
        alertView.setCancelable(false);
        alertView.show(mActivity);
    }

    /**
     * Hands the start back: SplashActivity goes on with auto-login (using the new token when the
     * reset gave one) or the landing page.
     */
    private void continueStart() {
        Activity activity = mActivity;
        mIsHandling = false;
        mActivity = null;
        mEmail = null;
        mCode = null;
        if (activity == null || activity.isFinishing()) return;

        if (activity instanceof SplashActivity) {
            ((SplashActivity) activity).doStartApp();
        } else {
            activity.startActivity(new Intent(activity, SplashActivity.class));
            activity.finish();
        }
    }

    private static String getQueryParameter(Uri uri, String name) {
        for (String key : uri.getQueryParameterNames()) {
            if (key.equalsIgnoreCase(name)) {
                return uri.getQueryParameter(key);
            }
        }
        return null;
    }

    //======================================================================
    // AccountRequest Delegate
    //======================================================================
    @Override
    public void didAccountRequest_ResetPasswordFinished(String msg, TokenInfo tokenInfo) {
        if (mActivity == null) return;
        if (tokenInfo != null && !TextUtils.isEmpty(tokenInfo.mAccessToken)) {
            TokenHelper.Selected_TokenInfo = tokenInfo;
            TokenHelper.SaveSelectedToken(mActivity);
        }
        if (TextUtils.isEmpty(msg)) {
            continueStart();
        } else {
            AppGlobal.showAlertConfirmOnly(mActivity, msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueStart();
                }
            });
        }
    }

    /**
     * The error is shown; confirming asks for the password again, where Cancel goes on with the
     * normal start.
     */
    @Override
    public void didAccountRequest_Error(AccountRequest request, int connectionType, String msg, ETConnection.ConnectionErrorType errorType, int errorCode) {
        if (mActivity == null || connectionType != AccountRequest.AccountRequestType_ResetPassword) return;
        String message = AppGlobal.showErrorMeesageWithType(mActivity, msg, errorType, this, request, 0, errorCode);
        AppGlobal.showAlertConfirmOnly(mActivity, message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetPasswordView();
            }
        });
    }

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
    public void didAccountRequest_ChangeEmailFinished(String msg, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String msg, TokenInfo tokenInfo) {
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String msg) {
    }
}
