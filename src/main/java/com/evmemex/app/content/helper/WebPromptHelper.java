package com.evmemex.app.content.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.bottomview.MainContentActivity;
import com.evmemex.app.content.activity.chat.ChatDetailActivity;
import com.evmemex.app.content.activity.chat.ChatMatchedMemberListActivity;
import com.evmemex.app.content.activity.faq.UserCommentActivity;
import com.evmemex.app.content.activity.main.AboutUsActivity;
import com.evmemex.app.content.activity.managephoto.UploadPhotoActivity;
import com.evmemex.app.content.activity.memberprofile.MemberProfileActivity;
import com.evmemex.app.content.activity.memberprofile.SelfProfileActivity;
import com.evmemex.app.content.activity.payment.PaymentPlanActivity;
import com.evmemex.app.content.activity.userbcchat.UserBCChatActivity;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.setting.SettingActivity;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.request.WebPromptRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the delegate of its own request object, so request results come back to the callbacks at
 * the bottom of this class.
 */
public class WebPromptHelper implements WebPromptRequest.WebPromptRequestDelegate {
    /**
     * Created once in the constructor with this helper as its delegate, and reused for every later
     * request.
     */
    private WebPromptRequest mWebPromptRequest;

    /**
     * Action codes passed to the request. Once an `OpenApp` or `Login` request succeeds, later
     * `OpenApp` requests are skipped.
     */
    public static int WebPromptAction_NoSpecific = 0;
    public static int WebPromptAction_OpenApp = 1;
    public static int WebPromptAction_ReActive = 2;
    public static int WebPromptAction_Login = 3;

    /**
     * The single shared instance behind every static method, created on the first `SharedHelper`
     * call.
     */
    private static WebPromptHelper sWebPromptHelper;
    /**
     * Used to inflate the popup, read strings and start activities. While it is null,
     * `isWebPromptHelperReady` returns false and nothing is shown.
     */
    public Context mActivityContext;

    /**
     * Action of the request in flight, read by the success callback to decide whether to set
     * `mIsAppOpenCalled`.
     */
    private int mRequestingAction;
    /**
     * True from the start of a request until its success or error callback, which blocks a second
     * request.
     */
    private boolean mIsRequesting;
    /**
     * True from `showWebViewPopUp` until `hiddenWebView`. While it is set, new requests are
     * refused.
     */
    private boolean mIsPopupShown;
    /**
     * Set after a successful `OpenApp` or `Login` request, so later `OpenApp` requests do nothing
     * for the life of the instance.
     */
    private boolean mIsAppOpenCalled;

    /**
     * When true, the next readiness check fails. Every failing check then clears it, so it
     * suppresses exactly one check.
     */
    public static boolean isDisabledOnce;

    /**
     * The context passed on the first call builds the request. Contexts passed on later calls are
     * ignored here.
     */
    public static WebPromptHelper SharedHelper(Context context) {
        if (sWebPromptHelper == null) {
            sWebPromptHelper = new WebPromptHelper(context);
        }
        return sWebPromptHelper;
    }

    /**
     * Creates the helper if needed, then points it at the given context. This call is what makes
     * the helper ready to show popups.
     */
    public static void setActivityContext(Context context) {
        SharedHelper(context).mActivityContext = context;
    }

    /**
     * Leaves `mActivityContext` null, so an instance made here stays not ready until
     * `setActivityContext` runs.
     */
    public WebPromptHelper(Context context) {
        mWebPromptRequest = new WebPromptRequest(context);
        mWebPromptRequest.mDelegate = this;

        mIsRequesting = false;
        mIsAppOpenCalled = false;
        mRequestingAction = WebPromptAction_NoSpecific;
    }

    /**
     * Starts a request only when the helper is ready, no request is pending and no popup is open.
     * Other calls are dropped without notice, and the result arrives later through the delegate
     * callback.
     */
    public static void showPromptViewWithAction(int action) {
        if (isWebPromptHelperReady()) {
            if (!sWebPromptHelper.mIsRequesting &&
                    !sWebPromptHelper.mIsPopupShown) {
                // For example, after an `OpenApp` request has succeeded, another `OpenApp` call
                // returns here, while `ReActive` (2) still goes ahead.
                if (sWebPromptHelper.mIsAppOpenCalled && action == WebPromptAction_OpenApp) return;
                sWebPromptHelper.mIsRequesting = true;
                sWebPromptHelper.mRequestingAction = action;
                sWebPromptHelper.mWebPromptRequest.requestWebPromptWithAction(action);

            }
        }
    }

    /**
     * Shows a known title and URL without a server request. If `isDisabledOnce` is set, this call
     * fails the check, which consumes the flag.
     */
    public static void showPromptView(String tittle, String url) {
        if (WebPromptHelper.isWebPromptHelperReady()) {
            if (WebPromptHelper.isWebPromptHelperReady())
                sWebPromptHelper.showWebViewPopUp(tittle, url);
        }
    }

    /**
     * Needs the shared instance, a context and no pending one-time disable. For example, with
     * `isDisabledOnce` true the first call returns false and clears it, and the next call can
     * return true.
     */
    public static boolean isWebPromptHelperReady() {
        if (sWebPromptHelper != null &&
                !isDisabledOnce &&
                sWebPromptHelper.mActivityContext != null) {
            return true;
        }
        isDisabledOnce = false;
        return false;
    }

    /**
     * Guarded by the flag, so a second call, for example a background tap after a link action,
     * does nothing.
     */
    public void hiddenWebView() {
        if (mIsPopupShown) {
            mIsPopupShown = false;
            pw.dismiss();
        }
    }

    /**
     * Holds the popup most recently built. Each `showWebViewPopUp` call replaces it.
     */
    public PopupWindow pw;

    /**
     * Requires `mActivityContext` to be non-null. The popup is full screen and focusable, and the
     * loading overlay stays up until the page finishes or fails.
     */
    public void showWebViewPopUp(String tittle, String url) {
        LayoutInflater inflater = (LayoutInflater) mActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.webview_popup, null, false);

        pw = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // A sub-panel window type, so the popup is laid out as a panel attached to the activity's
        // window.
        PopupWindowCompat.setWindowLayoutType(pw, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

        ImageButton btnClose = (ImageButton) layout.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiddenWebView();
            }
        });

        LinearLayout mainPopup = (LinearLayout) layout.findViewById(R.id.popup_bg);
        // Tapping the outer background area closes the popup, like the close button.
        mainPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hiddenWebView();
            }
        });

        LinearLayout parentPopup = (LinearLayout) layout.findViewById(R.id.popup_parent);
        // A null listener still makes the inner panel clickable, so taps inside it are consumed
        // and do not reach the background's closing listener.
        parentPopup.setOnClickListener(null);

        // The content view must be focusable in touch mode for its key listener to receive events.
        pw.getContentView().setFocusableInTouchMode(true);
        pw.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Consume all key events while the popup is shown
                return true;
            }
        });

        // Marks the popup as open so `showPromptViewWithAction` refuses new requests until it is
        // hidden.
        sWebPromptHelper.mIsPopupShown = true;

        // Read before the client is created and kept `final` so the anonymous `WebViewClient` can
        // use them in its error page.
        final String ERROR_MSG = mActivityContext.getResources().getString(R.string.Connection_Fail_Message);
        final String ERROR_RETRY = mActivityContext.getResources().getString(R.string.Retry);

        TextView tvTitle = (TextView) layout.findViewById(R.id.tvPopUpTitle);
        tvTitle.setText(tittle);

        WebView webView = (WebView) layout.findViewById(R.id.wvContent);
        // JavaScript is turned on for the prompt pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        View viewLoading = layout.findViewById(R.id.vLoading);
        // Block touches from reaching the content while loading
        viewLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // The overlay starts visible for the first load. It is hidden in `onPageFinished` or
        // `onReceivedError`, and shown again before each navigation the `WebView` handles itself.
        viewLoading.setVisibility(View.VISIBLE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with a local error page: the app's logo drawable, the
                // connection-failure text and a Retry link back to the failing URL. Tapping Retry
                // passes through `shouldOverrideUrlLoading`, which shows the overlay and loads
                // that URL again.
                super.onReceivedError(view, errorCode, description, failingUrl);
                viewLoading.setVisibility(View.GONE);

                String html = "<html><head><meta http-equiv='Content-Type' content='text/html; charset='utf-8' />";
                html += "<meta http-equiv='X-UA-Compatible' content='IE=edge' />";
                html += "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no'>";
                //Webview background
                html += "</head><body style='background: #4AA0F3;'><br><br>";

                //Logo
                html += "<p style='align:center;text-align:center;'><img src='file:///android_res/drawable/logo.png' width=300px /></p>";

                //Message text
                html += "<p style='color: WHITE;font-size:20px;text-align:center;'>";
                html += ERROR_MSG;
                html += "</p>";

                html += "<p style='color: WHITE;font-size:20px;text-align:center;'><a href='";
                // The failing URL is HTML-encoded so quotes or ampersands in it stay inside the
                // `href` attribute.
                html += TextUtils.htmlEncode(failingUrl);
                html += "'>";
                html += ERROR_RETRY;
                html += "</a></p>";

                html += "</body></html>";

                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL with the "mailto:" scheme goes to a mail app and is never loaded in the
                // WebView.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    try {
                        mActivityContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app can handle the mail link
                    }
                    return true;
                } else if (url.startsWith("action://")) {
                    //parsing data
                    String[] parts = url.split("action://");
                    if (parts.length == 2) {
                        String[] actionParts = parts[1].split("&");

                        Map<String, String> actionData = new HashMap<>();
                        for (String item : actionParts) {
                            // Items without "=" are ignored, and so is "k=", since its trailing
                            // empty part is dropped. A repeated key keeps its last value.
                            String[] keyValPair = item.split("=");
                            if (keyValPair.length == 2) {
                                String key = keyValPair[0];
                                // Decoding happens after splitting, so "%26" and "%3D" inside a
                                // value survive as "&" and "=" instead of acting as separators.
                                String value = Uri.decode(keyValPair[1]);
                                actionData.put(key, value);
                            } else if (keyValPair.length > 2) {
                                //The value itself contains '=': rejoin the remaining parts
                                List<String> keyValPairList = new ArrayList<>(Arrays.asList(keyValPair));
                                // Removes the key and rejoins the rest. For example, "k=a=b" gives
                                // "a=b", but "k=a=" splits into two parts and gives just "a".
                                keyValPairList.remove(0);

                                StringBuilder decodedValue = new StringBuilder();
                                for (int i = 0; i < keyValPairList.size(); i++) {
                                    String encodedValuePart = keyValPairList.get(i);
                                    decodedValue.append(encodedValuePart);
                                    // A separator follows every part except the last one, so
                                    // "k=x=x" rejoins as "x=x".
                                    if (i != keyValPairList.size() - 1) {
                                        decodedValue.append("=");
                                    }
                                }
                                String key = keyValPair[0];
                                String value = Uri.decode(decodedValue.toString());
                                actionData.put(key, value);
                            }
                        }
                        // Only a successful redirect stops the load. A false result falls through
                        // to the normal loading path below.
                        boolean isRedirected = doLinkAction(actionData);
                        if (isRedirected) {
                            return true;
                        }
                    }
                }
                viewLoading.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                viewLoading.setVisibility(View.GONE);
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void didWebPromptRequest_RequestShowWebViewFinished(int status, String message, String title, String link) {
        // Cleared before showing, so a new request can start once the popup is closed again.
        mIsRequesting = false;

        // The link is shown only if the helper is still ready when the response arrives.
        showPromptView(title, link);

        // Set whether or not the popup actually appeared, so one successful `OpenApp` or `Login`
        // response is enough to suppress later `OpenApp` prompts.
        if (mRequestingAction == WebPromptAction_OpenApp || mRequestingAction == WebPromptAction_Login) {
            mIsAppOpenCalled = true;
        }
    }

    @Override
    public void didWebPromptRequest_Error(WebPromptRequest request, int errorCode, String errorMessage, ETConnection.ConnectionErrorType errorType,
                                          int requestID) {
        // Only the pending flag is cleared. No popup is shown and `mIsAppOpenCalled` is unchanged,
        // so an `OpenApp` prompt can be tried again.
        mIsRequesting = false;
    }

    /*fun doLinkAction
     * param : actionData
     * return bool : can redirect or not
     */
    public boolean doLinkAction(Map<String, String> actionData) {
        if (actionData.size() == 0) return false;
        if (!actionData.containsKey("type")) return false;

        if (actionData.get("type").equalsIgnoreCase("redirect")) {
            String page = actionData.get("page");
            String memberKey = actionData.get("pkey");
            String randomKey = actionData.get("randomKey");

            Intent mainIntent = null;
            switch (page) {
                case "memberlisting":
                    // The five listing pages share one pattern. When another activity is current,
                    // an intent carries "page" (and "index" for the first two), for example
                    // memberlisting gives page 0 index 0, yesnolisting gives 0/1, chatlisting 1,
                    // browserecordlisting 2 and bloglisting 3. When the main activity is current,
                    // its live instance switches tab directly and the popup always closes,
                    // ignoring the "close" key.
                    if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class) {
                        mainIntent = new Intent(mActivityContext, MainContentActivity.class);
                        mainIntent.putExtra("page", 0);
                        mainIntent.putExtra("index", 0);
                    } else {
                        // If the main activity is current but its static instance is null, no
                        // intent is built and the method ends up returning false.
                        if (MainContentActivity.sMainContentActivity != null) {
                            MainContentActivity.sMainContentActivity.changeFunction(0);
                            MainContentActivity.sMainContentActivity.changeYesNoListType(0);

                            hiddenWebView();
                            return true;
                        }
                    }
                    break;
                case "yesnolisting":
                    if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class) {
                        mainIntent = new Intent(mActivityContext, MainContentActivity.class);
                        mainIntent.putExtra("page", 0);
                        mainIntent.putExtra("index", 1);
                    } else {
                        if (MainContentActivity.sMainContentActivity != null) {
                            MainContentActivity.sMainContentActivity.changeFunction(0);
                            MainContentActivity.sMainContentActivity.changeYesNoListType(1);
                            hiddenWebView();
                            return true;
                        }
                    }
                    break;
                case "chatlisting":
                    if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class) {
                        mainIntent = new Intent(mActivityContext, MainContentActivity.class);
                        mainIntent.putExtra("page", 1);
                    } else {
                        if (MainContentActivity.sMainContentActivity != null) {
                            MainContentActivity.sMainContentActivity.changeFunction(1);

                            hiddenWebView();
                            return true;
                        }
                    }
                    break;
                case "browserecordlisting":
                    if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class) {
                        mainIntent = new Intent(mActivityContext, MainContentActivity.class);
                        mainIntent.putExtra("page", 2);
                    } else {
                        if (MainContentActivity.sMainContentActivity != null) {
                            MainContentActivity.sMainContentActivity.changeFunction(2);
                            hiddenWebView();
                            return true;
                        }
                    }
                    break;
                case "bloglisting":
                    if (MyApplication.getApplication().mCurrentActivity.getClass() != MainContentActivity.class) {
                        mainIntent = new Intent(mActivityContext, MainContentActivity.class);
                        mainIntent.putExtra("page", 3);
                    } else {
                        if (MainContentActivity.sMainContentActivity != null) {
                            MainContentActivity.sMainContentActivity.changeFunction(3);
                            hiddenWebView();
                            return true;
                        }
                    }
                    break;
                case "editprofile":
                    mainIntent = new Intent(mActivityContext, SelfProfileActivity.class);
                    // The member data is handed over before the launch, alongside the member's
                    // key.
                    SelfProfileActivity.setTempMemberData(AppGlobal.mMember());
                    mainIntent.putExtra("userKey", AppGlobal.mMember().mPkey);
                    break;

                case "notificationsetting":
                    mainIntent = new Intent(mActivityContext, SettingActivity.class);
                    mainIntent.putExtra("NotificationSetting", true);
                    break;

                case "setting":
                    mainIntent = new Intent(mActivityContext, SettingActivity.class);
                    mainIntent.putExtra("NotificationSetting", true);
                    break;

                case "chatdetail":
                    mainIntent = new Intent(mActivityContext, ChatDetailActivity.class);
                    // Both keys come straight from the link. A missing "pkey" or "randomKey" is
                    // passed on as a null extra.
                    mainIntent.putExtra("memberKey", memberKey);
                    mainIntent.putExtra("randomKey", randomKey);
                    break;

                case "usercomment":
                    mainIntent = new Intent(mActivityContext, UserCommentActivity.class);
                    mainIntent.putExtra("comeFrom", 3);
                    break;
                case "uploadphoto":
                    mainIntent = new Intent(mActivityContext, UploadPhotoActivity.class);
                    break;
                case "userbcchat":
                    mainIntent = new Intent(mActivityContext, UserBCChatActivity.class);
                    mainIntent.putExtra("comeFrom", String.valueOf(-1));
                    break;
                case "memberprofile":
                    mainIntent = new Intent(mActivityContext, MemberProfileActivity.class);
                    mainIntent.putExtra("randomKey", randomKey);
                    mainIntent.putExtra("userKey", memberKey);
                    break;

                case "matchedlisting":
                    mainIntent = new Intent(mActivityContext, ChatMatchedMemberListActivity.class);
                    break;

                case "aboutus":
                    mainIntent = new Intent(mActivityContext, AboutUsActivity.class);
                    mainIntent.putExtra("comFrom", "landing");
                    break;
                case "becomevip":
                    mainIntent = new Intent(mActivityContext, PaymentPlanActivity.class);

                    String comefrom = actionData.get("comefrom");
                    // A missing value is treated as empty so the comparisons below are safe to
                    // call. Unmatched values add no extras, and the plan screen opens plainly.
                    if (comefrom == null) comefrom = "";
                    if (comefrom.equalsIgnoreCase("browserecord")) {
                        mainIntent.putExtra("comeFrom", "browse");
                    } else if (comefrom.equalsIgnoreCase("blog")) {
                        mainIntent.putExtra("comeFrom", "addBlog");
                    } else if (comefrom.equalsIgnoreCase("yesno")) {
                        // For example, "comefrom=yesno&custommessage=Hi%20there" adds
                        // "comeFrom"="yesNo" and the decoded "Hi there".
                        mainIntent.putExtra("comeFrom", "yesNo");
                        mainIntent.putExtra("customMessage", actionData.get("custommessage"));
                    } else if (comefrom.equalsIgnoreCase("uploadphoto")) {
                        mainIntent.putExtra("isUploadPhoto", true);
                        mainIntent.putExtra("customMessage", actionData.get("custommessage"));
                        mainIntent.putExtra("userPhoto", actionData.get("memberphoto"));
                    } else if (comefrom.equalsIgnoreCase("chatmember")) {
                        mainIntent.putExtra("isUploadPhoto", false);
                        mainIntent.putExtra("userPhoto", actionData.get("memberphoto"));
                        mainIntent.putExtra("username", actionData.get("memberdisplayname"));
                    }
                    break;

                // Unknown pages leave the intent null, so nothing is launched and false is
                // returned.
                default:
                    break;
            }
            // The popup closes by default. `Boolean.valueOf` is true only for "true" in any case,
            // so "close=false", "close=0" or "close=no" all keep it open.
            boolean isCanClose = true;
            if (actionData.containsKey("close")) {
                isCanClose = Boolean.valueOf(actionData.get("close"));
            }
            if (isCanClose) {
                hiddenWebView();
            }
            // Closing has already happened at this point, so an unknown page with the default
            // "close" still dismisses the popup even though false is returned.
            if (mainIntent != null) {
                mActivityContext.startActivity(mainIntent);
                return true;
            }
        }
        return false;
    }
}
