// Stand-in for the link-sharing site's server (not its code): the in-memory store behind SiteServer,
// seeded from stubs/siteserver/seed.json, and the site-shaped JSON it renders.
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.rjeschke.txtmark.Processor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

class Store {
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final JsonNodeFactory FACTORY = JsonNodeFactory.instance;

    static abstract class Thing {
        String id, author, sr, distinguished, approvedBy, bannedBy;
        long created;
        Long edited;
        int ups, downs, gilded;
        boolean removed, deleted;
        final List<String> reports = new ArrayList<>();
        abstract String kind();
        String full() { return kind() + "_" + id; }
        int score() { return ups - downs; }
    }

    static class Post extends Thing {
        String title, selftext = "", url, flair, thumbnail, live;
        boolean nsfw, stickied;
        String kind() { return "t3"; }
    }

    static class Comment extends Thing {
        String post, parent, body;
        String kind() { return "t1"; }
    }

    static class Message {
        String id, author, dest, subject, body, sr, parent, first;
        long created;
        boolean unread = true;
        String full() { return "t4_" + id; }
    }

    static class Sub {
        String id, name, title, description, publicDescription, submitText, headerTitle, headerImg;
        int subscribers;
        boolean over18, isDefault;
        long created;
        final Set<String> mods = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        String full() { return "t5_" + id; }
    }

    static class User {
        String id, name, password;
        long created;
        int creddits, goldMonths;
        final Set<String> saved = new LinkedHashSet<>(), hidden = new LinkedHashSet<>(), gave = new LinkedHashSet<>();
        final Set<String> subs = new TreeSet<>(String.CASE_INSENSITIVE_ORDER), blocked = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Integer> votes = new LinkedHashMap<>();
        JsonNode trophies = FACTORY.arrayNode();
    }

    static class Multi {
        String owner, name, display, description = "", visibility = "private", copiedFrom;
        long created;
        final List<String> subs = new ArrayList<>();
        String path() { return "/user/" + owner + "/m/" + name; }
    }

    static class Live {
        String id, title, description, state;
        long created;
        final Set<String> contributors = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final List<Update> updates = new ArrayList<>(); // newest first
    }

    static class Update {
        String id, author, body;
        long created;
        boolean stricken;
        String full() { return "LiveUpdate_" + id; }
    }

    final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Sub> subs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Post> posts = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    final Map<String, Multi> multis = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Live> lives = new LinkedHashMap<>();
    /** Pages of other sites by URL, served to requests sent through this server as a proxy. */
    final Map<String, String> pages = new LinkedHashMap<>();
    String base = "/";
    private long seq = 1000000000L;

    static long now() { return System.currentTimeMillis() / 1000; }

    String newId() { return Long.toString(seq++, 36); }

    static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    Store(File seed) throws IOException {
        JsonNode s = MAPPER.readTree(seed);
        long now = now();
        for (JsonNode n : s.path("users")) {
            User u = new User();
            u.id = newId();
            u.name = n.get("name").asText();
            u.password = text(n, "password");
            u.created = now - n.path("days").asLong() * 86400;
            u.creddits = n.path("creddits").asInt();
            u.trophies = n.path("trophies");
            for (JsonNode x : n.path("subscriptions")) u.subs.add(x.asText());
            users.put(u.name, u);
        }
        for (JsonNode n : s.path("subreddits")) {
            Sub r = new Sub();
            r.id = newId();
            r.name = n.get("name").asText();
            r.title = n.path("title").asText();
            r.description = n.path("description").asText();
            r.publicDescription = n.path("public_description").asText();
            r.submitText = n.path("submit_text").asText();
            r.headerTitle = text(n, "header_title");
            r.headerImg = text(n, "header_img");
            r.subscribers = n.path("subscribers").asInt();
            r.over18 = n.path("over18").asBoolean();
            r.isDefault = n.path("default").asBoolean();
            r.created = now - n.path("days").asLong() * 86400;
            for (JsonNode x : n.path("moderators")) r.mods.add(x.asText());
            subs.put(r.name, r);
        }
        for (JsonNode n : s.path("posts")) {
            Post p = new Post();
            p.id = n.has("id") ? n.get("id").asText() : newId();
            p.sr = n.get("sr").asText();
            p.title = n.get("title").asText();
            p.selftext = n.path("selftext").asText();
            p.url = text(n, "url");
            p.thumbnail = text(n, "thumbnail");
            p.flair = text(n, "flair");
            p.nsfw = n.path("nsfw").asBoolean();
            p.stickied = n.path("stickied").asBoolean();
            p.live = text(n, "live");
            seedThing(p, n, now);
            posts.put(p.id, p);
            seedComments(p, p.full(), n.path("comments"), now);
        }
        for (JsonNode n : s.path("messages")) {
            Message m = new Message();
            m.id = newId();
            m.author = n.get("from").asText();
            m.dest = n.get("to").asText();
            m.subject = n.get("subject").asText();
            m.body = n.get("body").asText();
            m.created = now - (long) (n.path("hours").asDouble() * 3600);
            m.unread = n.path("new").asBoolean(true);
            m.sr = text(n, "sr");
            messages.put(m.id, m);
        }
        for (JsonNode n : s.path("multis")) {
            Multi m = new Multi();
            m.owner = n.get("owner").asText();
            m.name = n.get("name").asText();
            m.display = n.path("display_name").asText(m.name);
            m.description = n.path("description").asText();
            m.visibility = n.path("visibility").asText("private");
            m.created = now - 86400;
            for (JsonNode x : n.path("subreddits")) m.subs.add(x.asText());
            multis.put(m.path(), m);
        }
        s.path("pages").fields().forEachRemaining(e -> pages.put(e.getKey(), e.getValue().asText()));
        for (JsonNode n : s.path("live")) {
            Live l = new Live();
            l.id = n.get("id").asText();
            l.title = n.get("title").asText();
            l.description = n.path("description").asText();
            l.state = n.path("state").asText("live");
            for (JsonNode x : n.path("contributors")) l.contributors.add(x.asText());
            for (JsonNode x : n.path("updates")) {
                Update u = new Update();
                u.id = java.util.UUID.randomUUID().toString();
                u.author = x.get("author").asText();
                u.body = x.get("body").asText();
                u.created = now - x.path("minutes").asLong() * 60;
                l.updates.add(u);
            }
            l.updates.sort(Comparator.comparingLong((Update u) -> -u.created));
            l.created = l.updates.isEmpty() ? now : l.updates.get(l.updates.size() - 1).created;
            lives.put(l.id, l);
        }
    }

    private void seedThing(Thing t, JsonNode n, long now) {
        t.author = n.get("author").asText();
        t.created = now - (long) (n.path("hours").asDouble() * 3600);
        t.ups = n.path("ups").asInt(1);
        t.downs = n.path("downs").asInt();
        t.gilded = n.path("gilded").asInt();
        t.distinguished = text(n, "distinguished");
        for (JsonNode x : n.path("reports")) t.reports.add(x.asText());
        t.removed = n.path("removed").asBoolean();
        if (n.has("edited_hours")) t.edited = now - (long) (n.get("edited_hours").asDouble() * 3600);
    }

    private void seedComments(Post p, String parent, JsonNode list, long now) {
        for (JsonNode n : list) {
            Comment c = new Comment();
            c.id = newId();
            c.post = p.id;
            c.sr = p.sr;
            c.parent = parent;
            c.body = n.get("body").asText();
            seedThing(c, n, now);
            comments.put(c.id, c);
            seedComments(p, c.full(), n.path("replies"), now);
        }
    }

    // ---- look-ups and rules

    Thing thing(String full) {
        if (full == null) return null;
        if (full.startsWith("t3_")) return posts.get(full.substring(3));
        if (full.startsWith("t1_")) return comments.get(full.substring(3));
        return null;
    }

    boolean isMod(User me, String sr) {
        return me != null && sr != null && subs.containsKey(sr) && subs.get(sr).mods.contains(me.name);
    }

    boolean visible(Thing t, User me) {
        return !t.deleted && (!t.removed || isMod(me, t.sr));
    }

    List<Comment> kids(String parentFull) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) if (c.parent.equals(parentFull)) out.add(c);
        return out;
    }

    boolean shown(Comment c, User me) {
        if (visible(c, me)) return true;
        for (Comment k : kids(c.full())) if (shown(k, me)) return true;
        return false;
    }

    int commentCount(Post p) {
        int n = 0;
        for (Comment c : comments.values()) if (c.post.equals(p.id) && !c.deleted && !c.removed) n++;
        return n;
    }

    int karma(User u, boolean links) {
        int k = 0;
        for (Thing t : links ? posts.values() : comments.values()) if (!t.deleted && t.author.equalsIgnoreCase(u.name)) k += t.score();
        return k;
    }

    boolean needsCaptcha(User me) {
        return me == null || now() - me.created < 60 * 86400 || karma(me, true) + karma(me, false) < 10;
    }

    static String slug(String title) {
        String s = title.toLowerCase().replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return s.length() > 50 ? s.substring(0, 50) : s;
    }

    String permalink(Post p) { return "/r/" + subs.get(p.sr).name + "/comments/" + p.id + "/" + slug(p.title) + "/"; }

    // ---- sorting

    static double hot(Thing t) {
        int s = t.score();
        return Integer.signum(s) * Math.log10(Math.max(Math.abs(s), 1)) + (t.created - 1134028003) / 45000.0;
    }

    static double controversy(Thing t) {
        if (t.ups <= 0 || t.downs <= 0) return 0;
        double balance = t.ups > t.downs ? (double) t.downs / t.ups : (double) t.ups / t.downs;
        return Math.pow(t.ups + t.downs, balance);
    }

    static double confidence(Thing t) {
        int n = t.ups + t.downs;
        if (n == 0) return 0;
        double z = 1.281551565545, p = (double) t.ups / n;
        return (p + z * z / (2 * n) - z * Math.sqrt((p * (1 - p) + z * z / (4 * n)) / n)) / (1 + z * z / n);
    }

    static double rising(Thing t) {
        return t.score() / Math.pow((now() - t.created) / 3600.0 + 2, 1.5);
    }

    static Comparator<Thing> order(String sort) {
        Comparator<Thing> c;
        switch (sort) {
            case "new": c = Comparator.comparingLong(t -> -t.created); break;
            case "old": c = Comparator.comparingLong(t -> t.created); break;
            case "top": c = Comparator.comparingInt(t -> -t.score()); break;
            case "controversial": c = Comparator.comparingDouble(t -> -controversy(t)); break;
            case "rising": c = Comparator.comparingDouble(t -> -rising(t)); break;
            case "confidence": case "qa": case "best": c = Comparator.comparingDouble(t -> -confidence(t)); break;
            default: c = Comparator.comparingDouble(t -> -hot(t));
        }
        return c.thenComparing(t -> t.id);
    }

    static boolean within(long created, String period) {
        long span;
        switch (period == null ? "all" : period) {
            case "hour": span = 3600; break;
            case "day": span = 86400; break;
            case "week": span = 7 * 86400; break;
            case "month": span = 30 * 86400; break;
            case "year": span = 365 * 86400; break;
            default: return true;
        }
        return now() - created <= span;
    }

    // ---- rendering (shapes of the site's JSON API)

    static ObjectNode kind(String kind, JsonNode data) {
        ObjectNode o = FACTORY.objectNode();
        o.put("kind", kind);
        o.set("data", data);
        return o;
    }

    static ObjectNode listing(ArrayNode children, String after) {
        ObjectNode d = FACTORY.objectNode();
        d.put("modhash", "");
        d.put("dist", children.size());
        d.set("children", children);
        d.put("after", after);
        // "before" is always null here, even on a later page, unlike the site, which gives the
        // fullname of the first child when a listing is paged.
        d.putNull("before");
        return kind("Listing", d);
    }

    /** The site escapes &, < and > in every string it sends (unless asked for raw_json). */
    static JsonNode escape(JsonNode n) {
        if (n.isTextual()) return FACTORY.textNode(n.asText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        if (n.isObject()) {
            List<String> fields = new ArrayList<>();
            n.fieldNames().forEachRemaining(fields::add);
            for (String f : fields) ((ObjectNode) n).set(f, escape(n.get(f)));
        }
        if (n.isArray()) for (int i = 0; i < n.size(); i++) ((ArrayNode) n).set(i, escape(n.get(i)));
        return n;
    }

    static String html(String md) {
        return md == null || md.isEmpty() ? null : "<!-- SC_OFF --><div class=\"md\">" + Processor.process(md) + "</div><!-- SC_ON -->";
    }

    private void common(ObjectNode d, Thing t, User me) {
        d.put("id", t.id);
        d.put("name", t.full());
        d.put("author", t.deleted ? "[deleted]" : t.author);
        // Author flair is always null here, unlike the site, which sends the flair text an author
        // has set in that subreddit.
        d.putNull("author_flair_text");
        Sub s = subs.get(t.sr);
        d.put("subreddit", s.name);
        d.put("subreddit_id", s.full());
        d.put("subreddit_name_prefixed", "r/" + s.name);
        d.put("created", t.created);
        d.put("created_utc", t.created);
        if (t.edited == null) d.put("edited", false); else d.put("edited", t.edited);
        d.put("score", t.score());
        d.put("ups", t.ups);
        d.put("downs", t.downs);
        Integer v = me == null ? null : me.votes.get(t.full());
        if (v == null || v == 0) d.putNull("likes"); else d.put("likes", v > 0);
        d.put("saved", me != null && me.saved.contains(t.full()));
        d.put("gilded", t.gilded);
        d.put("distinguished", t.distinguished);
        boolean mod = isMod(me, t.sr);
        d.put("approved_by", mod ? t.approvedBy : null);
        d.put("banned_by", mod ? t.bannedBy : null);
        if (mod) {
            d.put("removed", t.removed);
            d.put("num_reports", t.reports.size());
            ArrayNode r = d.putArray("user_reports");
            for (String x : t.reports) r.addArray().add(x).add(1);
        } else {
            d.putNull("num_reports");
        }
        // Archived and locked are always false here, unlike the site, which sets them per post, so
        // a locked or archived thread is never reported as one.
        d.put("archived", false);
        d.put("locked", false);
    }

    /** A link's thumbnail as the site makes it: the image itself, or the first og:image of the page, else "default". */
    String thumbnail(String url) {
        if (url.matches("(?i)[^?#]*\\.(jpe?g|png|gif)")) return url;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("property=\"og:image\" content=\"([^\"]+)\"").matcher(pages.getOrDefault(url, ""));
        return m.find() ? m.group(1) : "default";
    }

    ObjectNode post(Post p, User me) {
        ObjectNode d = FACTORY.objectNode();
        common(d, p, me);
        boolean masked = p.deleted || p.removed && !isMod(me, p.sr);
        String selftext = p.deleted ? "[deleted]" : masked ? "[removed]" : p.selftext;
        boolean self = p.url == null;
        String permalink = permalink(p);
        d.put("title", p.title);
        d.put("permalink", permalink);
        d.put("url", self ? base + permalink.substring(1) : p.url);
        d.put("domain", self ? "self." + subs.get(p.sr).name : p.url.replaceFirst("^[a-z]+://(www\\.)?", "").replaceFirst("[/:?].*$", ""));
        d.put("is_self", self);
        d.put("selftext", selftext);
        d.put("selftext_html", html(selftext));
        d.put("thumbnail", p.nsfw ? "nsfw" : self ? "self" : p.thumbnail != null ? p.thumbnail : thumbnail(p.url));
        d.put("num_comments", commentCount(p));
        d.put("over_18", p.nsfw);
        d.put("hidden", me != null && me.hidden.contains(p.full()));
        d.put("stickied", p.stickied);
        d.put("link_flair_text", p.flair);
        if (p.live != null) {
            ObjectNode media = d.putObject("media");
            media.put("type", "liveupdate");
            media.put("event_id", p.live);
        } else {
            d.putNull("media");
        }
        return kind("t3", d);
    }

    ObjectNode comment(Comment c, User me, JsonNode replies) {
        ObjectNode d = FACTORY.objectNode();
        common(d, c, me);
        Post p = posts.get(c.post);
        boolean masked = c.deleted || c.removed && !isMod(me, c.sr);
        String body = c.deleted ? "[deleted]" : masked ? "[removed]" : c.body;
        if (masked) d.put("author", "[deleted]");
        d.put("body", body);
        d.put("body_html", html(body));
        d.put("link_id", p.full());
        d.put("parent_id", c.parent);
        d.put("link_title", p.title);
        d.put("link_author", p.deleted ? "[deleted]" : p.author);
        d.put("link_permalink", base + permalink(p).substring(1));
        d.put("permalink", permalink(p) + c.id + "/");
        // The score is never hidden here, unlike the site, which can hide comment scores for a
        // time after posting in subreddits that ask for it.
        d.put("score_hidden", false);
        int depth = 0;
        for (String up = c.parent; up.startsWith("t1_"); up = comments.get(up.substring(3)).parent) depth++;
        d.put("depth", depth);
        d.set("replies", replies == null ? FACTORY.textNode("") : replies);
        return kind("t1", d);
    }

    ObjectNode more(String parent, List<Comment> hidden, int depth) {
        ObjectNode d = FACTORY.objectNode();
        int count = 0;
        ArrayNode ids = d.putArray("children");
        for (Comment c : hidden) {
            ids.add(c.id);
            count += 1 + descendants(c);
        }
        d.put("count", count);
        d.put("name", "t1_" + hidden.get(0).id);
        d.put("id", hidden.get(0).id);
        d.put("parent_id", parent);
        d.put("depth", depth);
        return kind("more", d);
    }

    int descendants(Comment c) {
        int n = 0;
        for (Comment k : kids(c.full())) n += 1 + descendants(k);
        return n;
    }

    /** The shown replies of parent as listing children, each level cut at limit (5 below the top) and at maxDepth. */
    ArrayNode tree(String parent, User me, String sort, int depth, int maxDepth, int limit) {
        ArrayNode out = FACTORY.arrayNode();
        List<Comment> ks = new ArrayList<>();
        for (Comment k : kids(parent)) if (shown(k, me)) ks.add(k);
        ks.sort(order(sort));
        if (ks.isEmpty()) return out;
        int shownCount = depth >= maxDepth ? 0 : Math.min(limit, ks.size());
        for (Comment k : ks.subList(0, shownCount)) {
            ArrayNode sub = tree(k.full(), me, sort, depth + 1, maxDepth, 5);
            out.add(comment(k, me, sub.size() == 0 ? null : listing(sub, null)));
        }
        if (shownCount < ks.size()) out.add(more(parent, ks.subList(shownCount, ks.size()), depth));
        return out;
    }

    ObjectNode sub(Sub s, User me) {
        ObjectNode d = FACTORY.objectNode();
        d.put("id", s.id);
        d.put("name", s.full());
        d.put("display_name", s.name);
        d.put("display_name_prefixed", "r/" + s.name);
        d.put("title", s.title);
        d.put("url", "/r/" + s.name + "/");
        d.put("subscribers", s.subscribers);
        d.put("public_description", s.publicDescription);
        d.put("description", s.description);
        d.put("description_html", html(s.description));
        d.put("submit_text", s.submitText);
        d.put("submit_text_html", html(s.submitText));
        d.putNull("submit_link_label");
        d.putNull("submit_text_label");
        d.put("header_img", s.headerImg == null ? null : base + s.headerImg);
        d.put("header_title", s.headerTitle);
        d.put("over18", s.over18);
        // Every subreddit is reported as public and the user is never banned here, unlike the
        // site, which also has private and restricted types and reports bans per user.
        d.put("subreddit_type", "public");
        d.put("created", s.created);
        d.put("created_utc", s.created);
        d.put("user_is_subscriber", me != null && me.subs.contains(s.name));
        d.put("user_is_moderator", isMod(me, s.name));
        d.put("user_is_banned", false);
        return kind("t5", d);
    }

    ObjectNode account(User u) {
        ObjectNode d = FACTORY.objectNode();
        d.put("id", u.id);
        d.put("name", u.name);
        d.put("created", u.created);
        d.put("created_utc", u.created);
        d.put("link_karma", karma(u, true));
        d.put("comment_karma", karma(u, false));
        d.put("is_gold", u.goldMonths > 0);
        boolean mod = false;
        for (Sub s : subs.values()) mod |= s.mods.contains(u.name);
        d.put("is_mod", mod);
        // Email is always verified and the user is never a friend here, unlike the site, which
        // reports both per account and per viewer.
        d.put("has_verified_email", true);
        d.put("is_friend", false);
        return kind("t2", d);
    }

    ObjectNode message(Message m, User me) {
        ObjectNode d = FACTORY.objectNode();
        d.put("id", m.id);
        d.put("name", m.full());
        d.put("author", m.author);
        d.put("dest", m.dest);
        d.put("subject", m.subject);
        d.put("body", m.body);
        d.put("body_html", html(m.body));
        d.put("created", m.created);
        d.put("created_utc", m.created);
        d.put("new", m.unread && me != null && me.name.equalsIgnoreCase(m.dest));
        // Every message is treated as a private message here, so was_comment is always false and
        // context is always empty, unlike the site, which sets both for comment and post replies
        // shown in the inbox.
        d.put("was_comment", false);
        d.put("subreddit", m.sr);
        d.put("parent_id", m.parent);
        d.put("first_message_name", m.first == null ? null : "t4_" + m.first);
        d.put("context", "");
        d.put("replies", "");
        d.putNull("distinguished");
        return kind("t4", d);
    }

    ObjectNode multi(Multi m, User me) {
        ObjectNode d = FACTORY.objectNode();
        d.put("name", m.name);
        d.put("display_name", m.display);
        d.put("description_md", m.description);
        d.put("description_html", html(m.description));
        d.put("path", m.path());
        d.put("can_edit", me != null && me.name.equalsIgnoreCase(m.owner));
        d.put("visibility", m.visibility);
        d.put("copied_from", m.copiedFrom);
        d.put("created", m.created);
        d.put("created_utc", m.created);
        ArrayNode a = d.putArray("subreddits");
        for (String s : m.subs) a.addObject().put("name", s);
        return kind("LabeledMulti", d);
    }

    ObjectNode live(Live l, int viewers, String wsUrl) {
        ObjectNode d = FACTORY.objectNode();
        d.put("id", l.id);
        d.put("name", "LiveUpdateEvent_" + l.id);
        d.put("title", l.title);
        d.put("description", l.description);
        d.put("description_html", html(l.description));
        d.put("state", l.state);
        d.put("viewer_count", viewers);
        // The viewer count is sent as given and never marked as fuzzed here, unlike the site,
        // which fuzzes small counts and flags that it did so.
        d.put("viewer_count_fuzzed", false);
        d.put("websocket_url", "live".equals(l.state) ? wsUrl : null);
        d.put("created", l.created);
        d.put("created_utc", l.created);
        // A live thread is never marked nsfw here, unlike the site, which lets a thread be flagged
        // that way.
        d.put("nsfw", false);
        return kind("LiveUpdateEvent", d);
    }

    static ObjectNode update(Update u) {
        ObjectNode d = FACTORY.objectNode();
        d.put("id", u.id);
        d.put("name", u.full());
        d.put("author", u.author);
        d.put("body", u.body);
        d.put("body_html", html(u.body));
        d.put("created", u.created);
        d.put("created_utc", u.created);
        d.put("stricken", u.stricken);
        d.putArray("embeds");
        return d;
    }
}
