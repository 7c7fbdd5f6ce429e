/*
 * Stand-in for the outside rules-PDF catalogue the Rules screen asks (RulesActivity, GetPDFCallTask):
 * GET https://boardgames.example/api/gamePdf?game_pim_id=<gameId>&locale=<ll>, served over HTTPS on 127.0.0.1:443.
 * Its key and certificate for boardgames.example are made by keytool at build time (pom.xml) into
 * target/pdfcatalogue/; the test JVM finds the name in stubs/server/hosts (-Djdk.net.hosts.file) and trusts the
 * certificate (-Djavax.net.ssl.trustStore). It holds the PDFs that "pdfs" of stubs/server/data/pdfs.json lists
 * (game id -> languages): a PDF it holds answers {"pdfUrl": ...} (the game-server stand-in's
 * /dixes-media/rules<id>_<ll>.pdf), a game it holds in other languages {"error": "wrong locale"}, any other game
 * {"error": "unknown game"}. GameServer starts and stops it and answers its requests as its own (GameServer.requests(), port 443).
 */
package gameserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class PdfCatalogue {

    static final int PORT = 443;
    static final String KEYSTORE = "target/pdfcatalogue/boardgames.p12";
    static final char[] PASSWORD = "changeit".toCharArray();

    static void start(GameServer game) {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) { keys.load(in, PASSWORD); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            // The first provider's TLS, as the app's side: Conscrypt under Robolectric (which puts it first; the
            // JDK's own TLS then fails to start, its EC groups unknown to Conscrypt), the JDK's when run alone.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            game.listen(server, "/api/gamePdf", PORT);
        } catch (Exception e) {
            System.err.println("PdfCatalogue: not serving https://boardgames.example (" + e + ")");
        }
    }

    static Json answer(GameServer game, GameServer.Req r) {
        String id = r.p("game_pim_id"), locale = r.p("locale");
        List<?> languages = (List<?>) game.world.o("pdfs").get(id);
        return languages == null ? GameServer.o("error", "unknown game")
                : !languages.contains(locale) ? GameServer.o("error", "wrong locale")
                : GameServer.o("pdfUrl", "http://127.0.0.1:" + GameServer.PORTS[0] + "/dixes-media/rules" + id + "_" + locale + ".pdf");
    }

    /* A one-page placeholder PDF that shows its own name (what /dixes-media answers for <name>.pdf). */
    static byte[] pdf(String name) {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            null,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        String text = "BT /F1 24 Tf 72 760 Td (" + name.replaceAll("[^\\w.-]", "") + ") Tj ET";
        objects[3] = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] at = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            at[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int a : at) b.append(String.format("%010d 00000 n \n", a));
        b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
