package com.evmemex.app.request;

import com.evmemex.app.framework.connection.ETKeyValuePairList;

import org.json.JSONObject;

/**
 * The member's broadcast (greeting) message setting: a custom message or a chosen template,
 * where it is used, and the template list (template key to text).
 */
public class UserBCChat {
    public String mCustomMessage;
    /**
     * Null, blank or the text "null" all mean no template.
     */
    public String mTemplateKey;
    /**
     * "true" / "false" text, or null / "null" when not reviewed.
     */
    public String mApprovalStatus;
    public boolean mUsedByYesNo = false;
    public boolean mUsedByUserBCChat = false;
    public boolean mNotShowSelectMessage = false;
    public boolean mAutoSelectFirstMsg = false;
    public ETKeyValuePairList mTemplatesSelection = new ETKeyValuePairList();

    public UserBCChat() {
    }

    /**
     * From resultDict.userBCChatData. Missing string keys become null.
     */
    public UserBCChat(JSONObject json) {
        mCustomMessage = json.optString("customMessage", null);
        mTemplateKey = json.optString("templateKey", null);
        mApprovalStatus = json.optString("approvalStatus", null);
        mUsedByYesNo = json.optBoolean("usedByYesNo", false);
        mUsedByUserBCChat = json.optBoolean("usedByUserBCChat", false);
        mNotShowSelectMessage = json.optBoolean("notShowSelectMessage", false);
        mAutoSelectFirstMsg = json.optBoolean("autoSelectFirstMsg", false);
    }
}
