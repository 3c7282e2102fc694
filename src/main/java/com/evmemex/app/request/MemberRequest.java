/*
 * Sends member-related API requests and turns their JSON replies into callbacks. Each public
 * request method builds an ETKeyValuePairList and posts it with a request-type constant, either
 * with postRequestWithAuth or with the no-retry variant. As the ETConnectionListener,
 * didConnectionFinished reads that constant back from the ETUrlConnection to pick a parse branch.
 * It then calls whichever of the four public delegate fields is set, checking mDelegate first. A
 * result of "0", a missing resultDict or a JSONException ends in one error callback instead.
 */
package com.evmemex.app.request;

import android.content.Context;
import android.util.Log;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.AccountHelper;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRequest extends ConnectionBase implements ETConnection.ETConnectionListener
{
    /**
     * Request-type tags stored on the connection and switched on when the reply arrives;
     * GetBrowseRecordList and GetFavouriteList are never posted here, and browse-record listings
     * are sent as GetMemberList.
     */
    public   static final int    MemberRequestType_GetMemberList             = 1;
    public   static final int    MemberRequestType_GetMemberDetail           = 2;
    public   static final int    MemberRequestType_GetBrowseRecordList       = 3;
    public   static final int    MemberRequestType_GetFavouriteList          = 4;
    public   static final int    MemberRequestType_GetMemberEdit             = 5;
    public   static final int    MemberRequestType_UpdateMemberDetail        = 6;
    public   static final int    MemberRequestType_BrowseRecordUnreadCount   = 7;
    public   static final int    MemberRequestType_BrowseRecordUpdateReadFlag= 8;
    public   static final int    MemberRequestType_ShowDailyPromote          = 9;
    public   static final int    MemberRequestType_UpdateListingType         = 10;
    public   static final int    MemberRequestType_GetNoBrowseRecordListing  = 11;
    
    /**
     * Result-code strings defined beside the request types; the parser in this class itself only
     * compares the result field against "0" and "1".
     */
    public   static final String BrowseRecordResultCode_Success              = "1";          //成功
    public   static final String BrowseRecordResultCode_UploadPhoto          = "2";          //要求上传照片
    public   static final String BrowseRecordResultCode_UpdateProfile        = "3";          //要求更新资料
    public   static final String BrowseRecordResultCode_BecomeVIP            = "4";          //要求升级为VIP
    public   static final String BrowseRecordResultCode_PromoCode            = "5";          //要求新增推广码
    public   static final String BrowseRecordResultCode_PromoCM              = "6";          //显示推广广告                  
    public   static final String BrowseRecordResultCode_PromoCode_BecomeVIP  = "7";          //显示推广码和vip升级弹窗            
    
    /**
     * Full callback set used by list, detail, browse-record, promote and listing-type screens;
     * whenever it is set, it wins over every narrower delegate below.
     */
    public interface Delegate
    {
        void didMemberRequest_GetMemberListFinished(MemberRequest request, ArrayList<Member> memberList, String firstShowTime, String total, boolean lastPage, String errorMessgae, String resultCode, String viewMode, boolean emptyMemberList, boolean showSearchButton);
        void didMemberRequest_GetMemberDetailFinished(Member member, int type);
        void didMemberRequest_BrowseRecordUnreadCountFinished(int totalCount);
        void didMemberRequest_BrowseRecordUpdateUnreadFinished(String message);
        void didMemberRequest_UpdateListingTypeFinished(MemberRequest request);
        void didMemberRequest_ShowDailyPromoteFinished(ArrayList<DialogData> dialogDatas);
        void didMemberRequest_Error(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
    
    /**
     * Narrower callback set for a caller that only needs member detail or edit data; it is used
     * only when mDelegate is null.
     */
    public interface MemberEditDelegate
    {
        void didMemberRequest_GetMemberDetailFinished(Member member, int type);
        void didMemberRequest_Error(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
    
    /**
     * Both methods have empty default bodies, so an implementer may override only the success or
     * only the error callback.
     */
    public interface UpdateMemberDetailDelegate
    {
        default void didMemberRequest_UpdateMemberDetailFinished(String message){};
        default void didMemberRequest_UpdateMemberDetail_Error(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode){};
    }
    
    /**
     * Narrower callback set for the unread browse-record count; it is reached only when mDelegate
     * is null.
     */
    public interface BrowseRecordUnreadCountDelegate
    {
        void didMemberRequest_BrowseRecordUnreadCountFinished(int totalCount);
        void didMemberRequest_Error(MemberRequest request, int type, String message, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
    
    /**
     * Used to read the generic connection-failure string, the shared search criteria and the
     * AccountHelper cache.
     */
    private Context                            mContext;
    /**
     * Checked first in every dispatch, so setting it hides the other three delegates for the
     * shared callbacks and for errors.
     */
    public  Delegate                           mDelegate;
    public  MemberEditDelegate                 mEditDelegate;
    public  UpdateMemberDetailDelegate         mUpdateDelegate;
    public  BrowseRecordUnreadCountDelegate    mUnreadDelegate;
    
    public MemberRequest(Context context)
    {
        mContext = context;
    }
    
    /**
     * 取得会员资料
     * @param randomKey
     */
    public void getMemberDetail(String randomKey)
    {
        // Defaults viewMode to true, so the reply is parsed as a read-only member detail.
        getMemberDetail(randomKey, true);
    }
    
    /**
     * viewMode also chooses the tag: true gives GetMemberDetail, false gives GetMemberEdit, and
     * the parser then builds Member with the extra true argument for the edit case.
     */
    public void getMemberDetail(String randomKey, boolean viewMode)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("randomKey", randomKey);
        dataList.add("viewmode", viewMode);
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Member/Get", dataList, viewMode ? MemberRequestType_GetMemberDetail : MemberRequestType_GetMemberEdit);
    }    
    
    /**
     * 取得会员列表,带搜索条件
     * @param type
     */
    public void getMemberListWithSearch(String type)
    {
        // Same endpoint as getMemberList, with the stored search criteria appended to the body.
        getMemberList(type, true);
    }
    
    public void getMemberList(String type)
    {
        getMemberList(type, false);
    }
    
    /**
     * With isSearch false, only Type is sent. With true, the criteria from AppGlobal are added
     * after it and the full body is logged as JSON. A failed list request is not retried.
     */
    public void getMemberList(String type, boolean isSearch)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("Type", type);
        
        if (isSearch)
        {
            dataList.addAll(AppGlobal.getSharedSearchCriteria(mContext));
            Log.d("Search Criteria", dataList.toJSONString());
        }
        
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/Member/Listing", dataList, MemberRequestType_GetMemberList);
    }
    
    /**
     * 更新会员资料
     * @param fieldName
     * @param value
     */
    public void updateMemberDetail(String fieldName, String value)
    {
        // Wraps a single field as a one-row table so both overloads share the same body-building
        // path.
        updateMemberDetail(new String[][] {
            {fieldName, value}
        });
    }
    
    /**
     * Each row is read as {name, value}, so every row needs at least two elements. Rows are sent
     * in array order.
     */
    public void updateMemberDetail(String[][] fields)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        for (int index = 0; index < fields.length; index++)
        {
            // A null, empty or whitespace-only value is sent as the literal "[EMPTY]". For
            // example, {"nickname", "  "} posts nickname=[EMPTY], while {"nickname", " Ann "}
            // posts " Ann " untrimmed.
            dataList.add(fields[index][0], (fields[index][1] != null && !fields[index][1].trim().isEmpty()) ? fields[index][1] : "[EMPTY]");
        }
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Manage/Edit", dataList, MemberRequestType_UpdateMemberDetail);
    }
    
    /**
     * 取得浏览记录
     */
    public void getBrowseRecordList()
    {
        // Sends both paging values as empty strings.
        getBrowseRecordList("", "");
    }
    
    /**
     * The list callback returns firstShowTime and lastPage, which a caller can use when requesting
     * further pages.
     */
    public void getBrowseRecordList(String firstShowTime, String page)
    {
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("firstShowTime", firstShowTime);
        dataList.add("page", page);
        
        // the response is parsed like a member list
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/BrowseRecord/Listing", dataList, MemberRequestType_GetMemberList);
    }
    
    /**
     * 取得未查看人数
     */
    public void getBrowseRecordUnreadCount()
    {
        // The body is empty; the count comes back in totalUnreadCount.
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BrowseRecord/GetUnreadCount", dataList, MemberRequestType_BrowseRecordUnreadCount);
    }
    
    /**
     * 更新浏览记录已读
     * @param pkey
     */
    public void updateBrowseRecordReadFlag(String pkey)
    {
        // Reports success through mDelegate only, passing on the server message.
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("pkey", pkey);
        
        postRequestWithAuth(AppGlobal.Server_Api + "/api/BrowseRecord/UpdateReadFlag", dataList, MemberRequestType_BrowseRecordUpdateReadFlag);
    }
    
    /**
     * 取得会员列表(无浏览记录)
     */
    public void getNoBrowseRecordListing()
    {
        // Shares the member-list parse branch, but it is posted with retry, unlike the other list
        // requests.
        ETKeyValuePairList dataList = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Member/NoBrowseRecordListing", dataList, MemberRequestType_GetNoBrowseRecordListing);
    }
    
    /**
     * 取得每日推荐(弹窗)
     */
    public void showDailyPromote()
    {
        // Data cached by AccountHelper after login may already hold this reply, which saves a
        // server call.
        JSONObject jsonObject = AccountHelper.SharedHelper(mContext).getAfterLoginDataWithResultDict(AccountHelper.Type_showDailyPromote);
        
        // The cache entry is cleared before it is used, so a cached reply is consumed at most
        // once; a later call goes to the server.
        AccountHelper.SharedHelper(mContext).clearAfterLoginDataWithType(AccountHelper.Type_showDailyPromote);
        
        // The exact-class test accepts only a plain JSONObject, so null or any subclass falls back
        // to the network request.
        if (jsonObject != null && jsonObject.getClass().equals(JSONObject.class))
        {
            // A placeholder connection carries the ShowDailyPromote tag so the cached JSON goes
            // through the same parser and delegate path as a live reply.
            ETUrlConnection urlConnection = new ETUrlConnection(null);
            
            urlConnection.connectionType = MemberRequestType_ShowDailyPromote;
            
            didConnectionFinished(urlConnection, jsonObject);
        }
        else
        {
            ETKeyValuePairList dataList = new ETKeyValuePairList();
            
            postRequestWithAuth(AppGlobal.Server_Api + "/api/Member/ShowDailyPromote", dataList, MemberRequestType_ShowDailyPromote);
        }
        
    }
    
    /**
     * 更新列表显示方式
     */
    public void updateListingType(String viewType)
    {
        // Sent without retry; success is reported through mDelegate only.
        ETKeyValuePairList dataList = new ETKeyValuePairList();
        
        dataList.add("viewType", viewType);

        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/General/UpdateListingViewType", dataList, MemberRequestType_UpdateListingType);
    }
    
    //ETConnectionListener
    @Override
    public void didConnectionFinished(ETConnection connection, org.json.JSONObject jsonObject)
    {
        // Assumes the connection is an ETUrlConnection, since the request type is stored only
        // there.
        int connectionType = ((ETUrlConnection) connection).connectionType;
        // The generic failure text is the message used when no resultDict is present or parsing
        // fails before the server message is read.
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        
        try
        {
            if (jsonObject.has("resultDict"))
            {
                JSONObject resultDict = jsonObject.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                
                // Once resultDict exists, its message replaces the generic text even when the
                // message is absent, in which case the error callback gets "".
                errorMessage = resultDict.optString("message", "");
                
                // "0" means failure for every type. A missing result becomes "", which passes this
                // test, but every branch except the list one then needs "1".
                if (!result.equals("0"))
                {
                    // Each case returns after a successful dispatch; a break falls through to the
                    // shared error callback below the try block.
                    switch (connectionType)
                    {
                        case MemberRequestType_GetMemberList:
                        case MemberRequestType_GetNoBrowseRecordListing:
                        {
                            // Unlike the other branches, any result other than "0" counts as
                            // success here. For example, result "2" still delivers the list and
                            // passes "2" on as resultCode, whereas the same value in the detail
                            // branch would end in the error callback.
                            if (!result.equals("0"))
                            {
                                // getJSONArray throws when memberDatas is missing or not an array,
                                // and the catch then turns the reply into an error callback.
                                JSONArray jsonMemberArray = resultDict.getJSONArray("memberDatas");
                                String total = resultDict.optString("total", "0");
                                String firstShowTime = resultDict.optString("firstShowTime", "");
                                boolean lastPage = resultDict.optBoolean("lastPage", false);
                                String viewMode = resultDict.optString("listingViewType", "");
                                boolean showSearchButton = resultDict.optBoolean("showSearchButton", false);
                                ArrayList<Member> memberList = new ArrayList<Member>();
                                for (int index = 0; index < jsonMemberArray.length(); index++)
                                {
                                    JSONObject jsonMember = jsonMemberArray.getJSONObject(index);
                                    Member member = new Member(jsonMember);
                                    
                                    // Entries whose parsed name is null are dropped, so the list
                                    // can be shorter than memberDatas while total is passed
                                    // through unchanged.
                                    if (member.mName != null)
                                    {
                                        memberList.add(member);
                                    }
                                }
                                
                                // The list is delivered only to mDelegate; with no mDelegate the
                                // method returns silently and no error callback is made.
                                if (mDelegate != null)
                                {
                                    mDelegate.didMemberRequest_GetMemberListFinished(this, memberList, firstShowTime, total, lastPage, errorMessage, result, viewMode, resultDict.optBoolean("isEmptyMemberList", false), showSearchButton);
                                }
                                
                                return;
                            }
                        
                            break;
                        }
                        
                        case MemberRequestType_GetMemberDetail:
                        case MemberRequestType_GetMemberEdit:
                        {
                            if (result.equals("1"))
                            {
                                Member member = null;
                                // memberData may arrive either as an array, whose first element is
                                // used, or as a single object.
                                JSONArray jsonArray = resultDict.optJSONArray("memberData");
                                JSONObject jsonObject_tmp = jsonArray == null ? resultDict.optJSONObject("memberData") : jsonArray.optJSONObject(0);
                                
                                if (connectionType == MemberRequestType_GetMemberDetail)
                                {
                                    member = new Member(jsonObject_tmp);
                                }                                    
                                else
                                {
                                    member = new Member(jsonObject_tmp, true);
                                }                                    
                                
                                // mDelegate takes precedence, and mEditDelegate is called only
                                // when mDelegate is null.
                                if (mDelegate != null)
                                {
                                    mDelegate.didMemberRequest_GetMemberDetailFinished(member, connectionType);
                                }                                    
                                else if (mEditDelegate != null)
                                {
                                    mEditDelegate.didMemberRequest_GetMemberDetailFinished(member, connectionType);
                                }                                    
                                
                                return;
                            }
                        
                            break;
                        }
                        
                        case MemberRequestType_UpdateMemberDetail:
                        {
                            if (result.equals("1"))
                            {
                                // The server message is passed as the success text; with no
                                // mUpdateDelegate the success is dropped silently.
                                if (mUpdateDelegate != null)
                                {
                                    mUpdateDelegate.didMemberRequest_UpdateMemberDetailFinished(errorMessage);
                                }                                    
                                    
                                return;
                            }
                        
                            break;
                        }
                        
                        case MemberRequestType_BrowseRecordUnreadCount:
                        {
                            if (result.equals("1"))
                            {
                                if (mDelegate != null)
                                {
                                    // A missing totalUnreadCount is reported as 0.
                                    mDelegate.didMemberRequest_BrowseRecordUnreadCountFinished(resultDict.optInt("totalUnreadCount", 0));
                                }
                                else if (mUnreadDelegate != null)
                                {
                                    mUnreadDelegate.didMemberRequest_BrowseRecordUnreadCountFinished(resultDict.optInt("totalUnreadCount", 0));
                                }
                                
                                return;
                            }
                        
                            break;
                        }
                        
                        case MemberRequestType_BrowseRecordUpdateReadFlag:
                        {
                            if (result.equals("1"))
                            {
                                if (mDelegate != null)
                                {
                                    mDelegate.didMemberRequest_BrowseRecordUpdateUnreadFinished(errorMessage);
                                }                                    
                                    
                                return;
                            }
                        
                            break;
                        }
                        
                        case MemberRequestType_ShowDailyPromote:
                        {
                            if (result.equals("1"))
                            {
                                ArrayList<DialogData> dialogDataList = new ArrayList<DialogData>();
                                // popUpList is optional; if it is absent, the delegate receives an
                                // empty list rather than an error.
                                JSONArray jsonDialogs = resultDict.optJSONArray("popUpList");
                                
                                if (jsonDialogs != null)
                                {
                                    for (int jsonDialogsIndex = 0; jsonDialogsIndex < jsonDialogs.length(); jsonDialogsIndex++)
                                    {
                                        DialogData dialogData = DialogData.toDialogData(jsonDialogs.getJSONObject(jsonDialogsIndex));
                                        
                                        // Entries that DialogData.toDialogData returns as null are
                                        // skipped.
                                        if (dialogData != null)
                                        {
                                            dialogDataList.add(dialogData);
                                        }
                                    }
                                }
                                
                                if (mDelegate != null)
                                {
                                    mDelegate.didMemberRequest_ShowDailyPromoteFinished(dialogDataList);
                                }                                
                                    
                                return;
                            }
                        
                            break;
                        }
                        
                        case MemberRequestType_UpdateListingType:
                        {
                            if (result.equals("1"))
                            {
                                if (mDelegate != null)
                                {
                                    mDelegate.didMemberRequest_UpdateListingTypeFinished(this);
                                }                                
                                    
                                return;
                            }
                        
                            break;
                        }
                    }
                }
            }
        } 
        catch (JSONException e)
        {
            // The parse error is only logged; control continues to the error dispatch below with
            // whatever errorMessage held when parsing stopped.
            e.printStackTrace();
        }
        
        // Only the first non-null delegate is notified, in the order mDelegate, mUpdateDelegate,
        // mEditDelegate, mUnreadDelegate. The error type is always DataReturnZero here, even when
        // parsing threw.
        if (mDelegate != null)
        {
            mDelegate.didMemberRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mUpdateDelegate != null)
        {
            mUpdateDelegate.didMemberRequest_UpdateMemberDetail_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mEditDelegate != null)
        {
            mEditDelegate.didMemberRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
        else if (mUnreadDelegate != null)
        {
            mUnreadDelegate.didMemberRequest_Error(this, connectionType, errorMessage, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
        }
    }
    
    /**
     * The transport failure is reported with the generic message and the given error type, using
     * the same delegate precedence as didConnectionFinished.
     */
    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType)
    {
        int connectionType = ((ETUrlConnection) connection).connectionType;
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);
        
        if (mDelegate != null)
        {
            mDelegate.didMemberRequest_Error(this, connectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
        else if (mUpdateDelegate != null)
        {
            mUpdateDelegate.didMemberRequest_UpdateMemberDetail_Error(this, connectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
        else if (mEditDelegate != null)
        {
            mEditDelegate.didMemberRequest_Error(this, connectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
        else if (mUnreadDelegate != null)
        {
            mUnreadDelegate.didMemberRequest_Error(this, connectionType, errorMessage, errorType, connection.connectionResponseCode);
        }
    }
    
}
