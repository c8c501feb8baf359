/*
 * Creates a parameterized QR code ticket through the WeChat service account API and returns the
 * raw JSON reply. getWXQR first gets an access token from getAccessToken, which reuses the entry
 * in the shared TOKENS cache until its stored deadline and otherwise requests a new one. Every
 * HTTP call goes through send, which adds a 30-second timeout and rejects non-2xx statuses.
 */
package dordevio.db;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONObject;

/**
 * 微信服务号接口：先取access_token，再用它生成带参数的二维码ticket。
 * 接口地址取系统属性 wxapi，默认为微信官方地址 https://api.weixin.qq.com 。
 */
public class JdbcWXin {

    /**
     * Shared by every request; only the 10-second connect timeout is set here, and the per-request
     * timeout is added in send.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    //access_token有效期内重复使用（appid+secret -> {token, 到期毫秒}），重新获取会使旧的失效
    private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<>();

    private JdbcWXin() {
    }

    /**
     * 生成二维码ticket
     *
     * @param base
     * @param appid 服务号appid
     * @param secret 服务号secret
     * @param json 二维码请求，如 {"expire_seconds":60,"action_name":"QR_STR_SCENE",...}
     * @return 微信返回的ticket JSON：{"ticket":...,"expire_seconds":...,"url":...}
     * @throws Exception
     */
    public static String getWXQR(JdbcBase base, String appid, String secret, String json) throws Exception {
        String token = getAccessToken(appid, secret);
        // The token is URL-encoded into the query string, and the caller's json body is posted
        // unchanged as UTF-8.
        String res = send(HttpRequest.newBuilder(URI.create(api() + "/cgi-bin/qrcode/create?access_token=" + enc(token)))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)));
        JSONObject jo = JSONObject.fromObject(res);
        if (!jo.containsKey("ticket")) {
            // A reply without a ticket removes the cached token, so the next call requests a new
            // one instead of reusing it until its deadline.
            TOKENS.remove(appid + "\n" + secret);
            throw new Exception("微信二维码获取失败：" + jo.optString("errmsg", res));
        }
        return res;
    }

    private static String getAccessToken(String appid, String secret) throws Exception {
        String key = appid + "\n" + secret;
        Object[] t = TOKENS.get(key);
        // A cached token is reused only while the current time is before its stored deadline; a
        // missing or expired entry falls through to a fresh request.
        if (t != null && System.currentTimeMillis() < (Long) t[1]) {
            return (String) t[0];
        }
        String res = send(HttpRequest.newBuilder(URI.create(api() + "/cgi-bin/token?grant_type=client_credential&appid="
                + enc(appid) + "&secret=" + enc(secret))).GET());
        JSONObject jo = JSONObject.fromObject(res);
        if (!jo.containsKey("access_token")) {
            throw new Exception("微信access_token获取失败：" + jo.optString("errmsg", res));
        }
        String token = jo.getString("access_token");
        //提前5分钟换新
        TOKENS.put(key, new Object[]{token, System.currentTimeMillis() + (jo.optLong("expires_in", 7200) - 300) * 1000});
        return token;
    }

    private static String send(HttpRequest.Builder rb) throws Exception {
        HttpResponse<String> r = HTTP.send(rb.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division lets only statuses 200 to 299 through, and the body of a failed reply
        // is not included in the exception.
        if (r.statusCode() / 100 != 2) {
            throw new Exception("微信接口返回 " + r.statusCode());
        }
        return r.body();
    }

    private static String api() {
        // The property is read on each call, so changing wxapi affects later requests.
        return System.getProperty("wxapi", "https://api.weixin.qq.com");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
