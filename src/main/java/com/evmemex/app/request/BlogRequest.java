/*
 * Wraps the blog server endpoints: each public request method builds an ETKeyValuePairList, posts
 * it to a path under AppGlobal.Server_Api and tags the connection with one of the BlogRequestType
 * codes. Responses come back through didConnectionFinished or didConnectionFailed, which read that
 * code from the ETUrlConnection to choose how the resultDict is parsed and which Delegate method
 * receives the result. Nothing reaches the caller unless mDelegate is set before the response
 * arrives; with no delegate, responses are parsed and dropped. A result other than "1", a missing
 * resultDict, a JSON parse failure or a connection failure all end in didBlogRequest_Error. The
 * one exception is the reply-right check, which reports a denied status through its own callback
 * instead.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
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

public class BlogRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    /**
     * Status values handed to didBlogRequest_checkBlogReplyRight. This class passes HasRight when
     * the server result is "1", and NoRight when it is anything else or when the connection fails.
     */
    public static final int BlogReplyStatus_NoRightStatus_IsRequesting = -1;
    public static final int BlogReplyStatus_NoRight = 0;
    public static final int BlogReplyStatus_HasRight = 1;

    /**
     * Codes stored as connectionType on each posted connection. Both completion handlers switch on
     * them to pick the parser and callback, so every code must stay distinct.
     */
    public static final int BlogRequestType_GetList = 1;
    public static final int BlogRequestType_GetLatest = 2;
    public static final int BlogRequestType_Add = 3;
    public static final int BlogRequestType_Remove = 4;
    public static final int BlogRequestType_CheckRight = 5;
    public static final int BlogRequestType_AddPhoto = 6;
    public static final int BlogRequestType_LikeBlog = 7;
    public static final int BlogRequestType_AddBlogReply = 8;
    public static final int BlogRequestType_GetBlogReplyList = 9;
    public static final int BlogRequestType_GetBlogReplyInnerList = 10;
    public static final int BlogRequestType_GetSingleBlog = 11;
    public static final int BlogRequestType_CheckBlogReplyRight = 12;
    public static final int BlogRequestType_AddBlogInnerReply = 13;

    public static final String NoticeType_blogReply = "blogReply";
    public static final String NoticeTpye_blogLike = "blogLike";
    public static final String NoticeType_blogInnerReply = "blogInnerReply";

    /**
     * Receives parsed results, with one method per request type plus one shared error callback.
     * Only didBlogRequest_CheckRight has a default empty body, so implementers may skip it; every
     * other method must be written.
     */
    public interface Delegate
    {
        public void didBlogRequest_GetListFinished(BlogRequest requestObj, ArrayList<Blog> blogs, String firstShowTime, boolean lastPage, String keyList);

        void didBlogRequest_GetLatestBlogFinished(Blog blog);

        void didBlogRequest_AddBlogFinished(String dataID);

        void didBlogRequest_RemoveBlogFinished(String dataID, String blogPkey);

        default void didBlogRequest_CheckRight(boolean hasRight, String dataID) {}

        void didBlogRequest_AddPhotoFinished(String dataID);

        void didBlogRequest_LikeBlogFinished(String dataID);

        void didBlogRequest_AddBlogReply(String dataID);

        void didBlogRequest_GetBlogReplyList(BlogRequest requestObj, String dataID, int total, ArrayList<BlogReply> blogReplyArray, String firstShowTime, boolean lastPage, boolean canReply);

        void didBlogRequest_getBlogReplyInnerList(BlogRequest requestObj, String dataID, int total, ArrayList<BlogReply> outerReplyDatas, ArrayList<BlogReply> innerReplyDatas, String firstShowTime, boolean lastPage, boolean canReply);

        void didBlogRequest_getSingleBlog(String dataID, Blog resultBlog);

        void didBlogRequest_checkBlogReplyRight(BlogRequest requestObj, int blogReplyStatus, int redirectActionType, String message, int defaultPlanNum, ArrayList<PhoneCountryCode> list, String userCountry, String content, DialogData dialogData);

        void didBlogRequest_AddBlogInnerReply(String dataID);

        void didBlogRequest_Error(BlogRequest requestObj, int connectionType, String dataID, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode, ArrayList<PhoneCountryCode> countryCodeList, String userCountry, String errorCode, String recommendSMSProvider, String blogPkey, DialogData dialogData);
    }

    /**
     * Used only to load the localized connection-failure message in didConnectionFailed.
     */
    private Context mContext;
    /**
     * Target for all results. It may be null, in which case every response is parsed and then
     * discarded without notice.
     */
    public BlogRequest.Delegate mDelegate;

    public BlogRequest(Context pContext)
    {
        mContext = pContext;
    }

    // add photo
    public void addPhoto(Object photo, int rotateDegree)
    {
        // The photo travels under the key "type", while the rotation goes in the query string. For
        // example, rotateDegree 90 posts to ".../api/Blog/UploadPhoto?rotateDegree=90".
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("type", photo);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/UploadPhoto?rotateDegree="+rotateDegree, pairList, BlogRequestType_AddPhoto);
    }

    // like blog
    public void likeBlog(String blogPkey)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("blogPkey", blogPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogLike/Add", pairList, BlogRequestType_LikeBlog);
    }

    // get list
    public void getList()
    {
        // Loads the listing with an empty random key and, through the next overload, blank paging
        // fields.
        getList("");
    }

    public void getList(String randomKey)
    {
        getList("", "", randomKey, "");
    }

    /**
     * firstShowTime, page and randomKey are always sent, even when empty. keyList is added only
     * when it is non-empty, so null and "" both leave it out. This is the only request here posted
     * through the no-retry variant.
     */
    public void getList(String firstShowTime, String page, String randomKey, String keyList)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("firstShowTime", firstShowTime);
        pairList.add("page", page);
        pairList.add("randomKey", randomKey);
        if (keyList != null && keyList.length() > 0)
            pairList.add("keyList", keyList);

        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/Blog/Listing", pairList, BlogRequestType_GetList);
    }

    // get latest blog
    public void getLatestBlog(String randomKey)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("randomKey", randomKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/getLatestBlog", pairList, BlogRequestType_GetLatest);
    }

    // add blog
    public void addBlog(String message)
    {
        addBlog(message, "");
    }

    /**
     * image1 must not be null because length() is called on it. An empty string, as passed by
     * addBlog(message), sends no image1 key at all.
     */
    public void addBlog(String message, String image1)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("BlogContent", message);

        if (image1.length() > 0)
            pairList.add("image1", image1);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/Add", pairList, BlogRequestType_Add);
    }

    // remove blog
    public void removeBlog(String blogPkey)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("blogPkey", blogPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/Remove", pairList, BlogRequestType_Remove);
    }

    // check right
    public void checkRight()
    {
        // Sends an empty body. Only a granted right comes back through didBlogRequest_CheckRight,
        // always with true; a refusal arrives through didBlogRequest_Error.
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/CheckBlogCreateRight", pairList, BlogRequestType_CheckRight);
    }

    // add blog reply
    public void addBlogReply(String blogPkey, String replyContent)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("blogPkey", blogPkey);
        pairList.add("ReplyContent", replyContent);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogReply/Add", pairList, BlogRequestType_AddBlogReply);
    }

    // get blog reply list
    public void getBlogReplyList(String firstShowTime, String page, String blogPkey)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("blogPkey", blogPkey);
        pairList.add("firstShowTime", firstShowTime);
        pairList.add("page", page);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogReply/Listing", pairList, BlogRequestType_GetBlogReplyList);
    }

    /**
     * Keyed by blogReplyPkey rather than blogPkey. Because of that, the error callbacks get no
     * blog key for this request: "-1" on a parsed failure and "" on a connection failure.
     */
    public void getBlogReplyInnerList(String firstShowTime, String page, String blogReplyPkey)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("blogReplyPkey", blogReplyPkey);
        pairList.add("firstShowTime", firstShowTime);
        pairList.add("page", page);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogReply/InnerListing", pairList, BlogRequestType_GetBlogReplyInnerList);
    }

    // get single blog
    public void getSingleBlog(String blogPkey, String randomKey)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("blogPkey", blogPkey);
        pairList.add("randomKey", randomKey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/Get", pairList, BlogRequestType_GetSingleBlog);
    }

    // check blog reply right
    public void checkBlogReplyRight(String replyPkey, boolean isOuterPkey)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        // Exactly one of blogPkey or blogReplyPkey is sent, chosen by isOuterPkey, so the server
        // can tell a top-level reply check from one on a reply thread.
        if (isOuterPkey)
            pairList.add("blogPkey", replyPkey);
        else
            pairList.add("blogReplyPkey", replyPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogReply/CheckBlogReplyRight", pairList, BlogRequestType_CheckBlogReplyRight);
    }

    // add Blog Inner Reply
    public void addBlogInnerReply(String blogReplyPkey, String replyContent)
    {
        ETKeyValuePairList pairList = new ETKeyValuePairList();
        pairList.add("blogReplyPkey", blogReplyPkey);
        pairList.add("ReplyContent", replyContent);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogReply/InnerAdd", pairList, BlogRequestType_AddBlogInnerReply);
    }

    // parser
    public void didConnectionFinished(ETConnection connection, JSONObject respDict)
    {
        // Assumes every connection delivered to this listener is an ETUrlConnection; any other
        // type would throw ClassCastException here.
        int connectionType = ((ETUrlConnection)connection).connectionType;

        // These defaults are what reaches didBlogRequest_Error when resultDict is absent or
        // parsing throws part way through. blogPkey "-1" marks that no blogPkey was found in the
        // request.
        String dataID = "";
        int redirectActionType = 0;
        int showPopUpType = 0;
        DialogData dialogData = null;

        ArrayList<PhoneCountryCode> countryCodeList = new ArrayList<>();
        String userCountry = "";
        String errorCode = "";
        String recommendSMSProvider = "";
        String blogPkey = "-1";

        try
        {
            if (respDict.has("resultDict"))
            {
                JSONObject resultDict = respDict.getJSONObject("resultDict");

                // Success only when the result text equals "1". For example "0", an empty string
                // or a missing key all give false.
                boolean result             = (resultDict.optString("result", "")).equals("1");
                // The server "message" is reused as dataID for every callback, so on failure it
                // carries the server's explanation.
                dataID                     = resultDict.optString("message", "");
                redirectActionType         = resultDict.optInt("redirectActionType", 0);
                showPopUpType              = resultDict.optInt("showPopUpType", 0);
                dialogData = DialogData.toDialogData(resultDict);

                // If an entry is not a JSON object, getJSONObject throws. Control then jumps to
                // the error callback with the country list only partly filled.
                JSONArray countryArray = resultDict.optJSONArray("countryCodeList");
                if (countryArray != null)
                {
                    for (int i =0;i < countryArray.length();i++)
                    {
                        JSONObject countryObj = countryArray.getJSONObject(i);
                        countryCodeList.add(new PhoneCountryCode(countryObj));
                    }
                }

                userCountry = resultDict.optString("userCountry", "");
                errorCode = resultDict.optString("content", "");
                recommendSMSProvider = resultDict.optString("smsProvider", "");
                // Recovers blogPkey from the request's own parameters, not from the response. This
                // lets remove and error callbacks say which blog was involved.
                if (((ETUrlConnection)connection).keyPairValues.contains("blogPkey"))
                {
                    blogPkey = ((ETUrlConnection) connection).keyPairValues.get("blogPkey").value.toString();
                }

                // The reply-right check enters the switch even when result is false, so a denial
                // is reported as NoRight through its own callback. Every other type needs result
                // "1" to get here.
                if (connectionType == BlogRequestType_CheckBlogReplyRight ||
                        result)
                {
                    switch (connectionType)
                    {
                        case BlogRequestType_GetList:
                        {
                            // getJSONArray throws if blogDatas is missing, which turns a
                            // successful result into an error callback.
                            JSONArray array             = resultDict.getJSONArray("blogDatas");
                            String firstShowTime        = resultDict.optString("firstShowTime", "");
                            boolean hasReachLastBlog    = resultDict.optBoolean("lastPage", false);
                            String keyList              = resultDict.optString("keyList", "");

                            // array
                            ArrayList<Blog> blogArray = new ArrayList<>();
                            for (int i = 0;i < array.length();i++)
                            {
                                JSONObject obj = array.getJSONObject(i);
                                Blog blog = new Blog(obj);

                                // Entries lacking a name or age are silently dropped, so the list
                                // handed on can be shorter than the server array.
                                if(blog.mName != null && blog.mAge != null)
                                    blogArray.add(blog);
                            }

                            if (mDelegate != null)
                                mDelegate.didBlogRequest_GetListFinished(this, blogArray, firstShowTime, hasReachLastBlog, keyList);
                            break;
                        }
                        case BlogRequestType_GetLatest:
                        {
                            // blogData may arrive as an array or as an object. For an array the
                            // first element is used, so [{A},{B}] yields {A}; otherwise the object
                            // itself is read.
                            Object blogDataObj = resultDict.optJSONArray("blogData");
                            if (blogDataObj == null)
                                blogDataObj = resultDict.optJSONObject("blogData");
                            else
                                blogDataObj = ((JSONArray)blogDataObj).optJSONObject(0);
                            Blog blog = new Blog((JSONObject)blogDataObj);

                            if (mDelegate != null)
                                mDelegate.didBlogRequest_GetLatestBlogFinished(blog);

                            break;
                        }
                        case BlogRequestType_Add:
                        {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_AddBlogFinished(dataID);
                            break;
                        }
                        case BlogRequestType_Remove:
                        {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_RemoveBlogFinished(dataID, blogPkey);
                            break;
                        }
                        case BlogRequestType_CheckRight:
                        {
                            // Always reports true here, since a failed right check never reaches
                            // the switch.
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_CheckRight(true, dataID);
                            break;
                        }
                        case BlogRequestType_AddPhoto:
                        {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_AddPhotoFinished(dataID);
                            break;
                        }
                        case BlogRequestType_LikeBlog:
                        {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_LikeBlogFinished(dataID);
                            break;
                        }
                        case BlogRequestType_AddBlogReply:
                        {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_AddBlogReply(dataID);
                            break;
                        }
                        case BlogRequestType_GetBlogReplyList:
                        {
                            JSONArray array             = resultDict.getJSONArray("replyDatas");
                            String firstShowTime        = resultDict.optString("firstShowTime", "");
                            boolean hasReachLastBlog    = resultDict.optBoolean("lastPage", false);
                            boolean canReply            = resultDict.optBoolean("canReply", false);
                            // optInt without a fallback yields 0 when total is missing or not
                            // numeric.
                            int total                   = resultDict.optInt("total");

                            // array
                            ArrayList<BlogReply> blogReplyDataArray = new ArrayList<>();
                            for (int i = 0;i < array.length();i++)
                            {
                                JSONObject obj = array.getJSONObject(i);
                                BlogReply blogReply = new BlogReply(obj);
                                blogReplyDataArray.add(blogReply);
                            }

                            if (mDelegate != null)
                                mDelegate.didBlogRequest_GetBlogReplyList(this, dataID, total, blogReplyDataArray, firstShowTime, hasReachLastBlog, canReply);
                            break;
                        }
                        case BlogRequestType_GetBlogReplyInnerList:
                        {
                            String firstShowTime        = resultDict.optString("firstShowTime", "");
                            boolean hasReachLastBlog    = resultDict.optBoolean("lastPage", false);
                            boolean canReply            = resultDict.optBoolean("canReply", false);
                            int total                   = resultDict.optInt("total");

                            // array
                            ArrayList<BlogReply> outerReplyDatas = new ArrayList<>();
                            ArrayList<BlogReply> innerReplyDatas = new ArrayList<>();
                            // Both arrays are required. If either is missing, getJSONArray throws
                            // and the caller gets the error callback, even when the other array
                            // parsed fine.
                            JSONArray outerReplyDataArray = resultDict.getJSONArray("outerReplyDatas");
                            for (int i = 0;i < outerReplyDataArray.length();i++)
                            {
                                JSONObject obj = outerReplyDataArray.getJSONObject(i);
                                BlogReply blogReply = new BlogReply(obj);
                                outerReplyDatas.add(blogReply);
                            }

                            JSONArray innerReplyDataArray = resultDict.getJSONArray("innerReplyDatas");
                            for (int i = 0;i < innerReplyDataArray.length();i++)
                            {
                                JSONObject obj = innerReplyDataArray.getJSONObject(i);
                                BlogReply blogReply = new BlogReply(obj);
                                innerReplyDatas.add(blogReply);
                            }

                            if (mDelegate != null)
                                mDelegate.didBlogRequest_getBlogReplyInnerList(this, dataID, total, outerReplyDatas, innerReplyDatas, firstShowTime, hasReachLastBlog, canReply);
                            break;
                        }
                        case BlogRequestType_GetSingleBlog:
                        {
                            // Unlike GetLatest, this branch requires blogData to be an object; an
                            // array or missing value throws and goes to the error path.
                            JSONObject blogDataObj = resultDict.getJSONObject("blogData");
                            Blog resultBlog = new Blog(blogDataObj);

                            if (mDelegate != null)
                                mDelegate.didBlogRequest_getSingleBlog(dataID, resultBlog);
                            break;
                        }
                        case BlogRequestType_CheckBlogReplyRight:
                        {
                            int defaultPlanNum = resultDict.optInt("defaultPlanNum", 0);

                            // dataID carries the server message and errorCode carries the
                            // "content" field. The country list and dialog data, parsed above for
                            // every response, are passed along here.
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_checkBlogReplyRight(this, result ? BlogReplyStatus_HasRight : BlogReplyStatus_NoRight, redirectActionType, dataID, defaultPlanNum, countryCodeList, userCountry, errorCode, dialogData);
                            break;
                        }
                        case BlogRequestType_AddBlogInnerReply:
                        {
                            if (mDelegate != null)
                                mDelegate.didBlogRequest_AddBlogInnerReply(dataID);
                            break;
                        }
                    }

                    // Returning skips the error callback below. A connectionType with no matching
                    // case also returns here silently once result is "1".
                    return;
                }
            }
        }
        catch (JSONException e)
        {
            // The exception is swallowed after logging. Execution falls through to the error
            // callback with whatever fields were read before the failure.
            e.printStackTrace();
        }

        // Reached when resultDict is absent, when result is not "1" for any type but the
        // reply-right check, or when JSON parsing threw. The error type is always DataReturnZero
        // here.
        if (mDelegate != null)
            mDelegate.didBlogRequest_Error(this, connectionType, dataID, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode, countryCodeList, userCountry, errorCode, recommendSMSProvider, blogPkey, dialogData);
    }

    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType)
    {
        ETUrlConnection urlConnection = ((ETUrlConnection)connection);
        int connectionType = urlConnection.connectionType;
        // The localized failure text stands in as dataID, so the delegate can show it directly.
        String dataID = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null)
        {
            // A failed reply-right check is reported as NoRight with redirect type -1, an empty
            // country list and null content and dialog. It does not go through the error callback.
            if (urlConnection.connectionType == BlogRequestType_CheckBlogReplyRight)
            {
                mDelegate.didBlogRequest_checkBlogReplyRight(this, BlogReplyStatus_NoRight, -1, dataID, 0, new ArrayList<PhoneCountryCode>(), "", null, null);
            }
            else
            {
                // Falls back to "" when the request had no blogPkey, unlike the "-1" default used
                // in didConnectionFinished.
                String blogPkey = urlConnection.keyPairValues.contains("blogPkey") ? urlConnection.keyPairValues.get("blogPkey").value.toString() : "";
                // The country list, user country, error code, SMS provider and dialog are null
                // here, whereas the parsed-failure path passes an empty list and empty strings.
                // Delegates must handle both forms.
                mDelegate.didBlogRequest_Error(this, connectionType, dataID, 0, 0, errorType, connection.connectionResponseCode, null, null, null, null, blogPkey, null);
            }
        }
    }
}
