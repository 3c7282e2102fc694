/*
 * Lists the members who liked a blog post or reply, and adds a like, through the server API,
 * reporting results to a Delegate. Each request posts with postRequestWithAuth and a
 * BlogLikeRequestType code, which the listener callbacks read back from the ETUrlConnection to
 * choose the Delegate method. Replies must hold a resultDict with result "1". Otherwise the error
 * callback receives the server message plus its redirectActionType and showPopUpType values.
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

public class BlogLikeRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Request type codes compared with connectionType in the callbacks.
     */
    public static final int BlogLikeRequestType_GetMemberList = 1;
    public static final int BlogLikeRequestType_Add = 2;


    /**
     * Target kinds for a like; any value other than BlogLikeType_Blog is treated as a reply.
     */
    public static final int BlogLikeType_Blog = 1;
    public static final int BlogLikeType_BlogReply = 2;


    public interface Delegate {
        void didBlogLikeRequest_GetMemberListFinished(ArrayList<Member> resultArray);
        void didBlogLikeRequest_AddFinished(String msg);

        /**
         * redirectActionType and showPopUpType come from the reply's resultDict, or are 0 when
         * there is none or the connection failed.
         */
        void didBlogLikeRequest_Error(BlogLikeRequest request, ETUrlConnection connection, int connectionType, String msg, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int errorCode);
    }

    public Delegate mDelegate;
    private Context mContext;

    public BlogLikeRequest(Context context) {
        this.mContext = context;
    }

    /**
     * pkey identifies the post or reply; the kind is sent as the text "blog" or "blogreply".
     */
    public void getMemberList(int blogLikeType, String pkey){
        ETKeyValuePairList params = new ETKeyValuePairList();

        if(blogLikeType == BlogLikeType_Blog)
            params.add("type", "blog");
        else
            params.add("type", "blogreply");
        params.add("pkey", pkey);

        String url = AppGlobal.Server_Api + "/api/BlogLike/MemberListing";
        postRequestWithAuth(url, params, BlogLikeRequestType_GetMemberList);
    }

    /**
     * Unlike getMemberList, the kind is carried by the key name, blogPkey or blogReplyPkey, not by
     * a type field.
     */
    public void addBlogLike(int blogLikeType, String pkey){
        ETKeyValuePairList params = new ETKeyValuePairList();
        if(blogLikeType == BlogLikeType_Blog)
            params.add("blogPkey", pkey);
        else
            params.add("blogReplyPkey", pkey);

        String url = AppGlobal.Server_Api + "/api/BlogLike/Add";
        postRequestWithAuth(url, params, BlogLikeRequestType_Add);
    }




    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;

        int connectionType = urlConnection.connectionType;
        // Kept unless resultDict has a message key, so an absent message still shows the fallback
        // text.
        String errorMessage_default = mContext.getResources().getString(R.string.Connection_Fail_Message);
        int redirectActionType = 0;
        int showPopUpType = 0;

        try {

            JSONObject resultDict;
            if(json.has("resultDict") == true) {

                resultDict = json.getJSONObject("resultDict");


                String result = resultDict.optString("result", "");
                String message = resultDict.optString("message", "");
                if(resultDict.has("message")) errorMessage_default = message;
                // Read before the result check so they also reach the error callback on a
                // non-success reply.
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                if(result.equals("1")) {

                    switch (connectionType) {
                        case BlogLikeRequestType_GetMemberList:
                            // getJSONArray throws when memberDatas is missing or not an array, and
                            // so does getJSONObject for a non-object entry. The list is then
                            // dropped and the error callback runs instead; an empty array yields
                            // an empty list.
                            JSONArray memberArray = resultDict.getJSONArray("memberDatas");
                            ArrayList<Member> array = new ArrayList<>();
                            for(int i=0; i<memberArray.length(); i++){
                                JSONObject memberJson = memberArray.getJSONObject(i);
                                Member member = new Member(memberJson);
                                array.add(member);
                            }

                            if(mDelegate != null) mDelegate.didBlogLikeRequest_GetMemberListFinished(array);

                            break;
                        case BlogLikeRequestType_Add:
                            if(mDelegate != null) mDelegate.didBlogLikeRequest_AddFinished(message);


                            break;

                        default:
                            break;
                    }

                    // Any result "1" reply returns here, even for an unknown type, so only
                    // failures reach the error call.
                    return;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A reply without resultDict, with a result other than "1", or with bad JSON ends here as
        // DataReturnZero.
        if(mDelegate != null) mDelegate.didBlogLikeRequest_Error(BlogLikeRequest.this, urlConnection, connectionType, errorMessage_default, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    /**
     * Connection-level failure: there is no reply to read, so redirect and pop-up values are
     * passed as 0 with the framework's error type.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;

        int connectionType = urlConnection.connectionType;
        String errorMessage_default = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if(mDelegate != null) mDelegate.didBlogLikeRequest_Error(BlogLikeRequest.this,   urlConnection, connectionType, errorMessage_default, 0, 0,  errorType, connection.connectionResponseCode);
    }
}
