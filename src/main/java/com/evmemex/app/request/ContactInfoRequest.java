/*
 * Sends contact-handle updates and fetches to the server's ContactInfo endpoints and reports each
 * reply to a single Delegate. Both request methods post a key/value list with a type constant.
 * didConnectionFinished reads resultDict and, when its result is "1", switches on that type to
 * reach the update or the get callback. Any other result, a missing resultDict or a JSON error is
 * reported as DataReturnZero, while transport failures pass on the connection's own error type.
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

public class ContactInfoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    // Request
    public static final int ContactInfoRequestType_Update = 1;
    public static final int ContactInfoRequestType_Get = 2;
    /**
     * Must be non-null: both callbacks read the fail-message string from it without any fallback.
     */
    private Context mContext;
    /**
     * The success branches call it without a null check, so it must be set before a reply with
     * result "1" arrives; the error paths do check it.
     */
    public Delegate mDelegate;
    public ContactInfoRequest(Context context) {
        mContext = context;
    }
    /**
     * Each argument is sent as its own field under the key shown, in a single Edit request.
     */
    public void UpdateContactInfo(String facebook, String whatsApp, String weChat, String line, String weibo, String instagram){
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        pairs.add("Facebook", facebook);
        pairs.add("whatsApp", whatsApp);
        pairs.add("weChat", weChat);
        pairs.add("line", line);
        pairs.add("weibo", weibo);
        pairs.add("instagram", instagram);
        postRequestWithAuth(AppGlobal.Server_Api+"/api/ContactInfo/Edit",pairs,ContactInfoRequestType_Update);
    }
    public void GetContactInfo(){
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api+"/api/ContactInfo/Get",pairs,ContactInfoRequestType_Get);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject returnObject) {
        ETUrlConnection conn = (ETUrlConnection)connection;
        int requestType = conn.connectionType;
        // This default is replaced by the server's message, or by an empty string if there is
        // none, once resultDict exists.
        String resultMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        String result = "";
        JSONObject returnedJSONObj;
        try {
            if (returnObject.has("resultDict")) {
                returnedJSONObj = returnObject.getJSONObject("resultDict");

                result = returnedJSONObj.optString("result", "");
                resultMessage = returnedJSONObj.optString("message", "");

                if (result.equals("1")) {
                    switch (requestType) {

                        case ContactInfoRequestType_Update: {
                            mDelegate.didContactInfoRequest_UpdateFinished(resultMessage);
                            break;
                        }
                        case ContactInfoRequestType_Get:{
                            // optJSONObject yields null when contactData is missing or is not an
                            // object, and that value is passed straight to Member.
                            JSONObject obj = returnedJSONObj.optJSONObject("contactData");
                            Member model = new Member(obj);
                            mDelegate.didContactInfoRequest_GetFinished(model);
                            break;
                        }
                    }
                    return;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for a non-"1" result, a missing resultDict or a JSON error, all tagged
        // DataReturnZero.
        if (mDelegate != null) {
            mDelegate.didContactInfoRequest_Error(ContactInfoRequest.this,requestType, resultMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType result) {
        ETUrlConnection conn = (ETUrlConnection) connection;
        int requestType = conn.connectionType;
        String resultMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didContactInfoRequest_Error(ContactInfoRequest.this,requestType, resultMessage, result, connection.connectionResponseCode);
        }
    }
    public interface Delegate {
        void didContactInfoRequest_UpdateFinished(String returnMessage);
        void didContactInfoRequest_GetFinished(Member member);
        void didContactInfoRequest_Error(ContactInfoRequest contactInfoRequest, int requestType, String resultMessage, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
}
