import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the two WeChat official-account API calls JdbcWXin makes:
 * GET /cgi-bin/token?grant_type=client_credential&appid=..&secret=.. and
 * POST /cgi-bin/qrcode/create?access_token=.. with the QR request JSON.
 * Start: java stubs/wechat/WeChatStub.java [port]   (prints "WeChatStub <port>"), then start the
 * program with -Dwxapi=http://localhost:<port>.
 */
public class WeChatStub {

    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // access_token -> appid
    private HttpServer server;

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cgi-bin/token", this::token);
        server.createContext("/cgi-bin/qrcode/create", this::qrcode);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String appid = q.getOrDefault("appid", ""), secret = q.getOrDefault("secret", "");
        // Any non-empty appid and secret get a token in this stub, unlike WeChat, which rejects a
        // secret that does not match the account.
        if (!"client_credential".equals(q.get("grant_type")) || appid.isEmpty() || secret.isEmpty()) {
            reply(ex, "{\"errcode\":40013,\"errmsg\":\"invalid appid\"}");
            return;
        }
        String token = b64(appid + ":" + secret + ":" + System.nanoTime());
        // Tokens stay valid for as long as the stub runs, although the reply says 7200 seconds;
        // WeChat expires them after that time.
        tokens.put(token, appid);
        reply(ex, "{\"access_token\":\"" + token + "\",\"expires_in\":7200}");
    }

    private void qrcode(HttpExchange ex) throws IOException {
        String appid = tokens.get(query(ex).getOrDefault("access_token", ""));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only scene_str is read, so a request that gives a numeric scene_id gets errcode 40097
        // here, while WeChat accepts scene_id.
        String scene = find(body, "\"scene_str\"\\s*:\\s*\"([^\"]*)\"");
        if (appid == null || !"POST".equals(ex.getRequestMethod())) {
            reply(ex, "{\"errcode\":40001,\"errmsg\":\"invalid credential, access_token is invalid or not latest\"}");
        } else if (scene == null) {
            reply(ex, "{\"errcode\":40097,\"errmsg\":\"invalid args\"}");
        } else {
            String expire = find(body, "\"expire_seconds\"\\s*:\\s*(\\d+)");
            String ticket = b64(appid + "/" + scene);
            reply(ex, "{\"ticket\":\"" + ticket + "\",\"expire_seconds\":" + (expire == null ? 60 : Math.min(Long.parseLong(expire), 2592000))
                    + ",\"url\":\"http://weixin.qq.com/q/" + Integer.toHexString(ticket.hashCode()) + "\"}");
        }
    }

    private static String find(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; encoding=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("WeChatStub " + new WeChatStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }
}
