// Part of the stand-in for the app's REST server: chat between members. Messages are kept in memory per pair of
// members with their time and read state; uploaded chat photos are kept as files and served back.
// Rules (limits under "chat" in settings.json): a block (Accounts.blocks) stops messages both ways; a member who is
// not VIP (Member.vip(), never granted here) reads only the first freeIncomingNonVIP messages the partner sent in
// a conversation (the rest come hidden, with the unlock offer), and sends at most dailyMessagesNonVIP messages and
// dailyPhotosNonVIP photos a day; with photoNeedsVerifiedPhone photos need a verified phone.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatRoutes {

    static final String HIDDEN = "{##HideContent##}";

    /** One message from one member to another. */
    public static class Message {
        public final String pkey;
        public final Accounts.Member from, to;
        public final String text, type;
        public final long time;
        public boolean read;

        Message(String pkey, Accounts.Member from, Accounts.Member to, String text, String type, long time) {
            this.pkey = pkey; this.from = from; this.to = to; this.text = text; this.type = type; this.time = time;
        }

        String date() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time)); }

        boolean between(Accounts.Member a, Accounts.Member b) {
            return (from == a && to == b) || (from == b && to == a);
        }
    }

    private final StubServer server;
    private final List<Message> messages = new ArrayList<>();
    /** "member pkey/partner pkey" -> time up to which the member removed the conversation from their list. */
    private final Map<String, Long> removedUntil = new HashMap<>();
    private long lastTime;
    private int nextPkey = 1;

    ChatRoutes(StubServer server) {
        this.server = server;
        server.route("/api/Chat/MemberListing", true, this::memberListing);
        server.route("/api/Chat/Listing", true, this::listing);
        server.route("/api/Chat/LoadPreviousMsg", true, this::loadPrevious);
        server.route("/api/Chat/Add", true, this::add);
        server.route("/api/Chat/UploadPhotoWithDegree", true, this::uploadPhoto);
        server.route("/api/Chat/CheckUploadPhotoRight", true, this::checkUploadPhotoRight);
        server.route("/api/Chat/ReadAllMsg", true, this::readAll);
        server.route("/api/Chat/RemoveMember", true, this::removeMember);
        server.route("/api/Chat/GetUnreadCount", true, c -> StubServer.reply(true, "",
                new JSONObject().put("totalUnreadCount", unreadCount(c.member))));
    }

    private int setting(String key) {
        return server.settings.optJSONObject("chat").optInt(key);
    }

    /**
     * Stores a message (an accepted /api/Chat/Add, or test data); each gets a later time than the one before. A
     * member who writes has read what the partner sent before.
     */
    public Message post(Accounts.Member from, Accounts.Member to, String text, String type) {
        synchronized (server.accounts) {
            for (Message x : messages) if (x.from == to && x.to == from) x.read = true;
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            Message m = new Message(String.valueOf(nextPkey++), from, to, text, type, lastTime);
            messages.add(m);
            return m;
        }
    }

    /** The messages between two members that the first one still sees, oldest first. */
    public List<Message> conversation(Accounts.Member me, Accounts.Member partner) {
        long removed = removedUntil.getOrDefault(me.pkey + "/" + partner.pkey, 0L);
        List<Message> list = new ArrayList<>();
        for (Message m : messages) if (m.between(me, partner) && m.time > removed) list.add(m);
        return list;
    }

    /**
     * Whether the member may read this message: always their own; the partner's up to the free count unless VIP
     * (counted over the whole pair, so removing a conversation does not start the count again).
     */
    private boolean readable(Accounts.Member me, Message m) {
        if (m.from == me || me.vip()) return true;
        int incoming = 0;
        for (Message x : messages) {
            if (x.from == m.from && x.to == me) incoming++;
            if (x == m) break;
        }
        return incoming <= setting("freeIncomingNonVIP");
    }

    private JSONObject chatJson(Accounts.Member me, Message m, boolean readable) throws Exception {
        Date d = new Date(m.time);
        return new JSONObject().put("pkey", m.pkey)
                .put("message", readable ? m.text : HIDDEN).put("type", readable ? m.type : "text")
                .put("isHide", !readable).put("sender", m.from == me ? 1 : 0)
                .put("date", m.date()).put("displayDate", m.date()).put("canSent", true)
                .put("dateText", new SimpleDateFormat("yyyy-MM-dd").format(d))
                .put("timeText", new SimpleDateFormat("HH:mm").format(d))
                .put("randomKey", m.from.randomKey);
    }

    private int unread(Accounts.Member me, Accounts.Member partner) {
        int n = 0;
        for (Message m : conversation(me, partner)) if (m.to == me && !m.read) n++;
        return n;
    }

    private int unreadCount(Accounts.Member me) {
        int n = 0;
        for (Accounts.Member p : partners(me)) n += unread(me, p);
        return n;
    }

    /** Partners with a conversation the member still sees, latest message first; who blocked the member is left out. */
    private List<Accounts.Member> partners(Accounts.Member me) {
        Map<Accounts.Member, Long> latest = new LinkedHashMap<>();
        for (Message m : messages) {
            Accounts.Member p = m.from == me ? m.to : m.to == me ? m.from : null;
            if (p == null || p.blocked.containsKey(me.pkey)) continue;
            if (m.time > removedUntil.getOrDefault(me.pkey + "/" + p.pkey, 0L)) latest.put(p, m.time);
        }
        List<Accounts.Member> list = new ArrayList<>(latest.keySet());
        list.sort((a, b) -> Long.compare(latest.get(b), latest.get(a)));
        return list;
    }

    // showType 3: every conversation, paged (page from 1); randomKey: only that partner (the conversation screen
    // reads the block state from it)
    private JSONObject memberListing(StubServer.Call c) throws Exception {
        List<Accounts.Member> list = partners(c.member);
        if (!c.get("randomKey").isEmpty()) list.removeIf(p -> !p.randomKey.equals(c.get("randomKey")));
        int size = setting("pageSize");
        int page = Math.max(1, c.get("page").isEmpty() ? 1 : Integer.parseInt(c.get("page")));
        JSONArray datas = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            Accounts.Member p = list.get(i);
            List<Message> conv = conversation(c.member, p);
            Message last = conv.get(conv.size() - 1);
            JSONObject chat = chatJson(c.member, last, readable(c.member, last));
            // the list has no hidden-message mark: a hidden latest message is named, not shown
            String text = chat.getBoolean("isHide") ? "This message is hidden." : chat.getString("message");
            datas.put(p.toJson().put("message", text).put("type", chat.getString("type"))
                    .put("dateText", chat.getString("dateText")).put("timeText", chat.getString("timeText"))
                    .put("date", last.date()).put("unReadEmail", unread(c.member, p)).put("isTopMsg", "0")
                    .put("isBlocked", c.member.blocked.containsKey(p.pkey)));
        }
        return StubServer.reply(true, "", new JSONObject().put("memberDatas", datas)
                .put("firstShowTime", "").put("lastPage", page * size >= list.size())
                .put("isEmptyMemberList", list.isEmpty()).put("tipsIcon", "").put("tipsContent", ""));
    }

    private Accounts.Member partner(StubServer.Call c) {
        Accounts.Member p = server.accounts.byRandomKey(c.get("randomKey"));
        return p == c.member ? null : p;
    }

    // The latest page of the conversation (isGetLatest "false") or the messages after "date" (isGetLatest "true");
    // the partner's messages handed out readable are marked read.
    private JSONObject listing(StubServer.Call c) throws Exception {
        Accounts.Member p = partner(c);
        if (p == null) return StubServer.reply(false, "This member could not be found.", null);
        List<Message> conv = conversation(c.member, p);
        List<Message> part = new ArrayList<>();
        if ("true".equals(c.get("isGetLatest"))) {
            for (Message m : conv) if (m.date().compareTo(c.get("date")) > 0) part.add(m);
        } else {
            part.addAll(conv.subList(Math.max(0, conv.size() - setting("pageSize")), conv.size()));
        }
        boolean hidden = false;
        JSONArray datas = new JSONArray();
        for (Message m : part) {
            boolean readable = readable(c.member, m);
            if (readable && m.to == c.member) m.read = true;
            hidden |= !readable;
            datas.put(chatJson(c.member, m, readable));
        }
        return StubServer.reply(true, "", new JSONObject().put("chatDatas", datas)
                .put("lastPage", conv.isEmpty() || (!part.isEmpty() && part.get(0) == conv.get(0)))
                .put("tips", "").put("canUseBlock", true).put("showHeartSymbol", false).put("showVIPAlert", hidden));
    }

    // One page of messages older than lastMsgTime, oldest first
    private JSONObject loadPrevious(StubServer.Call c) throws Exception {
        Accounts.Member p = partner(c);
        if (p == null) return StubServer.reply(false, "This member could not be found.", null);
        List<Message> conv = conversation(c.member, p);
        List<Message> older = new ArrayList<>();
        for (Message m : conv) if (m.date().compareTo(c.get("lastMsgTime")) < 0) older.add(m);
        List<Message> part = older.subList(Math.max(0, older.size() - setting("pageSize")), older.size());
        JSONArray datas = new JSONArray();
        for (Message m : part) datas.put(chatJson(c.member, m, readable(c.member, m)));
        return StubServer.reply(true, "", new JSONObject().put("chatDatas", datas).put("lastPage", part.size() == older.size()));
    }

    private int sentToday(Accounts.Member me, String type) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int n = 0;
        for (Message m : messages) if (m.from == me && m.type.equals(type) && m.date().startsWith(today)) n++;
        return n;
    }

    private JSONObject add(StubServer.Call c) throws Exception {
        Accounts.Member p = partner(c);
        if (p == null) return StubServer.reply(false, "This member could not be found.", null);
        if (Accounts.blocks(c.member, p)) return StubServer.reply(false, "You cannot send messages to this member.", null);
        String type = "image".equals(c.get("type")) ? "image" : "text";
        String text = c.get("message").isEmpty() ? c.get("SystemMsg") : c.get("message");
        if (text.trim().isEmpty()) return StubServer.reply(false, "The message is empty.", null);
        JSONObject phone = type.equals("image") ? phoneRequired(c.member) : null;
        if (phone != null) return phone;
        if (!c.member.vip() && sentToday(c.member, type) >= setting("image".equals(type) ? "dailyPhotosNonVIP" : "dailyMessagesNonVIP"))
            return StubServer.reply(false, "You have reached today's limit. Become a VIP to send more.",
                    new JSONObject().put("redirectActionType", 1));
        post(c.member, p, text.trim(), type);
        return StubServer.reply(true, "", new JSONObject().put("showVIPAlert", false).put("cannotSentExcessMax", false));
    }

    // With photoNeedsVerifiedPhone a member sends photos only with a verified phone: null, or the refusal.
    private JSONObject phoneRequired(Accounts.Member m) throws Exception {
        return server.settings.optJSONObject("chat").optBoolean("photoNeedsVerifiedPhone") ? server.accountRoutes.phoneRequired(m) : null;
    }

    private JSONObject checkUploadPhotoRight(StubServer.Call c) throws Exception {
        JSONObject phone = phoneRequired(c.member);
        if (phone != null) return phone;
        if (c.member.vip() || sentToday(c.member, "image") < setting("dailyPhotosNonVIP"))
            return StubServer.reply(true, "", null);
        return StubServer.reply(false, "You have sent today's photos. Become a VIP to send more.",
                new JSONObject().put("redirectActionType", 1).put("defaultPlanNum", 0));
    }

    // The photo comes in the "type" field; the reply's message is the URL the image message then carries.
    private JSONObject uploadPhoto(StubServer.Call c) throws Exception {
        byte[] photo = c.files.get("type");
        if (photo == null || photo.length == 0) return StubServer.reply(false, "No photo was received.", null);
        return StubServer.reply(true, server.url() + server.keepFile(photo, ".jpg"), null);
    }

    private JSONObject readAll(StubServer.Call c) throws Exception {
        for (Accounts.Member p : partners(c.member)) {
            for (Message m : conversation(c.member, p)) if (m.to == c.member) m.read = true;
        }
        return StubServer.reply(true, "", null);
    }

    // userKey: the partner's pkey; the conversation so far leaves the member's list (a new message brings it back)
    private JSONObject removeMember(StubServer.Call c) throws Exception {
        Accounts.Member p = server.accounts.byPkey(c.get("userKey"));
        if (p == null) return StubServer.reply(false, "This member could not be found.", null);
        for (Message m : conversation(c.member, p)) if (m.to == c.member) m.read = true;
        removedUntil.put(c.member.pkey + "/" + p.pkey, lastTime);
        return StubServer.reply(true, "", null);
    }
}
