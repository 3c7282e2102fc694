/*
 * Sends app milestones to several analytics SDKs (Firebase, Facebook App Events, Google Analytics,
 * AdWords conversion reporting, Kochava) and copies many of them to the app's own server through
 * one shared GeneralRequest. Each Log method fires fixed event names at each SDK. Server copies
 * tagged "GA" go out only when a campaign referrer string is stored, and they use the campaign and
 * event name looked up through MyCampaignTrackingReceiver. LogFacebookEvent records every event
 * name in a private preferences file, so a caller can ask for an event to be logged only once per
 * install. LogEvent sends a Firebase event carrying app and device fields read from static
 * ETUrlConnection fields.
 */
package com.evmemex.app.framework.Pixel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.base.Tracker;
import com.evmemex.app.content.MyApplication;
import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.Localization.LocalizationHelper;
import com.evmemex.app.framework.connection.ETUrlConnection;
import com.evmemex.app.framework.gcm.MyCampaignTrackingReceiver;
import com.evmemex.app.request.GeneralRequest;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Locale;

public class AppPixel {
    /**
     * Created on the first server log with that caller's context and reused for every later call.
     */
    private static GeneralRequest generalRequest;

    /**
     * adsType tags the source ("GA", "Firebase", "Facebook"); the non-GA callers pass empty
     * strings for from and eventLabel.
     */
    private static void LogToServer(Context context, String adsType, String eventName, String from, String eventLabel) {
        if (generalRequest == null) {
            generalRequest = new GeneralRequest(context);
        }

        generalRequest.requestAddAdvFigure(adsType, eventName, from, eventLabel);
    }

    public static void setScreenName(Context context, String eventName) {
        MyApplication application = MyApplication.getApplication(context);
        // Both calls use the application's default tracker: the screen name is set first so the
        // screen-view hit carries it.
        application.getDefaultTracker().setScreenName(eventName);
        application.getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void LogInstall(Context context) {
        // Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("first_open_2", new Bundle());

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "OpenApp");

        // Facebook
        AppPixel.LogFacebookEvent(context, "OpenApp", true);

        // For google analytics
        String RefStr = MyCampaignTrackingReceiver.getReferrerString(context.getApplicationContext());
        if (RefStr != null) {
            LogToServer(context, "GA", "OpenApp", MyCampaignTrackingReceiver.getReferrer(context, "utm_campaign"), MyCampaignTrackingReceiver.getEventName(context, "OpenApp"));
        }
    }

    public static void LogSignUp(Context context) {
        // Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, new Bundle());

        // Google Adwords
        AdWordsConversionReporter.reportWithConversionId(context.getApplicationContext(),
                "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0.00", true);

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "SignUp");

        // Facebook
        AppPixel.LogFacebookEvent(context, "SignUp", false);
        AppPixel.LogFacebookEvent(context, "fb_mobile_achievement_unlocked", false);
        AppPixel.LogFacebookEvent(context, "fb_mobile_complete_registration", false);

        // Kochava
        Tracker.sendEvent(new Tracker.Event(8));

        // The server copy tagged "Firebase" is sent on every call, whether or not a referrer
        // string is stored.
        LogToServer(context, "Firebase", "SignUp", "", "");

        // For google analytics
        String RefStr = MyCampaignTrackingReceiver.getReferrerString(context.getApplicationContext());
        if (RefStr != null) {
            LogToServer(context, "GA", "SignUp", MyCampaignTrackingReceiver.getReferrer(context, "utm_campaign"), MyCampaignTrackingReceiver.getEventName(context, "SignUp"));
        }
    }

    public static void LogGooglePlayPurchase(Context context) {
        // Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("GooglePlay_purchase", new Bundle());

        MyCampaignTrackingReceiver.sendCampaignTrackingEvent(context, "GooglePlay_purchase");

        // Facebook
        AppPixel.LogFacebookEvent(context, "GooglePlay_purchase", false);

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        // Logs a fixed amount of 1.0 in the currency of Locale.TRADITIONAL_CHINESE (Taiwan's
        // currency), whatever was actually paid.
        logger.logPurchase(
                BigDecimal.valueOf(1.0),
                Currency.getInstance(Locale.TRADITIONAL_CHINESE));

        //Kochava
        Tracker.sendEvent(
                new Tracker.Event(6)
                        .setName("GooglePlay_purchase")
                        .setQuantity(1.0));

        LogToServer(context, "Firebase", "GooglePlay_purchase", "", "");

        // For google analytics
        String RefStr = MyCampaignTrackingReceiver.getReferrerString(context.getApplicationContext());
        if (RefStr != null) {
            LogToServer(context, "GA", "GooglePlay_purchase", MyCampaignTrackingReceiver.getReferrer(context, "utm_campaign"), MyCampaignTrackingReceiver.getEventName(context, "GooglePlay_purchase"));
        }
    }

    public static void LogProductByPeriod_GooglePay(Context context, String period) {
        String EventName_GooglePay = "GooglePay_";

        // Checked in order, and the first match wins: "plan_3mth" gives "GooglePay_3mths" plus
        // "fb_mobile_tutorial_completion". A period matching none of the three gives the bare name
        // "GooglePay_" and no extra Facebook event.
        if (period.contains("1mth")) {
            EventName_GooglePay += "1mth";
            // Facebook
            AppPixel.LogFacebookEvent(context, "fb_mobile_search", false);
        } else if (period.contains("3mth")) {
            EventName_GooglePay += "3mths";
            // Facebook
            AppPixel.LogFacebookEvent(context, "fb_mobile_tutorial_completion", false);
        } else if (period.contains("12mth")) {
            EventName_GooglePay += "12mths";
            // Facebook
            AppPixel.LogFacebookEvent(context, "fb_mobile_content_view", false);
        }

        AppPixel.LogFacebookEvent(context, EventName_GooglePay, false);
    }

    public static void LogFacebookEvent(Context context, String eventName, Boolean checkIsLoged) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FacebookAppEventsLogger", Context.MODE_PRIVATE);
        // When checkIsLoged is false the event is always logged. Because the flag is written in
        // both cases, any earlier call with the same name, checked or not, makes a later checked
        // call do nothing.
        if (!checkIsLoged || !sharedPreferences.getBoolean(eventName, false)) {
            //Facebook Analytics - SDK initialization;
            FacebookSdk.sdkInitialize(context);

            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent(eventName);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(eventName, true);
            editor.apply();

            // Every logged Facebook event is also copied to the server, tagged "Facebook" with
            // empty source and label.
            LogToServer(context, "Facebook", eventName, "", "");
        }
    }

    public static void LogEvent(Context context, String eventName) {
        Bundle firebaseBundle = new Bundle();
        firebaseBundle.putString("AppVersion", ETUrlConnection.sAppVersion);
        firebaseBundle.putInt("BuildVersion", ETUrlConnection.sAppBuildVersion);
        // "Localization" and "Culture" both carry the cached default locale from
        // LocalizationHelper, not a locale applied later through setLocalization.
        firebaseBundle.putString("Localization", LocalizationHelper.getCurrentAppLocale().toString());
        firebaseBundle.putString("AppBundle", ETUrlConnection.sAppPackageName);
        firebaseBundle.putString("PackageName", ETUrlConnection.sAppPackageName);
        firebaseBundle.putString("device", "Android");
        firebaseBundle.putString("osType", "Android");
        firebaseBundle.putString("osVersion", ETUrlConnection.sDeviceOSVersion);
        firebaseBundle.putString("deviceModel", ETUrlConnection.sDeviceMedel);
        firebaseBundle.putString("vendorID", ETUrlConnection.sDeviceVendorID);
        firebaseBundle.putString("androidID", ETUrlConnection.sAndroidID);
        firebaseBundle.putString("Culture", LocalizationHelper.getCurrentAppLocale().toString());
        firebaseBundle.putString("timeOffset", AppGlobal.getGMTOffset());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Sent to Firebase only; unlike the other Log methods, no server copy is made.
        mFirebaseAnalytics.logEvent(eventName, firebaseBundle);
    }
}
