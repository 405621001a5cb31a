/*
 * Routes each request by its Host header, with any port removed, and by path to a file under data.
 * The catalogue search filters songs.json and wraps the matches in data.song.list. start runs only
 * once per JVM, and later calls return at once. It loads the trust store named by system
 * properties as the server's own key store and answers on a cached thread pool.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app names, which can't be reached here: one HTTPS server on
 * 127.0.0.1:443 for api2.bmob.cn (the remote config object), y.gtimg.cn (album covers),
 * c.y.qq.com (song search) and ws.stream.qqmusic.qq.com (song files). The host names reach it
 * through the hosts file stubs/hosts (-Djdk.net.hosts.file) and its certificate is the test trust
 * store (-Djavax.net.ssl.trustStore), both set by the pom. Everything it answers comes from the
 * files under {@link #data}; what is not there gets 404.
 */
public class StubServer {
    /** data/bmob/CLASS/OBJECT.json, data/songs.json, data/covers/ALBUM.jpg, data/songs/SONG.mp3 */
    public static volatile File data = new File("stubs/data");

    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        if (host.equals("api2.bmob.cn") && path.matches("/1/classes/\\w+/\\w+")) {
            send(exchange, "application/json", new File(data, "bmob/" + path.substring("/1/classes/".length()) + ".json"));
        } else if (host.equals("y.gtimg.cn") && path.matches("/music/photo_new/T002R300x300M000\\w+\\.jpg")) {
            send(exchange, "image/jpeg", new File(data, "covers/" + path.substring("/music/photo_new/T002R300x300M000".length())));
        } else if (host.equals("ws.stream.qqmusic.qq.com") && path.matches("/M500\\w+\\.mp3")) {
            send(exchange, "audio/mpeg", new File(data, "songs/" + path.substring("/M500".length())));
        } else if (host.equals("c.y.qq.com") && path.equals("/soso/fcgi-bin/client_search_cp")) {
            search(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    /** Songs whose name or one of whose singers contains w, at most n of them, in catalogue order. */
    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        File catalogue = new File(data, "songs.json");
        if (!catalogue.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String w = query.containsKey("w") ? query.get("w") : "";
        int n = query.containsKey("n") ? Integer.parseInt(query.get("n")) : 20;
        try {
            JSONArray songs = new JSONArray(new String(Files.readAllBytes(catalogue.toPath()), "UTF-8"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < songs.length() && list.length() < n; i++) {
                JSONObject song = songs.getJSONObject(i);
                boolean hit = song.getString("songname").contains(w);
                JSONArray singers = song.getJSONArray("singer");
                for (int j = 0; j < singers.length(); j++) {
                    hit |= singers.getJSONObject(j).getString("name").contains(w);
                }
                if (hit) {
                    list.put(song);
                }
            }
            JSONObject body = new JSONObject().put("data", new JSONObject()
                    .put("song", new JSONObject().put("list", list)));
            write(exchange, "application/json", body.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        }
    }

    private static void send(HttpExchange exchange, String type, File file) throws IOException {
        if (file.isFile()) {
            write(exchange, type, Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static void write(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
