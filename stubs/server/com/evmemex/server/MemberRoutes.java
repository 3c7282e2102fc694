// Part of the stand-in for the app's REST server: member listings, yes/no likes and matches, and who viewed whom.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberRoutes {

    /** One member's visit to another's profile. */
    static class Visit {
        final long time;
        boolean unread = true;
        Visit(long time) { this.time = time; }
    }

    private static final String[] OPTION_KEYS = {"location", "occupation", "horoscope", "educationLevel", "bodyType",
            "bloodType", "smoke", "religion", "race", "interest", "relationship"};
    private static final int PAGE_SIZE = 20;

    private final StubServer server;
    private final JSONObject rules;
    /** Yes/no answers: member pkey -> (other pkey -> true for a like, false for a pass). */
    private final Map<String, Map<String, Boolean>> answers = new HashMap<>();
    /** Likes given per member and day ("pkey:yyyy-mm-dd" -> count). */
    private final Map<String, Integer> likesPerDay = new HashMap<>();
    /** Matches a member has not seen yet: pkey -> pkeys of the matched members. */
    private final Map<String, Set<String>> unreadMatches = new HashMap<>();
    /** Visits: viewed pkey -> (viewer pkey -> latest visit), latest last. */
    private final Map<String, LinkedHashMap<String, Visit>> visits = new HashMap<>();
    /** Saved choices: yes/no tab list type (0 member listing, 1 yes/no listing) and listing view type. */
    public final Map<String, String> listType = new HashMap<>(), viewType = new HashMap<>();

    MemberRoutes(StubServer server) {
        this.server = server;
        this.rules = server.settings.optJSONObject("memberRules");
        server.onProfileView = this::visit;
        server.route("/api/Member/Listing", true, c -> listingReply(c, listing(c.member, c, false)));
        server.route("/api/Member/NoBrowseRecordListing", true, c -> listingReply(c, listing(c.member, c, true)));
        server.route("/api/YesNo/Listing", true, c -> listingReply(c, listing(c.member, c, false)));
        server.route("/api/YesNo/Click", true, c -> click(c, new String[]{c.get("memberPkey")}, new String[]{c.get("isYes")}));
        server.route("/api/YesNo/ClickList", true, c -> click(c, c.get("memberPkeys").split(","), c.get("types").split(",")));
        server.route("/api/YesNo/CheckRight", true, c -> StubServer.reply(true, "", new JSONObject()
                .put("clickedCount", likesToday(c.member))
                .put("maxDailyLimitClickForNonVIP", c.member.vip() ? -1 : rules.getInt("dailyLikesForNonVIP"))
                .put("becomeVIPToUseUnlimitedYesNo", c.member.vip() ? "" : rules.getString("likeLimitMessage"))
                .put("showPopUpType", c.member.vip() ? 0 : 10)));
        server.route("/api/YesNo/CheckMatchRight", true, c -> vipRight(c.member, "match", new JSONObject().put("title", "")));
        server.route("/api/YesNo/CheckSearchRight", true, c -> vipRight(c.member, "search", null));
        server.route("/api/YesNo/GetUnreadCount", true, c -> StubServer.reply(true, "", new JSONObject()
                .put("matchedUnreadCount", unreadMatchesOf(c.member).size())
                .put("browseRecordUnreadCount", unreadVisits(c.member))));
        server.route("/api/YesNo/GetUnreadMatchedUserList", true, c -> matchReply(c.member, unreadMatchesOf(c.member)));
        server.route("/api/YesNo/SaveListingType", true, c -> {
            listType.put(c.member.pkey, c.get("listType"));
            return StubServer.reply(true, "", null);
        });
        server.route("/api/YesNo/UpdateReadFlag", true, c -> {
            for (String pkey : pkeys(c.get("pkey"))) unreadMatches.getOrDefault(c.member.pkey, new LinkedHashSet<>()).remove(pkey);
            return StubServer.reply(true, "", null);
        });
        server.route("/api/YesNo/GetMatchedUserList", true, this::matchedList);
        server.route("/api/BrowseRecord/Listing", true, this::browseRecords);
        server.route("/api/BrowseRecord/UpdateReadFlag", true, c -> {
            Map<String, Visit> mine = visits.getOrDefault(c.member.pkey, new LinkedHashMap<>());
            for (String pkey : pkeys(c.get("pkey"))) if (mine.containsKey(pkey)) mine.get(pkey).unread = false;
            return StubServer.reply(true, "", null);
        });
        server.route("/api/BrowseRecord/GetUnreadCount", true, c -> StubServer.reply(true, "", new JSONObject()
                .put("totalUnreadCount", unreadVisits(c.member))));
        server.route("/api/General/UpdateListingViewType", true, c -> {
            viewType.put(c.member.pkey, c.get("viewType"));
            return StubServer.reply(true, "", null);
        });
    }

    /** A right that settings keep for VIP (memberRules.vipOnly) is refused to others with its message and the way to VIP. */
    private JSONObject vipRight(Accounts.Member m, String what, JSONObject granted) throws Exception {
        if (m.vip() || !rules.getJSONObject("vipOnly").getBoolean(what)) return StubServer.reply(true, "", granted);
        return StubServer.reply(false, rules.getJSONObject("vipOnlyMessage").getString(what), new JSONObject().put("redirectActionType", 1));
    }

    /** Stores a like (or a pass); a like back on someone who liked the member makes a match, unread for both. */
    public synchronized boolean answer(Accounts.Member from, Accounts.Member to, boolean like) {
        Boolean before = answers.computeIfAbsent(from.pkey, k -> new HashMap<>()).put(to.pkey, like);
        if (!like || Boolean.TRUE.equals(before)) return false; // a like given again counts once
        likesPerDay.merge(from.pkey + ":" + LocalDate.now(), 1, Integer::sum);
        if (!liked(to, from)) return false;
        unreadMatches.computeIfAbsent(from.pkey, k -> new LinkedHashSet<>()).add(to.pkey);
        unreadMatches.computeIfAbsent(to.pkey, k -> new LinkedHashSet<>()).add(from.pkey);
        return true;
    }

    public boolean liked(Accounts.Member from, Accounts.Member to) {
        return answers.getOrDefault(from.pkey, new HashMap<>()).getOrDefault(to.pkey, false);
    }

    private int likesToday(Accounts.Member m) {
        return likesPerDay.getOrDefault(m.pkey + ":" + LocalDate.now(), 0);
    }

    private Set<String> unreadMatchesOf(Accounts.Member m) {
        Set<String> unread = unreadMatches.getOrDefault(m.pkey, new LinkedHashSet<>());
        unread.removeIf(pkey -> Accounts.blocks(m, server.accounts.byPkey(pkey)));
        return unread;
    }

    // A visit to one's own profile or between members who blocked each other is not recorded.
    private synchronized void visit(Accounts.Member viewer, Accounts.Member viewed) {
        if (viewer == null || viewed == null || viewer == viewed || Accounts.blocks(viewer, viewed)) return;
        LinkedHashMap<String, Visit> mine = visits.computeIfAbsent(viewed.pkey, k -> new LinkedHashMap<>());
        mine.remove(viewer.pkey);
        mine.put(viewer.pkey, new Visit(System.currentTimeMillis()));
    }

    /** Viewers of a member, latest first, without blocked ones. */
    private List<Accounts.Member> visitors(Accounts.Member m) {
        List<Accounts.Member> list = new ArrayList<>();
        for (String pkey : visits.getOrDefault(m.pkey, new LinkedHashMap<>()).keySet()) {
            Accounts.Member viewer = server.accounts.byPkey(pkey);
            if (viewer != null && !Accounts.blocks(m, viewer)) list.add(0, viewer);
        }
        return list;
    }

    private int unreadVisits(Accounts.Member m) {
        int n = 0;
        for (Accounts.Member viewer : visitors(m)) if (visits.get(m.pkey).get(viewer.pkey).unread) n++;
        return n;
    }

    /**
     * Stored members other than the viewer, without blocked ones and those the viewer already answered (or, for the
     * no-browse-record listing, already viewed), filtered by the search criteria posted; newest members first.
     */
    private List<Accounts.Member> listing(Accounts.Member viewer, StubServer.Call c, boolean notViewed) throws Exception {
        List<Accounts.Member> list = new ArrayList<>();
        for (Accounts.Member m : server.accounts.all()) {
            if (m == viewer || Accounts.blocks(viewer, m) || answers.getOrDefault(viewer.pkey, new HashMap<>()).containsKey(m.pkey)) continue;
            if (notViewed && visits.getOrDefault(m.pkey, new LinkedHashMap<>()).containsKey(viewer.pkey)) continue;
            if (matches(m, c)) list.add(m);
        }
        list.sort((a, b) -> Integer.compare(Integer.parseInt(b.pkey), Integer.parseInt(a.pkey)));
        return list;
    }

    private boolean matches(Accounts.Member m, StubServer.Call c) throws Exception {
        int age = age(m.birthday);
        if (!c.get("fromAge").isEmpty() && (age < Integer.parseInt(c.get("fromAge")) || age > Integer.parseInt(c.get("toAge")))) return false;
        if (!c.get("fromHeight").isEmpty()) {
            int from = Integer.parseInt(c.get("fromHeight")), to = Integer.parseInt(c.get("toHeight"));
            Integer cm = heightCm(m.profile.get("height"));
            // Without a height a member passes only a range left open (the slider's whole 150-190).
            if (cm == null ? from > 150 || to < 190 : cm < from || cm > to) return false;
        }
        for (String key : OPTION_KEYS) {
            String wanted = c.get(key.toLowerCase());
            if (wanted.isEmpty()) continue;
            String value = key.equals("location") ? m.location : m.profile.getOrDefault(key, "");
            if (!overlaps(wanted, value)) return false;
        }
        return true;
    }

    private static boolean overlaps(String wanted, String value) {
        Set<String> want = new LinkedHashSet<>(List.of(wanted.split(",")));
        for (String v : value == null ? new String[0] : value.split(",")) if (want.contains(v.trim())) return true;
        return false;
    }

    // A height option's lower bound in cm, read from its description in the option lists ("160-169 cm" -> 160).
    private Integer heightCm(String key) throws Exception {
        if (key == null || key.isEmpty()) return null;
        JSONArray options = server.settings.getJSONObject("appTypeList").getJSONArray("localizedSelection");
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            if (o.getString("type").equals("height") && o.getString("id").equals(key))
                return Integer.parseInt(o.getString("description").replaceAll("^(\\d+).*$", "$1"));
        }
        return null;
    }

    // A listing row shows the location's and occupation's names, as the profile view does.
    private JSONObject memberJson(Accounts.Member viewer, Accounts.Member m) throws Exception {
        JSONObject json = m.toJson();
        server.profiles.label(json, "displayLocation", "location");
        server.profiles.label(json, "occupation", "occupation");
        return json.put("islikedRecord", liked(viewer, m)).put("islikedMe", liked(m, viewer))
                .put("isbothLikeUnread", unreadMatches.getOrDefault(viewer.pkey, new LinkedHashSet<>()).contains(m.pkey));
    }

    private JSONArray array(Accounts.Member viewer, Collection<Accounts.Member> members) throws Exception {
        JSONArray array = new JSONArray();
        for (Accounts.Member m : members) array.put(memberJson(viewer, m));
        return array;
    }

    private JSONObject listingReply(StubServer.Call c, List<Accounts.Member> list) throws Exception {
        return StubServer.reply(true, list.isEmpty() ? rules.getString("emptyListingMessage") : "", new JSONObject()
                .put("memberDatas", array(c.member, list)).put("total", String.valueOf(list.size()))
                .put("firstShowTime", String.valueOf(System.currentTimeMillis())).put("lastPage", true)
                .put("listingViewType", viewType.getOrDefault(c.member.pkey, server.settings.getBoolean("useGridView") ? "grid" : "list"))
                .put("showSearchButton", true).put("isEmptyMemberList", list.isEmpty()));
    }

    private JSONObject click(StubServer.Call c, String[] pkeys, String[] types) throws Exception {
        List<Accounts.Member> matched = new ArrayList<>();
        for (int i = 0; i < pkeys.length; i++) {
            Accounts.Member other = server.accounts.byPkey(pkeys[i]);
            if (other == null || other == c.member || Accounts.blocks(c.member, other)) continue;
            boolean like = i < types.length && Boolean.parseBoolean(types[i]);
            if (like && !c.member.vip() && likesToday(c.member) >= rules.getInt("dailyLikesForNonVIP"))
                return StubServer.reply(false, rules.getString("likeLimitMessage"), new JSONObject().put("showPopUpType", 10));
            if (answer(c.member, other, like)) matched.add(other);
        }
        JSONObject reply = matchReply(c.member, keys(matched));
        reply.getJSONObject("resultDict").put("shouldOpenChat", false).put("closureReason", 0);
        return reply;
    }

    private static Set<String> keys(List<Accounts.Member> members) {
        Set<String> keys = new LinkedHashSet<>();
        for (Accounts.Member m : members) keys.add(m.pkey);
        return keys;
    }

    // New or unread matches: their count, the first four members, and what a member may do with them (VIP only chats).
    private JSONObject matchReply(Accounts.Member me, Set<String> pkeys) throws Exception {
        List<Accounts.Member> first = new ArrayList<>();
        for (String pkey : pkeys) if (first.size() < 4) first.add(server.accounts.byPkey(pkey));
        return StubServer.reply(true, "", new JSONObject().put("unreadMatchedCount", pkeys.size())
                .put("unreadMatchedUsers", array(me, first)).put("canSendMsg", me.vip()).put("hideMember", !me.vip()));
    }

    // The members who and the member liked each other, newest members first.
    private JSONObject matchedList(StubServer.Call c) throws Exception {
        List<Accounts.Member> list = new ArrayList<>();
        for (Accounts.Member m : server.accounts.all())
            if (m != c.member && liked(c.member, m) && liked(m, c.member) && !Accounts.blocks(c.member, m)) list.add(m);
        list.sort((a, b) -> Integer.compare(Integer.parseInt(b.pkey), Integer.parseInt(a.pkey)));
        return StubServer.reply(true, list.isEmpty() ? rules.getString("emptyMatchedMessage") : "", new JSONObject()
                .put("memberDatas", array(c.member, list)).put("firstShowTime", "").put("lastPage", true)
                .put("tipsIcon", "").put("tipsContent", "").put("isEmptyMemberList", list.isEmpty()));
    }

    /**
     * Who viewed the member, latest first, in pages. A member who is not VIP sees the first few only: the reply then
     * says "4" (become VIP) and its total counts them all. With no visitors yet, "2" asks for a photo, "3" for an intro.
     */
    private JSONObject browseRecords(StubServer.Call c) throws Exception {
        Accounts.Member me = c.member;
        List<Accounts.Member> all = visitors(me);
        String firstShowTime = c.get("firstShowTime").isEmpty() ? String.valueOf(System.currentTimeMillis()) : c.get("firstShowTime");
        long shownBefore = Long.parseLong(firstShowTime);
        all.removeIf(v -> visits.get(me.pkey).get(v.pkey).time > shownBefore);
        int page = c.get("page").isEmpty() ? 1 : Integer.parseInt(c.get("page"));
        int limit = me.vip() ? all.size() : Math.min(all.size(), rules.getInt("visitorsShownToNonVIP"));
        int from = Math.min((page - 1) * PAGE_SIZE, limit), to = Math.min(page * PAGE_SIZE, limit);
        JSONArray rows = new JSONArray();
        for (Accounts.Member v : all.subList(from, to))
            rows.put(memberJson(me, v).put("isUnreadRecord", visits.get(me.pkey).get(v.pkey).unread));
        String result = "1", message = "";
        if (all.isEmpty()) {
            result = Accounts.isBlank(me.photo) ? "2" : Accounts.isBlank(me.profile.get("profile")) ? "3" : "1";
            message = rules.getString(result.equals("2") ? "noVisitorsUploadPhoto" : result.equals("3") ? "noVisitorsUpdateProfile" : "noVisitors");
        } else if (limit < all.size()) {
            result = "4";
        }
        JSONObject reply = StubServer.reply(true, message, new JSONObject().put("memberDatas", rows)
                .put("total", String.valueOf(all.size())).put("firstShowTime", firstShowTime)
                .put("lastPage", to >= limit).put("isEmptyMemberList", all.isEmpty()));
        reply.getJSONObject("resultDict").put("result", result);
        return reply;
    }

    // The app posts member keys as [{'pkey':'a'},{'pkey':'b'}].
    private static List<String> pkeys(String json) throws Exception {
        List<String> list = new ArrayList<>();
        if (json.isEmpty()) return list;
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i).optString("pkey"));
        return list;
    }

    private static int age(String birthday) {
        try {
            return Period.between(LocalDate.parse(birthday.substring(0, 10)), LocalDate.now()).getYears();
        } catch (Exception e) {
            return 0;
        }
    }
}
