/*
 * Asks the server whether to show a web view and reports the title and URL to a delegate.
 * requestWebPromptWithAction first consumes any showWebview reply saved after login. It feeds that
 * reply straight into didConnectionFinished through a locally built connection, without a network
 * call. Otherwise it posts the app version and package name, using auth only when a token is
 * selected. Bad replies and transport failures both end in didWebPromptRequest_Error.
 */
package com.evmemex.app.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.Global.DeviceInfo;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;

import org.json.JSONObject;

public class WebPromptRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    // static
    public static final int kRequestType_ShowWebView = 1;

    // vars
    private Context mContext;
    public WebPromptRequest(Context c)
    {
        super();

        mContext = c;
    }

    // req
    public void requestWebPromptWithAction(int eventType)
    {
        //check again if stored from after login
        JSONObject afterLoginObject = AccountHelper.SharedHelper(mContext).getAfterLoginDataWithResultDict(AccountHelper.Type_showWebview);

        //remove
        AccountHelper.SharedHelper(mContext).clearAfterLoginDataWithType(AccountHelper.Type_showWebview);

        //handle
        if (afterLoginObject != null && afterLoginObject.getClass().equals(JSONObject.class)) {
            // The saved data was already cleared above, so it is replayed at most once, and only
            // an exact JSONObject, not a subclass, is replayed. The local connection needs only
            // connectionType set for didConnectionFinished to take the ShowWebView branch.
            ETUrlConnection callback = new ETUrlConnection(null);

            callback.connectionType = kRequestType_ShowWebView;
            didConnectionFinished(callback, afterLoginObject);
        }
        else {
            // Without a selected TokenHelper token the post goes out unauthenticated, so this can
            // be called before any token exists.
            ETKeyValuePairList data = new ETKeyValuePairList();
            data.add("AppVersion", DeviceInfo.getVersionName(mContext));
            data.add("AppBundle", mContext.getPackageName());

            String url = AppGlobal.Server_Api + "/api/General/ShowWebview";

            //use auth if has token
            if (TokenHelper.Selected_TokenInfo != null)
                postRequestWithAuth(url, data, kRequestType_ShowWebView);
            else
                postRequest(url, data, kRequestType_ShowWebView);
        }
    }

    //get resp return
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        //convert
        int connectionTypeId = ((ETUrlConnection)connection).connectionType;
        String result = "";
        // Replaced by the server's message as soon as resultDict is read; it stays the generic
        // text if resultDict itself is missing.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        //kRequestType_ShowWebView
        if (connectionTypeId == kRequestType_ShowWebView && mDelegate != null) {
            try {
                JSONObject jsonObject = response.getJSONObject("resultDict");

                // getString throws when result is missing, and the catch below swallows that and
                // any other exception, leading to the error call. Title and URL default to "" and
                // are read before the success check.
                result = jsonObject.getString("result");
                message = jsonObject.optString("message", "");

                String title = jsonObject.optString("webViewTitle", "");
                String url = jsonObject.optString("webViewURL", "");

                if (result.equals("1")) {
                    mDelegate.didWebPromptRequest_RequestShowWebViewFinished(connectionTypeId, message, title, url);
                    return;
                }
            }
            catch (Exception e) {
            }

            // Reached for non-"1" results and after any exception, and always tagged
            // DataReturnZero.
            mDelegate.didWebPromptRequest_Error(this, connectionTypeId, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    //error return
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errType) {

        //convert
        int connectionTypeId = ((ETUrlConnection)connection).connectionType;
        // Transport failures report the generic fail text with the connection's own error type, if
        // a delegate is set.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        //common
        if (mDelegate != null)
            mDelegate.didWebPromptRequest_Error(this, connectionTypeId, message, errType, connection.connectionResponseCode);
    }

    //image
    @Override
    public void didConnectionFinished(ETConnection connection, Bitmap image) {

    }

    //delegate
    public WebPromptRequestDelegate mDelegate;

    //interface
    public interface WebPromptRequestDelegate
    {
        /**
         * title and url are empty strings when the reply omits webViewTitle or webViewURL.
         */
        public void didWebPromptRequest_RequestShowWebViewFinished(int connectionTypeId, String message, String title, String url);

        public void didWebPromptRequest_Error(WebPromptRequest request, int eventId, String message, ETConnection.ConnectionErrorType err_type, int resp_code);
    }
}
