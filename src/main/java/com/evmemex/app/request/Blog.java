/*
 * Holds one blog post parsed from a server JSON object, with the reply count and like state kept
 * as strings. The JSON constructor fills each field from a matching key, and the helpers let
 * callers bump the reply count and toggle the like flag locally.
 */
package com.evmemex.app.request;

import org.json.JSONException;
import org.json.JSONObject;

public class Blog {
    public String mPkey;
    public String mType;
    public String mBlogContent;
    public String mCreatedDate;
    public String mImage1;
    public String mImage2;
    public int mLikeNum;
    public String mUserLiked;
    public String mUserPKey;
    public String mApprovalStatus;
    public String mName;
    public String mGender;
    public String mAge;
    public String mPhoto;
    public String mRandomKey;
    public String mReplyNum;

    public Blog(){}
    /**
     * A null json leaves every field at its default: null strings and zero likes. Missing keys
     * give null, except likeNum, which gives 0, and replyNum, which gives an empty string.
     */
    public Blog(JSONObject json) throws JSONException{
        if(json == null) return;

        mPkey = json.optString("pkey", null);
        mType = json.optString("type", null);
        mBlogContent = json.optString("blogContent", null);
        mCreatedDate = json.optString("createdDate", null);
        mImage1 = json.optString("image1", null);
        mImage2 = json.optString("image2", null);
        mLikeNum = json.optInt("likeNum",  0);
        mUserLiked = json.optString("userLiked", null);
        mUserPKey = json.optString("userPkey", null);
        mApprovalStatus = json.optString("approvalStatus", null);
        mName = json.optString("name", null);
        mGender = json.optString("gender", null);
        mAge = json.optString("age", null);
        mPhoto = json.optString("photo", null);
        mRandomKey = json.optString("randomKey", null);
        mReplyNum = json.optString("replyNum", "");

    }

    /**
     * Null or empty text counts as 0; other text must be a decimal integer, as Integer.parseInt
     * throws NumberFormatException otherwise.
     */
    public int getBlogReplyNum(){
        if(mReplyNum == null) return 0;
        if(mReplyNum.length() == 0) return 0;

        int reply_num = Integer.parseInt(mReplyNum);

        return reply_num;
    }

    /**
     * Changes the count only when it already holds a parseable number, for example "3" with num 2
     * becomes "5". Null, empty or non-numeric text stays as is, and the parse error is swallowed.
     */
    public void addReplyNum(int num){
        if(mReplyNum != null) {
            if(this.mReplyNum.length() > 0) {
                try {
                    int reply_num = Integer.parseInt(mReplyNum);
                    mReplyNum = String.valueOf(reply_num + num);

                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * A null mName or mAge, which the JSON constructor allows, counts as empty. Example: "Ann"
     * and "30" give "Ann, 30".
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

    /**
     * Only the exact text "1" counts as liked; null, "0" or anything else is not.
     */
    public boolean isLiked(){
        if(mUserLiked != null && mUserLiked.equals("1")){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Writes the same "1" or "0" form that isLiked reads; it does not change mLikeNum.
     */
    public void setLiked(boolean isLike){
        if(isLike)
            mUserLiked = "1";
        else
            mUserLiked = "0";
    }
}
