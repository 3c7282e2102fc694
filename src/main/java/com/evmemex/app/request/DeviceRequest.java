/*
 * Posts the device's token, app version and device details to UpdateUserDeviceToken and reports
 * the outcome to mDelegate. UpdateDeviceToken sets isUpdatingDeviceToken and posts with a
 * request-type tag. The reply comes back in didConnectionFinished or didConnectionFailed, which
 * read the tag from the ETUrlConnection, clear the flag and call the delegate's success or error
 * method. Localized strings are read through mContext.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Global.DeviceInfo;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's push token on the server (the same call as
 * GeneralRequest.requestUpdateDeviceToken). It is built in MyApplication.onCreate before the
 * application instance is published, so it only uses the context it was given.
 */
public class DeviceRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Request-type tag passed to postRequest and read back as connectionType to route the reply.
     */
    public static final int DeviceRequestType_UpdateDeviceToken = 1;

    private Context mContext;
    /**
     * True between a post and its reply; it is cleared only in the two connection callbacks.
     */
    private boolean isUpdatingDeviceToken = false;

    /**
     * Optional; while it is null, results are dropped.
     */
    public Delegate mDelegate;

    public DeviceRequest(Context context) {
        mContext = context;
    }

    /**
     * While an update is in flight, a further call with a non-null token is dropped; a call with
     * a null token is still sent.
     */
    public void UpdateDeviceToken(String deviceToken, Context context) {
        if (isUpdatingDeviceToken && deviceToken != null) {
            return;
        }

        // Also set by a null-token call, so a non-null token sent while that call is pending is
        // dropped too.
        isUpdatingDeviceToken = true;

        ETKeyValuePairList paraList = new ETKeyValuePairList();

        // memberPkey is sent only when a user is logged in, i.e. the stored key is non-empty.
        if (AppGlobal.LoginUserPkey.length() > 0) {
            paraList.add("memberPkey", AppGlobal.LoginUserPkey);
        }
        paraList.add("deviceToken", deviceToken);
        paraList.add("versionCode", Integer.valueOf(DeviceInfo.getVersionCode(context)));
        paraList.add("versionName", DeviceInfo.getVersionName(context));
        paraList.add("vendorID", DeviceInfo.getVentorID());
        paraList.add("osType", "Android");
        paraList.add("osVersion", DeviceInfo.getDeviceOSVersion());
        paraList.add("deviceModel", DeviceInfo.getDeviceName());

        postRequest(AppGlobal.Server_Api + "/api/Device/UpdateUserDeviceToken", paraList, DeviceRequestType_UpdateDeviceToken);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        // Stays the generic failure text unless resultDict is read. After that the server's
        // message, even an empty one, is passed on, e.g. {result:"0", message:"x"} reaches
        // didDeviceRequest_Error with "x".
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (requestType == DeviceRequestType_UpdateDeviceToken) {
            // Cleared before parsing, so every outcome, including a JSON error, frees the next
            // non-null update.
            isUpdatingDeviceToken = false;
        }

        try {
            if (response.has("resultDict")) {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");

                if (result.equals("1")) {
                    switch (requestType) {
                        case DeviceRequestType_UpdateDeviceToken:
                            if (mDelegate != null) {
                                mDelegate.didDeviceRequest_UpdateDeviceTokenFinished(this, message);
                            }
                            break;
                    }
                    // Skips the error report below; a "1" result of any other request type is
                    // reported nowhere.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached for a non-"1" result, a missing resultDict or a JSONException.
        if (mDelegate != null) {
            // Every server-side or parse failure is reported as DataReturnZero with the
            // connection's response code.
            mDelegate.didDeviceRequest_Error(this, requestType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        // Failures reported here always carry the generic localized text and the connection's own
        // error type.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (requestType == DeviceRequestType_UpdateDeviceToken) {
            isUpdatingDeviceToken = false;
        }

        if (mDelegate != null) {
            mDelegate.didDeviceRequest_Error(this, requestType, message, errorType, connection.connectionResponseCode);
        }
    }

    /**
     * Both methods receive the request itself, so one delegate can tell several DeviceRequest
     * objects apart.
     */
    public interface Delegate {
        void didDeviceRequest_UpdateDeviceTokenFinished(DeviceRequest request, String message);

        void didDeviceRequest_Error(DeviceRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
}
