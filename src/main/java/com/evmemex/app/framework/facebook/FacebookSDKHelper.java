package com.evmemex.app.framework.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * Static entry points to the Facebook SDK: initialisation, login/logout and the app
 * activate/deactivate events.
 */
public class FacebookSDKHelper {
    private static final String Event_ActivateApp = "fb_mobile_activate_app";
    private static final String Event_DeactivateApp = "fb_mobile_deactivate_app";

    public static void sdkInitialize(Context context) {
        FacebookSdk.sdkInitialize(context.getApplicationContext());
    }

    /**
     * Starts the Facebook login from activity. The returned CallbackManager must get the
     * activity's onActivityResult calls; it then reports the login to callback.
     */
    public static CallbackManager loginApp(Activity activity, List<String> permissions, FacebookCallback<LoginResult> callback) {
        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, callback);
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
        return callbackManager;
    }

    public static void logoutApp(Context context) {
        LoginManager.getInstance().logOut();
    }

    /** Logs that the app came to the foreground. */
    public static void activateApp(Context context) {
        sdkInitialize(context);
        AppEventsLogger.newLogger(context).logEvent(Event_ActivateApp);
    }

    /** Logs that the app went to the background. */
    public static void disactivateApp(Context context) {
        AppEventsLogger.newLogger(context).logEvent(Event_DeactivateApp);
    }
}
