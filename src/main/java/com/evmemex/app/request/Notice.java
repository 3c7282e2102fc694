/*
 * Holds one notice entry: who it is about, its text, its read state and its optional blog links.
 * It is filled either field by field through the constructors or from a JSON object.
 */
package com.evmemex.app.request;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice
{
    public String  mPkey;
    public String  mNotice;
    public String  mDescription;
    public String  mRandomKey;
    public String  mCreatedDate;
    public String  mUserPKey;
    public String  mName;
    public String  mGender;
    public String  mAge;
    public String  mPhoto;
    /**
     * Starts as "" rather than null, so an object built by any constructor has a non-null type.
     */
    public String  mType                = "";
    public boolean mIsRead;
    /**
     * Has no JSON key and is set only by the ten-argument constructor or by callers.
     */
    public boolean mIsUnreadRecordSent  = false;
    
    public String  mBlogPkey;
    public String  mBlogReplyPkey;
    
    public Notice ()
    {
        
    }
    
    public Notice (String pkey, String description, String createdDate, String userPKey, String name, String gender, String age, String photo, boolean isRead, boolean isUnreadRecordSent)
    {
        mPkey = pkey;
        mDescription = description;
        mCreatedDate = createdDate;
        mUserPKey = userPKey;
        mName = name;
        mGender = gender;
        mAge = age;
        mPhoto = photo;
        mIsRead = isRead;
        mIsUnreadRecordSent = isUnreadRecordSent;
    }
    
    public Notice (String userPKey, boolean isRead)
    {
        mUserPKey = userPKey;
        mIsRead = isRead;
    }
    
    /**
     * A null object leaves every field at its default: null strings, mType "", mIsRead false and
     * mIsUnreadRecordSent false.
     */
    public Notice (JSONObject js) throws JSONException
    {
        if (js == null)
            return;

        mPkey = js.optString("pkey", null);
        // A missing readflag defaults to true, so such a notice counts as read, unlike a null
        // object, which leaves mIsRead false.
        mIsRead = js.optBoolean("readflag", true);
        mDescription = js.optString("description", null);
        mCreatedDate = js.optString("createdDate", null);
        mUserPKey = js.optString("userPkey", null);
        mName = js.optString("name", null);
        mGender = js.optString("gender", null);
        mAge = js.optString("age", null);
        mPhoto = js.optString("photo", null);
        mRandomKey = js.optString("randomKey", null);
        mNotice = js.optString("notice", null);
        // Falls back to "" so the field stays non-null, matching its declared default.
        mType = js.optString("type", "");
        mBlogPkey = js.optString("blogPkey", null);
        mBlogReplyPkey = js.optString("blogReplyPkey", null);
    }
}
