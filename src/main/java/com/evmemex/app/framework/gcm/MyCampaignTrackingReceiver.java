package com.evmemex.app.framework.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmemex.app.content.MyApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the Play Store install referrer (com.android.vending.INSTALL_REFERRER) and keeps it,
 * so campaign fields such as utm_campaign can be attached to later analytics events.
 */
public class MyCampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = "CampaignTracking";
    private static final String PREFS_NAME = "campaignTracking";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) return;

        Log.d(TAG, "Referrer: " + referrer);
        context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_REFERRER, referrer).apply();
    }

    /**
     * The raw referrer text, e.g. "utm_source=google&utm_campaign=spring", or null when no
     * referrer has been received.
     */
    public static String getReferrerString(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String referrer = preferences.getString(KEY_REFERRER, null);
        if (TextUtils.isEmpty(referrer)) return null;
        return referrer;
    }

    /**
     * One field of the referrer, e.g. getReferrer(context, "utm_campaign"); empty when there is no
     * referrer or the field is missing.
     */
    public static String getReferrer(Context context, String key) {
        String value = parseReferrer(getReferrerString(context)).get(key);
        return value == null ? "" : value;
    }

    /**
     * The event name tagged with its campaign source, e.g. "google_SignUp"; just the event when
     * there is no source.
     */
    public static String getEventName(Context context, String event) {
        String source = getReferrer(context, "utm_source");
        if (source.length() == 0) return event;
        return source + "_" + event;
    }

    /**
     * Sends the event to the analytics tracker as a campaign event; nothing is sent for installs
     * without a referrer.
     */
    public static void sendCampaignTrackingEvent(Context context, String event) {
        String referrer = getReferrerString(context);
        if (referrer == null) return;

        Context applicationContext = context.getApplicationContext();
        if (!(applicationContext instanceof MyApplication)) return;
        MyApplication application = (MyApplication) applicationContext;

        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", "Campaign");
        hit.put("&ea", getEventName(context, event));
        hit.put("&el", getReferrer(context, "utm_campaign"));
        try {
            application.getDefaultTracker().send(hit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> parseReferrer(String referrer) {
        Map<String, String> fields = new HashMap<>();
        if (TextUtils.isEmpty(referrer)) return fields;

        // The Play Store may deliver the referrer URL-encoded once more.
        String text = referrer.contains("=") ? referrer : Uri.decode(referrer);
        for (String pair : text.split("&")) {
            int index = pair.indexOf('=');
            if (index <= 0) continue;
            fields.put(Uri.decode(pair.substring(0, index)), Uri.decode(pair.substring(index + 1)));
        }
        return fields;
    }
}
