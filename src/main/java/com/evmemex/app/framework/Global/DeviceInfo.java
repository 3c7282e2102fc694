package com.evmemex.app.framework.Global;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evmemex.app.content.MyApplication;

import java.util.UUID;

/**
 * Static helpers that describe this app build and the device it runs on, sent with the device
 * token and app-status requests.
 */
public class DeviceInfo {
    private static final String PREFS_NAME = "deviceInfo";
    private static final String KEY_VENDOR_ID = "vendorID";

    private static String sVendorID;

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null || info.versionName == null) return "";
        return info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        if (info == null) return 0;
        return info.versionCode;
    }

    /**
     * An id for this installation of the app: generated once and kept in the app's preferences,
     * so it stays the same across launches and changes only when the app data is cleared.
     * Before the application object exists the id lives for the current process only.
     */
    public static synchronized String getVentorID() {
        if (sVendorID != null) return sVendorID;

        Context context = MyApplication.getApplication();
        if (context == null) {
            sVendorID = UUID.randomUUID().toString();
            return sVendorID;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String vendorID = preferences.getString(KEY_VENDOR_ID, "");
        if (vendorID.length() == 0) {
            vendorID = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_VENDOR_ID, vendorID).apply();
        }
        sVendorID = vendorID;
        return sVendorID;
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Manufacturer and model, e.g. "Xiaomi Redmi Note 8"; the manufacturer is not repeated when
     * the model already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
