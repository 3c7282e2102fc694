/*
 * Builds POST requests to the chat endpoints of the server API and turns their JSON replies into
 * callbacks on one of three listener interfaces. Each public request method fills a key/value list
 * and hands it to the inherited post helpers with a request-type constant. didConnectionFinished
 * matches the connection's connectionType against those constants after unwrapping the
 * "resultDict" object. A reply counts as success only when its "result" is "1"; any other result,
 * a missing "resultDict" or a JSON error falls through to one error callback. Listeners are
 * checked in a fixed order (mDelegate, then mUnreadDelegate, then mChatMemberListDelegate), and
 * only the first one set is told of an error.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection listener so that each reply is dispatched, by request type, to
 * whichever public delegate field is set.
 */
public class ChatRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    //Chat Listing Type
    public static final String ChatListingType_SendReceived = "3";
    /**
     * getChatList compares showType with this value to switch to the matched-user endpoint; the
     * other listing values are sent as the showType field.
     */
    public static final String ChatListingType_Matched = "4";
    public static final String ChatListingType_Favourite = "5";

    //Chat Message Type
    public static final String ChatMessageType_Text = "text";
    public static final String ChatMessageType_Image = "image";

    //Chat Request Type
    public static final int ChatRequestType_GetMemberList = 1;
    /**
     * Each value tags the connection of one request method and picks its branch in
     * didConnectionFinished; CheckUploadPhotoRight is handled before the success test, the rest
     * only when result is "1".
     */
    public static final int ChatRequestType_GetDetailConversation = 2;
    public static final int ChatRequestType_AddMsg = 3;
    public static final int ChatRequestType_RemoveConversation = 4;
    public static final int ChatRequestType_UnreadCount = 5;
    public static final int ChatRequestType_GetPreviousConversation = 6;
    public static final int ChatRequestType_ReadAllMsg = 7;
    public static final int ChatRequestType_AddPhoto = 8;
    public static final int ChatRequestType_CheckUploadPhotoRight = 9;

    //Photo Right Status
    public static final int PhotoRightStatus_IsRequesting = -1;
    /**
     * A finished photo-right check reports hasRight as 1 or 0, matching HasRight and NoRight,
     * while a failed one passes IsRequesting as its redirectActionType.
     */
    public static final int PhotoRightStatus_NoRight = 0;
    public static final int PhotoRightStatus_HasRight = 1;

    /**
     * May be null; both connection callbacks then fall back to the application's current activity
     * before reading the fail-message string.
     */
    private Context mContext;
    /**
     * Main listener: it receives the photo-right result and every error, and is preferred over
     * mUnreadDelegate for unread counts.
     */
    public Delegate mDelegate;
    /**
     * Notified of unread counts and errors only while mDelegate is null.
     */
    public UnreadCountDelegate mUnreadDelegate;
    /**
     * The only listener for ReadAllMsg success; it gets errors only when neither of the other
     * delegates is set.
     */
    public ChatMemberListDelegate mChatMemberListDelegate;

    public ChatRequest(Context context) {
        mContext = context;
    }

    /**
     * photoData goes out under the key "type" and the rotation goes in the query string, e.g.
     * rotateDegree 90 ends the URL with "?rotateDegree=90". localKey is read back from the sent
     * pairs when the reply arrives, so the caller can match the upload to its result.
     */
    public void AddPhoto(Object photoData,String localKey, int rotateDegree) {
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        pairs.add("type", photoData);
        pairs.add("localKey", localKey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/UploadPhotoWithDegree?rotateDegree=" + rotateDegree, pairs, ChatRequestType_AddPhoto);
    }

    /**
     * Asks for messages older than lastMsgTime in the conversation keyed by randomKey; the reply's
     * lastPage is forced to true when no usable message comes back.
     */
    public void getChatPreviousConversation(String randomKey, String lastMsgTime) {
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        pairs.add("randomKey", randomKey);
        pairs.add("lastMsgTime", lastMsgTime);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/LoadPreviousMsg", pairs, ChatRequestType_GetPreviousConversation);
    }

    /**
     * All four values are sent as given; the reply is filtered to chats that have both a key and a
     * message.
     */
    public void getChatDetailConversation(String randomKey, String isGetLatest, String Date, String fromYesNo) {
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        pairs.add("randomKey", randomKey);
        pairs.add("isGetLatest", isGetLatest);
        pairs.add("date", Date);
        pairs.add("fromYesNo", fromYesNo);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/Listing", pairs, ChatRequestType_GetDetailConversation);
    }

    /**
     * These convenience overloads fill the missing paging fields and randomKey with empty strings,
     * so randomKey is left out of the request.
     */
    public void getChatList(String showType) {
        getChatList(showType, "", "","");
    }

    public void getChatList(String showType, String firstShowTime, String page) {
        getChatList(showType, firstShowTime, page,"");
    }

    /**
     * randomKey must not be null because isEmpty is called on it; an empty string leaves the field
     * out.
     */
    public void getChatList(String showType, String firstShowTime, String page,String randomKey) {
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        // The matched listing posts an empty body to a separate endpoint, so firstShowTime, page
        // and randomKey are ignored for it; both branches report under
        // ChatRequestType_GetMemberList.
        if (ChatRequest.ChatListingType_Matched.equals(showType))
            postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/YesNo/GetMatchedUserList", pairs, ChatRequestType_GetMemberList);
        else {
            pairs.add("showType", showType);
            pairs.add("firstShowTime",firstShowTime);
            pairs.add("page",page);
            if(!randomKey.isEmpty())
            {
                pairs.add("randomKey",randomKey);
            }

            postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/Chat/MemberListing", pairs, ChatRequestType_GetMemberList);
        }
    }

    public void removeConversation(String userKey) {
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        pairs.add("userKey", userKey);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/RemoveMember", pairs, ChatRequestType_RemoveConversation);
    }

    /**
     * Exactly one of message and SystemMsg is sent: msg when it is non-null and non-empty,
     * otherwise systemMsg. localkey is read back from the request pairs on success, so it must be
     * non-null.
     */
    public void addMsg(String randomKey, String msg, String systemMsg,String localkey, String type) {
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        pairs.add("randomKey", randomKey);
        pairs.add("localKey",localkey);
        pairs.add("type", type);
        if(msg!=null&&!msg.isEmpty())
            pairs.add("message", msg);
        else
            pairs.add("SystemMsg", systemMsg);
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/Add", pairs, ChatRequestType_AddMsg);
    }

    public void getUnreadCount() {
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/GetUnreadCount", pairs, ChatRequestType_UnreadCount);
    }
    /**
     * Success for this request is delivered only to mChatMemberListDelegate.
     */
    public void readAllMsg(){
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/ReadAllMsg", pairs, ChatRequestType_ReadAllMsg);
    }
    /**
     * A reply that has resultDict is answered through didChatRequest_CheckUploadRight whatever its
     * result; a missing resultDict or a parse error goes to the error callback instead.
     */
    public void checkUploadPhotoRight(){
        ETKeyValuePairList pairs = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Chat/CheckUploadPhotoRight", pairs, ChatRequestType_CheckUploadPhotoRight);
    }
    /**
     * Common fields of resultDict are parsed first, so error callbacks can carry the server's
     * message, redirect, popup type, country codes and dialog data even when result is not "1".
     */
    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject returnObject) {

        if (mContext == null) {
            mContext = MyApplication.getApplication().mCurrentActivity;
        }

        // The cast assumes every connection reported here is an ETUrlConnection.
        ETUrlConnection conn = (ETUrlConnection) connection;
        int requestType = conn.connectionType;
        // This default message is kept only when resultDict is absent; once resultDict is present,
        // a missing message becomes an empty string.
        String resultMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        String result = "";
        JSONObject returnedJSONObj;
        int redirectActionType = 0;
        String userCountry = "";
        String planMessage = "";
        int default_plan_num = 0;
        String content = "";
        String smsProvider = "";
        DialogData dialogData = null;
        ArrayList<PhoneCountryCode> arrCountryCode = new ArrayList<>();
        int showPopUpType = 0;
        try {
            if (returnObject.has("resultDict")) {
                returnedJSONObj = returnObject.getJSONObject("resultDict");

                result = returnedJSONObj.optString("result", "");
                resultMessage = returnedJSONObj.optString("message", "");
                redirectActionType = returnedJSONObj.optInt("redirectActionType", 0);
                showPopUpType = returnedJSONObj.optInt("showPopUpType", 0);
                boolean showVIPAlert = returnedJSONObj.optBoolean("showVIPAlert", false);
                // Each entry becomes a PhoneCountryCode; a malformed entry throws JSONException
                // and sends the whole reply down the error path.
                JSONArray jArrList = returnedJSONObj.optJSONArray("countryCodeList");
                if(jArrList!=null)
                {
                    for (int i = 0; i< jArrList.length(); i++)
                    {
                        JSONObject object = jArrList.getJSONObject(i);
                        PhoneCountryCode code = new PhoneCountryCode(object);
                        arrCountryCode.add(code);
                    }
                }
                userCountry = returnedJSONObj.optString("userCountry","");
                planMessage = returnedJSONObj.optString("content","");
                smsProvider = returnedJSONObj.optString("smsProvider","");
                // Dialog data is parsed from resultDict for every request type but is used only by
                // the photo-right and error callbacks.
                dialogData = DialogData.toDialogData(returnedJSONObj);

                // Checked before the result test so that a refused right (any result other than
                // "1") is still reported as hasRight 0 rather than as an error; the return skips
                // the error dispatch below.
                if(((ETUrlConnection) connection).connectionType  == ChatRequestType_CheckUploadPhotoRight)
                {
                    default_plan_num = returnedJSONObj.optInt("defaultPlanNum", 0);
                    if(mDelegate!=null)
                        mDelegate.didChatRequest_CheckUploadRight(ChatRequest.this,result.equals("1")?1:0,redirectActionType,resultMessage,default_plan_num,arrCountryCode,userCountry,planMessage,smsProvider,dialogData);
                    return;
                }

                // Every success branch ends at the return below, so only a non-"1" result, a
                // missing resultDict or a JSON error reaches the error dispatch.
                if (result.equals("1")) {
                    switch (requestType) {

                        case ChatRequestType_GetMemberList: {

                            // getJSONArray throws when memberDatas is missing, which turns a reply
                            // with result "1" into an error callback.
                            JSONArray messageArray = returnedJSONObj.getJSONArray("memberDatas");
                            String firstShowTime = returnedJSONObj.optString("firstShowTime","");
                            // lastPage defaults to true here, so a reply without the flag stops
                            // paging.
                            boolean lastPage = returnedJSONObj.optBoolean("lastPage",true);
                            String tipsIcon = returnedJSONObj.optString("tipsIcon","");
                            String tipsContent = returnedJSONObj.optString("tipsContent","");
                            ArrayList<Member> marr = new ArrayList<>();
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject obj = messageArray.getJSONObject(i);
                                Member model = new Member(obj);
                                // Members without a name are dropped, so the list passed on can be
                                // shorter than memberDatas.
                                if(model.mName!=null)
                                    marr.add(model);// add item
                            }
                            if(mDelegate!=null)
                                mDelegate.didChatRequest_GetMemberListFinished(ChatRequest.this, marr,firstShowTime,lastPage,resultMessage,returnedJSONObj.optBoolean("isEmptyMemberList",false),tipsIcon,tipsContent);
                            break;
                        }
                        case ChatRequestType_GetDetailConversation: {

                            JSONArray messageArray = returnedJSONObj.getJSONArray("chatDatas");
                            // Unlike the member list, lastPage defaults to false here.
                            boolean lastPage = returnedJSONObj.optBoolean("lastPage", false);
                            boolean canUseBlock = returnedJSONObj.optBoolean("canUseBlock",false);
                            boolean showHeartSymbol = returnedJSONObj.optBoolean("showHeartSymbol",false);
                            ArrayList<Chat> marr = new ArrayList<>();
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject obj = messageArray.getJSONObject(i);
                                Chat model = new Chat(obj);
                                // Chats missing either a key or a message are skipped.
                                if(model.mPkey!=null&&model.mMessage!=null)
                                marr.add(model);// add item
                            }
                            if(mDelegate!=null)
                                mDelegate.didChatRequest_GetDetailConversationFinished(marr,lastPage,returnedJSONObj.optString("tips",""),canUseBlock,showHeartSymbol,showVIPAlert);
                            break;
                        }
                        case ChatRequestType_GetPreviousConversation:{
                            JSONArray messageArray = returnedJSONObj.getJSONArray("chatDatas");
                            ArrayList<Chat> marr = new ArrayList<>();
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject obj = messageArray.getJSONObject(i);
                                Chat model = new Chat(obj);
                                if(model.mPkey!=null&&model.mMessage!=null)
                                    marr.add(model);// add item
                            }
                            boolean lastPage = returnedJSONObj.optBoolean("lastPage", false);
                            // An empty list after filtering ends paging even if the server reports
                            // more pages; e.g. three entries that all lack a message give lastPage
                            // true.
                            if(marr.size() == 0) lastPage = true;

                            if(mDelegate!=null)
                                mDelegate.didChatRequest_GetPreviousConversationFinished(marr,lastPage);
                            break;
                        }
                        case ChatRequestType_ReadAllMsg:{
                            if(mChatMemberListDelegate!=null)
                                mChatMemberListDelegate.didChatRequest_ReadAllMsgFinished(resultMessage);
                            break;
                        }
                        case ChatRequestType_AddMsg:{
                                // This is the same "message" field already read into
                                // resultMessage.
                                String userMessage = returnedJSONObj.optString("message","");
                            boolean cannotSentExcessMax = returnedJSONObj.optBoolean("cannotSentExcessMax",false);
                            // localKey comes from the pairs this connection sent, not from the
                            // reply, which ties the result to the pending message.
                            if(mDelegate!=null)
                                mDelegate.didChatRequest_AddMsgFinished(userMessage,showVIPAlert,cannotSentExcessMax,conn.keyPairValues.get("localKey").value.toString());
                            break;
                        }
                        case ChatRequestType_AddPhoto:{
                            if(mDelegate!=null){
                                String uploadMessage = returnedJSONObj.optString("message","");

                                mDelegate.didChatRequest_AddPhotoFinished(uploadMessage,conn.keyPairValues.get("localKey").value.toString());
                            }
                            break;
                        }
                        // resultMessage here is the server's message, read from resultDict above.
                        case ChatRequestType_RemoveConversation:
                                if(mDelegate!=null)
                                    mDelegate.didChatRequest_RemoveConversationFinished(resultMessage);
                            break;
                        case ChatRequestType_UnreadCount:
                            // mDelegate wins when both listeners are set, so mUnreadDelegate gets
                            // the count only while mDelegate is null; a missing totalUnreadCount
                            // reads as 0.
                            if(mDelegate!=null)
                                mDelegate.didChatRequest_UnreadCountFinished(returnedJSONObj.optInt("totalUnreadCount",0));
                            else if(mUnreadDelegate!=null)
                            {
                                mUnreadDelegate.didChatRequest_UnreadCountFinished(returnedJSONObj.optInt("totalUnreadCount",0));
                            }
                            break;
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every case reaching this point is reported as DataReturnZero, with whatever fields were
        // parsed before the failure, and only the first delegate that is set is told.
        if (mDelegate != null) {
            mDelegate.didChatRequest_Error(ChatRequest.this,connection, requestType, resultMessage, redirectActionType,showPopUpType, dialogData,ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode,arrCountryCode,userCountry,planMessage,smsProvider);
        }
        else if (mUnreadDelegate != null) {
            mUnreadDelegate.didChatRequest_Error(ChatRequest.this,connection, requestType, resultMessage, redirectActionType,showPopUpType, dialogData,ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mChatMemberListDelegate != null) {
            mChatMemberListDelegate.didChatRequest_Error(ChatRequest.this,connection, requestType, resultMessage, redirectActionType,showPopUpType, dialogData,ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType result
    ) {
        // Transport failures pass the connection's own error type and carry no parsed server
        // fields, so redirect and popup type are 0 and dialog data is null.
        if (mContext == null) {
            mContext = MyApplication.getApplication().mCurrentActivity;
        }
        ETUrlConnection conn = (ETUrlConnection) connection;
        int requestType = conn.connectionType;
        String resultMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            // A failed photo-right check is reported as a refused right (redirect -1) carrying the
            // connection-fail message, not as an error, so the user sees it and the right is checked again.
            if(((ETUrlConnection) connection).connectionType  == ChatRequestType_CheckUploadPhotoRight)
                mDelegate.didChatRequest_CheckUploadRight(ChatRequest.this,0,PhotoRightStatus_IsRequesting,resultMessage,0,new ArrayList<PhoneCountryCode>(),"",null,null,null);
            else
                mDelegate.didChatRequest_Error(ChatRequest.this,connection, requestType, resultMessage,0,0,null,result, connection.connectionResponseCode,new ArrayList<PhoneCountryCode>(),"",null,null);

        }
        else if (mUnreadDelegate != null) {
            mUnreadDelegate.didChatRequest_Error(ChatRequest.this,connection, requestType, resultMessage,0,0,null,result, connection.connectionResponseCode);
        }
        else if (mChatMemberListDelegate != null) {
            mChatMemberListDelegate.didChatRequest_Error(ChatRequest.this,connection, requestType, resultMessage,0,0,null,result, connection.connectionResponseCode);
        }
    }

    /**
     * Full listener for chat screens: one success callback per request type, the photo-right
     * result, and the widest error callback.
     */
    public interface Delegate {
         void didChatRequest_GetMemberListFinished(ChatRequest chatRequest,ArrayList<Member> marr, String firstShowTime,boolean lastPage, String message,boolean isEmptyMemberList,String tipsIcon,String tipsContent);
         void didChatRequest_GetDetailConversationFinished(ArrayList<Chat> marr,boolean lastPage,String tips,boolean canUseBlock,boolean showHeartSymbol,boolean showVIPAlert);
         void didChatRequest_AddMsgFinished(String resultMsg,boolean showVIPAlert ,boolean cannotSentExcessMax,String localKey);
         void didChatRequest_AddPhotoFinished(String resultMsg,String localkey);
         void didChatRequest_RemoveConversationFinished(String resultMsg);
         void didChatRequest_CheckUploadRight(ChatRequest chatRequest,int hasRight,int redirectActionType,String resultMsg, int default_plan_num, ArrayList<PhoneCountryCode> arrCountryCode, String userCountry,String content,String smsProvider,DialogData dialogData);
         void didChatRequest_Error(ChatRequest chatRequest,ETConnection connection, int requestType, String resultMessage, int redirectActionType,int showPopUpType,DialogData dialogData,ETConnection.ConnectionErrorType errorType, int errorCode, ArrayList<PhoneCountryCode> arrCountryCode, String userCountry,String content,String smsProvider);
         void didChatRequest_GetPreviousConversationFinished(ArrayList<Chat> marr,boolean lastPage);
         void didChatRequest_UnreadCountFinished(int totalUnreadCount);

    }
    /**
     * Narrow listener that needs only the unread total and errors.
     */
    public interface UnreadCountDelegate {
        void didChatRequest_UnreadCountFinished(int totalUnreadCount);
        void didChatRequest_Error(ChatRequest chatRequest,ETConnection connection, int requestType, String resultMessage, int redirectActionType,int showPopUpType,DialogData dialogData,ETConnection.ConnectionErrorType errorType, int errorCode);
    }
    /**
     * Narrow listener for ReadAllMsg success and errors.
     */
    public interface ChatMemberListDelegate {
        void didChatRequest_ReadAllMsgFinished(String resultMessage);
        void didChatRequest_Error(ChatRequest chatRequest,ETConnection connection, int requestType, String resultMessage, int redirectActionType,int showPopUpType,DialogData dialogData,ETConnection.ConnectionErrorType errorType, int errorCode);
    }
}
