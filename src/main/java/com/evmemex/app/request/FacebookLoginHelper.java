package com.evmemex.app.request;

/**
 * Facebook login helper. Facebook login itself is run by AccountHelper (doLoginWithFacebook and
 * its callback); this class only names the Facebook-login caller in the error codes of
 * AppGlobal.getActivityErrorCode (63).
 */
public class FacebookLoginHelper {
}
