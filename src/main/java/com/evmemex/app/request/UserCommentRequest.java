/*
 * Posts a user comment with auth to the UserComment Add endpoint and handles the reply. A
 * successful reply carrying a full token set switches the signed-in account instead of notifying
 * the delegate; otherwise the delegate gets the server message. Unsuccessful replies, unreadable
 * replies and transport failures go to didUserCommentRequest_Error, but only when a delegate is
 * set.
 */
package com.evmemex.app.request;

import android.app.Activity;
import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCommentRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    public static final int UserCommentRequestType_Add = 1;

    /**
     * Supplies the fail message, and must be an Activity whenever a reply returns tokens, since it
     * is cast for switchAccount.
     */
    private Context mContext;
    public UserCommentRequest(Context c)
    {
        super();

        mContext = c;
    }

    public void addComment(String comment, int comeFrom) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("Comment", comment);
        // comeFrom is sent as an int. The call is tagged UserCommentRequestType_Add, which the
        // reply handler's Add case matches.
        data.add("comeFrom", comeFrom);

        String url = AppGlobal.Server_Api + "/api/UserComment/Add";
        postRequestWithAuth(url, data, UserCommentRequestType_Add);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response)
    {
        int connectionTypeId = ((ETUrlConnection)connection).connectionType;

//        Common
        String result = "";
        // Kept only when resultDict is missing or unreadable; otherwise it is replaced by the
        // server message.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        try {
            //check key exist
            if (response.has("resultDict")) {
                JSONObject jsonObject = response.getJSONObject("resultDict");

                result = jsonObject.optString("result", "");
                message = jsonObject.optString("message", "");

                //get result
                if (result.equals("1")) {
                    // detemine type
                    switch (connectionTypeId) {
                        case UserCommentRequestType_Add:
                            //switch account when a new token is returned
                            TokenInfo token = new TokenInfo();
                            token.mAccessToken = jsonObject.optString("access_token", "");
                            token.mTokenType = jsonObject.optString("token_type", "");
                            token.mAccessToken_expires = jsonObject.optString("expires_in", "");
                            token.mRefreshToken = jsonObject.optString("refresh_token", "");

                            // expires_in is not required, but access, type and refresh tokens must
                            // all be non-empty. When they are, the account switch replaces the
                            // AddCommentFinished callback, so the delegate hears nothing of that
                            // success.
                            if (token.mAccessToken.length() > 0 && token.mTokenType.length() > 0 && token.mRefreshToken.length() > 0)
                                AccountHelper.SharedHelper(mContext).switchAccount((Activity)mContext, token);
                            else
                                mDelegate.didUserCommentRequest_AddCommentFinished(message);
                            break;
                    }


                    // Every success returns here; non-"1" results and JSON errors fall to the
                    // error report, which is skipped when mDelegate is null.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //error
        if (mDelegate != null)
            mDelegate.didUserCommentRequest_Error(this, connectionTypeId, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errType) {

        //Convert
        int connectionTypeId = ((ETUrlConnection)connection).connectionType;
        // Transport failures report the generic fail text together with the connection's own error
        // type.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null)
            mDelegate.didUserCommentRequest_Error(this, connectionTypeId, message, errType, connection.connectionResponseCode);
    }

    //delegate
    public Delegate mDelegate;
    public interface Delegate {

        public void didUserCommentRequest_AddCommentFinished(String message);

        public void didUserCommentRequest_Error(UserCommentRequest request, int connectionTypeId, String errorMessage, ETConnection.ConnectionErrorType err_type, int resp_code);
    }
}
