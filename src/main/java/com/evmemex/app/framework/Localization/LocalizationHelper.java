/*
 * Saves a chosen language tag in the default shared preferences, turns it into a Locale and
 * applies it to a Context's resource configuration, returning a context built for that
 * configuration on newer platforms. Each registered delegate is told of the applied context once
 * the update is done. updateLocalized applies the saved tag again, and clearLocalized removes it
 * so that later updateLocalized calls do nothing. The delegate list is static, shared by all
 * callers and created on first use.
 */
package com.evmemex.app.framework.Localization;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This Helper is used for switch localization version for APP.
 */

public class LocalizationHelper {
    /**
     * Holds the last tag passed to setLocalization(Context, String); updateLocalized reads it and
     * clearLocalized removes it.
     */
    private final static String PrefKey_SavedLocale = "PrefKey_SavedLocale";
    private final static String PrefKey_DefaultLocale = "PrefKey_DefaultLocale";

    public static Locale CurrentAppLocale;
    static {
        // Set once when the class loads, so it keeps the default locale of that moment;
        // setLocalization never assigns it.
        CurrentAppLocale = getCurrentAppLocale();
    }

    // Store App Default Locale
    private static Locale sAppDefaultLocal;

    // Delegation
    private static ArrayList<Delegate> sDelegates;

    /**
     * Replaces the list outright; every caller checks for null first, so registered delegates are
     * never dropped.
     */
    private static void initHelper() {
        sDelegates = new ArrayList<Delegate>();
    }

    public static void addDelegate(Delegate delegate) {
        if (sDelegates == null)
            initHelper();

        sDelegates.add(delegate);
    }

    public static void removeDelegate(Delegate delegate) {
        if (sDelegates == null)
            initHelper();

        sDelegates.remove(delegate);
    }

    private static void callBackDelegate(Context context) {
        if (sDelegates == null)
            initHelper();

        // Delegates are called in the order they were added, on the calling thread.
        for (Delegate delegate : sDelegates) {
            delegate.didLocaleContextUpdate(context);
        }
    }

    /**
     * Caches the default locale on the first call and returns that same value afterwards, even if
     * the default locale changes later.
     */
    public static Locale getCurrentAppLocale() {
        if (sAppDefaultLocal == null)
            sAppDefaultLocal = Locale.getDefault();

        return sAppDefaultLocal;
    }

    public static Context setLocalization(Context context, String language) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PrefKey_SavedLocale, language);
        editor.apply();

        // "zh-TW" gives language "zh" and country "TW"; "en" gives a language only; any third part
        // is ignored. The tag is saved before parsing.
        String[] tags = language.split("-");
        Locale locale;
        if (tags.length > 1) {
            locale = new Locale(tags[0], tags[1]);
            return setLocalization(context, locale);
        } else {
            locale = new Locale(tags[0]);
            return setLocalization(context, locale);
        }
    }

    public static void updateLocalized(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The returned context is discarded, so only the in-place resource update and the delegate
        // callbacks take effect.
        if (pref.contains(PrefKey_SavedLocale))
            setLocalization(context, pref.getString(PrefKey_SavedLocale, ""));
    }

    public static void clearLocalized(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.contains(PrefKey_SavedLocale)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(PrefKey_SavedLocale);
            editor.apply();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static ContextWrapper getDefaultContextWrapper(Context context) {
        return new ContextWrapper(context);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Context setLocalization(Context context, Locale locale) {
        Resources res = context.getResources();
        Configuration configration = res.getConfiguration();
        // Above API 24 the process-wide default LocaleList is changed too; API 17 to 24 sets only
        // the configuration locale; older releases assign the field directly and keep the same
        // context.
        if (Build.VERSION.SDK_INT > 24) {
            configration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configration.setLocales(localeList);
            configration.setLocale(locale);
            context = context.createConfigurationContext(configration);
        } else if (android.os.Build.VERSION.SDK_INT >= 17) {
            configration.setLocale(locale);
            context = context.createConfigurationContext(configration);
        } else {
            configration.locale = locale;
        }

        try {
            // Also updates the original Resources so existing views using this context pick up the
            // locale; a failure is logged and the delegates still run.
            res.updateConfiguration(configration, res.getDisplayMetrics());
        } catch (Exception e) {
            Log.v("Error", "Update configuration immediately fail");
        }

        // Delegates receive the new configuration context, or the original one on pre-17 releases.
        callBackDelegate(context);
        return context;
    }

    public static interface Delegate{
        void didLocaleContextUpdate(Context context);
    }
}
