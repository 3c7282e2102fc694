/*
 * Sends a notification-access log entry to the server and reports the outcome to a Delegate. Add
 * posts the notification type, tagged with the Add request type. When the reply arrives,
 * didConnectionFinished reads resultDict and calls the success callback only when result is "1".
 * Any other reply goes to the error callback with the server's message, redirect and popup values.
 * didConnectionFailed sends transport failures to the same error callback with a localized
 * message, so mDelegate must be set before a reply arrives or the outcome is dropped.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAccessLogRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Tag passed to postRequestWithAuth and compared with the connection's connectionType in
     * didConnectionFinished to pick the success callback.
     */
    public static final int NotificationAccessLogRequestType_Add = 1;

    private Context mContext;
    /**
     * Single receiver for both success and error outcomes; when null, replies are parsed but
     * discarded.
     */
    public Delegate mDelegate;

    public NotificationAccessLogRequest(Context context){
        this.mContext = context;
    }

    //
    // Connection Stuffs ...
    //

    public void Add(String notificationType){

        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();
        keyValuePairList.add("notificationType", notificationType);

        // The request type given here is the value the switch in didConnectionFinished matches, so
        // a new endpoint needs its own constant and case.
        postRequestWithAuth(AppGlobal.Server_Api + "/api/NotificationAccessLog/Add", keyValuePairList, NotificationAccessLogRequestType_Add);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int connectionType = urlConnection.connectionType;

        // Defaults used by the error callback when resultDict is absent: an empty message and zero
        // redirect and popup types.
        String message = "";
        int redirectActionType = 0;
        int showPopUpType = 0;
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");

                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                // Only the exact string "1" counts as success; "0", "" or a missing result all
                // fall through to the error callback.
                if (result.equals("1")) {

                    switch (connectionType) {
                        case NotificationAccessLogRequestType_Add:

                            if (mDelegate != null)
                                mDelegate.didNotificationAccessLogRequest_AddFinished(message);

                            break;
                    }

                    // Returning here keeps a successful reply from also reaching the error
                    // callback below, even when the type matches no case.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when resultDict is missing, result is not "1", or parsing threw; the error type
        // is always DataReturnZero on this path.
        if(mDelegate != null)
            mDelegate.didNotificationAccessLogRequest_Error(this, connectionType, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero);
    }


    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType error) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;

        int connectionType = urlConnection.connectionType;

        // Transport failures carry no server payload, so the message comes from resources and the
        // redirect and popup types are zero.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if(mDelegate != null)
            mDelegate.didNotificationAccessLogRequest_Error(this, connectionType, message, 0, 0, error);
    }

    //
    // Delegate Stuffs ...
    //

    public interface Delegate{
        void didNotificationAccessLogRequest_Error(NotificationAccessLogRequest request, int connectionType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType error);
        void didNotificationAccessLogRequest_AddFinished(String message);
    }

}
