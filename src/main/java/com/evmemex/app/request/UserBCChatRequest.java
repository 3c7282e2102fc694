/*
 * Sends the UserBCChat API calls (get, fill-content pop-up, edit, templates, right check,
 * no-record message) as authenticated posts and turns their JSON replies into delegate callbacks.
 * Each sender builds a key-value body, appends a path to AppGlobal.Server_Api and passes one of
 * the type constants. didConnectionFinished then matches the connection's connectionType against
 * those constants to choose how to parse resultDict. Results go to mDelegate, except the right
 * check, which reports to mCheckHasRightDelegate, so the delegate matching the call must be set
 * before its reply is handled. Transport failures and unsuccessful replies end in a
 * didUserBCChatRequest_Error call.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBCChatRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    /**
     * Request-type ids: each sender passes one, and didConnectionFinished switches on it, so the
     * values must stay distinct or the case labels would not compile.
     */
    public static final int UserBCChatRequestType_Get = 1;
    public static final int UserBCChatRequestType_FillContentPopUp = 2;
    public static final int UserBCChatRequestType_Update = 3;

    public static final int UserBCChatRequestType_GetTemplates = 4;
    public static final int UserBCChatRequestType_CheckHasRight = 5;
    public static final int UserBCChatRequestType_SendNoRecordBCMsg = 6;

    /**
     * Used only to load the Connection_Fail_Message string for error reports.
     */
    private Context mContext;
    public UserBCChatRequest(Context c)
    {
        super();

        mContext = c;
    }

    //send no record bc message
    public void sendNoRecordBCMsg(String message, String randomKey)
    {
        // Both values are sent as given, with no null or empty check made here.
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("message", message);
        data.add("randomKey", randomKey);

        String url = AppGlobal.Server_Api + "/api/UserBCChat/SendNoRecordBCMsg";
        postRequestWithAuth(url, data, UserBCChatRequestType_SendNoRecordBCMsg);
    }

    //check has right
    public void checkHasRight()
    {
        // Sends an empty body; the reply's boolean hasRight goes to mCheckHasRightDelegate and
        // defaults to false when absent.
        ETKeyValuePairList data = new ETKeyValuePairList();

        String url = AppGlobal.Server_Api + "/api/UserBCChat/CheckHasRight";
        postRequestWithAuth(url, data, UserBCChatRequestType_CheckHasRight);
    }

    //get
    public void getSetting()
    {
        ETKeyValuePairList data = new ETKeyValuePairList();

        // The reply's resultDict.userBCChatData is turned into a UserBCChat and handed to
        // didUserBCChatRequest_GetSettingFinished.
        String url = AppGlobal.Server_Api + "/api/UserBCChat/Get";
        postRequestWithAuth(url, data, UserBCChatRequestType_Get);
    }

    //get templates
    public void getTemplates()
    {
        ETKeyValuePairList data = new ETKeyValuePairList();

        String url = AppGlobal.Server_Api + "/api/UserBCChat/GetTemplates";
        postRequestWithAuth(url, data, UserBCChatRequestType_GetTemplates);
    }

    //fill content pop up
    public void fillContentPopUp(String comeFrom)
    {
        ETKeyValuePairList data = new ETKeyValuePairList();

        // comeFrom is passed through unchanged; the reply is parsed as in getSetting, plus the
        // flags notShowSelectMessage and showFillContentPopUp.
        data.add("comeFrom", comeFrom);

        String url = AppGlobal.Server_Api + "/api/UserBCChat/FillContentPopUp";
        postRequestWithAuth(url, data, UserBCChatRequestType_FillContentPopUp);
    }

    //update
    public void updateDetail(String userbcchatkey, String message, String templateKey, boolean usedByYesNo, boolean usedByUserBCChat, boolean skipShowPopUp){
        ETKeyValuePairList data = new ETKeyValuePairList();

        // Only one of TemplateKey or Message is sent, and the template key wins; the literal text
        // "null" in any letter case counts as missing. For example, templateKey "NULL" with
        // message "Hi" sends Message=Hi, while both null or empty send TemplateKey="".
        if (templateKey != null && !templateKey.isEmpty() && !templateKey.toLowerCase().equals("null"))
            data.add("TemplateKey", templateKey);
        else if (message != null && !message.isEmpty() && !message.toLowerCase().equals("null"))
            data.add("Message", message);
        else
            data.add("TemplateKey", ""); //reset key with empty string

        // Both flags are sent on every branch above.
        data.add("UsedByYesNo", usedByYesNo);
        data.add("UsedByUserBCChat", usedByUserBCChat);

        String url = AppGlobal.Server_Api + "/api/UserBCChat/Edit";
        postRequestWithAuth(url, data, UserBCChatRequestType_Update);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response)
    {
//        Convert
        int connectionTypeId = ((ETUrlConnection)connection).connectionType;

//        Common
        String result = "";
        // The default error text survives only if resultDict is absent or reading it throws first;
        // otherwise the server's message, possibly empty, replaces it.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        int redirectActionType = 0;
        int showPopUpType = 0;

        // Any JSONException from getJSONObject, getJSONArray or get skips the switch and falls
        // through to the error report below.
        try {
            //check key exist
            if (response.has("resultDict")) {
                JSONObject jsonObject = response.getJSONObject("resultDict");

                // Only result "1" counts as success. A missing result yields "", and that or any
                // other value, such as "0", falls through to the error path, which carries the
                // reply's redirectActionType and showPopUpType.
                result = jsonObject.optString("result", "");
                message = jsonObject.optString("message", "");
                redirectActionType = jsonObject.optInt("redirectActionType", 0);
                showPopUpType =  jsonObject.optInt("showPopUpType", 0);

                //get result
                if (result.equals("1")) {
                    //common
                    UserBCChat common = null;

                    // detemine type
                    switch (connectionTypeId) {
                        case UserBCChatRequestType_Get:
                        case UserBCChatRequestType_FillContentPopUp:
                        {
                            //convert raw data to UserBCChat object
                            JSONObject userbcchat = null;
                            // A missing or malformed userBCChatData is caught here, so common
                            // stays null and the success callback still fires with null.
                            try {
                                userbcchat = jsonObject.getJSONObject("userBCChatData");
                                common = new UserBCChat(userbcchat);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (connectionTypeId == UserBCChatRequestType_FillContentPopUp) {
                                //special for fill content pop up
                                boolean notShowSelectMessage = false;
                                boolean showFillContentPopUp = false;

                                // Each flag defaults to false when its key is absent.
                                if (jsonObject.has("notShowSelectMessage"))
                                    notShowSelectMessage = jsonObject.optBoolean("notShowSelectMessage", false);
                                if (jsonObject.has("showFillContentPopUp"))
                                    showFillContentPopUp = jsonObject.optBoolean("showFillContentPopUp", false);

                                mDelegate.didUserBCChatRequest_FillContentPopUpFinished(common, notShowSelectMessage, showFillContentPopUp);
                            }
                            else //normal
                                mDelegate.didUserBCChatRequest_GetSettingFinished(common);
                        }
                        break;
                        case UserBCChatRequestType_Update:
                            mDelegate.didUserBCChatRequest_UpdateDetailFinished(message);
                            break;
                        case UserBCChatRequestType_SendNoRecordBCMsg:
                            mDelegate.didUserBCChatRequest_SendNoRecordBCMsgFinished(message);
                            break;
                        case UserBCChatRequestType_GetTemplates:
                        {
                            // This object is filled only with templates, keyed by pkey with
                            // message as the value. Absent templateDatas gives an empty selection.
                            // An entry without pkey or message makes get throw, and the whole
                            // reply is then reported as an error.
                            common = new UserBCChat();

                            JSONArray templatesList = null;
                            if (jsonObject.has("templateDatas")) {
                                templatesList = jsonObject.getJSONArray("templateDatas");

                                for (int i = 0; i < templatesList.length(); i++) {
                                    common.mTemplatesSelection.add(templatesList.getJSONObject(i).get("pkey").toString(),
                                                                    templatesList.getJSONObject(i).get("message").toString());
                                }
                            }

                            mDelegate.didUserBCChatRequest_GetTemplatesFinished(common);
                        }
                        break;
                        case UserBCChatRequestType_CheckHasRight:
                            // This success goes to the separate CheckHasRight delegate, not to
                            // mDelegate.
                            mCheckHasRightDelegate.didUserBCChatRequest_CheckHasRightFinished(jsonObject.optBoolean("hasRight", false));
                            break;
                    }

                    // Returning here keeps a success from also reaching the error report.
                    return;
                }
            }
        }
        catch (JSONException e) {
            // Parse errors are only logged; control then falls through to the shared error report.
            // That report prefers mDelegate, uses mCheckHasRightDelegate only when mDelegate is
            // null, and always tags the error DataReturnZero.
            e.printStackTrace();
        }

        //error
        if (mDelegate != null)
            mDelegate.didUserBCChatRequest_Error(this, connectionTypeId, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        else if (mCheckHasRightDelegate != null)
            mCheckHasRightDelegate.didUserBCChatRequest_Error(this, connectionTypeId, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errType) {

        //Convert
        int connectionTypeId = ((ETUrlConnection)connection).connectionType;
        // Transport failures carry the generic fail text and zero action and pop-up codes; routing
        // follows the same mDelegate-first rule.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null)
            mDelegate.didUserBCChatRequest_Error(this, connectionTypeId, message, 0, 0, errType, connection.connectionResponseCode);
        else if (mCheckHasRightDelegate != null)
            mCheckHasRightDelegate.didUserBCChatRequest_Error(this, connectionTypeId, message, errType, connection.connectionResponseCode);
    }

    /**
     * Receives results for every request type except CheckHasRight, and also receives
     * CheckHasRight errors whenever it is set.
     */
    public Delegate mDelegate;
    public interface Delegate {
        //get setting
        public void didUserBCChatRequest_GetSettingFinished(UserBCChat common);

        //fill pop up
        public void didUserBCChatRequest_FillContentPopUpFinished(UserBCChat common, boolean notShowSelectMessage, boolean showPopUp);

        //update detail
        public void didUserBCChatRequest_UpdateDetailFinished(String message);

        //send NorecordbcMsg
        public void didUserBCChatRequest_SendNoRecordBCMsgFinished(String message);
        //get templates
        public void didUserBCChatRequest_GetTemplatesFinished(UserBCChat common);

        /**
         * code and showPopUp carry the reply's redirectActionType and showPopUpType, or 0 for
         * transport failures.
         */
        public void didUserBCChatRequest_Error(UserBCChatRequest request, int connectionTypeId, String errorMessage, int code, int showPopUp, ETConnection.ConnectionErrorType err_type, int resp_code);
    }

    //check hasright delegate
    public CheckHasRightDelegate mCheckHasRightDelegate;
    /**
     * A narrow listener for checkHasRight; its error callback is used only while mDelegate is
     * null.
     */
    public interface CheckHasRightDelegate {
        public void didUserBCChatRequest_CheckHasRightFinished(boolean hasRight);

        public void didUserBCChatRequest_Error(UserBCChatRequest request, int connectionTypeId, String errorMessage, ETConnection.ConnectionErrorType err_type, int resp_code);
    }
}
