// Stand-in for the Facebook SDK's AppEventsLogger (not reachable here): logs events locally.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    /**
     * The context is ignored here and each call makes a fresh logger.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * This stub only writes to Logcat, while the Facebook SDK queues the event for upload.
     */
    public void logEvent(String eventName) {
        Log.d(TAG, "logEvent " + eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "logPurchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
