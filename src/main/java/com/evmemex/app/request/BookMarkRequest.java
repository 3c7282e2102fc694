/*
 * Wraps the bookmark (收藏) API: three POST calls list, add and remove bookmarks, and this object is
 * registered as the connection listener for all of them. Each call tags its connection with a
 * request-type constant. The callbacks read that constant back from ETUrlConnection.connectionType
 * to decide how to parse the response. List results go to mDelegate, add/remove results go to
 * mUpdateDelegate, and any failure goes to whichever delegate is set, with mDelegate checked
 * first.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//收藏
public class BookMarkRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * These codes are sent as the connection type when posting and read back in both callbacks to
     * choose the response handling; they must stay distinct.
     */
    public static final int BookMarkRequestType_GetList = 1;
    public static final int BookMarkRequestType_Add = 2;
    public static final int BookMarkRequestType_Remove = 3;

    /**
     * Receives parsed list pages; it is also the first choice for error callbacks of every request
     * type, including add and remove.
     */
    public interface Delegate {
        void didBookMarkRequest_GetListFinished(BookMarkRequest bookMarkRequest, ArrayList<Member> memberList, String firstShowTime, boolean lastPage, String listingViewType);
        void didBookMarkRequest_Error(BookMarkRequest bookMarkRequest, int bookMarkRequestType, String errorDescription, ETConnection.ConnectionErrorType connectionError, int responseCode);
    }

    public Delegate mDelegate;

    /**
     * Receives add/remove results; it gets error callbacks only when mDelegate is null.
     */
    public interface UpdateDelegate {
        void didBookMarkRequest_AddFinished(String resultDescription);
        void didBookMarkRequest_RemoveFinished(String resultDescription);
        void didBookMarkRequest_Error(BookMarkRequest bookMarkRequest, int bookMarkRequestType, String errorDescription, ETConnection.ConnectionErrorType connectionError, int responseCode);
    }

    public UpdateDelegate mUpdateDelegate;

    private Context mContext;
    public BookMarkRequest(Context context){
        this.mContext = context;
    }
    /**
     * Sends empty strings for both paging fields.
     */
    public void getBookMarkList() {
        getBookMarkList("", "");
    }
    /**
     * The list call goes through postRequestWithAuthAndNoRetry, whereas add and remove use
     * postRequestWithAuth.
     */
    public void getBookMarkList(String firstShowTime, String page) {
        String urlPath = AppGlobal.Server_Api + "/api/BookMark/Listing";
        ETKeyValuePairList rpList = new ETKeyValuePairList();
        rpList.add("firstShowTime", firstShowTime);
        rpList.add("page", page);
        this.postRequestWithAuthAndNoRetry(urlPath, rpList, BookMarkRequestType_GetList);
    }

    /**
     * The bookmark target is identified by the key sent as "randomKey"; removeBookMark uses the
     * same field.
     */
    public void addBookMark(String rKey) {
        String urlPath = AppGlobal.Server_Api + "/api/BookMark/Add";
        ETKeyValuePairList rpList = new ETKeyValuePairList();
        rpList.add("randomKey", rKey);
        this.postRequestWithAuth(urlPath, rpList, BookMarkRequestType_Add);
    }

    public void removeBookMark(String rKey) {
        String urlPath = AppGlobal.Server_Api + "/api/BookMark/Remove";
        ETKeyValuePairList rpList = new ETKeyValuePairList();
        rpList.add("randomKey", rKey);
        this.postRequestWithAuth(urlPath, rpList, BookMarkRequestType_Remove);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject result){
        ETUrlConnection urlConnection = (ETUrlConnection)connection;
        int requestType = urlConnection.connectionType;
        // The generic text survives only if resultDict is absent; once resultDict exists it is
        // replaced by its "message", even when that is empty.
        String errorDescription = mContext.getResources().getString(R.string.Connection_Fail_Message);
        try {
            if (result.has("resultDict")) {
                JSONObject resultDict = result.getJSONObject("resultDict");
                String resultStatus = resultDict.optString("result", "");
                errorDescription = resultDict.optString("message", "");
                // Only the string "1" counts as success; for example {"result":"0","message":"X"}
                // falls through to the error path carrying "X".
                if (resultStatus.equals("1")) {
                    switch (requestType) {
                        case BookMarkRequestType_GetList:
                            // getJSONArray throws if "memberDatas" is missing, which lands in the
                            // catch and then in the error path.
                            JSONArray dicts = resultDict.getJSONArray("memberDatas");
                            String firstShowTime = resultDict.optString("firstShowTime", "");
                            boolean lastPage = resultDict.optBoolean("lastPage",false);
                            String listingViewType = resultDict.optString("listingViewType", "");

                            ArrayList<Member> memberList = new ArrayList<Member>();
                            for (int i = 0; i < dicts.length(); i++) {
                                JSONObject dict = dicts.getJSONObject(i);
                                Member member = new Member(dict);
                                //沒判斷成員能力值
                                if(member.mName != null &&  member.mAge != null){
                                    memberList.add(member);
                                }
                            }
                            if (mDelegate != null) {
                                mDelegate.didBookMarkRequest_GetListFinished(this, memberList, firstShowTime, lastPage, listingViewType);
                            }
                            break;
                        case BookMarkRequestType_Add:
                            if (mUpdateDelegate != null) {
                                // On success the server's "message" is what is passed on as the
                                // result text.
                                mUpdateDelegate.didBookMarkRequest_AddFinished(errorDescription);
                            }
                            break;
                        case BookMarkRequestType_Remove:
                            if (mUpdateDelegate != null) {
                                mUpdateDelegate.didBookMarkRequest_RemoveFinished(errorDescription);
                            }
                            break;
                    }
                    // Returning here skips the shared error reporting below.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //結果不是1或解析失敗
        if (mDelegate != null) {
            mDelegate.didBookMarkRequest_Error(this, requestType, errorDescription, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }else if (mUpdateDelegate != null) {
            mUpdateDelegate.didBookMarkRequest_Error(this, requestType, errorDescription, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType connectionError) {
        ETUrlConnection urlConnection = (ETUrlConnection)connection;
        int requestType = urlConnection.connectionType;

        // Transport failures always carry the generic localized text and pass the connection's own
        // error type through unchanged.
        String errorDescription = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didBookMarkRequest_Error(this, requestType, errorDescription, connectionError,connection.connectionResponseCode);
        }else if (mUpdateDelegate != null) {
            mUpdateDelegate.didBookMarkRequest_Error(this, requestType, errorDescription, connectionError,connection.connectionResponseCode);
        }
    }


}
