/*
 * Sends one HTTP request with HttpURLConnection and returns the response body as text.
 * getWebRequestResult encodes the parameters once with encodeParams, then either appends them to
 * the URL or writes them as the request body, depending on the method. charsetOf picks the
 * decoding charset from the response Content-Type, and readAll drains the success or error stream
 * with it. A non-2xx response becomes an IOException that carries at most 200 characters of the
 * error body.
 */
package dordevio.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 简单的HTTP请求：GET参数放在URL查询串中，POST参数作为表单放在请求体中，返回响应文本。
 */
public class JdbcWebRequest {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private JdbcWebRequest() {
    }

    /**
     * 发送请求并返回响应体文本，响应码不是2xx时抛出异常
     *
     * @param url 地址
     * @param method GET 或 POST（其他方法按GET方式传参）
     * @param headers 请求头，可为null
     * @param params 参数，可为null
     * @return 响应文本
     * @throws Exception
     */
    public static String getWebRequestResult(String url, String method, Map<String, String> headers,
            Map<String, String> params) throws Exception {
        if (url == null || url.isEmpty()) {
            throw new IOException("请求地址为空！");
        }
        // A null or empty method means GET; any other value is trimmed and upper-cased, so " post"
        // becomes POST.
        String m = (method == null || method.isEmpty()) ? "GET" : method.trim().toUpperCase();
        String query = encodeParams(params);
        // Only POST and PUT carry the parameters in the body; every other method, DELETE included,
        // puts them in the query string.
        boolean body = m.equals("POST") || m.equals("PUT");
        String target = url;
        if (!body && !query.isEmpty()) {
            // Joins with & when the URL already has a query, e.g. /a?x=1 with {y=2} becomes
            // /a?x=1&y=2.
            target += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        try {
            conn.setRequestMethod(m);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            boolean hasType = false;
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() == null || h.getValue() == null) {
                        continue;
                    }
                    if (h.getKey().equalsIgnoreCase("Content-Type")) {
                        hasType = true;
                    }
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (body) {
                // The form content type is added only when no caller header matched Content-Type
                // case-insensitively, so a caller's own type is kept for the same form-encoded
                // body.
                if (!hasType) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                }
                byte[] data = query.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // The declared length is the UTF-8 byte count, not the character count, so
                // multi-byte text is sent with the right length.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = conn.getResponseCode();
            // The charset is read before the status check because both the error body and the
            // success body are decoded with it.
            Charset cs = charsetOf(conn.getContentType());
            if (code < 200 || code >= 300) {
                String err = "";
                try (InputStream es = conn.getErrorStream()) {
                    if (es != null) {
                        err = readAll(es, cs);
                    }
                } catch (IOException e) {
                }
                if (err.length() > 200) {
                    err = err.substring(0, 200);
                }
                // The message uses the original url, so query parameters appended above do not
                // appear in it.
                throw new IOException("请求失败[" + code + "]：" + url + (err.isEmpty() ? "" : " " + err));
            }
            try (InputStream in = conn.getInputStream()) {
                return readAll(in, cs);
            }
        } finally {
            // Runs on every path, including the exception thrown for a failed status.
            conn.disconnect();
        }
    }

    private static String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                // Entries with a null key are skipped and null values become empty, e.g. {a="x y",
                // b=null} encodes as a=x+y&b=; the order follows the map's iteration.
                if (p.getKey() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        // substring(8) drops the eight characters of "charset=" and quotes are
                        // removed, so charset="ISO-8859-1" yields ISO-8859-1; an unknown name
                        // breaks out of the loop to the UTF-8 default.
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String readAll(InputStream in, Charset cs) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        // Bytes are collected first and decoded once, so a multi-byte character split across two
        // reads is not broken.
        return new String(bos.toByteArray(), cs);
    }
}
