/*
 * Tests the server's WebSocket channel, which opens only when a token file matches the request.
 * token writes that file under files/<unit>/websockmsg, as the component that hands out the
 * channel would. connect then opens a socket with the JDK HttpClient, carrying name, title, unit
 * and key in the URL path. It sends "hello" and queues every text message plus a "closed" marker.
 * A fresh token with the same title gets the text echoed in JSON and the file removed. An old,
 * missing or other-title token gets a refusal and a close.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The WebSocket channel, opened with a token file another component writes. */
class WebSockIT {

    /** The token file, as the component that hands out the channel writes it. */
    private static Path token(String key, String title, long age) throws Exception {
        Path dir = Files.createDirectories(TestApp.webapp().resolve("files/" + TestApp.UNIT + "/websockmsg"));
        // Same layout as the WeChat scan file, with a title in place of the user; age dates it
        // back by that many milliseconds.
        return Files.writeString(dir.resolve(key + ".sock"), "CreateTime：" + (System.currentTimeMillis() - age) + " title：" + title);
    }

    /** Connects, sends "hello" and returns the first message and the close. */
    private static LinkedBlockingQueue<String> connect(String key, String title) throws Exception {
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Pairs in the path are joined by "&&" and the key travels under the name "taken";
        // refusals depend on that key matching the file name.
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
                URI.create("ws://localhost:" + TestApp.port() + "/name=bob&&title=" + title + "&&unit=" + TestApp.UNIT + "&&taken=" + key),
                new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        // The JDK WebSocket delivers one message per request, so each handled text
                        // asks for the next; without it the close or later texts would stall.
                        got.add(data.toString());
                        w.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
                        got.add("closed");
                        return null;
                    }
                }).get(30, TimeUnit.SECONDS);
        ws.sendText("hello", true);
        return got;
    }

    @Test
    void aFreshTokenOpensTheChannelAndTextIsEchoed() throws Exception {
        Path file = token("k" + TestApp.STAMP, "orders", 0);
        LinkedBlockingQueue<String> got = connect("k" + TestApp.STAMP, "orders");
        assertEquals("{\"msg\":\"ok\",\"content\":\"hello\"}", got.poll(20, TimeUnit.SECONDS));
        // The server deletes a token once it has been used.
        assertTrue(Files.notExists(file));
    }

    @Test
    void anOldMissingOrOtherTitleTokenIsRefused() throws Exception {
        // Dated eleven seconds back, past the ten-second window.
        token("old" + TestApp.STAMP, "orders", 11000);
        // Fresh, but written for "bills" while the connection asks for "orders".
        token("other" + TestApp.STAMP, "bills", 0);
        for (String key : new String[]{"old", "other", "none"}) {
            LinkedBlockingQueue<String> got = connect(key + TestApp.STAMP, "orders");
            String msg = got.poll(20, TimeUnit.SECONDS);
            assertTrue(msg.startsWith("{\"msg\":\"未通过连接认证！"), key);
            assertFalse(msg.contains("(-"), msg); // a refused connection leaves the online count as it was
            // After refusing, the server closes the socket, which the listener records as
            // "closed".
            assertEquals("closed", got.poll(5, TimeUnit.SECONDS), key);
        }
    }
}
