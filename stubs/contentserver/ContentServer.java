/*
 * Serves fixed data over HTTPS. /get/verse takes the language parameter as a translation code or
 * as a language whose default translation is used, then picks one of that translation's verses by
 * the date's epoch day modulo their count, so a given date always gives the same verse.
 * /get/translations lists all three translations as JSON, and /get/offlineverses returns every
 * verse of one translation. An unknown translation or an unparsable date gives 404. Every body
 * ends with a newline and is sent as text/plain.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's content server at https://content.example, which can't be had here: an
 * HTTPS server on 127.0.0.1 that serves the three paths VerseFetcher reads, from its own few
 * translations and verses. The tests and the start reach it under the real name through
 * stubs/hosts and trust its certificate (target/content.p12, made by the build) through
 * target/truststore.p12.
 */
public class ContentServer {

    /** seo, title, language, whether it is that language's default. */
    private static final String[][] TRANSLATIONS = {
            {"niv", "New International Version", "en", "true"},
            {"kjv", "King James Version", "en", "false"},
            {"web", "World English Bible", "en", "false"},
    };

    /** Per translation: text, reference, the link's last part. */
    private static final Map<String, String[][]> VERSES = new HashMap<>();

    static {
        VERSES.put("niv", new String[][]{
                {"Yahweh is my light and my salvation. Whom shall I fear?", "Psalm 27:1", "psalm-27-1"},
                {"Cast all your worries on him, because he cares for you.", "1 Peter 5:7", "1-peter-5-7"},
                {"Be strong and courageous. Yahweh your God himself is who goes with you.", "Deuteronomy 31:6", "deuteronomy-31-6"},
        });
        VERSES.put("kjv", new String[][]{
                {"Blessed are the peacemakers: for they shall be called the children of God.", "Matthew 5:9", "matthew-5-9"},
                {"God is our refuge and strength, a very present help in trouble.", "Psalm 46:1", "psalm-46-1"},
                {"He that loveth not knoweth not God; for God is love.", "1 John 4:8", "1-john-4-8"},
        });
        VERSES.put("web", new String[][]{
                {"This is the day that Yahweh has made. We will rejoice and be glad in it!", "Psalm 118:24", "psalm-118-24"},
                {"Your word is a lamp to my feet, and a light for my path.", "Psalm 119:105", "psalm-119-105"},
        });
    }

    /** Starts the server on 127.0.0.1 at port, with the key pair in keyStore (PKCS12, "changeit"). */
    public static HttpsServer start(String keyStore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/get/verse", exchange -> {
            Map<String, String> query = query(exchange);
            String seo = translation(query.get("language"));
            LocalDate date;
            try {
                date = LocalDate.parse(String.valueOf(query.get("date")));
            } catch (DateTimeParseException e) {
                date = null;
            }
            if (seo == null || date == null) {
                answer(exchange, 404, "not found");
                return;
            }
            String[][] verses = VERSES.get(seo);
            answer(exchange, 200, html(seo, verses[(int) Math.floorMod(date.toEpochDay(), (long) verses.length)]));
        });
        server.createContext("/get/translations", exchange -> {
            StringBuilder json = new StringBuilder("{\"translations\":[");
            for (String[] t : TRANSLATIONS) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"seo\":").append(quote(t[0])).append(",\"title\":").append(quote(t[1]))
                        .append(",\"language\":").append(quote(t[2])).append(",\"isDefault\":").append(t[3]).append('}');
            }
            answer(exchange, 200, json.append("]}").toString());
        });
        server.createContext("/get/offlineverses", exchange -> {
            String seo = query(exchange).get("translation");
            if (!VERSES.containsKey(seo)) {
                answer(exchange, 404, "not found");
                return;
            }
            StringBuilder json = new StringBuilder("{\"verses\":[");
            for (String[] verse : VERSES.get(seo)) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"html\":").append(quote(html(seo, verse))).append('}');
            }
            answer(exchange, 200, json.append("]}").toString());
        });
        server.start();
        return server;
    }

    /** A translation's seo, or a language code's default translation; null when unknown. */
    private static String translation(String code) {
        for (String[] t : TRANSLATIONS) {
            if (t[0].equals(code) || (t[2].equals(code) && t[3].equals("true"))) {
                return t[0];
            }
        }
        return null;
    }

    private static String html(String seo, String[] verse) {
        return "<div class=\"ralleFen bibleText\">" + verse[0] + "</div><div class=\"ralleFen bibleVerse\"><a href=\"https://content.example/"
                + seo + "/" + verse[2] + "\" target=\"_blank\">" + verse[1] + "</a></div>";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            try {
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
