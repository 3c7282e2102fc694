/*
 * Shared string keys for SharedPreferences entries and Intent extras, fixed values for the SMS
 * function and provider, and integer flags. A sender and a receiver must use the same constant.
 * Keys that look alike, such as "countryCodeArr" and "countryCodeArrayList", are different
 * entries.
 */
package com.evmemex.app.content.activity;

/**
 * Common Constants Used for Intents etc.
 */
public class Constants {
    /**
     * Preference keys. PREF_KEY_USER_COUNTRY has the same text as EXTRA_USER_COUNTRY, but the two
     * live in different stores, so they do not collide.
     */
    public static final String PREF_KEY_PROVIDER = "smsProvider";
    public static final String PREF_KEY_USER_COUNTRY = "userCountry";
    public static final String PREF_KEY_COUNTRY_CODE_LIST = "countryCodeList";
    public static final String PREF_KEY_IS_SINGUP = "isSingup";
    public static final String PREF_KEY_SMS_DESC = "smsDesc";


    // Extra Keys
    public static final String EXTRA_FUNCTION = "function";
    /**
     * Extra keys for the phone and SMS verification flow: which function and provider are in use,
     * the phone number, the country code data and the resend state.
     */
    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_COUNTRY_CODE = "countryCode";
    public static final String EXTRA_COUNTRY_CODE_ARR = "countryCodeArr";
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";

    public static final String EXTRA_ERROR_STATE = "errorState";
    public static final String EXTRA_USER_COUNTRY = "userCountry";
    public static final String EXTRA_FIREBASE_VERIFICATION_ID = "firebaseVerificationID";
    public static final String EXTRA_FIREBASE_RESEND_TOKEN = "firebaseResendToken";
    public static final String EXTRA_RESEND_SMSCODE_SEC = "resendSMSCodeSec";
    public static final String EXTRA_CAN_RESEND_SMSCODE = "canResendSMSCode";
    public static final String EXTRA_COUNTRY_CODE_LIST = "countryCodeArrayList";
    public static final String EXTRA_SEND_COUPON_METHOD = "sendCouponMethod";

    /**
     * Extra keys for coupon and payment details passed between screens.
     */
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_REMINDER = "reminder";
    public static final String EXTRA_TERMS = "terms";
    public static final String EXTRA_CouponType = "couponType";
    public static final String EXTRA_ReceiveBy = "receiveBy";
    public static final String EXTRA_ReceiveByIcon = "receiveByIcon";
    public static final String EXTRA_DISCOUNT = "discount";
    public static final String EXTRA_AMOUNT = "content";
    public static final String EXTRA_PaymentMethod = "paymentMethod";

    /**
     * function type
     */
    public static final String SMS_FUNCTION_LOGIN = "Login";
    /**
     * Values carried under EXTRA_FUNCTION; they are compared as exact strings.
     */
    public static final String SMS_FUNCTION_VERIFY = "VerifyPhone";

    /**
     * sms provider type
     */
    public static final String SMS_PROVIDER_SERVER = "Server";
    /**
     * Values carried under EXTRA_PROVIDER and PREF_KEY_PROVIDER.
     */
    public static final String SMS_PROVIDER_FIREBASE = "Firebase";


    /**
     * Extra keys for a title, icon, description, icon URL, origin and button passed to a screen.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_DESC = "desc";
    public static final String EXTRA_ICON_URL = "iconURLL";
    public static final String EXTRA_COME_FROM = "comeFrom";
    public static final String EXTRA_BUTTON = "button";

    //FLAG
    public static final int FLAG_NORMAL = 1;
    /**
     * Integer flags to be compared with ==.
     */
    public static final int FLAG_YESNO = 2;
    public static final int FLAG_CONTACT = 3;
    public static final int FLAG_CHAT_TEXT = 4;
    public static final int FLAG_CHAT_PHOTO = 5;
    public static final int FLAG_BLOG = 6;
    public static final int FLAG_CHAT_TOPMSG = 7;
    public static final int FLAG_BROWSE = 7;

    //PaymentMethod
    public static String PaymentMethod_GooglePlay = "googleplay";

    /**
     * Preference key and extra keys for a sign-in result, its token and URL, and a verification
     * code.
     */
    public static final String PREF_KEY_SIGNIN_WITH_APPLE_URL = "signInWithAppleUrl";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_VERIFY_CODE = "verificationCode";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_CANNOTRECEIVE = "cannotReceive";


}
