/*
 * Runs phone-number verification by SMS through one shared instance. It asks the server to send a
 * code through PhoneVerificationRequest, handles that request's callbacks, and reports loading,
 * next-step and verified states to a single Delegate. Screen parameters come from an Intent's
 * extras, and the provider in the send reply picks the path. For "Firebase" it runs Firebase phone
 * auth, signs in with the resulting credential and sends the Firebase ID token with the code to
 * the server; for any other provider it advances straight away. Alerts appear on the application's
 * current activity.
 */
package com.evmemex.app.content.activity.sms;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.faq.UserCommentActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.PhoneCountryCode;
import com.evmemex.app.request.PhoneVerificationRequest;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SMSVerifyHelper implements PhoneVerificationRequest.Delegate  {

    /**
     * Values for comeFrom, which is read from the Intent extra of the same name and falls back to
     * 0 when that extra is absent.
     */
    public static int SMSPhoneComeFrom_Chat = 1;
    public static int SMSPhoneComeFrom_BlogReply = 2;
    public static int SMSPhoneComeFrom_BlogInnerReply = 3;

    /**
     * Callbacks the helper sends: ShowLoading turns a progress state on or off, NextStep reports
     * whether the send step succeeded, and Verified reports the result of the code check.
     */
    public interface Delegate {
        void didSMSVerifyHelperShowLoading(boolean isLoading);
        void didSMSVerifyHelperNextStep(boolean isSuccess);
        void didSMSVerifyHelperVerified(boolean isSuccess);
    }

    private static SMSVerifyHelper smsVerifyHelper = null;
    /**
     * Creates the instance on the first call and returns that same one afterwards, so its fields
     * carry over between screens until they are overwritten.
     */
    public static SMSVerifyHelper SharedHelper() {
        if (smsVerifyHelper == null) {
            smsVerifyHelper = new SMSVerifyHelper();
        }
        return smsVerifyHelper;
    }

    private Delegate delegate;
    public void setDelegate(Delegate _delegate) {
        delegate = _delegate;
    }
    /**
     * Clears only when the given delegate is the current one, so a screen that leaves after
     * another has registered does not remove the newer delegate. It installs a no-op delegate
     * rather than null because every callback here calls delegate without a null check.
     */
    public void removeDelegate(Delegate _delegate) {
        if (delegate == _delegate) {
            delegate = new Delegate() {
                @Override
                public void didSMSVerifyHelperShowLoading(boolean isLoading) {
                }

                @Override
                public void didSMSVerifyHelperNextStep(boolean isSuccess) {
                }

                @Override
                public void didSMSVerifyHelperVerified(boolean isSuccess) {
                }
            };
        }
    }

    /**
     * State for the current verification, filled by initWithIntent and by the send reply; provider
     * may be replaced by the server and picks the Firebase path.
     */
    public ArrayList<PhoneCountryCode> spinnerOptions = new ArrayList<>();
    public String userCountry;
    public String desc;
    public String function;
    public String phone;
    public String countryCode;
    public String provider;
    public String reminder;
    /**
     * When true, sendSMS sends an empty phone string instead of phone.
     */
    public boolean isHadCode;
    public int comeFrom;
    private PhoneVerificationRequest phoneVerificationRequest;

    /**
     * Both are set from the send reply; resendSMSCodeSec is also passed to Firebase
     * verifyPhoneNumber as its timeout in seconds.
     */
    public boolean canResendSMSCode;
    public int resendSMSCodeSec;

    // code verify user input
    public String code;


    /**
     * reset creates the request with this helper as its delegate, and initFirebaseVerify prepares
     * the auth instance and callbacks once for the whole life of the singleton.
     */
    private SMSVerifyHelper() {
        reset();
        initFirebaseVerify();
    }

    private void reset() {
        spinnerOptions = new ArrayList<>();
        phoneVerificationRequest = new PhoneVerificationRequest(MyApplication.getApplication());
        phoneVerificationRequest.mDelegate = this;
    }

    /**
     * Copies the screen parameters from the extras; a null intent leaves the earlier values in
     * place. In desc, literal backslash-n pairs become real line breaks, so "A\\nB" shows as two
     * lines; the desc extra must be present.
     */
    public void initWithIntent(Intent intent) {
        if (intent != null) {
            spinnerOptions = intent.getParcelableArrayListExtra("countryCodeArrayList");
            userCountry = intent.getStringExtra("userCountry");
            desc = intent.getStringExtra("desc").replace("\\n", "\n");
            function = intent.getStringExtra("function");
            provider = intent.getStringExtra("provider");
            phone = intent.getStringExtra("phoneNumber");
            countryCode = intent.getStringExtra("countryCode");
            comeFrom = intent.getIntExtra("comeFrom", 0);
        }
    }

    /**
     * Turns loading on and asks the server to send an SMS; the answer comes back in
     * didPhoneVerificationRequest_SendSmsFinished.
     */
    public void sendSMS() {
        delegate.didSMSVerifyHelperShowLoading(true);
        phoneVerificationRequest.sendSms(isHadCode?"":phone, countryCode, function, isHadCode, provider);
    }

    @Override
    public void didPhoneVerificationRequest_SendSmsFinished(boolean success, int errorCode, String message, String _reminder, boolean _canResendSMSCode, int _resendSMSCodeSec, String _provider) {
        delegate.didSMSVerifyHelperShowLoading(false);
        Activity activity = MyApplication.getApplication().mCurrentActivity;
        if (success) {

            // An empty provider in the reply keeps the provider taken from the Intent.
            if (!TextUtils.isEmpty(_provider)) {
                provider = _provider;
            }

            reminder = _reminder;
            canResendSMSCode = _canResendSMSCode;
            resendSMSCodeSec = _resendSMSCodeSec;
            // With no message the next step runs at once; otherwise it runs when the user taps
            // Confirm on the alert. The "Firebase" provider starts Firebase verification here
            // instead of advancing the delegate.
            if (TextUtils.isEmpty(message)) {
                if (provider.equals("Firebase")) {
                    startPhoneNumberVerification();
                } else {
                    delegate.didSMSVerifyHelperNextStep(true);
                }
            } else {
                new SingolAlertView(activity)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(message)
                        .addButton(R.string.Confirm, view -> {
                            if (provider.equals("Firebase")) {
                                startPhoneNumberVerification();
                            } else {
                                delegate.didSMSVerifyHelperNextStep(true);
                            }
                        })
                        .show(activity);
            }
        } else {
            // On failure NextStep(false) is sent first. A nonzero errorCode gets a plain alert,
            // while errorCode 0 offers to open UserCommentActivity with comeFrom 2.
            delegate.didSMSVerifyHelperNextStep(false);
            if (errorCode != 0) {
                new SingolAlertView(activity)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(message)
                        .addButton(R.string.Confirm, null)
                        .show(activity);
            } else {
                new SingolAlertView(activity)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(message)
                        .addButton(R.string.Cancel, null)
                        .addButton(R.string.Confirm, view -> {
                            Intent intent = new Intent(activity, UserCommentActivity.class);
                            intent.putExtra("comeFrom", 2);
                            activity.startActivity(intent);
                        })
                        .show(activity);
            }
        }
    }

    private static final int VerifyCodeError_Invalid = 0;
    private static final int VerifyCodeError_Expire = 1;
    /**
     * Compared with the errorCode of a failed code check in
     * didPhoneVerificationRequest_VerifyCodeFinished.
     */
    public static final int VerifyCodeError_NoAccount = 2;

    /**
     * Sends the stored code with the provider, phone, country code and function. On the Firebase
     * path firebaseAuthToken is the user's ID token. The reply arrives in
     * didPhoneVerificationRequest_VerifyCodeFinished.
     */
    public void verifyCodeWithServer(String firebaseAuthToken) {

        phoneVerificationRequest.verifyCode(code, provider, firebaseAuthToken, phone, countryCode, function);
    }

    @Override
    public void didPhoneVerificationRequest_GetSmsInfoFinished(boolean b, int i, String s) {

    }

    @Override
    public void didPhoneVerificationRequest_VerifyCodeFinished(boolean success, int errorCode, String message, String smsCode) {

        delegate.didSMSVerifyHelperShowLoading(false);
        Activity activity = MyApplication.getApplication().mCurrentActivity;
        if (success) {

            // A code returned by the server replaces the stored one.
            if (!TextUtils.isEmpty(smsCode)) {
                code = smsCode;
            }

            // An empty message falls back to a string resource, and literal backslash-n pairs
            // become line breaks. Verified(true) is sent only after the user taps Confirm.
            if (TextUtils.isEmpty(message)) {
                message = activity.getResources().getString(R.string.sms_code_verify_success_msg);
            }
            message = message.replace("\\n", "\n");

            new SingolAlertView(activity)
                    .setTitle(R.string.sms_code_verify_success_title)
                    .addMessage(message)
                    .addButton(R.string.Confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            delegate.didSMSVerifyHelperVerified(true);
                        }
                    })
                    .show(activity);
        } else {
            // Every failure sends Verified(false) first. For NoAccount during the "Login"
            // function, Verified(true) follows right after with no alert, so the delegate receives
            // both calls in that order.
            delegate.didSMSVerifyHelperVerified(false);

            if (errorCode == SMSVerifyHelper.VerifyCodeError_NoAccount && function.equals("Login")) {
                delegate.didSMSVerifyHelperVerified(true);
            } else {

                new SingolAlertView(activity)
                        .setTitle(R.string.Activity_Msg_Alert_Title)
                        .addMessage(message)
                        .addButton(R.string.Confirm, null)
                        .show(activity);
            }
        }

    }

    /**
     * Handles request-level errors: it turns loading off and shows the message built by AppGlobal,
     * unless GeneralHelper.isForceReLogin returns true.
     */
    @Override
    public void didPhoneVerificationRequest_Error(PhoneVerificationRequest api, int errorCode, String errorMsg, ETConnection.ConnectionErrorType errorType, int errorInfoHttpCode) {
        delegate.didSMSVerifyHelperShowLoading(false);
        Activity activity = MyApplication.getApplication().mCurrentActivity;
        boolean isForceRelogin = GeneralHelper.isForceReLogin(activity, errorType, errorInfoHttpCode);

        if (!isForceRelogin) {
            String errorMessage = AppGlobal.showErrorMeesageWithType(activity, errorMsg, errorType, this, api, errorCode, errorInfoHttpCode);
            AppGlobal.showAlertConfirmOnly(activity, errorMessage, null);
        }
    }

    // MARK: - Firebase
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks firebaseCallBack;
    /**
     * Set by onCodeSent, so verifyPhoneNumberWithCode works only after a code has been sent.
     */
    private String firebaseVerificationId;
    private PhoneAuthProvider.ForceResendingToken firebaseResendToken = null;
    private FirebaseAuth auth;

    private void initFirebaseVerify() {
        auth = FirebaseAuth.getInstance();

        firebaseCallBack = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                // When Firebase completes verification by itself, manual code entry is skipped and
                // the app signs in directly.
                signInWithPhoneAuthCredential(phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(@NonNull FirebaseException e) {

                Activity activity = MyApplication.getApplication().mCurrentActivity;
                // An invalid-credential error maps to a fixed invalid-phone message. Any other
                // error shows its localized text, and text containing the physical-device phrase
                // is replaced with the sms_error_simulator string.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    AppGlobal.showAlertConfirmOnly(activity, activity.getResources().getString(R.string.sms_error_phone_invalid), null);
                } else {
                    String errMsgForUser = e.getLocalizedMessage();
                    if (errMsgForUser.contains("Is app running on a physical device")) {
                        errMsgForUser = activity.getResources().getString(R.string.sms_error_simulator);
                    }
                    AppGlobal.showAlertConfirmOnly(activity, errMsgForUser, null);
                }

                delegate.didSMSVerifyHelperShowLoading(false);
            }

            @Override
            public void onCodeSent(@NonNull String verifyId, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                // Keeps the verification id and resend token, then turns loading off and advances
                // with NextStep(true), matching the non-Firebase path of the send reply.
                firebaseVerificationId = verifyId;
                firebaseResendToken = forceResendingToken;

                delegate.didSMSVerifyHelperShowLoading(false);
                delegate.didSMSVerifyHelperNextStep(true);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(@NonNull String s) {
                super.onCodeAutoRetrievalTimeOut(s);
            }
        };
    }

    public void startPhoneNumberVerification() {
        delegate.didSMSVerifyHelperShowLoading(true);
        Activity activity = MyApplication.getApplication().mCurrentActivity;
        // Joins the parts with a plus sign and a space, so countryCode "886" and phone "912345678"
        // give "+886 912345678". The current activity scopes the callbacks, and resendSMSCodeSec
        // is the timeout.
        String phoneNumber = "+" + countryCode + " " + phone;
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, resendSMSCodeSec, TimeUnit.SECONDS, activity, firebaseCallBack);
    }

    /**
     * Builds a credential from the stored verification id and the entered code, so it needs
     * onCodeSent to have run first.
     */
    public void verifyPhoneNumberWithCode() {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(firebaseVerificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    private void signInWithPhoneAuthCredential(final PhoneAuthCredential credential) {
        Activity activity = MyApplication.getApplication().mCurrentActivity;
        // On success it fetches the user's ID token without forcing a refresh, stores the
        // credential's SMS code and forwards the token to the server, whose reply turns loading
        // off. Any failure before that turns loading off here.
        auth.signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = task.getResult().getUser();
                    if (user != null) {
                        user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> getTokenResultTask) {
                                if (getTokenResultTask.isSuccessful()){
                                    String token = getTokenResultTask.getResult().getToken();
                                    // The credential may hold no SMS code when Firebase verified
                                    // on its own; a code in the server reply then replaces it.
                                    code = credential.getSmsCode();
                                    verifyCodeWithServer(token);
                                } else {
                                    delegate.didSMSVerifyHelperShowLoading(false);
                                }
                            }
                        });
                    } else {
                        delegate.didSMSVerifyHelperShowLoading(false);
                    }
                } else {
                    // Invalid credentials map to the wrong-code message, and other exceptions use
                    // their localized text. When the message is empty or missing, no alert is
                    // shown, but loading still turns off.
                    String errMsgForUser = "";
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        errMsgForUser = MyApplication.getApplication().getResources().getString(R.string.sms_error_code_invalid);
                    } else {
                        try {
                            errMsgForUser = task.getException().getLocalizedMessage();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only alert when there is a message to show
                    if (!TextUtils.isEmpty(errMsgForUser)) {
                        AppGlobal.showAlertConfirmOnly(MyApplication.getApplication().mCurrentActivity, errMsgForUser, null);
                    }

                    delegate.didSMSVerifyHelperShowLoading(false);
                }
            }
        });
    }

}
