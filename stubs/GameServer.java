// Stand-in for the game's server (not rebuilt): answers GET <user_info_url>?access_token=... with the
// user that stubs/users.txt lists for that token, as {"id":...,"name":...}, on loopback at the address
// that the manifest's "user_info_url" setting names. Run from the project's root with the JDK alone:
//   java stubs/GameServer.java
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    public static void main(String[] args) throws Exception {
        String manifest = Files.readString(Path.of("src/main/AndroidManifest.xml"));
        Matcher m = Pattern.compile("\"user_info_url\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) {
            throw new IllegalStateException("no user_info_url in the manifest");
        }
        URI address = URI.create(m.group(1));
        Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(Path.of("stubs/users.txt"))) {
            String[] f = line.trim().split("\\s+", 3);
            if (f.length == 3 && !f[0].startsWith("#")) {
                users.put(f[0], "{\"id\":" + quote(f[1]) + ",\"name\":" + quote(f[2]) + "}");
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            String token = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("access_token")) {
                    token = URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8);
                }
            }
            String user = users.get(token);
            byte[] body = (user != null ? user : "{\"error\":\"unknown access_token\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(user != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("game server stand-in at " + address + " with " + users.size() + " users");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
