/*
 * Runs the app's startup sequence behind a splash screen and then hands off to a deep link,
 * auto-login or the landing page. onCreate records any push-notification context into AppGlobal
 * and starts a deferred Facebook app-link fetch. onResume waits briefly for a push registration
 * token and then walks a step counter, mStartAppStep, through app status, server domain, culture
 * and auto-login requests. Each step's delegate callback advances the counter. Error callbacks
 * show a retry-only alert that reruns the same step. Step 4 calls doStartApp, whose login result
 * arrives back through the AccountHelper delegate methods.
 */
package com.evmemex.app.content.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.graphics.drawable.DrawableCompat;

import com.facebook.applinks.AppLinkData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.content.helper.DeepLinkHelper;
import com.evmemex.app.content.helper.InstallReferrerHelper;
import com.evmemex.app.framework.Localization.LocalizationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.framework.gcm.PlayServiceHelper;
import com.evmemex.app.framework.other.BuildInType;
import com.evmemex.app.request.Blog;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.GeneralRequest;
import com.evmemex.app.request.GroupedApiRequest;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.NotificationAccessLogRequest;
import com.evmemex.app.request.Photo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the delegates of every request it starts, so all request results come back to this
 * activity and move the startup step machine forward.
 */
public class SplashActivity
        extends Activity
        implements AccountHelper.AccountHelperDelegate
                , GeneralRequest.GeneralRequestDelegate
                , GroupedApiRequest.Delegate
                , NotificationAccessLogRequest.Delegate {

    /**
     * Milliseconds spent so far waiting for a token, increased by 250 per retry. It is never
     * reset, so a later onResume does not get a fresh wait.
     */
    private float mGetGCMCount = 0;
    /**
     * Intent extra key. Only its presence is checked, and when present step 3 skips the auto-login
     * request.
     */
    public static final String kFlag_isLogout = "kFlag_isLogout";
    /**
     * Current startup step. It is -1 until doRequestStep runs, then 0 to 4 as doNextRequest
     * advances it.
     */
    private int mStartAppStep               = -1;
    private GeneralRequest mGeneralRequest;
    private GroupedApiRequest mGroupedApiRequest;
    private NotificationAccessLogRequest mNotificationAccessLogRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        InstallReferrerHelper.requestInstallReferrer(getApplicationContext());

        // mutate() gives this bar its own drawable state, so tinting it does not recolour other
        // views that share the same resource. The tinted copy is then set back on the bar.
        Drawable drawable = ((ProgressBar)findViewById(R.id.landing_progress)).getIndeterminateDrawable();
        if (drawable != null) {
            drawable = drawable.mutate();
            DrawableCompat.setTint(drawable, getResources().getColor(R.color.colorPrimary));
            ((ProgressBar)findViewById(R.id.landing_progress)).setIndeterminateDrawable(drawable);
        }
        // Created once per activity with this as delegate. Their callbacks are what call
        // doNextRequest(true), so the order of steps depends on each request reporting back here.
        mGeneralRequest = new GeneralRequest(this);
        mGeneralRequest.mDelegate = this;
        mGroupedApiRequest = new GroupedApiRequest(this);
        mGroupedApiRequest.mDelegate = this;
        mNotificationAccessLogRequest = new NotificationAccessLogRequest(this);
        mNotificationAccessLogRequest.mDelegate = this;

        // 檢查有無 push notifications 傳進來的資訊
        String strNotificationType = getNotificationType();
        // getNotificationType returns an empty string when no notification extra exists. Any
        // non-empty type is logged. Only Chat, BrowseRecord, BlogLike, BlogReply and
        // BlogInnerReply also raise an AppGlobal flag, so YesNo and UploadPhoto are logged only.
        if (strNotificationType.isEmpty() == false) {
            mNotificationAccessLogRequest.Add(strNotificationType);
            if (strNotificationType.equals("Chat") == true)
                AppGlobal.isChatNotificationReceived = true;
            if (strNotificationType.equals("BrowseRecord") == true)
                AppGlobal.isBrowseNotificationReceived = true;
            if (strNotificationType.equals("BlogLike") == true)
                AppGlobal.isBlogLikeNotificationReceived = true;
            if (strNotificationType.equals("BlogReply") == true)
                AppGlobal.isBlogReplyNotificationReceived = true;
            if (strNotificationType.equals("BlogInnerReply") == true)
                AppGlobal.isBlogInnerReplyNotificationReceived = true;

            // These keys are copied only for notification launches, and only when the extra is
            // present, so earlier AppGlobal values are otherwise left unchanged.
            if (getIntent().hasExtra("skey") == true)
                AppGlobal.notificationReceivedPkey = getIntent().getStringExtra("skey");
            if (getIntent().hasExtra("rkey") == true)
                AppGlobal.notificationReceivedRandomKey = getIntent().getStringExtra("rkey");
        }

        //get Facebook open link.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        // The completion can deliver null when no deferred link exists. Any
                        // exception here is printed and recorded in Crashlytics instead of
                        // escaping the callback.
                        try {
                            if (appLinkData != null) {
                                Uri targetUri = appLinkData.getTargetUri();
                                String strTargetUri = targetUri.toString();
                                if (!TextUtils.isEmpty(strTargetUri)) {
                                    Log.d("Deep Link", strTargetUri);
                                    AppGlobal.setFacebookDeferredDeepLink(SplashActivity.this, strTargetUri);
                                    // The device token update is posted to the UI thread rather
                                    // than run directly in the SDK's completion callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyApplication.getApplication(SplashActivity.this).doUpdateDeviceToken();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }
                    }
                }
        );
    }

    /**
     * Maps launch extras to one type string, checked in a fixed order. An explicit
     * notificationType wins, and otherwise the first legacy flag found picks the type, for example
     * isBrowseNotification gives BrowseRecord. With none present the result is an empty string,
     * not null.
     */
    private String getNotificationType() {
        String strNotificationType = "";
        if (getIntent().hasExtra("notificationType") == true)
            strNotificationType = getIntent().getStringExtra("notificationType");
        else if (getIntent().hasExtra("isChatNotification") == true)
            strNotificationType = "Chat";
        else if (getIntent().hasExtra("isBrowseNotification") == true)
            strNotificationType = "BrowseRecord";
        else if (getIntent().hasExtra("isYesNoNotification") == true)
            strNotificationType = "YesNo";
        else if (getIntent().hasExtra("isUploadNotification") == true)
            strNotificationType = "UploadPhoto";
        else if (getIntent().hasExtra("isBlogLikeNotification") == true)
            strNotificationType = "BlogLike";
        return strNotificationType;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppPixel.setScreenName(this, "SplashScreen");
        //Make sure the GCM token is registered first.
        if (getIntent().hasExtra("isQuitApp") == true && getIntent().getStringExtra("isQuitApp").trim().toLowerCase().equals("true")) {
            System.exit(0);
        } else {
            StartAppWithGCMToken();
        }
    }

    /**
     * Retries every 250 ms while the stored token is null or the text Null. The wait is capped:
     * 5000 / 250 = 20 retries, about 5 seconds. After that the startup steps run even without a
     * token. Because onResume calls this each time, the steps restart from 0 on every resume.
     */
    public void StartAppWithGCMToken() {
        String strGCMToken = PlayServiceHelper.loadGCMRegistrationID(this);
        if ("Null".equalsIgnoreCase(strGCMToken) || strGCMToken == null) {
            if (mGetGCMCount < (10 * 500)) {
                mGetGCMCount += 250;
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StartAppWithGCMToken();
                    }
                }, 250);
                return;
            }
        }
        // The device ID must be loaded before step 0, because the requests that follow run right
        // after this call.
        AccountHelper.loadDeviceID(this);//Make sure that the Device ID is loaded here first.
        doRequestStep(0);//Start the startup request steps
    }

    /**
     * Sets the counter and reruns that step without advancing. Error retries use the same
     * doNextRequest(false) path to repeat a failed step.
     */
    private void doRequestStep(int iStartStep) {
        mStartAppStep = iStartStep;
        doNextRequest(false);
    }
    /**
     * Each case issues one asynchronous request whose callback calls doNextRequest(true). For
     * example, didRequestAppDomain at step 1 leads to step 2, the culture request. Any number
     * outside 0 to 4 does nothing.
     */
    private void doNextRequest(boolean bIsNext) {
        mStartAppStep += (bIsNext == true ? 1:0);
        switch (mStartAppStep) {
            case 0: //Check App is Released.
                mGeneralRequest.requestAppStatus();
                break;
            case 1: //Get App URL
                mGeneralRequest.requestGetAppDomain();
                break;
            case 2://Load App Settings.
                mGeneralRequest.requestAppCulture(LocalizationHelper.getCurrentAppLocale().toString());
                break;
            case 3: // Try to Do Auto Login first.
            {
                // A logout launch skips the auto-login request and jumps straight to step 4 in the
                // same call.
                if (getIntent().hasExtra(kFlag_isLogout) == true) {
                    doNextRequest(true);
                } else {
                    mGroupedApiRequest.doCheckAutoLogin(PlayServiceHelper.loadGCMRegistrationID(getApplicationContext()), getApplication());
                }
            }
            break;
            case 4: // Start App.
                doStartApp();
                // After the handoff the counter is set back to 1, not left at 4.
                mStartAppStep = 1;
                break;
        }
    }

    /**
     * When deepLinkCome reports true, nothing more runs here. Otherwise the saved token is loaded
     * before AccountHelper is wired to this activity, so its auto-login can see the token. A false
     * return from doAutoLogin means it failed at once. Any later result arrives through
     * didLoginFailure or didLoginSuccess.
     */
    public void doStartApp() {
        if (DeepLinkHelper.SharedHelper(this).deepLinkCome(this, getIntent()) == true)
            return;
        TokenHelper.LoadSelectedToken(this);
        // Registers this activity as the AccountHelper delegate, so the login callbacks below are
        // the ones that receive the outcome.
        AccountHelper.SharedHelper(this).setDelegate(this, this);
        if (AccountHelper.SharedHelper(this).doAutoLogin() == false)
            openLandingPage();//Auto Login Failure.
    }

    /**
     * Global dialogs are dismissed first, and finish() removes the splash so back from the landing
     * page does not return here.
     */
    public void openLandingPage() {
        AppGlobal.dismissAllGlobalDialog();
        startActivity(new Intent(this, LandingActivity.class));
        finish();
    }

    @Override
    public void didLoginFailure(AccountHelper accountHelper) {
        openLandingPage();
    }

    /**
     * Success needs no action in this activity.
     */
    @Override public void didLoginSuccess(AccountHelper accountHelper) {}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back returns false without calling super, so Activity's default back handling in
            // onKeyDown never runs while the splash is shown.
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void didRequestAppStatus(GeneralRequest generalRequest, int status, String message) {
        // If the status check does not pass, the chain stops here with no retry, because
        // doNextRequest is not called. Skipping an optional update goes on with the next step.
        GeneralHelper.setListener(() -> doNextRequest(true));
        if (GeneralHelper.isPassAppStatusChecking(this, status, message) == true)
            doNextRequest(true);
    }

    @Override
    public void didRequestAppDomain(GeneralRequest generalRequest, String appDomainURL, String appGetServerURL, String signInWithAppleURL) {
        if ("pro".equals("dev")) {
            Log.d("Debug", "Setup Domain URL:" + appDomainURL);
            appGetServerURL = appDomainURL = "https://androidapi.example";
        }
        // The domains received are stored in AppGlobal before step 2, so requests from that step
        // on use them.
        AppGlobal.setSignInWithAppleUrl(this, signInWithAppleURL);
        AppGlobal.Server_App = appGetServerURL;
        AppGlobal.Server_Api = appDomainURL;
        // The push token goes to the server once it is known and the server address is set.
        MyApplication.getApplication(this).doUpdateDeviceToken();
        doNextRequest(true);
    }

    @Override
    public void didRequestAppCulture(GeneralRequest generalRequest, String appCultureInfo) {
        // The culture string sets both the app's localization and Firebase Auth's language code.
        LocalizationHelper.setLocalization(this, appCultureInfo);
        FirebaseAuth.getInstance().setLanguageCode(appCultureInfo);

        doNextRequest(true);
    }

    @Override
    public void didGroupedApiRequestGetMemberProfileFinished(String errorMessage, Member oMember, Member oChatTarget, Blog oBlog, ArrayList<Photo> photos, Boolean alreadyReported) {

    }

    @Override
    public void didGroupedApiRequestCheckAutoLogin(String strFCMToken, TokenInfo oTokenInfo) {
        // The server's token is used only when no token is selected yet and one is returned. An
        // existing selection is never overwritten. Either way startup moves to step 4.
        if (TokenHelper.Selected_TokenInfo == null && oTokenInfo != null) {
            TokenHelper.Selected_TokenInfo = oTokenInfo;
            TokenHelper.SaveSelectedToken(getApplicationContext());
        }
        doNextRequest(true);
    }

    @Override
    public void didGroupedApiRequestReopenFinished(boolean isOutSide, String frontMessage, JSONObject location) {

    }
    @Override
    public void didGroupedApiRequestAfterLoginFinished(boolean isUpdated, String latestVersion, JSONObject oFbProfile) {

    }

    @Override
    public void didGroupedApiRequestError(GroupedApiRequest apiRequest, int iType, final String errorMessage, final ETConnection.ConnectionErrorType errorType, final int statusCode) {
        // Retry calls doNextRequest(false), which reissues the current step's request, normally
        // the auto-login at step 3.
        AppGlobal.showAlertRetryOnly(SplashActivity.this, AppGlobal.showErrorMeesageWithType(SplashActivity.this, errorMessage, errorType, this, apiRequest, iType, statusCode), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doNextRequest(false);
            }
        });
    }

    @Override
    public void didGeneralRequest_Error(GeneralRequest generalRequest, int requestType, final String errorMessage, final ETConnection.ConnectionErrorType errorType, final int statusCode) {
        // The alert is shown after a 250 ms delay. Retry repeats whichever of steps 0 to 2 failed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppGlobal.showAlertRetryOnly(SplashActivity.this, AppGlobal.showErrorMeesageWithType(SplashActivity.this, errorMessage, errorType, this, generalRequest, requestType, statusCode), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doNextRequest(false);
                    }
                });
            }
        }, 250);
    }

    @Override
    public void didRequestAppType(GeneralRequest generalRequest, BuildInType oBuildInType) throws JSONException {

    }



    @Override
    public void didRequestUpdateDeviceToken(GeneralRequest generalRequest, int iRequestType) {

    }

    /**
     * Results of the notification access log are ignored, so logging success or failure never
     * affects startup.
     */
    @Override
    public void didNotificationAccessLogRequest_AddFinished(String response) {

    }

    @Override
    public void didNotificationAccessLogRequest_Error(NotificationAccessLogRequest notificationAccessLogRequest, int requestType, String errorMessage, int statusCode, int errorType, ETConnection.ConnectionErrorType errorConnectionType) {

    }


}
