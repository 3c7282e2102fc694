/*
 * Fetches the FAQ listing and the answer to one question by POST, choosing the authenticated or
 * plain post each time according to whether a token is selected. Replies arrive in
 * didConnectionFinished, which reads resultDict. When result is "1" it picks a parser by the
 * connection's type and hands the parsed data to mDelegate. Any other reply goes to a single error
 * callback with the server's message and its redirect and popup hints. Transport failures go
 * through didConnectionFailed to the same callback with the localized failure text and zero hints.
 */
package com.evmemex.app.request;

import android.content.Context;

import com.evmemex.app.R;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ConnectionBase;
import com.evmemex.app.framework.connection.ETConnection;
import com.evmemex.app.framework.connection.ETKeyValuePair;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.connection.authorization.TokenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the FAQ questions (grouped by category) and the answer of one question. Both calls are
 * sent with the token when one is selected, and without it otherwise.
 */
public class FAQRequest extends ConnectionBase implements ETConnection.ETConnectionListener {

    /**
     * Request ids read back from the connection's connectionType, both to pick the parser on
     * success and to tag errors.
     */
    public static final int FAQRequestType_GetQuestion = 1;
    public static final int FAQRequestType_GetAnswer = 2;

    /**
     * Needed only to load the fallback failure string from resources.
     */
    private Context mContext;

    /**
     * Read when the reply arrives, not when the request is sent, so the delegate present at that
     * moment is the one notified; null drops results and errors alike.
     */
    public Delegate mDelegate;

    public FAQRequest(Context context) {
        mContext = context;
    }

    public void getQuestion() {
        ETKeyValuePairList data = new ETKeyValuePairList();

        // Empty body, because the listing takes no parameters.
        post(AppGlobal.Server_Api + "/api/FAQ/Listing", data, FAQRequestType_GetQuestion);
    }

    public void getAnswer(String questionKey) {
        ETKeyValuePairList data = new ETKeyValuePairList();
        // This value is read back from the connection in the GetAnswer branch, so the answer can
        // be labelled without a field on this object.
        data.add("questionKey", questionKey);

        post(AppGlobal.Server_Api + "/api/FAQ/Get", data, FAQRequestType_GetAnswer);
    }

    private void post(String url, ETKeyValuePairList data, int requestType) {
        // The token is checked on every call, so a login or logout between two calls changes how
        // the next one is sent.
        if (TokenHelper.Selected_TokenInfo != null) {
            postRequestWithAuth(url, data, requestType);
        } else {
            postRequest(url, data, requestType);
        }
    }

    @Override
    public void didConnectionFinished(ETConnection connection, JSONObject response) {
        ETUrlConnection urlConnection = (ETUrlConnection) connection;
        int requestType = urlConnection.connectionType;
        // The fallback is used only when there is no resultDict; once resultDict exists, message
        // becomes the server's text, which may be "".
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        int redirectActionType = 0;
        int showPopUpType = 0;

        try {
            if (response.has("resultDict")) {
                JSONObject resultDict = response.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);

                // optString turns a numeric 1 into "1", so both "1" and 1 count as success, while
                // "true" or 2 do not.
                if (result.equals("1")) {
                    switch (requestType) {
                        case FAQRequestType_GetQuestion: {
                            // Flattened for the list: each category row is followed by the
                            // rows of its questions.
                            ArrayList<FAQ> list = new ArrayList<>();
                            // getJSONArray throws when faqDatas is absent or not an array, so a
                            // success reply without it ends in the error callback. For example,
                            // [{category:"A",questionDatas:[q1,q2]},{category:"B"}] yields A, q1,
                            // q2, B, and B gets no question rows because optJSONArray returns
                            // null.
                            JSONArray categories = resultDict.getJSONArray("faqDatas");
                            for (int i = 0; i < categories.length(); i++) {
                                JSONObject category = categories.getJSONObject(i);
                                String categoryName = category.optString("category", "");
                                list.add(new FAQ(categoryName));

                                JSONArray questions = category.optJSONArray("questionDatas");
                                if (questions != null) {
                                    for (int j = 0; j < questions.length(); j++) {
                                        list.add(new FAQ(questions.getJSONObject(j), categoryName));
                                    }
                                }
                            }

                            // Called even when the list is empty.
                            if (mDelegate != null)
                                mDelegate.didFAQRequest_GetQuestionFinished(this, list);
                            break;
                        }
                        case FAQRequestType_GetAnswer: {
                            // The key is the one this request sent.
                            ETKeyValuePair keyPair = urlConnection.keyPairValues.get("questionKey");
                            String key = keyPair != null && keyPair.value != null ? keyPair.value.toString() : "";

                            if (mDelegate != null)
                                mDelegate.didFAQRequest_GetAnsFinished(key, resultDict.optString("answer", ""));
                            break;
                        }
                    }
                    // This return skips the error callback; a success reply with an unknown type
                    // returns here without notifying anyone.
                    return;
                }
            }
        } catch (JSONException e) {
            // The exception is only logged, and control falls through to the error callback.
            e.printStackTrace();
        }

        // Reached for a non-"1" result, a missing resultDict or a JSONException.
        if (mDelegate != null)
            mDelegate.didFAQRequest_Error(this, requestType, message, redirectActionType, showPopUpType, ETConnection.ConnectionErrorType.DataReturnZero, connection.connectionResponseCode);
    }

    @Override
    public void didConnectionFailed(ETConnection connection, ETConnection.ConnectionErrorType errorType) {
        // Both hints are 0 because no server reply was read.
        int requestType = ((ETUrlConnection) connection).connectionType;
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);

        if (mDelegate != null)
            mDelegate.didFAQRequest_Error(this, requestType, message, 0, 0, errorType, connection.connectionResponseCode);
    }

    /**
     * All three methods are abstract, so every implementer must handle the listing, the answer and
     * errors.
     */
    public interface Delegate {
        /**
         * data is flat: a category entry (mQuestion null) followed by its question entries.
         */
        void didFAQRequest_GetQuestionFinished(FAQRequest request, ArrayList<FAQ> data);

        /**
         * key is the questionKey that was sent, or "" when it is not found on the connection.
         */
        void didFAQRequest_GetAnsFinished(String key, String answer);

        /**
         * errorType is DataReturnZero for replies the server refused or that could not be read,
         * and the transport's own type for connection failures.
         */
        void didFAQRequest_Error(FAQRequest request, int requestType, String message, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int responseCode);
    }
}
