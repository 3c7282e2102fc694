// Stand-in for the Facebook SDK's LoginManager (Facebook not reachable here): a login hands back the local user's access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

/**
 * logInWithReadPermissions starts the stand-in FacebookActivity, which hands back the local user's
 * token as its result; the registered callback then gets onSuccess with the token. A result
 * without the token is reported as onCancel.
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    /** The SDK's login request code (CallbackManagerImpl.RequestCodeOffset.Login). */
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.EXTRA_ACCESS_TOKEN";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        Log.d(TAG, "logOut");
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.d(TAG, "logInWithReadPermissions " + permissions + " (local stand-in)");
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
            if (resultCode == Activity.RESULT_OK && token != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }
}
