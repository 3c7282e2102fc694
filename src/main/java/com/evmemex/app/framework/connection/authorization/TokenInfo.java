package com.evmemex.app.framework.connection.authorization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth token set as the server returns it (access_token, token_type, expires_in,
 * refresh_token), plus the time it was received so its expiry can be told.
 */
public class TokenInfo {
    public String mAccessToken = "";
    public String mTokenType = "";
    /** expires_in of the server reply: lifetime of the access token in seconds, as text. */
    public String mAccessToken_expires = "";
    public String mRefreshToken = "";
    /** When the token was received (ms since epoch). */
    public long mCreateTime = System.currentTimeMillis();

    public TokenInfo() {
    }

    /**
     * True when the access token's lifetime has run out. An unknown lifetime never expires here;
     * the server's 401 decides then.
     */
    public boolean isExpire() {
        long seconds;
        try {
            seconds = Long.parseLong(mAccessToken_expires.trim());
        } catch (RuntimeException e) {
            return false;
        }
        return System.currentTimeMillis() >= mCreateTime + seconds * 1000;
    }

    /**
     * The server's field names plus create_time; read back by fromJSONString.
     */
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", mAccessToken);
            json.put("token_type", mTokenType);
            json.put("expires_in", mAccessToken_expires);
            json.put("refresh_token", mRefreshToken);
            json.put("create_time", mCreateTime);
        } catch (JSONException e) {
            // cannot happen for these values
        }
        return json.toString();
    }

    /**
     * Reads a server token reply or a saved toJSONString. Null when the text is not JSON or has
     * no access_token.
     */
    public static TokenInfo fromJSONString(String jsonString) {
        if (jsonString == null) return null;
        try {
            return fromJSONObject(new JSONObject(jsonString));
        } catch (JSONException e) {
            return null;
        }
    }

    private static TokenInfo fromJSONObject(JSONObject json) {
        if (json == null || json.optString("access_token", "").isEmpty()) return null;
        TokenInfo token = new TokenInfo();
        token.mAccessToken = json.optString("access_token", "");
        token.mTokenType = json.optString("token_type", "");
        token.mAccessToken_expires = json.optString("expires_in", "");
        token.mRefreshToken = json.optString("refresh_token", "");
        token.mCreateTime = json.optLong("create_time", token.mCreateTime);
        return token;
    }
}
