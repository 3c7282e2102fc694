/*
 * Holds one member's profile, chat-list and notification settings as public fields, filled from
 * server JSON by two constructors: one fills the display text fields, the other fills the matching
 * *Key fields used when editing a profile. setProfileInfo merges a newly parsed Member into an
 * existing one, copying only the field groups that belong to the given action and never
 * overwriting with a null string. SaveProfile stores the signed-in member as the JSON built by
 * toMapV2, and loadProfile reads it back through the private String constructor, which expects
 * exactly those m-prefixed keys, so writer and reader must change together. clearProfile removes
 * the stored string.
 */
package com.evmemex.app.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmemex.app.content.MyApplication;
import com.evmemex.app.framework.connection.authorization.TokenInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder with public mutable fields and no synchronization, so callers that share one
 * instance across threads must coordinate themselves.
 */
public class Member {

    /**
     * SharedPreferences key under which SaveProfile, loadProfile and clearProfile keep the
     * serialized member inside the "singol" preference file.
     */
    public static final String MEMBER_PROFILE= "MemberProfile";
    /**
     * Action codes for setProfileInfo. LOGIN copies the widest set of fields, VIEW_PROFILE the
     * display text fields, and EDIT_PROFILE the *Key fields plus the approval and temp fields.
     */
    public static final int SET_PROFILE_ACTION_LOGIN = 1;
    public static final int SET_PROFILE_ACTION_VIEW_PROFILE = 2;
    public static final int SET_PROFILE_ACTION_EDIT_PROFILE = 3;

    public String mPkey;
    public String mEmail;
    public String mPassword;
    /**
     * Only toMap serializes this, as a nested JSON string under "Token"; toMapV2 leaves it out, so
     * a profile restored by loadProfile has no token.
     */
    public TokenInfo mTokenInfo;
    public String mName;
    public String mGender;
    /**
     * Display text and *Key pairs below are filled by different constructors: the one-argument
     * JSON constructor sets the plain field, and the (JSONObject, boolean) constructor puts the
     * same server value into the *Key field.
     */
    public String mVipExpireDate;
    public String mLocation;
    public String mLocationKey;
    public String mAge;
    public String mHeight;
    public String mHeightKey;
    public String mBodyType;
    public String mBodyTypeKey;
    public String mBloodType;
    public String mBloodTypeKey;
    public String mSalary;
    public String mSalaryKey;
    public String mStar;
    public String mInfo ;
    /**
     * Starts as an empty string, but both JSON constructors assign optString with a null fallback,
     * so after parsing it can be null when the key is absent.
     */
    public String mPhoto = "" ;
    public String mCountry;
    public Boolean mIsReplyCase = false ;
    public String mIndustry;
    public String mIndustryKey;
    public String mEducationLevel;
    public String mEducationLevelKey;
    public String mPersonality;
    public String mInterest ;
    public String mRelationship ;
    public String mPersonalityKey ;
    public String mInterestKey ;
    public String mRelationshipKey ;
    public String mSmoke;
    public String mSmokeKey;
    public String mReligion;
    public String mReligionKey;
    public String mRace;
    public String mRaceKey;
    public String mLoverCriteria;
    public String mLoverCriteriaKey;
    public String mAgeFrom;
    public String mAgeFromKey;
    public String mAgeTo;
    public String mAgeToKey;
    public String mHeightFrom;
    public String mHeightFromKey;
    public String mHeightTo;
    public String mHeightToKey;
    public String mBirthday;
    public Boolean mPhotoShowToPublic = false;
    public Boolean mSubscribeEDM = false;
    public Boolean mAccActive = false;
    /**
     * Notification intervals default to 0 when missing. isDisableNotification treats -1 in the
     * browse, email, message and YN intervals together as notifications switched off.
     */
    public int mReceiveEmailNotifyInterval;
    public int mReceiveNotifyMsgInterval;
    public int mReceiveBrowseNotifyInterval;
    public int mReceiveYNNotifyInterval;
    public int mReceiveBlogLikeNotifyInterval;
    /**
     * Sound and vibrate default to enabled, and every reader and writer below keeps that default.
     * A missing key or a null value still means true.
     */
    public Boolean mEnableNotificationSound = true;
    public Boolean mEnableNotificationVibrate = true;
    public Boolean mEmailConfirmed = false;
    public Boolean showVIPAlert;

    public int unreadEmailNum;
    public String latestMessage;
    public String mTopMsgIcon;
    /**
     * Field initializers run before any constructor body, so the JSON constructor can use this
     * "text" value as the fallback for the "type" key.
     */
    public String mChatMessageType = "text";
    /**
     * Kept as a string rather than a boolean; the server constructor defaults it to "0" when
     * "isTopMsg" is missing.
     */
    public String showAtTop;
    public String msgDateText;
    public String msgTimeText;

    /**
     * Approval state and pending values for name and profile text; setProfileInfo copies these
     * only for EDIT_PROFILE.
     */
    public String mProfileApproved;
    public String mNameApproved;
    public String mTempProfile;
    public String mTempName;

    public Boolean mIsLiked = false;
    public Boolean mIsLikedMe = false;
    public Boolean mIsUnreadRecord = false;
    public Boolean mIsUnreadRecordSent = false;

    public String mFaceBook;
    public String mWhatsApp;
    public String mWeChat;
    public String mLine;
    public String mWeibo;
    public String mInstagram;

    public String mRandomKey;
    public String msgDateTimeText;
    public Boolean mIsBookmarked = false;
    public Boolean mIsBlackListed = false;
    public Boolean mIsBlocked = false;
    public Boolean mIsAskedUploadPic = false;
    public Boolean mIsbothLikeUnread = false;

    /**
     * Builds a lightweight member for list display with only the basic card fields set; every
     * other field keeps its declared default.
     */
    public Member(String aName, String aLocation, String aAge, String aHeight, String aIndustry, String aStar, String aInfo, String aPhoto) {
        this.mName = aName;
        this.mLocation = aLocation;
        this.mAge = aAge;
        this.mHeight = aHeight;
        this.mIndustry = aIndustry;
        this.mStar = aStar;
        this.mInfo = aInfo;
        this.mPhoto = aPhoto;
    }

    /**
     * Empty member whose fields hold only their declared defaults; setProfileInfo can then fill
     * it.
     */
    public Member() { }

    /**
     * Parses a server member or chat-list entry into the display text fields. Missing string keys
     * become null, missing flags become false, and missing intervals become 0, except sound and
     * vibrate, which default to true. A null object returns at once, leaving declared defaults in
     * place.
     */
    public Member(JSONObject jsonObject) throws JSONException {

        if(jsonObject == null) return;

        this.mName = jsonObject.optString("name", null);
        this.mEmail = jsonObject.optString("email", null);
        this.mPkey = jsonObject.optString("pkey", null);

        this.mGender = jsonObject.optString("gender", null);
        // The server's "displayLocation" goes to mLocation here, while the other constructor puts
        // the same key into mLocationKey.
        this.mLocation = jsonObject.optString("displayLocation", null);
        this.mAge = jsonObject.optString("age", null);
        this.mHeight = jsonObject.optString("height", null);
        this.mBodyType = jsonObject.optString("bodyType", null);
        this.mBloodType = jsonObject.optString("bloodType", null);
        this.mIndustry = jsonObject.optString("occupation", null);
        this.mStar = jsonObject.optString("horoscope", null);
        this.mInfo = jsonObject.optString("profile", null);

        this.mPhoto = jsonObject.optString("photo", null);

        this.mIsReplyCase = jsonObject.optBoolean("isReplyCase", false);
        this.mIsLiked = jsonObject.optBoolean("islikedRecord", false);
        this.mIsLikedMe = jsonObject.optBoolean("islikedMe", false);
        this.mIsUnreadRecord = jsonObject.optBoolean("isUnreadRecord", false);

        this.mVipExpireDate = jsonObject.optString("vipExpireDate", null);

        this.mSalary = jsonObject.optString("salary", null);

        this.mEducationLevel = jsonObject.optString("educationLevel", null);
        this.mPersonality = jsonObject.optString("personality", null);
        this.mInterest = jsonObject.optString("interest", null);
        this.mRelationship = jsonObject.optString("relationship", null);

        this.mSmoke = jsonObject.optString("smoke", null);
        this.mReligion = jsonObject.optString("religion", null);
        this.mRace = jsonObject.optString("race", null);
        this.mLoverCriteria = jsonObject.optString("loverCriteria", null);
        this.mAgeFrom = jsonObject.optString("ageFrom", null);
        this.mAgeTo = jsonObject.optString("ageTo", null);
        this.mHeightFrom = jsonObject.optString("heightFrom", null);
        this.mHeightTo = jsonObject.optString("heightTo", null);

        this.mBirthday = jsonObject.optString("birthday", null);
        // Removes a trailing midnight time so only the date remains, for example "1990-05-01
        // 00:00:00" becomes "1990-05-01". The empty check skips work on "" but changes nothing
        // else.
        if(this.mBirthday!=null && !this.mBirthday.isEmpty())
            this.mBirthday = this.mBirthday.replace(" 00:00:00","");

        this.mIsBookmarked = jsonObject.optBoolean("isBookmarkedRecord", false);
        this.mIsBlackListed = jsonObject.optBoolean("isBlackListedRecord", false);

        this.mProfileApproved = jsonObject.optString("profileApproved", null);
        this.mNameApproved = jsonObject.optString("nameApproved", null);
        this.mTempProfile = jsonObject.optString("tempProfile", null);
        this.mTempName = jsonObject.optString("tempName", null);

        this.mPhotoShowToPublic = jsonObject.optBoolean("photoShowToPublic", false);
        this.mSubscribeEDM = jsonObject.optBoolean("subscribeEDM", false);
        this.mAccActive = jsonObject.optBoolean("accActive", false);

        this.mReceiveEmailNotifyInterval = jsonObject.optInt("receiveEmailNotifyInterval", 0);
        this.mReceiveNotifyMsgInterval = jsonObject.optInt("receiveNotifyMsgInterval", 0);
        this.mReceiveBrowseNotifyInterval = jsonObject.optInt("receiveBrowseNotifyInterval", 0);
        this.mReceiveYNNotifyInterval = jsonObject.optInt("receiveYNNotifyInterval", 0);
        this.mReceiveBlogLikeNotifyInterval = jsonObject.optInt("receiveBlogLikeNotifyInterval", 0);
        this.mEnableNotificationSound = jsonObject.optBoolean("enableNotificationSound", true);
        this.mEnableNotificationVibrate = jsonObject.optBoolean("enableNotificationVibrate", true);

        this.mCountry = jsonObject.optString("country", null);
        this.mEmailConfirmed = jsonObject.optBoolean("emailConfirmed", false);
        this.mRandomKey = jsonObject.optString("randomKey", null);

        this.showVIPAlert = jsonObject.optBoolean("showVIPAlert", false);
        this.unreadEmailNum = jsonObject.optInt("unReadEmail", 0);
        this.latestMessage = jsonObject.optString("message", null);

        // Falls back to the string "0" rather than null, so this field is never null after this
        // constructor.
        this.showAtTop = jsonObject.optString("isTopMsg", "0");
        this.mIsBlocked = jsonObject.optBoolean("isBlocked", false);
        this.mIsAskedUploadPic = jsonObject.optBoolean("isAskedUploadPic", false);
        this.mTopMsgIcon = jsonObject.optString("topMsgIcon", null);
        this.msgDateText = jsonObject.optString("dateText", null);
        this.msgTimeText = jsonObject.optString("timeText", null);
        // Three separate date texts are kept: "dateText" and "timeText" for split display, and the
        // raw "date" value in msgDateTimeText.
        this.msgDateTimeText = jsonObject.optString("date", null);

        this.mFaceBook = jsonObject.optString("facebook", null);
        this.mWhatsApp = jsonObject.optString("whatsApp", null);
        this.mLine = jsonObject.optString("line", null);
        this.mWeChat = jsonObject.optString("weChat", null);
        this.mWeibo = jsonObject.optString("weibo", null);
        this.mInstagram = jsonObject.optString("instagram", null);

        this.mIsbothLikeUnread = jsonObject.optBoolean("isbothLikeUnread", false);
        // mLockInEditProfile is declared further down; field initializers still run before this
        // body, so its false default is replaced here.
        this.mLockInEditProfile = jsonObject.optBoolean("lockInEditProfile", false);

        // Uses the current field value as the fallback, so a missing "type" key leaves the chat
        // message type as "text".
        this.mChatMessageType = jsonObject.optString("type" , this.mChatMessageType);
    }

    // Profile fields are read into the *Key members here
    public Member(JSONObject jsonObject, boolean profileObject) throws JSONException {
        if(jsonObject == null) return;

        this.mPkey = jsonObject.optString("pkey", null);
        this.mVipExpireDate = jsonObject.optString("vipExpireDate", null);

        this.mName = jsonObject.optString("name", null);
        this.mAge = jsonObject.optString("age", null);
        this.mBirthday = jsonObject.optString("birthday", null);
        // Same midnight-suffix removal as the other JSON constructor, so both parse paths store
        // birthdays in date-only form.
        if(this.mBirthday!=null && !this.mBirthday.isEmpty())
            this.mBirthday = this.mBirthday.replace(" 00:00:00","");
        this.mStar = jsonObject.optString("horoscope", null);

        this.mGender = jsonObject.optString("gender", null);

        this.mProfileApproved = jsonObject.optString("profileApproved", null);
        this.mNameApproved = jsonObject.optString("nameApproved", null);
        this.mTempProfile = jsonObject.optString("tempProfile", null);
        this.mTempName = jsonObject.optString("tempName", null);

        this.mLocationKey = jsonObject.optString("displayLocation", null);
        this.mHeightKey = jsonObject.optString("height", null);
        this.mBodyTypeKey = jsonObject.optString("bodyType", null);
        this.mBloodTypeKey = jsonObject.optString("bloodType", null);
        this.mIndustryKey = jsonObject.optString("occupation", null);
        this.mSalaryKey = jsonObject.optString("salary", null);
        this.mEducationLevelKey = jsonObject.optString("educationLevel", null);
        this.mReligionKey = jsonObject.optString("religion", null);
        this.mRaceKey = jsonObject.optString("race", null);
        this.mSmokeKey = jsonObject.optString("smoke", null);
        this.mPersonalityKey = jsonObject.optString("personality", null);
        this.mInterestKey = jsonObject.optString("interest", null);
        this.mRelationshipKey = jsonObject.optString("relationship", null);

        this.mLoverCriteriaKey = jsonObject.optString("loverCriteria", null);
        this.mAgeFromKey = jsonObject.optString("ageFrom", null);
        this.mAgeToKey = jsonObject.optString("ageTo", null);
        this.mHeightFromKey = jsonObject.optString("heightFrom", null);
        this.mHeightToKey = jsonObject.optString("heightTo", null);

        this.mRandomKey = jsonObject.optString("randomKey", null);
    }

    /**
     * Returns the edit-profile lock flag as a boxed Boolean; the result is simply the value of
     * mLockInEditProfile.
     */
    public Boolean getIsLockInEditProfile(){

        Boolean isLocked = false;

        try {

            isLocked = mLockInEditProfile;
            isLocked = mLockInEditProfile;

        }catch (Exception e){

            isLocked = false;

        }

        return isLocked;

    }

    /**
     * Set from "lockInEditProfile" by the server constructor, copied on LOGIN by setProfileInfo,
     * and saved and restored as "true" or "false" by toMapV2 and the String constructor.
     */
    public boolean mLockInEditProfile = false;

    /**
     * Merges fields from m into this member. String and Boolean fields are copied only when m's
     * value is non-null, so a partial response never clears data already held. Int intervals,
     * mIsBlocked and mLockInEditProfile are copied without a check. For example, with action
     * VIEW_PROFILE the location, industry, height, info and display text fields are taken, while
     * gender and email are left unchanged.
     */
    public void setProfileInfo(Member m, int action)
    {
        if(m.mPkey != null) this.mPkey = m.mPkey;
        if(m.mVipExpireDate != null) this.mVipExpireDate = m.mVipExpireDate;

        if(m.mName != null) this.mName = m.mName;
        if(m.mAge != null) this.mAge = m.mAge;
        // Strips the midnight suffix again, since m may come from a path that kept the time part.
        if(m.mBirthday != null) this.mBirthday = m.mBirthday.replace(" 00:00:00","");
        if(m.mStar != null) this.mStar = m.mStar;
        if(m.mRandomKey != null) this.mRandomKey = m.mRandomKey;
        // Copied for every action without a null check; a null in m therefore replaces this
        // member's value.
        this.mIsBlocked = m.mIsBlocked;

        // Gender changes on LOGIN or EDIT_PROFILE only; VIEW_PROFILE keeps the gender already
        // held.
        if(action == SET_PROFILE_ACTION_LOGIN || action == SET_PROFILE_ACTION_EDIT_PROFILE){
            if(m.mGender != null) this.mGender = m.mGender;
         }

        // Display text for location, industry, height and info comes from LOGIN and VIEW_PROFILE
        // responses; EDIT_PROFILE updates the *Key versions further below instead.
        if(action == SET_PROFILE_ACTION_LOGIN || action == SET_PROFILE_ACTION_VIEW_PROFILE){
            if(m.mLocation != null) this.mLocation = m.mLocation;
            if(m.mIndustry != null) this.mIndustry = m.mIndustry;
            if(m.mHeight != null) this.mHeight = m.mHeight;
            if(m.mInfo != null) this.mInfo = m.mInfo;
        }

        // Account and notification settings come only from a login response. The ints and sound
        // and vibrate flags are taken as they are, so a login Member whose JSON lacked these keys
        // sets the intervals to 0 and the sound and vibrate flags to true.
        if(action == SET_PROFILE_ACTION_LOGIN){

            if(m.mPassword != null) this.mPassword = m.mPassword;
            if(m.mEmail != null) this.mEmail = m.mEmail;
            if(m.mCountry != null) this.mCountry = m.mCountry;
            if(m.mPhoto != null) this.mPhoto = m.mPhoto;
            if(m.mEmailConfirmed != null) this.mEmailConfirmed = m.mEmailConfirmed;
            if(m.mPhotoShowToPublic != null) this.mPhotoShowToPublic = m.mPhotoShowToPublic;
            if(m.mSubscribeEDM != null) this.mSubscribeEDM = m.mSubscribeEDM;
            if(m.mAccActive != null) this.mAccActive = m.mAccActive;

            this.mReceiveEmailNotifyInterval = m.mReceiveEmailNotifyInterval;
            this.mReceiveNotifyMsgInterval = m.mReceiveNotifyMsgInterval;
            this.mReceiveBrowseNotifyInterval = m.mReceiveBrowseNotifyInterval;
            this.mReceiveYNNotifyInterval = m.mReceiveYNNotifyInterval;
            this.mReceiveBlogLikeNotifyInterval = m.mReceiveBlogLikeNotifyInterval;
            this.mEnableNotificationSound = m.mEnableNotificationSound;
            this.mEnableNotificationVibrate = m.mEnableNotificationVibrate;
            this.mLockInEditProfile = m.mLockInEditProfile;

        }


        // Remaining display text fields, filled by the one-argument JSON constructor, are merged
        // only when viewing a profile.
        if(action == SET_PROFILE_ACTION_VIEW_PROFILE){

            if(m.mBloodType != null) this.mBloodType = m.mBloodType;
            if(m.mBodyType != null) this.mBodyType = m.mBodyType;

            if(m.mSalary != null) this.mSalary = m.mSalary;
            if(m.mEducationLevel != null) this.mEducationLevel = m.mEducationLevel;

            if(m.mPersonality != null) this.mPersonality = m.mPersonality;
            if(m.mInterest != null) this.mInterest = m.mInterest;
            if(m.mRelationship != null) this.mRelationship = m.mRelationship;
            if(m.mReligion != null) this.mReligion = m.mReligion;
            if(m.mRace != null) this.mRace = m.mRace;

            if(m.mSmoke != null) this.mSmoke = m.mSmoke;

            if(m.mLoverCriteria != null) this.mLoverCriteria = m.mLoverCriteria;
            if(m.mAgeFrom != null) this.mAgeFrom = m.mAgeFrom;
            if(m.mAgeTo != null) this.mAgeTo = m.mAgeTo;
            if(m.mHeightFrom != null) this.mHeightFrom = m.mHeightFrom;
            if(m.mHeightTo != null) this.mHeightTo = m.mHeightTo;

        }

        // *Key fields, filled by the (JSONObject, boolean) constructor, plus approval and pending
        // name and profile values, are merged only for profile editing.
        if(action == SET_PROFILE_ACTION_EDIT_PROFILE){

            if(m.mBloodTypeKey != null) this.mBloodTypeKey = m.mBloodTypeKey;
            if(m.mBodyTypeKey != null) this.mBodyTypeKey = m.mBodyTypeKey;

            if(m.mLocationKey != null) this.mLocationKey = m.mLocationKey;
            if(m.mIndustryKey != null) this.mIndustryKey = m.mIndustryKey;
            if(m.mHeightKey != null) this.mHeightKey = m.mHeightKey;
            if(m.mSalaryKey != null) this.mSalaryKey = m.mSalaryKey;
            if(m.mEducationLevelKey != null) this.mEducationLevelKey = m.mEducationLevelKey;

            if(m.mPersonalityKey != null) this.mPersonalityKey = m.mPersonalityKey;
            if(m.mInterestKey != null) this.mInterestKey = m.mInterestKey;
            if(m.mRelationshipKey != null) this.mRelationshipKey = m.mRelationshipKey;
            if(m.mReligionKey != null) this.mReligionKey = m.mReligionKey;
            if(m.mRaceKey != null) this.mRaceKey = m.mRaceKey;

            if(m.mSmokeKey != null) this.mSmokeKey = m.mSmokeKey;

            if(m.mLoverCriteriaKey != null) this.mLoverCriteriaKey = m.mLoverCriteriaKey;
            if(m.mAgeFromKey != null) this.mAgeFromKey = m.mAgeFromKey;
            if(m.mAgeToKey != null) this.mAgeToKey = m.mAgeToKey;
            if(m.mHeightFromKey != null) this.mHeightFromKey = m.mHeightFromKey;
            if(m.mHeightToKey != null) this.mHeightToKey = m.mHeightToKey;

            if(m.mProfileApproved != null) this.mProfileApproved = m.mProfileApproved;
            if(m.mNameApproved != null) this.mNameApproved = m.mNameApproved;
            if(m.mTempProfile != null) this.mTempProfile = m.mTempProfile;
            if(m.mTempName != null) this.mTempName = m.mTempName;

        }
    }

    /**
     * Saves the member in two places: the application object store under "Flag_ApplicationMember"
     * every time, and, only when a Context is given, the preference file as the toJSONStringV2
     * string. A null member returns before either save.
     */
    public static void SaveProfile(Context aContext, Member aMember){

        if(aMember == null) return;

        MyApplication.getApplication().saveObject("Flag_ApplicationMember", aMember);

        if(aContext!=null) {

            SharedPreferences sharedPref = aContext.getSharedPreferences("singol", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString(MEMBER_PROFILE, aMember.toJSONStringV2());
            // apply writes in the background, so a loadProfile call right after this sees the
            // in-memory preference value even before it reaches disk.
            editor.apply();

        }
    }

    /**
     * Returns null when no profile string is stored. Otherwise it rebuilds the member through the
     * private String constructor, which reads only the keys written by toMapV2. Nothing here reads
     * the copy saved in the application object store.
     */
    public static Member loadProfile(Context aContext){

        Member appMember = null;

        SharedPreferences sharedPref = aContext.getSharedPreferences("singol", Context.MODE_PRIVATE);

        if(sharedPref.contains(MEMBER_PROFILE)){

            String profile = sharedPref.getString(MEMBER_PROFILE, null);

            if(profile!=null) {

                appMember = new Member(profile);

            }
        }

        return appMember;

    }

    /**
     * Removes only the preference entry; the copy that SaveProfile placed in the application
     * object store is not touched here.
     */
    public static void clearProfile(Context aContext){

        SharedPreferences sharedPref = aContext.getSharedPreferences("singol", Context.MODE_PRIVATE);

        if(sharedPref.contains(MEMBER_PROFILE)){

            SharedPreferences.Editor editor = sharedPref.edit();

            editor.remove(MEMBER_PROFILE);
            editor.apply();

        }
    }


    // Restores a member from the JSON written by toJSONStringV2
    private Member(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            this.mPkey = jsonObject.optString("mPkey",null);

            this.mPkey = jsonObject.optString("mPkey",null);
            this.mEmail = jsonObject.optString("mEmail",null);
            this.mPassword = jsonObject.optString("mPassword",null);
            this.mName = jsonObject.optString("mName",null);
            this.mGender = jsonObject.optString("mGender",null);
            this.mLocation = jsonObject.optString("mLocation",null);
            this.mLocationKey = jsonObject.optString("mLocationKey",null);
            this.mAge = jsonObject.optString("mAge",null);
            this.mHeight = jsonObject.optString("mHeight",null);
            this.mHeightKey = jsonObject.optString("mHeightKey",null);
            this.mBodyType = jsonObject.optString("mBodyType",null);
            this.mBodyTypeKey = jsonObject.optString("mBodyTypeKey",null);
            this.mBloodType = jsonObject.optString("mBloodType",null);
            this.mBloodTypeKey = jsonObject.optString("mBloodTypeKey",null);
            this.mSalary = jsonObject.optString("mSalary",null);
            this.mSalaryKey = jsonObject.optString("mSalaryKey",null);
            this.mStar = jsonObject.optString("mStar",null);
            this.mInfo = jsonObject.optString("mInfo",null);
            this.mPhoto = jsonObject.optString("mPhoto",null);
            this.mCountry = jsonObject.optString("mCountry",null);
            this.mVipExpireDate = jsonObject.optString("mVipExpireDate",null);
            this.mIndustry = jsonObject.optString("mIndustry",null);
            this.mIndustryKey = jsonObject.optString("mIndustryKey",null);
            this.mEducationLevel = jsonObject.optString("mEducationLevel",null);
            this.mEducationLevelKey = jsonObject.optString("mEducationLevelKey",null);
            this.mPersonality = jsonObject.optString("mPersonality",null);
            this.mInterest = jsonObject.optString("mInterest",null);
            this.mRelationship = jsonObject.optString("mRelationship",null);
            this.mPersonalityKey = jsonObject.optString("mPersonalityKey",null);
            this.mInterestKey = jsonObject.optString("mInterestKey",null);
            this.mRelationshipKey = jsonObject.optString("mRelationshipKey",null);
            this.mSmoke = jsonObject.optString("mSmoke",null);
            this.mSmokeKey = jsonObject.optString("mSmokeKey",null);
            this.mReligion = jsonObject.optString("mReligion",null);
            this.mReligionKey = jsonObject.optString("mReligionKey",null);
            this.mRace = jsonObject.optString("mRace",null);
            this.mRaceKey = jsonObject.optString("mRaceKey",null);
            this.mLoverCriteria = jsonObject.optString("mLoverCriteria",null);
            this.mLoverCriteriaKey = jsonObject.optString("mLoverCriteriaKey",null);
            this.mAgeFrom = jsonObject.optString("mAgeFrom",null);
            this.mAgeFromKey = jsonObject.optString("mAgeFromKey",null);
            this.mAgeTo = jsonObject.optString("mAgeTo",null);
            this.mAgeToKey = jsonObject.optString("mAgeToKey",null);
            this.mHeightFrom = jsonObject.optString("mHeightFrom",null);
            this.mHeightFromKey = jsonObject.optString("mHeightFromKey",null);
            this.mHeightTo = jsonObject.optString("mHeightTo",null);
            this.mHeightToKey = jsonObject.optString("mHeightToKey",null);
            this.mBirthday = jsonObject.optString("mBirthday",null);
            this.mProfileApproved = jsonObject.optString("mProfileApproved",null);
            this.mNameApproved = jsonObject.optString("mNameApproved", null);
            this.mTempProfile = jsonObject.optString("mTempProfile", null);
            this.mTempName = jsonObject.optString("mTempName", null);

            this.mFaceBook = jsonObject.optString("mFaceBook", null);
            this.mWhatsApp = jsonObject.optString("mWhatsApp", null);
            this.mWeChat = jsonObject.optString("mWeChat", null);
            this.mLine = jsonObject.optString("mLine", null);
            this.mWeibo= jsonObject.optString("mWeibo", null);
            this.mInstagram = jsonObject.optString("mInstagram", null);

            this.latestMessage = jsonObject.optString("latestMessage",null);
            this.showAtTop = jsonObject.optString("showAtTop",null);
            this.msgDateText = jsonObject.optString("msgDateText",null);
            this.msgTimeText = jsonObject.optString("msgTimeText",null);
            this.msgDateTimeText = jsonObject.optString("msgDateTimeText",null);

            // Read from "randomKey", not "mRandomKey", matching the key toMapV2 writes for this
            // field.
            this.mRandomKey = jsonObject.optString("randomKey",null);


            this.mLockInEditProfile = "true".equals(jsonObject.optString("mLockInEditProfile","false"));
            this.mEmailConfirmed = "true".equals(jsonObject.optString("mEmailConfirmed","false"));
            this.mIsReplyCase = "true".equals(jsonObject.optString("mIsReplyCase", "false"));
            this.mPhotoShowToPublic = "true".equals(jsonObject.optString("mPhotoShowToPublic","false"));
            this.mSubscribeEDM = "true".equals(jsonObject.optString("mSubscribeEDM","false"));
            this.mAccActive = "true".equals(jsonObject.optString("mAccActive","false"));
            this.mIsLiked = "true".equals(jsonObject.optString("mIsLiked", "false"));
            this.mIsLikedMe = "true".equals(jsonObject.optString("mIsLikedMe", "false"));
            this.mIsUnreadRecord = "true".equals(jsonObject.optString("mIsUnreadRecord", "false"));
            this.mIsUnreadRecordSent = "true".equals(jsonObject.optString("mIsUnreadRecordSent", "false"));
            this.mIsBookmarked = "true".equals(jsonObject.optString("mIsBookmarked", "false"));
            this.mIsBlackListed = "true".equals(jsonObject.optString("mIsBlackListed", "false"));
            this.mIsBlocked = "true".equals(jsonObject.optString("mIsBlocked", "false"));
            this.mIsAskedUploadPic = "true".equals(jsonObject.optString("mIsAskedUploadPic", "false"));
            this.mIsbothLikeUnread = "true".equals(jsonObject.optString("mIsbothLikeUnread", "false"));

            // The numbers are stored as strings by toMapV2 through String.valueOf, for example -1
            // becomes "-1" and parses back to -1. A missing key falls back to "0".
            this.mReceiveEmailNotifyInterval   = Integer.parseInt(jsonObject.optString("mReceiveEmailNotifyInterval", "0"));
            this.mReceiveNotifyMsgInterval = Integer.parseInt(jsonObject.optString("mReceiveNotifyMsgInterval","0"));
            this.mReceiveBrowseNotifyInterval = Integer.parseInt(jsonObject.optString("mReceiveBrowseNotifyInterval","0"));
            this.mReceiveYNNotifyInterval = Integer.parseInt(jsonObject.optString("mReceiveYNNotifyInterval","0"));
            this.mReceiveBlogLikeNotifyInterval = Integer.parseInt(jsonObject.optString("mReceiveBlogLikeNotifyInterval","0"));
            // Negated comparison keeps the enabled-by-default rule. "true", a missing key or any
            // other text all give true, and only "false" turns the setting off.
            this.mEnableNotificationSound = !"false".equals(jsonObject.optString("mEnableNotificationSound","true"));
            this.mEnableNotificationVibrate = !"false".equals(jsonObject.optString("mEnableNotificationVibrate","true"));
            this.unreadEmailNum = Integer.parseInt(jsonObject.optString("unreadEmailNum","0"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the string map that toJSONStringV2 turns into the stored profile JSON. Keys mostly
     * follow field names, and every entry must have a matching read in the private String
     * constructor, or that value is lost after loadProfile. Booleans are written as "true"/"false"
     * and ints as decimal text.
     */
    public Map<String, String> toMapV2() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("mPkey", mPkey);
        result.put("mEmail", mEmail);
        result.put("mPassword", mPassword);
        result.put("mName", mName);
        result.put("mGender", mGender);
        result.put("mLocation", mLocation);
        result.put("mLocationKey", mLocationKey);
        result.put("mAge", mAge);
        result.put("mHeight", mHeight);
        result.put("mHeightKey", mHeightKey);
        result.put("mBloodType", mBloodType);
        result.put("mBloodTypeKey", mBloodTypeKey);
        result.put("mBodyType", mBodyType);
        result.put("mBodyTypeKey", mBodyTypeKey);
        result.put("mSalary", mSalary);
        result.put("mSalaryKey", mSalaryKey);
        result.put("mStar", mStar);
        result.put("mInfo", mInfo);
        result.put("mPhoto", mPhoto);
        result.put("mCountry", mCountry);
        result.put("mVipExpireDate", mVipExpireDate);
        result.put("mIndustry", mIndustry);
        result.put("mIndustryKey", mIndustryKey);
        result.put("mEducationLevel", mEducationLevel);
        result.put("mEducationLevelKey", mEducationLevelKey);
        result.put("mPersonality", mPersonality);
        result.put("mInterest", mInterest);
        result.put("mRelationship", mRelationship);
        result.put("mPersonalityKey", mPersonalityKey);
        result.put("mInterestKey", mInterestKey);
        result.put("mRelationshipKey", mRelationshipKey);
        result.put("mSmoke", mSmoke);
        result.put("mSmokeKey", mSmokeKey);
        result.put("mReligion", mReligion);
        result.put("mReligionKey", mReligionKey);
        result.put("mRace", mRace);
        result.put("mRaceKey", mRaceKey);
        result.put("mLoverCriteria", mLoverCriteria);
        result.put("mLoverCriteriaKey", mLoverCriteriaKey);
        result.put("mAgeFrom", mAgeFrom);
        result.put("mAgeFromKey", mAgeFromKey);
        result.put("mAgeTo", mAgeTo);
        result.put("mAgeToKey", mAgeToKey);
        result.put("mHeightFrom", mHeightFrom);
        result.put("mHeightFromKey", mHeightFromKey);
        result.put("mHeightTo", mHeightTo);
        result.put("mHeightToKey", mHeightToKey);
        result.put("mBirthday", mBirthday);
        result.put("mProfileApproved", mProfileApproved );
        result.put("mNameApproved", mNameApproved );
        result.put("mTempProfile", mTempProfile );
        result.put("mTempName", mTempName );

        result.put("mFaceBook", mFaceBook);
        result.put("mWhatsApp", mWhatsApp);
        result.put("mWeChat", mWeChat);
        result.put("mLine", mLine);
        result.put("mWeibo", mWeibo);
        result.put("mInstagram", mInstagram);

        result.put("latestMessage", latestMessage);
        result.put("showAtTop", showAtTop);
        result.put("msgDateText", msgDateText);
        result.put("msgTimeText", msgTimeText);
        result.put("msgDateTimeText", msgDateTimeText);
        result.put("randomKey", mRandomKey);

        // Plain unboxing of these Boolean fields; each of them is given a non-null default at
        // declaration and by both JSON constructors.
        result.put("mLockInEditProfile", mLockInEditProfile ? "true" : "false" );
        result.put("mEmailConfirmed", mEmailConfirmed ? "true" : "false" );
        result.put("mIsReplyCase", mIsReplyCase ? "true" : "false" );
        result.put("mPhotoShowToPublic" , mPhotoShowToPublic ? "true" : "false" );
        result.put("mSubscribeEDM" , mSubscribeEDM ? "true" : "false" );
        result.put("mAccActive" , mAccActive ? "true" : "false" );
        result.put("mIsLiked" , mIsLiked ? "true" : "false" );
        result.put("mIsLikedMe" , mIsLikedMe ? "true" : "false" );
        result.put("mIsUnreadRecord" , mIsUnreadRecord ? "true" : "false" );
        result.put("mIsUnreadRecordSent" , mIsUnreadRecordSent ? "true" : "false" );
        result.put("mIsBookmarked" , mIsBookmarked ? "true" : "false" );
        result.put("mIsBlackListed" , mIsBlackListed ? "true" : "false" );
        result.put("mIsBlocked" , mIsBlocked ? "true" : "false" );
        result.put("mIsAskedUploadPic" , mIsAskedUploadPic ? "true" : "false" );
        result.put("mIsbothLikeUnread" , mIsbothLikeUnread ? "true" : "false" );

        result.put("mReceiveEmailNotifyInterval" , String.valueOf(mReceiveEmailNotifyInterval));
        result.put("mReceiveNotifyMsgInterval" , String.valueOf(mReceiveNotifyMsgInterval));
        result.put("mReceiveBrowseNotifyInterval" , String.valueOf(mReceiveBrowseNotifyInterval));
        result.put("mReceiveYNNotifyInterval" , String.valueOf(mReceiveYNNotifyInterval));
        result.put("mReceiveBlogLikeNotifyInterval" , String.valueOf(mReceiveBlogLikeNotifyInterval));
        // Boolean.FALSE.equals maps both true and null to "true", so only an explicit false is
        // saved as "false", which the reader turns back into false.
        result.put("mEnableNotificationSound" , Boolean.FALSE.equals(mEnableNotificationSound) ? "false" : "true" );
        result.put("mEnableNotificationVibrate" , Boolean.FALSE.equals(mEnableNotificationVibrate) ? "false" : "true" );
        result.put("unreadEmailNum" , String.valueOf(unreadEmailNum));

        return result;
    }

    /**
     * Short form using server-style keys ("pkey", "displayLocation") plus the token. When no token
     * is set, the literal string "null" is stored rather than a missing entry.
     */
    public Map<String, String> toMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("pkey", mPkey);
        result.put("email", mEmail);
        result.put("password", mPassword);
        result.put("name", mName);
        result.put("gender", mGender);
        result.put("displayLocation", mLocation);
        if (mTokenInfo == null)
            result.put("Token", "null");
        else
            result.put("Token", mTokenInfo.toJSONString());
        return result;
    }

    public String toJSONString() {
        // JSON text of toMap. This differs from toJSONStringV2, whose output is the form
        // loadProfile can read back.
        return new JSONObject(toMap()).toString();
    }

    /**
     * Output stored by SaveProfile and parsed by the private String constructor.
     */
    public String toJSONStringV2() {
        return new JSONObject(toMapV2()).toString();
    }


    /**
     * True only when the browse, email, message and YN intervals are all -1; for example, three at
     * -1 and one at 0 returns false. mReceiveBlogLikeNotifyInterval does not take part in this
     * test.
     */
    public boolean isDisableNotification() {
        return (mReceiveBrowseNotifyInterval == -1 && mReceiveEmailNotifyInterval == -1 && mReceiveNotifyMsgInterval == -1 && mReceiveYNNotifyInterval==-1);
    }


    /**
     * Compares in lower case, so "Female" and "FEMALE" both count, while a null gender returns
     * false.
     */
    public boolean isFemale() {
        return mGender != null && mGender.toLowerCase().equals("female");
    }


    /**
     * Builds a short label such as "A, 25" from name "A" and age "25". With an empty or null name
     * it returns just the age, or "" when the age is also null. With a name but no age it returns
     * the name alone.
     */
    public String getNameAndAge(){

        String nameAndAge = "";

        if(mName != null && mName.length()>0){

            nameAndAge = mName;

            if(mAge != null && mAge.length()>0){

                nameAndAge += ", "+mAge;
            }

        }else{

           // An empty age string is returned as is here, so an empty name and an empty age give
           // "".
           nameAndAge = mAge != null ? mAge : "";
        }

        return nameAndAge;
    }


}
