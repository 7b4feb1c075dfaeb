// Stand-in for the game portal's score service, which can't be had here: submitscore.asp keeps the posted
// scores in memory, topscores.asp answers the best 10 of a game. Run: java stubs/PortalStub.java PORT
// The game reaches it through the JVM's http.proxyHost/http.proxyPort, so its URLs stay as they are.
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class PortalStub {

    record Entry(String subId, int score) {
    }

    static final Map<String, List<Entry>> scores = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/Phone/", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes()).split("&"))
                form.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=", ""), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            synchronized (scores) {
                if (ex.getRequestURI().getPath().equals("/Phone/submitscore.asp")) {
                    scores.computeIfAbsent(form.get("gameID"), id -> new ArrayList<>())
                            .add(new Entry(form.get("subid"), Integer.parseInt(form.get("score"))));
                } else {
                    scores.getOrDefault(form.get("game_id"), List.of()).stream()
                            .sorted((a, b) -> b.score() - a.score()).limit(10)
                            .forEach(e -> answer.append(e.subId()).append('\n').append(e.score()).append('\n'));
                }
            }
            byte[] bytes = answer.toString().getBytes();
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.out.println("portal stand-in on 127.0.0.1:" + args[0]);
    }
}
