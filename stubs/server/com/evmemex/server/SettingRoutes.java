// Part of the stand-in for the app's REST server: account deletion, FAQ, feedback, the broadcast greeting
// message, one-off messages and the web prompt. FAQ, greeting templates, the greeting right and the prompt page
// come from the "settingArea" key of stubs/server/settings.json; everything members send is kept in memory.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingRoutes {

    /** Feedback a member sent (UserComment/Add). */
    public static class Comment {
        public final Accounts.Member member;
        public final String text, comeFrom;
        Comment(Accounts.Member member, String text, String comeFrom) { this.member = member; this.text = text; this.comeFrom = comeFrom; }
    }

    /** A free one-off message (UserBCChat/SendNoRecordBCMsg); it belongs in the receiver's chat. */
    public static class OneOffMessage {
        public final Accounts.Member from, to;
        public final String text;
        public final long time;
        OneOffMessage(Accounts.Member from, Accounts.Member to, String text) {
            this.from = from; this.to = to; this.text = text; this.time = System.currentTimeMillis();
        }
    }

    public final List<Comment> comments = Collections.synchronizedList(new ArrayList<>());
    private final List<OneOffMessage> oneOff = Collections.synchronizedList(new ArrayList<>());
    /** Greeting setting per member pkey, in the shape of userBCChatData. */
    private final Map<String, JSONObject> greetings = new HashMap<>();
    /** Members who have seen the web prompt: it is shown once per member. */
    private final Set<String> promptSeen = new HashSet<>();
    private final StubServer server;
    private final JSONObject data;
    private final String promptPath;

    SettingRoutes(StubServer server) throws java.io.IOException {
        this.server = server;
        data = server.settings.optJSONObject("settingArea") == null ? new JSONObject() : server.settings.optJSONObject("settingArea");
        JSONObject prompt = data.optJSONObject("webPrompt");
        promptPath = prompt == null ? null
                : server.keepFile(prompt.optString("page").getBytes(java.nio.charset.StandardCharsets.UTF_8), ".html");

        server.route("/api/Account/Delete", true, c -> {
            server.accounts.delete(c.member);
            return StubServer.reply(true, "", null);
        });
        server.route("/api/FAQ/Listing", false, c -> {
            JSONArray categories = new JSONArray();
            JSONArray faq = data.optJSONArray("faq") == null ? new JSONArray() : data.optJSONArray("faq");
            for (int i = 0; i < faq.length(); i++) {
                JSONArray questions = new JSONArray();
                JSONArray from = faq.getJSONObject(i).getJSONArray("questions");
                for (int j = 0; j < from.length(); j++) {
                    questions.put(new JSONObject().put("pkey", from.getJSONObject(j).getString("pkey"))
                            .put("question", from.getJSONObject(j).getString("question")));
                }
                categories.put(new JSONObject().put("category", faq.getJSONObject(i).getString("category")).put("questionDatas", questions));
            }
            return StubServer.reply(true, "", new JSONObject().put("faqDatas", categories));
        });
        server.route("/api/FAQ/Get", false, c -> {
            JSONObject q = question(c.get("questionKey"));
            if (q == null) return StubServer.reply(false, "This question no longer exists.", null);
            return StubServer.reply(true, "", new JSONObject().put("answer", q.getString("answer")));
        });
        server.route("/api/UserComment/Add", true, c -> {
            if (Accounts.isBlank(c.get("Comment"))) return StubServer.reply(false, "Please write your comment.", null);
            comments.add(new Comment(c.member, c.get("Comment").trim(), c.get("comeFrom")));
            return StubServer.reply(true, "", null);
        });
        // the greeting is open to every member unless settingArea.greetingForVIPOnly keeps it for VIP
        server.route("/api/UserBCChat/CheckHasRight", true, c -> StubServer.reply(true, "", new JSONObject()
                .put("hasRight", c.member.vip() || !data.optBoolean("greetingForVIPOnly"))));
        server.route("/api/UserBCChat/Get", true, c -> StubServer.reply(true, "", new JSONObject().put("userBCChatData", greeting(c.member))));
        server.route("/api/UserBCChat/GetTemplates", true, c -> StubServer.reply(true, "", new JSONObject().put("templateDatas", templates())));
        server.route("/api/UserBCChat/FillContentPopUp", true, c -> {
            JSONObject g = greeting(c.member);
            boolean empty = g.getString("customMessage").isEmpty() && g.getString("templateKey").isEmpty();
            return StubServer.reply(true, "", new JSONObject().put("userBCChatData", g)
                    .put("showFillContentPopUp", empty).put("notShowSelectMessage", false));
        });
        server.route("/api/UserBCChat/Edit", true, this::editGreeting);
        server.route("/api/UserBCChat/SendNoRecordBCMsg", true, this::sendOneOff);
        server.route("/api/General/ShowWebview", false, c -> new JSONObject().put("resultDict", webPrompt(c.member)));
    }

    /** The one-off messages a member received, oldest first (each also stands in the receiver's chat). */
    public List<OneOffMessage> oneOffMessagesTo(Accounts.Member receiver) {
        List<OneOffMessage> list = new ArrayList<>();
        synchronized (oneOff) { for (OneOffMessage m : oneOff) if (m.to == receiver) list.add(m); }
        return list;
    }

    /** The showWebview block for a member: while the prompt is active, its page once, then result "0". */
    public JSONObject webPrompt(Accounts.Member m) throws Exception {
        JSONObject prompt = data.optJSONObject("webPrompt");
        if (prompt == null || !prompt.optBoolean("active") || m == null || !promptSeen.add(m.pkey)) return new JSONObject().put("result", "0").put("message", "");
        return new JSONObject().put("result", "1").put("message", "")
                .put("webViewTitle", prompt.optString("title")).put("webViewURL", server.url() + promptPath);
    }

    private JSONObject question(String key) throws Exception {
        JSONArray faq = data.optJSONArray("faq") == null ? new JSONArray() : data.optJSONArray("faq");
        for (int i = 0; i < faq.length(); i++) {
            JSONArray questions = faq.getJSONObject(i).getJSONArray("questions");
            for (int j = 0; j < questions.length(); j++) {
                if (questions.getJSONObject(j).getString("pkey").equals(key)) return questions.getJSONObject(j);
            }
        }
        return null;
    }

    private JSONArray templates() {
        return data.optJSONArray("greetingTemplates") == null ? new JSONArray() : data.optJSONArray("greetingTemplates");
    }

    private String templateText(String key) throws Exception {
        for (int i = 0; i < templates().length(); i++) {
            if (templates().getJSONObject(i).getString("pkey").equals(key)) return templates().getJSONObject(i).getString("message");
        }
        return null;
    }

    /** A member's greeting setting (userBCChatData). */
    public JSONObject greeting(Accounts.Member m) throws Exception {
        JSONObject g = greetings.get(m.pkey);
        if (g == null) {
            g = new JSONObject().put("customMessage", "").put("templateKey", "").put("approvalStatus", "true")
                    .put("usedByYesNo", true).put("usedByUserBCChat", true).put("notShowSelectMessage", false)
                    .put("autoSelectFirstMsg", false);
            greetings.put(m.pkey, g);
        }
        return g;
    }

    // Edit: a TemplateKey (empty resets) or a Message, and where the greeting is used.
    private JSONObject editGreeting(StubServer.Call c) throws Exception {
        JSONObject g = greeting(c.member);
        if (c.form.containsKey("Message")) {
            g.put("customMessage", c.get("Message").trim()).put("templateKey", "");
        } else {
            String key = c.get("TemplateKey");
            if (!key.isEmpty() && templateText(key) == null) return StubServer.reply(false, "Please choose a message.", null);
            g.put("templateKey", key).put("customMessage", "");
        }
        g.put("usedByYesNo", Boolean.parseBoolean(c.get("UsedByYesNo"))).put("usedByUserBCChat", Boolean.parseBoolean(c.get("UsedByUserBCChat")));
        return StubServer.reply(true, "", null);
    }

    // SendNoRecordBCMsg: one free message to a member; a second one to the same member needs VIP.
    private JSONObject sendOneOff(StubServer.Call c) throws Exception {
        Accounts.Member to = server.accounts.byRandomKey(c.get("randomKey"));
        if (to == null || to == c.member || Accounts.blocks(c.member, to)) return StubServer.reply(false, "This member is not available.", null);
        if (Accounts.isBlank(c.get("message"))) return StubServer.reply(false, "Please write a message.", null);
        for (OneOffMessage m : oneOffMessagesTo(to)) {
            if (m.from == c.member && !c.member.vip()) {
                return StubServer.reply(false, "Become a VIP to send more messages.", new JSONObject().put("redirectActionType", 1));
            }
        }
        oneOff.add(new OneOffMessage(c.member, to, c.get("message").trim()));
        server.chat.post(c.member, to, c.get("message").trim(), "text");
        return StubServer.reply(true, "", null);
    }
}
