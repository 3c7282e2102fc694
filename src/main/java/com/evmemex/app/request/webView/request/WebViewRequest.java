/*
 * Wraps four server calls: social-media login, device-token registration, app-status check and
 * photo upload. Each is posted through ConnectionBase with its own integer tag. Replies arrive at
 * the ETConnectionListener callbacks, which switch on the connection's connectionType against
 * those tags, read the resultDict object and map it to the public status codes before calling the
 * matching WebViewRequestDelegate method. Token errors skip the per-request handling and go to
 * didTokenError. The caller must set mDelegate before any reply arrives, and isUpdatingDeviceToken
 * is state shared between the device-token request and both of its completion paths.
 */
package com.evmemex.app.request.webView.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Global.DeviceInfo;
import com.evmemex.app.framework.Global.LogInfo;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    //REQUEST TYPE
    private static final int kRequestSocialMediaLogin = 1;
    /**
     * Tags 1 to 4 are matched against connectionType in both listener callbacks, so each must stay
     * distinct.
     */
    private static final int kRequestUpdateDeviceToken = 2;
    private static final int kRequestAppStatus = 3;
    private static final int kDoUploadPhoto = 4;
    //VARIABLE
    public WebViewRequestDelegate mDelegate;
    /**
     * Set when a device-token request starts and cleared on a parsed or failed reply, so
     * overlapping calls with a non-null token are skipped while one is in flight.
     */
    private boolean isUpdatingDeviceToken = false;

    //request API Result Type
    public static final int App_Status_Ready = 0;
    /**
     * App status codes reported through didRequestAppStatus; Ready is also the fallback when the
     * reply can't be read.
     */
    public static final int App_Status_Maintenance = 1;
    public static final int App_Status_ForceUpdate = 2;
    public static final int App_Status_CanUpdate = 3;
    public static final int App_Status_Error = 4;
    /**
     * Login codes for didRequestSocialMediaLogin; Fail is also used for any parse error and for
     * any non-token connection failure.
     */
    public static final int Login_Status_Fail = 0;
    public static final int Login_Status_Success = 1;
    public static final int Login_Status_Missing_Email = 2;
    public static final int Login_Status_Email_Exist = 3;
    public static final int Login_Status_Invalid_Password = 4;
    public static final int Login_Status_Not_Enough_Friends = 5;
    public static final int Login_Status_Error = 6;
    /**
     * Device-token and upload results share 0 for failure and 1 for success, set to 1 only when
     * the reply's result field is "1".
     */
    public static final int Update_Device_Token_Fail = 0;
    public static final int Update_Device_Token_Success = 1;
    public static final int Upload_Phtoto_Fail = 0;
    public static final int Upload_Phtoto_Success = 1;


    //VARIABLE
    public Context mContext;

    public WebViewRequest(Context context) {

        mContext = context;
    }

    public interface WebViewRequestDelegate {

        void didRequestSocialMediaLogin(WebViewRequest sender, int loginStatus, boolean isKeepLoginChecked, TokenInfo accessToken, String message);

        void didRequestUpdateDeviceToken(WebViewRequest sender, int updateResult);

        void didRequestAppStatus(WebViewRequest sender, int status, String message);

        void didTokenError(boolean isExpired);

        /**
         * The default body does nothing, so an implementer that doesn't override it never receives
         * an upload outcome.
         */
        default void didUploadPhoto(WebViewRequest sender, int updateResult, String message){}
    }

    public void requestSocialMediaLogin(Context context, String accessToken, String email, int loginType, String authCode) {

        //暫存External token
        LogInfo.SetExternalAccessToken(accessToken);

        //登入的類別
        String provider = "";
        // The external token is cached via LogInfo before sending. A loginType of 0, or any value
        // other than 2, 3 or 6, leaves Provider as an empty string, which is still sent.
        switch (loginType) {

            case 0:break;
            case 2: provider = "Facebook"; break;
            case 3: provider = "LINE"; break;
            case 6: provider = "Apple"; break;
        }

        ETKeyValuePairList postParams = new ETKeyValuePairList();
        postParams.add("ExternalAccessToken", accessToken);
        postParams.add("Provider", provider);
        postParams.add("ByNewApp", context.getPackageName().equalsIgnoreCase("PackageName"));
        postParams.add("AppVersion", DeviceInfo.getVersionName(context));
        // authCode is left out when null or empty; email must be non-null and is sent only when it
        // has characters.
        if(!TextUtils.isEmpty(authCode)) {
            postParams.add("authCode",authCode);
        }
        if (email.length() > 0) {
            postParams.add("email", email);
        }

        String url = AppGlobal.Server_Api + "/api/Account/ExternalLogin";
        this.postRequest(url, postParams, kRequestSocialMediaLogin);

    }

    /**
     * Uses the same endpoint and provider mapping as requestSocialMediaLogin, but sends a password
     * instead of an email and does not cache the external token.
     */
    public void requestSocialMediaLoginWithPassword(Context context, String accessToken,String password, int loginType, String authCode) {


        //登入的類別
        String provider = "";

        switch (loginType) {
            case 0: break;
            case 2: provider = "Facebook"; break;
            case 3: provider = "LINE"; break;
            case 6: provider = "Apple"; break;
        }

        ETKeyValuePairList postParams = new ETKeyValuePairList();
        postParams.add("ExternalAccessToken", accessToken);
        postParams.add("Provider", provider);
        postParams.add("ByNewApp", context.getPackageName().equalsIgnoreCase("PackageName"));
        postParams.add("AppVersion", DeviceInfo.getVersionName(context));
        // password must be non-null; an empty password and a null or empty authCode are left out
        // of the body.
        if (password.length() > 0) {
            postParams.add("password", password);
        }
        if(!TextUtils.isEmpty(authCode)) {
            postParams.add("authCode",authCode);
        }
        String url = AppGlobal.Server_Api + "/api/Account/ExternalLogin";
        this.postRequest(url, postParams, kRequestSocialMediaLogin);

    }

    public void requestUpdateDeviceToken(String token, Context context) {

        Log.e("request", "requestUpdateDeviceToken:" + isUpdatingDeviceToken);
        // Only a non-null token is blocked while a request is in flight; a null token always goes
        // through and sets the flag again.
        if (isUpdatingDeviceToken && token != null) {
           return;
        }
        isUpdatingDeviceToken = true;
        ETKeyValuePairList postParams = new ETKeyValuePairList();
        // memberPkey is sent only once a user is logged in, judged by a non-empty LoginUserPkey.
        if (AppGlobal.LoginUserPkey.length() > 0) {
            postParams.add("memberPkey", AppGlobal.LoginUserPkey);
        }

        //Device Token
        postParams.add("deviceToken", token);
        //Version Code
        postParams.add("versionCode", DeviceInfo.getVersionCode(context));
        //Version Name
        postParams.add("versionName", DeviceInfo.getVersionName(context));
        //Vendor Id
        postParams.add("vendorID", DeviceInfo.getVentorID());
        //OS Type
        postParams.add("osType", "Android"); //Android, iOS
        //OS Version
        postParams.add("osVersion", DeviceInfo.getDeviceOSVersion());
        //Device Name
        postParams.add("deviceModel", DeviceInfo.getDeviceName());

        String url = AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken";
        this.postRequest(url, postParams, kRequestUpdateDeviceToken);
    }

    public void requestAppStatus(String version, String appBundle) {

        ETKeyValuePairList postParams = new ETKeyValuePairList();
        postParams.add("AppVersion", version);
        postParams.add("AppBundle", appBundle);

        String url = AppGlobal.Server_Api + "/api/General/AppStatus";
        this.postRequest(url, postParams, kRequestAppStatus);
    }

    public void doUploadPhoto(Object imagePath, String imageName, int rotateDegree) {

        ETKeyValuePairList postParams = new ETKeyValuePairList();
        postParams.add("uploadfile", imagePath);

        // rotateDegree travels in the query string, so 90 gives AddWithDegree?rotateDegree=90,
        // while the image goes in the uploadfile field. It is sent through postRequestWithAuth
        // instead of postRequest.
        String url = AppGlobal.Server_Api + "/api/photo/AddWithDegree?rotateDegree=" + rotateDegree;
        this.postRequestWithAuth(url, postParams, kDoUploadPhoto);
    }

    public void receiveResponse(JSONObject jsonObject, int requestTag) {

    }

    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap bitmap) {

    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject jsonObject) {

        // Every listener connection is cast to ETUrlConnection so its connectionType tag can pick
        // the handler. The TokenInfo starts empty and is filled only on a successful login.
        ETUrlConnection paramConnection = (ETUrlConnection) connection;
        TokenInfo accessToken = new TokenInfo();

        switch (paramConnection.connectionType) {
            case kRequestSocialMediaLogin:
                try {
                    String pkey, result, message, expiresError;
                    Boolean isKeepLoginChecked = false;

                    // getJSONObject and getString throw on a missing key. A reply without
                    // resultDict, result or message, or a success lacking pkey, reg or any token
                    // field, ends in the catch as Login_Status_Fail with a null token.
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");

                    result = resultDict.getString("result");
                    message = resultDict.getString("message");

                    expiresError = "";

                    if (resultDict.has("error")) {
                        expiresError = resultDict.getString("error");
                    }

                    // Checks run in order: the error field first, then message, then result. For
                    // example, result "0" with error "Email is already registered" gives
                    // Login_Status_Email_Exist, while result "0" with an unrecognised message
                    // gives Login_Status_Error.
                    int loginStatus = 0;
                    if (expiresError.equals("Email is already registered")) {
                        loginStatus = Login_Status_Email_Exist;
                    } else if (message.equals("Invalid email address")) {
                        loginStatus = Login_Status_Missing_Email;
                    } else if (message.equals("Invalid Provider or External Access Token")) {
                        loginStatus = Login_Status_Fail;
                    } else {

                        if(result.equals("0")) {

                            loginStatus = Login_Status_Error;
                        }
                        else
                        {
                            loginStatus = Login_Status_Success;
                            pkey = resultDict.getString("pkey");
                            String accessToken_expired = resultDict.getString("access_token");
                            accessToken.mAccessToken = resultDict.getString("access_token");
                            accessToken.mTokenType = resultDict.getString("token_type");
                            accessToken.mAccessToken_expires = resultDict.getString("expires_in");
                            accessToken.mRefreshToken = resultDict.getString("refresh_token");
                            isKeepLoginChecked = resultDict.getBoolean("reg");
                        }
                    }

                    // In the non-success branches the delegate gets an empty, non-null TokenInfo
                    // and isKeepLoginChecked false.
                    mDelegate.didRequestSocialMediaLogin(this, loginStatus, isKeepLoginChecked, accessToken, message);

                } catch (JSONException e) {

                    mDelegate.didRequestSocialMediaLogin(this, Login_Status_Fail, false, null,"");

                }
                break;
            case kRequestUpdateDeviceToken:

                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                    String result = resultDict.getString("result");
                    String message = resultDict.getString("message");

                    int updateResult = Update_Device_Token_Fail;
                    // Only a result of exactly "1" counts as success; message is read but not
                    // forwarded, yet if it is missing the reply still goes to the catch.
                    if (result.equals("1")) {
                        updateResult = Update_Device_Token_Success;
                    }

                    // The flag is cleared after the delegate returns, so a device-token request
                    // with a non-null token started inside this callback is skipped.
                    mDelegate.didRequestUpdateDeviceToken(this, updateResult);
                    isUpdatingDeviceToken = false;
                } catch (JSONException e) {
                    mDelegate.didRequestUpdateDeviceToken(this, Update_Device_Token_Fail);
                    isUpdatingDeviceToken = false;
                }
                break;
            case kRequestAppStatus:

                int appStatus = App_Status_Ready;
                String appStatusMessage = "";
                try {
                    JSONObject resultDict = jsonObject.getJSONObject("resultDict");

                    // optString turns missing keys into empty strings, so only a missing
                    // resultDict reaches the catch. That leaves Ready with an empty message, and
                    // the delegate is called either way.
                    String result = resultDict.optString("result", "");
                    appStatusMessage = resultDict.optString("message", "");
                    String forceUpdate = resultDict.optString("forceUpdate", "");
                    String updating = resultDict.optString("maintenance", "");
                    // Any result other than "1" leaves Ready. With result "1", forceUpdate "1"
                    // gives ForceUpdate and "2" gives CanUpdate. Otherwise any maintenance value
                    // but "false", a missing one included, gives Maintenance, so forceUpdate "0"
                    // with no maintenance key yields Maintenance.
                    if (result.equals("1")) {
                        if(forceUpdate.equals("1"))
                        {
                            appStatus = App_Status_ForceUpdate;
                        } else if (forceUpdate.equals("2"))
                        {
                            appStatus = App_Status_CanUpdate;
                        } else if (!updating.equals("false"))
                        {
                            appStatus = App_Status_Maintenance;
                        }
                    }
                } catch (JSONException e) {

                }
                Log.e("appStatusMessage", "appStatusMessage:" + appStatusMessage);
                mDelegate.didRequestAppStatus(this, appStatus, appStatusMessage);
                break;
            case kDoUploadPhoto:
                // Without a resultDict object the delegate is not called at all; a missing result
                // reads as an empty string and reports failure.
                JSONObject resultDict = jsonObject.optJSONObject("resultDict");
                if (resultDict != null) {

                    String result = resultDict.optString("result");
                    String message = resultDict.optString("message");

                    int uploadResult = Upload_Phtoto_Fail;
                    if (result.equals("1")) {
                        uploadResult = Upload_Phtoto_Success;
                    }

                    mDelegate.didUploadPhoto(this, uploadResult, message);
                }
                break;
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {

        // Token errors are reported without looking at the tag, so the tag's own failure callback
        // doesn't fire and isUpdatingDeviceToken is not cleared. isExpired is true for
        // TokenMissing and false for TokenRefreshError.
        if (errorType == ETConnection.ConnectionErrorType.TokenMissing || errorType == ETConnection.ConnectionErrorType.TokenRefreshError) {
            mDelegate.didTokenError(errorType == ETConnection.ConnectionErrorType.TokenMissing);
        } else {
            ETUrlConnection paramConnection = (ETUrlConnection) connection;
            int request = paramConnection.connectionType;
            // The localized message is read through mContext, which must still be valid; only the
            // app-status and upload callbacks pass it on.
            String failMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
            // A failed app-status request reports App_Status_Error with the connection fail message.
            switch (paramConnection.connectionType) {
                case kRequestSocialMediaLogin:
                    // Matches the parse-failure callback: a null token and an empty message.
                    mDelegate.didRequestSocialMediaLogin(this, Login_Status_Fail, false, null,"");
                    break;
                case kRequestUpdateDeviceToken:
                    // Here the flag is cleared before notifying, unlike the reply path, so a new
                    // request started from the callback is accepted.
                    isUpdatingDeviceToken = false;
                    mDelegate.didRequestUpdateDeviceToken(this, Update_Device_Token_Fail);
                    break;
                case kRequestAppStatus:
                    mDelegate.didRequestAppStatus(this, App_Status_Error, failMessage);
                    break;
                case kDoUploadPhoto:
                    mDelegate.didUploadPhoto(this, Upload_Phtoto_Fail, failMessage);

                    break;
            }
        }
    }
}
