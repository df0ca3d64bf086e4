// Stand-in for the link-sharing site's server (not its code): answers on localhost the anonymous ".json" URLs and
// the API paths the app and the jraw stand-in send, computing each answer from the in-memory Store. Requests for
// other sites sent through it as an HTTP proxy get the seed's "pages" of those sites.
// Run: SiteServer [port (0 = a free one)] [seed file, default stubs/siteserver/seed.json]; it prints its URL.
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.imageio.ImageIO;

import siteserver.Store.Comment;
import siteserver.Store.Live;
import siteserver.Store.Message;
import siteserver.Store.Multi;
import siteserver.Store.Post;
import siteserver.Store.Sub;
import siteserver.Store.Thing;
import siteserver.Store.Update;
import siteserver.Store.User;

import static siteserver.Store.FACTORY;

public class SiteServer implements HttpHandler {
    static final List<String> SORTS = Arrays.asList("hot", "new", "rising", "controversial", "top", "gilded");
    /** 3x5 digit glyphs for captcha images. */
    static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

    final Store store;
    private final HttpServer http;
    private final LiveSocket socket;
    /**
     * Sessions exist only in this map and never expire. A cookie stays valid until logout or until
     * the server stops, unlike the real site's sessions.
     */
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean log;

    static class Reply {
        int status;
        JsonNode body;
        byte[] png;
        String html;

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    private SiteServer(int port, File seed) throws Exception {
        store = new Store(seed);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this);
        http.start();
        socket = new LiveSocket(new InetSocketAddress(loopback, 0));
        socket.begin();
        store.base = url();
    }

    /** Starts a server on the port (0 = a free one) with the store seeded from the file. */
    public static SiteServer start(int port, String seedFile) throws Exception {
        return new SiteServer(port, new File(seedFile));
    }

    /** The base URL, ending with "/". */
    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    public static void main(String[] args) throws Exception {
        SiteServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/siteserver/seed.json");
        server.log = true;
        System.out.println(server.url());
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        Reply r;
        boolean raw = false;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (!method.equals("GET")) p.putAll(form(read(ex.getRequestBody())));
            raw = "1".equals(p.get("raw_json"));
            synchronized (store) {
                URI u = ex.getRequestURI();
                r = new Reply(200, null);
                r.html = store.pages.get(u.toString());
                if (r.html == null) r = route(method, (u.getAuthority() == null ? "" : "/" + u.getAuthority()) + u.getPath(), p, ex.getRequestHeaders());
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = fail(500, "Internal Server Error");
        }
        byte[] b = r.png != null ? r.png : r.html != null ? r.html.getBytes("UTF-8") : Store.MAPPER.writeValueAsBytes(raw ? r.body : Store.escape(r.body));
        ex.getResponseHeaders().set("Content-Type", r.png != null ? "image/png" : r.html != null ? "text/html; charset=UTF-8" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(r.status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
        if (log) System.out.println(method + " " + ex.getRequestURI() + " " + r.status);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String cookie(String header, String name) {
        if (header != null) for (String c : header.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String at(String[] s, int i) {
        return i < s.length ? s[i] : null;
    }

    static Reply ok(JsonNode body) {
        return new Reply(200, body);
    }

    static Reply empty() {
        return ok(FACTORY.objectNode());
    }

    static Reply fail(int status, String message) {
        ObjectNode o = FACTORY.objectNode();
        o.put("message", message);
        o.put("error", status);
        return new Reply(status, o);
    }

    static Reply notFound() {
        return fail(404, "Not Found");
    }

    static Reply errors(int status, String code, String message, String field) {
        ObjectNode o = FACTORY.objectNode();
        o.putObject("json").putArray("errors").addArray().add(code).add(message).add(field);
        return new Reply(status, o);
    }

    static ObjectNode json(String field, JsonNode data) {
        ObjectNode o = FACTORY.objectNode();
        ObjectNode j = o.putObject("json");
        j.putArray("errors");
        if (field != null) j.putObject("data").set(field, data);
        return o;
    }

    static Set<String> names() {
        return new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    }

    String token() {
        return new BigInteger(160, random).toString(36);
    }

    // ---- routes

    Reply route(String method, String path, Map<String, String> p, Headers h) throws IOException {
        path = path.replaceAll("/+", "/");
        if (path.endsWith(".png")) return image(path);
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] s = path.isEmpty() ? new String[0] : path.substring(1).split("/");

        String cookie = cookie(h.getFirst("Cookie"), "reddit_session");
        String[] session = cookie == null ? null : sessions.get(cookie);
        User me = session == null ? null : store.users.get(session[0]);
        if (me != null && !method.equals("GET")) {
            String modhash = h.getFirst("X-Modhash") != null ? h.getFirst("X-Modhash") : p.get("uh");
            if (!session[1].equals(modhash)) return fail(403, "Forbidden");
        }

        String a = at(s, 0);
        if (a == null || s.length == 1 && SORTS.contains(a)) return listing(frontPage(me), a == null ? "hot" : a, p, me, false);
        switch (a) {
            case "r": return s.length > 1 ? subreddit(s, p, me) : notFound();
            case "comments": return s.length > 1 ? comments(s[1], at(s, 3), p, me) : notFound();
            case "search": return search(null, p, me);
            case "subreddits": return subreddits(s, p, me);
            case "user": case "u": return s.length > 1 ? user(s, p, me) : notFound();
            case "live": return live(s, p);
            case "message": return messages(at(s, 1), p, me);
            case "logout":
                if (cookie != null) sessions.remove(cookie);
                return empty();
            case "api": return api(method, s, p, me);
        }
        return notFound();
    }

    Set<String> frontPage(User me) {
        Set<String> scope = names();
        if (me != null) scope.addAll(me.subs);
        if (scope.isEmpty()) for (Sub x : store.subs.values()) if (x.isDefault) scope.add(x.name);
        return scope;
    }

    Reply subreddit(String[] s, Map<String, String> p, User me) {
        String name = s[1];
        if (name.equalsIgnoreCase("random")) {
            List<String> all = new ArrayList<>();
            for (Sub x : store.subs.values()) if (!x.over18) all.add(x.name);
            name = all.get(random.nextInt(all.size()));
        }
        Set<String> scope = null;
        // "all" and "popular" both leave the scope null, so each lists posts from every community.
        // The real site's popular listing leaves some communities out.
        if (!name.equalsIgnoreCase("all") && !name.equalsIgnoreCase("popular")) {
            scope = names();
            for (String n : name.split("\\+")) {
                // An unknown name's listing and about page are answered with the subreddits like that name.
                if (!store.subs.containsKey(n))
                    return s.length == 2 || s.length == 3 && (SORTS.contains(s[2]) || s[2].equals("about")) ? subs(matchingSubs(new String[]{name.toLowerCase()}), p, me) : notFound();
                scope.add(n);
            }
        }
        String a = at(s, 2);
        Sub sub = scope != null && scope.size() == 1 ? store.subs.get(name) : null;
        if (a == null || s.length == 3 && SORTS.contains(a)) return listing(scope, a == null ? "hot" : a, p, me, sub != null);
        switch (a) {
            case "comments": return s.length > 3 ? comments(s[3], at(s, 5), p, me) : notFound();
            case "search": return search("on".equals(p.get("restrict_sr")) || "true".equals(p.get("restrict_sr")) ? scope : null, p, me);
            case "about":
                if (sub == null) break;
                return s.length == 3 ? ok(store.sub(sub, me)) : moderation(sub, s[3], p, me);
            case "api":
                if (sub == null || !"submit_text".equals(at(s, 3))) break;
                ObjectNode o = FACTORY.objectNode();
                o.put("submit_text", sub.submitText);
                o.put("submit_text_html", Store.html(sub.submitText));
                return ok(o);
        }
        return notFound();
    }

    <T> Reply page(List<T> all, Function<T, String> name, Function<T, JsonNode> render, Map<String, String> p) {
        int limit = num(p.get("limit"), 25);
        limit = limit <= 0 ? 25 : Math.min(limit, 100);
        String after = p.get("after");
        int from = 0;
        if (after != null && !after.isEmpty() && !after.equals("null")) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) if (name.apply(all.get(i)).equals(after)) from = i + 1;
        }
        int to = Math.min(all.size(), from + limit);
        ArrayNode children = FACTORY.arrayNode();
        for (T t : all.subList(from, to)) children.add(render.apply(t));
        return ok(Store.listing(children, to < all.size() ? name.apply(all.get(to - 1)) : null));
    }

    Reply things(List<Thing> all, Map<String, String> p, User me) {
        return page(all, Thing::full, t -> t instanceof Post ? store.post((Post) t, me) : store.comment((Comment) t, me, null), p);
    }

    Reply subs(List<Sub> all, Map<String, String> p, User me) {
        return page(all, Sub::full, x -> store.sub(x, me), p);
    }

    List<Thing> everything() {
        List<Thing> all = new ArrayList<>(store.posts.values());
        all.addAll(store.comments.values());
        return all;
    }

    /** Posts of the subreddits in scope (null = all) sorted as asked; gilded also lists comments. */
    Reply listing(Set<String> scope, String sort, Map<String, String> p, User me, boolean single) {
        List<Thing> out = new ArrayList<>();
        String t = p.containsKey("t") ? p.get("t") : "day";
        boolean windowed = sort.equals("top") || sort.equals("controversial"), gilded = sort.equals("gilded");
        for (Thing x : gilded ? everything() : new ArrayList<Thing>(store.posts.values())) {
            if ((scope == null || scope.contains(x.sr)) && store.visible(x, me) && (me == null || !me.hidden.contains(x.full()))
                    && (!windowed || Store.within(x.created, t)) && (!gilded || x.gilded > 0)) out.add(x);
        }
        out.sort(Store.order(gilded ? "new" : sort));
        if (single && sort.equals("hot")) out.sort(Comparator.comparing(x -> !((Post) x).stickied));
        return things(out, p, me);
    }

    Reply comments(String id, String focus, Map<String, String> p, User me) {
        Post post = store.posts.get(id);
        if (post == null) return notFound();
        String sort = p.containsKey("sort") ? p.get("sort") : "confidence";
        int depth = num(p.get("depth"), 8);
        Comment f = focus == null ? null : store.comments.get(focus);
        ArrayNode tree;
        if (f != null && f.post.equals(id)) {
            ArrayNode sub = store.tree(f.full(), me, sort, 1, depth, 5);
            tree = FACTORY.arrayNode().add(store.comment(f, me, sub.size() == 0 ? null : Store.listing(sub, null)));
        } else {
            tree = store.tree(post.full(), me, sort, 0, depth, num(p.get("limit"), 200));
        }
        ArrayNode out = FACTORY.arrayNode();
        out.add(Store.listing(FACTORY.arrayNode().add(store.post(post, me)), null));
        out.add(Store.listing(tree, null));
        return ok(out);
    }

    Reply moreChildren(Map<String, String> p, User me) {
        String sort = p.containsKey("sort") ? p.get("sort") : "confidence";
        ArrayNode things = FACTORY.arrayNode();
        for (String id : p.containsKey("children") ? p.get("children").split(",") : new String[0]) {
            Comment c = store.comments.get(id.trim());
            if (c != null && ("t3_" + c.post).equals(p.get("link_id")) && store.shown(c, me)) flat(c, me, sort, things);
        }
        return ok(json("things", things));
    }

    void flat(Comment c, User me, String sort, ArrayNode out) {
        out.add(store.comment(c, me, null));
        List<Comment> kids = store.kids(c.full());
        kids.sort(Store.order(sort));
        for (Comment k : kids) if (store.shown(k, me)) flat(k, me, sort, out);
    }

    static String[] words(Map<String, String> p) {
        String q = p.containsKey("q") ? p.get("q").toLowerCase().trim() : "";
        return q.isEmpty() ? new String[0] : q.split("\\s+");
    }

    static int count(String text, String word) {
        int n = 0;
        for (int i = text.indexOf(word); i >= 0; i = text.indexOf(word, i + 1)) n++;
        return n;
    }

    List<Sub> matchingSubs(String[] words) {
        List<Sub> out = new ArrayList<>();
        for (Sub x : store.subs.values()) {
            String text = (x.name + " " + x.title + " " + x.publicDescription).toLowerCase();
            boolean all = words.length > 0;
            for (String w : words) all &= text.contains(w);
            if (all) out.add(x);
        }
        out.sort(Comparator.comparingInt(x -> -x.subscribers));
        return out;
    }

    Reply search(Set<String> scope, Map<String, String> p, User me) {
        String[] words = words(p);
        if ("sr".equals(p.get("type"))) return subs(matchingSubs(words), p, me);
        String sort = p.containsKey("sort") ? p.get("sort") : "relevance";
        Map<Thing, Integer> relevance = new HashMap<>();
        List<Thing> hits = new ArrayList<>();
        for (Post x : store.posts.values()) {
            if (words.length == 0 || scope != null && !scope.contains(x.sr) || !store.visible(x, me) || !Store.within(x.created, p.get("t"))) continue;
            String title = x.title.toLowerCase(), text = title + " " + x.selftext.toLowerCase() + " " + x.sr.toLowerCase();
            int r = 0;
            for (String w : words) r = r < 0 || !text.contains(w) ? -1 : r + 2 * count(title, w) + count(text, w);
            if (r < 0) continue;
            hits.add(x);
            relevance.put(x, r);
        }
        // Relevance here is a plain word count: each hit in the title counts three times and each
        // hit in the body or community name once, with hot order breaking ties. This is not the
        // real site's search ranking.
        if (sort.equals("relevance")) hits.sort(Comparator.comparingInt((Thing x) -> -relevance.get(x)).thenComparing(Store.order("hot")));
        else if (sort.equals("comments")) hits.sort(Comparator.comparingInt((Thing x) -> -store.commentCount((Post) x)).thenComparing(Store.order("hot")));
        else hits.sort(Store.order(sort));
        return things(hits, p, me);
    }

    Reply subreddits(String[] s, Map<String, String> p, User me) {
        String w = at(s, 1);
        if ("search".equals(w)) return subs(matchingSubs(words(p)), p, me);
        if ("mine".equals(w)) {
            if (me == null) return fail(403, "Forbidden");
            w = at(s, 2) == null ? "subscriber" : s[2];
        }
        if (w == null) w = me != null && !me.subs.isEmpty() ? "subscriber" : "default";
        List<Sub> out = new ArrayList<>();
        for (Sub x : store.subs.values()) {
            boolean in;
            switch (w) {
                case "default": in = x.isDefault; break;
                case "subscriber": in = me.subs.contains(x.name); break;
                case "moderator": in = store.isMod(me, x.name); break;
                case "popular": case "new": in = true; break;
                default: return notFound();
            }
            if (in) out.add(x);
        }
        // "popular" is ordered by subscriber count here. The real site orders its popular list by
        // recent activity, so positions there shift over time.
        out.sort(w.equals("new") ? Comparator.comparingLong((Sub x) -> -x.created) : Comparator.comparingInt((Sub x) -> -x.subscribers));
        return subs(out, p, me);
    }

    boolean canSee(Multi m, User me) {
        return !m.visibility.equals("private") || me != null && me.name.equalsIgnoreCase(m.owner);
    }

    Reply user(String[] s, Map<String, String> p, User me) {
        String w = at(s, 2) == null ? "overview" : s[2];
        if (w.equals("m") && s.length > 3) {
            Multi m = store.multis.get("/user/" + s[1] + "/m/" + s[3]);
            String sort = at(s, 4) == null ? "hot" : s[4];
            if (m == null || !canSee(m, me) || !SORTS.contains(sort)) return notFound();
            Set<String> scope = names();
            scope.addAll(m.subs);
            return listing(scope, sort, p, me, false);
        }
        User u = store.users.get(s[1]);
        if (u == null) return notFound();
        boolean self = me == u;
        List<Thing> out = new ArrayList<>();
        switch (w) {
            case "about":
                return ok(store.account(u));
            case "trophies":
                ArrayNode list = FACTORY.arrayNode();
                for (JsonNode t : u.trophies) {
                    ObjectNode d = FACTORY.objectNode();
                    d.put("name", t.get("name").asText());
                    d.put("description", Store.text(t, "description"));
                    // Every trophy gets the same two generated icons, the filled circles drawn by
                    // image(). On the real site each trophy has its own icon.
                    d.put("icon_70", store.base + "static/trophy_70.png");
                    d.put("icon_40", store.base + "static/trophy_40.png");
                    list.add(Store.kind("t6", d));
                }
                ObjectNode o = FACTORY.objectNode();
                o.set("trophies", list);
                return ok(Store.kind("TrophyList", o));
            case "overview": case "submitted": case "comments":
                for (Thing t : everything())
                    if (t.author.equalsIgnoreCase(u.name) && store.visible(t, me) && Store.within(t.created, p.get("t"))
                            && (w.equals("overview") || w.equals("submitted") == t instanceof Post)) out.add(t);
                out.sort(Store.order(p.containsKey("sort") ? p.get("sort") : "new"));
                return things(out, p, me);
            case "gilded":
                boolean given = "given".equals(p.get("show"));
                for (Thing t : everything())
                    if (store.visible(t, me) && (given ? u.gave.contains(t.full()) : t.gilded > 0 && t.author.equalsIgnoreCase(u.name))) out.add(t);
                out.sort(Store.order("new"));
                return things(out, p, me);
            case "upvoted": case "downvoted": case "hidden": case "saved":
                if (!self) return fail(403, "Forbidden");
                List<String> ids = new ArrayList<>();
                if (w.equals("hidden")) ids.addAll(u.hidden);
                else if (w.equals("saved")) ids.addAll(u.saved);
                else for (Map.Entry<String, Integer> e : u.votes.entrySet()) if (e.getValue() == (w.equals("upvoted") ? 1 : -1)) ids.add(e.getKey());
                Collections.reverse(ids);
                for (String id : ids) if (store.visible(store.thing(id), me)) out.add(store.thing(id));
                return things(out, p, me);
        }
        return notFound();
    }

    Reply moderation(Sub sub, String where, Map<String, String> p, User me) {
        if (!store.isMod(me, sub.name)) return fail(403, "Forbidden");
        List<Thing> out = new ArrayList<>();
        for (Thing t : everything()) {
            if (!t.sr.equalsIgnoreCase(sub.name) || t.deleted) continue;
            switch (where) {
                // modqueue lists exactly the same things as reports here: reported items that are
                // not removed. The real mod queue also holds items caught by the spam filter.
                case "modqueue": case "reports": if (!t.reports.isEmpty() && !t.removed) out.add(t); break;
                case "spam": if (t.removed) out.add(t); break;
                case "edited": if (t.edited != null) out.add(t); break;
                case "unmoderated": if (t instanceof Post && t.approvedBy == null && !t.removed) out.add(t); break;
                default: return notFound();
            }
        }
        out.sort(where.equals("edited") ? Comparator.comparingLong((Thing t) -> -t.edited) : Store.order("new"));
        return things(out, p, me);
    }

    Reply live(String[] s, Map<String, String> p) {
        Live l = store.lives.get(at(s, 1));
        if (l == null) return notFound();
        if (s.length == 2) return page(l.updates, Update::full, u -> Store.kind("LiveUpdate", Store.update(u)), p);
        if ("about".equals(s[2])) return ok(store.live(l, socket.viewers(l.id), socket.url(l.id)));
        return notFound();
    }

    Reply messages(String where, Map<String, String> p, User me) {
        if (me == null) return fail(403, "Forbidden");
        List<Message> out = new ArrayList<>();
        String w = where == null ? "inbox" : where;
        for (Message m : store.messages.values()) {
            boolean mine = m.dest.equalsIgnoreCase(me.name) && !me.blocked.contains(m.author);
            switch (w) {
                case "inbox": case "messages": if (mine) out.add(m); break;
                case "unread": if (mine && m.unread) out.add(m); break;
                case "sent": if (m.author.equalsIgnoreCase(me.name)) out.add(m); break;
                default: return notFound();
            }
        }
        out.sort(Comparator.comparingLong((Message m) -> -m.created));
        return page(out, Message::full, m -> store.message(m, me), p);
    }

    // ---- API

    Reply api(String method, String[] s, Map<String, String> p, User me) throws IOException {
        String a = at(s, 1) == null ? "" : s[1];
        switch (a) {
            case "login": return login(p);
            case "needs_captcha": return ok(BooleanNode.valueOf(store.needsCaptcha(me)));
            case "new_captcha": return ok(json("iden", FACTORY.textNode(newCaptcha())));
            case "morechildren": return moreChildren(p, me);
            case "multi": return multi(method, s, p, me);
        }
        if (me == null) return errors(403, "USER_REQUIRED", "Please log in to do that.", null);
        Thing t = store.thing(p.get("id"));
        boolean found = t != null && store.visible(t, me);
        switch (a) {
            case "vote":
                int dir = num(p.get("dir"), 9);
                if (!found) break;
                if (dir < -1 || dir > 1) return errors(400, "INVALID_OPTION", "that option is not valid", "dir");
                Integer old = me.votes.remove(t.full());
                if (old != null && old == 1) t.ups--;
                if (old != null && old == -1) t.downs--;
                if (dir != 0) {
                    me.votes.put(t.full(), dir);
                    if (dir == 1) t.ups++; else t.downs++;
                }
                return empty();
            case "save": case "unsave":
                if (!found) break;
                if (a.equals("save")) me.saved.add(t.full()); else me.saved.remove(t.full());
                return empty();
            case "hide": case "unhide":
                if (!found || !(t instanceof Post)) break;
                if (a.equals("hide")) me.hidden.add(t.full()); else me.hidden.remove(t.full());
                return empty();
            case "del":
                if (!found) break;
                if (!t.author.equalsIgnoreCase(me.name)) return fail(403, "Forbidden");
                t.deleted = true;
                return empty();
            case "marknsfw": case "unmarknsfw":
                if (!found || !(t instanceof Post)) break;
                if (!t.author.equalsIgnoreCase(me.name) && !store.isMod(me, t.sr)) return fail(403, "Forbidden");
                ((Post) t).nsfw = a.equals("marknsfw");
                return empty();
            case "remove": case "approve":
                if (!found) break;
                if (!store.isMod(me, t.sr)) return fail(403, "Forbidden");
                t.removed = a.equals("remove");
                t.bannedBy = t.removed ? me.name : null;
                t.approvedBy = t.removed ? null : me.name;
                if (!t.removed) t.reports.clear();
                return empty();
            case "distinguish":
                if (!found) break;
                if (!store.isMod(me, t.sr) || !t.author.equalsIgnoreCase(me.name)) return fail(403, "Forbidden");
                // Only "yes" and "no" are accepted, and "yes" always gives "moderator". The real
                // site also accepts other values of how, such as "admin" and "special".
                if (!"yes".equals(p.get("how")) && !"no".equals(p.get("how"))) return errors(400, "INVALID_OPTION", "that option is not valid", "how");
                t.distinguished = "yes".equals(p.get("how")) ? "moderator" : null;
                return ok(json("things", FACTORY.arrayNode().add(t instanceof Post ? store.post((Post) t, me) : store.comment((Comment) t, me, null))));
            case "report":
                String id = p.get("thing_id");
                Thing r = store.thing(id);
                if (r == null && (id == null || !id.startsWith("t4_") || !store.messages.containsKey(id.substring(3)))) break;
                if (r != null) r.reports.add("other".equals(p.get("reason")) || p.get("reason") == null ? p.get("other_reason") : p.get("reason"));
                return ok(json(null, null));
            case "subscribe": return subscribe(p, me);
            case "comment": return comment(p, me);
            case "editusertext": return edit(p, me);
            case "compose": return compose(p, me);
            case "submit": return submit(p, me);
            case "read_message": case "unread_message":
                for (String m : (p.containsKey("id") ? p.get("id") : "").split(",")) {
                    Message x = m.startsWith("t4_") ? store.messages.get(m.substring(3)) : null;
                    if (x != null && x.dest.equalsIgnoreCase(me.name)) x.unread = a.equals("unread_message");
                }
                return empty();
            case "block":
                Message m = p.containsKey("id") && p.get("id").startsWith("t4_") ? store.messages.get(p.get("id").substring(3)) : null;
                if (m == null || !m.dest.equalsIgnoreCase(me.name)) break;
                me.blocked.add(m.author);
                return empty();
            case "v1": return gold(s, p, me);
            case "live": return liveUpdate(s, p, me);
            default: return notFound();
        }
        return errors(400, "NO_THING_ID", "that thing doesn't exist", "id");
    }

    Reply login(Map<String, String> p) {
        User u = store.users.get(p.containsKey("user") ? p.get("user") : "");
        if (u == null || u.password == null || !u.password.equals(p.get("passwd"))) return errors(200, "WRONG_PASSWORD", "wrong password", "passwd");
        String cookie = token(), modhash = token();
        sessions.put(cookie, new String[]{u.name, modhash});
        ObjectNode d = FACTORY.objectNode();
        d.put("modhash", modhash);
        d.put("cookie", cookie);
        d.put("need_https", false);
        ObjectNode o = json(null, null);
        ((ObjectNode) o.get("json")).set("data", d);
        return ok(o);
    }

    String newCaptcha() {
        String iden = token();
        StringBuilder answer = new StringBuilder();
        // The answer is six decimal digits. image() draws it as solid 8x8 blocks on a plain white
        // background, without the distortion of the real site's captcha images.
        for (int i = 0; i < 6; i++) answer.append(random.nextInt(10));
        captchas.put(iden, answer.toString());
        return iden;
    }

    /** null when the user needs no captcha or solved the one sent, else the BAD_CAPTCHA reply with a new one. */
    Reply badCaptcha(User me, Map<String, String> p) {
        if (!store.needsCaptcha(me)) return null;
        String answer = captchas.remove(p.containsKey("iden") ? p.get("iden") : "");
        if (answer != null && answer.equals(p.containsKey("captcha") ? p.get("captcha").trim() : "")) return null;
        Reply r = errors(200, "BAD_CAPTCHA", "care to try these again?", "captcha");
        ((ObjectNode) r.body.get("json")).put("captcha", newCaptcha());
        return r;
    }

    Reply image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        BufferedImage img;
        if (path.startsWith("/captcha/")) {
            String answer = captchas.get(name);
            if (answer == null) return notFound();
            img = new BufferedImage(32 * answer.length() + 16, 56, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xFFFFFF);
            for (int i = 0; i < answer.length(); i++) {
                String glyph = DIGITS[answer.charAt(i) - '0'];
                for (int b = 0; b < 15; b++) if (glyph.charAt(b) == '1')
                    for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) img.setRGB(16 + 32 * i + 8 * (b % 3) + x, 8 + 8 * (b / 3) + y, 0x333333);
            }
        } else if (path.startsWith("/static/")) {
            int size = name.endsWith("_40") ? 40 : 70;
            img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            double r = size / 2.0;
            for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) if (Math.hypot(x + 0.5 - r, y + 0.5 - r) <= r) img.setRGB(x, y, 0xFFE0A030);
        } else {
            return notFound();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        Reply reply = new Reply(200, null);
        reply.png = out.toByteArray();
        return reply;
    }

    Reply subscribe(Map<String, String> p, User me) {
        List<Sub> targets = new ArrayList<>();
        for (String n : (p.containsKey("sr") ? p.get("sr") : "").split(","))
            for (Sub x : store.subs.values()) if (x.full().equals(n)) targets.add(x);
        for (String n : (p.containsKey("sr_name") ? p.get("sr_name") : "").split(","))
            if (store.subs.containsKey(n)) targets.add(store.subs.get(n));
        if (targets.isEmpty()) return errors(400, "SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "sr");
        boolean sub = "sub".equals(p.get("action"));
        if (!sub && !"unsub".equals(p.get("action"))) return errors(400, "INVALID_OPTION", "that option is not valid", "action");
        for (Sub x : targets) {
            if (sub && me.subs.add(x.name)) x.subscribers++;
            if (!sub && me.subs.remove(x.name)) x.subscribers--;
        }
        return empty();
    }

    Reply comment(Map<String, String> p, User me) {
        String parent = p.containsKey("thing_id") ? p.get("thing_id") : "";
        String text = p.containsKey("text") ? p.get("text") : "";
        if (text.trim().isEmpty()) return errors(200, "NO_TEXT", "we need something here", "text");
        if (parent.startsWith("t4_")) {
            Message first = store.messages.get(parent.substring(3));
            if (first == null || !me.name.equalsIgnoreCase(first.author) && !me.name.equalsIgnoreCase(first.dest)) return errors(200, "NO_THING_ID", "that thing doesn't exist", "thing_id");
            Message m = new Message();
            m.id = store.newId();
            m.author = me.name;
            m.dest = me.name.equalsIgnoreCase(first.author) ? first.dest : first.author;
            m.subject = first.subject.startsWith("re: ") ? first.subject : "re: " + first.subject;
            m.body = text;
            m.sr = first.sr;
            m.parent = first.full();
            m.first = first.first == null ? first.id : first.first;
            m.created = Store.now();
            store.messages.put(m.id, m);
            return ok(json("things", FACTORY.arrayNode().add(store.message(m, me))));
        }
        Thing t = store.thing(parent);
        if (t == null || t.deleted || t.removed) return errors(200, "DELETED_COMMENT", "that comment has been deleted", "parent");
        Comment c = new Comment();
        c.id = store.newId();
        c.post = t instanceof Post ? t.id : ((Comment) t).post;
        c.sr = t.sr;
        c.parent = t.full();
        c.body = text;
        born(c, me);
        store.comments.put(c.id, c);
        return ok(json("things", FACTORY.arrayNode().add(store.comment(c, me, null))));
    }

    void born(Thing t, User me) {
        t.author = me.name;
        t.created = Store.now();
        t.ups = 1;
        me.votes.put(t.full(), 1);
    }

    Reply edit(Map<String, String> p, User me) {
        Thing t = store.thing(p.get("thing_id"));
        String text = p.containsKey("text") ? p.get("text") : "";
        if (t == null || t.deleted) return errors(200, "NO_THING_ID", "that thing doesn't exist", "thing_id");
        if (!t.author.equalsIgnoreCase(me.name) || t instanceof Post && ((Post) t).url != null) return errors(200, "NOT_AUTHOR", "you can't do that", "thing_id");
        if (t instanceof Post) ((Post) t).selftext = text;
        else ((Comment) t).body = text;
        t.edited = Store.now();
        return ok(json("things", FACTORY.arrayNode().add(t instanceof Post ? store.post((Post) t, me) : store.comment((Comment) t, me, null))));
    }

    Reply compose(Map<String, String> p, User me) {
        Reply bad = badCaptcha(me, p);
        if (bad != null) return bad;
        String to = p.containsKey("to") ? p.get("to").trim() : "", subject = p.get("subject"), text = p.get("text");
        String fromSr = p.containsKey("from_sr") ? p.get("from_sr").replaceAll("^/?r/|/$", "") : "";
        List<String> dests = new ArrayList<>();
        String sr = null;
        if (to.matches("^/?r/.*")) {
            Sub x = store.subs.get(to.replaceAll("^/?r/|/$", ""));
            if (x == null) return errors(200, "SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "to");
            dests.addAll(x.mods);
            sr = x.name;
        } else {
            User u = store.users.get(to);
            if (u == null) return errors(200, "USER_DOESNT_EXIST", "that user doesn't exist", "to");
            dests.add(u.name);
        }
        if (subject == null || subject.trim().isEmpty()) return errors(200, "NO_SUBJECT", "please enter a subject", "subject");
        if (text == null || text.trim().isEmpty()) return errors(200, "NO_TEXT", "we need something here", "text");
        if (!fromSr.isEmpty()) {
            if (!store.isMod(me, fromSr)) return errors(200, "NOT_MODERATOR", "you aren't a moderator of that subreddit", "from_sr");
            sr = store.subs.get(fromSr).name;
        }
        for (String dest : dests) {
            Message m = new Message();
            m.id = store.newId();
            m.author = me.name;
            m.dest = dest;
            m.subject = subject;
            m.body = text;
            m.sr = sr;
            m.created = Store.now();
            store.messages.put(m.id, m);
        }
        return ok(json(null, null));
    }

    Reply submit(Map<String, String> p, User me) {
        Reply bad = badCaptcha(me, p);
        if (bad != null) return bad;
        Sub x = store.subs.get(p.containsKey("sr") ? p.get("sr").replaceAll("^/?r/|/$", "") : "");
        if (x == null) return errors(200, "SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "sr");
        if (p.get("title") == null || p.get("title").trim().isEmpty()) return errors(200, "NO_TEXT", "we need something here", "title");
        boolean link = "link".equals(p.get("kind"));
        if (link && (p.get("url") == null || p.get("url").trim().isEmpty())) return errors(200, "NO_URL", "a url is required", "url");
        Post post = new Post();
        post.id = store.newId();
        post.sr = x.name;
        post.title = p.get("title").trim();
        if (link) post.url = p.get("url").trim();
        else post.selftext = p.containsKey("text") ? p.get("text") : "";
        born(post, me);
        store.posts.put(post.id, post);
        ObjectNode d = FACTORY.objectNode();
        d.put("url", store.base + store.permalink(post).substring(1));
        d.put("id", post.id);
        d.put("name", post.full());
        ObjectNode o = json(null, null);
        ((ObjectNode) o.get("json")).set("data", d);
        return ok(o);
    }

    Reply gold(String[] s, Map<String, String> p, User me) {
        if (!"gold".equals(at(s, 2)) || s.length < 5) return notFound();
        if (s[3].equals("gild")) {
            Thing t = store.thing(s[4]);
            if (t == null || !store.visible(t, me)) return notFound();
            if (t.author.equalsIgnoreCase(me.name)) return errors(400, "SELF_GILDING_NOT_ALLOWED", "can't gild yourself", "fullname");
            if (me.creddits < 1) return errors(400, "INSUFFICIENT_CREDDITS", "insufficient creddits", "fullname");
            me.creddits--;
            t.gilded++;
            me.gave.add(t.full());
            return empty();
        }
        if (s[3].equals("give")) {
            User u = store.users.get(s[4]);
            int months = num(p.get("months"), 1);
            if (u == null) return errors(400, "USER_DOESNT_EXIST", "that user doesn't exist", "username");
            if (months < 1 || months > 36) return errors(400, "INVALID_OPTION", "that option is not valid", "months");
            if (me.creddits < months) return errors(400, "INSUFFICIENT_CREDDITS", "insufficient creddits", "months");
            me.creddits -= months;
            u.goldMonths += months;
            return empty();
        }
        return notFound();
    }

    Reply liveUpdate(String[] s, Map<String, String> p, User me) {
        Live l = store.lives.get(at(s, 2));
        if (l == null || s.length < 4) return notFound();
        if (!l.contributors.contains(me.name)) return fail(403, "Forbidden");
        if (s[3].equals("update")) {
            if (p.get("body") == null || p.get("body").trim().isEmpty()) return errors(200, "NO_TEXT", "we need something here", "body");
            Update u = new Update();
            u.id = java.util.UUID.randomUUID().toString();
            u.author = me.name;
            u.body = p.get("body");
            u.created = Store.now();
            l.updates.add(0, u);
            socket.push(l.id, "update", Store.update(u));
            return ok(json(null, null));
        }
        for (Update u : l.updates) {
            if (!u.full().equals(p.get("id"))) continue;
            ObjectNode name = FACTORY.objectNode().put("name", u.full());
            if (s[3].equals("strike_update")) {
                u.stricken = true;
                socket.push(l.id, "stricken", name);
            } else if (s[3].equals("delete_update")) {
                l.updates.remove(u);
                socket.push(l.id, "delete", name);
            } else {
                return notFound();
            }
            return ok(json(null, null));
        }
        return errors(200, "NO_THING_ID", "that thing doesn't exist", "id");
    }

    Reply multi(String method, String[] s, Map<String, String> p, User me) throws IOException {
        String w = at(s, 2);
        if ("mine".equals(w)) {
            if (me == null) return fail(403, "Forbidden");
            ArrayNode all = FACTORY.arrayNode();
            for (Multi m : store.multis.values()) if (m.owner.equalsIgnoreCase(me.name)) all.add(store.multi(m, me));
            return ok(all);
        }
        if ("copy".equals(w) || "rename".equals(w)) {
            if (me == null) return errors(403, "USER_REQUIRED", "Please log in to do that.", null);
            Multi from = store.multis.get("/" + (p.containsKey("from") ? p.get("from") : "").replaceAll("^/+|/+$", ""));
            String[] to = (p.containsKey("to") ? p.get("to") : "").replaceAll("^/+|/+$", "").split("/");
            if (from == null || !canSee(from, me)) return errors(400, "MULTI_NOT_FOUND", "that multireddit doesn't exist", "from");
            if (to.length != 4 || !to[0].equals("user") || !to[2].equals("m") || !to[3].matches("\\w{2,50}")) return errors(400, "BAD_MULTI_PATH", "invalid multi path", "to");
            if (!to[1].equalsIgnoreCase(me.name) || w.equals("rename") && !from.owner.equalsIgnoreCase(me.name)) return fail(403, "Forbidden");
            Multi m = new Multi();
            m.owner = me.name;
            m.name = to[3];
            if (store.multis.containsKey(m.path())) return errors(409, "MULTI_EXISTS", "that multireddit already exists", "to");
            m.display = p.containsKey("display_name") ? p.get("display_name") : m.name;
            m.description = from.description;
            m.visibility = from.visibility;
            m.subs.addAll(from.subs);
            m.created = w.equals("rename") ? from.created : Store.now();
            m.copiedFrom = w.equals("copy") ? from.path() : from.copiedFrom;
            if (w.equals("rename")) store.multis.remove(from.path());
            store.multis.put(m.path(), m);
            return new Reply(w.equals("copy") ? 201 : 200, store.multi(m, me));
        }
        if (!"user".equals(w) || s.length < 6 || !"m".equals(s[4])) return notFound();
        String path = "/user/" + s[3] + "/m/" + s[5], rest = at(s, 6);
        Multi m = store.multis.get(path);
        JsonNode model = Store.MAPPER.readTree(p.containsKey("model") ? p.get("model") : "{}");
        if (method.equals("GET")) {
            if (m == null || !canSee(m, me)) return notFound();
            if (rest == null) return ok(store.multi(m, me));
            if (rest.equals("description")) return ok(description(m));
            if (rest.equals("r") && s.length > 7 && m.subs.contains(s[s.length - 1])) return ok(FACTORY.objectNode().put("name", s[s.length - 1]));
            return notFound();
        }
        if (me == null) return errors(403, "USER_REQUIRED", "Please log in to do that.", null);
        if (!s[3].equalsIgnoreCase(me.name)) return fail(403, "Forbidden");
        if (rest == null) {
            if (method.equals("DELETE")) {
                if (m == null) return notFound();
                store.multis.remove(path);
                return empty();
            }
            if (m != null && method.equals("POST")) return errors(409, "MULTI_EXISTS", "that multireddit already exists", "multipath");
            boolean created = m == null;
            if (created) {
                if (!s[5].matches("\\w{2,50}")) return errors(400, "BAD_MULTI_NAME", "invalid multi name", "multipath");
                m = new Multi();
                m.owner = me.name;
                m.name = m.display = s[5];
                m.created = Store.now();
            }
            String visibility = Store.text(model, "visibility");
            if (visibility != null && !visibility.matches("private|public|hidden")) return errors(400, "INVALID_OPTION", "that option is not valid", "visibility");
            List<String> subs = new ArrayList<>();
            for (JsonNode x : model.path("subreddits")) {
                Sub sub = store.subs.get(x.path("name").asText().replaceAll("^/?r/|/$", ""));
                if (sub == null) return errors(400, "SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "subreddits");
                subs.add(sub.name);
            }
            if (model.has("subreddits")) {
                m.subs.clear();
                m.subs.addAll(subs);
            }
            if (model.hasNonNull("display_name")) m.display = model.get("display_name").asText();
            if (model.hasNonNull("description_md")) m.description = model.get("description_md").asText();
            if (visibility != null) m.visibility = visibility;
            store.multis.put(m.path(), m);
            return new Reply(created ? 201 : 200, store.multi(m, me));
        }
        if (m == null) return notFound();
        if (rest.equals("description")) {
            if (model.hasNonNull("body_md")) m.description = model.get("body_md").asText();
            return ok(description(m));
        }
        if (rest.equals("r") && s.length > 7) {
            String name = s[s.length - 1];
            if (method.equals("DELETE")) {
                m.subs.removeIf(x -> x.equalsIgnoreCase(name));
                return empty();
            }
            Sub sub = store.subs.get(name);
            if (sub == null) return errors(400, "SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "srname");
            if (!m.subs.contains(sub.name)) m.subs.add(sub.name);
            return ok(FACTORY.objectNode().put("name", sub.name));
        }
        return notFound();
    }

    static ObjectNode description(Multi m) {
        ObjectNode d = FACTORY.objectNode();
        d.put("body_md", m.description);
        d.put("body_html", Store.html(m.description));
        return Store.kind("LabeledMultiDescription", d);
    }
}
