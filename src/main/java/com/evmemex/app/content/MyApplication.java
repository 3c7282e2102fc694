/*
 * Sets up shared services when the process starts, tracks which activity is on screen so that
 * returning to the app can be told apart from moving between screens, and receives results from
 * several request objects. onCreate registers a local broadcast receiver that forwards
 * image-picker events to pixel logging, makes this object the delegate of its request objects,
 * configures attribution tracking and fills static fields on ETUrlConnection. onActivityResumed
 * calls didApplicationOnResumed when the app comes back, and onActivitySaveInstanceState on the
 * current activity calls didApplicationOnPaused and clears mIsForeground. The request callbacks
 * that act use mCurrentActivity to start screens or to supply a context.
 */
package com.evmemex.app.content;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kochava.base.AttributionUpdateListener;
import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.activity.Dialog.DialogHelper;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.global.AppNotificationSetting;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.content.helper.WebPromptHelper;
import com.evmemex.app.framework.Global.DeviceInfo;
import com.evmemex.app.framework.Localization.LocalizationHelper;
import com.evmemex.app.framework.Pixel.AppPixel;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.AppExceptionLogHelper;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.framework.facebook.FacebookSDKHelper;
import com.evmemex.app.framework.gcm.PlayServiceHelper;
import com.evmemex.app.framework.gcm.shortcutbadger.ShortcutBadger;
import com.evmemex.app.framework.other.BuildInType;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.DeviceRequest;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.GeneralRequest;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.UserBCChat;
import com.evmemex.app.request.UserBCChatRequest;
import com.evmemex.app.request.YesNoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, DeviceRequest.Delegate, GeneralRequest.GeneralRequestDelegate, AccountRequest.Delegate, MemberRequest.Delegate, UserBCChatRequest.Delegate, GeneralRequest.GeneralRequestAppStyleDelegate {

    /**
     * Created in onCreate with this object as its delegate; doUpdateDeviceToken sends the
     * registration ID through it.
     */
    public DeviceRequest mDeviceRequest;
    private MemberRequest mMemberRequest;
    private UserBCChatRequest mUserBCChatRequest;
    /**
     * Last resumed activity, or null until the first resume; the callbacks below start activities
     * and obtain window contexts from it.
     */
    public Activity mCurrentActivity;
    /**
     * Stays false until the first didApplicationOnResumed, so the resume at launch never runs the
     * reopen logic.
     */
    public boolean mIsAppLoaded = false;

    /**
     * Set true on every resume and false when the current activity saves its instance state.
     */
    public boolean mIsForeground;

    /**
     * Suppresses the reopen for at most one return, because onActivityResumed resets it to false
     * after every resume check.
     */
    private boolean isIgnoreReopen = false;

    /**
     * Created lazily by saveObject or getObject and held only in memory, so its entries are lost
     * when the process ends.
     */
    private Map<String, Object> mSavedObject;
    /**
     * Assigned in onCreate; getApplication() returns null before that runs.
     */
    private static MyApplication sMyApplication;

    private Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls create a single tracker from
     * R.xml.global_tracker, with advertising ID collection enabled; later calls return the same
     * instance.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
        }
        return mTracker;
    }

    /**
     * A duplicate key replaces the earlier value; HashMap also accepts null keys and values.
     */
    public void saveObject(String key, Object object) {
        if(mSavedObject == null) mSavedObject = new HashMap<>();
        mSavedObject.put(key, object);
    }

    /**
     * Returns null both for an absent key and for a key saved with a null value, so callers cannot
     * tell the two cases apart.
     */
    public Object getObject(String key) {
        if(mSavedObject == null) mSavedObject = new HashMap<>();
        if(mSavedObject.containsKey(key) == false) {
            return null;
        }
        else
            return mSavedObject.get(key);
    }

    /**
     * Receives the "LogImagePickerEvent" local broadcasts registered in onCreate. getString with a
     * default returns the fallback name when the "name" extra is absent or null, and the fallback
     * is also used when the intent has no extras at all.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = "ImagePickerLog_NullName";
            if(intent.getExtras() != null) {
                name = intent.getExtras().getString("name", "ImagePickerLog_NullName");
            }
            Log.d("Pixel","Name2:" + name);
            AppPixel.LogEvent(context,name);
        }
    };

    /**
     * Resolves through getApplicationContext, so it works from any context in the process and does
     * not depend on the static field set in onCreate.
     */
    public static MyApplication getApplication(Context context) {
        return (MyApplication)context.getApplicationContext();
    }

    public static MyApplication getApplication() {
        return sMyApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are delivered only within this process, so only in-app senders reach
        // the pixel logger.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("LogImagePickerEvent"));

        // Registering itself makes the lifecycle methods below fire for every activity in the
        // process.
        registerActivityLifecycleCallbacks(this);

        PlayServiceHelper.initHelper(this);

        WebPromptHelper.SharedHelper(this);
        // The login endpoint is built from AppGlobal.Server_Api plus "/api/Login".
        TokenHelper.sharedHelper().init(getApplicationContext(), AppGlobal.Server_Api + "/api/Login");

        // Each request object reports back to the matching delegate methods below, because this
        // object is assigned as its delegate.
        mDeviceRequest = new DeviceRequest(this);
        mDeviceRequest.mDelegate = this;

        mMemberRequest = new MemberRequest((this));
        mMemberRequest.mDelegate = this;

        mUserBCChatRequest = new UserBCChatRequest((this));
        mUserBCChatRequest.mDelegate = this;

        // Reset explicitly so that the first resume after process start is treated as a launch,
        // not a reopen.
        mIsAppLoaded = false;
        sMyApplication = this;

        // The helper receives its context before it loads the stored exception log.
        AppExceptionLogHelper.SharedHelper().setContext(this);
        AppExceptionLogHelper.SharedHelper().loadAppExceptionLog();


        // The listener parses the attribution string as JSON and stores the re-serialized text
        // through AppGlobal; malformed text throws JSONException, which is printed, and nothing is
        // stored.
        com.kochava.base.Tracker.Configuration kochavaTrackerConfiguration =
                new com.kochava.base.Tracker.Configuration(getApplicationContext())

                        //  Set Kochava App GUID
                        .setAppGuid("YOUR_KOCHAVA_APP_GUID")

                        //  Alter logLevel to increase or decrease log verbosity
                        .setLogLevel(4)

                        //  Set Update Listener
                        .setAttributionUpdateListener(new AttributionUpdateListener() {
                            @Override
                            public void onAttributionUpdated(@NonNull String attribution) {
                                try {
                                    JSONObject json = new JSONObject(attribution);
                                    Log.d("kochava", json.toString());
                                    AppGlobal.setKochavaAttribution( MyApplication.this, json.toString() );
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

        com.kochava.base.Tracker.configure(kochavaTrackerConfiguration);


        // Static connection fields are filled once here at process start, before any activity is
        // resumed.
        ETUrlConnection.sAppVersion = DeviceInfo.getVersionName(this);
        ETUrlConnection.sAppBuildVersion = DeviceInfo.getVersionCode(this);
        ETUrlConnection.sAppPackageName = this.getPackageName();

        //Get Device Info
        ETUrlConnection.sDeviceVendorID = DeviceInfo.getVentorID();
        ETUrlConnection.sDeviceOSVersion = DeviceInfo.getDeviceOSVersion();
        ETUrlConnection.sDeviceMedel = DeviceInfo.getDeviceName();
        ETUrlConnection.sAndroidID = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
        ETUrlConnection.sContext = MyApplication.this;

        // Runs on every process start, not only the first install.
        AppPixel.LogInstall(MyApplication.this);

    }


    public boolean isForeground() {
        return mIsForeground;
    }

    /**
     * Polls the stored registration ID every 1000 ms and sends it only once it is present. new
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * such as the main thread. Rescheduling continues for as long as the ID stays missing.
     */
    public void doUpdateDeviceToken() {
        String token = PlayServiceHelper.loadGCMRegistrationID(this.getApplicationContext());
        // Calling equalsIgnoreCase on the literal cannot throw on a null token, since it returns
        // false for null; the null check that follows then catches that case.
        if ("Null".equalsIgnoreCase(token) || token == null) {
            // wait apk init push success and try after 1 sec
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyApplication.this.doUpdateDeviceToken();
                }
            }, 1000);
        } else {
            mDeviceRequest.UpdateDeviceToken(PlayServiceHelper.loadGCMRegistrationID(this.getApplicationContext()),this.getApplicationContext());
        }
    }

    /**
     * Runs only when the app itself comes back, not on every screen change. Example: at launch
     * mIsAppLoaded is false, so the reopen is skipped and the flag becomes true; on a later return
     * from background with no block time stored, the login is marked active and doReopen runs.
     */
    public void didApplicationOnResumed(Activity aCurrentActivity) {

        LocalizationHelper.updateLocalized((android.content.Context) aCurrentActivity);

        FacebookSDKHelper.activateApp(this.getApplicationContext());

        DialogHelper.SharedHelper().onResume();

        // An empty StartBlockUseTime status is the only state in which a reopen is allowed; any
        // stored value skips it.
        if (mIsAppLoaded && !isIgnoreReopen && AppGlobal.getSharedAppStatus(this, AppGlobal.AppStatus_StartBlockUseTime).isEmpty()) {
            AccountHelper.SharedHelper(this).updateLoginDataActive();
            AccountHelper.SharedHelper(this).doReopen();
        }
        mIsAppLoaded = true;
    }

    /**
     * Setting true skips the reopen on the next return only; onActivityResumed sets it back to
     * false afterwards.
     */
    public void setIgnoreReopen(boolean ignoreReopen) {
        isIgnoreReopen = ignoreReopen;
    }

    /**
     * Triggered from onActivitySaveInstanceState. It stops badge reloading through a static flag,
     * sends pending yes/no answers immediately, deactivates the SDK helper and marks the login
     * inactive.
     */
    public void didApplicationOnPaused(Activity aCurrentActivity) {
        BadgeReloadHelper.sStopReloadBadge = true;

        YesNoHelper.getSharedHelper(this).sendYesNoListImmediately();

        FacebookSDKHelper.disactivateApp(this.getApplicationContext());

        AccountHelper.SharedHelper(this).updateLoginDataInActive();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // The helpers are given the new activity before the foreground check, so the resume logic
        // and any prompts it triggers use this activity.
        AppNotificationSetting.onActivityResume();

        WebPromptHelper.SharedHelper(this);
        WebPromptHelper.setActivityContext(activity);

        AccountHelper.SharedHelper(this).setPushViewActivity(activity);
        YesNoHelper.getSharedHelper(this).setCurrentActivity(activity);


        // Foreground detection: a resume counts as the app coming back only on the first resume
        // since launch (mCurrentActivity still null), when the same activity that went to
        // background resumes again, or when any activity resumes after the app was marked as in
        // background (such as a recreated instance). Switching to a different activity inside the
        // app leaves this skipped, so reopen logic does not run on every screen change.
        if (mCurrentActivity == null || mCurrentActivity == activity || !mIsForeground) {
            didApplicationOnResumed(activity);
        }
        // Updated only after the check, so the comparison above sees the previous activity.
        mCurrentActivity = activity;
        isIgnoreReopen = false;
        mIsForeground = true;


        // The badge is cleared on every resume; any exception is printed and ignored so the resume
        // continues.
        try {
            ShortcutBadger.setBadge(getApplicationContext(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Only the tracked activity counts as going to background. Example: while moving from A to
        // B, B resumes and becomes mCurrentActivity before A saves its state, so A's save is
        // ignored. Pressing home while on A leaves A current, so its save pauses the app and
        // clears mIsForeground.
        if (mCurrentActivity == activity) {
            didApplicationOnPaused(activity);
            mIsForeground = false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void didRequestAppStatus(GeneralRequest aConn, final int aErrorID, final String aFunction) {
        //mCurrentActivity may still be null here
        if (mCurrentActivity != null) {
            // The status check runs only once an activity has resumed, using that activity's
            // window context.
            GeneralHelper.isPassAppStatusChecking(mCurrentActivity.getWindow().getContext(),aErrorID ,aFunction);
        }
    }

    @Override
    public void didGeneralRequest_Error(GeneralRequest aConn, int aErrorID, String aFunction, ETConnection.ConnectionErrorType aExceptionType, int aStatusCode) {
        //not used for now
    }

    @Override
    public void didGeneralRequestAppStyle_Error(GeneralRequest aConn, int aErrorID, String aFunction, ETConnection.ConnectionErrorType aExceptionType, int aStatusCode) {

    }

    @Override
    public void didRequestAppType(GeneralRequest aConn, BuildInType rt) throws JSONException {
        //not used for now
    }

    @Override
    public void didRequestAppCulture(GeneralRequest aConn, String aAppCulture) {
        //not used for now
    }

    @Override
    public void didRequestAppDomain(GeneralRequest aConn, String aServer, String aGetDomain, String aWeb) {
        //not used for now
    }

    @Override
    public void didRequestUseWebViewOrNativeFinished(GeneralRequest request, boolean useWebView) {
        // Compares the server's choice with the "IsUseWebApp" flag stored in the "singol"
        // preferences. On a change it saves the new value and restarts from SplashActivity,
        // finishing the current screen. When unchanged and native, it runs the reopen; when
        // unchanged and web, it does nothing.
        SharedPreferences pref = getSharedPreferences("singol", MODE_PRIVATE);
        boolean isWebApp = pref.getBoolean("IsUseWebApp", false);
        if (isWebApp != useWebView) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("IsUseWebApp", useWebView);


            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the splash screen started next reads the new value.
            editor.apply();

            Intent intent = new Intent(this, SplashActivity.class);

            mCurrentActivity.startActivity(intent);
            mCurrentActivity.finish();

        } else if (isWebApp == false) {
            AccountHelper.SharedHelper(this).updateLoginDataActive();
             AccountHelper.SharedHelper(this).doReopen();
        }
    }

    @Override
    public void didRequestGetRegisterPageFinished(GeneralRequest aConn, boolean isAllowed, boolean isShown) {
        //not used for now
    }

    @Override
    public void didRequestUpdateDeviceToken(GeneralRequest aConn, int aErrorCode) {
        //not used for now
    }

    @Override
    public void didDeviceRequest_UpdateDeviceTokenFinished(DeviceRequest aConn, String aMessage) {
        //not used for now
    }

    @Override
    public void didDeviceRequest_Error(DeviceRequest aConn, int aErrorID, String aFunction, ETConnection.ConnectionErrorType aExceptionType, int aStatusCode) {
        //not used for now
    }

    @Override
    public void didAccountRequest_LoginFinished(TokenInfo aTokenInfo) {
        //not used for now
    }

    @Override
    public void didAccountRequest_SignUpFinished(String aMessage) {
        //not used for now
    }

    @Override
    public void didAccountRequest_ForgetPasswordFinished(String aMessage) {
        //not used for now
    }

    @Override
    public void didAccountRequest_ResetPasswordFinished(String aPassword, TokenInfo aTokenInfo) {
        //not used for now
    }

    @Override
    public void didAccountRequest_ChangePasswordFinished(String message) {
        //not used for now
    }

    @Override
    public void didAccountRequest_ChangeEmailFinished(String aMessage, TokenInfo aTokenInfo) {
        //not used for now
    }

    @Override
    public void didAccountRequest_ResendEmailConfirmationFinished(String aMessage, TokenInfo aTokenInfo) {
        //not used for now
    }

    @Override
    public void didAccountRequest_RemoveAccFinished(String aMessage) {
        //not used for now
    }

    @Override
    public void didAccountRequest_UpdateLoginRecordFinished(Member aProfile, String aLogin, boolean canDailyPromote, int path) {
        // The daily promote request returns its result in
        // didMemberRequest_ShowDailyPromoteFinished.
        if (canDailyPromote) {
            checkDailyPromote();
        }

        // The profile is merged into the global member with mode 1 and persisted; this is skipped
        // when no member is loaded.
        if (AppGlobal.mMember() != null) {
            AppGlobal.mMember().setProfileInfo(aProfile, 1);
            Member.SaveProfile(getApplicationContext(), AppGlobal.mMember());
        }
    }

    @Override
    public void didAccountRequest_Error(AccountRequest aConn, int aErrorID, String aFunction, ETConnection.ConnectionErrorType aExceptionType, int aStatusCode) {
        //not used for now
    }

    @Override
    public void didMemberRequest_GetMemberListFinished(MemberRequest aConn, ArrayList<Member> aMemberList, String aListName, String aErrorMsg, boolean canDailyPromote, String aFreeDailyUrl, String aPeripheryDailyUrl, String promotionTextLink, boolean isNeedVotePage, boolean isAdPromoteShow) {
        //not used for now
    }

    @Override
    public void didMemberRequest_GetMemberDetailFinished(Member aMember, int aMemberID) {
        //not used for now
    }

    @Override
    public void didMemberRequest_BrowseRecordUnreadCountFinished(int aCount) {
        //not used for now
    }

    @Override
    public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String aMemberIds) {
        //not used for now
    }

    @Override
    public void didMemberRequest_UpdateListingTypeFinished(MemberRequest aConn) {
        //not used for now
    }

    @Override
    public void didMemberRequest_Error(MemberRequest aConn, int aErrorID, String aFunction, ETConnection.ConnectionErrorType aExceptionType, int aStatusCode) {
        // The exception type and status code are passed on so the helper can decide whether a
        // forced re-login is needed.
        GeneralHelper.isForceReLogin(mCurrentActivity.getWindow().getContext(),aExceptionType ,aStatusCode);
    }

    /**
     * Asynchronous: the dialogs arrive later in didMemberRequest_ShowDailyPromoteFinished and are
     * queued there.
     */
    public void checkDailyPromote() {
        mMemberRequest.showDailyPromote();
    }

    @Override
    public void didMemberRequest_ShowDailyPromoteFinished(ArrayList<DialogData> list) {
        DialogHelper.SharedHelper().addDialogsToQueue(list, null);
    }

    @Override
    public void didUserBCChatRequest_UpdateDetailFinished(String response) {

    }

    @Override
    public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat aChat, boolean notShowSelectMessage, boolean shouldShowBCChatPopUp) {
        // Opens the chat screen only when the server asks for the pop-up. The extras are passed as
        // strings, except isAllowPopUpClose, which is a boolean set to false.
        if (shouldShowBCChatPopUp){
            Intent intent = new Intent(MyApplication.this, UserBCChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("comeFrom", String.valueOf(2));
            intent.putExtra("notShowSelectMessage", String.valueOf(notShowSelectMessage));
            // Missing chat or message data and the literal text "null" become "". Example:
            // mCustomMessage "null" gives "", while a null mApprovalStatus is sent as the string
            // "null".
            intent.putExtra("customMessage", (aChat != null ? (aChat.mCustomMessage != null && !aChat.mCustomMessage.equals("null") ? aChat.mCustomMessage : "") : ""));
            intent.putExtra("templateKey", (aChat != null ? (aChat.mTemplateKey != null && !aChat.mTemplateKey.equals("null") ? aChat.mTemplateKey : "") : ""));
            intent.putExtra("approvalStatus", (aChat != null ? (aChat.mApprovalStatus != null ? aChat.mApprovalStatus : "null") : "null"));

            intent.putExtra("isAllowPopUpClose", false);
            mCurrentActivity.startActivity(intent);
            mCurrentActivity.overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
        }
    }

    @Override
    public void didUserBCChatRequest_Error(UserBCChatRequest request, int code, String function, int errorResponseStatus, int promoteType, ETConnection.ConnectionErrorType exceptionType, int statusCode) {
        // Handled the same way as member request errors: the helper receives the exception type
        // and status code along with the current activity's window context.
        GeneralHelper.isForceReLogin(mCurrentActivity.getWindow().getContext(),exceptionType ,statusCode);
    }

    @Override
    public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String message) {
    }

    @Override
    public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat userBCChat) {

    }

    @Override
    public void didUserBCChatRequest_GetSettingFinished(UserBCChat userBCChat) {

    }
}
