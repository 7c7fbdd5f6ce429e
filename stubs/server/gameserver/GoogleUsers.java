/*
 * Stand-in for Google's user entries (the Picasa Web Albums data API) the app reads for a player's Google
 * picture and name: GET http://picasaweb.google.com/data/entry/api/user/<account>?alt=json, <account> being
 * the account the game server names (a player's e-mail), served over HTTP on 127.0.0.1:80. The test JVM finds
 * the name in stubs/server/hosts (-Djdk.net.hosts.file). A known player's entry answers
 * {"entry": {"gphoto$thumbnail": {"$t": <his Google picture>}, "gphoto$nickname": {"$t": <his name>}}}, the picture
 * being the one his "google;<URL>" avatar carries (the game-server stand-in's /dixes-media/google_<e-mail>);
 * an unknown account answers HTTP 404. GameServer starts and stops it and answers its requests as its own
 * (GameServer.requests(), port 80).
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

class GoogleUsers {

    static final int PORT = 80;

    static void start(GameServer game) {
        try {
            game.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0), "/data/entry/api/user/", PORT);
        } catch (Exception e) {
            System.err.println("GoogleUsers: not serving http://picasaweb.google.com (" + e + ")");
        }
    }

    /* The account's entry, or null (HTTP 404) for an unknown account. */
    static Json answer(GameServer game, GameServer.Req r) {
        Json p = game.player(r.p("*"));
        return p == null ? null : GameServer.o("entry", GameServer.o("gphoto$thumbnail", GameServer.o("$t", GameServer.googlePicture(p.s("email"))),
                "gphoto$nickname", GameServer.o("$t", p.s("name"))));
    }
}
