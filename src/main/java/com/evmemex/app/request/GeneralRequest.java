/*
 * Sends general app-level calls to the server API and turns each reply into a callback: device
 * token registration, app status, app type options, culture, web-view or native style, register
 * page layout, app domain URLs and advertisement action figures. Each request method builds a
 * key/value parameter list and posts it under its own integer type code. The finished and failed
 * callbacks switch on that code, read the reply's resultDict and pick a listener. App style and
 * register page replies go to mAppStyleDelegate, and the other parsed replies go to mDelegate; a
 * null listener receives nothing. In most branches, a result other than "1" or a JSON error is
 * reported to the error callback as DataReturnZero.
 */
package com.evmemex.app.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppBuildInType;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Global.DeviceInfo;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.framework.other.BuildInType;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralRequest extends ConnectionBase implements ETConnection.ETConnectionListener{
    /**
     * Callbacks for mDelegate; the error callback also carries the request's type code, so one
     * listener can tell which call failed.
     */
    public interface GeneralRequestDelegate {
        void didRequestUpdateDeviceToken(GeneralRequest Sender, int result);
        void didRequestAppStatus(GeneralRequest sender, int result, String message);
        void didRequestAppType(GeneralRequest sender, BuildInType appType) throws JSONException;
        void	didRequestAppDomain(GeneralRequest Sender, String ApiUrl, String WebViewURL, String appleSignInUrl);
        void didGeneralRequest_Error(GeneralRequest Sender, int connectionType, String failMessage, ETConnection.ConnectionErrorType errorType, int responseCode);
        void	didRequestAppCulture(GeneralRequest Sender, String culture);
    }

    /**
     * Matched case-insensitively against the "app" field of the UseWebViewOrNative reply; a
     * missing field counts as native.
     */
    public static final String App_Style_WebView = "webview";
    public static final String App_Style_Native = "native";
    /**
     * Matched case-insensitively against the "page" field of GetRegisterPage, and each value maps
     * to a simple flag and a Facebook-only flag; any other value, including a missing field,
     * counts as Full.
     */
    public static final String App_RegisterPage_Full = "Full";
    public static final String App_RegisterPage_Simple = "Simple";
    public static final String App_RegisterPage_FBOnlyFull = "FBOnlyFull";
    public static final String App_RegisterPage_FBOnlySimple = "FBOnlySimple";

    public GeneralRequestDelegate mDelegate;
    /**
     * Callbacks for mAppStyleDelegate, used only by the UseWebViewOrNative and GetRegisterPage
     * requests, including their transport failures.
     */
    public interface GeneralRequestAppStyleDelegate {
        void didRequestUseWebViewOrNativeFinished(GeneralRequest sender, boolean isUseWebView);
        void didRequestGetRegisterPageFinished(GeneralRequest sender, boolean isUseSimple, boolean isFacebookOnly);
        void didGeneralRequestAppStyle_Error(GeneralRequest Sender, int connectionType, String failMessage,
                                             ETConnection.ConnectionErrorType errorType, int responseCode);
    }
    public  GeneralRequestAppStyleDelegate  mAppStyleDelegate;

    private Context mContext;

    /**
     * Type codes sent with each post; didConnectionFinished and didConnectionFailed switch on them
     * to choose how the reply is parsed and who is told.
     */
    private static final int kRequestUpdateDeviceToken = 2;
    private static final int kRequestFacebookLogin=1;
    public static final int kRequestAppStatus = 3;
    public static final int kRequestAppType = 4;
    public static final int kReqesutAppCulture = 5;
    public static final int kRequestUseWebViewOrNative = 6;
    public static final int kRequestGetRegisterPage = 7;
    public static final int kRequestGetAppDomain = 8;
    public static final int kRequestAddAdvFigure = 9;
    public static final int kRequestGetUnreadCount = 5;

    /**
     * True while a device token update is in flight and cleared by either callback for that
     * request; until then, a second call with a non-null token is not posted.
     */
    private boolean isUpdatingDeviceToken = false;
    /**
     * Result codes passed to didRequestUpdateDeviceToken.
     */
    public static final int	Update_Device_Token_Fail = 0;
    public static final int	Update_Device_Token_Success = 1;

    //AppStatus
    public static final int App_Status_Ready=0;
    public static final int App_Status_ForceUpdate = 1; // 強制更新
    public static final int App_Status_CanUpdate = 2; // 有更新，但隨意更新
    public static final int App_Status_Maintenance = 3; // 維護中
    public static final int App_Status_Error = 4; // 查詢資料錯誤
    public static final int App_Status_CannotUseApp = 5; //不能使用app

    /**
     * The context is kept so every callback can read the connection-failure message from
     * resources.
     */
    public GeneralRequest (Context context){
        this.mContext = context;
    }

    /**
     * Posts the device token together with version, vendor, OS and model details. While an earlier
     * update is pending, a non-null token is dropped, but a null token still goes through and
     * posts again.
     */
    public void requestUpdateDeviceToken(String deviceToken, Context context){
        if(isUpdatingDeviceToken==true){
            if(deviceToken != null){
                return;
            }
        }

        // Cleared again in the finished and failed callbacks for this type, whatever the outcome.
        isUpdatingDeviceToken=true;

        ETKeyValuePairList paraList=new ETKeyValuePairList();

        // An empty LoginUserPkey means there is no logged-in member, so the field is left out.
        if(AppGlobal.LoginUserPkey.length()>0) {
            paraList.add("memberPkey", AppGlobal.LoginUserPkey);
        }
        paraList.add("deviceToken", deviceToken);
        paraList.add("versionCode", Integer.valueOf(DeviceInfo.getVersionCode(context)));
        paraList.add("versionName", DeviceInfo.getVersionName(context));
        paraList.add("vendorID", DeviceInfo.getVentorID());
        paraList.add("osType", "Android");
        paraList.add("osVersion", DeviceInfo.getDeviceOSVersion());
        paraList.add("deviceModel", DeviceInfo.getDeviceName());

        postRequest(AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken", paraList, kRequestUpdateDeviceToken);
    }

    public void requestAppStatus(){
        ETKeyValuePairList paraList=new ETKeyValuePairList();
        postRequest(AppGlobal.Server_Api + "/api/General/AppStatus", paraList, kRequestAppStatus);
    }

    /**
     * Same as requestAppType with no Localization field and without authorization.
     */
    public void requestAppType() {
        requestAppType("", false);
    }

    /**
     * Localization is sent only when non-empty and must not be null, since isEmpty is called on
     * it; withLogin chooses the authorized post.
     */
    public void requestAppType(String Localization, boolean withLogin){
        ETKeyValuePairList paraList = new ETKeyValuePairList();
        if(!Localization.isEmpty()) {
            paraList.add("Localization", Localization);
        }
        if(!withLogin) {
            postRequest(AppGlobal.Server_Api + "/api/General/AppTypeList", paraList, kRequestAppType);
        } else {
            postRequestWithAuth(AppGlobal.Server_Api + "/api/General/AppTypeList", paraList, kRequestAppType);
        }
    }

    /**
     * Uses the authorized post only when TokenHelper has a selected token, so the same call works
     * before and after login.
     */
    public void requestAppCulture(String Culture){
        ETKeyValuePairList paraList=new ETKeyValuePairList();
        paraList.add("Culture",Culture);
        if (TokenHelper.Selected_TokenInfo!=null) {
            postRequestWithAuth(AppGlobal.Server_Api+"/api/General/GetCulture",paraList, kReqesutAppCulture);
        }else{
            postRequest(AppGlobal.Server_Api+"/api/General/GetCulture",paraList,kReqesutAppCulture);
        }
    }

    public void requestUseWebViewOrNative(String deviceToken){
        ETKeyValuePairList paraList=new ETKeyValuePairList();
        paraList.add("deviceToken", deviceToken);
        postRequest(AppGlobal.Server_Api + "/api/General/UseWebViewOrNative", paraList, kRequestUseWebViewOrNative);
    }

    public void requestGetRegisterPage(String deviceToken){
        ETKeyValuePairList paraList=new ETKeyValuePairList();
        paraList.add("deviceToken", deviceToken);
        postRequest(AppGlobal.Server_Api + "/api/General/GetRegisterPage", paraList, kRequestGetRegisterPage);
    }

    /**
     * Takes no parameters; the reply is expected to carry the API, web view and Apple sign-in
     * URLs.
     */
    public void requestGetAppDomain(){
        ETKeyValuePairList paraList = new ETKeyValuePairList();

        postRequest(AppGlobal.Server_Api + "/api/General/GetAppURL", paraList, kRequestGetAppDomain);
    }

    /**
     * category and action_event are left out when null or empty; authorization follows the same
     * selected-token rule as requestAppCulture.
     */
    public void requestAddAdvFigure(String advType, String actionType, String category, String actionEvent) {
        ETKeyValuePairList paraList=new ETKeyValuePairList();
        paraList.add("advType", advType);
        paraList.add("actionType", actionType);
        if(!TextUtils.isEmpty(category)){
            paraList.add("category", category);
        }
        if(!TextUtils.isEmpty(actionEvent)){
            paraList.add("action_event", actionEvent);
        }
        if (TokenHelper.Selected_TokenInfo!=null) {
            postRequestWithAuth(AppGlobal.Server_Api+"/api/General/AddAdvertisementActionFigure",paraList, kRequestAddAdvFigure);
        }else{
            postRequest(AppGlobal.Server_Api+"/api/General/AddAdvertisementActionFigure",paraList, kRequestAddAdvFigure);
        }
    }

    /**
     * Dispatches a parsed reply by its type code. failMessage starts as the localized
     * connection-failure text. Each branch that reads the reply's message replaces it, so an error
     * callback then shows the server's text, or an empty string when the reply has none.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject dataJson) {

        ETUrlConnection urlConnection=(ETUrlConnection)connection;
        int connectionType = urlConnection.connectionType;
        String message="";
        String failMessage= mContext.getResources().getString(R.string.Connection_Fail_Message);
        TokenInfo tokenInfo=new TokenInfo();
        switch (connectionType) {
            case kRequestUpdateDeviceToken:
            {
                // Stays 0, which equals Update_Device_Token_Fail, if the reply cannot be parsed,
                // so a bad reply is reported as a failed update rather than through the error
                // callback.
                int Result_Code = 0;
                try {
                    JSONObject resultDict = dataJson.getJSONObject("resultDict");
                    String Result = resultDict.getString("result");
                    message = resultDict.getString("message");
                    if (Result.equals("1")) Result_Code = Update_Device_Token_Success;
                    else Result_Code = Update_Device_Token_Fail;
                } catch (JSONException e) {
                }

                if(mDelegate != null) {
                    mDelegate.didRequestUpdateDeviceToken(this, Result_Code);
                }
                // Cleared only after the delegate is told, so a new update started inside that
                // callback with a non-null token is still skipped.
                isUpdatingDeviceToken=false;
                break;
            }
            case kRequestAppStatus:
            {
                // Starts as Ready, so a successful reply with no maintenance flag and a
                // forceUpdate other than "1" or "2" reports Ready. Maintenance wins over any
                // update flag: maintenance true with forceUpdate "1" gives App_Status_Maintenance.
                int Result_AppStatus=App_Status_Ready;
                try
                {
                    JSONObject resultDict = dataJson.getJSONObject("resultDict");
                    String Result = resultDict.optString("result","");
                    failMessage = resultDict.optString("message","");
                    String forceUpdate = resultDict.optString("forceUpdate", "");
                    boolean maintenace = resultDict.optBoolean("maintenance", false);

                    if(Result.equals("1")) {
                        if (maintenace) Result_AppStatus = App_Status_Maintenance;
                        else if (forceUpdate.equals("1")) Result_AppStatus = App_Status_ForceUpdate;
                        else if (forceUpdate.equals("2")) Result_AppStatus = App_Status_CanUpdate;

                        if(mDelegate!=null)
                            mDelegate.didRequestAppStatus(this, Result_AppStatus, failMessage);

                        // Returning here skips the error callback below, which runs for a non-"1"
                        // result, a missing resultDict or any JSON error.
                        return;
                    }
                }catch (JSONException e){
                }
                if(mDelegate!=null)
                    mDelegate.didGeneralRequest_Error(this,connectionType,failMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
            }
            break;

            case kRequestAppType:
            {
                // The option lists of the reply join the app's shared settings, which the delegate
                // gets.
                try
                {
                    JSONObject resultDict = dataJson.getJSONObject("resultDict");
                    failMessage = resultDict.optString("message","");

                    if(resultDict.optString("result","").equals("1")){
                        // optJSONArray yields null when localizedSelection is absent or not an
                        // array, and that null is passed on as is.
                        AppBuildInType.SharedBuildType().addLocalizedSelection(resultDict.optJSONArray("localizedSelection"));
                        if(mDelegate!=null){
                            // didRequestAppType may throw JSONException; the catch below then
                            // sends the error callback as well, after the success callback has
                            // already run.
                            mDelegate.didRequestAppType(this, AppBuildInType.SharedBuildType());
                        }
                        return;
                    }
                }catch (JSONException e){}
                if(mDelegate!=null){
                    mDelegate.didGeneralRequest_Error(this,connectionType,failMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
            }
            case kReqesutAppCulture:
            {
                try
                {
                    JSONObject resultDict = dataJson.getJSONObject("resultDict");

                    String Result = resultDict.optString("result","");
                    failMessage           = resultDict.optString("message","");
                    // Read with getString, so a reply without culture throws and goes to the error
                    // callback even when result is "1".
                    String culture       = resultDict.getString("culture");

                    if(Result.equals("1")){
                        if(mDelegate!=null){
                            mDelegate.didRequestAppCulture(this,culture);
                        }
                        return;
                    }
                }catch (JSONException e){}
                if(mDelegate!=null){
                    mDelegate.didGeneralRequest_Error(this,connectionType,failMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
                break;
            }
            case kRequestUseWebViewOrNative: {
                try {
                    JSONObject resultDict = dataJson.getJSONObject("resultDict");

                    String result = resultDict.optString("result", "");
                    failMessage = resultDict.optString("message", "");
                    // Defaults to native; only "webview", in any letter case, makes isUseWebView
                    // true.
                    String appStyleStr = resultDict.optString("app", App_Style_Native);
                    // With no mAppStyleDelegate, a success reply falls through to the error block,
                    // which finds the same null listener and does nothing.
                    if (result.equals("1") && mAppStyleDelegate != null) {
                        mAppStyleDelegate.didRequestUseWebViewOrNativeFinished(this, App_Style_WebView.equalsIgnoreCase(appStyleStr));
                        return;
                    }
                } catch (JSONException e) {
                }
                if (mAppStyleDelegate != null) {
                    mAppStyleDelegate.didGeneralRequestAppStyle_Error(this, connectionType, failMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
            }
            break;
            case kRequestGetRegisterPage: {
                try {
                    JSONObject resultDict = dataJson.getJSONObject("resultDict");

                    String result = resultDict.optString("result", "");
                    failMessage = resultDict.optString("message", "");
                    // Example: "fbonlysimple" gives isUseSimple true and isFacebookOnly true;
                    // "FBOnlyFull" gives false and true; "Simple" gives true and false; "Full" or
                    // anything else gives both false.
                    String pageStr = resultDict.optString("page", App_RegisterPage_Full);
                    if (result.equals("1") && mAppStyleDelegate != null) {
                        boolean isFaceBook = false;
                        boolean isUseSimple = false;
                        if (pageStr.equalsIgnoreCase(App_RegisterPage_FBOnlySimple)) {
                            isFaceBook = true;
                            isUseSimple = true;

                        } else if (pageStr.equalsIgnoreCase(App_RegisterPage_FBOnlyFull)) {
                            isFaceBook = true;
                        } else if (pageStr.equalsIgnoreCase(App_RegisterPage_Simple)) {
                            isUseSimple = true;
                        }
                        mAppStyleDelegate.didRequestGetRegisterPageFinished(this, isUseSimple, isFaceBook);
                        return;

                    }
                } catch (JSONException e) {
                }
                if (mAppStyleDelegate != null) {
                    mAppStyleDelegate.didGeneralRequestAppStyle_Error(this, connectionType, failMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
            }
            break;
            case kRequestGetAppDomain: {
                try {
                    JSONObject resultDict = dataJson.getJSONObject("resultDict");

                    String Result = resultDict.optString("result", "");
                    failMessage = resultDict.optString("message", "");

                    // apiurl and webViewURL are required, since a missing one throws and leads to
                    // the error callback; appleSignInUrl falls back to an empty string.
                    String apiURL = resultDict.getString("apiurl");
                    String webViewURL = resultDict.getString("webViewURL");
                    String appleSignInUrl = resultDict.optString("appleSignInUrl", "");

                    if (Result.equals("1")) {
                        if (mDelegate != null) {
                            mDelegate.didRequestAppDomain(this, apiURL, webViewURL, appleSignInUrl);
                        }
                        return;
                    }
                } catch (JSONException e) {
                }
                if (mDelegate != null) {
                    mDelegate.didGeneralRequest_Error(this, connectionType, failMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
                }
            }
            break;
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {
    }

    /**
     * Transport failures for the app style and register page requests go only to
     * mAppStyleDelegate. A device token failure clears the in-flight flag and reports
     * Update_Device_Token_Fail, then also reaches didGeneralRequest_Error like every other type.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType error) {
        ETUrlConnection urlConnection=(ETUrlConnection)connection;
        int connectionType = urlConnection.connectionType;
        String failMessage= mContext.getResources().getString(R.string.Connection_Fail_Message);
        if(connectionType==kRequestUseWebViewOrNative||connectionType==kRequestGetRegisterPage){
            if(mAppStyleDelegate != null) {
                mAppStyleDelegate.didGeneralRequestAppStyle_Error(this,connectionType, mContext.getResources().getString(R.string.Connection_Fail_Message), error, connection.connectionResponseCode);
            }
            return;
        }
        if(urlConnection.connectionType == kRequestUpdateDeviceToken) {
            isUpdatingDeviceToken = false;
            if(mDelegate != null) {
                mDelegate.didRequestUpdateDeviceToken(this, Update_Device_Token_Fail);
            }
        }

        if(mDelegate != null) {
            mDelegate.didGeneralRequest_Error(this, connectionType, failMessage, error, connection.connectionResponseCode);
        }
    }
}
