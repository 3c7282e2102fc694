// Part of the stand-in for the app's REST server: logins through Facebook, LINE and Apple, password reset by an
// e-mailed link, e-mail confirmation, the caller's IP and phone verification by an SMS code. Mails and SMS are not
// sent: they are written to the log and kept in the outbox, as a mail or SMS gateway would receive them.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccountRoutes {

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    /** Every mail and SMS "sent", as "to: text" lines, oldest first. */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    private final StubServer server;
    private final Accounts accounts;
    private final SecureRandom random = new SecureRandom();
    /** "Provider:id" of an external identity -> its member. */
    private final Map<String, Accounts.Member> linked = new HashMap<>();
    /** e-mail -> code of its password reset link (used once). */
    private final Map<String, String> resetCodes = new HashMap<>();
    /** member pkey -> code of its e-mail confirmation. */
    private final Map<String, String> confirmCodes = new HashMap<>();
    /** "+countryCode phone" -> code sent by SMS (used once). */
    private final Map<String, String> smsCodes = new HashMap<>();
    /** authorization code -> identity token, as handed out by the Apple sign-in page (used up by the login it makes). */
    private final Map<String, String> appleCodes = new HashMap<>();

    AccountRoutes(StubServer server) {
        this.server = server;
        this.accounts = server.accounts;
        JSONObject s = server.settings;
        try { // the Apple sign-in page is served here: a path in the settings becomes this server's address
            if (s.optString("appleSignInUrl").startsWith("/")) s.put("appleSignInUrl", server.url() + s.getString("appleSignInUrl"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        server.route("/api/Account/ExternalLogin", false, this::externalLogin);
        server.route("/api/Account/ForgotPassword", false, this::forgotPassword);
        server.route("/api/Account/ResetPassword", false, this::resetPassword);
        server.route("/api/Account/ResendEmailConfirmationCode", true, this::resendEmailConfirmation);
        server.route("/api/Account/GetIP", false, c -> StubServer.reply(true, "", new JSONObject().put("ip", c.ip)));
        server.route("/api/PhoneVerification/GetSmsInfo", false, this::smsInfo);
        server.route("/api/PhoneVerification/SendSms", false, this::sendSms);
        server.route("/api/PhoneVerification/VerifyCode", false, this::verifyCode);
        server.page("/apple/signin", this::appleSignIn);
        server.page("/apple/done", c -> new JSONObject().put("html", "<html><body>Signed in</body></html>"));
    }

    /** The last code mailed or sent by SMS to an address or "+countryCode phone"; null if none. */
    public String lastCodeSentTo(String to) {
        String code = null;
        synchronized (outbox) {
            for (String line : outbox) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("code[=: ](?:is )?([A-Za-z0-9_-]+)").matcher(line);
                if (line.startsWith(to + ": ") && m.find()) code = m.group(1);
            }
        }
        return code;
    }

    /** The last line sent to an address, or null. */
    public String lastSentTo(String to) {
        String last = null;
        synchronized (outbox) {
            for (String line : outbox) if (line.startsWith(to + ": ")) last = line.substring(to.length() + 2);
        }
        return last;
    }

    private void send(String to, String text) {
        outbox.add(to + ": " + text);
        System.out.println("[stand-in server] sent to " + to + ": " + text);
    }

    // POST /api/Account/ExternalLogin: ExternalAccessToken, Provider, optional email / password, authCode (Apple).
    // The identity logs in the member it was joined to; else it is joined to the member of its e-mail address
    // (only with that member's password) or to a new member, which then fills in its profile (reg = true).
    private JSONObject externalLogin(StubServer.Call c) throws Exception {
        String provider = c.get("Provider");
        JSONObject who = identity(provider, c.get("ExternalAccessToken"), c.get("authCode"));
        if (who == null || Accounts.isBlank(who.optString("id"))) {
            return StubServer.reply(false, "Invalid Provider or External Access Token", null);
        }
        String key = provider + ":" + who.getString("id");
        Accounts.Member m = linked.get(key);
        boolean reg = false;
        if (m == null) {
            String email = (Accounts.isBlank(c.get("email")) ? who.optString("email") : c.get("email")).trim().toLowerCase(Locale.ROOT);
            if (!email.matches(EMAIL)) return StubServer.reply(false, "Invalid email address", null);
            Accounts.Member owner = accounts.member(email);
            if (owner != null) {
                if (Accounts.isBlank(c.get("password")) || !owner.passwordHash.equals(Accounts.hash(owner.salt, c.get("password")))) {
                    return StubServer.reply(false, "This e-mail address is already registered. Please log in with your e-mail.",
                            new JSONObject().put("error", "Email is already registered"));
                }
                m = owner;
            } else {
                m = accounts.create(email, accounts.randomKey(), who.optString("name"), "", "", "");
                reg = true;
            }
            linked.put(key, m);
        }
        appleCodes.remove(c.get("authCode"));
        return StubServer.reply(true, "", accounts.tokenJson(accounts.issue(m)).put("pkey", m.pkey).put("reg", reg));
    }

    /** The user an access token names ("local." + Base64 JSON); an Apple token counts only with the code issued for it. */
    private JSONObject identity(String provider, String token, String authCode) {
        if (!provider.equals("Facebook") && !provider.equals("LINE") && !provider.equals("Apple")) return null;
        if (provider.equals("Apple") && !token.equals(appleCodes.get(authCode))) return null;
        return decode(token);
    }

    private static JSONObject decode(String token) {
        if (token == null || !token.startsWith("local.")) return null;
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(token.substring(6)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static String encode(JSONObject json) {
        return "local." + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // GET /apple/signin: the sign-in page signs in the Apple user set in settings (accounts.appleUser) and
    // redirects to /apple/done with the identity token and a one-time authorization code.
    private JSONObject appleSignIn(StubServer.Call c) throws Exception {
        JSONObject user = server.settings.getJSONObject("accounts").getJSONObject("appleUser");
        String idToken = encode(new JSONObject().put("id", user.getString("id")).put("name", user.optString("name"))
                .put("email", user.optString("email")).put("nonce", accounts.randomKey()));
        String code = accounts.randomKey();
        appleCodes.put(code, idToken);
        return new JSONObject().put("location", server.url() + "/apple/done?code=" + code + "&id_token=" + idToken);
    }

    // POST /api/Account/ForgotPassword: email. Mails a reset link with a one-time code.
    private JSONObject forgotPassword(StubServer.Call c) throws Exception {
        Accounts.Member m = accounts.member(c.get("email").trim());
        if (m == null) return StubServer.reply(false, "There is no account with this e-mail address.", null);
        String code = accounts.randomKey();
        resetCodes.put(m.email, code);
        send(m.email, "Reset your password: " + server.url() + "/Account/ResetPassword?email="
                + URLEncoder.encode(m.email, StandardCharsets.UTF_8) + "&code=" + code);
        return StubServer.reply(true, "A link to reset your password has been sent to " + m.email + ".", null);
    }

    // POST /api/Account/ResetPassword: Email, Password, code. The link's code sets the new password and logs in.
    private JSONObject resetPassword(StubServer.Call c) throws Exception {
        Accounts.Member m = accounts.member(c.get("Email").trim());
        if (m == null || Accounts.isBlank(c.get("code")) || !c.get("code").equals(resetCodes.get(m.email))) {
            return StubServer.reply(false, "This reset link is not valid any more. Please ask for a new one.", null);
        }
        if (c.get("Password").length() < 6) return StubServer.reply(false, "The password must be at least 6 characters long.", null);
        resetCodes.remove(m.email);
        m.passwordHash = Accounts.hash(m.salt, c.get("Password"));
        return StubServer.reply(true, "Your password has been changed.", accounts.tokenJson(accounts.issue(m)));
    }

    // POST /api/Account/ResendEmailConfirmationCode (auth): optional Email, the new address to confirm.
    private JSONObject resendEmailConfirmation(StubServer.Call c) throws Exception {
        Accounts.Member m = c.member;
        String email = c.get("Email").trim().toLowerCase(Locale.ROOT);
        if (!email.isEmpty() && !email.equals(m.email)) {
            if (!email.matches(EMAIL)) return StubServer.reply(false, "Invalid email address", null);
            if (accounts.member(email) != null) return StubServer.reply(false, "Email is already registered", null);
            accounts.changeEmail(m, email);
        }
        String code = accounts.randomKey();
        confirmCodes.put(m.pkey, code);
        send(m.email, "Confirm your e-mail address with code " + code);
        return StubServer.reply(true, "A confirmation e-mail has been sent to " + m.email + ".", accounts.tokenJson(accounts.issue(m)));
    }

    // POST /api/PhoneVerification/GetSmsInfo: the countries SMS goes to, the caller's country, the text and provider.
    private JSONObject smsInfo(StubServer.Call c) throws Exception {
        JSONObject sms = server.settings.getJSONObject("accounts").getJSONObject("sms");
        return StubServer.reply(true, "", new JSONObject()
                .put("countryCodeList", new JSONArray(sms.getJSONArray("countryCodeList").toString()))
                .put("userCountry", sms.optString("userCountry")).put("desc", sms.optString("desc"))
                .put("provider", sms.optString("provider", "Server")));
    }

    /**
     * Null when the member has a verified phone; else the refusal of a right that asks for one: redirect 11 with
     * the SMS countries, the caller's country, the text and provider (settings accounts.sms, as GetSmsInfo serves).
     */
    JSONObject phoneRequired(Accounts.Member m) throws Exception {
        if (!Accounts.isBlank(m.profile.get("verifiedPhone"))) return null;
        JSONObject sms = server.settings.getJSONObject("accounts").getJSONObject("sms");
        return StubServer.reply(false, "Please verify your phone number first.", new JSONObject().put("redirectActionType", 11)
                .put("countryCodeList", new JSONArray(sms.getJSONArray("countryCodeList").toString()))
                .put("userCountry", sms.optString("userCountry")).put("content", sms.optString("desc"))
                .put("smsProvider", sms.optString("provider", "Server")));
    }

    // POST /api/PhoneVerification/SendSms: phoneNumber, countryCode, function, isHadCode, provider.
    // With the "Server" provider a six-digit code is sent and kept; with "Firebase" Firebase sends it.
    private JSONObject sendSms(StubServer.Call c) throws Exception {
        JSONObject sms = server.settings.getJSONObject("accounts").getJSONObject("sms");
        String phone = c.get("phoneNumber").trim();
        if (!c.get("countryCode").matches("\\d{1,4}") || !phone.matches("\\d{6,15}")) {
            return StubServer.reply(false, "Please enter a valid phone number.", new JSONObject().put("errorCode", 1));
        }
        String provider = sms.optString("provider", "Server");
        String to = "+" + c.get("countryCode") + " " + phone;
        if (provider.equals("Server")) {
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            smsCodes.put(to, code);
            send(to, "Your code is " + code);
        }
        return StubServer.reply(true, "", new JSONObject().put("reminder", "A code has been sent to " + to + ".")
                .put("canResendSMSCode", true).put("resendSMSCodeSec", sms.optInt("resendSMSCodeSec", 30)).put("provider", provider));
    }

    // POST /api/PhoneVerification/VerifyCode: code, provider, firebaseToken, phoneNumber, countryCode, function.
    // "Login" with no member logged in logs in the member of the verified phone (errorCode 2 when there is none);
    // "VerifyPhone", or "Login" from a logged-in member (a right that asks for a verified phone), keeps the phone as
    // that member's verified phone. A wrong code is errorCode 0.
    private JSONObject verifyCode(StubServer.Call c) throws Exception {
        String to = "+" + c.get("countryCode") + " " + c.get("phoneNumber").trim();
        boolean verified;
        if (c.get("provider").equals("Firebase")) {
            JSONObject user = decode(c.get("firebaseToken"));
            verified = user != null && to.equals(user.optString("phone_number"));
        } else {
            verified = !Accounts.isBlank(c.get("code")) && c.get("code").equals(smsCodes.get(to));
        }
        if (!verified) return StubServer.reply(false, "The code is not correct.", new JSONObject().put("errorCode", 0));
        smsCodes.remove(to);
        if (c.get("function").equals("Login") && c.member == null) {
            for (Accounts.Member m : accounts.all()) {
                if (to.equals(m.profile.get("verifiedPhone"))) {
                    return StubServer.reply(true, "", accounts.tokenJson(accounts.issue(m)).put("verificationCode", c.get("code")));
                }
            }
            return StubServer.reply(false, "There is no account with this phone number yet.", new JSONObject().put("errorCode", 2));
        }
        if (c.member == null) throw new StubServer.HttpError(401, new JSONObject().put("Message", "Authorization has been denied for this request."));
        c.member.profile.put("verifiedPhone", to);
        return StubServer.reply(true, "", new JSONObject().put("verificationCode", c.get("code")));
    }
}
