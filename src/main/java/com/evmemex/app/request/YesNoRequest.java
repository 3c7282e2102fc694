/*
 * Builds the yes/no API posts and turns their JSON replies into delegate callbacks. Each public
 * request method fills an ETKeyValuePairList and posts it with one of the YesNoRequestType ids.
 * didConnectionFinished reads that id back from the ETUrlConnection's connectionType to decide how
 * to parse resultDict. A result of "1" is dispatched by type and returns early. Every other
 * outcome (a non-"1" result, no resultDict, a JSONException, or didConnectionFailed) goes through
 * reportError. A reply that arrives while both delegates are null is dropped, so callers set them
 * before posting.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The yes/no (like / pass) calls: candidate listing, single and batched clicks, the right checks
 * (daily clicks, matching, search), unread counts and the matched-member read flags.
 *
 * Replies go to mDelegate; when it is null, the unread-count, read-flag and error replies go to
 * mUnreadDelegate instead.
 */
public class YesNoRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * These ids travel on the connection as connectionType; the callers test 2, 5, 6, 10 and 11 in
     * didYesNoRequest_Error.
     */
    public static final int YesNoRequestType_GetList = 1;
    public static final int YesNoRequestType_ClickYesNo = 2;
    public static final int YesNoRequestType_GetUnreadCount = 3;
    public static final int YesNoRequestType_GetUnreadMatchedUserList = 4;
    public static final int YesNoRequestType_CheckYesNoRight = 5;
    public static final int YesNoRequestType_ClickYesNoList = 6;
    public static final int YesNoRequestType_SaveListingType = 7;
    public static final int YesNoRequestType_UpdateReadFlag = 8;
    /**
     * The ids skip 9. Each id is matched by a case in didConnectionFinished, so a new type needs
     * its own case there, or its success reply falls through the switch and is ignored.
     */
    public static final int YesNoRequestType_CheckYesNoSearchRight = 10;
    public static final int YesNoRequestType_CheckMatchRight = 11;

    /**
     * Used only to read the connection-failure string and the saved search criteria.
     */
    private Context mContext;

    /**
     * Public and set by the caller after construction. Every success branch except UpdateReadFlag
     * and SaveListingType checks it for null before calling.
     */
    public Delegate mDelegate;
    /**
     * UpdateReadFlag success goes only here. Unread counts and errors reach it only while
     * mDelegate is null, so a screen that sets both gets those replies on mDelegate.
     */
    public UnreadCountDelegate mUnreadDelegate;

    public YesNoRequest(Context context) {
        mContext = context;
    }

    /**
     * Candidates filtered by the saved search criteria.
     */
    public void GetListWithSearch() {
        // Every saved criterion is copied in as sent by AppGlobal, so the server filters on
        // exactly what the search screen last stored.
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.addAll(AppGlobal.getSharedSearchCriteria(mContext));

        // This is the only request here posted through postRequestWithAuthAndNoRetry; all the
        // others use postRequestWithAuth.
        postRequestWithAuthAndNoRetry(AppGlobal.Server_Api + "/api/YesNo/Listing", data, YesNoRequestType_GetList);
    }

    /**
     * from is a Boolean flag, not a source name. The reply shares its parsing with ClickYesNoList
     * and differs only in the callback it reaches.
     */
    public void ClickYesNo(Boolean isYes, String memberPkey, Boolean from) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("memberPkey", memberPkey);
        data.add("isYes", isYes);
        data.add("from", from);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/Click", data, YesNoRequestType_ClickYesNo);
    }

    /**
     * types ("true,false,...") and memberPkeys ("a,b,...") are comma lists in the same order.
     */
    public void ClickYesNoList(String types, String memberPkeys) {
        // Nothing here checks that the two lists have the same number of entries; both strings are
        // sent unchanged.
        ETKeyValuePairList data = new ETKeyValuePairList();
        data.add("memberPkeys", memberPkeys);
        data.add("types", types);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/ClickList", data, YesNoRequestType_ClickYesNoList);
    }

    /**
     * Posts an empty field list; only the type id tells its reply apart from the other checks.
     */
    public void requestCheckYesNoRight() {
        ETKeyValuePairList data = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/CheckRight", data, YesNoRequestType_CheckYesNoRight);
    }

    public void requestCheckMatchRight() {
        ETKeyValuePairList data = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/CheckMatchRight", data, YesNoRequestType_CheckMatchRight);
    }

    /**
     * On success the callback always gets hasRight true. A refusal comes back as a non-"1" result
     * and reaches didYesNoRequest_Error with type 10.
     */
    public void requestCheckYesNoSearchRight() {
        ETKeyValuePairList data = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/CheckSearchRight", data, YesNoRequestType_CheckYesNoSearchRight);
    }

    /**
     * The reply carries four counters, and each defaults to 0 when its key is absent.
     */
    public void getUnreadCount() {
        ETKeyValuePairList data = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/GetUnreadCount", data, YesNoRequestType_GetUnreadCount);
    }

    public void getUnreadMatchedUserList() {
        ETKeyValuePairList data = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/GetUnreadMatchedUserList", data, YesNoRequestType_GetUnreadMatchedUserList);
    }

    /**
     * listType: 0 member listing, 1 yes/no listing on the yes/no tab.
     */
    public void requestSaveListingType(int listType) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        // The int is sent as given; nothing here limits it to the two values named above.
        data.add("listType", listType);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/SaveListingType", data, YesNoRequestType_SaveListingType);
    }

    /**
     * pkeys is a list like [{'pkey':'a'},{'pkey':'b'}] of matched members now seen.
     */
    public void updateBothLikeReadFlag(String pkeys) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        // The whole list goes as one field named pkey, not as one field per member.
        data.add("pkey", pkeys);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/YesNo/UpdateReadFlag", data, YesNoRequestType_UpdateReadFlag);
    }

    /**
     * Members of a reply array; entries without a name are dropped, as in the other listings.
     */
    private static ArrayList<Member> toMembers(JSONArray array) throws JSONException {
        // Always returns a list, never null, so callbacks can iterate without a check.
        ArrayList<Member> members = new ArrayList<>();
        // A null array is what optJSONArray gives for a missing key, and here it yields an empty
        // list.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an entry is not an object. That aborts the whole reply
                // into the error path rather than skipping the entry.
                Member member = new Member(array.getJSONObject(i));
                if (member.mName != null) {
                    members.add(member);
                }
            }
        }
        return members;
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        // The cast assumes every connection this class posts is an ETUrlConnection. Its
        // connectionType is the YesNoRequestType id given when the request was posted.
        int requestType = ((ETUrlConnection) connection).connectionType;
        // The default text is kept only when resultDict is absent or unreadable. Once resultDict
        // is read, message takes its "message" value, which may be empty.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        // Redirect and popup types stay 0 unless resultDict supplies them, including for replies
        // that fail before those keys are read.
        int redirectActionType = 0;
        int showPopUpType = 0;
        DialogData dialogData = null;

        try {
            // A response without resultDict skips all parsing and is reported as DataReturnZero
            // with the default message and no dialog.
            if (response.has("resultDict")) {
                JSONObject resultDict = response.getJSONObject("resultDict");
                // The result is compared as text. A missing key gives "", which counts as a
                // failure just like "0".
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                if (result.equals("1")) {
                    switch (requestType) {
                        case YesNoRequestType_GetList: {
                            // Unlike the optJSONArray calls elsewhere, getJSONArray throws when
                            // memberDatas is missing, so a "1" reply without it goes to the error
                            // path.
                            ArrayList<Member> members = toMembers(resultDict.getJSONArray("memberDatas"));
                            if (mDelegate != null)
                                mDelegate.didYesNoRequest_GetListFinished(this, members, message, resultDict.optBoolean("showSearchButton", false));
                            break;
                        }
                        case YesNoRequestType_ClickYesNo:
                        case YesNoRequestType_ClickYesNoList: {
                            // Every field has a default, so a sparse success reply still reaches
                            // the callback. For example, a missing closureReason arrives as 0, and
                            // missing flags arrive as false.
                            boolean shouldOpenChat = resultDict.optBoolean("shouldOpenChat", false);
                            int closureReason = resultDict.optInt("closureReason", 0);
                            int unreadMatchedCount = resultDict.optInt("unreadMatchedCount", 0);
                            ArrayList<Member> unreadMatchedUsers = toMembers(resultDict.optJSONArray("unreadMatchedUsers"));
                            boolean canSendMsg = resultDict.optBoolean("canSendMsg", false);
                            boolean hideMember = resultDict.optBoolean("hideMember", false);

                            if (mDelegate != null) {
                                // Both click types share the parsing above; only the callback
                                // differs.
                                if (requestType == YesNoRequestType_ClickYesNo)
                                    mDelegate.didYesNoRequest_ClickYesNoFinished(shouldOpenChat, closureReason, unreadMatchedCount, unreadMatchedUsers, canSendMsg, hideMember);
                                else
                                    mDelegate.didYesNoRequest_ClickYesNoListFinished(shouldOpenChat, closureReason, unreadMatchedCount, unreadMatchedUsers, canSendMsg, hideMember);
                            }
                            break;
                        }
                        case YesNoRequestType_GetUnreadCount: {
                            int matchedCount = resultDict.optInt("matchedUnreadCount", 0);
                            int chatCount = resultDict.optInt("chatUnreadCount", 0);
                            int bookmarkCount = resultDict.optInt("bookMarkUnreadCount", 0);
                            int browseRecordCount = resultDict.optInt("browseRecordUnreadCount", 0);

                            // The counts go to one listener only, with mDelegate taking priority
                            // over mUnreadDelegate.
                            if (mDelegate != null)
                                mDelegate.didYesNoRequest_UnreadCountFinished(matchedCount, chatCount, bookmarkCount, browseRecordCount);
                            else if (mUnreadDelegate != null)
                                mUnreadDelegate.didYesNoRequest_UnreadCountFinished(matchedCount, chatCount, bookmarkCount, browseRecordCount);
                            break;
                        }
                        case YesNoRequestType_GetUnreadMatchedUserList: {
                            ArrayList<Member> unreadMatchedUsers = toMembers(resultDict.optJSONArray("unreadMatchedUsers"));
                            if (mDelegate != null)
                                mDelegate.didYesNoRequest_GetUnreadMatchedUserListFinished(resultDict.optInt("unreadMatchedCount", 0), unreadMatchedUsers,
                                        resultDict.optBoolean("canSendMsg", false), resultDict.optBoolean("hideMember", false));
                            break;
                        }
                        case YesNoRequestType_CheckYesNoRight:
                            // On success dialogData is still built from the same resultDict. A
                            // missing maxDailyLimitClickForNonVIP defaults to -1, which the
                            // interface reads as unlimited.
                            if (mDelegate != null)
                                mDelegate.didYesNoRequest_CheckYesNoRight(resultDict.optInt("clickedCount", 0),
                                        resultDict.optInt("maxDailyLimitClickForNonVIP", -1),
                                        resultDict.optString("becomeVIPToUseUnlimitedYesNo", ""),
                                        showPopUpType, DialogData.toDialogData(resultDict));
                            break;
                        case YesNoRequestType_CheckMatchRight:
                            // Delegate gives this callback an empty default body, so implementors
                            // that skip it drop the title.
                            if (mDelegate != null)
                                mDelegate.didYesNoRequest_CheckMatchRight(resultDict.optString("title", ""));
                            break;
                        case YesNoRequestType_CheckYesNoSearchRight:
                            if (mDelegate != null)
                                mDelegate.didYesNoRequest_CheckYesNoSearchRight(true);
                            break;
                        case YesNoRequestType_UpdateReadFlag:
                            // This reply is routed only to mUnreadDelegate, even when mDelegate is
                            // set.
                            if (mUnreadDelegate != null)
                                mUnreadDelegate.didYesNoRequest_UpdateReadFlagFinished(message);
                            break;
                        case YesNoRequestType_SaveListingType:
                            // Nobody waits for this answer.
                            break;
                    }
                    // Returning here keeps reportError from also running after a successful
                    // dispatch.
                    return;
                }

                // A refused right carries the dialog to show.
                dialogData = DialogData.toDialogData(resultDict);
            }
        } catch (JSONException e) {
            // For example, if the click branch throws while reading unreadMatchedUsers, message
            // has already been taken from resultDict, and dialogData is still null.
            e.printStackTrace();
        }

        // Reached for a non-"1" result, a missing resultDict or a JSONException.
        reportError(requestType, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode, dialogData);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        // A network failure passes the caller's errorType unchanged, with no redirect, no popup
        // and no dialog.
        reportError(requestType, message, 0, 0, errorType, connection.connectionResponseCode, null);
    }

    private void reportError(int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode, DialogData dialogData) {
        // Only one listener hears an error. When both delegates are set, mUnreadDelegate never
        // receives errors.
        if (mDelegate != null)
            mDelegate.didYesNoRequest_Error(this, requestType, message, redirectActionType, showPopUpType, errorType, responseCode, dialogData);
        else if (mUnreadDelegate != null)
            mUnreadDelegate.didYesNoRequest_Error(this, requestType, message, redirectActionType, showPopUpType, errorType, responseCode, dialogData);
    }

    public interface Delegate {
        /**
         * message and showSearchButton are kept with the listing (the empty-list text and the
         * search button).
         */
        void didYesNoRequest_GetListFinished(YesNoRequest request, ArrayList<Member> members, String message, boolean showSearchButton);

        /**
         * closureReason 6 asks for the greeting-message popup, 7 for the chat recommendation.
         */
        void didYesNoRequest_ClickYesNoFinished(boolean shouldOpenChat, int closureReason, int unreadMatchedCount, ArrayList<Member> unreadMatchedUsers, boolean canSendMsg, boolean hideMember);

        /**
         * Same arguments and defaults as didYesNoRequest_ClickYesNoFinished, for the batched
         * ClickYesNoList request.
         */
        void didYesNoRequest_ClickYesNoListFinished(boolean shouldOpenChat, int closureReason, int unreadMatchedCount, ArrayList<Member> unreadMatchedUsers, boolean canSendMsg, boolean hideMember);

        /**
         * maxDailyLimitClickForNonVIP -1 means unlimited.
         */
        void didYesNoRequest_CheckYesNoRight(int clickedCount, int maxDailyLimitClickForNonVIP, String becomeVIPToUseUnlimitedYesNo, int showPopUpType, DialogData dialogData);

        void didYesNoRequest_CheckYesNoSearchRight(boolean hasRight);

        void didYesNoRequest_GetUnreadMatchedUserListFinished(int unreadMatchedCount, ArrayList<Member> unreadMatchedUsers, boolean canSendMsg, boolean hideMember);

        void didYesNoRequest_UnreadCountFinished(int matchedCount, int chatCount, int bookmarkCount, int browseRecordCount);

        void didYesNoRequest_Error(YesNoRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode, DialogData dialogData);

        /**
         * The only default method here, so a Delegate may leave it out.
         */
        default void didYesNoRequest_CheckMatchRight(String title) {}
    }

    /**
     * A narrower listener for read flags and unread counts. Its count and error callbacks fire
     * only while mDelegate is null.
     */
    public interface UnreadCountDelegate {
        void didYesNoRequest_UpdateReadFlagFinished(String message);

        void didYesNoRequest_UnreadCountFinished(int matchedCount, int chatCount, int bookmarkCount, int browseRecordCount);

        void didYesNoRequest_Error(YesNoRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode, DialogData dialogData);
    }
}
