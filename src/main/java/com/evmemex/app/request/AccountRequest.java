/*
 * Sends account operations to the server API and turns each reply into a call on a Delegate. Each
 * do method builds a key-value parameter list, appends a path to AppGlobal.Server_Api and posts it
 * with one of the AccountRequestType codes. Requests on a signed-in account go through
 * postRequestWithAuth, and sign-up, login, forgot password and reset password go through
 * postRequest. The listener callbacks didConnectionFinished and didConnectionFailed read the code
 * back from the ETUrlConnection to choose the Delegate method. Most replies wrap their payload in
 * a resultDict whose result must be "1", while login reads a bare token response; anything else
 * ends in didAccountRequest_Error.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Request type codes, passed with each post and compared with the connection's connectionType
     * in both callbacks, so they must stay distinct.
     */
    public static final int AccountRequestType_SignUp = 1;
    public static final int AccountRequestType_Login = 2;
    public static final int AccountRequestType_UpdateLoginRecord = 3;
    public static final int AccountRequestType_ForgetPassword = 4;
    public static final int AccountRequestType_ChangePassword = 5;
    public static final int AccountRequestType_ChangeEmail = 6;
    public static final int AccountRequestType_ResendEmailConfirmation = 7;
    public static final int AccountRequestType_ResetPassword = 8;
    public static final int AccountRequestType_Logoff = 9;
    public static final int AccountRequestType_RemoveAcc = 10;



    /**
     * Logoff has no success method. Failures go to didAccountRequest_Error with the type code,
     * except a failed logoff connection, which is dropped.
     */
    public interface Delegate {
        void didAccountRequest_SignUpFinished(String msg);
        void didAccountRequest_LoginFinished(TokenInfo tokenInfo);
        void didAccountRequest_UpdateLoginRecordFinished(Member memberData, String msg, boolean showDailyPromote, int showPopUpType);
        void didAccountRequest_ForgetPasswordFinished(String msg);
        void didAccountRequest_ChangePasswordFinished(String msg);
        void didAccountRequest_ChangeEmailFinished(String msg, TokenInfo tokenInfo);
        void didAccountRequest_ResendEmailConfirmationFinished(String msg, TokenInfo tokenInfo);
        void didAccountRequest_ResetPasswordFinished(String msg, TokenInfo tokenInfo);
        void didAccountRequest_RemoveAccFinished(String msg);



        void didAccountRequest_Error(AccountRequest request, int connectionType, String msg, ETConnection.ConnectionErrorType errorType, int errorCode);
    }

    /**
     * Must be set before a reply arrives: the success calls in didConnectionFinished use it
     * without a null check, while the error calls skip a null delegate.
     */
    public Delegate mDelegate;
    /**
     * Used only to look up the default connection-failure message.
     */
    private Context mContext;

    public AccountRequest(Context context) {
        this.mContext = context;
    }

    /**
     * ByNewApp is always sent as "false". The reply needs a resultDict with result "1" to reach
     * didAccountRequest_SignUpFinished.
     */
    public void doSignUp(Member member) {
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("email", member.mEmail);
        params.add("password", member.mPassword);
        params.add("displayName", member.mName);
        params.add("gender", member.mGender);
        params.add("birthday", member.mBirthday);
        params.add("Location", member.mLocation);
        params.add("ByNewApp", "false");


        String url = AppGlobal.Server_Api + "/api/Account/SignUp";
        postRequest(url, params, AccountRequestType_SignUp);
    }

    /**
     * Posts the fields of an OAuth 2 password-grant token request; the reply is read from its
     * top-level access_token, not from a resultDict.
     */
    public void doLogin(String email, String password){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("username", email);
        params.add("password", password);
        params.add("grant_type", "password");

        String url = AppGlobal.Server_Api + "/api/Login";
        postRequest(url, params, AccountRequestType_Login);
    }

    public void doLogin(Member member){
        doLogin(member.mEmail, member.mPassword);
    }

    public void doUpdateLoginRecord(){
        doUpdateLoginRecord(false);
    }
    /**
     * isAutoLogin is sent as the text "true" or "false"; the no-argument form sends "false".
     */
    public void doUpdateLoginRecord(boolean isAutoLogin){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("isAutoLogin", String.valueOf(isAutoLogin));

        String url = AppGlobal.Server_Api + "/api/Account/Login";
        postRequestWithAuth(url, params, AccountRequestType_UpdateLoginRecord);
    }

    /**
     * Sent with postRequest, like sign-up, login and reset password; the other requests use
     * postRequestWithAuth.
     */
    public void doForgotPassword(String email){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("email", email);

        String url = AppGlobal.Server_Api + "/api/Account/ForgotPassword";
        postRequest(url, params, AccountRequestType_ForgetPassword);
    }

    public void doChangePassword(String oldPassword, String newPassword){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("oldPassword", oldPassword);
        params.add("newPassword", newPassword);

        String url = AppGlobal.Server_Api + "/api/Account/ChangePassword";
        postRequestWithAuth(url, params, AccountRequestType_ChangePassword);
    }

    /**
     * On success the reply's resultDict carries a new token set, which is passed to
     * didAccountRequest_ChangeEmailFinished.
     */
    public void doChangeEmail(String newEmail){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("Email", newEmail);

        String url = AppGlobal.Server_Api + "/api/Account/ChangeEmail";
        postRequestWithAuth(url, params, AccountRequestType_ChangeEmail);
    }

    public void doResendEmailConfirmation(){
        doResendEmailConfirmation("");
    }

    /**
     * email must not be null, as isEmpty is called on it. An empty string leaves Email out, so the
     * body has no parameters, which is what the no-argument overload sends.
     */
    public void doResendEmailConfirmation(String email){
        ETKeyValuePairList params = new ETKeyValuePairList();
        if(!email.isEmpty()){
            params.add("Email", email);
        }


        String url = AppGlobal.Server_Api + "/api/Account/ResendEmailConfirmationCode";
        postRequestWithAuth(url, params, AccountRequestType_ResendEmailConfirmation);
    }

    /**
     * code is sent as given, along with isWebView "false"; the success reply carries a token set
     * like change email.
     */
    public void doResetPassword(String email, String newPassword, String code){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("Email", email);
        params.add("Password", newPassword);
        params.add("code", code);
        params.add("isWebView", "false");


        String url = AppGlobal.Server_Api + "/api/Account/ResetPassword";
        postRequest(url, params, AccountRequestType_ResetPassword);
    }

    /**
     * The reply has no success callback, and a connection failure for this type is reported
     * nowhere; only a reply that is not a result "1" resultDict reaches didAccountRequest_Error.
     */
    public void doLogoff(String refreshToken){
        ETKeyValuePairList params = new ETKeyValuePairList();
        params.add("refreshToken", refreshToken);

        String url = AppGlobal.Server_Api + "/api/Account/LogOff";
        postRequestWithAuth(url, params, AccountRequestType_Logoff);
    }

    /**
     * Sends an empty parameter list to the delete endpoint.
     */
    public void doRemoveAcc() {
        ETKeyValuePairList params = new ETKeyValuePairList();

        String url = AppGlobal.Server_Api + "/api/Account/Delete";
        postRequestWithAuth(url, params, AccountRequestType_RemoveAcc);
    }

    /**
     * Dispatches a parsed reply by type code. Every path that does not return early falls to the
     * single error report at the end. So a reply that matches no case, a result other than "1", or
     * a JSONException all become DataReturnZero errors carrying connectionResponseCode.
     */
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;

        int connectionType = urlConnection.connectionType;
        // Fallback text, replaced by the server's message or login error when the reply has one.
        String errorMessage_default = mContext.getResources().getString(R.string.Connection_Fail_Message);

        try {

            JSONObject resultDict;
            if(json.has("resultDict") == true) {

                resultDict = json.getJSONObject("resultDict");


                String result = resultDict.optString("result", "");
                String message = resultDict.optString("message", "");
                // From here the error text is the server message, so a resultDict without message
                // reports an empty string.
                errorMessage_default = message;


                // Only "1" counts as success; any other result, including a missing one read as
                // "", falls through to the error report.
                if(result.equals("1")) {

                    switch (connectionType) {
                        case AccountRequestType_SignUp:
                            mDelegate.didAccountRequest_SignUpFinished(message);

                            break;
                        case AccountRequestType_UpdateLoginRecord:

                            Member member = null;
                            // memberData may be an array, whose first element is used, or a single
                            // object; an empty array gives a null JSON object to Member. Without
                            // the key, member stays null.
                            if(resultDict.has("memberData")) {
                                JSONArray memberArray = resultDict.optJSONArray("memberData");
                                JSONObject memberJson = null;

                                if(memberArray == null)
                                    memberJson = resultDict.optJSONObject("memberData");
                                else
                                    memberJson = memberArray.optJSONObject(0);

                                member = new Member(memberJson);
                            }

                            // Missing flags default to no promotion and pop-up type 0.
                            boolean showDailyPromote = resultDict.optBoolean("showDailyPromote", false);
                            int showPopUpType = resultDict.optInt("showPopUpType", 0);

                            mDelegate.didAccountRequest_UpdateLoginRecordFinished(member, message, showDailyPromote, showPopUpType);


                            break;
                        case AccountRequestType_ForgetPassword:
                            mDelegate.didAccountRequest_ForgetPasswordFinished(message);
                            break;
                        case AccountRequestType_ChangePassword:
                            mDelegate.didAccountRequest_ChangePasswordFinished(message);
                            break;
                        // These three replies carry a token set inside resultDict under the OAuth
                        // field names; missing fields become empty strings rather than null.
                        case AccountRequestType_ChangeEmail:
                        case AccountRequestType_ResendEmailConfirmation:
                        case AccountRequestType_ResetPassword:
                            TokenInfo tokenInfo_email = new TokenInfo();
                            tokenInfo_email.mAccessToken = resultDict.optString("access_token", "");
                            tokenInfo_email.mTokenType = resultDict.optString("token_type", "");
                            tokenInfo_email.mAccessToken_expires = resultDict.optString("expires_in", "");
                            tokenInfo_email.mRefreshToken = resultDict.optString("refresh_token", "");

                            // Any type reaching here other than change email or reset password is
                            // resend confirmation.
                            if(connectionType == AccountRequestType_ChangeEmail)
                                mDelegate.didAccountRequest_ChangeEmailFinished(message, tokenInfo_email);
                            else if(connectionType == AccountRequestType_ResetPassword)
                                mDelegate.didAccountRequest_ResetPasswordFinished(message, tokenInfo_email);
                            else
                                mDelegate.didAccountRequest_ResendEmailConfirmationFinished(message, tokenInfo_email);



                            break;

                        case AccountRequestType_RemoveAcc:
                            mDelegate.didAccountRequest_RemoveAccFinished(message);
                            break;

                        // Logoff and login replies with result "1" land here and return without
                        // any callback.
                        default:
                            break;
                    }

                    // Returning here keeps a handled success from also being reported as an error
                    // below.
                    return;
                }

            }else if(json.has("access_token") == true){
                // A bare token response counts only for login; for any other type the code falls
                // through to the error report with the default message.
                switch (connectionType) {
                    case AccountRequestType_Login:
                        TokenInfo tokenInfo = new TokenInfo();
                        tokenInfo.mAccessToken = json.optString("access_token", "");
                        tokenInfo.mTokenType = json.optString("token_type", "");
                        tokenInfo.mAccessToken_expires = json.optString("expires_in", "");
                        tokenInfo.mRefreshToken = json.optString("refresh_token", "");

                        mDelegate.didAccountRequest_LoginFinished(tokenInfo);
                        return;
                }
            }else if(json.has("error_description") == true) {
                // Login failures carry OAuth error fields at the top level. error_description wins
                // over error because it is checked first, and for other types the default message
                // stays.
                switch (connectionType) {
                    case AccountRequestType_Login:
                        errorMessage_default = json.optString("error_description", "");
                        break;
                }
            }else if(json.has("error") == true) {
                switch (connectionType) {
                    case AccountRequestType_Login:
                        errorMessage_default = json.optString("error", "");
                        break;
                }
            }

        } catch (JSONException e) {
            // A JSONException, such as from getJSONObject when resultDict is not an object, is
            // only printed, and the error report below still runs.
            e.printStackTrace();
        }


        // errorType here is always DataReturnZero, as opposed to the connection-level type passed
        // in didConnectionFailed.
        if(mDelegate != null) mDelegate.didAccountRequest_Error(AccountRequest.this, connectionType, errorMessage_default, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    /**
     * Called when the connection itself fails. It reports the default message with the framework's
     * error type, except for logoff, which returns without telling the delegate.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;

        int connectionType = urlConnection.connectionType;

        if(connectionType == AccountRequestType_Logoff) return;

        String errorMessage_default = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if(mDelegate != null) mDelegate.didAccountRequest_Error(AccountRequest.this, connectionType, errorMessage_default, errorType, connection.connectionResponseCode);
    }




}
