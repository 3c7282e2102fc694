// Part of the stand-in for the app's REST server: members, passwords and OAuth-style tokens, kept in memory.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Accounts {

    public static class Member {
        public final String pkey;
        public final String randomKey;
        public String email, name, gender, birthday, location = "", photo = "";
        String salt, passwordHash, deviceToken = "", deviceId;
        public final Map<String, String> profile = new LinkedHashMap<>();
        /** Members this one reported or blocked (pkey -> reason type; "0" is a block from the chat). */
        public final Map<String, String> blocked = new LinkedHashMap<>();

        Member(String pkey, String randomKey) { this.pkey = pkey; this.randomKey = randomKey; }

        /** No stand-in grants VIP: paying is never possible here, so every right that needs VIP stays closed. */
        public boolean vip() { return false; }

        /** A new member stays in the profile editor until name, gender, birthday and location are set. */
        boolean lockInEditProfile() {
            return isBlank(name) || isBlank(gender) || isBlank(birthday) || isBlank(location);
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject()
                    .put("pkey", pkey).put("randomKey", randomKey).put("email", email).put("name", name)
                    .put("gender", gender).put("birthday", birthday).put("age", String.valueOf(age(birthday)))
                    .put("displayLocation", location).put("photo", photo)
                    .put("lockInEditProfile", lockInEditProfile()).put("accActive", true)
                    .put("emailConfirmed", false).put("vipExpireDate", "").put("photoShowToPublic", true)
                    .put("enableNotificationSound", true).put("enableNotificationVibrate", true);
            for (Map.Entry<String, String> e : profile.entrySet()) json.put(e.getKey(), e.getValue());
            return json;
        }
    }

    static class Token {
        final Member member;
        final String access, refresh;
        final long expiresAt;
        Token(Member member, String access, String refresh, long expiresAt) {
            this.member = member; this.access = access; this.refresh = refresh; this.expiresAt = expiresAt;
        }
    }

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Member> byEmail = new HashMap<>();
    private final Map<String, Member> byPkey = new HashMap<>();
    private final Map<String, Token> byAccess = new HashMap<>();
    private final Map<String, Token> byRefresh = new HashMap<>();
    private int nextPkey = 1000;
    /** Push token of each device registered -> pkey of the member logged in on it ("" for none). */
    public final Map<String, String> devices = new java.util.concurrent.ConcurrentHashMap<>();

    Accounts(StubServer server) {
        this.server = server;
        server.route("/api/Login", false, this::login);
        server.route("/api/Account/SignUp", false, this::signUp);
        server.route("/api/Account/CheckAutoLogin", false, this::checkAutoLogin);
        server.route("/api/Account/AfterLogin", true, this::afterLogin);
        server.route("/api/Account/Login", true, c -> StubServer.reply(true, "", loginResult(c.member)));
        server.route("/api/Account/LogOff", true, this::logOff);
        server.route("/api/Device/UpdateUserDeviceToken", false, this::updateDeviceToken);
        server.route("/api/Manage/Edit", true, this::editProfile);
        server.route("/api/ReportUser/Add", true, c -> {
            if (byPkey(c.get("userPkey")) == null) return StubServer.reply(false, "Unknown member", null);
            c.member.blocked.put(c.get("userPkey"), c.get("type"));
            return StubServer.reply(true, "", null);
        });
        server.route("/api/ReportUser/Remove", true, c -> {
            c.member.blocked.remove(c.get("userPkey"));
            return StubServer.reply(true, "", null);
        });
    }

    public Member member(String email) { return byEmail.get(email.toLowerCase()); }

    /** Revokes every token of a member, as when the account is signed out everywhere. */
    public synchronized void revoke(String email) {
        Member m = member(email);
        byAccess.values().removeIf(t -> t.member == m);
        byRefresh.values().removeIf(t -> t.member == m);
    }

    /** Lets a member's access tokens run out, as time passing would; refresh tokens stay good. */
    public synchronized void expire(String email) {
        Member m = member(email);
        byAccess.replaceAll((k, t) -> t.member == m ? new Token(m, t.access, t.refresh, 0) : t);
    }

    synchronized Member memberForBearer(String header) {
        if (header == null || !header.toLowerCase().startsWith("bearer ")) return null;
        Token t = byAccess.get(header.substring(7).trim());
        return t == null || t.expiresAt < System.currentTimeMillis() ? null : t.member;
    }

    // POST /api/Login: grant_type=password (username, password) or grant_type=refresh_token
    private JSONObject login(StubServer.Call c) throws Exception {
        Member m;
        if ("refresh_token".equals(c.get("grant_type"))) {
            Token old = byRefresh.remove(c.get("refresh_token"));
            if (old == null) throw oauthError("invalid_grant", "The refresh token is invalid or has been revoked.");
            byAccess.remove(old.access);
            m = old.member;
        } else if ("password".equals(c.get("grant_type"))) {
            m = byEmail.get(c.get("username").toLowerCase());
            if (m == null || !m.passwordHash.equals(hash(m.salt, c.get("password"))))
                throw oauthError("invalid_grant", "The user name or password is incorrect.");
        } else {
            throw oauthError("unsupported_grant_type", "The grant type is not supported.");
        }
        return tokenJson(issue(m));
    }

    private JSONObject signUp(StubServer.Call c) throws Exception {
        String email = c.get("email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.reply(false, "Invalid email address", null);
        if (byEmail.containsKey(email)) return StubServer.reply(false, "Email is already registered", null);
        if (c.get("password").length() < 6) return StubServer.reply(false, "The password must be at least 6 characters long.", null);
        if (isBlank(c.get("displayName"))) return StubServer.reply(false, "Please enter a display name.", null);
        create(email, c.get("password"), c.get("displayName"), c.get("gender"), c.get("birthday"), c.get("Location"));
        return StubServer.reply(true, "", null); // the app goes on to log in only on an empty message
    }

    /** Stores a new member with a salted password hash. */
    public synchronized Member create(String email, String password, String name, String gender, String birthday, String location) {
        Member m = new Member(String.valueOf(nextPkey++), randomKey());
        m.email = email.toLowerCase();
        m.name = name;
        m.gender = gender;
        m.birthday = birthday;
        m.location = location;
        m.salt = randomKey();
        try {
            m.passwordHash = hash(m.salt, password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byEmail.put(m.email, m);
        byPkey.put(m.pkey, m);
        return m;
    }

    /** Deletes an account: its tokens end and its e-mail no longer logs in. */
    public synchronized void delete(Member m) {
        revoke(m.email);
        byEmail.remove(m.email);
        byPkey.remove(m.pkey);
    }

    public Member byPkey(String pkey) { return byPkey.get(pkey); }

    public boolean checkPassword(Member m, String password) throws Exception { return m.passwordHash.equals(hash(m.salt, password)); }

    public void setPassword(Member m, String password) throws Exception { m.passwordHash = hash(m.salt, password); }

    /** Moves the member to a new e-mail address and answers a fresh token, as the app expects after the change. */
    public synchronized JSONObject changeEmail(Member m, String email) throws Exception {
        byEmail.remove(m.email);
        m.email = email.toLowerCase();
        byEmail.put(m.email, m);
        return tokenJson(issue(m));
    }

    public Member byRandomKey(String randomKey) {
        for (Member m : byPkey.values()) if (m.randomKey.equals(randomKey)) return m;
        return null;
    }

    /** True when either member has reported or blocked the other: they no longer see or reach each other. */
    public static boolean blocks(Member a, Member b) {
        return a.blocked.containsKey(b.pkey) || b.blocked.containsKey(a.pkey);
    }

    public java.util.Collection<Member> all() { return byPkey.values(); }

    // A member is logged in again without a token when the device that asks is the one it last registered.
    private JSONObject checkAutoLogin(StubServer.Call c) throws Exception {
        JSONObject check = new JSONObject().put("hasLogin", c.member != null);
        Member m = byPkey.get(c.get("memberPkey"));
        if (c.member == null && m != null && !isBlank(c.get("deviceToken")) && c.get("deviceToken").equals(m.deviceToken)) {
            check = tokenJson(issue(m)).put("hasLogin", true);
        }
        return StubServer.reply(true, "", new JSONObject().put("checkHasLogin", check));
    }

    private JSONObject afterLogin(StubServer.Call c) throws Exception {
        if (!isBlank(c.get("deviceToken"))) c.member.deviceToken = c.get("deviceToken");
        JSONObject s = server.settings;
        JSONObject dict = new JSONObject()
                .put("appStatus", GeneralRoutes.appStatus(s))
                .put("getCulture", new JSONObject().put("result", "1").put("message", "").put("culture", s.getString("culture")))
                .put("appLabelList", new JSONObject())
                .put("appTypeList", s.getJSONObject("appTypeList"))
                .put("loginResult", loginResult(c.member))
                .put("showWebview", new JSONObject().put("result", "0").put("message", ""))
                .put("showDailyPromote", server.payments.dailyPromote(c.member).getJSONObject("resultDict"))
                .put("getUnreadCount", new JSONObject().put("result", "1").put("message", ""))
                .put("updateUserDeviceToken", new JSONObject().put("result", "1").put("message", ""))
                .put("useGridView", s.getBoolean("useGridView"))
                .put("showRace", s.getBoolean("showRace"))
                .put("searchFromAge", s.getInt("searchFromAge"))
                .put("searchToAge", s.getInt("searchToAge"));
        return StubServer.reply(true, "", dict);
    }

    private JSONObject loginResult(Member m) throws Exception {
        if (m.deviceId == null) m.deviceId = randomKey();
        return new JSONObject().put("result", "1").put("message", "").put("memberData", m.toJson())
                .put("showDailyPromote", false).put("showPopUpType", 0).put("deviceID", m.deviceId);
    }

    private JSONObject logOff(StubServer.Call c) throws Exception {
        Token t = byRefresh.remove(c.get("refreshToken"));
        byAccess.values().removeIf(x -> x.member == c.member && (t == null || x == t || x.access.equals(t.access)));
        return StubServer.reply(true, "", null);
    }

    // A device registers its push token, with the member logged in on it if any.
    private JSONObject updateDeviceToken(StubServer.Call c) throws Exception {
        Member m = c.member != null ? c.member : byPkey.get(c.get("memberPkey"));
        if (m == null && !isBlank(c.get("memberPkey"))) return StubServer.reply(false, "Unknown member", null);
        devices.put(c.get("deviceToken"), m == null ? "" : m.pkey);
        if (m != null) m.deviceToken = c.get("deviceToken");
        return StubServer.reply(true, "", null);
    }

    // POST /api/Manage/Edit: each field posted is stored; "[EMPTY]" clears it.
    private JSONObject editProfile(StubServer.Call c) throws Exception {
        Member m = c.member;
        for (Map.Entry<String, String> e : c.form.entrySet()) {
            String value = "[EMPTY]".equals(e.getValue()) ? "" : e.getValue();
            switch (e.getKey()) {
                case "name": m.name = value; break;
                case "gender": m.gender = value; break;
                case "birthday": m.birthday = value; break;
                case "location": m.location = value; break;
                default: m.profile.put(e.getKey(), value);
            }
        }
        return StubServer.reply(true, "", new JSONObject().put("memberData", new JSONArray().put(m.toJson())));
    }

    Token issue(Member m) {
        long life = server.settings.optLong("tokenExpiresIn", 3600);
        Token t = new Token(m, randomKey() + randomKey(), randomKey() + randomKey(), System.currentTimeMillis() + life * 1000);
        byAccess.put(t.access, t);
        byRefresh.put(t.refresh, t);
        return t;
    }

    JSONObject tokenJson(Token t) throws Exception {
        return new JSONObject().put("access_token", t.access).put("token_type", "bearer")
                .put("expires_in", (t.expiresAt - System.currentTimeMillis()) / 1000).put("refresh_token", t.refresh);
    }

    private static StubServer.HttpError oauthError(String error, String description) throws Exception {
        return new StubServer.HttpError(400, new JSONObject().put("error", error).put("error_description", description));
    }

    String randomKey() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String hash(String salt, String password) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(d);
    }

    private static int age(String birthday) {
        try {
            java.time.LocalDate born = java.time.LocalDate.parse(birthday.substring(0, 10));
            return java.time.Period.between(born, java.time.LocalDate.now()).getYears();
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
