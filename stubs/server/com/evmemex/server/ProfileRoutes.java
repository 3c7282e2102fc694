// Part of the stand-in for the app's REST server: member profiles, photos, contact info, bookmarks,
// e-mail and password changes, kept in memory.
package com.evmemex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ProfileRoutes {

    /** One uploaded photo; the original is kept so that a crop box always refers to it. */
    public static class Photo {
        public final String pkey;
        final byte[] original;
        public String url;
        public int[] crop; // x, y, width, height in the original, or null
        final String created = java.time.LocalDateTime.now().toString().replace('T', ' ');

        Photo(String pkey, byte[] original, String url) { this.pkey = pkey; this.original = original; this.url = url; }
    }

    // Member fields whose stored value is an option key; the profile view shows the option's label.
    private static final String[][] OPTION_FIELDS = {{"displayLocation", "location"}, {"height", "height"},
            {"bodyType", "bodytype"}, {"bloodType", "bloodtype"}, {"occupation", "occupation"}, {"horoscope", "horoscope"},
            {"salary", "salary"}, {"educationLevel", "educationlevel"}, {"personality", "personality"},
            {"interest", "interest"}, {"relationship", "relationship"}, {"smoke", "smoke"}, {"religion", "religion"},
            {"race", "race"}, {"gender", "gender"}};
    private static final String[] CONTACTS = {"facebook", "whatsApp", "weChat", "line", "weibo", "instagram"};

    private final StubServer server;
    /** Photos per member pkey, in upload order; the main one is the member's photo. */
    public final Map<String, List<Photo>> photos = new HashMap<>();
    /** Bookmarked member pkeys per member pkey, in the order they were added. */
    public final Map<String, Set<String>> bookmarks = new HashMap<>();
    private int nextPhoto = 1;

    ProfileRoutes(StubServer server) {
        this.server = server;
        server.route("/api/Member/Get", true, this::get);
        server.route("/api/Member/GetProfile", true, this::getProfile);
        server.route("/api/photo/AddWithDegree", true, this::addPhoto);
        server.route("/api/Photo/Listing", true, c -> {
            Accounts.Member m = server.accounts.byPkey(c.get("memberPkey"));
            if (m == null) return StubServer.reply(false, "Unknown member", null);
            return StubServer.reply(true, "", new JSONObject().put("photoDatas", photoDatas(m, c.member)));
        });
        server.route("/api/Photo/SetHideOrShow", true, c -> {
            c.member.profile.put("photoShowToPublic", String.valueOf(Boolean.parseBoolean(c.get("photoShowToPublic"))));
            return StubServer.reply(true, "", null);
        });
        server.route("/api/Photo/SetMain", true, c -> {
            Photo p = photo(c.member, c.get("photoKey"));
            if (p == null) return StubServer.reply(false, "Unknown photo", null);
            List<Photo> list = photosOf(c.member);
            list.remove(p);
            list.add(0, p);
            c.member.photo = p.url;
            return StubServer.reply(true, "", new JSONObject().put("photoDatas", photoDatas(c.member, c.member)));
        });
        server.route("/api/Photo/Delete", true, c -> {
            Photo p = photo(c.member, c.get("photoKey"));
            if (p == null) return StubServer.reply(false, "Unknown photo", null);
            List<Photo> list = photosOf(c.member);
            list.remove(p);
            c.member.photo = list.isEmpty() ? "" : list.get(0).url;
            return StubServer.reply(true, "", new JSONObject().put("photoDatas", photoDatas(c.member, c.member)));
        });
        server.route("/api/Photo/GetCropData", true, c -> {
            Photo p = photo(c.member, c.get("photoKey"));
            if (p == null) return StubServer.reply(false, "Unknown photo", null);
            JSONObject box = new JSONObject();
            String[] names = {"x", "y", "width", "height"};
            for (int i = 0; i < 4; i++) box.put(names[i], p.crop == null ? "" : String.valueOf(p.crop[i]));
            return StubServer.reply(true, "", box);
        });
        server.route("/api/Photo/Cropper", true, this::crop);
        server.route("/api/ContactInfo/Get", true, c -> {
            JSONObject contact = new JSONObject();
            for (String k : CONTACTS) contact.put(k, c.member.profile.getOrDefault(k, ""));
            return StubServer.reply(true, "", new JSONObject().put("contactData", contact));
        });
        server.route("/api/ContactInfo/Edit", true, c -> {
            for (String k : CONTACTS) {
                for (Map.Entry<String, String> e : c.form.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(k)) c.member.profile.put(k, e.getValue().trim());
                }
            }
            return StubServer.reply(true, "", null);
        });
        server.route("/api/BookMark/Add", true, c -> {
            Accounts.Member other = server.accounts.byRandomKey(c.get("randomKey"));
            if (other == null || other == c.member || Accounts.blocks(c.member, other)) return StubServer.reply(false, "Unknown member", null);
            bookmarks.computeIfAbsent(c.member.pkey, k -> new LinkedHashSet<>()).add(other.pkey);
            return StubServer.reply(true, "", null);
        });
        server.route("/api/BookMark/Remove", true, c -> {
            Accounts.Member other = server.accounts.byRandomKey(c.get("randomKey"));
            if (other != null) bookmarks.getOrDefault(c.member.pkey, new LinkedHashSet<>()).remove(other.pkey);
            return StubServer.reply(true, "", null);
        });
        server.route("/api/BookMark/Listing", true, c -> {
            JSONArray list = new JSONArray();
            for (String pkey : bookmarks.getOrDefault(c.member.pkey, new LinkedHashSet<>())) {
                Accounts.Member other = server.accounts.byPkey(pkey);
                if (other != null && !Accounts.blocks(c.member, other)) list.put(viewJson(other, c.member));
            }
            return StubServer.reply(true, "", new JSONObject().put("memberDatas", list).put("firstShowTime", "")
                    .put("lastPage", true).put("listingViewType", server.settings.getBoolean("useGridView") ? "grid" : "list"));
        });
        server.route("/api/Account/ChangeEmail", true, c -> {
            String email = c.get("Email").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return StubServer.reply(false, "Invalid email address", null);
            Accounts.Member owner = server.accounts.member(email);
            if (owner != null && owner != c.member) return StubServer.reply(false, "Email is already registered", null);
            return StubServer.reply(true, "", server.accounts.changeEmail(c.member, email));
        });
        server.route("/api/Account/ChangePassword", true, c -> {
            if (!server.accounts.checkPassword(c.member, c.get("oldPassword"))) return StubServer.reply(false, "The current password is incorrect.", null);
            if (c.get("newPassword").length() < 6) return StubServer.reply(false, "The password must be at least 6 characters long.", null);
            server.accounts.setPassword(c.member, c.get("newPassword"));
            return StubServer.reply(true, "", null);
        });
    }

    private List<Photo> photosOf(Accounts.Member m) {
        return photos.computeIfAbsent(m.pkey, k -> new ArrayList<>());
    }

    private Photo photo(Accounts.Member m, String photoKey) {
        for (Photo p : photosOf(m)) if (p.pkey.equals(photoKey)) return p;
        return null;
    }

    private static boolean photosShown(Accounts.Member m) {
        return !"false".equals(m.profile.get("photoShowToPublic"));
    }

    /** The member's photos, main first; others see none while the member hides them. */
    private JSONArray photoDatas(Accounts.Member m, Accounts.Member viewer) throws Exception {
        JSONArray list = new JSONArray();
        if (viewer != m && !photosShown(m)) return list;
        for (Photo p : photosOf(m)) {
            list.put(new JSONObject().put("pkey", p.pkey).put("photo", p.url).put("approvalStatus", "1")
                    .put("isMainPhoto", p.url.equals(m.photo)).put("createdDate", p.created));
        }
        return list;
    }

    /** Replaces the option keys a field of a member's JSON holds (if any) with their labels of an option type. */
    void label(JSONObject json, String field, String type) throws Exception {
        if (!json.has(field)) return;
        JSONArray options = server.settings.getJSONObject("appTypeList").getJSONArray("localizedSelection");
        List<String> labels = new ArrayList<>();
        for (String key : json.getString(field).split(",")) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject o = options.getJSONObject(i);
                if (o.getString("type").equalsIgnoreCase(type) && o.getString("id").equals(key.trim())) labels.add(o.getString("description"));
            }
        }
        json.put(field, String.join(",", labels));
    }

    /** The member as another member (or the member itself) sees it: option keys as their labels. */
    JSONObject viewJson(Accounts.Member m, Accounts.Member viewer) throws Exception {
        JSONObject json = m.toJson();
        for (String[] field : OPTION_FIELDS) label(json, field[0], field[1]);
        if (viewer != m && !photosShown(m)) json.put("photo", "");
        json.put("isBookmarkedRecord", bookmarks.getOrDefault(viewer.pkey, new LinkedHashSet<>()).contains(m.pkey));
        json.put("isBlackListedRecord", viewer.blocked.containsKey(m.pkey));
        return json;
    }

    // Another member can be seen unless they blocked the viewer; the viewer's own block is shown so it can be lifted.
    private Accounts.Member viewed(StubServer.Call c) {
        Accounts.Member m = server.accounts.byRandomKey(c.get("randomKey"));
        if (m == null || m.blocked.containsKey(c.member.pkey)) return null;
        if (m != c.member) server.onProfileView.accept(c.member, m);
        return m;
    }

    // POST /api/Member/Get: randomKey, viewmode ("true": the view form with labels, else the edit form with keys)
    private JSONObject get(StubServer.Call c) throws Exception {
        Accounts.Member m = viewed(c);
        if (m == null) return StubServer.reply(false, "This member is not available.", null);
        JSONObject data = "false".equalsIgnoreCase(c.get("viewmode")) && m == c.member ? m.toJson() : viewJson(m, c.member);
        return StubServer.reply(true, "", new JSONObject().put("memberData", data));
    }

    // POST /api/Member/GetProfile: randomKey; the own profile also carries the edit form
    private JSONObject getProfile(StubServer.Call c) throws Exception {
        Accounts.Member m = viewed(c);
        if (m == null) return StubServer.reply(false, "This member is not available.", null);
        JSONObject dict = new JSONObject()
                .put("memberProfileView", new JSONObject().put("memberData", viewJson(m, c.member)).put("canUseBlock", m != c.member))
                .put("latestBlog", new JSONObject().put("blogData", server.latestBlog.apply(m)))
                .put("photoListing", new JSONObject().put("photoDatas", photoDatas(m, c.member)));
        if (m == c.member) dict.put("memberProfileEdit", new JSONObject().put("memberData", m.toJson()));
        return StubServer.reply(true, "", dict);
    }

    // POST /api/photo/AddWithDegree?rotateDegree=N, multipart uploadfile; the first photo becomes the main one
    private JSONObject addPhoto(StubServer.Call c) throws Exception {
        byte[] data = c.files.get("uploadfile");
        BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) return StubServer.reply(false, "The file is not an image.", null);
        int degree = c.get("rotateDegree").isEmpty() ? 0 : Integer.parseInt(c.get("rotateDegree"));
        keepPhoto(c.member, jpeg(rotate(image, degree)));
        return StubServer.reply(true, "", null);
    }

    /** Keeps an upright JPEG as the member's newest photo; the first one becomes the main photo. */
    public Photo keepPhoto(Accounts.Member m, byte[] original) throws Exception {
        Photo p = new Photo(String.valueOf(nextPhoto++), original, server.url() + server.keepFile(original, ".jpg"));
        photosOf(m).add(p);
        if (photosOf(m).size() == 1) m.photo = p.url;
        return p;
    }

    // POST /api/Photo/Cropper: photoKey, x, y, width, height (in the original), rotation; the photo becomes that part, turned
    private JSONObject crop(StubServer.Call c) throws Exception {
        Photo p = photo(c.member, c.get("photoKey"));
        if (p == null) return StubServer.reply(false, "Unknown photo", null);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(p.original));
        int x = Integer.parseInt(c.get("x")), y = Integer.parseInt(c.get("y"));
        int w = Integer.parseInt(c.get("width")), h = Integer.parseInt(c.get("height"));
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > image.getWidth() || y + h > image.getHeight())
            return StubServer.reply(false, "The crop box lies outside the photo.", null);
        BufferedImage part = rotate(image.getSubimage(x, y, w, h), Integer.parseInt(c.get("rotation").isEmpty() ? "0" : c.get("rotation")));
        boolean main = p.url.equals(c.member.photo);
        p.url = server.url() + server.keepFile(jpeg(part), ".jpg");
        p.crop = new int[]{x, y, w, h};
        if (main) c.member.photo = p.url;
        return StubServer.reply(true, "", null);
    }

    private static BufferedImage rotate(BufferedImage image, int degree) {
        int turns = ((degree / 90) % 4 + 4) % 4;
        if (turns == 0) return image;
        int w = image.getWidth(), h = image.getHeight();
        boolean swap = turns % 2 == 1;
        AffineTransform t = new AffineTransform();
        t.translate(swap ? h / 2.0 : w / 2.0, swap ? w / 2.0 : h / 2.0);
        t.rotate(Math.toRadians(turns * 90));
        t.translate(-w / 2.0, -h / 2.0);
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, t, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage image) throws Exception {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);
        return out.toByteArray();
    }
}
