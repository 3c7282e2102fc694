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

/**
 * Sends notice and blog read-flag requests. Unlike MemberRequest, any result other than "1" is
 * treated as an error here.
 */
public class NoticeRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    public   static final int      NoticeRequestType_GetList                    = 1;
    public   static final int      NoticeRequestType_UnreadCount                = 2;
    public   static final int      NoticeRequestType_UpdateBlogLikeReadFlag     = 3;
    public   static final int      NoticeRequestType_UpdateBlogReplyReadFlag    = 4;
    public   static final int      NoticeRequestType_UpdateBlogInnerReplyReadFlag= 5;
    
    public interface Delegate
    {
        void didNoticeRequest_GetListFinished(NoticeRequest request, ArrayList<Notice> noticeList, String firstShowTime, boolean lastPage);
        void didNoticeRequest_UpdateBlogLikeUnreadFinished(String message);
        void didNoticeRequest_UpdateBlogReplyUnreadFinished(String message);
        void didNoticeRequest_UpdateBlogInnerReplyUnreadFinished(String message);
     
        void didNoticeRequest_Error(NoticeRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
    
    public interface UnreadCountDelegate
    {
        void didNoticeRequest_UnreadCountFinished(int totalCount);
        void didNoticeRequest_Error(NoticeRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
    
    private Context           mContext;
    public  Delegate          mDelegate;
    public  UnreadCountDelegate        mUnreadDelegate;
    
    public NoticeRequest(Context context)
    {
        mContext = context;
    }

    /**
     * 取得留言
     */
    public void getList()
    {
        // Empty firstShowTime and page load the first page of notices.
        getList("", "");
    }
    
    public void getList(String firstShowTime, String page)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("firstShowTime", firstShowTime);
        dataList.add("page", page);
        
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/Blog/NoticeListing", dataList, NoticeRequestType_GetList);
    }
    
    /**
     * 取得未读留言数
     */
    public void getUnreadCount()
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Blog/GetUnreadCount", dataList, NoticeRequestType_UnreadCount);
    }
    
    /**
     * 列阅读记录（点赞）
     */
    public void updateBlogLikeReadFlag(String blogPkey)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("pkey", blogPkey);
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogLike/UpdateReadFlag", dataList, NoticeRequestType_UpdateBlogLikeReadFlag);
    }
    
    /**
     * 列阅读记录（留言）
     */
    public void updateBlogReplyReadFlag(String blogPkey)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("pkey", blogPkey);
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogReply/UpdateReadFlag", dataList, NoticeRequestType_UpdateBlogReplyReadFlag);
    }
    
    /**
     * 列阅读记录（内留言）
     */
    public void updateBlogInnerReplyReadFlag(String blogReplyPkey)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("pkey", blogReplyPkey);
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BlogReply/UpdateInnerReplyReadFlag", dataList, NoticeRequestType_UpdateBlogInnerReplyReadFlag);
    }
    
    //ETConnectionListener
    @Override
    public void didConnectionFinished(ETConnection connection, org.json.JSONObject jsonObject)
    {
        int connectionType = ((ETUrlConnection) connection).connectionType;
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        
        try
        {
            if (jsonObject.has("resultDict"))
            {
                JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                
                errorMessage = resultDict.optString("message", "");
                
                // Only "1" succeeds. After the switch, the method returns even for an unknown
                // type, so no error is reported in that case.
                if (result.equals("1"))
                {
                    switch (connectionType)
                    {
                        case NoticeRequestType_GetList:
                        {
                            // A missing "blogNoticeDatas" throws and is reported as an error.
                            // Notices missing a name or description are left out of the list.
                            JSONArray jsonNoticeArray = resultDict.getJSONArray("blogNoticeDatas");
                            String firstShowTime = resultDict.optString("firstShowTime", "");
                            boolean lastPage = resultDict.optBoolean("lastPage", false);
                            ArrayList<Notice> noticeList = new ArrayList<Notice>();
                            
                            for (int index = 0; index < jsonNoticeArray.length(); index++)
                            {
                                JSONObject jsonNotice = jsonNoticeArray.getJSONObject(index);
                                Notice notice = new Notice(jsonNotice);
                                
                                if (notice.mName != null && notice.mDescription != null)
                                {
                                    noticeList.add(notice);
                                }
                            }
                            
                            if (mDelegate != null)
                            {
                                mDelegate.didNoticeRequest_GetListFinished(this, noticeList, firstShowTime, lastPage);
                            }
                            
                            break;
                        }
                        
                        case NoticeRequestType_UnreadCount:
                        {
                            // mUnreadDelegate is called without a null check, unlike the other
                            // branches.
                            mUnreadDelegate.didNoticeRequest_UnreadCountFinished(resultDict.optInt("totalUnreadNoticeCount", 0));
                            
                            break;
                        }
                        
                        case NoticeRequestType_UpdateBlogLikeReadFlag:
                        {
                            if (mDelegate != null)
                            {
                                mDelegate.didNoticeRequest_UpdateBlogLikeUnreadFinished(errorMessage);
                            }                                    
                                
                            break;
                        }
                        
                        case NoticeRequestType_UpdateBlogReplyReadFlag:
                        {
                            if (mDelegate != null)
                            {
                                mDelegate.didNoticeRequest_UpdateBlogReplyUnreadFinished(errorMessage);
                            }                                    
                                
                            break;
                        }
                        
                        case NoticeRequestType_UpdateBlogInnerReplyReadFlag:
                        {
                            if (mDelegate != null)
                            {
                                mDelegate.didNoticeRequest_UpdateBlogInnerReplyUnreadFinished(errorMessage);
                            }                                    
                                
                            break;
                        }
                    }
                    
                    return;
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        // Runs for a missing resultDict, a result other than "1", or a JSON parse error. mDelegate
        // takes precedence over mUnreadDelegate.
        if (mDelegate != null)
        {
            mDelegate.didNoticeRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mUnreadDelegate != null)
        {
            mUnreadDelegate.didNoticeRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }
    
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType)
    {
        // The cast assumes every connection delivered here is an ETUrlConnection. The message is
        // always the generic connection-failure string.
        int connectionType = ((ETUrlConnection) connection).connectionType;
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        
        if (mDelegate != null)
        {
            mDelegate.didNoticeRequest_Error(this, connectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
        else if (mUnreadDelegate != null)
        {
            mUnreadDelegate.didNoticeRequest_Error(this, connectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
    }
}
