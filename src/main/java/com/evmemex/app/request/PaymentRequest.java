/*
 * Issues payment API calls and hands the parsed results to one GetListDelegate. Each public method
 * posts an authenticated request tagged with a PaymentRequestType constant. didConnectionFinished
 * then switches on that tag to parse the matching resultDict shape into Payment, PaymentFeature,
 * Coupon or CountryCode objects. Only a result of "1" reaches a success callback. Every other
 * reply, a parse failure or a transport failure goes to didPaymentRequest_Error. GetListDelegate
 * gives empty defaults for all success callbacks, so a caller overrides only those it uses, plus
 * the required error callback.
 */
package com.evmemex.app.request;

import android.content.Context;
import android.text.TextUtils;

import com.evmemex.app.R;
import com.evmemex.app.content.activity.Dialog.DialogData;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Request tags compared in didConnectionFinished; getCoupon and getCouponBySMS share
     * PaymentRequestType_GetCoupon and so reach the same callback.
     */
    public static final int PaymentRequestType_GetList                  = 1;
    public static final int PaymentRequestType_CancelRecurring          = 2;
    public static final int PaymentRequestType_GetPlanList              = 3;
    public static final int PaymentRequestType_GetCoupon                = 4;
    public static final int PaymentRequestType_GetFreeTrial             = 5;
    public static final int PaymentRequestType_GetStripeTrialUpgradeVIP = 6;

    private Context mContext;
    /**
     * Receives the outcome of every request type sent through this instance; when null, all
     * replies are dropped.
     */
    public GetListDelegate mGetListDelegate;

    public PaymentRequest(Context context){
        this.mContext = context;
    }

    //
    // Connection Stuffs ...
    //

    public void getPlantList(String formatFunction, String formatMemberPhoto, String formatMessage){
        // Each format argument is sent only when non-null and non-empty, so passing null or ""
        // leaves that key out of the request.
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();

        if(formatFunction != null && formatFunction.length() > 0)
            keyValuePairList.add("formatFunction", formatFunction);

        if(formatMemberPhoto != null && formatMemberPhoto.length() > 0)
            keyValuePairList.add("formatMemberPhoto", formatMemberPhoto);

        if(formatMessage != null && formatMessage.length() > 0)
            keyValuePairList.add("formatMessage", formatMessage);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/PlanListing", keyValuePairList, PaymentRequestType_GetPlanList);
    }

    public void getList(){
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/Listing", keyValuePairList, PaymentRequestType_GetList);
    }

    public void doCancelRecurring(){
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();
        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/CancelRecurring", keyValuePairList, PaymentRequestType_CancelRecurring);
    }

    public void getCoupon(String email){
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();

        // TextUtils.isEmpty treats null and "" alike, so an absent email sends the request with no
        // Email key.
        if (!TextUtils.isEmpty(email))
            keyValuePairList.add("Email", email);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/sendCoupon", keyValuePairList, PaymentRequestType_GetCoupon);
    }

    public void getCouponBySMS(String phoneNumber, CountryCode countryCode){
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();

        // countryCode must be non-null; its getDescription value is sent under CountryCode
        // alongside the raw phone number.
        keyValuePairList.add("CountryCode", countryCode.getDescription());
        keyValuePairList.add("phoneNo", phoneNumber);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/sendCouponBySMS", keyValuePairList, PaymentRequestType_GetCoupon);
    }

    public void getTrialBySMS(String phoneNumber, CountryCode countryCode){
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();

        // Same payload as getCouponBySMS, but tagged GetFreeTrial, so the reply goes to the
        // free-trial callback.
        keyValuePairList.add("CountryCode", countryCode.getDescription());
        keyValuePairList.add("phoneNo", phoneNumber);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Payment/sendTrialBySMS", keyValuePairList, PaymentRequestType_GetFreeTrial);
    }

    public void getStripeTrialUpgradeVIP(String planNumber){
        ETKeyValuePairList keyValuePairList = new ETKeyValuePairList();

        // planNumber is sent as-is, even when null.
        keyValuePairList.add("planNum", planNumber);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/Stripe/TrialUpgradeVIP", keyValuePairList, PaymentRequestType_GetStripeTrialUpgradeVIP);
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject json) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int connectionType = urlConnection.connectionType;

        // Starts as the localized fail text, used only when resultDict is missing; once resultDict
        // exists it is replaced by the server's message, which may be "".
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        DialogData dialogData = null;
        try {
            if (json.has("resultDict")) {
                JSONObject resultDict = json.getJSONObject("resultDict");

                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                // Parsed before the result check so the error path can also pass the server's
                // dialog data to the delegate.
                dialogData = DialogData.toDialogData(resultDict);

                if (result.equals("1")) {

                    switch (connectionType) {
                        case PaymentRequestType_GetList: {
                            // getJSONArray throws when paymentDatas is missing, which sends the
                            // reply to the error callback with the server message.
                            JSONArray paymentDatas = resultDict.getJSONArray("paymentDatas");

                            boolean hasRecurring = resultDict.optBoolean("hasRecurring", false);
                            boolean hasiTunesRecurring = resultDict.optBoolean("hasiTunesRecurring", false);

                            String cancelledRecurringDate = resultDict.optString("cancelledRecurringDate", "");

                            // Blanks any date whose text holds "null", such as the literal "null",
                            // so callers see "" for "no cancelled date".
                            if (cancelledRecurringDate.contains("null"))
                                cancelledRecurringDate = "";

                            // Optional; when absent the delegate gets an empty list rather than
                            // null.
                            JSONArray jsonArrayCancelRecurring = resultDict.optJSONArray("cancelRecurringInfo");

                            ArrayList<PaymentCancelRecurring> cancelRecurringInfo = new ArrayList<>();
                            ArrayList<Payment> dataList = new ArrayList<>();

                            for (int idx = 0; idx < paymentDatas.length(); idx++) {
                                JSONObject data = paymentDatas.getJSONObject(idx);

                                Payment payment = new Payment(data);

                                dataList.add(payment);
                            }

                            if(jsonArrayCancelRecurring != null) {
                                for(int i = 0; i< jsonArrayCancelRecurring.length(); i++){
                                    JSONObject data = jsonArrayCancelRecurring.getJSONObject(i);
                                    cancelRecurringInfo.add(new PaymentCancelRecurring(data));
                                }
                            }

                            if (mGetListDelegate != null)
                                mGetListDelegate.didPaymentRequest_GetListFinished(dataList, hasRecurring, hasiTunesRecurring,cancelledRecurringDate, cancelRecurringInfo);

                            break;
                        }
                        case PaymentRequestType_GetPlanList: {
                            // Each plan index falls back to 0, so when a key is missing the plan
                            // at server index 0 gets that flag.
                            int defaultPlanNum = resultDict.optInt("defaultPlanNum", 0);
                            int bestPricePlanNum = resultDict.optInt("bestPricePlanNum", 0);
                            int popularPlanNum = resultDict.optInt("popularPlanNum", 0);
                            int groupNum = resultDict.optInt("groupNum", 0);

                            String popupTitle = resultDict.optString("popupTitle", null);
                            String popupMessage = resultDict.optString("popupMessage", null);
                            String discountImage = resultDict.optString("discountImage", null);

                            boolean showSelectMethodPopup = resultDict.optBoolean("showSelectMethodPopup", false);

                            boolean showExclusiveFunctionTag = resultDict.optBoolean("showExclusiveFunctionTag", false);
                            String exclusiveFunctionIcon = resultDict.optString("exclusiveFunctionIcon", "");
                            ArrayList<PaymentFeature> basicFunction = new ArrayList<>();

                            JSONArray jsonArrayBasicFunction = resultDict.optJSONArray("basicFunction");

                            if(jsonArrayBasicFunction != null) {
                                for (int i = 0; i < jsonArrayBasicFunction.length(); i++) {
                                    JSONObject data = jsonArrayBasicFunction.getJSONObject(i);
                                    basicFunction.add(new PaymentFeature(data));
                                }
                            }

                            // Required; a missing array throws and turns the whole reply into an
                            // error.
                            JSONArray paymentPlanDatas = resultDict.getJSONArray("paymentPlanDatas");

                            ArrayList<Payment> paymentPlanDataList = new ArrayList<>();

                            // Walks the server array backwards, so the list is reversed, but the
                            // flags compare the server index. With 4 plans and defaultPlanNum 0,
                            // the server's first plan is flagged and becomes the last list
                            // element. With 3 plans and defaultPlanNum 1, the flagged plan stays
                            // in the middle.
                            for (int idx = paymentPlanDatas.length() - 1; idx >= 0; idx--) {
                                JSONObject data = paymentPlanDatas.getJSONObject(idx);

                                Payment payment = new Payment(data);

                                paymentPlanDataList.add(payment);

                                // The checks are independent, so one plan can be default, best
                                // price and popular at once.
                                if (defaultPlanNum == idx)
                                    payment.isDefaultPlan = true;

                                if (bestPricePlanNum == idx)
                                    payment.isBestPricePlan = true;

                                if (popularPlanNum == idx)
                                    payment.isPopularPlan = true;
                            }

                            // Each Coupon field is overwritten only when its key is present; the
                            // getters throw on a value of the wrong type, which sends the reply to
                            // the error path.
                            Coupon coupon = new Coupon();

                            if (resultDict.has("showCoupon"))
                                coupon.showCoupon = resultDict.getBoolean("showCoupon");

                            if (resultDict.has("showCouponBanner"))
                                coupon.showCouponBanner = resultDict.getBoolean("showCouponBanner");

                            if (resultDict.has("couponAmount"))
                                coupon.couponAmount = resultDict.getString("couponAmount");

                            if (resultDict.has("bannerType"))
                                coupon.bannerType = resultDict.getInt("bannerType");

                            if (resultDict.has("bannerURL"))
                                coupon.bannerURL = resultDict.getString("bannerURL");

                            if (resultDict.has("freeTrialPlanProductID"))
                                coupon.freeTrialPlanProductID = resultDict.getString("freeTrialPlanProductID");

                            boolean hasResumePurchase = resultDict.optBoolean("hasResumePurchase", false);
                            boolean canUseBrowseRecord = resultDict.optBoolean("canUseBrowseRecord", false);

                            // Missing availablePaymentMethod becomes "" and missing currency
                            // becomes "$"; discountImage is passed as the imageUrl argument.
                            if (mGetListDelegate != null)
                                mGetListDelegate.didPaymentRequest_GetPlanListFinished(paymentPlanDataList, resultDict.optString("availablePaymentMethod", ""), hasResumePurchase, canUseBrowseRecord, resultDict.optString("currency", "$"), groupNum, basicFunction, popupTitle, popupMessage, discountImage, showSelectMethodPopup, exclusiveFunctionIcon, showExclusiveFunctionTag ,coupon, dialogData);

                            break;
                        } case PaymentRequestType_GetCoupon: {

                            // Reads the same keys as the free-trial case, including
                            // sendCouponMethod, and maps receiveBy and receiveByIcon to sendBy and
                            // sendByIcon.
                            String descriptionMethod = resultDict.optString("sendCouponMethod", "");
                            String header = resultDict.optString("header", "");
                            String content = resultDict.optString("content", "");
                            String cannotReceive = resultDict.optString("cannotReceive","");
                            String sendBy = resultDict.optString("receiveBy", "");
                            String sendByIcon = resultDict.optString("receiveByIcon", "");

                            JSONArray jsonArrayCountryCodes = resultDict.optJSONArray("countryCodeList");

                            ArrayList<CountryCode> countryCodeList = new ArrayList<>();

                            if(jsonArrayCountryCodes != null) {
                                for(int idx = 0; idx < jsonArrayCountryCodes.length(); idx++){
                                    // optJSONObject returns null for entries that are not objects,
                                    // so those entries are skipped without aborting the list.
                                    JSONObject object = jsonArrayCountryCodes.optJSONObject(idx);

                                    if(object != null)
                                        countryCodeList.add(new CountryCode(object));
                                }
                            }

                            if (mGetListDelegate != null)
                                mGetListDelegate.didPaymentRequest_GetCouponFinished(countryCodeList, descriptionMethod, header, content, cannotReceive, message, sendBy, sendByIcon);

                            break;
                        }
                        case PaymentRequestType_GetFreeTrial: {

                            // Free-trial replies share the coupon reply's shape; only the callback
                            // differs.
                            String descriptionMethod = resultDict.optString("sendCouponMethod", "");
                            String header = resultDict.optString("header", "");
                            String content = resultDict.optString("content", "");
                            String cannotReceive = resultDict.optString("cannotReceive","");
                            String sendBy = resultDict.optString("receiveBy", "");
                            String sendByIcon = resultDict.optString("receiveByIcon", "");

                            JSONArray jsonArrayCountryCodes = resultDict.optJSONArray("countryCodeList");

                            ArrayList<CountryCode> countryCodeList = new ArrayList<>();

                            if(jsonArrayCountryCodes != null) {
                                for(int idx = 0; idx < jsonArrayCountryCodes.length(); idx++){
                                    JSONObject object = jsonArrayCountryCodes.optJSONObject(idx);

                                    if(object != null)
                                        countryCodeList.add(new CountryCode(object));
                                }
                            }

                            if (mGetListDelegate != null)
                                mGetListDelegate.didPaymentRequest_GetFreeTrialFinished(countryCodeList, descriptionMethod, header, content, cannotReceive, message, sendBy, sendByIcon);

                            break;
                        }
                        case PaymentRequestType_CancelRecurring: {

                            if (mGetListDelegate != null)
                                mGetListDelegate.didPaymentRequest_CancelRecurringFinished(message);

                            break;
                        }
                        case PaymentRequestType_GetStripeTrialUpgradeVIP: {

                            if (mGetListDelegate != null)
                                mGetListDelegate.didPaymentRequest_GetStripeTrialUpgradeVIP(message, dialogData);

                            break;
                        }
                    }

                    // Stops a handled success from also reaching the error callback; a success
                    // reply with an unknown tag is dropped silently.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when resultDict is missing, result is not "1", or a required key threw.
        // dialogData is whatever was parsed before that point, and is null if resultDict was
        // absent.
        if(mGetListDelegate != null)
            mGetListDelegate.didPaymentRequest_Error(this, connectionType, message, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode, dialogData);
    }


    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType error) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;

        int connectionType = urlConnection.connectionType;
        // Transport failures have no server body, so dialogData is passed as null and the error
        // type comes from the connection.
        String errorMessage = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if(mGetListDelegate != null)
            mGetListDelegate.didPaymentRequest_Error(this, connectionType, errorMessage, error, connection.connectionResponseCode, null);
    }

    //
    // Delegate Stuffs ...
    //

    public interface GetListDelegate {

        /**
         * The only callback without a default body, so every delegate must handle errors.
         */
        void didPaymentRequest_Error(PaymentRequest request, int connectionType, String message, ETConnection.ConnectionErrorType error, int responseCode , DialogData dialogData);

        /**
         * Empty defaults let each screen override only the callbacks for the requests it sends.
         */
        default void didPaymentRequest_GetListFinished(ArrayList<Payment> data, boolean hasRecurring, boolean hasiTunesRecurring, String cancelledRecurringDate, ArrayList<PaymentCancelRecurring> cancelRecurringInfo) {}

        default void didPaymentRequest_GetPlanListFinished(ArrayList<Payment> data, String availablePaymentMethod, boolean hasResumePurchase, boolean canUseBrowseRecord, String currency, int groupNum, ArrayList<PaymentFeature> basicFunction, String popupTitle, String popupMessage, String imageUrl, boolean showSelectMethodPopup, String exclusiveFunctionIcon, boolean showExclusiveFunctionTag,Coupon coupon, DialogData dialogData) {}

        default void didPaymentRequest_GetCouponFinished(ArrayList<CountryCode> countryCodeList, String descriptionMethod, String header, String content, String cannotReceive, String message, String sendBy, String sendByIcon) {}

        default void didPaymentRequest_GetFreeTrialFinished(ArrayList<CountryCode> countryCodeList, String descriptionMethod, String header, String content, String cannotReceive, String message, String sendBy, String sendByIcon) {}

        default void didPaymentRequest_CancelRecurringFinished(String message) {}

        default void didPaymentRequest_GetStripeTrialUpgradeVIP(String message, DialogData dialogData) {}

    }

}
