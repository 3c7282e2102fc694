package com.evmemex.app.request;

import org.json.JSONObject;

/**
 * One photo of a member, as listed in photoDatas by /api/Member/GetProfile and /api/Photo/Listing.
 * mApprovalStatus: "" waiting for approval, "0" unapproved, "1" approved.
 */
public class Photo {
    public String mPkey;
    public String mPhotoURL;
    public String mApprovalStatus;
    public boolean mMainPhoto;
    public String mCreatedDate;

    public Photo(){}

    /**
     * Null leaves every field at its default. Missing string keys become null.
     */
    public Photo(JSONObject json){
        if(json == null) return;

        mPkey = json.optString("pkey", null);
        mPhotoURL = json.optString("photo", null);
        mApprovalStatus = json.optString("approvalStatus", null);
        mMainPhoto = json.optBoolean("isMainPhoto", false);
        mCreatedDate = json.optString("createdDate", null);
    }
}
