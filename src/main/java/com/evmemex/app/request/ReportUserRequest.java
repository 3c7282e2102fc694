/*
 * Adds a member to the reporter's report list, which also blocks them, and removes them from it,
 * both by authenticated POST. didConnectionFinished treats only a result of "1" as success and
 * passes the server's message to the Add or Remove callback according to the connection's type. A
 * refused or unreadable reply, and any connection failure, goes to didReportUserRequest_Error.
 * This error callback carries no redirect or popup hints.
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

/**
 * Reports / blocks a member and lifts the block. A reported member is shown as blocked and their
 * blogs are hidden from the reporter.
 */
public class ReportUserRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Ids read back from connectionType to pick the success callback and to tag errors.
     */
    public static final int ReportUserRequestType_Add = 1;
    public static final int ReportUserRequestType_Remove = 2;

    /**
     * Used only to load the fallback failure string.
     */
    private Context mContext;

    /**
     * Read when the reply arrives; when it is null, outcomes are dropped.
     */
    public Delegate mDelegate;

    public ReportUserRequest(Context context) {
        mContext = context;
    }

    /**
     * reasonTypeKey is the chosen report reason; "0" is a block from the chat screen.
     */
    public void addReportUser(String userPkey, String reasonTypeKey) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("userPkey", userPkey);
        // The reason key goes out under the name "type".
        data.add("type", reasonTypeKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/ReportUser/Add", data, ReportUserRequestType_Add);
    }

    public void removeReportUser(String userPkey) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        // Only the member key is needed, since the reason does not matter when lifting a block.
        data.add("userPkey", userPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/ReportUser/Remove", data, ReportUserRequestType_Remove);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        // Kept only when resultDict is missing; otherwise the server's message, possibly "", is
        // passed on.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        try {
            if (response.has("resultDict")) {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");

                // optString maps a numeric 1 to "1", so both forms succeed.
                if (result.equals("1")) {
                    switch (requestType) {
                        case ReportUserRequestType_Add:
                            if (mDelegate != null)
                                mDelegate.didReportUserRequest_AddFinished(message);
                            break;
                        case ReportUserRequestType_Remove:
                            if (mDelegate != null)
                                mDelegate.didReportUserRequest_RemoveFinished(message);
                            break;
                    }
                    // Skips the error callback; a success with an unknown type notifies no one.
                    return;
                }
            }
        } catch (JSONException e) {
            // Only logged, after which the reply is reported as DataReturnZero.
            e.printStackTrace();
        }

        // Reached for a non-"1" result, a missing resultDict or a JSONException.
        if (mDelegate != null)
            mDelegate.didReportUserRequest_Error(this, requestType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        // The localized failure text is sent whatever errorType was.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null)
            mDelegate.didReportUserRequest_Error(this, requestType, message, errorType, connection.connectionResponseCode);
    }

    /**
     * All three methods are abstract, so implementers must handle adding, removing and errors.
     */
    public interface Delegate {
        void didReportUserRequest_AddFinished(String message);

        void didReportUserRequest_RemoveFinished(String message);

        /**
         * requestType shows whether the add or the remove failed.
         */
        void didReportUserRequest_Error(ReportUserRequest request, int requestType, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
}
