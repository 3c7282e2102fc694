// Stand-in for the Facebook SDK's AccessToken (Facebook not reachable here): holds a locally made token string.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
