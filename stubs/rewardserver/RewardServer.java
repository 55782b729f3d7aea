package rewardserver;

import com.drateno.advert.rewardgame.RewardGameJsonUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the reward game's server (a game's server is not rebuilt here), on the JDK's
 * HttpServer at the reward_server address of rewardgame.properties. POST /reward/collect takes the
 * SDK's form, checks its sign (HMAC-SHA256 of the form before "&sign=") with the same secret_key,
 * and grants each reward_collect_id once: a repeat or a bad sign is refused with 403.
 */
public class RewardServer {

    private static HttpServer server;
    private static final Set<String> collected = new HashSet<>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Properties settings = new Properties();
        try (InputStream in = RewardServer.class.getResourceAsStream("/rewardgame.properties")) {
            settings.load(in);
        }
        final String secretKey = settings.getProperty("secret_key");
        URI address = URI.create(settings.getProperty("reward_server"));
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/reward/collect", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int at = form.lastIndexOf("&sign=");
                String id = form.replaceAll(".*&reward_collect_id=([^&]*).*", "$1");
                int status = 403;
                String answer;
                if (at < 0 || !signOf(form.substring(0, at), secretKey).equals(form.substring(at + 6))) {
                    answer = "{\"error\":\"bad sign\"}";
                } else if (!collect(id)) {
                    answer = "{\"error\":\"already collected\"}";
                } else {
                    status = 200;
                    answer = "{\"reward_collect_id\":\"" + id + "\",\"granted\":true}";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    private static synchronized boolean collect(String id) {
        return collected.add(id);
    }

    private static String signOf(String data, String secretKey) {
        try {
            return RewardGameJsonUtil.sign(data, secretKey);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
