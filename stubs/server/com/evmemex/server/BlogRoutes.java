// Part of the stand-in for the app's REST server: blog posts with photos, likes, replies and inner replies,
// and the notices they leave for a post's author, kept in memory. Rights and page size come from the "blog"
// key of settings.json.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlogRoutes {

    public static class Post {
        public final String pkey;
        public final Accounts.Member author;
        public final String content, image;
        public final long created;
        final Set<String> likers = new LinkedHashSet<>();
        final List<Reply> replies = new ArrayList<>();

        Post(String pkey, Accounts.Member author, String content, String image, long created) {
            this.pkey = pkey; this.author = author; this.content = content; this.image = image; this.created = created;
        }

        public int likeCount() { return likers.size(); }

        public List<Reply> replies() { return new ArrayList<>(replies); }
    }

    public static class Reply {
        public final String pkey;
        public final Post post;
        public final Reply outer;
        public final Accounts.Member author;
        public final String content;
        public final long created;
        final Set<String> likers = new LinkedHashSet<>();
        final List<Reply> inner = new ArrayList<>();

        Reply(String pkey, Post post, Reply outer, Accounts.Member author, String content, long created) {
            this.pkey = pkey; this.post = post; this.outer = outer; this.author = author; this.content = content; this.created = created;
        }
    }

    /** What a like or reply tells a member about their post or reply; read once the app reports it. */
    public static class Notice {
        public final String pkey, type;
        public final Accounts.Member to, from;
        public final Post post;
        public final Reply reply;
        public final long created;
        public boolean read;

        Notice(String pkey, String type, Accounts.Member to, Accounts.Member from, Post post, Reply reply, long created) {
            this.pkey = pkey; this.type = type; this.to = to; this.from = from; this.post = post; this.reply = reply; this.created = created;
        }
    }

    private final StubServer server;
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Reply> replies = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    /** Uploaded photo path -> pkey of the member who uploaded it. */
    private final Map<String, String> photos = new LinkedHashMap<>();
    /** "member pkey:what" -> the times the member used a counted right (post, reply, like). */
    private final Map<String, List<Long>> used = new LinkedHashMap<>();
    private int nextPkey = 1;

    BlogRoutes(StubServer server) {
        this.server = server;
        server.route("/api/Blog/Listing", true, this::listing);
        server.route("/api/Blog/Get", true, c -> {
            Post p = visiblePost(c.member, c.get("blogPkey"));
            if (p == null) return StubServer.reply(false, "This post is no longer available.", null);
            return StubServer.reply(true, "", new JSONObject().put("blogData", json(p, c.member)));
        });
        server.route("/api/Blog/getLatestBlog", true, c -> {
            Accounts.Member m = server.accounts.byRandomKey(c.get("randomKey"));
            if (m == null || Accounts.blocks(c.member, m)) return StubServer.reply(true, "", null);
            return StubServer.reply(true, "", latest(m, c.member));
        });
        server.route("/api/Blog/Add", true, this::add);
        server.route("/api/Blog/Remove", true, c -> {
            Post p = posts.get(c.get("blogPkey"));
            if (p == null || p.author != c.member) return StubServer.reply(false, "This post is no longer available.", null);
            remove(p);
            return StubServer.reply(true, "", null);
        });
        server.route("/api/Blog/UploadPhoto", true, c -> {
            byte[] photo = c.files.get("type");
            if (photo == null || photo.length == 0) return StubServer.reply(false, "Please choose a photo.", null);
            String path = server.keepFile(photo, ".jpg");
            photos.put(path, c.member.pkey);
            return StubServer.reply(true, path, null);
        });
        server.route("/api/Blog/CheckBlogCreateRight", true, c -> right(c.member, "post"));
        server.route("/api/Blog/NoticeListing", true, this::noticeListing);
        server.route("/api/Blog/GetUnreadCount", true, c -> StubServer.reply(true, "", new JSONObject()
                .put("totalUnreadNoticeCount", unreadCount(c.member))));
        server.route("/api/BlogLike/Add", true, this::like);
        server.route("/api/BlogLike/MemberListing", true, this::likers);
        server.route("/api/BlogLike/UpdateReadFlag", true, c -> markRead(c, "blogLike"));
        server.route("/api/BlogReply/Listing", true, this::replyListing);
        server.route("/api/BlogReply/Add", true, c -> addReply(c, visiblePost(c.member, c.get("blogPkey")), null));
        server.route("/api/BlogReply/CheckBlogReplyRight", true, c -> {
            boolean outer = !c.form.containsKey("blogReplyPkey");
            Reply r = outer ? null : visibleReply(c.member, c.get("blogReplyPkey"));
            if ((outer ? visiblePost(c.member, c.get("blogPkey")) : r) == null)
                return StubServer.reply(false, "This post is no longer available.", null);
            return right(c.member, "reply");
        });
        server.route("/api/BlogReply/InnerListing", true, this::innerListing);
        server.route("/api/BlogReply/InnerAdd", true, c -> {
            Reply outer = visibleReply(c.member, c.get("blogReplyPkey"));
            return addReply(c, outer == null ? null : outer.post, outer);
        });
        server.route("/api/BlogReply/UpdateReadFlag", true, c -> markRead(c, "blogReply"));
        server.route("/api/BlogReply/UpdateInnerReplyReadFlag", true, c -> markRead(c, "blogInnerReply"));
        server.latestBlog = m -> { // the post itself, or {} when the member has none
            try {
                JSONObject latest = latest(m, null);
                return latest.has("blogData") ? latest.getJSONObject("blogData") : new JSONObject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Stores a post as if the member had written it (for test data and the Add route). */
    public Post post(Accounts.Member author, String content, String image) {
        synchronized (server.accounts) { // the lock the server's calls run under
            Post p = new Post(String.valueOf(nextPkey++), author, content, image, System.currentTimeMillis());
            posts.put(p.pkey, p);
            return p;
        }
    }

    /** Deletes a post with its replies and notices. */
    public void remove(Post p) {
        synchronized (server.accounts) {
            posts.remove(p.pkey);
            replies.values().removeIf(r -> r.post == p);
            notices.removeIf(n -> n.post == p);
        }
    }

    /** The member's posts, oldest first. */
    public List<Post> postsOf(Accounts.Member author) {
        synchronized (server.accounts) {
            List<Post> list = new ArrayList<>();
            for (Post p : posts.values()) if (p.author == author) list.add(p);
            return list;
        }
    }

    // A member who is not VIP has a number of posts, replies and likes a day (settings "blog"); VIP has no limit.
    // With replyNeedsVerifiedPhone a member replies only with a verified phone.
    private JSONObject right(Accounts.Member m, String what) throws Exception {
        JSONObject phone = what.equals("reply") && server.settings.getJSONObject("blog").optBoolean("replyNeedsVerifiedPhone")
                ? server.accountRoutes.phoneRequired(m) : null;
        if (phone != null) return phone;
        if (m.vip()) return StubServer.reply(true, "", null);
        long dayAgo = System.currentTimeMillis() - 24L * 3600 * 1000;
        List<Long> times = used.computeIfAbsent(m.pkey + ":" + what, k -> new ArrayList<>());
        times.removeIf(t -> t < dayAgo);
        JSONObject blog = server.settings.getJSONObject("blog");
        if (times.size() < blog.getJSONObject("freePerDay").getInt(what)) return StubServer.reply(true, "", null);
        return StubServer.reply(false, blog.getJSONObject("vipOnlyMessage").getString(what),
                new JSONObject().put("redirectActionType", 1));
    }

    private void use(Accounts.Member m, String what) {
        used.computeIfAbsent(m.pkey + ":" + what, k -> new ArrayList<>()).add(System.currentTimeMillis());
    }

    private JSONObject listing(StubServer.Call c) throws Exception {
        String snapshot = c.get("firstShowTime").isEmpty() ? String.valueOf(System.currentTimeMillis()) : c.get("firstShowTime");
        Accounts.Member only = c.get("randomKey").isEmpty() ? null : server.accounts.byRandomKey(c.get("randomKey"));
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.created <= Long.parseLong(snapshot) && !Accounts.blocks(c.member, p.author)
                    && (c.get("randomKey").isEmpty() || p.author == only)) list.add(0, p);
        }
        Set<String> shown = new LinkedHashSet<>(List.of(c.get("keyList").split(",")));
        JSONArray page = new JSONArray();
        List<String> keys = new ArrayList<>();
        boolean last = true;
        for (Post p : page(list, c.get("page"))) {
            if (p == null) { last = false; continue; }
            if (shown.contains(p.pkey)) continue;
            page.put(json(p, c.member));
            keys.add(p.pkey);
        }
        return StubServer.reply(true, "", new JSONObject().put("blogDatas", page).put("firstShowTime", snapshot)
                .put("lastPage", last).put("keyList", String.join(",", keys)));
    }

    // The items of one page (page "1" first); a trailing null says that more pages follow.
    private <T> List<T> page(List<T> all, String page) throws Exception {
        int size = server.settings.getJSONObject("blog").getInt("pageSize");
        int from = (Math.max(1, page.isEmpty() ? 1 : Integer.parseInt(page)) - 1) * size;
        List<T> out = new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
        if (from + size < all.size()) out.add(null);
        return out;
    }

    private JSONObject add(StubServer.Call c) throws Exception {
        String content = c.get("BlogContent").trim();
        if (content.isEmpty()) return StubServer.reply(false, "Please write something before posting.", null);
        String image = c.get("image1");
        if (!image.isEmpty() && !c.member.pkey.equals(photos.get(image))) return StubServer.reply(false, "The photo was not uploaded.", null);
        JSONObject right = right(c.member, "post");
        if (!"1".equals(right.getJSONObject("resultDict").getString("result"))) return right;
        use(c.member, "post");
        post(c.member, content, image);
        return StubServer.reply(true, "", null);
    }

    private JSONObject like(StubServer.Call c) throws Exception {
        boolean onReply = c.form.containsKey("blogReplyPkey");
        Reply r = onReply ? visibleReply(c.member, c.get("blogReplyPkey")) : null;
        Post p = onReply ? (r == null ? null : r.post) : visiblePost(c.member, c.get("blogPkey"));
        if (p == null) return StubServer.reply(false, "This post is no longer available.", null);
        Set<String> likers = onReply ? r.likers : p.likers;
        if (likers.contains(c.member.pkey)) return StubServer.reply(false, "You already like this.", null);
        JSONObject right = right(c.member, "like");
        if (!"1".equals(right.getJSONObject("resultDict").getString("result"))) return right;
        use(c.member, "like");
        like(p, r, c.member);
        return StubServer.reply(true, "", null);
    }

    /** Stores a like of a post (reply null) or of a reply as if the member had tapped it, and tells the author. */
    public void like(Post p, Reply r, Accounts.Member member) {
        synchronized (server.accounts) {
            (r == null ? p.likers : r.likers).add(member.pkey);
            notice("blogLike", r == null ? p.author : r.author, member, p, r);
        }
    }

    private JSONObject likers(StubServer.Call c) throws Exception {
        boolean onReply = "blogreply".equals(c.get("type"));
        Reply r = onReply ? visibleReply(c.member, c.get("pkey")) : null;
        Post p = onReply ? (r == null ? null : r.post) : visiblePost(c.member, c.get("pkey"));
        if (p == null) return StubServer.reply(false, "This post is no longer available.", null);
        JSONArray members = new JSONArray();
        for (String pkey : r != null ? r.likers : p.likers) {
            Accounts.Member m = server.accounts.byPkey(pkey);
            if (m != null && !Accounts.blocks(c.member, m)) members.put(m.toJson());
        }
        return StubServer.reply(true, "", new JSONObject().put("memberDatas", members));
    }

    private JSONObject replyListing(StubServer.Call c) throws Exception {
        Post p = visiblePost(c.member, c.get("blogPkey"));
        if (p == null) return StubServer.reply(false, "This post is no longer available.", null);
        List<Reply> list = visible(c.member, p.replies);
        JSONArray page = new JSONArray();
        boolean last = true;
        for (Reply r : page(list, c.get("page"))) {
            if (r == null) last = false;
            else page.put(json(r, c.member));
        }
        return StubServer.reply(true, "", new JSONObject().put("replyDatas", page).put("firstShowTime", c.get("firstShowTime"))
                .put("lastPage", last).put("canReply", true).put("total", list.size()));
    }

    private JSONObject innerListing(StubServer.Call c) throws Exception {
        Reply outer = visibleReply(c.member, c.get("blogReplyPkey"));
        if (outer == null) return StubServer.reply(false, "This reply is no longer available.", null);
        List<Reply> list = visible(c.member, outer.inner);
        JSONArray page = new JSONArray();
        boolean last = true;
        for (Reply r : page(list, c.get("page"))) {
            if (r == null) last = false;
            else page.put(json(r, c.member));
        }
        boolean first = c.get("page").isEmpty() || "1".equals(c.get("page"));
        return StubServer.reply(true, "", new JSONObject()
                .put("outerReplyDatas", first ? new JSONArray().put(json(outer, c.member)) : new JSONArray())
                .put("innerReplyDatas", page).put("firstShowTime", c.get("firstShowTime"))
                .put("lastPage", last).put("canReply", true).put("total", list.size()));
    }

    private JSONObject addReply(StubServer.Call c, Post p, Reply outer) throws Exception {
        if (p == null) return StubServer.reply(false, "This post is no longer available.", null);
        String content = c.get("ReplyContent").trim();
        if (content.isEmpty()) return StubServer.reply(false, "Please write a reply.", null);
        JSONObject right = right(c.member, "reply");
        if (!"1".equals(right.getJSONObject("resultDict").getString("result"))) return right;
        use(c.member, "reply");
        reply(p, outer, c.member, content);
        return StubServer.reply(true, "", null);
    }

    /** Stores a reply (outer null) or an inner reply as if the member had written it, and tells the authors. */
    public Reply reply(Post p, Reply outer, Accounts.Member author, String content) {
        synchronized (server.accounts) {
            Reply r = new Reply(String.valueOf(nextPkey++), p, outer, author, content, System.currentTimeMillis());
            replies.put(r.pkey, r);
            (outer == null ? p.replies : outer.inner).add(r);
            if (outer == null) {
                notice("blogReply", p.author, author, p, r);
            } else {
                notice("blogInnerReply", p.author, author, p, outer);
                if (outer.author != p.author) notice("blogInnerReply", outer.author, author, p, outer);
            }
            return r;
        }
    }

    private void notice(String type, Accounts.Member to, Accounts.Member from, Post p, Reply r) {
        if (to != from) notices.add(new Notice(String.valueOf(nextPkey++), type, to, from, p, r, System.currentTimeMillis()));
    }

    /** How many notices the member has not read (from members not blocked either way). */
    public long unreadCount(Accounts.Member m) {
        synchronized (server.accounts) {
            return noticesOf(m).stream().filter(n -> !n.read).count();
        }
    }

    private List<Notice> noticesOf(Accounts.Member m) {
        List<Notice> list = new ArrayList<>();
        for (Notice n : notices) if (n.to == m && !Accounts.blocks(m, n.from)) list.add(0, n);
        return list;
    }

    private JSONObject noticeListing(StubServer.Call c) throws Exception {
        String snapshot = c.get("firstShowTime").isEmpty() ? String.valueOf(System.currentTimeMillis()) : c.get("firstShowTime");
        List<Notice> list = noticesOf(c.member);
        list.removeIf(n -> n.created > Long.parseLong(snapshot));
        JSONArray page = new JSONArray();
        boolean last = true;
        for (Notice n : page(list, c.get("page"))) {
            if (n == null) { last = false; continue; }
            JSONObject from = n.from.toJson();
            String what = "blogLike".equals(n.type) ? " likes your post."
                    : "blogReply".equals(n.type) ? " replied to your post." : " replied in a thread on your post.";
            page.put(new JSONObject().put("pkey", n.pkey).put("readflag", n.read).put("description", n.post.content)
                    .put("createdDate", date(n.created)).put("userPkey", n.from.pkey).put("name", n.from.name)
                    .put("gender", n.from.gender).put("age", from.getString("age")).put("photo", n.from.photo)
                    .put("randomKey", n.from.randomKey).put("notice", n.from.name + what).put("type", n.type)
                    .put("blogPkey", n.post.pkey).put("blogReplyPkey", n.reply == null ? "" : n.reply.pkey));
        }
        return StubServer.reply(true, "", new JSONObject().put("blogNoticeDatas", page).put("firstShowTime", snapshot).put("lastPage", last));
    }

    // pkey is a list like [{'pkey':'5'},{'pkey':'9'}] of the member's notices of one type
    private JSONObject markRead(StubServer.Call c, String type) throws Exception {
        JSONArray list = new JSONArray(c.get("pkey"));
        Set<String> keys = new LinkedHashSet<>();
        for (int i = 0; i < list.length(); i++) keys.add(list.getJSONObject(i).getString("pkey"));
        for (Notice n : notices) if (n.to == c.member && n.type.equals(type) && keys.contains(n.pkey)) n.read = true;
        return StubServer.reply(true, "", null);
    }

    private Post visiblePost(Accounts.Member viewer, String pkey) {
        Post p = posts.get(pkey);
        return p == null || Accounts.blocks(viewer, p.author) ? null : p;
    }

    private Reply visibleReply(Accounts.Member viewer, String pkey) {
        Reply r = replies.get(pkey);
        return r == null || visiblePost(viewer, r.post.pkey) == null || Accounts.blocks(viewer, r.author) ? null : r;
    }

    private static List<Reply> visible(Accounts.Member viewer, List<Reply> list) {
        List<Reply> out = new ArrayList<>();
        for (Reply r : list) if (!Accounts.blocks(viewer, r.author)) out.add(r);
        return out;
    }

    // {"blogData": latest post} of a member, or {} without posts; viewer null when nobody in particular asks
    private JSONObject latest(Accounts.Member m, Accounts.Member viewer) throws Exception {
        List<Post> list = postsOf(m);
        JSONObject answer = new JSONObject();
        if (!list.isEmpty()) answer.put("blogData", json(list.get(list.size() - 1), viewer));
        return answer;
    }

    private JSONObject json(Post p, Accounts.Member viewer) throws Exception {
        JSONObject author = p.author.toJson();
        return new JSONObject().put("pkey", p.pkey).put("type", "1").put("blogContent", p.content)
                .put("createdDate", date(p.created)).put("image1", p.image.isEmpty() ? "" : server.url() + p.image)
                .put("image2", "").put("likeNum", p.likers.size())
                .put("userLiked", viewer != null && p.likers.contains(viewer.pkey) ? "1" : "0")
                .put("userPkey", p.author.pkey).put("approvalStatus", "1").put("name", p.author.name)
                .put("gender", p.author.gender).put("age", author.getString("age")).put("photo", p.author.photo)
                .put("randomKey", p.author.randomKey)
                .put("replyNum", String.valueOf(viewer == null ? p.replies.size() : visible(viewer, p.replies).size()));
    }

    private JSONObject json(Reply r, Accounts.Member viewer) throws Exception {
        boolean unread = false;
        for (Notice n : notices) unread |= n.to == viewer && !n.read && n.reply == r && "blogInnerReply".equals(n.type);
        return new JSONObject().put("pkey", r.pkey).put("name", r.author.name).put("photo", r.author.photo)
                .put("age", r.author.toJson().getString("age")).put("replyContent", r.content)
                .put("randomKey", r.author.randomKey).put("userPkey", r.author.pkey).put("hasUnreadReply", unread)
                .put("numOfInnerReply", visible(viewer, r.inner).size()).put("showReply", r.outer == null);
    }

    private static String date(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
