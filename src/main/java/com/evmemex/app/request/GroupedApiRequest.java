/*
 * Sends four kinds of account and profile API calls as POSTs through the inherited ConnectionBase
 * helpers, tagging each with one of the request-type constants. The connection layer then calls
 * didConnectionFinished or didConnectionFailed. Both read the tag back from the ETUrlConnection's
 * connectionType to decide how the JSON reply's resultDict is read and which Delegate method
 * receives it. Any finished reply not handed to a type-specific callback ends in
 * didGroupedApiRequestError. mDelegate must be set before replies arrive; while it is null, no
 * callback fires at all.
 */
package com.evmemex.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.content.helper.InstallReferrerHelper;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;
import com.evmemex.app.framework.connection.authorization.TokenInfo;
import com.evmemex.app.framework.notification.NotificationsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupedApiRequest extends ConnectionBase implements ETConnection.ETConnectionListener {
    /**
     * Tags stored as each connection's type; the response handlers switch on them, so each value
     * must stay distinct.
     */
    public static final int GroupedApiRequestType_AfterLogin = 1;
    public static final int GroupedApiRequestType_Reopen = 2;
    public static final int GroupedApiRequestType_GetMemberProfile = 3;
    public static final int GroupedApiRequestType_CheckAutoLogin = 4;

    /**
     * Receives every result; it is public so callers assign it directly after construction. While
     * it is null, replies are still parsed but nobody is told.
     */
    public Delegate mDelegate;
    /**
     * Used to read string resources, install-referrer data, stored attribution values and the
     * notification setting.
     */
    private Context mContext;

    public GroupedApiRequest(Context context) {
        super();
        mContext = context;
    }

    /**
     * The body holds install-referrer values, then the Kochava and Facebook referrers only when
     * their stored values are non-empty, then the action, auto-login flag, device token and
     * notification state. It is posted with authorization.
     */
    public void requestAfterLoginWithDeviceToken(String deviceToken, int replyType, boolean isAutoLogin) {
        ETKeyValuePairList list = new ETKeyValuePairList();
        InstallReferrerHelper.addValue(mContext, list);
        if(!TextUtils.isEmpty(AppGlobal.getKochavaAttribution(mContext))) { //Kochava
            list.add("kochavaReferrer", AppGlobal.getKochavaAttribution(mContext));
        }
        if(!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(mContext))) { //Facebook
            list.add("fbReferrer", AppGlobal.getFacebookDeferredDeepLink(mContext));
        }

        list.add("action", Integer.valueOf(replyType));
        list.add("isAutoLogin", String.valueOf(isAutoLogin));
        list.add("deviceToken", deviceToken);
        list.add("enablePhoneNotification", String.valueOf(NotificationsUtils.isNotificationEnabled(mContext)));

        String strURL = AppGlobal.Server_Api +"/api/Account/AfterLogin";
        postRequestWithAuth(strURL, list, GroupedApiRequestType_AfterLogin);
    }

    /**
     * Builds the same body as requestAfterLoginWithDeviceToken except the isAutoLogin field, and
     * posts it to the ReOpen endpoint with its own tag.
     */
    public void doReOpenWithDeviceToken(String deviceToken, int replyType) {
        ETKeyValuePairList list = new ETKeyValuePairList();
        InstallReferrerHelper.addValue(mContext, list);
        if(!TextUtils.isEmpty(AppGlobal.getKochavaAttribution(mContext))) { //Kochava
            list.add("kochavaReferrer", AppGlobal.getKochavaAttribution(mContext));
        }
        if(!TextUtils.isEmpty(AppGlobal.getFacebookDeferredDeepLink(mContext))) { //Facebook
            list.add("fbReferrer", AppGlobal.getFacebookDeferredDeepLink(mContext));
        }

        list.add("action", Integer.valueOf(replyType));
        list.add("deviceToken", deviceToken);
        list.add("enablePhoneNotification", String.valueOf(NotificationsUtils.isNotificationEnabled(mContext)));

        String strURL = AppGlobal.Server_Api +"/api/General/ReOpen";
        postRequestWithAuth(strURL, list, GroupedApiRequestType_Reopen);
    }

    /**
     * Sends only the random key; the reply is turned into Member, Blog and Photo objects in
     * didConnectionFinished.
     */
    public void doGetMemberProfile(String randomKey) {
        ETKeyValuePairList list = new ETKeyValuePairList();
        list.add("randomKey", randomKey);

        String strURL = AppGlobal.Server_Api +"/api/Member/GetProfile";
        postRequestWithAuth(strURL, list, GroupedApiRequestType_GetMemberProfile);
    }

    /**
     * Chooses an authorized or a plain post depending on whether a token has been selected; both
     * go to the same endpoint with the same tag. Referrer values come from the passed context, not
     * mContext.
     */
    public void doCheckAutoLogin(String deviceToken, Context context) {
        ETKeyValuePairList list = new ETKeyValuePairList();
        InstallReferrerHelper.addValue(context, list);
        list.add("deviceToken", deviceToken);

        if(TokenHelper.Selected_TokenInfo != null){
            String strURL = AppGlobal.Server_Api +"/api/Account/CheckAutoLogin";

            postRequestWithAuth(strURL, list, GroupedApiRequestType_CheckAutoLogin);
        }else{
            // Without a token, identify the member by pkey instead
            if(!AppGlobal.LoginUserPkey.isEmpty()) {
                // memberPkey is sent only on this token-less path, and only when a pkey is stored.
                list.add("memberPkey", AppGlobal.LoginUserPkey);
            }

            String strURL = AppGlobal.Server_Api +"/api/Account/CheckAutoLogin";

            // Uses the plain postRequest because no token info is selected to authorize with.
            postRequest(strURL, list, GroupedApiRequestType_CheckAutoLogin);
        }
    }

    // MARK: - ETConnection Delegate
    @Override
    public void didConnectionFailed(ETConnection aConnection, ETConnection.ConnectionErrorType errorType) {

        // The cast expects every connection reporting here to be an ETUrlConnection; its
        // connectionType carries the tag given when the request was posted.
        int requestType = ((ETUrlConnection)aConnection).connectionType;
        // Transport failures always report the generic failure string, never text from the server.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null) {
                mDelegate.didGroupedApiRequestError(this, requestType, message, errorType, aConnection.connectionResponseCode);
            }
        }

    @Override
    public void didConnectionFinished(ETConnection aConnection, JSONObject result) {

        int requestType = ((ETUrlConnection)aConnection).connectionType;
        // Starts as the generic failure text and is replaced by the server's message once
        // resultDict is read. As a result, later errors carry the server text, which may be empty.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);;

        try {
                // A missing or non-object resultDict throws JSONException, which skips the switch
                // and ends in the error callback.
                JSONObject resultDict = result.getJSONObject("resultDict");

            boolean isSuccess = false;
            String resultType = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
            // Success means result equals "1" ignoring case. For example, "0" or an absent result
            // gives false, which the after-login and reopen callbacks still receive.
            if (resultType.equalsIgnoreCase("1")) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }
                switch (requestType)	{

                case GroupedApiRequestType_AfterLogin:
                        if (mDelegate != null) {
                            mDelegate.didGroupedApiRequestAfterLoginFinished(isSuccess, message, resultDict);
                        // Returning keeps the method from reaching the trailing error callback;
                        // the break is reached only when no delegate is set.
                        return;
                    }
                    break;

                case GroupedApiRequestType_Reopen:
                        if (mDelegate != null) {
                            mDelegate.didGroupedApiRequestReopenFinished(isSuccess, message, resultDict);
                        return;
                    }
                    break;

                case GroupedApiRequestType_GetMemberProfile:
                        if (mDelegate != null) {
                        // A failed profile reply never reaches the profile callback. It leaves the
                        // switch and reports DataReturnZero with the server message instead.
                        if (isSuccess) {
                            JSONObject memberProfileView = resultDict.optJSONObject("memberProfileView");
                            JSONObject memberProfileEdit = resultDict.optJSONObject("memberProfileEdit");
                            JSONObject latestBlog = resultDict.optJSONObject("latestBlog");
                            JSONObject photoListing = resultDict.optJSONObject("photoListing");

                            // False when memberProfileView is absent or lacks the flag.
                            Boolean canUseBlock = memberProfileView != null && memberProfileView.optBoolean("canUseBlock", false);

                            Member profileMember = null;
                            if (memberProfileView != null) {
                                JSONObject memberData = memberProfileView.optJSONObject("memberData");
                                // memberData is null when the key is absent, and is passed to
                                // Member as it is.
                                profileMember = new Member(memberData);
                            }

                            Member editMember = null;
                            if (memberProfileEdit != null) {
                                JSONObject memberData = memberProfileEdit.optJSONObject("memberData");
                                editMember = new Member(memberData, true);
                            }

                            Blog blog = null;
                            if (latestBlog != null) {
                                JSONObject blogData = latestBlog.optJSONObject("blogData");
                                blog = new Blog(blogData);
                            }

                            JSONArray photos = null;
                            if (photoListing != null) {
                                if (photoListing.has("photoDatas") == true) {
                                    // getJSONArray throws when photoDatas exists but is not an
                                    // array, which routes the whole reply to the error callback.
                                    photos = photoListing.getJSONArray("photoDatas");
                                }
                            }

                            ArrayList<Photo> otherPhotos = new ArrayList<Photo>();
                            if (photos != null) {
                                for (int i = 0; i < photos.length(); i++) {
                                    JSONObject photo = photos.getJSONObject(i);
                                    Photo otherPhoto = new Photo(photo);

                                    // Photos with a null or blank URL are dropped, so the list can
                                    // be shorter than photoDatas. For example, three entries with
                                    // one blank URL yield two.
                                    if (otherPhoto.mPhotoURL != null && otherPhoto.mPhotoURL.trim().isEmpty() == false) {
                                        otherPhotos.add(otherPhoto);
                                    }
                                }
                            }

                            mDelegate.didGroupedApiRequestGetMemberProfileFinished(message, profileMember, editMember, blog, otherPhotos, canUseBlock);
                            return;
                        }
                    }
                    break;
                case GroupedApiRequestType_CheckAutoLogin:
                    // Unlike the other cases, the auto-login result is delivered whenever a
                    // delegate exists, whatever isSuccess is. tokenInfo stays null unless hasLogin
                    // is true and both tokens are present.
                    if (mDelegate != null) {
                        TokenInfo tokenInfo = null;
                        if (resultDict.has("checkHasLogin")) {
                            JSONObject checkHasLogin = resultDict.optJSONObject("checkHasLogin");
                            if (checkHasLogin != null && checkHasLogin.has("hasLogin")) {
                                if (checkHasLogin.optBoolean("hasLogin") == true) {
                                    TokenInfo tempTokenInfo = new TokenInfo();
                                    tempTokenInfo.mAccessToken = checkHasLogin.optString("access_token", "");
                                    tempTokenInfo.mTokenType = checkHasLogin.optString("token_type", "");
                                    tempTokenInfo.mAccessToken_expires = checkHasLogin.optString("expires_in", "");
                                    tempTokenInfo.mRefreshToken = checkHasLogin.optString("refresh_token", "");
                                    // The token is accepted only when both the access and refresh
                                    // tokens are non-empty; the type and expiry values are not
                                    // checked.
                                    if (tempTokenInfo.mAccessToken != null && tempTokenInfo.mAccessToken.length() != 0
                                            && tempTokenInfo.mRefreshToken != null && tempTokenInfo.mRefreshToken.length() != 0) {
                                        tokenInfo = tempTokenInfo;
                                    }
                                }
                            }
                        }

                        mDelegate.didGroupedApiRequestCheckAutoLogin(message, tokenInfo);
                    return;
                }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

            // Reached after a JSONException, after a failed profile reply, or with no delegate, in
            // which case nothing happens.
            if (mDelegate != null) {
                mDelegate.didGroupedApiRequestError(this, requestType, message, ETConnection.ConnectionErrorType.DataReturnZero, aConnection.connectionResponseCode);
            }
        }

    // MARK: - Delegate
    public interface Delegate {

        void didGroupedApiRequestError(GroupedApiRequest groupedRequest, int requestType, String message, ETConnection.ConnectionErrorType errorType, int serverReturnCode);

        void didGroupedApiRequestAfterLoginFinished(boolean success, String message, JSONObject result);

        void didGroupedApiRequestReopenFinished(boolean success, String message, JSONObject result);

        void didGroupedApiRequestGetMemberProfileFinished(String message, Member profileMember, Member editMember, Blog blog, ArrayList<Photo> photos, Boolean canUseBlock);

        void didGroupedApiRequestCheckAutoLogin(String message, TokenInfo tokenInfo);
    }
}
