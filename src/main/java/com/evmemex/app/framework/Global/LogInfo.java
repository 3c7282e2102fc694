/*
 * Keeps the server token, FCM token and external access token in static fields that any caller can
 * overwrite through the setters. getInfo joins the three values into one multi-line text block,
 * each under its own header.
 */
package com.evmemex.app.framework.Global;

import com.evmemex.app.framework.connection.authorization.TokenInfo;

public class LogInfo {
    // Token 信息
    private static TokenInfo ServerToken;
    // FCM 信息
    private static String FCMToken;
    // ExternalAccessToken
    private static String ExternalAccessToken;

    public static void SetServerToken(TokenInfo token){
        ServerToken = token;
    }

    public static void SetFCMToken(String tokenString){
        FCMToken = tokenString;
    }

    public static void SetExternalAccessToken(String externalAccessToken){ExternalAccessToken = externalAccessToken;}

    public static String getInfo(){
        String s = "";

        s += "****** Singol Log Info ******\n";

        // TokenInfo
        s += "---Token Info---\n";
        // A null server token is written as the word null. The two string fields are concatenated
        // directly, so an unset one also comes out as null.
        if (ServerToken != null){
            s += ServerToken.toJSONString() + "\n";
        } else {
            s += "null" + "\n";
        }

        // FCM
        s += "---FCM Info---\n";
        s += FCMToken + "\n";

        // ExternalAccessToken
        s += "---ExternalAccessToken Info---\n";
        s += ExternalAccessToken + "\n";


        return s;
    }
}
