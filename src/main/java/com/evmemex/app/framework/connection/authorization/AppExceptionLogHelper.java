/*
 * Keeps a capped list of time-stamped messages in memory and mirrors it into a private preferences
 * file as one JSON array string. A single shared instance comes from SharedHelper, and all
 * instance methods are synchronized on it. setContext must come before loadAppExceptionLog or any
 * saving.
 */
package com.evmemex.app.framework.connection.authorization;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A small local log of connection and token failures, kept in the preferences (newest last, at
 * most MAX_LOG_COUNT entries).
 */
public class AppExceptionLogHelper {
    private static final String PREF_NAME = "AppExceptionLog";
    private static final String PREF_KEY_LOG = "AppExceptionLog";
    /**
     * Adding a 51st entry drops the oldest one.
     */
    private static final int MAX_LOG_COUNT = 50;

    private static AppExceptionLogHelper sSharedHelper;

    private Context mContext;
    private final ArrayList<String> mLogList = new ArrayList<>();

    public static synchronized AppExceptionLogHelper SharedHelper() {
        if (sSharedHelper == null) {
            sSharedHelper = new AppExceptionLogHelper();
        }
        return sSharedHelper;
    }

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    public synchronized void loadAppExceptionLog() {
        // Clearing first means entries added before loading and never saved are lost.
        mLogList.clear();
        if (mContext == null) return;
        try {
            // On first run the "[]" default yields an empty list.
            JSONArray array = new JSONArray(prefs().getString(PREF_KEY_LOG, "[]"));
            for (int i = 0; i < array.length(); i++) {
                mLogList.add(array.optString(i));
            }
        } catch (JSONException e) {
            // a damaged log starts over
        }
    }

    /**
     * Adds a time-stamped entry and saves the log (kept in memory only until setContext).
     */
    public synchronized void addAppExceptionLog(String message) {
        // Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        mLogList.add(time + " " + message);
        while (mLogList.size() > MAX_LOG_COUNT) {
            mLogList.remove(0);
        }
        if (mContext != null) {
            // The whole list is rewritten on each add; apply saves asynchronously.
            prefs().edit().putString(PREF_KEY_LOG, new JSONArray(mLogList).toString()).apply();
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
