package com.evmemex.app.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Constants;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePair;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone verification by SMS code: fetch the SMS settings (country list, description, provider),
 * send the code, verify it. Calls go with the token when one is selected (phone verification of a
 * logged-in member) and without it otherwise (SMS login).
 *
 * Send and verify report a server refusal through their Finished callback with success false and
 * the server's errorCode; only transport and unreadable replies go to didPhoneVerificationRequest_Error.
 */
public class PhoneVerificationRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    public static final int PhoneVerificationRequestType_SendSms = 1;
    public static final int PhoneVerificationRequestType_VerifyCode = 2;
    public static final int PhoneVerificationRequestType_GetSmsInfo = 3;

    private Context mContext;

    public Delegate mDelegate;

    public PhoneVerificationRequest(Context context) {
        mContext = context;
    }

    /**
     * Stores the SMS settings in the "singol" preferences (Constants.PREF_KEY_COUNTRY_CODE_LIST as
     * a JSON array readable by PhoneCountryCode.convertFromJsonString, PREF_KEY_USER_COUNTRY,
     * PREF_KEY_SMS_DESC, PREF_KEY_PROVIDER), then calls didPhoneVerificationRequest_GetSmsInfoFinished.
     */
    public void getSmsInfo() {
        ETKeyValuePairList data = new ETKeyValuePairList();

        post(AppGlobal.Server_Api + "/api/PhoneVerification/GetSmsInfo", data, PhoneVerificationRequestType_GetSmsInfo);
    }

    /**
     * countryCode is the dialling code without "+"; function is Constants.SMS_FUNCTION_LOGIN or
     * SMS_FUNCTION_VERIFY.
     */
    public void sendSms(String phone, String countryCode, String function, boolean isHadCode, String provider) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("phoneNumber", phone);
        data.add("countryCode", countryCode);
        data.add("function", function);
        data.add("isHadCode", isHadCode);
        data.add("provider", provider);

        post(AppGlobal.Server_Api + "/api/PhoneVerification/SendSms", data, PhoneVerificationRequestType_SendSms);
    }

    /**
     * firebaseIdToken is the Firebase user's ID token when the code was checked by Firebase, ""
     * otherwise.
     */
    public void verifyCode(String code, String provider, String firebaseIdToken, String phone, String countryCode, String function) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("code", code);
        data.add("provider", provider);
        data.add("firebaseToken", firebaseIdToken);
        data.add("phoneNumber", phone);
        data.add("countryCode", countryCode);
        data.add("function", function);

        post(AppGlobal.Server_Api + "/api/PhoneVerification/VerifyCode", data, PhoneVerificationRequestType_VerifyCode);
    }

    private void post(String url, ETKeyValuePairList data, int requestType) {
        if (TokenHelper.Selected_TokenInfo != null) {
            postRequestWithAuth(url, data, requestType);
        } else {
            postRequest(url, data, requestType);
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int requestType = urlConnection.connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        try {
            if (response.has("resultDict")) {
                JSONObject resultDict = response.getJSONObject("resultDict");
                boolean success = resultDict.optString("result", "").equals("1");
                message = resultDict.optString("message", "");
                int errorCode = resultDict.optInt("errorCode", 0);

                switch (requestType) {
                    case PhoneVerificationRequestType_SendSms:
                        if (mDelegate != null)
                            mDelegate.didPhoneVerificationRequest_SendSmsFinished(success, errorCode, message,
                                    resultDict.optString("reminder", ""),
                                    resultDict.optBoolean("canResendSMSCode", false),
                                    resultDict.optInt("resendSMSCodeSec", 0),
                                    resultDict.optString("provider", ""));
                        return;

                    case PhoneVerificationRequestType_VerifyCode:
                        // An SMS login (no member logged in) gets the member's token with the
                        // verification; it becomes the selected token like a password login.
                        if (success && TokenHelper.Selected_TokenInfo == null
                                && Constants.SMS_FUNCTION_LOGIN.equals(sentValue(urlConnection, "function"))
                                && !TextUtils.isEmpty(resultDict.optString("access_token", ""))) {
                            TokenInfo tokenInfo = new TokenInfo();
                            tokenInfo.mAccessToken = resultDict.optString("access_token", "");
                            tokenInfo.mTokenType = resultDict.optString("token_type", "");
                            tokenInfo.mAccessToken_expires = resultDict.optString("expires_in", "");
                            tokenInfo.mRefreshToken = resultDict.optString("refresh_token", "");

                            TokenHelper.Selected_TokenInfo = tokenInfo;
                            TokenHelper.SaveSelectedToken(mContext);
                        }

                        if (mDelegate != null)
                            mDelegate.didPhoneVerificationRequest_VerifyCodeFinished(success, errorCode, message,
                                    resultDict.optString("verificationCode", ""));
                        return;

                    case PhoneVerificationRequestType_GetSmsInfo:
                        if (success) {
                            JSONArray countryCodeList = resultDict.optJSONArray("countryCodeList");

                            SharedPreferences.Editor editor = mContext.getSharedPreferences("singol", Context.MODE_PRIVATE).edit();
                            editor.putString(Constants.PREF_KEY_COUNTRY_CODE_LIST, countryCodeList != null ? countryCodeList.toString() : "[]");
                            editor.putString(Constants.PREF_KEY_USER_COUNTRY, resultDict.optString("userCountry", ""));
                            editor.putString(Constants.PREF_KEY_SMS_DESC, resultDict.optString("desc", ""));
                            editor.putString(Constants.PREF_KEY_PROVIDER, resultDict.optString("provider", ""));
                            editor.apply();
                        }

                        if (mDelegate != null)
                            mDelegate.didPhoneVerificationRequest_GetSmsInfoFinished(success, errorCode, message);
                        return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached for a missing resultDict or a JSONException.
        if (mDelegate != null)
            mDelegate.didPhoneVerificationRequest_Error(this, requestType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null)
            mDelegate.didPhoneVerificationRequest_Error(this, requestType, message, errorType, connection.connectionResponseCode);
    }

    private static String sentValue(ETUrlConnection connection, String key) {
        ETKeyValuePair pair = connection.keyPairValues != null ? connection.keyPairValues.get(key) : null;
        return pair != null && pair.value != null ? pair.value.toString() : "";
    }

    public interface Delegate {
        /**
         * provider is the one the server chose ("Server" or "Firebase"; "" keeps the current one).
         */
        default void didPhoneVerificationRequest_SendSmsFinished(boolean success, int errorCode, String message, String reminder, boolean canResendSMSCode, int resendSMSCodeSec, String provider) {}

        default void didPhoneVerificationRequest_GetSmsInfoFinished(boolean success, int errorCode, String message) {}

        /**
         * errorCode on failure: 0 invalid code, 1 expired code, 2 no account with this phone.
         * smsCode, when not empty, is the code the server verified.
         */
        void didPhoneVerificationRequest_VerifyCodeFinished(boolean success, int errorCode, String message, String smsCode);

        void didPhoneVerificationRequest_Error(PhoneVerificationRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
}
