package com.evmemex.app.framework.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evmemex.app.framework.Global.LogInfo;

import java.util.UUID;

/**
 * Keeps the push registration id of this device. There is no push service in this build, so
 * initHelper generates the id locally once and stores it; it is then sent to the server as the
 * device token like a push token would be.
 */
public class PlayServiceHelper {
    private static final String TAG = "PlayServiceHelper";
    private static final String PREFS_NAME = "gcm";
    private static final String KEY_REGISTRATION_ID = "registrationID";

    /**
     * Makes sure a registration id exists; safe to call on every start, an existing id is kept.
     */
    public static void initHelper(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String registrationID = preferences.getString(KEY_REGISTRATION_ID, null);
        if (registrationID == null || registrationID.length() == 0) {
            registrationID = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_REGISTRATION_ID, registrationID).apply();
            Log.d(TAG, "Registration id created: " + registrationID);
        }
        LogInfo.SetFCMToken(registrationID);
    }

    /**
     * The stored registration id, or null while initHelper has not stored one yet.
     */
    public static String loadGCMRegistrationID(Context context) {
        String registrationID = getPreferences(context).getString(KEY_REGISTRATION_ID, null);
        if (registrationID == null || registrationID.length() == 0) return null;
        return registrationID;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
