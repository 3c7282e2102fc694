// Stand-in for the LINE SDK's LineLoginApi (LINE not reachable here): a login hands back the local user's access token.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;

import java.util.UUID;

/**
 * getLoginIntent opens the stand-in LineAuthenticationActivity, which hands back the local user's
 * access token. When that comes back as the activity result, the login succeeds and the token
 * becomes the current one (read through LineApiClient); a result without the token is a cancel.
 */
public final class LineLoginApi {
    public static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.auth.EXTRA_CHANNEL_ID";
    public static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.auth.EXTRA_ACCESS_TOKEN";

    private static String currentAccessToken;

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        Intent intent = new Intent(context, LineAuthenticationActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String token = intent != null ? intent.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
        if (token == null) {
            Log.d("LineLoginApi", "login result without token: CANCEL");
            return new LineLoginResult(LineApiResponseCode.CANCEL);
        }
        synchronized (LineLoginApi.class) {
            currentAccessToken = token;
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS);
    }

    /** The token of the last successful login, or a new local one when there was none. */
    public static synchronized String getCurrentAccessToken() {
        if (currentAccessToken == null) {
            currentAccessToken = "line-local-" + UUID.randomUUID();
        }
        return currentAccessToken;
    }
}
