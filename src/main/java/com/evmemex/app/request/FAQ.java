package com.evmemex.app.request;

import org.json.JSONObject;

/**
 * One row of the FAQ list: either a category heading (mQuestion null) or a question of that
 * category.
 */
public class FAQ {
    public String mPkey;
    public String mQuestion;
    public String mCategory;

    /**
     * Category heading row.
     */
    public FAQ(String category) {
        mCategory = category;
    }

    /**
     * Question row from one entry of a category's questionDatas. mQuestion is never null, so the
     * list shows it as a question.
     */
    public FAQ(JSONObject json, String category) {
        mPkey = json.optString("pkey", "");
        mQuestion = json.optString("question", "");
        mCategory = category;
    }
}
