/*
 * Holds the app's process-wide state and helpers in static members: the cached logged-in member,
 * flags and counters, a double-press exit guard, global alert dialogs, error-message formatting,
 * and time-zone helpers. Most persisted values go through one lazily opened SharedPreferences file
 * and one cached editor that every getter and setter shares, so each accessor opens the file first
 * if it is still null. Login state flows from preferences into sMember and LoginUserPkey through
 * LoadMemberProfile, and Logout clears it again. Alerts are always shown on the application's
 * current activity and tracked in a list so dismissAllGlobalDialog can close them together.
 */
package com.evmemex.app.content.global;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.BlogAddActivity;
import com.evmemex.app.content.activity.GiveScoreActivity;
import com.evmemex.app.content.activity.blog.list.blogreply.inner.BlogReplyInnerListActivity;
import com.evmemex.app.content.activity.blog.list.blogreply.outer.BlogReplyListActivity;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.bottomview.adapter.DemoFragmentAdapter_2;
import com.evmemex.app.content.activity.bottomview.adapter.MainContentAdapter;
import com.evmemex.app.content.activity.bottomview.flagment.ListingDemoFragment_2;
import com.evmemex.app.content.activity.browserecord.BrowseRecordAdapter;
import com.evmemex.app.content.activity.browserecord.BrowseRecordFragment;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.chat.ChatDetailAdapter;
import com.evmemex.app.content.activity.chat.ChatDetailFragment;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListActivity;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListAdapter;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListFragment;
import com.evmemex.app.content.activity.chat.ChatMemberAdapter;
import com.evmemex.app.content.activity.chat.ChatMemberListAdapter;
import com.evmemex.app.content.activity.chat.ChatMemberListFragment;
import com.evmemex.app.content.activity.faq.FAQActivity;
import com.evmemex.app.content.activity.faq.FAQAdapter;
import com.evmemex.app.content.activity.faq.FAQAnsActivity;
import com.evmemex.app.content.activity.main.AboutUsActivity;
import com.evmemex.app.content.activity.main.ForgotPasswordActivity;
import com.evmemex.app.content.activity.main.LandingActivity;
import com.evmemex.app.content.activity.main.LoginActivity;
import com.evmemex.app.content.activity.main.SignupActivity;
import com.evmemex.app.content.activity.main.SplashActivity;
import com.evmemex.app.content.activity.main.TermsActivity;
import com.evmemex.app.content.activity.managephoto.CropPhotoActivity;
import com.evmemex.app.content.activity.managephoto.MemberPhotoAdapter;
import com.evmemex.app.content.activity.managephoto.MemberPhotoFragment;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.EditContactInfoActivity;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.memberprofile.edit.CalendarActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangeEmailActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ChangePasswordActivity;
import com.evmemex.app.content.activity.memberprofile.edit.EditTextActivity;
import com.evmemex.app.content.activity.memberprofile.edit.LoverCriteriaActivity;
import com.evmemex.app.content.activity.memberprofile.edit.ProfileTextEditActivity;
import com.evmemex.app.content.activity.memberprofile.edit.TypeAdapter;
import com.evmemex.app.content.activity.memberprofile.edit.TypeSelectionActivity;
import com.evmemex.app.content.activity.payment.CancelRecurringActivity;
import com.evmemex.app.content.activity.payment.PaymentAdapter;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.payment.PaymentRecordListActivity;
import com.evmemex.app.content.activity.sms.SMSVerifyHelper;
import com.evmemex.app.content.activity.sms.SmsCodeActivity;
import com.evmemex.app.content.activity.sms.SmsPhoneActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatMsgPopupActivity;
import com.evmemex.app.content.activity.yesno.ChatRecommendActivity;
import com.evmemex.app.content.activity.yesno.YesNoAdapter;
import com.evmemex.app.content.activity.yesno.YesNoFragment;
import com.evmemex.app.content.activity.yesno.YesNoSelectFragment;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.content.helper.BadgeReloadHelper;
import com.evmemex.app.content.helper.DeepLinkHelper;
import com.evmemex.app.content.helper.WebPromptHelper;
import com.evmemex.app.content.setting.NotificationSettingActivity;
import com.evmemex.app.content.setting.OtherSettingActivity;
import com.evmemex.app.content.setting.RemoveAccPopupActivity;
import com.evmemex.app.content.setting.SettingActivity;
import com.evmemex.app.content.setting.SettingFragment;
import com.evmemex.app.framework.Localization.LocalizationHelper;
import com.evmemex.app.framework.alertview.SingolAlertView;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.facebook.FacebookSDKHelper;
import com.evmemex.app.framework.other.BuildInType;
import com.evmemex.app.request.AccountRequest;
import com.evmemex.app.request.BlogLikeRequest;
import com.evmemex.app.request.BlogRequest;
import com.evmemex.app.request.BookMarkRequest;
import com.evmemex.app.request.ChatDetailStorageHelper;
import com.evmemex.app.request.ChatRequest;
import com.evmemex.app.request.ContactInfoRequest;
import com.evmemex.app.request.DataLoader;
import com.evmemex.app.request.DeviceRequest;
import com.evmemex.app.request.EDMRequest;
import com.evmemex.app.request.FAQRequest;
import com.evmemex.app.request.FacebookLoginHelper;
import com.evmemex.app.request.GeneralHelper;
import com.evmemex.app.request.GeneralRequest;
import com.evmemex.app.request.GiveScoreRequest;
import com.evmemex.app.request.GroupedApiRequest;
import com.evmemex.app.request.Member;
import com.evmemex.app.request.MemberHelper;
import com.evmemex.app.request.MemberRequest;
import com.evmemex.app.request.NoticeRequest;
import com.evmemex.app.request.PaymentRequest;
import com.evmemex.app.request.PhoneVerificationRequest;
import com.evmemex.app.request.PhotoRequest;
import com.evmemex.app.request.ReportUserRequest;
import com.evmemex.app.request.UnreadCountRequest;
import com.evmemex.app.request.UserBCChatRequest;
import com.evmemex.app.request.UserCommentRequest;
import com.evmemex.app.request.WebPromptRequest;
import com.evmemex.app.request.YesNoHelper;
import com.evmemex.app.request.YesNoRequest;
import com.evmemex.app.request.webView.request.TestRequest;
import com.evmemex.app.request.webView.request.WebViewRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the state here is shared by the whole process and lives until the
 * process ends; nothing synchronizes access, so callers are expected to stay on one thread.
 */
public class AppGlobal {

    // The system property "evmemex.server" (a base URL) points both at another server, e.g. the stand-in in stubs/server.
    public static String Server_Api = System.getProperty("evmemex.server", "https://api.service.example");
    public static String Server_App = System.getProperty("evmemex.server", "https://www.service.example");

    /* Admin Photo */

    public static final String YesNoSearch_Prefix_Save_Key = "YesNoSearch_";
    /**
     * Separates the lower and upper values of a range criterion stored as one string;
     * getSharedSearchCriteria splits on it, and it contains no regex metacharacters, so
     * String.split treats it literally.
     */
    public static final String YesNoSearchSliderValueSplit = "#//-//#";
    /**
     * When a preference with this key exists, getSharedSearchCriteria skips all saved criteria and
     * returns an empty list.
     */
    public static final String YesNoSearch_YesNoSearchDefault = "YesNoSearchDefault";

    /**
     * Relative image paths, not full URLs.
     */
    public static String AdminPhotoForMale = "/images/AdminPhotoForMale.png";
    public static String AdminPhotoForFemale = "/images/AdminPhotoForFemale.png";

    /*  Admin Setting */
    public static String AppStatus_ReConnectInterval = "Reconnect_Interval";
    public static String AppStatus_StartBlockUseTime = "Block_Time";

    /**
     * Three comma-separated product identifiers held in one string, so a caller has to split on
     * commas to get the individual ids.
     */
    public static String mSkuList = "com.evmemex.app.vip.1mtest,com.evmemex.app.vip.3mtest,com.evmemex.app.vip.6mtest";

    public static String notificationReceivedPkey;
    public static String notificationReceivedRandomKey;

    /*  Login User */
    public static String LoginUserPkey = "";
    /**
     * Cached member read through mMember(), which rebuilds it when null; LoadMemberProfile and
     * setMember assign it directly.
     */
    public static Member sMember;
    public static boolean isMemberLogged = false;
    public static boolean isChatNotificationReceived = false;
    public static boolean isBrowseNotificationReceived = false;
    public static boolean isBlogLikeNotificationReceived = false;
    public static boolean isBlogReplyNotificationReceived = false;
    public static boolean isBlogInnerReplyNotificationReceived = false;
    public static boolean isForceReloadOwnBlog = false;
    /**
     * Plain static counters with no bounds checks; any code that changes them has to keep the
     * uploaded count consistent with the total itself.
     */
    public static int bankInTotalCount = 0;
    public static int bankInUploadedCount = 0;

    /*  Handle CloseApp (go to HOME) */
    private static final int CloseAppInterval = 3000; // unit: millisecond
    /**
     * Armed by the first closeApp call and disarmed CloseAppInterval milliseconds later, so only a
     * second call inside that window leaves the app.
     */
    private static boolean sCanCloseApp;

    /**
     * First call shows a hint toast and arms the flag; a second call within 3000 ms sends the user
     * to the home screen and finishes the given activity. Example: calls at 0 ms and 1500 ms exit,
     * while calls at 0 ms and 3500 ms only show the hint twice.
     */
    public static void closeApp(Activity activity) {
        if (sCanCloseApp) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(intent);
                activity.finish();
            } catch (Exception e) {
                // Falls back to ending the process if starting the home intent or finishing the
                // activity throws.
                System.exit(0);
            }
        } else {
            sCanCloseApp = true;
            String appName = activity.getResources().getString(R.string.app_name);
            Toast.makeText(activity, activity.getResources().getString(R.string.base_string_close_app_hint, appName), Toast.LENGTH_SHORT).show();
            // new Handler() binds to the calling thread's Looper, so closeApp must be called from
            // a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sCanCloseApp = false;
                }
            }, CloseAppInterval);
        }
    }

    /* Support */
    public static String Support_Email_HK = "cs@service.example";
    public static String Support_Marketing_HK = "marketing@service.example";

    /**
     * Key under which setMember saves the member on the application object; mMember reads it back
     * as its second fallback.
     */
    public static String Flag_ApplicationMember = "Flag_ApplicationMember";

    /* BuildType */
    public static BuildInType mBuildInType;

    /* Handle SoftKeyBorder */
    public static void HiddenSoftKeyboard(Activity activity) {
        // The window token comes from the focused view, or from the decor view when nothing has
        // focus, so the call still has a token to hide against.
        InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow only hides, so nothing happens if the keyboard is already
        // hidden.
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        m.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*  YesNo Search Key */
    public static final String[] YesNoSearchKey = new String[]{"age", "height", "location", "occupation", "horoscope", "educationlevel", "bodytype", "bloodtype", "smoke", "religion", "race", "interest", "relationship"};
    /**
     * Returns a fresh copy of YesNoSearchKey, leaving the shared array untouched, and drops "race"
     * when getShowRace is false, its default; then 12 of the 13 keys come back.
     */
    public static String[] getYesNoSearchKey(Context context) {
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(YesNoSearchKey));
        if (!AppGlobal.getShowRace(context)) {
            // Walking backwards lets remove(i) run without shifting the indices still to be
            // visited, and break stops after the first "race" entry.
            for (int i=(arrayList.size() - 1); i >= 0; i--) {
                String key = arrayList.get(i);
                if (key.equals("race")) {
                    arrayList.remove(i);
                    break;
                }
            }
        }
        return arrayList.toArray(new String[0]);
    }

    /*  Exception */
    public static int showPopUpType = 0;

    /**
     * Adds a breadcrumb line to the Crashlytics log for the current session; it does not report an
     * exception by itself.
     */
    public static void addCrashlyticsLog(String text){
        FirebaseCrashlytics.getInstance().log(text);
    }

    /**
     * Never returns null. It tries the cached sMember, then the profile saved through
     * Member.loadProfile, then the object saved on the application, and finally builds an empty
     * Member holding only the stored login key. Each fallback step writes a Crashlytics log line
     * first.
     */
    public static Member mMember(){
        MyApplication mApp = MyApplication.getApplication();

        if (sMember == null) {
            addCrashlyticsLog("EmptyMemberObject - StaticValueNull");
            sMember = Member.loadProfile(mApp);
        }

        if (sMember == null) {
            addCrashlyticsLog("EmptyMemberObject - ApplicationObjectNull");
            sMember = (Member) MyApplication.getApplication().getObject(Flag_ApplicationMember);
        }

        if (sMember == null) {
            addCrashlyticsLog("EmptyMemberObject - SharedPreferenceValueNull");

            // The last-resort member has only mPkey set, taken from preferences, so it is an empty
            // string when no key was ever stored.
            sMember = new Member();
            sMember.mPkey = getSharedLoginUserPkey(MyApplication.getApplication());

            addCrashlyticsLog("EmptyMemberObject - SharedPreferencePkeyException");

            // mIsReloadData guards doReopen, so repeated mMember calls that reach this point
            // trigger only one reopen while the flag stays true.
            if (!AccountHelper.SharedHelper(mApp).mIsReloadData) {
                AccountHelper.SharedHelper(mApp).mIsReloadData = true;
                AccountHelper.SharedHelper(mApp).doReopen();
            }
        }
        return sMember;
    }

    /**
     * Writes both the static cache and the application object, so mMember can still recover the
     * member from the application if sMember is later cleared.
     */
    public static void setMember(Member invoker) {
        sMember = invoker;
        MyApplication.getApplication().saveObject(Flag_ApplicationMember, invoker);
    }

    /**
     * Changes only the in-memory key, not preferences; an equal value returns early.
     */
    public static void setLoginUserPkey(String pkey) {
        if (LoginUserPkey.equals(pkey))
            return;

        LoginUserPkey = pkey;
    }

    /**
     * The comparison calls getSharedLoginUserPkey first, which also opens _mySharedPreference, so
     * the later edit() never runs on a null preferences field.
     */
    public static void setSharedLoginUserPkey(Context context, String pkey) {
        if (getSharedLoginUserPkey(context).equals(pkey))
            return;

        if (_myEditor == null)
            _myEditor = _mySharedPreference.edit();

        _myEditor.putString("userKey", pkey);
        // commit writes synchronously, so the new key is on disk by the time the method returns.
        _myEditor.commit();
    }


    /**
     * One editor created on first write and then reused by every setter in this class; each setter
     * puts its value and commits through this same instance.
     */
    private static SharedPreferences.Editor _myEditor;
    /**
     * Opened lazily from the first Context passed to any accessor; all keys in this class live in
     * this one file.
     */
    private static SharedPreferences _mySharedPreference;

    public static String getSharedLoginUserPkey(Context context) {
        if (_mySharedPreference == null)
            _mySharedPreference = context.getSharedPreferences("singol", 0);

        // Returns an empty string, never null, when no key has been saved.
        return _mySharedPreference.getString("userKey", "");
    }

    /**
     * Returns null when no profile JSON is stored, and throws JSONException when the stored text
     * does not parse as a JSON object.
     */
    public static Member getSharedLoginUser(Context context) throws JSONException {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        String data = _mySharedPreference.getString("MemberProfile", "");
        if (data.isEmpty()) {
            return null;
        }

        JSONObject Data = new JSONObject(data);
        return new Member(Data);
    }

    /*  Admin status */
    public static void setSharedAppStatus(Context context, String key, String value) {
        // Skips the write when the value is unchanged; as in setSharedLoginUserPkey, the get call
        // opens the preferences file before the editor is needed.
        if (getSharedAppStatus(context, key).equals(value))
            return;

        if (_myEditor == null)
            _myEditor = _mySharedPreference.edit();

        _myEditor.putString(key, value);
        _myEditor.commit();
    }

    public static String getSharedAppStatus(Context context, String key) {
        if (_mySharedPreference == null)
            _mySharedPreference = context.getSharedPreferences("singol", 0);

        return _mySharedPreference.getString(key, "");
    }

    /* Handle list/grid view style */
    public static void setIsUseGridView(Context context, boolean value) {
        // Unlike the compare-first setters, this one always writes and commits, even when the
        // value is unchanged.
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }

        _myEditor.putBoolean("useGridView", value);
        _myEditor.commit();
    }

    public static boolean getIsUseGridView(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        // Defaults to false, meaning the list style, when the flag was never stored.
        return _mySharedPreference.getBoolean("useGridView", false);
    }

    /*  Handle show Race */
    public static void setShowRace(Context context, boolean value) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }

        // This flag also controls getYesNoSearchKey, so changing it adds or removes "race" from
        // both the search keys and the saved criteria that get read or cleared.
        _myEditor.putBoolean("showRace", value);
        _myEditor.commit();
    }

    public static boolean getShowRace(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        // Defaults to false, so race stays hidden until setShowRace(true) has run.
        return _mySharedPreference.getBoolean("showRace", false);
    }

    /*  Search Criteria */
    public static ETKeyValuePairList getSharedSearchCriteria(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        // Returns an empty list, never null, when the default marker exists or when nothing is
        // saved.
        ETKeyValuePairList temp_list = new ETKeyValuePairList();
        if (!_mySharedPreference.contains(YesNoSearch_YesNoSearchDefault)) {
            String discard = YesNoSearchSliderValueSplit;
            String[] YesNoSearchKey = getYesNoSearchKey(context);
            for (int i=0; i<YesNoSearchKey.length; i++) {
                String key = YesNoSearchKey[i];
                String temp = _mySharedPreference.getString(YesNoSearch_Prefix_Save_Key + key, "");
                // Empty or missing entries are skipped, so only criteria that were actually saved
                // get sent.
                if (temp.length() > 0) {
                    // A range value is split into from/to parameters with the key's first letter
                    // capitalized; for example "age" saved as "18#//-//#30" becomes fromAge=18 and
                    // toAge=30.
                    if (temp.contains(discard)) {
                        String[] tempArray = temp.split(discard);
                        // A value holding the separator that does not split into exactly two parts
                        // is dropped entirely rather than sent half-formed.
                        if (tempArray.length == 2) {
                            String Key_Capitalized_From = key.substring(0, 1).toUpperCase() + key.substring(1);
                            String Key_Capitalized_To = key.substring(0, 1).toUpperCase() + key.substring(1);
                            temp_list.add("from"+Key_Capitalized_From, tempArray[0]);
                            temp_list.add("to"+Key_Capitalized_To, tempArray[1]);
                        }
                    } else
                        temp_list.add(key, temp);
                }
            }
        }
        return temp_list;
    }

    public static void clearSearchCriteria(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        // Only keys currently listed by getYesNoSearchKey are removed, so the set of cleared keys
        // depends on the showRace flag at the moment of the call.
        String[] YesNoSearchKey = getYesNoSearchKey(context);
        for (int i=0; i<YesNoSearchKey.length; i++) {
            String key = YesNoSearchKey[i];
            // Uses a fresh editor with apply, an asynchronous write, unlike the shared editor that
            // the setters commit through.
            _mySharedPreference.edit().remove(YesNoSearch_Prefix_Save_Key + key).apply();
        }
    }

    /*  Facebook */
    public static void setFacebookDeferredDeepLink(Context context, String value) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }

        // Stores the deep link as a string; the getter returns an empty string until this has been
        // called.
        _myEditor.putString("facebookDeferredDeepLink", value);
        _myEditor.commit();
    }

    public static String getFacebookDeferredDeepLink(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        return _mySharedPreference.getString("facebookDeferredDeepLink", "");
    }

    /*  Sign in with Apple */
    public static void setSignInWithAppleUrl(Context context, String value) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }

        // Stored under its own key in the same file; the getter returns an empty string when it
        // was never set.
        _myEditor.putString("signInWithAppleUrl", value);
        _myEditor.commit();
    }

    public static String getSignInWithAppleUrl(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        return _mySharedPreference.getString("signInWithAppleUrl", "");
    }

    /*  Kochava */
    public static void setKochavaAttribution(Context context, String value) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        if (_myEditor == null) {
            _myEditor = _mySharedPreference.edit();
        }

        // The attribution text is kept verbatim; the getter returns an empty string when none was
        // stored.
        _myEditor.putString("kochavaAttribution", value);
        _myEditor.commit();
    }

    public static String getKochavaAttribution(Context context) {
        if (_mySharedPreference == null) {
            _mySharedPreference = context.getSharedPreferences("singol", 0);
        }

        return _mySharedPreference.getString("kochavaAttribution", "");
    }

    public static Boolean Logout(Context context) {
        // The context argument is ignored; everything runs against the application object. The
        // method always returns true.
        MyApplication mApp = MyApplication.getApplication();

        if (TokenHelper.Selected_TokenInfo != null) {
            // The logoff request reads the refresh token here, before ClearSavedToken below drops
            // the saved tokens, so this step must stay ahead of it; with no selected token no
            // request is sent.
            new AccountRequest(mApp).doLogoff(TokenHelper.Selected_TokenInfo.mRefreshToken);
        }

        LocalizationHelper.clearLocalized(mApp);
        DataLoader.SharedLoader(mApp).clearAllData();
        DataLoader.SharedLoader(mApp).clearAllDelegate();
        AppGlobal.LoginUserPkey = "";
        // Writing an empty key persists "logged out", so a later getSharedLoginUserPkey returns an
        // empty string.
        AppGlobal.setSharedLoginUserPkey(mApp, AppGlobal.LoginUserPkey);
        AppGlobal.clearSearchCriteria(mApp);
        TokenHelper.ClearSavedToken(mApp);

        // Facebook Sign In/Out
        FacebookSDKHelper.logoutApp(mApp);

        // Clears the saved profile, but sMember and the application object from setMember are not
        // touched here.
        Member.clearProfile(mApp);

        return true;
    }

    /*  Member Profile */
    public static boolean LoadMemberProfile(Context context) throws JSONException {
        // sMember is replaced by the stored profile, or set to null, before mMember() is called,
        // so a null here sends mMember down its fallback chain, which may end in the empty member
        // and a reopen.
        sMember = AppGlobal.getSharedLoginUser(context);
        // mMember() never returns null, so the real checks are an empty key or the literal text
        // "null" as a key, either of which means no usable login.
        if (AppGlobal.mMember() == null || AppGlobal.mMember().mPkey.length() <= 0 || AppGlobal.mMember().mPkey.equals("null")) {
            return false;
        }

        AppGlobal.setLoginUserPkey(AppGlobal.mMember().mPkey);
        // Loads the saved token only after a key is known; a missing or expired token makes the
        // method return false even though the member key has already been set in memory.
        TokenHelper.LoadSelectedToken(context);

        if (TokenHelper.Selected_TokenInfo == null || TokenHelper.Selected_TokenInfo.isExpire()) {
            return false;
        }

        // Attaches the loaded token to the member only when every check has passed, which is also
        // the only path that returns true.
        mMember().mTokenInfo = TokenHelper.Selected_TokenInfo;
        return true;
    }

    /*  Handle Photo URL prefix */
    public static String getPhotoUrl(String photo) {
        // Any string containing "://" counts as already absolute and comes back unchanged;
        // anything else is joined to Server_App with a slash, so "img/a.png" becomes Server_App +
        // "/img/a.png".
        if (photo.contains("://")) {
            return photo;
        }
        return Server_App + "/" + photo;
    }

    /*  Compare version name */
    public int compareVersionNames(String oldVersionName, String newVersionName) {
        // Compares dot-separated numeric parts left to right and returns -1, 0 or 1. For example,
        // "1.2.10" against "1.2.9" returns 1 at the third part, because the parts are compared as
        // numbers, not text. A non-numeric part makes Integer.valueOf throw NumberFormatException.
        // Unlike the rest of the class, this is an instance method.
        int res = 0;

        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");
        int maxIndex = Math.min(oldNumbers.length, newNumbers.length);

        for (int i = 0; i < maxIndex; i++) {
            int oldVersionPart = Integer.valueOf(oldNumbers[i]);
            int newVersionPart = Integer.valueOf(newNumbers[i]);

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }

        // If versions are the same so far, but they have different length...
        if (res == 0 && oldNumbers.length != newNumbers.length) {
            // With equal common parts, the longer version counts as greater, so "1.2" against
            // "1.2.0" returns -1.
            res = (oldNumbers.length > newNumbers.length)?1:-1;
        }

        return res;
    }

    /*  Alert View */
    private static ArrayList<SingolAlertView> sDialogArray = new ArrayList<>();

    // show retry dialog
    public static void showAlertRetryOnly(final Context context, final String message, final View.OnClickListener retryListener) {
        // The context argument is unused; the dialog always opens on the application's current
        // activity through showAlert.
        showAlert(message,false, null,true, retryListener, 0);
    }

    // show Ok dialog
    public static void showAlertConfirmOnly(final Context context, final String message, final View.OnClickListener confirmListener) {
        // Shows only a Confirm button wired to confirmListener, with the default title.
        showAlert(message,true, confirmListener,false, null, 0);
    }

    public static void showAlertConfirmOnly(final Context context, final String title, final String message, final View.OnClickListener confirmListener) {
        // Same as above but with a caller-supplied title instead of the default alert title.
        showAlert(title, message, true, confirmListener, false, null, 0);
    }

    // show Ok & Retry dialog
    public static void showAlertConfirmAndRetry(final Context context, final String message, final View.OnClickListener confirmListener, final View.OnClickListener retryListener) {
        // Both buttons are shown, and showAlert adds Retry before Confirm.
        showAlert(message,true, confirmListener,true, retryListener, 0);
    }

    public static void showAlert(final String message, final boolean showConfirm, final View.OnClickListener confirmListener, final boolean showRetry, final View.OnClickListener retryListener, final int retryCount) {
        // A null title makes the full overload fall back to the default alert title string.
        showAlert(null, message, showConfirm, confirmListener, showRetry, retryListener, retryCount);
    }

    public static void showAlert(final String title, final String message, final boolean showConfirm, final View.OnClickListener confirmListener, final boolean showRetry, final View.OnClickListener retryListener, final int retryCount) {
        // Nothing is shown when neither button is requested, and retryCount caps waiting for an
        // activity at 10 attempts of 500 ms, about five seconds, before the alert is silently
        // dropped.
        if ((showConfirm || showRetry) && retryCount < 10) {
            // The current activity must exist and not be finishing; otherwise the attempt is
            // deferred to the else branch.
            if ((MyApplication.getApplication() != null) && (MyApplication.getApplication().mCurrentActivity != null) && (!MyApplication.getApplication().mCurrentActivity.isFinishing())) {
                Activity dialogActivity = MyApplication.getApplication().mCurrentActivity;
                final SingolAlertView alertView = new SingolAlertView(dialogActivity);
                String dialogTitle = dialogActivity.getResources().getString(R.string.Activity_Msg_Alert_Title);
                if (title != null) {
                    dialogTitle = title;
                }
                alertView.setTitle(dialogTitle);
                alertView.addMessage(message);
                if (showRetry) {
                    // Retry is added before Confirm, so when both are requested they keep this
                    // order.
                    alertView.addButton(R.string.Retry, retryListener);
                }
                if (showConfirm) {
                    alertView.addButton(R.string.Confirm, confirmListener);
                }
                // Non-cancelable, so the user has to press a button; dismissAllGlobalDialog
                // switches it back to cancelable before dismissing.
                alertView.setCancelable(false);
                // The dismiss listener removes the dialog from the tracked list, keeping
                // sDialogArray limited to dialogs that are still open.
                alertView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (sDialogArray == null)
                            sDialogArray = new ArrayList<>();
                        sDialogArray.remove(alertView);
                    }
                });
                alertView.show(dialogActivity);
                // The dialog is tracked only after show returns; if show throws, it never enters
                // the list.
                sDialogArray.add(alertView);
            } else {
                // wait for the activity
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Re-posts the same request with retryCount plus one, so each deferred
                        // attempt checks again for a usable activity.
                        AppGlobal.showAlert(title, message, showConfirm, confirmListener, showRetry, retryListener, retryCount + 1);
                    }
                },500);
            }
        }
    }

    /**
     * Closes every tracked global alert and leaves the tracking list empty, even when a dismiss
     * call does not fire its listener.
     */
    public static void dismissAllGlobalDialog() {
        if (sDialogArray == null) {
            sDialogArray = new ArrayList<>();
        }

        // The loop runs over a copy and the list is cleared once after it, because the dismiss
        // listener shrinks the tracked list while it is indexed.
        ArrayList<SingolAlertView> dialogs = new ArrayList<>(sDialogArray);
        for (int i=0; i<dialogs.size(); i++) {
            dialogs.get(i).setCancelable(true).dismiss();
        }
        sDialogArray.clear();
    }

    // general error alert
    public static String showErrorMeesageWithType(Context context, String original_erroMessage, ETConnection.ConnectionErrorType errorType, Object responseObject, ConnectionBase requestObject, int currentRetryTimes, int statusCode) {
        // For DataReturnZero the caller's own message comes back unchanged, with no code suffix
        // added.
        if (errorType == ETConnection.ConnectionErrorType.DataReturnZero) {
            return original_erroMessage;
        }

        String error;
        // A missing network is checked first, so it wins over a 401 status; a 401 otherwise maps
        // to the expired-token text regardless of error type.
        if (errorType == ETConnection.ConnectionErrorType.NoNetwork) {
            error = context.getResources().getString(R.string.NoNetwork_Error);
        }  else if (statusCode == 401) {
            error = context.getResources().getString(R.string.Expired_Token);
        } else {
            if (errorType == ETConnection.ConnectionErrorType.JSONParseError) {
                error = context.getResources().getString(R.string.Connection_Fail_JsonError);
            } else if (errorType == ETConnection.ConnectionErrorType.TimeOut) {
                error = context.getResources().getString(R.string.Connection_Fail_Timeout);
            } else if (errorType == ETConnection.ConnectionErrorType.ErrorResponse) {
                error = context.getResources().getString(R.string.Connection_Fail_ErrorResponse);
            } else {
                error = context.getResources().getString(R.string.Connection_Fail_Message);
            }
        }
        // Appends five colon-separated codes: connection error type, caller class, request class,
        // retry count and HTTP status. For example, a BlogAddActivity caller, an AccountRequest, 2
        // retries and status 500 produce "(Error: <type code>:7:3:2:500)".
        error += "\n(Error: " + ETConnection.getErrorCode(errorType) + ":" + getActivityErrorCode(responseObject) + ":" + getRequestErrorCode(requestObject) + ":" + currentRetryTimes + ":" + statusCode + ")";
        return error;
    }

    /**
     * Maps the exact runtime class of the caller to a fixed numeric code; subclasses do not match
     * and fall through to -1. responseObject must not be null, because getClass is called on it.
     */
    public static int getActivityErrorCode(Object responseObject) {
        if (responseObject.getClass().equals(DemoFragmentAdapter_2.class)) {
            return 6;
        } else if (responseObject.getClass().equals(BlogAddActivity.class)) {
            return 7;
        } else if (responseObject.getClass().equals(ListingDemoFragment_2.class)) {
            return 8;
        } else if (responseObject.getClass().equals(CalendarActivity.class)) {
            return 13;
        } else if (responseObject.getClass().equals(ChangeEmailActivity.class)) {
            return 14;
        } else if (responseObject.getClass().equals(ChangePasswordActivity.class)) {
            return 15;
        } else if (responseObject.getClass().equals(ChatDetailActivity.class)) {
            return 16;
        } else if (responseObject.getClass().equals(ChatDetailAdapter.class)) {
            return 17;
        } else if (responseObject.getClass().equals(ChatDetailFragment.class)) {
            return 18;
        } else if (responseObject.getClass().equals(CropPhotoActivity.class)) {
            return 19;
        } else if (responseObject.getClass().equals(DeepLinkHelper.class)) {
            return 20;
        } else if (responseObject.getClass().equals(MainContentActivity.class)) {
            return 21;
        } else if (responseObject.getClass().equals(MainContentAdapter.class)) {
            return 25;
        } else if (responseObject.getClass().equals(EditContactInfoActivity.class)) {
            return 26;
        } else if (responseObject.getClass().equals(EditTextActivity.class)) {
            return 27;
        } else if (responseObject.getClass().equals(ForgotPasswordActivity.class)) {
            return 28;
        } else if (responseObject.getClass().equals(GiveScoreActivity.class)) {
            return 29;
        } else if (responseObject.getClass().equals(LandingActivity.class)) {
            return 30;
        } else if (responseObject.getClass().equals(LoginActivity.class)) {
            return 31;
        } else if (responseObject.getClass().equals(LoverCriteriaActivity.class)) {
            return 32;
        } else if (responseObject.getClass().equals(MemberPhotoAdapter.class)) {
            return 34;
        } else if (responseObject.getClass().equals(MemberPhotoFragment.class)) {
            return 35;
        } else if (responseObject.getClass().equals(MemberProfileActivity.class)) {
            return 36;
        } else if (responseObject.getClass().equals(PaymentAdapter.class)) {
            return 41;
        } else if (responseObject.getClass().equals(PaymentPlanActivity.class)) {
            return 42;
        } else if (responseObject.getClass().equals(PaymentRecordListActivity.class)) {
            return 44;
        } else if (responseObject.getClass().equals(ProfileTextEditActivity.class)) {
            return 45;
        } else if (responseObject.getClass().equals(SettingActivity.class)) {
            return 46;
        } else if (responseObject.getClass().equals(SettingFragment.class)) {
            return 47;
        } else if (responseObject.getClass().equals(SignupActivity.class)) {
            return 48;
        } else if (responseObject.getClass().equals(SplashActivity.class)) {
            return 49;
        } else if (responseObject.getClass().equals(TypeSelectionActivity.class)) {
            return 52;
        } else if (responseObject.getClass().equals(TypeAdapter.class)) {
            return 53;
        } else if (responseObject.getClass().equals(UploadPhotoActivity.class)) {
            return 54;
        } else if (responseObject.getClass().equals(AccountHelper.class)) {
            return 60;
        } else if (responseObject.getClass().equals(BadgeReloadHelper.class)) {
            return 61;
        } else if (responseObject.getClass().equals(ChatDetailStorageHelper.class)) {
            return 62;
        } else if (responseObject.getClass().equals(FacebookLoginHelper.class)) {
            return 63;
        } else if (responseObject.getClass().equals(GeneralHelper.class)) {
            return 64;
        } else if (responseObject.getClass().equals(MemberHelper.class)) {
            return 65;
        } else if (responseObject.getClass().equals(WebPromptHelper.class)) {
            return 66;
        } else if (responseObject.getClass().equals(YesNoHelper.class)) {
            return 67;
        } else if (responseObject.getClass().equals(SelfProfileActivity.class)) {
            return 68;
        } else if (responseObject.getClass().equals(OtherSettingActivity.class)) {
            return 69;
        } else if (responseObject.getClass().equals(FAQActivity.class)) {
            return 70;
        } else if (responseObject.getClass().equals(FAQAdapter.class)) {
            return 71;
        } else if (responseObject.getClass().equals(FAQAnsActivity.class)) {
            return 72;
        } else if (responseObject.getClass().equals(UserBCChatActivity.class)) {
            return 73;
        } else if (responseObject.getClass().equals(BrowseRecordFragment.class)) {
            return 74;
        } else if (responseObject.getClass().equals(BrowseRecordAdapter.class)) {
            return 75;
        } else if (responseObject.getClass().equals(YesNoFragment.class)) {
            return 76;
        } else if (responseObject.getClass().equals(ChatMemberListFragment.class)) {
            return 77;
        } else if (responseObject.getClass().equals(ChatMemberAdapter.class)) {
            return 78;
        } else if (responseObject.getClass().equals(ChatMemberListAdapter.class)) {
            return 79;
        } else if (responseObject.getClass().equals(YesNoSelectFragment.class)) {
            return 80;
        } else if (responseObject.getClass().equals(ChatMatchedMemberListFragment.class)) {
            return 81;
        } else if (responseObject.getClass().equals(ChatMatchedMemberListAdapter.class)) {
            return 82;
        } else if (responseObject.getClass().equals(ChatRecommendActivity.class)) {
            return 83;
        } else if (responseObject.getClass().equals(YesNoAdapter.class)) {
            return 84;
        } else if (responseObject.getClass().equals(ChatMatchedMemberListActivity.class)) {
            return 85;
        } else if (responseObject.getClass().equals(UserBCChatMsgPopupActivity.class)) {
            return 86;
        } else if (responseObject.getClass().equals(AboutUsActivity.class)) {
            return 87;
        } else if (responseObject.getClass().equals(CancelRecurringActivity.class)) {
            return 88;
        } else if (responseObject.getClass().equals(NotificationSettingActivity.class)) {
            return 89;
        } else if (responseObject.getClass().equals(TermsActivity.class)) {
            return 90;
        } else if (responseObject.getClass().equals(RemoveAccPopupActivity.class)) {
            return 91;
        } else if (responseObject.getClass().equals(BlogReplyInnerListActivity.class)) {
            return 92;
        } else if (responseObject.getClass().equals(BlogReplyListActivity.class)) {
            return 93;
        } else if (responseObject.getClass().equals(SMSVerifyHelper.class)) {
            return 94;
        } else if (responseObject.getClass().equals(SmsCodeActivity.class)) {
            return 95;
        } else if (responseObject.getClass().equals(SmsPhoneActivity.class)) {
            return 96;
        } else {
            // Any class not listed gets -1, which then appears in the error suffix in place of a
            // caller code.
            return -1;
        }
    }

    /**
     * Maps the exact request class to a code in the same way; subclasses return -1, and
     * requestObject must not be null.
     */
    public static int getRequestErrorCode(ConnectionBase requestObject) {
        if (requestObject.getClass().equals(TestRequest.class)) {
            return 1;
        } else if (requestObject.getClass().equals(WebViewRequest.class)) {
            return 2;
        } else if (requestObject.getClass().equals(AccountRequest.class)) {
            return 3;
        } else if (requestObject.getClass().equals(BlogLikeRequest.class)) {
            return 5;
        } else if (requestObject.getClass().equals(BlogRequest.class)) {
            return 6;
        } else if (requestObject.getClass().equals(BookMarkRequest.class)) {
            return 7;
        } else if (requestObject.getClass().equals(ChatRequest.class)) {
            return 8;
        } else if (requestObject.getClass().equals(ContactInfoRequest.class)) {
            return 9;
        } else if (requestObject.getClass().equals(DeviceRequest.class)) {
            return 10;
        } else if (requestObject.getClass().equals(EDMRequest.class)) {
            return 11;
        } else if (requestObject.getClass().equals(GeneralRequest.class)) {
            return 12;
        } else if (requestObject.getClass().equals(GiveScoreRequest.class)) {
            return 13;
        } else if (requestObject.getClass().equals(GroupedApiRequest.class)) {
            return 14;
        } else if (requestObject.getClass().equals(MemberRequest.class)) {
            return 15;
        } else if (requestObject.getClass().equals(NoticeRequest.class)) {
            return 16;
        } else if (requestObject.getClass().equals(PaymentRequest.class)) {
            return 18;
        } else if (requestObject.getClass().equals(PhotoRequest.class)) {
            return 19;
        } else if (requestObject.getClass().equals(ReportUserRequest.class)) {
            return 20;
        } else if (requestObject.getClass().equals(UnreadCountRequest.class)) {
            return 21;
        } else if (requestObject.getClass().equals(UserBCChatRequest.class)) {
            return 22;
        } else if (requestObject.getClass().equals(UserCommentRequest.class)) {
            return 23;
        } else if (requestObject.getClass().equals(WebPromptRequest.class)) {
            return 24;
        } else if (requestObject.getClass().equals(YesNoRequest.class)) {
            return 25;
        } else if (requestObject.getClass().equals(FAQRequest.class)) {
            return 26;
        } else if (requestObject.getClass().equals(PhoneVerificationRequest.class)) {
            return 27;
        } else {
            return -1;
        }
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, which is replaced by the default;
     * any exception, such as from a null name, also yields the default.
     */
    public static int getImageResourseID(Context context, String name, int defaultResourceID) {
        try {
            int resourceID = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            if (resourceID == 0) {
                resourceID = defaultResourceID;
            }

            return resourceID;
        } catch (Exception e) {
            return defaultResourceID;
        }
    }

    /**
     * Adds the zone offset and the current daylight-saving offset, both converted from
     * milliseconds to minutes; for UTC+8 without DST that is 28800000 / 60000 + 0 = 480.
     */
    public static long getGMTOffsetMinute() {
        Calendar mCal = new GregorianCalendar();
        long mGMTOffset = ((mCal.get(Calendar.ZONE_OFFSET) / 60000) + (mCal.get(Calendar.DST_OFFSET) / 60000));
        return mGMTOffset;
    }

    public static String getGMTOffset() {
        long offset = getGMTOffsetMinute();
        // Returns the offset with its sign flipped as text, so UTC+8 gives "-480".
        return String.valueOf(offset * -1);
    }

    /**
     * Converts a whole-hour offset to minutes, so 8 becomes 480; the int product is widened to
     * long only after the multiplication.
     */
    public static long getGMTOffsetMinute(int offset) {
        long mGMTOffset = offset * 60;
        return mGMTOffset;
    }
}
