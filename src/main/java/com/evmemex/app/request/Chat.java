/*
 * Holds one chat message (聊天紀錄內單筆), built either from a server/stored JSON object or locally for
 * an outgoing message. toMap and toJSONString write it back using the same keys the JSON
 * constructor reads, so a stored copy can be reloaded with Chat(String). getFileData checks an
 * attachment file and returns resized image data. When it cannot, it records a localized reason in
 * mTempImageUrlError.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.framework.ImagePicker.ImagePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//聊天紀錄內單筆
public class Chat {
    /**
     * Stored as mAfterKey when a local message is created with a null afterKey.
     */
    public static final String No_After_Key = "-1";
    public String mPkey;
    public String mMessage;
    public int mSender;
    public String mDate;
    public Boolean mCanSent;
    public String mActionURL;
    public String mActionText;
    public String msgDateText;
    public String msgTimeText;
    public Boolean mIsHide;
    public Boolean mIsBlur;
    public Boolean mByUserBC;
    public Boolean mIsNonSentMessage;
    public String mLocalKey;
    public String mAfterKey;
    public String mDisplayDate;
    public Boolean mSending = false;
    public String mType = "text";
    public String mTempImageUrl;
    public String mTempImageUrlError;
    public String mRandomKey;
    public String mUserPKey;


    /**
     * Builds an empty outgoing text message whose afterKey is "" rather than No_After_Key.
     */
    public Chat() {
        this("","", "text");
    }

    public Chat(JSONObject dict) throws JSONException {
        // With a null dict every field keeps its declared default: mSending false, mType "text",
        // the rest null.
        if (dict == null) return;
        this.mPkey = dict.optString("pkey", null);
        this.mMessage = dict.optString("message", null);
        // A missing sender defaults to 1, the same value locally created messages use.
        this.mSender = dict.optInt("sender", 1);
        this.mDate = dict.optString("date", null);
        this.mCanSent = dict.optBoolean("canSent", false);
        this.mActionURL = dict.optString("actionURL", null);
        this.mActionText = dict.optString("actionText", null);
        this.msgDateText = dict.optString("dateText", null);
        this.msgTimeText = dict.optString("timeText", null);
        this.mIsHide = dict.optBoolean("isHide", false);
        this.mIsBlur = dict.optBoolean("isBlur", false);
        this.mByUserBC = dict.optBoolean("byUserBC", false);
        this.mIsNonSentMessage = dict.optBoolean("mIsNonSentMessage", false);
        this.mLocalKey = dict.optString("mLocalKey", null);
        this.mAfterKey = dict.optString("mAfterKey", null);
        this.mType = dict.optString("type", "text");
        this.mDisplayDate = dict.optString("displayDate", null);
        this.mSending = false;
        // Unlike most string fields this defaults to "" instead of null, and the upload error is
        // always cleared on load.
        this.mTempImageUrl = dict.optString("tempImageUrl", "");
        this.mTempImageUrlError = "";
        this.mRandomKey = dict.optString("randomKey", null);
    }

    /**
     * Throws JSONException for malformed text, including an empty string.
     */
    public Chat(String jsonString) throws JSONException {
        this(new JSONObject(jsonString));
    }

    /**
     * Creates an unsent local message: mPkey is empty and mRandomKey stays null.
     */
    public Chat(String message, String afterKey, String type) {
        this.mPkey = "";
        this.mMessage = message;
        this.mSender = 1;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // The formatted timestamp has millisecond precision.
        this.mDate = dateFormat.format(new Date());

        this.mCanSent = true;
        this.mActionURL = "";
        this.mActionText = "";
        this.msgDateText = "Non-Used";
        this.msgTimeText = "Non-Used";
        this.mIsHide = false;
        this.mIsBlur = false;
        this.mByUserBC = false;
        this.mIsNonSentMessage = true;

        SimpleDateFormat localdateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // mLocalKey is a 17-digit millisecond timestamp; ChatDetailStorageHelper.removeChatDetail
        // finds the stored copy by this value.
        this.mLocalKey = localdateFormat.format(new Date());

        // A null afterKey becomes "-1" (No_After_Key).
        if (afterKey == null){
            this.mAfterKey = No_After_Key;
        } else {
            this.mAfterKey = afterKey;
        }

        this.mDisplayDate = "";
        this.mSending = false;
        this.mType = type;
        this.mTempImageUrl = "";
        this.mTempImageUrlError = "";
    }

    public Map<String, Object> toMap() {
        // mSending and mTempImageUrlError are not written, so they come back as false and "" after
        // a reload.
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("pkey", this.mPkey);
        dict.put("message", this.mMessage);
        dict.put("sender", this.mSender);
        dict.put("date", this.mDate);

        dict.put("canSent", this.mCanSent);
        dict.put("actionURL", this.mActionURL);
        dict.put("actionText", this.mActionText);
        dict.put("dateText", this.msgDateText);
        dict.put("timeText", this.msgTimeText);
        dict.put("isHide", this.mIsHide);
        dict.put("byUserBC", this.mByUserBC);
        dict.put("mIsNonSentMessage", this.mIsNonSentMessage);
        dict.put("mLocalKey", this.mLocalKey);
        dict.put("displayDate", this.mDisplayDate);
        dict.put("mAfterKey", this.mAfterKey);
        dict.put("type", this.mType);
        dict.put("tempImageUrl", mTempImageUrl);
        dict.put("randomKey", this.mRandomKey);

        return dict;
    }

    public String toJSONString() {
        JSONObject dict = new JSONObject(this.toMap());
        return dict.toString();
    }

    /**
     * Returns resized image data for jpg, jpeg, png or gif files; otherwise it returns null and
     * sets mTempImageUrlError to a localized reason.
     */
    public Object getFileData(Context context, File file) {
        if (file.exists()) {
            // The extension test trims and lower-cases the path, so "photo.PNG" is accepted.
            if(!file.getPath().trim().toLowerCase().endsWith(".jpg") && !file.getPath().trim().toLowerCase().endsWith(".jpeg") && !file.getPath().trim().toLowerCase().endsWith(".png") && !file.getPath().trim().toLowerCase().endsWith(".gif")){
                // The limit is 10 * 1024 * 1000 = 10,240,000 bytes.
                if (file.length() > 10 * 1024 * 1000) {
                    mTempImageUrlError = context.getResources().getString(R.string.upload_failure_reason_file_more_than_10mb_faild);
                } else {
                    // Takes the text after the last dot; "report.pdf" gives "pdf", and a path with
                    // no dot yields the whole path.
                    String fileExtension = file.getPath().trim().split("\\.")[file.getPath().trim().split("\\.").length - 1];
                    mTempImageUrlError = context.getResources().getString(R.string.upload_failure_reason_file_not_support_extension) + fileExtension + "\n" + context.getResources().getString(R.string.upload_failure_reason_file_wrong_format);
                }
            } else {
                // Passes a 1 * 1024 * 1000 = 1,024,000 byte size target; a null result is reported
                // as a wrong-format error.
                Object imageData = ImagePicker.resizeImageWithSize(file, 1 * 1024 * 1000);
                if(imageData != null){
                    return imageData;
                }
                mTempImageUrlError = context.getResources().getString(R.string.upload_failure_reason_file_wrong_format);
            }
        } else {
            mTempImageUrlError = context.getResources().getString(R.string.upload_failure_reason_file_not_found);
        }
        return null;
    }
}
