/*
 * Stand-in for the game's community server, which is not to be had: a plain HTTP server on this
 * machine that keeps registered names, their choices and the leaderboards in memory and answers the
 * game's requests from that state. Not part of the MIDlet.
 *   java stubs/CommunityServer.java [port]        (default 8765, loopback only)
 * Requests (GET, answers are plain text, one value a line):
 *   status?name=N           phase (2 when N is registered, else 1), then the registered name or ""
 *   register?name=N&pass=P  "ok", or "taken" when N is registered already
 *   choice?name=N&value=V   "ok"
 *   submit?name=N&board=B&score=S   keeps the best score of N on board B (ALL or CHAPTERn); its rank
 *   scores?name=N&board=B   the rank of N (0 for none), the row count, then "rank score name" rows
 *   anything else           the lobby page
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommunityServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> choices = new HashMap<>();
    static final Map<String, Map<String, Integer>> boards = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CommunityServer::handle);
        server.start();
        System.out.println("community stand-in listening on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String name = query.getOrDefault("name", "");
        String answer;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "status":
                answer = passwords.containsKey(name) ? "2\n" + name : "1\n";
                break;
            case "register":
                if (name.isEmpty() || passwords.containsKey(name)) {
                    answer = "taken";
                } else {
                    passwords.put(name, query.getOrDefault("pass", ""));
                    answer = "ok";
                }
                break;
            case "choice":
                choices.put(name, query.getOrDefault("value", ""));
                answer = "ok";
                break;
            case "submit": {
                Map<String, Integer> board = boards.computeIfAbsent(query.getOrDefault("board", "ALL"), b -> new HashMap<>());
                board.merge(name, Integer.parseInt(query.getOrDefault("score", "0")), Math::max);
                answer = String.valueOf(rank(ranking(board), name));
                break;
            }
            case "scores": {
                List<String> ranking = ranking(boards.getOrDefault(query.getOrDefault("board", "ALL"), new HashMap<>()));
                StringBuilder text = new StringBuilder();
                text.append(rank(ranking, name)).append('\n').append(Math.min(10, ranking.size()));
                Map<String, Integer> board = boards.getOrDefault(query.getOrDefault("board", "ALL"), new HashMap<>());
                for (int i = 0; i < ranking.size() && i < 10; ++i) {
                    text.append('\n').append(i + 1).append(' ').append(board.get(ranking.get(i))).append(' ').append(ranking.get(i));
                }
                answer = text.toString();
                break;
            }
            default:
                answer = "Community lobby";
        }
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Names, best score first
    static List<String> ranking(Map<String, Integer> board) {
        List<String> names = new ArrayList<>(board.keySet());
        names.sort((a, b) -> board.get(b) - board.get(a));
        return names;
    }

    static int rank(List<String> ranking, String name) {
        return ranking.indexOf(name) + 1;
    }
}
