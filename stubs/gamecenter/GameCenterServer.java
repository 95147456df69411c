/*
 * Stand-in for the game-center server, which lies outside the project. On a loopback port it
 * serves the room list by page from a data file, a flat-colour logo per room, logins, and score
 * submissions, kept per board in memory and listable. Replies are UTF-8 lines.
 * Start: java -cp target/kart3d.jar gamecenter.GameCenterServer [port] [rooms file]
 */
package gamecenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class GameCenterServer {
    /** Rooms as title, players online, download link, logo colour (RRGGBB). */
    private final List<String[]> rooms = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Each board's scores as {score, session}. */
    private final Map<String, List<String[]>> boards = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : "stubs/gamecenter/rooms.txt");
        System.out.println("game center on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Serves the rooms of the file on the loopback port (0: any free one). */
    public static HttpServer start(int port, String roomsFile) throws IOException {
        GameCenterServer center = new GameCenterServer();
        for (String line : Files.readAllLines(Paths.get(roomsFile))) {
            if (!line.trim().isEmpty()) {
                center.rooms.add(line.split("\\|"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", center::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (NumberFormatException e) {
            reply(exchange, 400, "bad number\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        StringBuilder out = new StringBuilder();
        if (path.equals("/rooms")) {
            int size = Math.max(1, Integer.parseInt(q.getOrDefault("size", "10")));
            int pages = Math.max(1, (rooms.size() + size - 1) / size);
            int page = Math.min(pages, Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))));
            out.append(rooms.size()).append(' ').append(pages).append(' ').append(page).append('\n');
            String host = exchange.getRequestHeaders().getFirst("Host");
            for (int i = (page - 1) * size; i < Math.min(rooms.size(), page * size); i++) {
                String[] r = rooms.get(i);
                out.append(r[0]).append('\t').append(r[1]).append('\t').append(r[2])
                        .append("\thttp://").append(host).append("/logo?room=").append(i).append('\n');
            }
        } else if (path.equals("/logo")) {
            int room = Integer.parseInt(q.getOrDefault("room", "-1"));
            if (room < 0 || room >= rooms.size()) {
                reply(exchange, 404, "no such room\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            BufferedImage logo = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Integer.parseInt(rooms.get(room)[3], 16);
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 48; x++) {
                    logo.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(logo, "png", png);
            reply(exchange, 200, png.toByteArray());
            return;
        } else if (path.equals("/login")) {
            String session = "s" + (sessions.size() + 1) + "-" + Long.toHexString(System.nanoTime());
            sessions.put(session, q.getOrDefault("appId", ""));
            out.append(session).append('\n');
        } else if (path.equals("/score")) {
            String session = q.get("session");
            String board = q.get("board");
            if (session == null || !sessions.containsKey(session) || board == null || !q.containsKey("score")) {
                reply(exchange, 403, "refused\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            boards.computeIfAbsent(board, b -> new ArrayList<>())
                    .add(new String[] {String.valueOf(Integer.parseInt(q.get("score"))), session});
            out.append("ok\n");
        } else if (path.equals("/scores")) {
            List<String[]> scores = new ArrayList<>(boards.getOrDefault(q.getOrDefault("board", ""), new ArrayList<>()));
            scores.sort((a, b) -> Integer.parseInt(b[0]) - Integer.parseInt(a[0]));
            for (String[] s : scores) {
                out.append(s[0]).append('\t').append(s[1]).append('\n');
            }
        } else {
            reply(exchange, 404, "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(exchange, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().equals("/logo") && status == 200
                ? "image/png" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
