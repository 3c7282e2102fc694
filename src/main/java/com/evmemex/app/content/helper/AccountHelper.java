/*
 * Starts the app's login paths (username and password, Facebook, LINE, Apple, SMS, sign-up and
 * auto login) from one shared instance, then runs a grouped after-login request and applies its
 * results. Provider tokens go to WebViewRequest for a social login, whose level decides whether to
 * finish, ask for an email or password, or fail. Password logins and sign-ups go through
 * AccountRequest. A login token from either route is saved in TokenHelper and followed by
 * doAfterLogin. That response is split into sections in mAfterLoginInfo, checked for app status,
 * then consumed section by section before the next screen opens. The host must call setDelegate
 * with its activity before any login, because dialogs, intents and results all use
 * mPushViewActivity.
 */
package com.evmemex.app.content.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.Dialog.AppleLoginDialog;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.sms.SmsPhoneActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.activity.yesno.search.YesNoSearchActivityFragment;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.global.AppNotificationSetting;
import com.evmemex.app.framework.Localization.LocalizationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.framework.facebook.FacebookSDKHelper;
import com.evmemex.app.framework.gcm.PlayServiceHelper;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.GroupedApiRequest;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.PhoneCountryCode;
import com.evmemex.app.request.Photo;
import com.evmemex.app.request.webView.request.WebViewRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate of its own AccountRequest, GroupedApiRequest and WebViewRequest and of its
 * alert views, so every asynchronous answer comes back into this class. It then reports the
 * outcome to mDelegate.
 */
public class AccountHelper implements AccountRequest.Delegate, GroupedApiRequest.Delegate, WebViewRequest.WebViewRequestDelegate, SingolAlertView.SingolAlertViewDelegate {

    // PUBLIC CONSTANT
    public final static int Type_Login_Normal = 1;
    /**
     * Login type values are stored in mLoginType and passed to the social login requests, so the
     * server can tell which provider issued mToken.
     */
    public final static int Type_Login_Facebook = 2;
    public final static int Type_Login_Line = 3;
    public final static int Type_Login_AccountKit = 4;
    public final static int Type_Login_SMS = 5;
    public final static int Type_Login_Apple = 6;

    public static final String Name_Social_Media_Facebook = "Facebook";
    public static final String Name_Social_Media_Line = "LINE";
    public static final String Name_Social_Media_Apple = "Apple";

    /**
     * Request codes for startActivityForResult. The host activity's result handler has to route
     * each one to the matching on...ActivityResult method.
     */
    public static final int AccountKit_REQUEST_CODE = 90;
    public static final int SMS_REQUEST_CODE = 91;
    public final static int APPLE_REQUEST_CODE = 92;
    public static final int LINE_REQUEST_CODE = 1000;
    /**
     * Passed both to LineLoginApi.getLoginIntent and to LineApiClientBuilder, so the login and the
     * later token read use the same channel.
     */
    private static final String CHANNEL_ID = "YOUR_LINE_CHANNEL_ID";
    /**
     * Keys of the sections in the grouped after-login and reopen responses, reused as keys of
     * mAfterLoginInfo.
     */
    public static String Type_appStatus = "appStatus";
    public static String Type_getCulture = "getCulture";
    public static String Type_appLabelList = "appLabelList";
    public static String Type_appTypeList = "appTypeList";
    public static String Type_loginResult = "loginResult";
    public static String Type_showWebview = "showWebview";
    public static String Type_showDailyPromote = "showDailyPromote";
    public static String Type_isUseGridView = "useGridView";
    public static String Type_showRace = "showRace";
    public static String Type_getUnreadCount = "getUnreadCount";
    public static String Type_updateUserDeviceToken = "updateUserDeviceToken";
    public static String Type_searchFromAge = "searchFromAge";
    public static String Type_searchToAge = "searchToAge";
    /**
     * Built only after a successful LINE login, in lineApiClientInitialize, and used right away to
     * read the current access token.
     */
    private static LineApiClient lineApiClient;
    // PRIVATE CASE
    private static AccountHelper sAccountHelper;
    /**
     * Set by each doLoginWith... method. It picks the provider sent with mToken and, for Apple,
     * whether the auth code is sent along.
     */
    public int mLoginType;
    public AccountHelperDelegate mDelegate;
    /**
     * Set at the start of a Facebook login and cleared by every success or failure callback below.
     */
    public boolean mIsFacebookLoggingIn;
    /**
     * When true, afterLoginAction only resets it and skips the success callback and navigation.
     * All login entry points here set it false.
     */
    public boolean mIsReloadData;
    private Context mContext;
    private CallbackManager mCallbackManager;
    private Activity mPushViewActivity;
    private AccountRequest mAccountRequest;
    private String mSignUpUsername;
    private String mSignUpPassword;
    /**
     * True during sign-up, or when the social login reports pIsFromSignUp. It sends
     * afterLoginAction to the profile editor instead of the main screen, and picks the retry
     * dialog in didGroupedApiRequestError.
     */
    private boolean mIsRegister;
    private boolean mIsAutoLogin;
    private WebViewRequest mWebViewRequest;
    private GroupedApiRequest mGroupedApiRequest;
    /**
     * The provider access token of the current social login. It is kept so the email or password
     * dialog can resend it with the extra input.
     */
    private String mToken;
    private String mProvider = "";
    /**
     * Time in milliseconds when the app last went inactive. Zero means it was never recorded, so
     * updateLoginDataActive does nothing.
     */
    private long mReloadDate = 0;
    /**
     * Facebook result handler. Success forwards the token to the server social login; cancel and
     * error both report failure, and error also shows the SDK message.
     */
    private FacebookCallback facebookCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            mToken = loginResult.getAccessToken().getToken();
            mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, "", mLoginType, "");
        }

        @Override
        public void onCancel() {
            callBackFailureWithoutAlert();
        }

        @Override
        public void onError(FacebookException error) {
            callBackFailureWithoutAlert();
            Toast.makeText(mPushViewActivity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    };
    private String mLoginUserName;
    private String mLoginPassword;

    /**
     * Lazily creates the single instance on first use. Each call with a non-null context then
     * replaces the stored context, so later preference and device-token reads use the newest one.
     */
    public static AccountHelper SharedHelper(Context pContext) {
        if (sAccountHelper == null)
            sAccountHelper = new AccountHelper(pContext);
        if (pContext != null)
            sAccountHelper.mContext = pContext;
        return sAccountHelper;
    }

    /**
     * Wires itself as delegate of all three request objects before any call, so no response can
     * arrive without a receiver. It also creates an empty map, so getAfterLoginData works before
     * the first login.
     */
    public AccountHelper(Context pContext) {
        this.mAccountRequest = new AccountRequest(pContext);
        this.mAccountRequest.mDelegate = this;
        this.mGroupedApiRequest = new GroupedApiRequest(pContext);
        this.mGroupedApiRequest.mDelegate = this;
        this.mWebViewRequest = new WebViewRequest(pContext);
        this.mWebViewRequest.mDelegate = this;
        this.mAfterLoginInfo = new HashMap<String, JSONObject>();
    }

    /**
     * Also clears mIsRegister, so a login started from a new screen does not inherit the
     * profile-editor route of an earlier sign-up.
     */
    public void setDelegate(AccountHelperDelegate pDelegate, Activity pPushViewActivity) {
        this.mIsRegister = false;
        setDelegate(pDelegate);
        setPushViewActivity(pPushViewActivity);
    }

    public void setDelegate(AccountHelperDelegate pDelegate) {
        this.mDelegate = pDelegate;
    }

    public void setPushViewActivity(Activity pPushViewActivity) {
        this.mPushViewActivity = pPushViewActivity;
    }

    /**
     * Credentials are kept in fields. The result comes back through
     * didAccountRequest_LoginFinished, or through didAccountRequest_Error with request type 1 or
     * 2.
     */
    public void doLoginWithUsername(String pEmail, String pPassword) {
        this.mLoginType = AccountHelper.Type_Login_Normal; //Normal

        this.mLoginUserName = pEmail;
        this.mLoginPassword = pPassword;
        this.mIsReloadData = false;

        this.mAccountRequest.doLogin(pEmail, pPassword);
    }

    public void doLoginWithFacebook() {
        /*
       Enable FACEBOOK
         */
        this.mLoginType = AccountHelper.Type_Login_Facebook; //FB
        this.mIsFacebookLoggingIn = true;
        this.mIsReloadData = false;

        // Logging out of the SDK first drops any earlier Facebook session, so the login dialog
        // asks again. The returned CallbackManager must stay stored, because
        // onFacebookActivityResult forwards the activity result through it to facebookCallBack.
        FacebookSDKHelper.sdkInitialize(this.mPushViewActivity);
        FacebookSDKHelper.logoutApp(this.mPushViewActivity);
        this.mCallbackManager = FacebookSDKHelper.loginApp(this.mPushViewActivity, Arrays.asList("email", "user_birthday", "user_photos", "user_gender"), facebookCallBack);
    }

    public void doLoginWithLine() {
        /*
        Enable LINE
         */
        this.mLoginType = AccountHelper.Type_Login_Line; //LINE
        // The LINE result arrives in the host's onActivityResult under LINE_REQUEST_CODE, and must
        // be passed to onLineActivityResult.
        Intent loginIntent = LineLoginApi.getLoginIntent(this.mPushViewActivity, CHANNEL_ID);
        this.mPushViewActivity.startActivityForResult(loginIntent, LINE_REQUEST_CODE);
    }

    public void doLoginWithApple() {
        this.mLoginType = AccountHelper.Type_Login_Apple; //APPLE

        // The sign-in page is shown in AppleLoginDialog. Its result extras are read in
        // onAppleActivityResult.
        String url = AppGlobal.getSignInWithAppleUrl(mPushViewActivity);
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(mPushViewActivity, AppleLoginDialog.class);
            intent.putExtra("url", url);
            mPushViewActivity.startActivityForResult(intent, APPLE_REQUEST_CODE);
        } else {
            // 沒有取得Apple登入的server，視為Apple平台登入失敗
            callBackFailureWithoutAlert();
        }
    }

    /**
     * Only opens the phone number screen with the given country list, and keeps provider. Handling
     * of the SMS_REQUEST_CODE result is outside this class.
     */
    public void doLoginWithSMS(ArrayList<PhoneCountryCode> arrayList, String userCountry, String desc, String provider) {
        this.mLoginType = AccountHelper.Type_Login_SMS; //SMS
        this.mProvider = provider;

        Intent intent = new Intent(this.mPushViewActivity, SmsPhoneActivity.class);
        intent.putParcelableArrayListExtra("countryCodeArrayList", arrayList);
        intent.putExtra("userCountry", userCountry);
        intent.putExtra("desc", desc);
        intent.putExtra("function", "Login");
        intent.putExtra("provider", provider);
        this.mPushViewActivity.startActivityForResult(intent, SMS_REQUEST_CODE);
    }

    /**
     * Email and password are kept, so didAccountRequest_SignUpFinished can log in with them right
     * after the account is created.
     */
    public void doSignUp(String pEmail, String pPassword, String pName, String pSex, String pBirthday) {
        this.mIsRegister = true;
        this.mIsReloadData = false;

        this.mSignUpUsername = pEmail;
        this.mSignUpPassword = pPassword;

        Member lMember = new Member();
        lMember.mEmail = pEmail;
        lMember.mPassword = pPassword;
        lMember.mName = pName;
        lMember.mBirthday = pBirthday;
        lMember.mGender = pSex;

        this.mAccountRequest.doSignUp(lMember);
    }

    /**
     * Returns false when no selected token exists, letting the caller show a login screen.
     * Otherwise it starts the after-login request in auto-login mode, which changes error handling
     * to offer a retry.
     */
    public boolean doAutoLogin() {
        if (TokenHelper.Selected_TokenInfo != null) {
            doAfterLogin(true);
            return true;
        } else {
            return false;
        }
    }

    public void doAfterLogin() {
        this.doAfterLogin(false);
    }

    /**
     * The stored push registration ID goes with the grouped request. The result arrives in
     * didGroupedApiRequestAfterLoginFinished, and failures arrive in didGroupedApiRequestError
     * with request type 1.
     */
    public void doAfterLogin(boolean pIsAutoLogin) {
        this.mIsAutoLogin = pIsAutoLogin;
        final String lDeviceToken = PlayServiceHelper.loadGCMRegistrationID(this.mContext);

        this.mGroupedApiRequest.requestAfterLoginWithDeviceToken(lDeviceToken, WebPromptHelper.WebPromptAction_Login, pIsAutoLogin);
    }

    /**
     * Falls back to the application's current activity when no push activity was set.
     */
    public void doLogout() {
        if (this.mPushViewActivity != null)
            this.doLogout(this.mPushViewActivity);
        else
            this.doLogout(MyApplication.getApplication().mCurrentActivity);
    }

    public void doLogout(Activity pActivity) {
        // Picks the context for the splash intent in order: the push activity, then the given
        // activity, then the application. The intent can still start when the caller's activity is
        // gone.
        Context pContext = this.mPushViewActivity;

        if (pContext == null) {
            if (pActivity != null) {
                pContext = pActivity;
            } else if (MyApplication.getApplication() != null) {
                pContext = MyApplication.getApplication();
            }
        }

        DataLoader.clearListingType();
        // Cleared before AppGlobal.Logout, so doReopen stops sending reopen requests even if that
        // call returns false.
        this.mIsLogged = false;
        if (AppGlobal.Logout(pActivity)) {
            // 取消Notification設定
            AppNotificationSetting.clearSharedPreferences();

            if (pContext != null) {
                Intent lSplashIntent = new Intent(pContext, SplashActivity.class);
                // CLEAR_TASK together with NEW_TASK makes the splash screen the only activity in a
                // new task. Back cannot return to logged-in screens. kFlag_isLogout tells the
                // splash screen it came from a logout.
                lSplashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                lSplashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                lSplashIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                lSplashIntent.putExtra("kFlag_isLogout", true);

                if (pActivity != null) {
                    pActivity.startActivity(lSplashIntent);
                    pActivity.finish();
                } else {
                    pContext.startActivity(lSplashIntent);
                }
            } else {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("Logout function error: Context is Null.");
            }
        }
    }

    public void doReopen() {
        // Runs only with a selected token and after afterLoginAction has completed a login in this
        // process. The result arrives in didGroupedApiRequestReopenFinished.
        if (TokenHelper.Selected_TokenInfo != null && this.mIsLogged) {
            final String lDeviceToken = PlayServiceHelper.loadGCMRegistrationID(this.mContext);

            this.mGroupedApiRequest.doReOpenWithDeviceToken(lDeviceToken, WebPromptHelper.WebPromptAction_ReActive);
        }
    }

    /**
     * Logs out first, which clears the session and starts the splash screen. It then stores and
     * saves the chosen token as the selected one.
     */
    public void switchAccount(Activity pActivity, TokenInfo pTokenInfo) {
        this.doLogout(pActivity);

        TokenHelper.Selected_TokenInfo = pTokenInfo;
        TokenHelper.SaveSelectedToken(this.mContext);
    }

    /**
     * Does nothing unless doLoginWithFacebook has created the callback manager.
     */
    public void onFacebookActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.mCallbackManager != null) {
            this.mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void pushToFirstPage(Activity aActivity) {
    }

    public void showPasswordInvalidView(String pMissingEmailTitle, String pMissingEmailMessage, String pCancel, String pOther) {
    }

    /**
     * Checks only button index 1. If that button is pressed and the first edit text does not match
     * the pattern, an invalid-email alert is shown and false is returned; every other case returns
     * true.
     */
    public Boolean didSingolAlertViewOnButtonClick(SingolAlertView pAlertView, int pButtonIndex) {
        if (pButtonIndex == 1) {
            String emailPattern = "^([0-9a-zA-Z]([\\+\\-_\\.][0-9a-zA-Z]+)*)+@(([0-9a-zA-Z][-\\w]*[0-9a-zA-Z]*\\.)+[a-zA-Z0-9]{2,3})$";
            if (!Pattern.matches(emailPattern, pAlertView.getEditText(0).getText())) {
                SingolAlertView alertView = new SingolAlertView(mPushViewActivity);
                alertView.setTitle(mPushViewActivity.getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title));
                alertView.addMessage(mPushViewActivity.getString(R.string.base_string_invalid_email));
                alertView.addButton(mPushViewActivity.getString(R.string.LandingActivity_FacebookReg_Confirm), null);
                alertView.show(mPushViewActivity);
                return false;
            }
        }

        return true;
    }

    /**
     * Type 2 asks for an email and resends the social login with it. Type 3 asks for a password
     * and uses the password variant. Any other type shows a password field, and confirm sends
     * nothing.
     */
    public void showInputAlertView(String pMissingEmailTitle, String pMissingEmailMessage, String pPlaceHolder, String pCancel, String pOther, int type) {
        // 要取得email的Alert
        final SingolAlertView alertView = new SingolAlertView(mPushViewActivity);
        alertView.setTitle(pMissingEmailTitle);
        alertView.addMessage(pMissingEmailMessage);
        alertView.addEditText("data");
        alertView.mDelegate = this;
        // Type 2 is Type_Login_Facebook's value, so the call from showEmailExistView gets the
        // email keyboard.
        if (type == 2) {
            alertView.getEditText("data").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            alertView.getEditText("data").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);//預設顯示輸入UI
        }
        alertView.getEditText("data").setHint(pPlaceHolder);
        // Cancel also ends the Facebook session, so the next Facebook login starts fresh.
        alertView.addButton(R.string.Cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookSDKHelper.logoutApp(mPushViewActivity);
                callBackFailureWithoutAlert();
            }
        });
        alertView.addButton(R.string.Confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String apple_code = "";
                // The Apple auth code saved in onAppleActivityResult is sent again only for Apple
                // logins. Other providers send an empty string.
                if (mLoginType == Type_Login_Apple) {
                    apple_code = mAuthCode;
                }
                if (type == 2)
                    mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, alertView.getEditText("data").getText().toString(), mLoginType, apple_code);
                else if (type == 3)
                    mWebViewRequest.requestSocialMediaLoginWithPassword(mPushViewActivity, mToken, alertView.getEditText("data").getText().toString(), mLoginType, apple_code);
            }
        });
        alertView.show(this.mPushViewActivity);
    }

    /**
     * Shown for social login level 3. Cancel signs out of Facebook and reports failure. The other
     * button reopens the email dialog, so a different address can be entered.
     */
    public void showEmailExistView(String pMissingEmailTitle, String pMissingEmailMessage, String pOther, String pCancel) {
        // Facebook帳號已存在的Alert
        SingolAlertView alertView = new SingolAlertView(mPushViewActivity);
        alertView.setTitle(pMissingEmailTitle).addMessage(pMissingEmailMessage)
                .addButton(pCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FacebookSDKHelper.logoutApp(mPushViewActivity);
                        callBackFailureWithoutAlert();
                    }
                });
        alertView.addButton(pOther, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 顯示要取得email的Alert
                String pMissingEmailTitle = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title);
                String pMissingEmailMessage = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message);
                String pPlaceHolder = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder);
                String pMissingEmailCancel = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
                String pMissingEmailOther = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Confirm);
                showInputAlertView(pMissingEmailTitle, pMissingEmailMessage, pPlaceHolder, pMissingEmailCancel, pMissingEmailOther, AccountHelper.Type_Login_Facebook);
            }
        });
        alertView.show(mPushViewActivity);
    }

    public void lineApiClientInitialize(){
        lineApiClient = new LineApiClientBuilder(mContext,CHANNEL_ID).build();
    }

    /**
     * Reads the result from the intent without checking requestCode or resultCode. The caller must
     * pass only the LINE login result.
     */
    public void onLineActivityResult(int requestCode, int resultCode, Intent data) {
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        switch (result.getResponseCode()) {

            case SUCCESS: lineApiClientInitialize();
                // The token is read from the freshly built API client rather than from the login
                // result. It then goes to the server social login under mLoginType.
                mToken = lineApiClient.getCurrentAccessToken().getResponseData().getAccessToken();
                mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, "", mLoginType, "");
                break;

            case CANCEL:
                Log.d("Line", "Login Cancel");
                callBackFailureWithoutAlert();
                break;
            default:
                Log.d("Line", "Login Fail");
                callBackFailureWithoutAlert();
        }
    }

    public void onAppleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        String token = "";
        String code = "";
        // A null intent, for example when the dialog closes without setting a result, leaves
        // result false and reports failure. The errorState extra is read but not used.
        if (data != null) {
            result = data.getBooleanExtra("result", false);
            data.getIntExtra("errorState", 0);
            code = data.getStringExtra("code");
            token = data.getStringExtra("token");
        }

        if (result) {
            // Apple登入成功
            this.mToken = token;
            // The auth code is kept in a field, because a later email or password dialog must send
            // it again with the same token.
            this.mAuthCode = code;
            mWebViewRequest.requestSocialMediaLogin(mPushViewActivity, mToken, "", mLoginType, mAuthCode);
        } else {
            callBackFailureWithoutAlert();
        }
    }

    private Map<String, JSONObject> mAfterLoginInfo;
    private String mAuthCode;

    /**
     * Wraps a stored section under one key. For example {"result":"1"} becomes
     * {"resultDict":{"result":"1"}}. A missing section, or one stored as null, returns null.
     */
    public JSONObject getAfterLoginDataWithResultDict(String type) {
        // 內部有{“resultDict” : ••}的結構
        JSONObject resultJSON = this.getAfterLoginData(type);
        if (resultJSON != null) {
            JSONObject singleJSON = new JSONObject();
            try {
                singleJSON.put("resultDict", resultJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return singleJSON;
        }

        return null;
    }

    /**
     * A key can be present with a null value, because the response handlers store whatever
     * getJSONObject returns. Both cases return null.
     */
    public JSONObject getAfterLoginData(String type) {
        if (mAfterLoginInfo.containsKey(type)) {
            return mAfterLoginInfo.get(type);
        }

        return null;
    }

    public void clearAfterLoginDataWithType(String type) {
        if (mAfterLoginInfo.containsKey(type)) {
            mAfterLoginInfo.remove(type);
        }
    }

    public void clearAfterLoginData() {
        mAfterLoginInfo.clear();
    }

    /**
     * Compares seconds since updateLoginDataInActive with the updateLoginDetails interval, which
     * defaults to 1200. After 1500 s away, lReloadTime is -1500, which is below -1200, so the
     * login record is refreshed; after 600 s nothing is sent.
     */
    public void updateLoginDataActive() {
        if (TokenHelper.Selected_TokenInfo != null) {
            if (this.mReloadDate == 0) {
                return;
            }
            int lTimeInterval = AppBuildInType.SharedBuildType().getIntegerValue("updateLoginDetails", 1200);
            // mReloadDate lies in the past, so this is minus the elapsed seconds, which is why the
            // test compares with the negated interval.
            long lReloadTime = (this.mReloadDate - System.currentTimeMillis()) / (long) 1000;
            if (lReloadTime < -lTimeInterval) {
                this.mAccountRequest.doUpdateLoginRecord(false);
            }
        }
    }

    public void updateLoginDataInActive() {
        this.mReloadDate = System.currentTimeMillis();
    }

    /**
     * Set only when afterLoginAction opens the first screen, and cleared by doLogout. doReopen
     * requires it.
     */
    private boolean mIsLogged;

    /**
     * Every exit from a login attempt clears mIsFacebookLoggingIn before notifying the delegate,
     * so the flag never outlives the attempt.
     */
    private void callBackSuccess() {
        this.mIsFacebookLoggingIn = false;
        if (this.mDelegate != null) {
            this.mDelegate.didLoginSuccess(this);
        }
    }

    private void callBackFailureWithoutAlert() {
        this.mIsFacebookLoggingIn = false;
        if (this.mDelegate != null) {
            this.mDelegate.didLoginFailure(this);
        }
    }

    /**
     * Only shows an alert. Unlike the other two callbacks it does not call the delegate.
     */
    private void callBackFailureWithTitle(String pTitle, String pMessage, String pCancel) {
        this.mIsFacebookLoggingIn = false;

        SingolAlertView alertView = new SingolAlertView(this.mPushViewActivity);
        alertView.setTitle(pTitle)
                .addMessage(pMessage)
                .addButton(pCancel, null)
                .show(this.mPushViewActivity);
    }

    /**
     * Maps the appStatus section to a status code for GeneralHelper. The code starts at 3 and
     * changes only when result is "1": forceUpdate "1" gives 1; canUseApp false gives 5;
     * forceUpdate "2" gives 2; maintenance "false" gives 0. So
     * {"result":"1","forceUpdate":"0","maintenance":"false"} gives 0.
     */
    public boolean checkServerStatus(JSONObject pData) {
        String lstatus = "";
        String lForceUpdate = "";
        String lmaintenance = "";
        String lReConnectInterval = "0";
        boolean lCanUseApp = true;
        String lAppStatusMessage = "";

        int lStatusType = 3;
        try {

            lstatus = pData.optString("result", "");
            lAppStatusMessage = pData.optString("message", "");
            lForceUpdate = pData.optString("forceUpdate", "");
            lmaintenance = pData.optString("maintenance", "");
            // A missing useAppRights object counts as allowed with a reconnect interval of "0".
            lCanUseApp = (pData.optJSONObject("useAppRights") == null) ? true : pData.optJSONObject("useAppRights").optBoolean("canUseApp", true);
            lReConnectInterval = (pData.optJSONObject("useAppRights") == null) ? "0" : pData.optJSONObject("useAppRights").optString("reConnectInterval", "0");

            if (lstatus.equals("1")) {
                if (lForceUpdate.equals("1"))
                    lStatusType = 1;
                else if (!lCanUseApp) {
                    // A block records its start time and the server's reconnect interval in shared
                    // app status, so the wait can be checked later.
                    AppGlobal.setSharedAppStatus(mContext, AppGlobal.AppStatus_StartBlockUseTime, String.valueOf(System.currentTimeMillis()));
                    AppGlobal.setSharedAppStatus(mContext, AppGlobal.AppStatus_ReConnectInterval, lReConnectInterval);
                    lStatusType = 5;
                } else if (lForceUpdate.equals("2"))
                    lStatusType = 2;
                else if (lmaintenance.equals("false"))
                    lStatusType = 0;
            }
        } catch (Exception e) {
        }

        Log.e("appStatusMessage","appStatusMessage:"+lAppStatusMessage);

        return GeneralHelper.isPassAppStatusChecking(this.mPushViewActivity, lStatusType,lAppStatusMessage);
    }

    /**
     * Applies the server culture only when result is "1" and a delegate is set. Errors are
     * swallowed, so a bad section leaves the current locale.
     */
    public void updateCulture(JSONObject pData) {
        try {
            String result = pData.optString("result", "");
            String message = pData.optString("message", "");

            String culture = pData.optString("culture", "");
            if (result.equals("1")) {
                if (mDelegate != null) {
                    LocalizationHelper.setLocalization(mPushViewActivity, culture);
                }
            }
        } catch (Exception e) {

        }
    }

    public void updateAppType(JSONObject pData) {
        try {
            // getJSONArray throws when localizedSelection is missing. The JSONException then skips
            // every later step of this method.
            JSONArray localizedSelection = pData.getJSONArray("localizedSelection");
            AppBuildInType.SharedBuildType().addLocalizedSelection(localizedSelection);

            if (pData.has("timerInterval")) {
                JSONObject lJSONObject = pData.getJSONObject("timerInterval");
                AppBuildInType.SharedBuildType().addOtherType(lJSONObject);
            }
            if (pData.has("sendYesNoCondition")) {
                JSONObject lJSONObject = pData.getJSONObject("sendYesNoCondition");
                AppBuildInType.SharedBuildType().addOtherType(lJSONObject);
            }
            if (pData.has("retryData")) {
                JSONObject lJSONObject = pData.getJSONObject("retryData");
                AppBuildInType.SharedBuildType().addOtherType(lJSONObject);
            }

            if (pData.has("notificationAlert")) {
                JSONObject lJSONObject = pData.getJSONObject("notificationAlert");
                AppBuildInType.SharedBuildType().addOtherType(lJSONObject);
            }

            // optString gives an empty string for a missing key, so these two types are always
            // written, possibly empty.
            AppBuildInType.SharedBuildType().addType("appPreLoadPage", pData.optString("appPreLoadPage"));

            AppBuildInType.SharedBuildType().addType("paymentTerms", pData.optString("paymentTerms"));

            if (pData.has("contactEmails")) {
                JSONObject lJSONObject = pData.getJSONObject("contactEmails");
                AppBuildInType.SharedBuildType().addOtherType(lJSONObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateLoginRecord(JSONObject pData) {
        try {
            String result = pData.optString("result", "");
            String message = pData.optString("message", "");

            if (result.equals("1")) {
                Member lMember = null;
                // memberData can be an array or a single object. For an array only the first
                // element is used.
                if (pData.has("memberData")) {
                    JSONArray lMemberArray = pData.optJSONArray("memberData");
                    if (lMemberArray == null)
                        lMember = new Member(pData.optJSONObject("memberData"));
                    else
                        lMember = new Member(lMemberArray.optJSONObject(0));
                }
                boolean showDailyPromote = pData.optBoolean("showDailyPromote", false);
                int showPopUpType = pData.optInt("showPopUpType", 0);
                String deviceId = pData.optString("deviceID", "");
                // The server device ID is saved first in the "deviceID" preferences. loadDeviceID
                // then copies it into ETUrlConnection, so later connections send it.
                SharedPreferences preferences = mContext.getSharedPreferences("deviceID", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("deviceID", deviceId);
                editor.apply();

                loadDeviceID(mContext);
                didAccountRequest_UpdateLoginRecordFinished(lMember, message, showDailyPromote, showPopUpType);
            }
        } catch (Exception e) {

        }
    }

    public void updateDailyPromoteRecord(JSONObject pData) {
        try {
            String result = pData.optString("result", "");
            String message = pData.optString("message", "");

            if (result.equals("1")) {
                // Only the pop-up type is taken from this section. It replaces any value set from
                // the login record just before.
                AppGlobal.showPopUpType = pData.optInt("showPopUpType", 0);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Keeps the unread-count and device-token sections only when their result is "1". Other
     * results are removed, so readers of getAfterLoginData see only successful data.
     */
    public void updateOther() {
        String[] lOtherTypeArray = new String[]{Type_getUnreadCount, Type_updateUserDeviceToken};
        for (String type : lOtherTypeArray) {
            JSONObject pData = this.getAfterLoginData(type);
            if (pData != null) {
                String result = pData.optString("result", "");
                if (!result.equals("1")) {
                    clearAfterLoginDataWithType(type);
                }
            }
        }
    }

    @Override
    public void didRequestAppStatus(WebViewRequest pRequest, int pType, String pData) {

    }

    @Override
    public void didTokenError(boolean isExpired) {
        // Any token error, expired or not, forces a new login.
        GeneralHelper.isForceReLogin(mContext, null, true);
    }

    @Override
    public void didAccountRequest_SignUpFinished(String pData) {
        // An empty response means sign-up succeeded. It then logs in with the stored credentials
        // and logs the sign-up event; a non-empty response does nothing here.
        if (pData.isEmpty()) {
            this.doLoginWithUsername(this.mSignUpUsername, this.mSignUpPassword);

            AppPixel.LogSignUp(this.mPushViewActivity);
        }
    }

    @Override
    public void didRequestUpdateDeviceToken(WebViewRequest pRequest, int pType) {

    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo pTokenInfo) {
        // Saving the token before doAfterLogin lets the grouped after-login request use it.
        TokenHelper.Selected_TokenInfo = pTokenInfo;
        TokenHelper.SaveSelectedToken(this.mContext);

        this.doAfterLogin(false);
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String pData, TokenInfo pTokenInfo) {

    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String pData) {

    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String pData) {
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String pData, TokenInfo pTokenInfo) {
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String pData) {

    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String pData, TokenInfo pTokenInfo) {

    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member member, String message, boolean showDailyPromote, int showPopUpType) {
        // The login user key and member are stored globally and saved to the profile before the
        // merge below.
        AppGlobal.setSharedLoginUserPkey(mPushViewActivity, member.mPkey);
        AppGlobal.setLoginUserPkey(member.mPkey);
        AppGlobal.sMember = member;
        Member.SaveProfile(mPushViewActivity, member);

        // When a global member exists, the server data is merged in, the password is cleared
        // before saving, and the notification sound and vibration choices are copied into the
        // "singol" preferences.
        if (AppGlobal.mMember() != null) {
            AppGlobal.mMember().setProfileInfo(member, 1);
            AppGlobal.mMember().mPassword = null;
            Member.SaveProfile(mPushViewActivity, AppGlobal.mMember());
            // 彈窗key
            AppGlobal.showPopUpType = showPopUpType;
            SharedPreferences preferences = mContext.getSharedPreferences("singol", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("EnableNotificationVibrate", AppGlobal.mMember().mEnableNotificationVibrate);
            editor.putBoolean("EnableNotificationSound", AppGlobal.mMember().mEnableNotificationSound);
            editor.apply();
        }

        MyApplication.getApplication().checkDailyPromote();
        // 聊天中不彈窗
        if (MyApplication.getApplication().mCurrentActivity instanceof UserBCChatActivity) {
            AppGlobal.showPopUpType = 0;
        }
    }

    @Override
    public void didAccountRequest_Error(AccountRequest pRequest, int pRequestType, String pErrorMessage, ETConnection.ConnectionErrorType pErrorType, int pErrorCode) {
        // Only request types 1 and 2 show the error and report login failure; other account
        // request errors are ignored here.
        if (pRequestType == 2 || pRequestType == 1) {
            AppGlobal.showAlertConfirmOnly(this.mContext, AppGlobal.showErrorMeesageWithType(mContext, pErrorMessage, pErrorType, this, pRequest, pRequestType, pErrorCode), null);

            this.callBackFailureWithoutAlert();
        }
    }

    /**
     * optJSONObject returns null when the key is missing or holds a non-object, so each section in
     * the map is either an object or null.
     */
    public JSONObject getJSONObject(JSONObject data, String key) {
        try {
            return data.optJSONObject(key);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String pErrorMessage, TokenInfo pTokenInfo) {

    }

    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean pIsSuccess, String pResultMessage, JSONObject pData) {
        // A null response only shows an alert, and the delegate is not notified.
        if (pData == null) {
            this.callBackFailureWithTitle(mPushViewActivity.getResources().getString(R.string.Activity_Msg_Alert_Title), pResultMessage, this.mPushViewActivity.getResources().getString(R.string.Confirm));
        } else {
            // A new map replaces the old one, so sections from an earlier login or reopen cannot
            // leak into this one.
            this.mAfterLoginInfo = new HashMap<String, JSONObject>();
            this.mAfterLoginInfo.put(Type_appStatus, this.getJSONObject(pData, Type_appStatus));
            this.mAfterLoginInfo.put(Type_getCulture, this.getJSONObject(pData, Type_getCulture));
            this.mAfterLoginInfo.put(Type_appLabelList, this.getJSONObject(pData, Type_appLabelList));
            this.mAfterLoginInfo.put(Type_appTypeList, this.getJSONObject(pData, Type_appTypeList));
            this.mAfterLoginInfo.put(Type_loginResult, this.getJSONObject(pData, Type_loginResult));
            this.mAfterLoginInfo.put(Type_showWebview, this.getJSONObject(pData, Type_showWebview));
            this.mAfterLoginInfo.put(Type_showDailyPromote, this.getJSONObject(pData, Type_showDailyPromote));
            this.mAfterLoginInfo.put(Type_getUnreadCount, this.getJSONObject(pData, Type_getUnreadCount));

            // 佈局
            boolean isUseGridView = pData.optBoolean(Type_isUseGridView, false);
            AppGlobal.setIsUseGridView(mContext, isUseGridView);

            // 種族
            boolean isShowRace = pData.optBoolean(Type_showRace, false);
            AppGlobal.setShowRace(mContext, isShowRace);

            // 軟顯示歲數範圍 設置默认的年龄范围
            int searchFromAge = pData.optInt(Type_searchFromAge, 0);
            int searchToAge = pData.optInt(Type_searchToAge, 0);
            if (searchFromAge > 0 && searchToAge > 0) {
                YesNoSearchActivityFragment.saveWhenNil(mContext, searchFromAge, searchToAge);
            }

            this.mAfterLoginInfo.put(Type_updateUserDeviceToken, this.getJSONObject(pData, Type_updateUserDeviceToken));
            // When the app status check fails, GeneralHelper shows its alert. This listener then
            // continues the login through afterLoginAction when that alert's cancel callback
            // fires.
            GeneralHelper.setListener(new GeneralHelper.AppStatusAlertListener() {
                @Override
                public void didAppStatusAlertCancel() {
                    afterLoginAction();
                }
            });

            // Badge reloading is paused during the status check and resumed only on the direct
            // pass path; the listener path does not resume it here.
            BadgeReloadHelper.sStopReloadBadge = true;

            if (this.checkServerStatus(this.getAfterLoginData(Type_appStatus))) {
                BadgeReloadHelper.sStopReloadBadge = false;
                afterLoginAction();
            }
        }
    }

    /**
     * Consumes the sections in a fixed order, clearing each after use. Culture is set before the
     * app types and the login record are applied. appLabelList and showWebview stay in the map for
     * other readers.
     */
    private void afterLoginAction() {
        this.clearAfterLoginDataWithType(Type_appStatus);

        this.updateCulture(this.getAfterLoginData(Type_getCulture));
        this.clearAfterLoginDataWithType(Type_getCulture);

        this.updateAppType(this.getAfterLoginData(Type_appTypeList));
        this.clearAfterLoginDataWithType(Type_appTypeList);

        this.updateLoginRecord(this.getAfterLoginData(Type_loginResult));
        this.clearAfterLoginDataWithType(Type_loginResult);

        this.updateDailyPromoteRecord(this.getAfterLoginData(Type_showDailyPromote));
        this.clearAfterLoginDataWithType(Type_showDailyPromote);

        this.updateOther();

        if (this.mIsReloadData) {
            this.mIsReloadData = false;
        } else {
            this.callBackSuccess();

            Intent lIntent = null;
            // A new registration, or a member locked into profile editing, goes to the profile
            // editor with a temporary copy of the member; everyone else goes to the main screen.
            if (this.mIsRegister || AppGlobal.mMember().mLockInEditProfile) {
                SelfProfileActivity.setTempMemberData(AppGlobal.mMember()); //建立暫時使用的Myprofile
                lIntent = new Intent(this.mPushViewActivity, SelfProfileActivity.class);
                lIntent.putExtra("userKey", AppGlobal.mMember().mPkey);
                lIntent.putExtra("signup", true);
            } else {
                lIntent = new Intent(this.mPushViewActivity, MainContentActivity.class);
            }

            // Marked logged in before the screen starts, which enables later reopen requests.
            this.mIsLogged = true;
            this.mPushViewActivity.startActivity(lIntent);
        }
    }

    @Override
    public void didGroupedApiRequestReopenFinished(boolean pIsSuccess, String pResultMessage, JSONObject pData) {
        // The daily promote check runs before the null test, even when the reopen response failed.
        MyApplication.getApplication().checkDailyPromote();

        if (pData == null) {
            this.callBackFailureWithTitle(mPushViewActivity.getResources().getString(R.string.Activity_Msg_Alert_Title), pResultMessage, this.mPushViewActivity.getResources().getString(R.string.Confirm));
        } else {
            // Reopen keeps only the app status, web view and device-token sections. The earlier
            // login sections are dropped.
            this.mAfterLoginInfo = new HashMap<String, JSONObject>();
            this.mAfterLoginInfo.put(Type_appStatus, this.getJSONObject(pData, Type_appStatus));
            this.mAfterLoginInfo.put(Type_showWebview, this.getJSONObject(pData, Type_showWebview));
            this.mAfterLoginInfo.put(Type_updateUserDeviceToken, this.getJSONObject(pData, Type_updateUserDeviceToken));

            GeneralHelper.setListener(new GeneralHelper.AppStatusAlertListener() {
                @Override
                public void didAppStatusAlertCancel() {
                    reopenAction();
                }
            });

            BadgeReloadHelper.sStopReloadBadge = true;

            if (this.checkServerStatus(this.getAfterLoginData(Type_appStatus))) {
                BadgeReloadHelper.sStopReloadBadge = false;
                reopenAction();
            }
        }
    }

    /**
     * Shows the reactivation prompt, filters the other sections, then reports success to the
     * delegate.
     */
    private void reopenAction() {
        WebPromptHelper.SharedHelper(mContext);
        WebPromptHelper.showPromptViewWithAction(WebPromptHelper.WebPromptAction_ReActive);

        this.updateOther();
        this.callBackSuccess();
    }

    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String pResultMessage, Member pNowMember, Member pLoginMember, Blog pBlogData, ArrayList<Photo> pPhotoArray, Boolean pCheckChatBlock) {

    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest pRequest, int pRequestType, String pErrorMessage, ETConnection.ConnectionErrorType pErrorType, int pErrorCode) {
        // Checks forced re-login first. When that check returns true, nothing else happens.
        if (!GeneralHelper.isForceReLogin(mPushViewActivity, pErrorType, pErrorCode)) {
            if (pRequestType == 1) {
                // 來自於SignUp或是自動登入
                if (this.mIsRegister || this.mIsAutoLogin) {
                    AppGlobal.showAlertConfirmAndRetry(mPushViewActivity, AppGlobal.showErrorMeesageWithType(mPushViewActivity, pErrorMessage, pErrorType, this, pRequest, pRequestType, pErrorCode), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callBackFailureWithoutAlert();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doAfterLogin(mIsAutoLogin);
                        }
                    });
                } else {
                    // 不是自動登入路由過來的
                    if (GeneralHelper.isForceReLogin(mPushViewActivity, pErrorType, pErrorCode)) {
                        return;
                    }

                    AppGlobal.showAlertConfirmOnly(this.mPushViewActivity, AppGlobal.showErrorMeesageWithType(mPushViewActivity, pErrorMessage, pErrorType, this, pRequest, pRequestType, pErrorCode), null);
                    this.callBackFailureWithoutAlert();
                }
            } else if (pRequestType == 2) {
                // Reopen errors are retried after 5000 ms with no limit on attempts. doReopen's
                // own checks stop the retries once the user is logged out.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        doReopen();
                    }
                }, 5000); //5 seconds
            }
        }
    }

    /**
     * UI 登入彈窗
     *
     * @param pRequest
     * @param pLoginLevel
     * @param pIsFromSignUp
     * @param pTokenInfo
     * @param pResultMessage
     */
    @Override
    public void didRequestSocialMediaLogin(WebViewRequest pRequest, int pLoginLevel, boolean pIsFromSignUp, TokenInfo pTokenInfo, String pResultMessage) {
        // 1：成功
        // 2：需要填寫信箱
        // 3：已經註冊過，請使用email登入
        if (pLoginLevel == 2) {
            // Level 2 asks for an email. Type 2 makes the confirm button resend the social login
            // with that email.
            showInputAlertView(mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Title),
                    mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_Message),
                    mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_MissingEmail_PlaceHolder),
                    mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel),
                    mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Confirm), 2);
        } else if (pLoginLevel == 3) {
            String pEmailRegisterOtherTitle = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Title);
            String pEmailRegisterOtherMessage = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_Message);
            String pCancel = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_Cancel);
            String pOther = mPushViewActivity.getResources().getString(R.string.LandingActivity_FacebookReg_EmailExist_OtherEmail);
            showEmailExistView(pEmailRegisterOtherTitle, pEmailRegisterOtherMessage, pOther, pCancel);
            return;
        } else if (pLoginLevel == 6) {
            // Level 6 shows the server message as a login failure and ends the Facebook session.
            String title=mPushViewActivity.getResources().getString(R.string.login_fail_title);
            AppGlobal.showAlertConfirmOnly(mPushViewActivity, title,pResultMessage,null);
            //取消登入
            FacebookSDKHelper.logoutApp(mPushViewActivity);
            this.callBackFailureWithoutAlert();
        } else if (pLoginLevel == 1) {
            // 登入成功
            TokenHelper.Selected_TokenInfo = pTokenInfo;
            // Level 1 saves the token and records whether this was a sign-up. That choice decides
            // where afterLoginAction navigates; it then runs the after-login request with auto
            // login off.
            TokenHelper.SaveSelectedToken(mPushViewActivity);
            this.mIsRegister = pIsFromSignUp;
            this.mIsAutoLogin = false;

            if (this.mIsRegister) {
                // 註冊成功
                AppPixel.LogSignUp(this.mPushViewActivity);
            }

            this.doAfterLogin();
        } else if (pLoginLevel == 0) {
            // Level 0 shows a generic message and ends the Facebook session. Levels other than 0,
            // 1, 2, 3 and 6 do nothing.
            Toast.makeText(mPushViewActivity, R.string.fb_unknown, Toast.LENGTH_LONG).show();
            FacebookSDKHelper.logoutApp(mPushViewActivity);
            this.callBackFailureWithoutAlert();
        }
    }

    public static void loadDeviceID(Context pContext) {
        SharedPreferences preferences = pContext.getSharedPreferences("deviceID", Context.MODE_PRIVATE);
        // Empty string when no device ID has been saved yet.
        ETUrlConnection.sDeviceID = preferences.getString("deviceID", "");
    }

    /**
     * Receives the outcome of a login attempt. Failures shown only through
     * callBackFailureWithTitle do not reach it.
     */
    public interface AccountHelperDelegate {
        void didLoginSuccess(AccountHelper pSelf);

        void didLoginFailure(AccountHelper pSelf);
    }
}
