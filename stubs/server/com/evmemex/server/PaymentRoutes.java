// Part of the stand-in for the app's REST server: VIP plans, payment records, coupons, trial pop-ups, the daily
// pop-up queue, Google Play order checks and the rate-the-app reward. Plans and texts come from payment.json beside
// settings.json. No path here grants VIP: purchase verification and the card trial upgrade always refuse.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PaymentRoutes {

    /** One payment record of a member (only a test adds one: nothing can be paid here). */
    public static class Record {
        public final String pkey, platform, currency, amount, settledDate, item;
        public boolean recurring;
        public String cancelledDate = "";

        public Record(String pkey, String platform, String currency, String amount, String settledDate, String item, boolean recurring) {
            this.pkey = pkey; this.platform = platform; this.currency = currency; this.amount = amount;
            this.settledDate = settledDate; this.item = item; this.recurring = recurring;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("pkey", pkey).put("platform", platform).put("currency", currency)
                    .put("amount", amount).put("settledDate", settledDate).put("item", item);
        }
    }

    public final JSONObject data;
    private final StubServer server;
    private final Map<String, List<Record>> records = new HashMap<>();
    /** Pop-ups (names in payment.json "popups") the server offers a member with the daily promote, in order. */
    private final Map<String, Set<String>> promotions = new HashMap<>();
    /** Orders reserved by pre-checkout and not yet cancelled or verified, as "member:productID". */
    public final Set<String> reservedOrders = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Where coupons and trial links were sent, and Google Play names saved, as "member:what". */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    /** Billing errors the app logged. */
    public final List<String> errorLog = Collections.synchronizedList(new ArrayList<>());

    PaymentRoutes(StubServer server) throws IOException {
        this.server = server;
        File file = new File(new File(System.getProperty("stub.settings", "stubs/server/settings.json")).getAbsoluteFile().getParentFile(), "payment.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("cannot read " + file, e);
        }

        server.route("/api/Payment/PlanListing", true, this::planListing);
        server.route("/api/Payment/Listing", true, this::listing);
        server.route("/api/Payment/CancelRecurring", true, this::cancelRecurring);
        server.route("/api/Payment/sendCoupon", true, this::sendCoupon);
        server.route("/api/Payment/sendCouponBySMS", true, c -> sendBySms(c, "sentBySMS"));
        server.route("/api/Payment/sendTrialBySMS", true, c -> sendBySms(c, "trialSentBySMS"));
        server.route("/api/Stripe/TrialUpgradeVIP", true, c -> StubServer.reply(false, data.getString("stripeRefusal"), null));
        server.route("/api/GooglePlay/PreCheckOut", true, this::preCheckOut);
        server.route("/api/GooglePlay/VerifyPurchase", true, this::verifyPurchase);
        server.route("/api/GooglePlay/CancelPreCheckOut", true, c -> {
            reservedOrders.remove(c.member.pkey + ":" + c.get("productID"));
            return StubServer.reply(true, "", null);
        });
        server.route("/api/GooglePlay/SubmitErrorMessage", false, c -> {
            errorLog.add((c.member == null ? "" : c.member.pkey) + ":" + c.get("message"));
            return StubServer.reply(true, "", null);
        });
        server.route("/api/Member/ShowDailyPromote", true, c -> dailyPromote(c.member));
        server.route("/api/AndroidCampaign/GiveScore", true, this::giveScore);
        server.route("/api/AndroidCampaign/SaveGoogleUserName", true, this::saveGoogleUserName);
    }

    public synchronized void addRecord(Accounts.Member m, Record record) {
        records.computeIfAbsent(m.pkey, k -> new ArrayList<>()).add(record);
    }

    /** Offers the named pop-up of payment.json to the member with every daily promote. */
    public synchronized void promote(Accounts.Member m, String popup) {
        promotions.computeIfAbsent(m.pkey, k -> new LinkedHashSet<>()).add(popup);
    }

    /** The daily promote block: the member's pop-ups; also sent within /api/Account/AfterLogin. */
    public synchronized JSONObject dailyPromote(Accounts.Member m) throws Exception {
        JSONArray list = new JSONArray();
        for (String name : promotions.getOrDefault(m.pkey, new LinkedHashSet<>())) {
            JSONObject popup = new JSONObject(data.getJSONObject("popups").getJSONObject(name).toString());
            if (popup.optInt("showPopUpType") == 13) popup.put("countryCodeList", data.getJSONArray("countryCodeList"));
            if (popup.has("icon")) popup.put("icon", server.url() + popup.getString("icon"));
            list.put(popup);
        }
        return StubServer.reply(true, "", new JSONObject().put("popUpList", list).put("showPopUpType", 0));
    }

    private JSONObject planListing(StubServer.Call c) throws Exception {
        JSONArray plans = data.getJSONArray("plans");
        // The feature of the screen the member came from leads; its member photo and name fill it in.
        List<JSONObject> features = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("features").length(); i++) {
            JSONObject f = new JSONObject(data.getJSONArray("features").getJSONObject(i).toString());
            f.put("title", f.getString("title").replace("%s", c.get("formatMessage"))).put("icon", server.url() + f.getString("icon"));
            if (f.getString("function").equalsIgnoreCase(c.get("formatFunction"))) {
                f.put("memberPhoto", c.get("formatMemberPhoto"));
                features.add(0, f);
            } else if (!f.getString("title").contains("<b></b>")) { // a feature that names nobody is left out
                features.add(f);
            }
        }
        JSONObject coupon = data.getJSONObject("coupon");
        boolean couponClaimed = sentTo(c.member, "coupon");
        JSONObject dict = new JSONObject()
                .put("paymentPlanDatas", plans).put("basicFunction", new JSONArray(features))
                .put("defaultPlanNum", data.getInt("defaultPlanNum")).put("bestPricePlanNum", data.getInt("bestPricePlanNum"))
                .put("popularPlanNum", data.getInt("popularPlanNum")).put("currency", data.getString("currency"))
                .put("availablePaymentMethod", data.getString("availablePaymentMethod"))
                .put("showSelectMethodPopup", data.getBoolean("showSelectMethodPopup"))
                .put("popupTitle", data.getString("popupTitle")).put("popupMessage", data.getString("popupMessage"))
                .put("hasResumePurchase", data.getBoolean("hasResumePurchase"))
                .put("canUseBrowseRecord", c.member.vip())
                // a member who has not yet asked for the coupon is offered it on the banner
                .put("showCoupon", false).put("showCouponBanner", !couponClaimed)
                .put("bannerType", couponClaimed ? -1 : 0).put("bannerURL", server.url() + coupon.getString("bannerURL"))
                .put("couponAmount", coupon.getString("amount"))
                .put("freeTrialPlanProductID", data.getString("freeTrialPlanProductID"));
        return StubServer.reply(true, "", dict);
    }

    private synchronized JSONObject listing(StubServer.Call c) throws Exception {
        JSONArray list = new JSONArray();
        boolean hasRecurring = false;
        String cancelled = "";
        for (Record r : records.getOrDefault(c.member.pkey, new ArrayList<>())) {
            list.put(r.toJson());
            if (r.recurring && r.cancelledDate.isEmpty()) hasRecurring = true;
            if (r.recurring && !r.cancelledDate.isEmpty()) cancelled = r.cancelledDate;
        }
        JSONArray info = new JSONArray();
        if (hasRecurring) {
            info.put(new JSONObject().put("cancelRecurringAction", 2).put("cancelRecurringMessage", data.getString("cancelRecurringMessage")));
        } else if (!cancelled.isEmpty()) {
            info.put(new JSONObject().put("cancelRecurringAction", 0)
                    .put("cancelRecurringMessage", String.format(data.getString("cancelledRecurringMessage"), cancelled)));
        }
        return StubServer.reply(true, "", new JSONObject().put("paymentDatas", list).put("hasRecurring", hasRecurring)
                .put("hasiTunesRecurring", false).put("cancelledRecurringDate", cancelled).put("cancelRecurringInfo", info));
    }

    private synchronized JSONObject cancelRecurring(StubServer.Call c) throws Exception {
        boolean any = false;
        for (Record r : records.getOrDefault(c.member.pkey, new ArrayList<>())) {
            if (r.recurring && r.cancelledDate.isEmpty()) {
                r.cancelledDate = LocalDate.now().toString();
                any = true;
            }
        }
        return any ? StubServer.reply(true, data.getString("cancelRecurringDone"), null)
                : StubServer.reply(false, "You have no plan that renews automatically.", null);
    }

    private boolean sentTo(Accounts.Member m, String what) {
        synchronized (sent) {
            for (String s : sent) if (s.startsWith(m.pkey + ":" + what)) return true;
        }
        return false;
    }

    /** The coupon form: by e-mail first, by SMS once the coupon went out by e-mail. */
    private JSONObject couponForm(Accounts.Member m) throws Exception {
        JSONObject coupon = data.getJSONObject("coupon");
        return new JSONObject().put("sendCouponMethod", sentTo(m, "coupon:email") ? "SMS" : "email")
                .put("header", coupon.getString("header")).put("content", coupon.getString("content"))
                .put("cannotReceive", coupon.getString("cannotReceive")).put("receiveBy", coupon.getString("receiveBy"))
                .put("receiveByIcon", "").put("countryCodeList", data.getJSONArray("countryCodeList"));
    }

    private JSONObject sendCoupon(StubServer.Call c) throws Exception {
        String email = c.get("Email").trim();
        if (email.isEmpty()) return StubServer.reply(true, "", couponForm(c.member)); // the form to fill in
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.reply(false, "Please enter a valid e-mail address.", null);
        sent.add(c.member.pkey + ":coupon:email:" + email);
        return StubServer.reply(true, String.format(data.getJSONObject("coupon").getString("sentByEmail"), email), couponForm(c.member));
    }

    private JSONObject sendBySms(StubServer.Call c, String textKey) throws Exception {
        String code = c.get("CountryCode").trim(), phone = c.get("phoneNo").trim();
        boolean known = false;
        JSONArray codes = data.getJSONArray("countryCodeList");
        for (int i = 0; i < codes.length(); i++) known |= codes.getJSONObject(i).getString("description").equals(code);
        if (!known || !phone.matches("[0-9 ]{6,15}")) return StubServer.reply(false, "Please enter a valid phone number.", null);
        String what = textKey.startsWith("trial") ? "trial:sms:" : "coupon:sms:";
        sent.add(c.member.pkey + ":" + what + code + phone);
        return StubServer.reply(true, String.format(data.getJSONObject("coupon").getString(textKey), code, phone), couponForm(c.member));
    }

    private boolean knownProduct(String productID) throws Exception {
        if (productID.equals(data.getString("freeTrialPlanProductID"))) return true;
        JSONArray plans = data.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) if (plans.getJSONObject(i).getString("productID").equals(productID)) return true;
        return false;
    }

    private JSONObject preCheckOut(StubServer.Call c) throws Exception {
        if (!knownProduct(c.get("productID"))) return StubServer.reply(false, "Unknown product.", null);
        reservedOrders.add(c.member.pkey + ":" + c.get("productID"));
        return StubServer.reply(true, "", null);
    }

    /** Google Play can't be asked here whether the purchase is real, so it is never taken as paid. */
    private JSONObject verifyPurchase(StubServer.Call c) throws Exception {
        reservedOrders.remove(c.member.pkey + ":" + c.get("productID"));
        return StubServer.reply(false, data.getString("verifyRefusal"),
                new JSONObject().put("showServerErrMsg", true).put("showRestorePurchase", false));
    }

    private JSONObject giveScore(StubServer.Call c) throws Exception {
        JSONArray comments = data.getJSONObject("giveScore").getJSONArray("comments");
        int n = Math.abs(c.member.pkey.hashCode()) % comments.length();
        return StubServer.reply(true, "", new JSONObject().put("code", "R" + c.member.pkey + c.member.randomKey.substring(0, 4).toUpperCase())
                .put("comment", comments.getString(n)).put("commentPkey", String.valueOf(n + 1)));
    }

    private JSONObject saveGoogleUserName(StubServer.Call c) throws Exception {
        JSONObject texts = data.getJSONObject("giveScore");
        if (c.get("GoogleUsername").trim().isEmpty()) return StubServer.reply(false, texts.getString("nameMissing"), null);
        sent.add(c.member.pkey + ":googleName:" + c.get("GoogleUsername").trim() + ":" + c.get("CommentPkey"));
        return StubServer.reply(true, texts.getString("saved"), null);
    }
}
