package com.evmemex.app.framework.connection.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evmemex.app.content.global.AppGlobal;
import com.evmemex.app.framework.connection.ETKeyValuePairList;
import com.evmemex.app.framework.connection.ETUrlConnection;

import java.io.IOException;

/**
 * Keeps the logged-in user's token (Selected_TokenInfo, null = logged out), saves it in the
 * preferences and refreshes it for ConnectionBase.
 */
public class TokenHelper {
    private static final String PREF_NAME = "TokenHelper";
    private static final String PREF_KEY_SELECTED_TOKEN = "SelectedToken";
    private static final String DEFAULT_LOGIN_PATH = "/api/Login";

    public static volatile TokenInfo Selected_TokenInfo;

    private static TokenHelper sSharedHelper;

    private Context mContext;
    private String mLoginPath = DEFAULT_LOGIN_PATH;

    public static synchronized TokenHelper sharedHelper() {
        if (sSharedHelper == null) {
            sSharedHelper = new TokenHelper();
        }
        return sSharedHelper;
    }

    /**
     * Does not load the saved token (Splash does that). Only the path of loginUrl is kept: the
     * refresh goes to the AppGlobal.Server_Api of the moment, which GetAppURL may change after
     * this call.
     */
    public void init(Context context, String loginUrl) {
        mContext = context;
        if (loginUrl != null && AppGlobal.Server_Api != null && loginUrl.startsWith(AppGlobal.Server_Api)) {
            mLoginPath = loginUrl.substring(AppGlobal.Server_Api.length());
        }
    }

    private String getLoginUrl() {
        return AppGlobal.Server_Api + mLoginPath;
    }

    public static void SaveSelectedToken(Context context) {
        TokenInfo token = Selected_TokenInfo;
        SharedPreferences.Editor editor = prefs(context).edit();
        if (token == null) {
            editor.remove(PREF_KEY_SELECTED_TOKEN);
        } else {
            editor.putString(PREF_KEY_SELECTED_TOKEN, token.toJSONString());
        }
        editor.apply();
    }

    /**
     * Selected_TokenInfo becomes the saved token, or null when none is saved.
     */
    public static void LoadSelectedToken(Context context) {
        Selected_TokenInfo = TokenInfo.fromJSONString(prefs(context).getString(PREF_KEY_SELECTED_TOKEN, null));
    }

    public static void ClearSavedToken(Context context) {
        Selected_TokenInfo = null;
        prefs(context).edit().remove(PREF_KEY_SELECTED_TOKEN).apply();
    }

    /**
     * Blocking; called by ConnectionBase off the main thread. Exchanges the refresh token for a
     * new token set, selects and saves it. staleToken is the token the caller found expired or
     * rejected: if another request already replaced it, the current token is answered without a
     * new refresh. Null when the server refuses or nobody is logged in any more.
     *
     * @throws IOException when the server could not be reached or answered 5xx
     */
    public synchronized TokenInfo refreshToken(TokenInfo staleToken) throws IOException {
        TokenInfo current = Selected_TokenInfo;
        if (current == null) return null;
        if (current != staleToken && !current.isExpire()) return current;
        if (TextUtils.isEmpty(current.mRefreshToken)) return null;

        ETUrlConnection connection = new ETUrlConnection(null);
        connection.keyPairValues = new ETKeyValuePairList();
        connection.keyPairValues.add("grant_type", "refresh_token");
        connection.keyPairValues.add("refresh_token", current.mRefreshToken);
        String reply = connection.post(getLoginUrl(), null);
        if (connection.connectionResponseCode >= 500) {
            throw new IOException("token refresh HTTP " + connection.connectionResponseCode);
        }

        TokenInfo fresh = TokenInfo.fromJSONString(reply);
        if (fresh == null) return null;
        if (fresh.mRefreshToken.isEmpty()) {
            fresh.mRefreshToken = current.mRefreshToken;
        }
        // a logout or a new login while refreshing wins over the refreshed token
        if (Selected_TokenInfo != current) return Selected_TokenInfo;
        Selected_TokenInfo = fresh;
        Context context = mContext != null ? mContext : ETUrlConnection.sContext;
        if (context != null) {
            SaveSelectedToken(context);
        }
        return fresh;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
