/*
 * Holds the settings of one popup as parsed from a server JSON object, and remembers per popup
 * kind when it was last shown. toDialogData builds every instance, reading each field from a plain
 * key and, for many fields, falling back to a "freeTrial…" key, and it also fills the country-code
 * and member lists. canShowWithInterval and saveShowTime share the SharedPreferences file
 * "DialogDatas", keyed by deviceFlag(). Once saveShowTime records a close, the same popup kind is
 * held back for notShowWithIn seconds. Both read preferences through the application's current
 * activity, so one must be set whenever they run.
 */
package com.evmemex.app.content.activity.Dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.helper.ActivityResultHelper;
import com.evmemex.app.request.CountryCode;
import com.evmemex.app.request.Member;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogData {

    /**
     * Set true by the queue once this popup's activity has been started; a queued entry still
     * false here is one that is not yet on screen.
     */
    public boolean isPopupShow = false;
    /**
     * Seconds the queue waits after this popup closes before it shows the next entry.
     */
    public int delayTime = 0;
    /**
     * The launch intent, kept so the popup activity that opens can be matched back to this entry
     * through its timestamp extra.
     */
    public Intent intent;
    public int requestCode;
    /**
     * Filled in when the launched popup activity registers itself from its onCreate.
     */
    public DialogBaseActivity activity;
    /**
     * Receives the popup's activity result after the queue has recorded the show time.
     */
    public ActivityResultHelper.Callback callback;


    /**
     * With 0, any earlier show counts as long enough ago, because any positive gap in milliseconds
     * is greater than 0.
     */
    public int notShowWithIn = 0;//seconds
    /**
     * When true, the queue shows the popup even if the interval has not passed or the current
     * screen is one it normally skips.
     */
    public boolean showAtAnyView = false;
    /**
     * redirectActionType and showPopUpType pick the screen that opens; 0 means unset. Together
     * they form the preference key and the duplicate check.
     */
    public int redirectActionType = 0;
    public int showPopUpType = 0;
    public static final String DeviceFlagWithPopupType = "PopupData_";

    public String source = "";

    public String title = "";
    public String content = "";
    public String productID = "";
    public String description = "";
    public String redirectUrl = "";

    public String planNum = "";
    public String paymentMethod = "";



    //show message
    public String message;
    public String terms = "";


    //Popup Content for Become Free Trial VIP Popup
    public String header = "";
    public String icon = "";
    public String cannotReceive = "";
    public String sendCouponMethod = "";
    public String receiveBy = "";
    public String receiveByIcon = "";
    public ArrayList<CountryCode> phoneCountryCodeArrayList = new ArrayList<>();


    public String smsProvider;
    public String userCountry;
    public String desc;

    /**
     * Private, so instances come only from toDialogData.
     */
    private DialogData() {
    }

    /**
     * Example: showPopUpType 12 with redirectActionType 0 gives "PopupData_12_0", so popups that
     * share both types also share one last-shown time.
     */
    public String deviceFlag() {
        return DeviceFlagWithPopupType + showPopUpType+"_"+redirectActionType;
    }

    public Long currentTime() {
        return new Date().getTime();// milliseconds since 1970
    }

    /**
     * Example: notShowWithIn 3600 with a show 30 minutes ago gives 1,800,000 ms, which is not
     * above 3,600,000 ms, so the result is false.
     */
    public boolean canShowWithInterval() {


        SharedPreferences savedDatas = MyApplication.getApplication().mCurrentActivity.getSharedPreferences("DialogDatas", 0);
        long lastTime = savedDatas.getLong(deviceFlag(), 0);

        // 0 is the default getLong returns when this kind has never been saved.
        if (lastTime == 0)
            return true;
        else if (currentTime() - lastTime > notShowWithIn * 1000L)
            return true;

        return false;
    }

    /**
     * apply() writes asynchronously, but the in-memory value is visible to the next
     * canShowWithInterval call at once.
     */
    public void saveShowTime() {

        SharedPreferences savedDatas = MyApplication.getApplication().mCurrentActivity.getSharedPreferences("DialogDatas", 0);
        savedDatas.edit().putLong(deviceFlag(), currentTime()).apply();
    }


    /**
     * Package-private and filled only from the "memberDatas" array.
     */
    ArrayList<Member> memberList = new ArrayList<>();

    /**
     * Lets this entry bypass both the interval and the screen filter in the queue.
     */
    public void setShowAnyWhere() {
        notShowWithIn = 0;
        showAtAnyView = true;
    }

    /**
     * Returns null if anything throws, for example when a country-code or member element is not a
     * JSON object. optString with a fallback uses the "freeTrial…" key only when the plain key is
     * absent.
     */
    public static DialogData toDialogData(JSONObject jsonObject) {
        try {
            DialogData data = new DialogData();
            data.message = jsonObject.optString("message", "");
            data.delayTime = jsonObject.optInt("delayTime", 0);
            data.notShowWithIn = jsonObject.optInt("notShowWithIn", 0);
            data.redirectActionType = jsonObject.optInt("redirectActionType", 0);
            data.showPopUpType = jsonObject.optInt("showPopUpType", 0);
            data.terms = jsonObject.optString("terms", jsonObject.optString("freeTrialTerms", ""));


            // The plain list wins; the free-trial list is read only when "countryCodeList" is
            // missing or is not an array.
            JSONArray countryCodeArray = jsonObject.optJSONArray("countryCodeList");

            if (countryCodeArray == null) {
                countryCodeArray = jsonObject.optJSONArray("freeTrialCountryCodeList");
            }

            if (countryCodeArray != null) {
                for (int i = 0; i < countryCodeArray.length(); i++) {
                    JSONObject entry = countryCodeArray.getJSONObject(i);

                    data.phoneCountryCodeArrayList.add(new CountryCode(entry));
                }
            }

            data.userCountry = jsonObject.optString("userCountry", "");
            // desc and content both come from "content", but only content also falls back to
            // "freeTrialcontent".
            data.desc = jsonObject.optString("content", "");
            data.smsProvider = jsonObject.optString("smsProvider", "");

            data.icon = jsonObject.optString("icon", jsonObject.optString("freeTrialIcon", ""));
            data.paymentMethod = jsonObject.optString("paymentMethod", jsonObject.optString("freeTrialPaymentMethod", ""));
            data.header = jsonObject.optString("header", jsonObject.optString("freeTrialheader", ""));

            data.cannotReceive = jsonObject.optString("cannotReceive", jsonObject.optString("freeTrialcannotReceive", ""));
            data.sendCouponMethod = jsonObject.optString("sendCouponMethod", jsonObject.optString("freeTrialSendCouponMethod", ""));
            data.receiveBy = jsonObject.optString("receiveBy", jsonObject.optString("freeTrialreceiveBy", ""));
            data.receiveByIcon = jsonObject.optString("receiveByIcon", jsonObject.optString("freeTrialreceiveByIcon", ""));

            data.source = jsonObject.optString("source", "");
            data.planNum = jsonObject.optString("planNum", "");
            data.redirectUrl = jsonObject.optString("redirectUrl", "");
            data.title = jsonObject.optString("title", jsonObject.optString("freeTrialHeader", ""));
            data.content = jsonObject.optString("content", jsonObject.optString("freeTrialcontent", ""));
            data.productID = jsonObject.optString("productID", jsonObject.optString("freeTrialPlanProductID", ""));
            data.description = jsonObject.optString("description", jsonObject.optString("freeTrialDescription"));

            JSONArray memberArray = jsonObject.optJSONArray("memberDatas");

            if (memberArray != null) {
                for (int i = 0; i < memberArray.length(); i++) {
                    JSONObject entry = memberArray.getJSONObject(i);
                    data.memberList.add(new Member(entry));
                }
            }


            return data;
        } catch (Exception ex) {
            Log.e("ChungTest", "DialogData-ex:" + ex);
        }
        return null;
    }
}
