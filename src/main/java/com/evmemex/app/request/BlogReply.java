/*
 * Holds one reply to a blog post parsed from a server JSON object, with a helper that formats the
 * author's name and age for display.
 */
package com.evmemex.app.request;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogReply {
    public String mPkey;
    public String mName;
    public String mPhoto;
    public String mAge;
    public String mReplyContent;
    public String mRandomKey;
    public String mUserPkey;
    public boolean mHasUnreadReply;
    public int mNumOfInnerReply;
    public boolean mShowReply;
    /**
     * Not read from JSON, so both constructors leave it true; only callers change it.
     */
    public boolean mIsInnerReply = true;

    public BlogReply(){}
    /**
     * A null json leaves strings null, flags false except mIsInnerReply, and the inner-reply count
     * 0. Missing keys get the same values.
     */
    public BlogReply(JSONObject json) throws JSONException{
        if(json == null) return;

        mPkey = json.optString("pkey", null);
        mName = json.optString("name", null);
        mPhoto = json.optString("photo", null);
        mAge = json.optString("age", null);
        mReplyContent = json.optString("replyContent", null);
        mRandomKey = json.optString("randomKey", null);
        mUserPkey = json.optString("userPkey", null);
        mHasUnreadReply = json.optBoolean("hasUnreadReply", false);
        mNumOfInnerReply = json.optInt("numOfInnerReply", 0);
        mShowReply = json.optBoolean("showReply", false);

    }

    /**
     * A null mName or mAge, which the JSON constructor allows, counts as empty. Example: "Ann"
     * and "" give "Ann".
     */
    public String getNameAndAge(){
        if(mName == null || mName.length() <= 0){
            return mAge != null ? mAge : "";
        }
        else{
            if(mAge != null && mAge.length() > 0){
                return (mName + ", " + mAge);
            }else{
                return mName;
            }
        }
    }
}
