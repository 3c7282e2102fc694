package com.evmemex.app.content.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.gcm.MyCampaignTrackingReceiver;

/**
 * Keeps the install referrer of this installation and adds it to the login and reopen requests,
 * so the server can attribute the member to the campaign that brought the install. The referrer
 * comes from the Play Store's install broadcast (MyCampaignTrackingReceiver); once found it is
 * kept and not read again.
 */
public class InstallReferrerHelper {
    private static final String PREFS_NAME = "installReferrer";
    private static final String KEY_INSTALL_REFERRER = "installReferrer";

    /**
     * Looks for the referrer when none is kept yet; called at every start, as the install
     * broadcast may arrive after the first launch.
     */
    public static void requestInstallReferrer(Context context) {
        SharedPreferences preferences = getPreferences(context);
        if (!TextUtils.isEmpty(preferences.getString(KEY_INSTALL_REFERRER, ""))) return;

        String referrer = MyCampaignTrackingReceiver.getReferrerString(context);
        if (!TextUtils.isEmpty(referrer)) {
            preferences.edit().putString(KEY_INSTALL_REFERRER, referrer).apply();
        }
    }

    /**
     * Adds "installReferrer" when a referrer is known; adds nothing otherwise.
     */
    public static void addValue(Context context, ETKeyValuePairList list) {
        String referrer = getPreferences(context).getString(KEY_INSTALL_REFERRER, "");
        if (!TextUtils.isEmpty(referrer)) {
            list.add(KEY_INSTALL_REFERRER, referrer);
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
