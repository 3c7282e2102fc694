/*
 * Holds app-wide configuration received as JSON in one lazily created instance, storing each
 * parsed value through the inherited addType so callers can read it back later, as
 * AppNotificationSetting does with getIntegerValue. addLocalizedSelection groups
 * type/id/description records into one ordered id-to-description map per type. The two
 * addOtherType overloads store either every top-level field of an object as a string, or a list of
 * string maps under one id.
 */
package com.evmemex.app.content.global;

import android.util.Log;

import com.evmemex.app.framework.other.BuildInType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBuildInType extends BuildInType {
    /**
     * Read by AppNotificationSetting, where each defaults to 5 and the interval is treated as
     * minutes.
     */
    public static final String NotificationSetting_ShowAlertCount = "maxPromptNum";
    public static final String NotificationSetting_ShowAlertInterval = "promptInterval";
    public static final String TimerInterval_ChatPage = "chatPage";
    public static final String TimerInterval_ChatMemberListing = "listingPage";
    public static final String TimerInterval_OtherPage = "otherPage";
    public static final String TimerInterval_RefreshListingData = "refreshListingData";
    public static final String TimerInterval_RefreshListingDataManually = "refreshListingDataManually";
    public static final String TimerInterval_UpdateLoginDetails = "updateLoginDetails";

    public static final String PreLoadPage = "appPreLoadPage";
    public static final String PaymentTerms = "paymentTerms";
    public static final String Retry_MaxRetryCount = "maxRetryCount";
    public static final String Retry_GetDataFailRetryInterval = "getDataFailRetryInterval";
    public static final String Retry_RetryGetDataFailRetryInterval = "retryGetDataFailRetryInterval";

    public static String RefreshType_BadgeReload = "otherPage";

    public static final String YesNo_MaxInQueue = "yesNoMaxInQueue";
    public static final String YesNo_SendInterval = "yesNoSendInterval";

    public static final String flagOfIsFirstClickYes = "IsFirstClickYes";
    public static final String flagOfIsFirstClickNo = "IsFirstClickNo";
    public static final String flagOfIsFirstClickAddPhoto = "IsFirstClickAddPhoto";

    public static final String Email_Admin = "admin";
    public static final String Email_Marketing = "marketing";
    public static final String Email_Support = "support";

    public static final int POPUP_NONE = 0;
    public static final int POPUP_FREE_CHAT_MSG_REMINDER = 1;
    public static final int POPUP_PENDING_CHAT_MSG_REMINDER = 2;
    public static final int POPUP_UPLOAD_PHOTO_REMINDER = 3;
    public static final int POPUP_FILLIN_PROFILE_REMINDER = 4;
    public static final int POPUP_EMAIL_CONFIRMATION_REMINDER = 5;
    public static final int POPUP_USERBCCHAT = 6;
    public static final int POPUP_CHAT_RECOMMEND_BOX = 7;
    public static final int POPUP_FILLIN_LANGUAGE = 8;
    public static final int POPUP_PAYMENT = 10;
    public static final int POPUP_TrialBecomeVIP = 12;
    public static final int POPUP_NoVipBecomeTrial = 13;

    public static final int REDIRECT_NONE = 0;
    public static final int REDIRECT_PAYMENT = 1;
    public static final int REDIRECT_CHAT = 2;
    public static final int REDIRECT_SMS = 11;

    /**
     * Created on the first call to SharedBuildType and reused afterwards, so every addType call
     * from any caller fills this same object.
     */
    private static AppBuildInType sBuildInType = null;

    public static AppBuildInType SharedBuildType() {
        if (sBuildInType == null) {
            sBuildInType = new AppBuildInType();
        }
        return sBuildInType;
    }

    /**
     * Private, so SharedBuildType is the only way to get an instance.
     */
    private AppBuildInType() {
    }

    public void addLocalizedSelection(JSONArray response) {
        if (response == null) return;

        // LinkedHashMap keeps types, and ids within a type, in the order they first appear in the
        // array.
        Map<String, Map<String, String>> selection = new LinkedHashMap<>();
        for (int i = 0; i < response.length(); i++) {
            try {
                JSONObject jsonObject = response.getJSONObject(i);
                // Records without a type are grouped under the literal key FailToGetType. A
                // missing id or description becomes an empty string, so several id-less records of
                // one type collapse into a single entry.
                String type = jsonObject.optString("type", "FailToGetType");
                String key = jsonObject.optString("id", "");
                String description = jsonObject.optString("description", "");
                // A repeated id within the same type overwrites the earlier description but keeps
                // its original position. For example, (lang,en,English), (lang,fr,French),
                // (lang,en,Eng) give lang -> {en: Eng, fr: French}.
                if (selection.containsKey(type)) {
                    selection.get(type).put(key, description);
                } else {
                    selection.put(type, new LinkedHashMap<>());
                    selection.get(type).put(key, description);
                }
            } catch (Exception e) {
                Log.e("AppBuildInType", "Error: Some Key Cannot Add");
            }
        }

        Set<String> listKey = selection.keySet();
        for (String key: listKey) {
            try {
                // Each type's map goes through SortingMap before being stored under the type name.
                // A failure for one type is ignored silently, and the other types are still added.
                Map s = SortingMap(selection.get(key));
                addType(key, s);
            } catch (Exception e) {}
        }
    }

    public void addOtherType(JSONObject response) throws JSONException {

        Iterator<String> it = response.keys();

        while (it.hasNext()) {
            String key = it.next();
            try {

                // Every value is stored in string form, so a number 5 becomes "5" and a nested
                // object or array becomes its JSON text.
                String value = String.valueOf(response.get(key));
                addType(key, value);
            } catch (Exception e) {
                Log.e("AppBuildInType", "Error: Cannot add key:" + key);
            }
        }

    }

    public void addOtherType(String id, JSONArray jsonArray) throws JSONException {

        List array = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            // getJSONObject is outside any try, so a single non-object element throws
            // JSONException out of the method, and nothing is stored under id.
            JSONObject response = jsonArray.getJSONObject(i);

            Map<String, String> selection = new LinkedHashMap<>();
            Iterator<String> it = response.keys();

            while (it.hasNext()) {
                String key = it.next();
                try {

                    String value = String.valueOf(response.get(key));
                    selection.put(key, value);
                } catch (Exception e) {
                    Log.e("AppBuildInType", "Error: Cannot add key:" + key);
                }
            }
            // Each element becomes its own map of field name to string value. The list is stored
            // under id only after every element has been read.
            array.add(selection);
        }

        addType(id, array);

    }

}
