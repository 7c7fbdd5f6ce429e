/*
 * Stand-in for the app's own game server (that server is not rebuilt): a plain JSON-over-GET server on
 * 127.0.0.1:18081 and :18082, the two bases R.string.dixeIOfree and dixeIOnumericable name. It answers the
 * endpoints of shared/ref/ENDPOINTS.md from a small world read from stubs/server/data/*.json (or the folder
 * in -Dgameserver.data) and from the request; writes change that world until reset(). The player is the
 * jwt-token header (the sign-in stand-in's id token is the player's e-mail). Errors are HTTP 200 with
 * {"result":"ko"}; /dixes-media/<name> answers a placeholder PNG (a PDF for <name>.pdf). It starts and stops
 * PdfCatalogue, the outside rules-PDF catalogue, and GoogleUsers, the Google user entries, with it.
 * Run: java -cp target/test-classes gameserver.GameServer
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class GameServer {

    public static final int[] PORTS = {18081, 18082};
    static GameServer running;

    final Map<String, Handler> endpoints = new LinkedHashMap<>();
    final List<HttpServer> servers = new ArrayList<>();
    final Set<Integer> down = ConcurrentHashMap.newKeySet();
    final Set<String> failing = ConcurrentHashMap.newKeySet();
    final List<String[]> received = Collections.synchronizedList(new ArrayList<>());
    final Map<String, byte[]> media = new ConcurrentHashMap<>();
    final Map<String, Json> games = new LinkedHashMap<>();
    Json world;
    int next;

    interface Handler { Object on(Req r) throws Exception; }

    static class Req {
        Map<String, List<String>> q = new HashMap<>();
        String player;
        Json me;
        String p(String k) { List<String> v = q.get(k); return v == null ? "" : v.get(0); }
    }

    GameServer() {
        // The one place where an endpoint is added: path -> handler.
        // 1. shared look-ups
        on("/dixes-id", this::dixesId);
        on("/dixe", this::dixe);
        on("/account-id", this::accountId);
        on("/figure-id", r -> figureCard(figure(r.p("id"))));
        on("/game-figure", this::gameFigure);
        on("/get-avatar", r -> o("avatar", photo(r.p("account"))));
        on("/game-id", this::gameId);
        on("/get-background", r -> ok("Image", "page" + r.p("page") + ".png"));
        on("/get-page", r -> { Json p = find("pages", "id", r.p("page")); return p == null ? ko(1) : ok("title", p.s("title"), "description", p.s("description")); });
        on("/get-options", r -> { if (r.me == null) return ko(1); Json o = ok(); o.putAll(opts(r.me)); return o; });
        // 2. login & start
        on("/get-user", this::getUser);
        on("/list-avatars", this::listAvatars);
        on("/create-user", this::createUser);
        on("/get-infos", r -> ok("infos", map(list("infos"), i -> o("infoId", i.get("id"), "image", "info" + i.s("id") + ".png", "title", i.s("title"), "description", i.s("description")))));
        on("/get-news", r -> ok("news", map(list("news"), n -> o("newsId", n.get("id"), "date", n.s("date"), "news", n.s("news")))));
        // 3. profile, options, security, features
        on("/set-avatar", this::setAvatar);
        on("/set-options", this::setOptions);
        on("/set-option", r -> { if (r.me != null) r.me.o("options").put(r.p("option"), num(r.p("value"))); return ok(); });
        on("/update-secret-asked", r -> ownDixe(r) == null ? ko(4) : ok("newSecret", Long.toHexString(new Random().nextLong()).toUpperCase()));
        on("/update-secret", r -> { Json d = ownDixe(r); if (d == null) return ko(1); d.put("sync", true); return ok(); });
        on("/get-feature", r -> r.me == null ? ko(1) : ok("features", list("features"), "feature", r.me.i("feature")));
        on("/set-feature", r -> { if (r.me != null) r.me.put("feature", num(r.p("feature"))); return ok(); });
        // 4. social
        on("/follow-id", this::follows);
        on("/follow-id/isFollowed", r -> o("followed", "" + (r.me != null && r.me.l("follows").contains(r.p("followed")))));
        on("/follow-id/add", r -> { if (r.me != null && player(r.p("followed")) != null && !r.me.l("follows").contains(r.p("followed"))) r.me.l("follows").add(r.p("followed")); return ok(); });
        on("/follow-id/delete", r -> { if (r.me != null) r.me.l("follows").remove(r.p("followed")); return ok(); });
        on("/search", this::search);
        on("/get-rank", r -> ok("accounts", map(list("players"), p -> account(p.s("email")).with("rank", rank(p)))));
        on("/give", this::give);
        on("/list-exchanged", this::listExchanged);
        // 5. collection, catalogue, missions
        on("/list-collections", r -> ok("collections", map(list("collections"), c -> o("collectionId", c.get("id"), "label", c.s("label"), "image", "col" + c.s("id") + ".png", "numberOwned", owned(r.player, "collection", c.i("id")), "number", count("collection", c.i("id"))))));
        on("/collection-id", r -> { Json c = find("collections", "id", r.p("id")); return c == null ? ko(1) : ok("collectionId", c.get("id"), "label", c.s("label"), "description", c.s("description"), "image", "col" + c.s("id") + ".png"); });
        on("/list-families", r -> ok("families", map(list("families"), f -> o("familyId", f.get("id"), "figureId", f.get("figure"), "figureImage", "fig" + f.s("figure") + ".png", "banner", "banner" + f.s("id") + ".png", "numberOwned", owned(r.player, "family", f.i("id")), "number", count("family", f.i("id"))))));
        on("/family-id", this::familyId);
        on("/list-archived", r -> ok("dixes", map(filter(list("dixes"), d -> d.s("owner").equals(r.player) && d.b("archived")), d -> o("id", d.s("id"), "figureId", d.get("figure"), "date", d.s("date"), "unarchivable", "" + !d.b("contest")))));
        on("/archive-dixe", r -> archive(r, true));
        on("/unarchive-dixe", r -> archive(r, false));
        on("/contest-dixe", this::contest);
        on("/list-contests", r -> ok("contests", map(filter(list("dixes"), d -> d.b("contest")), d -> o("id", d.s("id"), "date", d.s("date"), "account", d.s("owner"), "name", name(d.s("owner")), "votes", d.i("votes")))));
        on("/list-skills", this::listSkills);
        on("/get-puzzle-effects", r -> ok("label", "Puzzle", "skills", effects()));
        on("/rule-id", this::ruleId);
        on("/list-missions", r -> ok("missions", map(filter(list("missions"), m -> !m.l("deleted").contains(r.player)), m -> o("id", m.get("id"), "title", m.s("title"), "status", m.l("done").contains(r.player) ? "done" : "todo"))));
        on("/list-dailies", r -> ok("dailies", map(list("dailies"), d -> o("id", d.get("id"), "title", d.s("title"), "state", "{\"state\":\"" + (d.l("done").contains(r.player) ? "7" : d.s("state")) + "\"}"))));
        on("/delete-mission", r -> { Json m = find("missions", "id", r.p("id")); if (m == null || r.me == null) return ko(1); m.l("deleted").add(r.player); return ok(); });
        on("/get-mission", r -> { Json m = find("missions", "id", r.p("id")); if (m == null) m = find("dailies", "id", r.p("id")); return m == null ? ko(1) : ok("title", m.s("title"), "description", m.s("description"), "image", "mission" + m.s("id") + ".png"); });
        // 6. decks
        on("/get-decks", this::getDecks);
        on("/get-sized-decks", this::getDecks);
        on("/get-deck", this::getDeck);
        on("/create-deck", r -> saveDeck(r, true));
        on("/update-deck", r -> saveDeck(r, false));
        on("/delete-deck", r -> { Json d = deck(r.player, r.p("game"), r.p("name")); if (d == null || d.s("owner").isEmpty()) return ko(1); list("decks").remove(d); return ok(); });
        on("/get-card-slice", r -> r.me == null ? ko(1) : ok("found", "" + r.me.containsKey("sliceX"), "sliceX", r.me.s("sliceX"), "sliceY", r.me.s("sliceY")));
        on("/set-card-slice", r -> { if (r.me != null) r.me.with("sliceX", r.p("sliceX"), "sliceY", r.p("sliceY")); return ok(); });
        on("/roll-download", r -> r.me == null ? ko(1) : ok());
        // 7. games list & lobby
        on("/list-games", r -> ok("games", map(list("games"), g -> o("gameId", g.get("id"), "label", g.s("label"), "minAge", g.get("minAge"), "numberOfDiXes", g.get("dice"), "numberOfPlayers", g.get("players"), "gameImage", "game" + g.s("id") + ".png"))));
        on("/game-check", this::gameCheck);
        on("/game-can-play", r -> o("can-play", active(r.player).size() >= Integer.parseInt(r.p("nbDixes")) ? "yes" : "no"));
        on("/create-game", this::createGame);
        on("/get-game-type", r -> { Json g = games.get(r.p("key")); return g == null ? ko("1") : ok("type", g.s("type")); });
        on("/join-game", this::joinGame);
        on("/leave-game", r -> { Json g = games.get(r.p("key")); if (g != null) g.l("players").remove(r.player); return ok(); });
        on("/delete-game", r -> { Json g = games.get(r.p("key")); if (g != null) g.put("status", "deleted"); return ok(); });
        on("/set-status-game", this::setStatusGame);
        on("/set-order-game", r -> { Json g = games.get(r.p("gameKey")); if (g != null) g.put("order", new ArrayList<>(g.l("players"))); return ok(); });
        on("/game-status", r -> { Json g = games.get(r.p("gameKey")); return g == null ? o("status", "deleted") : o("status", g.s("status"), "nbDixes", g.get("nbDixes")); });
        on("/list-players-game", r -> { Json g = games.get(r.p("key")); return g == null || g.s("status").equals("deleted") ? ko("1") : ok("players", map(g.l("players"), this::account)); });
        on("/players-deck-status", r -> { Json g = games.get(r.p("gameKey")); return o("closed", "" + (g == null || g.s("status").equals("deleted")), "locks", "" + (g != null && g.l("lock").containsAll(g.l("players")))); });
        on("/player-lock-deck", this::lock);
        on("/player-game-dixe-prepare", r -> prepare(r));
        on("/player-game-puxe-prepare", r -> prepare(r));
        // 8. dixe battle
        on("/game-dixe-get-dixes", this::battleDixes);
        on("/players-order", r -> { Json g = game(r); return o("order", o("order", g == null ? new ArrayList<>() : map(order(g), p -> o("account", p, "name", name((String) p))))); });
        on("/players-check-status", r -> { Json g = game(r); return o("locks", "" + (g != null && g.l("isTowered").containsAll(g.l("players")))); });
        on("/game-dixe-set-towers", r -> { Json g = game(r); if (g == null) return ko(1); g.o("towers").put(r.player, Arrays.asList(r.p("tower1"), r.p("tower2"))); return ok(); });
        on("/set-symbol-game", r -> { Json g = game(r); if (g != null) g.o("symbol").put(r.player, num(r.p("symbol"))); return ok(); });
        // A player shows his symbol to another: each sees the symbols of those who shared with him.
        on("/clash-share-player", r -> { Json g = game(r); Json s = o("from", r.player, "to", r.p("player")); if (g != null && !g.l("shared").contains(s)) g.l("shared").add(s); return ok(); });
        on("/clash-get-shared", r -> { Json g = game(r); return g == null ? ko(1) : ok("shared", map(filter(g.l("shared"), s -> s.s("to").equals(r.player)), s -> o("player", s.s("from")).with(g.o("symbol").containsKey(s.s("from")) ? new Object[]{"symbol", g.o("symbol").get(s.s("from"))} : new Object[0]))); });
        // 9. puxe
        on("/is-my-turn", this::isMyTurn);
        on("/game-puxe-roll", this::puxeRoll);
        on("/game-puxe-roll-show", r -> { Json g = game(r); if (g != null) g.l("show").add(r.player); return ok(); });
        on("/game-next-player", r -> { Json g = game(r); if (g == null) return ko(1); g.put("turn", g.i("turn") + 1); return ok(); });
        on("/game-end", r -> { Json g = game(r); if (g == null) return ko(1); List<Object> left = order(g);
            // Puxe: who ends is out ("I lost"); the last one left wins.
            if (g.s("game").equals("4000003") && left.remove(r.player) && left.size() > 1) return ok();
            g.put("status", "ended"); if (!g.containsKey("winner")) g.put("winner", g.s("game").equals("4000003") && left.size() == 1 ? left.get(0) : r.player); return ok(); });
        // 10. puzzle lobby
        on("/game-puzzle-discover-infos", this::puzzleInfos);
        on("/list-puzzle-players", r -> ok("players", map(filter(list("players"), p -> !p.s("email").equals(r.p("account"))), p -> o("account", p.s("email"), "name", p.s("name"),
                "nb_dixes", active(p.s("email")).size(), "wins", p.o("puzzle").i("wins"), "loose", p.o("puzzle").i("loose"), "rank", "" + rank(p)))));
        on("/player-status", this::playerStatus);
        on("/puzzle-challenge", r -> { Json g = game(r); if (g == null || g.s("status").equals("deleted") || player(r.p("player")) == null) return o("code", 1); g.put("challenged", r.p("player")); return o("code", 0); });
        on("/puzzle-set-visible", r -> { if (r.me != null) r.me.put("visible", r.p("visible").equals("true") ? "1" : "0"); return ok(); });
        on("/puzzle-visible-dismiss", r -> { Json g = games.get(r.p("key")); if (g != null) g.l("dismissed").add(r.player); return ok(); });
        // 11. puzzle play
        on("/get-puzzle", this::getPuzzle);
        on("/game-puzzle-status", this::puzzleStatus);
        on("/puzzle-response", this::puzzleResponse);
        on("/puzzle-bonus", this::puzzleBonus);
        // 12. puzzle ranks
        on("/get-puzzle-versus-games", r -> r.me == null ? ko(1) : ok("games", map(r.me.l("versus"), v -> o("date", ((Json) v).s("date"), "account", ((Json) v).s("account"), "name", name(((Json) v).s("account")), "result", ((Json) v).s("result")))));
        on("/get-puzzle-game-last-rank", r -> ranks(r, "time"));
        on("/get-puzzle-game-rank", r -> ranks(r, "time"));
        on("/get-puzzle-versus-game-last-rank", r -> ranks(r, "points"));
        on("/get-puzzle-versus-game-rank", r -> ranks(r, "points"));
        on("/get-puzzle-rank", r -> ranks(r, "level"));
        // 13. memo
        on("/get-memodixe-malus", r -> ok("malus", map(list("malus"), m -> { Json o = new Json(); o.putAll(m); return o.with("image", "malus" + m.s("id") + ".png"); })));
        on("/memodixe-end", r -> ok());
        // 14. on'card
        on("/get-help", r -> r.me == null ? ko(1) : ok("help", r.me.containsKey("help") ? r.me.i("help") : 1));
        on("/set-help", r -> { if (r.me != null) r.me.put("help", num(r.p("help"))); return ok(); });
        on("/starter-dixe", r -> { Json f = starter(r.p("family"), Integer.parseInt(r.p("id"))); return symbs(ok("identifiant", f.get("id"), "FamilyId", f.get("family")), dixeOf(f)); });
        on("/starter-rolldixe-id", r -> rollDixe(dixeOf(figure(r.p("id")))));
        on("/rolldixe-id", r -> dixe(r.p("id")) == null ? rollDixe(dixeOf(figure(r.p("id")))) : rollDixe(dixe(r.p("id"))));
        on("/roll-player", r -> r.me == null ? ko(1) : ok("last_upgrade", r.me.s("last_upgrade").isEmpty() ? "2024-01-01" : r.me.s("last_upgrade"), "last_app_upgrade", r.me.s("last_app_upgrade").isEmpty() ? "2024-01-01" : r.me.s("last_app_upgrade")));
        on("/oncard-end", r -> { if (r.me != null) r.me.l("oncard").add(o("random", r.p("random"), "difficulty", r.p("difficulty"), "deckname", r.p("deckname"), "date", today())); return ok(); });
        // 15. roll upgrade
        on("/game-dixeoncard-events", r -> o("events", list("events")));
        on("/game-dixeoncard-update-event", r -> { Json d = dixe(r.p("dixeId")); if (d == null || find("events", "eventId", r.p("eventId")) == null) return ko(1); d.put("event", num(r.p("eventId"))); return ok(); });
        on("/roll-dixe-upgrade", this::rollUpgrade);
        on("/roll-do-dixe-upgrade", this::rollDoUpgrade);
        // 16. daily
        on("/get-daily", this::getDaily);
        on("/minigame-build-end", this::buildEnd);
        // The outside rules-PDF catalogue (PdfCatalogue serves it over HTTPS).
        on("/api/gamePdf", r -> PdfCatalogue.answer(this, r));
        // Google user entries (GoogleUsers serves them): /data/entry/api/user/<account>, the account in "*".
        on("/data/entry/api/user/*", r -> GoogleUsers.answer(this, r));
    }

    void on(String path, Handler h) { endpoints.put(path, h); }

    // API for the start and the tests

    public static void main(String[] args) {
        start();
        System.out.println("GameServer: serving on 127.0.0.1:" + PORTS[0] + " and :" + PORTS[1]);
    }

    /* Starts both ports once and loads the world fresh. */
    public static synchronized GameServer start() {
        if (running == null) {
            running = new GameServer();
            for (int port : PORTS) running.listen(bind(port), "/", port);
            PdfCatalogue.start(running);
            GoogleUsers.start(running);
        }
        running.reset();
        return running;
    }

    /* Another run on this machine may hold the port: wait for it (up to 5 minutes). */
    static HttpServer bind(int port) {
        for (int i = 0; ; i++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                if (i == 600) throw new UncheckedIOException(e);
                if (i == 0) System.err.println("GameServer: port " + port + " busy, waiting");
                try { Thread.sleep(500); } catch (InterruptedException x) { throw new IllegalStateException(x); }
            }
        }
    }

    /* Answers the requests under path that reach the server on port (the game server's or an outside service's
       address on this machine) as its own; stop() ends it. */
    void listen(HttpServer s, String path, int port) {
        s.createContext(path, ex -> serve(ex, port));
        s.start();
        servers.add(s);
    }

    public synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        running = null;
    }

    /* Reloads the world from the data files and forgets games, requests, failures. */
    public synchronized void reset() {
        File dir = new File(System.getProperty("gameserver.data", "stubs/server/data"));
        world = new Json();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) throw new IllegalStateException("GameServer: no data in " + dir.getAbsolutePath());
        Arrays.sort(files);
        for (File f : files)
            try { world.putAll((Json) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))); } catch (IOException e) { throw new UncheckedIOException(e); }
        games.clear();
        down.clear();
        failing.clear();
        received.clear();
        next = 0;
    }

    /* A port that is down answers HTTP 500 to everything (the app then fails over to the other one). */
    public void setDown(int port, boolean isDown) { if (isDown) down.add(port); else down.remove(port); }

    /* The endpoint answers {"result":"ko"} until reset() or failEndpoint(path, false). */
    public void failEndpoint(String path) { failEndpoint(path, true); }

    public void failEndpoint(String path, boolean fail) { if (fail) failing.add(path); else failing.remove(path); }

    /* Requests received on both ports, each "path?query player": the query URL-decoded, the player "-"
       without a jwt-token. */
    public List<String> requests() { return requests(0); }

    /* Requests received on one port (0 = both). */
    public List<String> requests(int port) {
        List<String> l = new ArrayList<>();
        synchronized (received) { for (String[] e : received) if (port == 0 || e[0].equals("" + port)) l.add(e[1]); }
        return l;
    }

    // protocol

    void serve(HttpExchange ex, int port) throws IOException {
        String path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
        Req r = new Req();
        r.player = ex.getRequestHeaders().getFirst("jwt-token");
        if (r.player != null && r.player.trim().isEmpty()) r.player = null;
        received.add(new String[]{"" + port, path + (raw == null ? "" : "?" + dec(raw)) + " " + (r.player == null ? "-" : r.player)});
        int code = 200;
        String type = "application/json";
        byte[] body;
        try {
            if (down.contains(port)) {
                code = 500;
                body = new byte[0];
            } else if (path.startsWith("/dixes-media/")) {
                // Not image/png: the app reads media with URL.getContent() cast to InputStream, and a JVM
                // (the host) answers an image type with an image producer instead of a stream.
                type = path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
                body = path.endsWith(".pdf") ? PdfCatalogue.pdf(path.substring(13)) : png(path.substring(13));
            } else {
                if (raw != null)
                    for (String kv : raw.split("&")) {
                        if (kv.isEmpty()) continue;
                        int e = kv.indexOf('=');
                        r.q.computeIfAbsent(dec(e < 0 ? kv : kv.substring(0, e)), k -> new ArrayList<>()).add(e < 0 ? "" : dec(kv.substring(e + 1)));
                    }
                Object answer;
                synchronized (this) {
                    r.me = player(r.player);
                    Handler h = endpoints.get(path);
                    // An endpoint named ".../*" takes the rest of the path as its parameter "*".
                    int slash = path.lastIndexOf('/');
                    if (h == null && endpoints.containsKey(path.substring(0, slash + 1) + "*")) {
                        h = endpoints.get(path = path.substring(0, slash + 1) + "*");
                        String decoded = ex.getRequestURI().getPath();
                        r.q.put("*", Collections.singletonList(decoded.substring(decoded.lastIndexOf('/') + 1)));
                    }
                    if (h == null) System.err.println("GameServer: no endpoint " + path);
                    answer = h == null || failing.contains(path) ? ko(0) : h.on(r);
                }
                // A null answer is "not found".
                if (answer == null) code = 404;
                body = answer == null ? new byte[0] : Json.write(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = Json.write(ko(0).with("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /* A small solid PNG whose colour comes from the name. */
    byte[] png(String name) throws IOException {
        byte[] b = media.get(name);
        if (b == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            media.put(name, b = out.toByteArray());
        }
        return b;
    }

    // world helpers

    static Json o(Object... kv) { return new Json().with(kv); }

    static Json ok(Object... kv) { return o("result", "ok").with(kv); }

    static Json ko(Object code) { return o("result", "ko", "code", code); }

    static Object num(String s) { try { return Integer.valueOf(s); } catch (Exception e) { return s; } }

    List<Json> list(String key) { return world.l(key); }

    Json find(String key, String field, Object value) {
        for (Json o : list(key)) if (o.s(field).equalsIgnoreCase(String.valueOf(value))) return o;
        return null;
    }

    static <T> List<Json> map(List<T> l, java.util.function.Function<T, Json> f) {
        List<Json> out = new ArrayList<>();
        for (T t : l) out.add(f.apply(t));
        return out;
    }

    static List<Json> filter(List<Json> l, java.util.function.Predicate<Json> f) {
        List<Json> out = new ArrayList<>();
        for (Json o : l) if (f.test(o)) out.add(o);
        return out;
    }

    static String today() { return LocalDate.now().toString(); }

    Json player(String email) { return email == null ? null : find("players", "email", email); }

    String name(String email) { Json p = player(email); return p == null ? "" : p.s("name"); }

    Json dixe(String id) { return find("dixes", "id", id); }

    Json figure(Object id) { Json f = find("figures", "id", id); return f == null ? list("figures").get(0) : f; }

    Json figure(Json dixe) { return figure(dixe.get("figure")); }

    Json game(Req r) { return games.get(r.p("gameKey")); }

    /* The player's unarchived DiXes. */
    List<Json> active(String email) { return filter(list("dixes"), d -> d.s("owner").equals(email) && !d.b("archived")); }

    Json ownDixe(Req r) { Json d = dixe(r.p("id")); return d != null && d.s("owner").equals(r.player) ? d : null; }

    int count(String field, int id) { return filter(list("figures"), f -> f.i(field) == id).size(); }

    int owned(String email, String field, int id) {
        Set<Object> figs = new HashSet<>();
        for (Json d : active(email)) if (figure(d).i(field) == id) figs.add(d.get("figure"));
        return figs.size();
    }

    /* Rank 1 is the highest level, then the most level points. */
    int rank(Json p) {
        List<Json> ps = new ArrayList<>(list("players"));
        ps.sort((a, b) -> a.i("level") != b.i("level") ? b.i("level") - a.i("level") : b.i("levelPoint") - a.i("levelPoint"));
        return ps.indexOf(p) + 1;
    }

    Json account(Object email) {
        Json p = player((String) email);
        return o("account", email, "name", p == null ? "" : p.s("name"), "level", p == null ? 1 : p.i("level"), "avatar", photo((String) email));
    }

    /* A player's avatar as others see it; a Google one with its picture: "google;<URL>". */
    String photo(String email) {
        Json p = player(email);
        return p != null && !p.s("avatar").equals("google") ? p.s("avatar") : "google;" + googlePicture(email);
    }

    /* A player's Google picture (a /dixes-media placeholder). */
    static String googlePicture(String email) { return "http://127.0.0.1:" + PORTS[0] + "/dixes-media/google_" + email; }

    Json opts(Json p) {
        Json o = new Json();
        o.putAll(world.o("options"));
        o.putAll(p.o("options"));
        return o;
    }

    /* symb1..symb5 of a DiXe (its own after an upgrade, else its figure's). */
    Json symbs(Json o, Json d) {
        List<Object> s = d.containsKey("symb") ? d.l("symb") : figure(d).l("symb");
        for (int i = 0; i < 5; i++) o.put("symb" + (i + 1), s.get(i));
        return o;
    }

    Json figureCard(Json f) {
        String id = f.s("id");
        Json fam = find("families", "id", f.get("family")), col = find("collections", "id", f.get("collection"));
        return ok("identifiant", f.get("id"), "Label", f.s("label"), "Image", "fig" + id + ".png", "perso_skills", "skill" + id + ".png",
                "Family", fam.s("label"), "FamilyId", fam.get("id"), "Collection", col.s("label"), "CollectionId", col.get("id"),
                "Drawer", fam.s("drawer"), "DrawerURL", fam.s("drawerUrl"), "Description", f.s("label") + " of the " + fam.s("label") + ". " + fam.s("description"),
                "background", "famback" + fam.s("id") + ".png", "Figure_Image_Application", "app" + id + ".png");
    }

    // 1. shared look-ups

    Object dixesId(Req r) {
        Json d = dixe(r.p("id"));
        if (d == null) return ko(1);
        // An unowned DiXe scanned with the secret its tag holds becomes the scanner's, still to be secured.
        if (d.s("owner").isEmpty() && r.me != null && !d.s("secret").isEmpty() && d.s("secret").equals(r.p("secret")))
            d.with("owner", r.player, "sync", false, "date", today());
        Json o = symbs(figureCard(figure(d)), d);
        String owner = d.s("owner");
        int n = active(owner).size(), contests = filter(list("dixes"), x -> x.b("contest") && x.s("owner").equals(r.player)).size();
        o.with("rare", d.b("rare"), "level", d.i("level"), "levelPoint", d.i("levelPoint"), "owned", "" + !owner.isEmpty(),
                "sync", "" + d.b("sync"), "archived", "" + d.b("archived"), "archivable", "" + !d.b("contest"),
                "is_dixe_contest", "" + d.b("contest"), "too_many_contests", "" + (contests >= 3),
                "exchangeable_for_owner_nb_dixes", "" + (n >= 2), "exchangeable_for_time", "" + !d.b("recent"),
                "time_donnable", "24", "more_dixes_needed", "" + Math.max(0, 2 - n), "contestable", "" + !d.b("contest"));
        if (!owner.isEmpty()) o.put("ownerId", owner);
        return o;
    }

    Object dixe(Req r) {
        Json d = dixe(r.p("id"));
        if (d == null && find("figures", "id", r.p("id")) != null) d = dixeOf(figure(r.p("id"))); // starter decks list figures
        if (d == null) return ko(1);
        Json f = figure(d);
        return symbs(ok("id", d.s("id"), "identifiant", f.get("id"), "Label", f.s("label"), "level", d.i("level"), "Image", "fig" + f.s("id") + ".png",
                "perso_skills", "skill" + f.s("id") + ".png", "FamilyId", f.get("family")), d);
    }

    Object accountId(Req r) {
        Json p = player(r.p("account").isEmpty() ? r.player : r.p("account"));
        if (p == null) return ko(1);
        List<Json> dixes = map(active(p.s("email")), d -> {
            Json f = figure(d);
            return symbs(o("dixeId", d.s("id"), "figureId", f.get("id"), "figureName", f.s("label"), "figureImage", "fig" + f.s("id") + ".png",
                    "Figure_Image_Zoom", "zoom" + f.s("id") + ".png", "level", d.i("level"), "rare", d.b("rare"), "sync", d.b("sync") ? 1 : 0), d);
        });
        return ok("name", p.s("name"), "avatar", photo(p.s("email")), "level", p.i("level"), "levelPoint", "" + p.i("levelPoint"), "rank", rank(p), "dixes", dixes);
    }

    Object gameFigure(Req r) {
        Json f = figure(r.p("id"));
        int id = f.i("id");
        // Roll (4000008) knows only the types "turn" and "figure".
        String[] types = r.p("gameId").equals("4000008") ? new String[]{"turn", "figure"} : new String[]{"turn", "figure", "dice"};
        return ok("skillLabel", f.s("label") + ": " + (id % 2 == 0 ? "roll one die again." : "swap two faces."), "skillType", types[id % types.length],
                "perso_skills", "skill" + id + ".png", "perso_back", "back" + id + ".png", "Label", f.s("label"));
    }

    Object gameId(Req r) {
        Json g = find("games", "id", r.p("id"));
        if (g == null) return ko(1);
        int canPlay = 1, reason = 0;
        if (active(r.player).size() < g.i("dice")) { canPlay = 0; reason = 1; }
        else if (g.b("deck") && deck(r.player, g.s("id"), null) == null) { canPlay = 0; reason = 2; }
        return ok("label", g.s("label"), "Min_age", g.s("minAge"), "Game_Time", g.s("time"), "Number_of_players", g.get("players"),
                "Number_of_dice", g.s("dice"), "Type_number_of_dice", g.s("diceType"), "Type_number_of_dice_by", g.s("diceBy"),
                "description", g.s("label") + " for " + g.l("players").get(0) + " or more players.", "canPlay", canPlay, "reason", reason, "gameImage", "game" + g.s("id") + ".png");
    }

    // 2. login & start

    Object getUser(Req r) {
        if (r.player == null) return ko(1);
        String version = "ok";
        try { if (Integer.parseInt(r.p("version")) < world.i("min_version")) version = "ko"; } catch (NumberFormatException e) { }
        Json p = r.me;
        Json o = ok("version", version, "found", "" + (p != null), "max_date", world.s("max_date"), "refresh_rate", world.i("refresh_rate"),
                "locale", p == null || p.s("locale").length() < 5 ? "en_US" : p.s("locale"));
        if (p != null)
            o.with("name", p.s("name"), "showTxt", "" + (opts(p).i("showTxt") == 1), "accountId", p.s("email"), "user", p.s("name"), "avatar", p.s("avatar"), "date", p.s("date"));
        return o;
    }

    Object listAvatars(Req r) {
        List<Json> l = new ArrayList<>();
        List<Json> figs = list("figures");
        for (int i = 0; i < figs.size(); i++)
            l.add(o("id", figs.get(i).get("id"), "level", i < 8 ? 1 : 2, "type", "figure", "url", "fig" + figs.get(i).s("id") + ".png"));
        return ok("avatars", l);
    }

    Object createUser(Req r) {
        if (r.player == null || r.me != null || r.p("name").isEmpty()) return ko(1);
        String sponsor = r.p("sponsor");
        if (!sponsor.isEmpty() && player(sponsor) == null && find("players", "name", sponsor) == null) return ko(2);
        list("players").add(o("email", r.player, "name", r.p("name"), "avatar", avatar(r, "avatarType", "avatarType2", "avatarId"),
                "level", 1, "levelPoint", 0, "date", today(), "locale", r.p("locale").length() < 5 ? "en_US" : r.p("locale"), "sponsor", sponsor));
        return ok();
    }

    static String avatar(Req r, String kind, String type, String id) {
        return r.p(kind).equals("dixe") ? "dixe;" + r.p(type) + ";" + r.p(id) + ";" + r.p("url") : "google";
    }

    // 3. profile, options

    Object setAvatar(Req r) {
        if (r.me == null) return ko(1);
        r.me.put("avatar", avatar(r, "avatar", "type", "id"));
        return ok();
    }

    Object setOptions(Req r) {
        if (r.me == null) return ko(1);
        for (String k : world.o("options").keySet()) {
            String v = r.p(k.equals("background_color") ? "backgroundColor" : k);
            if (!v.isEmpty()) r.me.o("options").put(k, num(v));
        }
        if (r.p("locale").length() == 5) r.me.put("locale", r.p("locale"));
        return ok();
    }

    // 4. social

    Object follows(Req r) {
        if (r.me == null) return ko(1);
        return ok("follows", map(r.me.l("follows"), e -> { Json p = player((String) e); return o("accountId", e, "name", p.s("name"), "rank", "" + rank(p), "level", p.i("level"), "date", p.s("date")); }));
    }

    Object search(Req r) {
        String mail = r.p("gmail").toLowerCase(), name = r.p("identifier").toLowerCase(), level = r.p("level");
        return o("accounts", map(filter(list("players"), p -> p.s("email").toLowerCase().contains(mail) && p.s("name").toLowerCase().contains(name)
                && (level.isEmpty() || p.s("level").equals(level))), p -> account(p.s("email")).with("rank", "" + rank(p))));
    }

    /* Codes: 1 not the giver's DiXe, 2 unknown receiver, 3 archived or in contest, 9 just received. */
    Object give(Req r) {
        Json d = ownDixe(r);
        Json to = player(r.p("account"));
        if (d == null) return ko("1");
        if (to == null || to == r.me) return ko("2");
        if (d.b("archived") || d.b("contest")) return ko("3");
        if (d.b("recent")) return ko("9");
        d.with("owner", to.s("email"), "recent", true, "sync", false, "date", today());
        exchange(r.player, d, "given", "out", to.s("email"));
        exchange(to.s("email"), d, "given", "in", r.player);
        return ok();
    }

    void exchange(String player, Json d, String status, String state, String account) {
        list("exchanges").add(o("player", player, "id", d.s("id"), "date", today(), "status", status, "state", state, "account", account));
    }

    Object listExchanged(Req r) {
        return ok("exchange", map(filter(list("exchanges"), e -> e.s("player").equals(r.player)), e -> o("id", e.s("id"),
                "figureId", dixe(e.s("id")) == null ? "" : dixe(e.s("id")).get("figure"), "date", e.s("date"), "status", e.s("status"),
                "state", e.s("state"), "account", e.s("account"), "name", name(e.s("account")))));
    }

    // 5. collection, catalogue

    Object familyId(Req r) {
        Json f = find("families", "id", r.p("id"));
        if (f == null) return ko(1);
        return ok("banner", "banner" + f.s("id") + ".png", "background_family", "famback" + f.s("id") + ".png",
                "figures", map(filter(list("figures"), x -> x.i("family") == f.i("id")), x -> o("figureId", x.get("id"), "figureImage", "fig" + x.s("id") + ".png")),
                "drawerName", f.s("drawer"), "DrawerURL", f.s("drawerUrl"), "description", f.s("description"));
    }

    Object archive(Req r, boolean on) {
        Json d = ownDixe(r);
        if (d == null || d.b("archived") == on || d.b("contest")) return ko(1);
        d.with("archived", on, "date", today());
        exchange(r.player, d, on ? "archive" : "unarchive", "in", "");
        return ok();
    }

    /* DixeActivity offers the contest on another player's DiXe (one lately exchanged, not secured yet). */
    Object contest(Req r) {
        Json d = dixe(r.p("id"));
        if (d == null || r.me == null || d.s("owner").isEmpty() || d.s("owner").equals(r.player) || d.b("contest")) return ko(1);
        d.with("contest", true, "votes", 0, "date", today());
        return ok();
    }

    Object listSkills(Req r) {
        Json g = find("games", "id", r.p("id"));
        List<Json> skills = new ArrayList<>();
        List<Object> names = world.l("symbols");
        for (int i = 0; i < names.size(); i++) skills.add(o("id", i + 1, "label", names.get(i) + ": counts one " + names.get(i).toString().toLowerCase() + ".", "title", names.get(i)));
        // MemoDiXe's skills are its symbols only (its screen draws each skill as a symbol).
        // Others add the first six figures of each family (ids below 3000100 are the first family's).
        if (!r.p("id").equals("4000001"))
            for (Json f : filter(list("figures"), x -> x.i("id") % 100 <= 6)) skills.add(o("id", f.get("id"), "label", f.s("label") + " may roll again.", "title", f.s("label")));
        return ok("label", g == null ? "" : g.s("label"), "skills", skills);
    }

    /* The puzzle bonuses a right-answer streak earns (effect id = 15000000 + bonus). */
    List<Json> effects() {
        String[] t = {"Sort", "Dim", "Glimpse", "Blink", "Erase", "Shield", "Freeze", "Lock"};
        int[] ids = {104, 202, 302, 401, 500, 504, 600, 602};
        List<Json> l = new ArrayList<>();
        for (int i = 0; i < t.length; i++) l.add(o("id", 15000000 + ids[i], "label", t[i] + ": a bonus of the puzzle.", "title", t[i], "image", "effect" + (15000000 + ids[i]) + ".png"));
        return l;
    }

    Object ruleId(Req r) {
        Json g = find("games", "id", r.p("id"));
        if (g == null) return ko(1);
        return ok("label", g.s("label"), "Rules", "Each player takes " + g.s("dice") + " DiXe(s) and rolls in turn.",
                "Rules_prepare", "Choose your DiXes.", "Rules_ending", "The game ends when a player wins.", "Rules_advanced", "null");
    }

    // 6. decks

    /* A deck of the player or, by name, a starter deck (owner "": get-deck and prepare serve it, no list shows it, no write changes it); name null = any deck of the player. */
    Json deck(String email, String game, String name) {
        for (Json d : list("decks"))
            if ((d.s("owner").equals(email) || d.s("owner").isEmpty()) && d.s("game").equals(game) && (name == null ? !d.s("owner").isEmpty() : d.s("name").equals(name)))
                return d;
        return null;
    }

    /* Starter decks hold the first six figures of their family, as starter-dixe serves them. */
    List<Object> deckDixes(Json d) {
        if (!d.s("owner").isEmpty()) return d.l("dixes");
        List<Object> l = new ArrayList<>();
        for (int i = 1; i <= 6; i++) l.add(starter(d.s("name"), i).s("id"));
        return l;
    }

    Json starter(String deckOrFamily, int i) {
        int fam = deckOrFamily.contains("hortus") || deckOrFamily.equals("1000002") ? 1000002 : 1000001;
        return filter(list("figures"), f -> f.i("family") == fam).get(i - 1);
    }

    static String csv(List<Object> l) { StringBuilder b = new StringBuilder(); for (Object x : l) b.append(b.length() == 0 ? "" : ",").append(x); return b.toString(); }

    String notOwned(Json d, String email) {
        if (d.s("owner").isEmpty()) return "";
        List<Object> l = new ArrayList<>();
        for (Object id : d.l("dixes")) {
            Json x = dixe((String) id);
            if (x == null || !x.s("owner").equals(email) || x.b("archived")) l.add(id);
        }
        return csv(l);
    }

    Object getDecks(Req r) {
        int size = r.p("nbDixes").isEmpty() ? 0 : Integer.parseInt(r.p("nbDixes"));
        List<Json> decks = filter(list("decks"), d -> d.s("owner").equals(r.player) && d.s("game").equals(r.p("id")) && (size == 0 || deckDixes(d).size() == size));
        return ok("decks", map(decks, d -> o("name", d.s("name"), "description", d.s("description"), "notOwned", notOwned(d, r.player),
                "dixes", map(deckDixes(d), id -> o("dixeId", id, "figureId", dixe((String) id) == null ? figure(id).get("id") : dixe((String) id).get("figure"))))));
    }

    Object getDeck(Req r) {
        Json d = deck(r.player, r.p("id"), r.p("deckname"));
        if (d == null) return r.p("deckname").equals("default") ? ok("status", "no default", "description", "", "dixesId", "", "notOwned", "") : ko(1);
        return ok("description", d.s("description"), "dixesId", csv(deckDixes(d)), "notOwned", notOwned(d, r.player));
    }

    Object saveDeck(Req r, boolean create) {
        if (r.me == null || r.p("name").isEmpty()) return ko(1);
        Json d = deck(r.player, r.p("game"), r.p("name"));
        if (d != null && d.s("owner").isEmpty()) return ko(1).with("reason", 1); // a starter is no deck of the player's, nor may one shadow it
        // The default deck (Puzzle, Roll) is only ever updated: the first update makes it.
        if (d == null && r.p("name").equals("default")) create = true;
        else if (create == (d != null)) return ko(1).with("reason", create ? 0 : 1);
        if (create) list("decks").add(d = o("owner", r.player, "game", num(r.p("game")), "name", r.p("name")));
        d.with("description", r.p("description"), "dixes", new ArrayList<Object>(Arrays.asList(r.p("dixes").split(","))));
        return ok();
    }

    // 7. games lobby

    Object gameCheck(Req r) {
        for (Json g : games.values())
            if (g.s("game").equals(r.p("id")) && g.l("players").contains(r.player) && !g.s("status").matches("deleted|ended"))
                return o("exist", "true", "status", g.s("status"), "creator", g.s("creator"), "nbPlayers", g.get("nbPlayers"), "type", g.s("type"), "game_key", g.s("key"));
        return o("exist", "false");
    }

    Object createGame(Req r) {
        if (r.me == null) return ko(1);
        String key = "G" + (++next), type = r.p("type"), status = "creating";
        if (type.equals("3")) status = "creating_private";
        if (type.equals("4")) status = "creating_public";
        Json g = o("key", key, "game", r.p("id"), "type", type, "creator", r.player, "nbPlayers", num(r.p("nbPlayers")),
                "nbDixes", num(r.p("nbDixes")), "level", r.p("level"), "status", status, "turn", 0);
        g.l("players").add(r.player);
        games.put(key, g);
        return ok("key", key);
    }

    Object joinGame(Req r) {
        Json g = games.get(r.p("key"));
        if (r.me == null || g == null || g.s("status").equals("deleted")) return ko("1");
        if (!g.s("status").startsWith("creating") && !g.l("players").contains(r.player)) return ko("2");
        if (active(r.player).size() < g.i("nbDixes")) return ko("3");
        if (!g.l("players").contains(r.player)) g.l("players").add(r.player);
        return ok("key", g.s("key"), "type", g.s("type"));
    }

    Object setStatusGame(Req r) {
        Json g = game(r);
        if (g == null || (r.p("status").equals("refused") && !g.s("status").startsWith("creating"))) return ko(2);
        g.put("status", r.p("status"));
        if (!g.containsKey("order")) g.put("order", new ArrayList<>(g.l("players")));
        return ok();
    }

    List<Object> order(Json g) { return g.containsKey("order") ? g.l("order") : g.l("players"); }

    Object lock(Req r) {
        Json g = game(r);
        if (g == null) return ko(1);
        String s = r.p("status");
        List<Object> set = g.l(s.equals("lock") || s.equals("unlock") ? "lock" : "isTowered");
        set.remove(r.player);
        if (s.equals("lock") || s.equals("isTowered")) set.add(r.player);
        return ok();
    }

    Object prepare(Req r) {
        Json g = game(r);
        if (g == null) return ko(1);
        Json d = deck(r.player, g.s("game"), r.p("deck"));
        List<Object> ids = new ArrayList<>();
        for (Json x : active(r.player)) if (ids.size() < g.i("nbDixes")) ids.add(x.s("id"));
        g.o("decks").put(r.player, d == null ? ids : deckDixes(d));
        return ok();
    }

    // 8. dixe battle

    Object battleDixes(Req r) {
        Json g = game(r);
        if (g == null) return ko(1);
        List<Object> ids = new ArrayList<>(g.o("decks").containsKey(r.player) ? g.o("decks").l(r.player) : new ArrayList<>());
        if (!r.p("status").equals("all")) ids.removeAll(g.o("towers").l(r.player));
        return o("dixes", map(ids, id -> {
            Json d = dixe((String) id), f = figure(d);
            Json x = symbs(o("dixeId", id, "figureId", f.get("id"), "figureName", f.s("label"), "figureImage", "fig" + f.s("id") + ".png",
                    "perso_skills", "skill" + f.s("id") + ".png", "level", d.i("level"), "HPs", 10 + 2 * d.i("level"), "Hits", 0, "ATK", 2 + d.i("level"), "DEF", 1 + d.i("level")), d);
            for (int i = 1; i <= 5; i++) x.put("symb" + i + "Activated", i <= d.i("level") ? 1 : 0);
            return x;
        }));
    }

    // 9. puxe

    Object isMyTurn(Req r) {
        Json g = game(r);
        if (g == null) return o("myturn", "false");
        List<Object> order = order(g);
        String cur = (String) order.get(g.i("turn") % order.size());
        Json o = o("myturn", "" + (cur.equals(r.player) && !g.s("status").equals("ended")), "curPlayer", cur,
                "players", o("type", g.s("type"), "order", map(order, p -> {
                    Json x = o("account", p, "name", name((String) p), "show", "" + g.l("show").contains(p));
                    if (g.o("rolls").containsKey(p)) x.put("roll", g.o("rolls").get(p));
                    if (g.o("decks").containsKey(p)) x.put("dixes", g.o("decks").get(p));
                    return x;
                })));
        if (g.s("status").equals("ended") && g.s("winner").equals(r.player)) o.put("win", "true");
        return o;
    }

    Object puxeRoll(Req r) {
        Json g = game(r);
        // A try round has no game: figures and symbols at random.
        if (g == null && !r.p("type").equals("try")) return ko(1);
        Random rnd = new Random();
        List<Object> ids = g != null && g.o("decks").containsKey(r.player) ? g.o("decks").l(r.player) : new ArrayList<>();
        List<Json> rand = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Json d = i < ids.size() ? dixe((String) ids.get(i)) : null;
            int fig = d == null ? list("figures").get(rnd.nextInt(list("figures").size())).i("id") : figure(d).i("id");
            int face = rnd.nextInt(6);
            Json x = o("rand1", face == 5 ? 10 : d == null ? rnd.nextInt(9) : ((Number) symbs(new Json(), d).get("symb" + (face + 1))).intValue() - 1, "rand2", fig);
            if (fig == 3000014 || fig == 3000016)
                for (int k = 3; k <= (fig == 3000014 ? 4 : 6); k++) x.put("rand" + k, "" + rnd.nextInt(9));
            rand.add(x);
        }
        if (g != null) g.o("rolls").put(r.player, rand);
        if (g != null) g.l("show").remove(r.player);
        return ok("rand", rand);
    }

    // 10-12. puzzle

    Object puzzleInfos(Req r) {
        if (r.me == null) return ko(1);
        Json pz = r.me.o("puzzle"), bonus = new Json();
        if (pz.i("discover") >= 3) bonus.put("discover_rare", "true");
        if (pz.i("wins") >= 5) bonus.put("versus_master", "true");
        List<Json> desc = new ArrayList<>(), stars = new ArrayList<>();
        for (int base : new int[]{0, 100, 200})
            for (int l = 1; l <= 5; l++)
                desc.add(o("level", base + l, "description", "Level " + l + ": " + pieces(base + l) + " DiXes to find.", "star1", "Finish", "star2", "Under 2 min", "star3", "No mistake"));
        List<Object> st = pz.l("stars");
        for (int l = 0; l < st.size(); l++) stars.add(o("level", l + 1, "stars", st.get(l)));
        int total = list("players").size();
        return ok("visible", r.me.s("visible").isEmpty() ? "0" : r.me.s("visible"), "bonus", bonus, "challenge_rank", "" + rankBy(r.me, "time"), "challenge_total", "" + total,
                "versus_rank", "" + rankBy(r.me, "points"), "versus_total", "" + total, "level", pz.i("discover"), "maxLevels1", 5, "maxLevels2", 5, "maxLevels3", 5,
                "description", desc, "stars", stars);
    }

    /* Puzzle score of a player: his longest challenge run in s (the ranks list it first, as the app sorts
       them), versus points or discover level; the highest ranks first. */
    int score(Json p, String by) {
        Json pz = p.o("puzzle");
        return by.equals("time") ? pz.i("best") : by.equals("points") ? 10 * pz.i("wins") : pz.i("discover");
    }

    List<Json> byScore(String by) {
        List<Json> ps = new ArrayList<>(list("players"));
        ps.sort((a, b) -> score(b, by) - score(a, by));
        return ps;
    }

    int rankBy(Json p, String by) { return byScore(by).indexOf(p) + 1; }

    Object ranks(Req r, String by) {
        List<Json> ps = byScore(by), l = new ArrayList<>();
        for (int i = 0; i < ps.size(); i++)
            l.add(o("rank", i + 1, "account", ps.get(i).s("email"), "name", ps.get(i).s("name"), by, score(ps.get(i), by), "dixes", "" + active(ps.get(i).s("email")).size()));
        return ok("rank", r.me == null ? "" : "" + rankBy(r.me, by), "accounts", l);
    }

    Object playerStatus(Req r) {
        for (Json g : games.values()) {
            if (!g.s("game").equals("4000006") || g.s("status").matches("deleted|ended") || g.containsKey("end") || g.l("dismissed").contains(r.player)) continue;
            boolean mine = g.s("creator").equals(r.player);
            if (mine && g.s("status").equals("refused")) return o("status", "refused", "gameKey", g.s("key"));
            if (g.l("players").contains(r.player) && g.l("players").size() > 1 || g.s("status").equals("playing") && mine) return o("status", "playing", "gameKey", g.s("key"));
            if (mine && g.s("status").startsWith("creating")) return o("status", "waiting", "gameKey", g.s("key"));
            if (g.s("status").equals("creating_public") && (g.s("challenged").isEmpty() || g.s("challenged").equals(r.player))) {
                Json c = player(g.s("creator"));
                return o("status", "creating_public", "gameKey", g.s("key"), "player", c.s("name"), "nbDixes", active(g.s("creator")).size(),
                        "wins", c.o("puzzle").i("wins"), "loose", c.o("puzzle").i("loose"), "rank", "" + rank(c));
            }
        }
        return o("status", "no_game");
    }

    /* A puzzle is a row of pieces (x = 1..n, y = z = 1) made of the player's DiXes, answered from x = n down
       to 1 (pos = the piece asked); each shows three faces (first, second, up: "0".."4" = symb1..5,
       "5" = figure) and its answer is its lowest hidden face. */
    Json puzzle(Json g) {
        if (g.containsKey("puzzle")) return g;
        List<Json> ds = active(g.s("creator"));
        if (ds.isEmpty()) ds = Collections.singletonList(dixe("04A1B2C3D4E5F0"));
        int n = pieces(g.i("level"));
        for (int k = 0; k < n; k++)
            g.l("puzzle").add(o("id", ds.get(k % ds.size()).s("id"), "x", k + 1, "y", 1, "z", 1, "first", "" + k % 6, "second", "" + (k + 2) % 6, "up", "" + (k + 4) % 6));
        g.with("pos", n, "goods", 0, "errors", 0, "started", System.currentTimeMillis());
        return g;
    }

    /* Pieces of a puzzle level (1..5 in each tier: discover 1, challenge 101, versus 201; 0 = no level). */
    static int pieces(int level) { return 4 + Math.min(4, Math.max(1, level % 100)); }

    Object answer(Json piece) {
        Json d = dixe(piece.s("dixe").isEmpty() ? piece.s("id") : piece.s("dixe"));
        int face = 0;
        while (("" + face).equals(piece.s("first")) || ("" + face).equals(piece.s("second")) || ("" + face).equals(piece.s("up"))) face++;
        return face == 5 ? figure(d).s("id") : "" + symbs(new Json(), d).get("symb" + (face + 1));
    }

    Object getPuzzle(Req r) {
        Json g = games.get(r.p("key"));
        if (g == null) return ko(1);
        puzzle(g);
        List<Json> dixes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Json pc : g.<Json>l("puzzle"))
            if (seen.add(pc.s("id"))) {
                Json d = dixe(pc.s("id"));
                dixes.add(symbs(o("id", d.s("id"), "figure", figure(d).s("id"), "figure_image", "fig" + figure(d).s("id") + ".png"), d));
            }
        Json o = o("dixes", dixes, "puzzle", g.l("puzzle"));
        if (!g.s("level").isEmpty())
            o.with("text", "Find the hidden face of each DiXe, from left to right.", "text_ok", "Well done!", "text_ko", "Not this one.", "description", "Level " + g.s("level") + ".");
        return o;
    }

    Json win(Json g, Json o, String player) {
        if (g.i("pos") == 0) {
            end(g, "win", player);
            o.with("win", "true", "time", g.i("time"), "oldStars", g.i("oldStars"), "newStars", g.i("newStars"));
        }
        return o;
    }

    static final java.time.format.DateTimeFormatter ISO = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /* Ends a puzzle game. Discover (type 0) records the won level and its stars, challenge (1) the player's
       longest run (newRecord), versus (3, 4) a win for one player and a loss for the other, in both
       histories and versus points. */
    void end(Json g, String how, String player) {
        int time = (int) ((System.currentTimeMillis() - ((Number) g.get("started")).longValue()) / 1000);
        g.with("end", how, "time", time);
        Json pz = player(player) == null ? new Json() : player(player).o("puzzle");
        if (g.s("type").equals("0") && how.equals("win")) {
            int level = g.i("level"), stars = g.i("errors") == 0 ? 3 : g.i("errors") < 3 ? 2 : 1;
            List<Object> st = pz.l("stars");
            while (st.size() < level) st.add(0);
            g.with("oldStars", st.get(level - 1), "newStars", stars);
            st.set(level - 1, Math.max(stars, ((Number) st.get(level - 1)).intValue()));
            pz.put("discover", Math.max(level, pz.i("discover")));
        } else if (g.s("type").equals("1")) {
            g.put("newRecord", "" + (!pz.containsKey("best") || time > pz.i("best")));
            pz.put("best", Math.max(time, pz.i("best")));
        } else if (g.s("type").matches("[34]") && g.l("players").size() == 2) {
            List<Object> ps = g.l("players");
            String other = (String) ps.get(1 - ps.indexOf(player)), winner = how.equals("win") ? player : other;
            g.put("winner", winner);
            for (Object p : ps) {
                Json x = player((String) p);
                boolean won = p.equals(winner);
                x.o("puzzle").put(won ? "wins" : "loose", x.o("puzzle").i(won ? "wins" : "loose") + 1);
                x.l("versus").add(o("date", ISO.format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)), "account", p.equals(player) ? other : player, "result", won ? "won" : "lost"));
            }
        }
    }

    Object puzzleResponse(Req r) {
        Json g = games.get(r.p("key"));
        if (g == null || g.containsKey("end")) return ko(1);
        puzzle(g);
        int pos = g.i("pos");
        Json piece = g.<Json>l("puzzle").get(pos - 1);
        boolean good = r.p("type").startsWith("dixe") ? r.p("proposedId").equalsIgnoreCase(piece.s("id")) : r.p("proposed").equals(answer(piece));
        if (!good) {
            g.with("errors", g.i("errors") + 1, "streak", 0);
            if (g.i("errors") >= 5) end(g, "lost", r.player);
            return ok("found", "false");
        }
        g.with("pos", pos - 1, "goods", g.i("goods") + 1, "streak", g.i("streak") + 1);
        // Challenge and versus: every third right answer in a row (but the last) earns a bonus, in turn one of these.
        int[] bonuses = {500, 302, 401, 600, 104, 202, 504, 602};
        if (!r.p("type").endsWith("_discover") && g.i("streak") % 3 == 0 && pos > 1) {
            g.put("bonuses", g.i("bonuses") + 1);
            return ok("found", "bonus", "x", pos, "y", 1, "z", 1, "minX", pos, "bonusEffect", bonuses[(g.i("bonuses") - 1) % bonuses.length]);
        }
        return win(g, ok("found", "true", "goods", g.i("goods"), "minX", pos, "x", pos, "y", 1, "z", 1), r.player);
    }

    Object puzzleBonus(Req r) {
        Json g = games.get(r.p("key"));
        if (g == null || g.containsKey("end")) return o("effect", "ko");
        puzzle(g);
        int pos = g.i("pos");
        if (r.p("bonus").equals("100")) g.put("pos", pos - 1);
        return win(g, o("effect", "ok", "x", pos, "y", 1, "z", 1, "minX", pos), r.player);
    }

    Object puzzleStatus(Req r) {
        Json g = game(r);
        if (g == null) return ko(1);
        Json o = ok("other_bonus", new ArrayList<>(), "other_puzzle", new ArrayList<>(), "other_minX", 1);
        if (g.containsKey("end")) {
            String end = g.containsKey("winner") ? g.s("winner").equals(r.player) ? "win" : "lost" : g.s("end");
            o.with("end", end, "newRecord", g.s("newRecord").isEmpty() ? "false" : g.s("newRecord"), "time", g.i("time"));
            if (end.equals("win")) o.with("oldStars", g.i("oldStars"), "newStars", g.i("newStars"));
        }
        return o;
    }

    // 14-16. on'card, roll, daily

    /* A figure seen as a DiXe (starter decks use figures only). */
    Json dixeOf(Json f) { return o("id", f.s("id"), "figure", f.get("id"), "level", 1); }

    /* The card's rows f1..f3 (s1..s3, s1..s4, s1..s5): the DiXe's symbols until an upgrade changes a row. */
    Object rollDixe(Json d) {
        Json s = symbs(new Json(), d), figures = new Json();
        for (int f = 1; f <= 3; f++) {
            Json x = new Json();
            for (int i = 1; i <= f + 2; i++) x.put("s" + i, d.o("rows").containsKey("f" + f) ? d.o("rows").<Object>l("f" + f).get(i - 1) : s.get("symb" + i));
            figures.put("f" + f, x);
        }
        List<Json> ev = list("events");
        Json e = d.containsKey("event") ? find("events", "eventId", d.get("event")) : ev.get(Math.abs(d.s("id").hashCode()) % ev.size());
        return ok("level", d.i("level"), "figures", figures).with("eventId", e.get("eventId"), "eventType", e.s("eventType"), "eventTxt", e.s("eventTxt"), "eventSteps", e.s("eventSteps"));
    }

    /* Offers today's upgrade of one row of the card: new symbols for it, pending until /roll-do-dixe-upgrade
       takes them (Refuse sends nothing and leaves the card as it was). The offer uses the day's upgrade. */
    Object rollUpgrade(Req r) {
        Json d = ownDixe(r);
        if (d == null) return ko(1);
        int n = Integer.parseInt(r.p("figure")) + 2;
        List<Object> row = new ArrayList<>();
        Random rnd = new Random();
        Json o = ok("last_upgrade", today(), "last_app_upgrade", today());
        for (int i = 0; i < n; i++) { row.add(1 + rnd.nextInt(9)); o.put("symb" + (i + 1), row.get(i)); }
        r.me.put("offer", o("dixe", d.s("id"), "row", "f" + r.p("figure"), "symbols", row));
        r.me.with("last_upgrade", today(), "last_app_upgrade", today());
        return o;
    }

    Object rollDoUpgrade(Req r) {
        if (r.me == null || !r.me.containsKey("offer")) return ko(1);
        Json offer = (Json) r.me.remove("offer");
        dixe(offer.s("dixe")).o("rows").put(offer.s("row"), offer.l("symbols"));
        return ok();
    }

    List<Json> pieces(Json d, String set) {
        return map(d.l(set), p -> o("id", ((Json) p).s("dixe"), "x", ((Json) p).get("x"), "y", ((Json) p).get("y"), "z", ((Json) p).get("z"), "first", ((Json) p).s("first"), "second", ((Json) p).s("second"), "up", ((Json) p).s("up")));
    }

    /* The day's set, and the replay sets 1 and 2: current is the one the player's next replay takes (they alternate). */
    Object getDaily(Req r) {
        Json d = find("dailies", "id", r.p("id"));
        if (d == null || !d.containsKey("build")) return ko(2);
        String status = d.l("done").contains(r.player) ? "done" : d.l("failed").contains(r.player) ? "failed" : "";
        int current = 1 + (r.me == null ? 0 : r.me.i("replays") % 2);
        return ok("description", d.s("description"), "status", status, "info", Json.write(o("dixes", pieces(d, "build"), "current", current, "dixes1", pieces(d, "build1"), "dixes2", pieces(d, "build2"))));
    }

    /* The hidden DiXe is the set's last piece: found by its tag, its figure (proposed = a figure id) or its
       hidden face. Only the day's set (current 0) counts for the mission; a replay just says right or wrong. */
    Object buildEnd(Req r) {
        Json d = find("dailies", "id", 13000003);
        if (r.me == null) return ko(1);
        boolean replay = r.p("current").matches("[12]");
        if (!replay && d.l("done").contains(r.player)) return ko(2);
        if (!replay && d.l("failed").contains(r.player)) return ko(3);
        List<Json> b = d.l(replay ? "build" + r.p("current") : "build");
        Json target = b.get(b.size() - 1);
        String p = r.p("proposed");
        boolean good = r.p("type").equals("dixe") ? r.p("proposedId").equalsIgnoreCase(target.s("dixe"))
                : p.length() > 2 ? p.equals(figure(dixe(target.s("dixe"))).s("id")) : p.equals(answer(target));
        if (replay) r.me.put("replays", r.me.i("replays") + 1);
        else d.l(good ? "done" : "failed").add(r.player);
        return ok("status", good ? "done" : "lost");
    }
}
