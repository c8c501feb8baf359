/*
 * Pushes text messages to WebSocket clients grouped by unit and message title. A client packs its
 * parameters into one path segment; onOpen parses them, accepts the connection only if a matching
 * one-time token file appears in the unit's websockmsg folder within about ten seconds, and then
 * adds the endpoint to the shared set for its unit-title key. The static sendMessage broadcasts to
 * every endpoint in one such set, and onClose removes the endpoint and lowers the shared online
 * count once.
 */
package dordevio.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import dordevio.dao.SysDao;

/**
 *
 * 用于消息推送
 */
@ServerEndpoint("/{pp}")
public class mcWebSock {

    //静态变量，用来记录当前在线连接数。应该把它设计成线程安全的。
    private static int onlineCount = 0;
    //标识连接用户
    private String unit = "";
    private String username = "";
    private String msgtitle = "";
    private String taken = "";
    /**
     * counted records whether this endpoint raised onlineCount, so onClose lowers it only for
     * accepted connections; rejected ones are closed too and still trigger onClose.
     */
    private boolean counted = false;
    //concurrent包的线程安全Set，用来存放每个客户端对应的mcWebSock对象,所有用户的通道
    private static final ConcurrentHashMap<String, CopyOnWriteArraySet> MCWEBSOCKMAP = new ConcurrentHashMap<>();
    //与某个客户端的连接会话
    private Session session;

    /**
     * 消息发送事件
     *
     * @param message
     * @param session
     * @return
     */
    @OnMessage
    public String onMessage(String message, Session session) {
        // The returned string is sent back to the same client, echoing the message inside a JSON
        // envelope.
        return "{\"msg\":\"ok\",\"content\":\"" + message + "\"}";
    }

    /**
     * 连接初始化事件
     *
     * @param pp
     * @param session
     * @throws java.lang.Exception
     */
    @OnOpen
    public void onOpen(@PathParam("pp") String pp, Session session) throws Exception {
        parseParam(pp);
        // The session is stored before the check so the rejection message below can be sent on it.
        this.session = session;
        // The count is read before this connection is added, so 100 still passes and a 101st
        // connection is admitted. checkTokenByFile can block this thread for about ten seconds.
        if (checkTokenByFile(taken) && getOnlineCount() <= 100) {
            CopyOnWriteArraySet<mcWebSock> wsset = MCWEBSOCKMAP.get(getMapKey(unit, msgtitle));
            if (wsset == null) {
                wsset = new CopyOnWriteArraySet<>();
            }
            wsset.add(this);
            MCWEBSOCKMAP.put(getMapKey(unit, msgtitle), wsset);//加入map中
            // This is the same lock getOnlineCount takes, so reads and updates of the count are
            // serialized.
            synchronized (mcWebSock.class) {
                onlineCount++; //在线数加1
                counted = true;
            }
        } else {
            sendMessage("{\"msg\":\"未通过连接认证！(" + getOnlineCount() + ")\",\"content\":\"\"}");
            session.close();
        }
    }

    /* 监听连接错误事件 */
    @OnError
    public void onError(Throwable t) {
    }

    //监听断开连接事件
    @OnClose
    public void onClose() {
        // Also runs for rejected connections; removing an endpoint that is not in the set changes
        // nothing.
        CopyOnWriteArraySet wsset = MCWEBSOCKMAP.get(getMapKey(unit, msgtitle));
        if (wsset != null) {
            wsset.remove(this);
        }
        synchronized (mcWebSock.class) {
            if (counted) {
                onlineCount--;//在线人数-1
                counted = false;
            }
        }
    }

    /**
     * 发送消息
     *
     * @param unit
     * @param msgtitle
     * @param message
     * @throws java.lang.Exception
     */
    public static void sendMessage(String unit, String msgtitle, String message) throws Exception {
        CopyOnWriteArraySet wsset = MCWEBSOCKMAP.get(getMapKey(unit, msgtitle));
        if (wsset != null) {
            // CopyOnWriteArraySet iterates over a snapshot, so endpoints joining or leaving
            // mid-broadcast do not disturb the loop; a failed send stops the loop and reaches the
            // caller.
            for (Object wso : wsset) {
                mcWebSock ws = (mcWebSock) wso;
                ws.sendMessage(message);
            }
        }
    }

    private void sendMessage(String message) throws Exception {
        this.session.getBasicRemote().sendText(message);
    }

    private void parseParam(String pp) {
        if (pp == null || pp.isEmpty()) {
            return;
        }
        // Pairs are separated by && and the key is stripped with replace, so name=bob&&unit=u1
        // sets username bob and unit u1; absent keys keep their empty defaults.
        String[] ps = pp.split("&&");
        if (ps.length > 0) {
            for (String p : ps) {
                if (p.contains("name=")) {
                    this.username = p.replace("name=", "");
                }
                if (p.contains("title=")) {
                    this.msgtitle = p.replace("title=", "");
                }
                if (p.contains("unit=")) {
                    this.unit = p.replace("unit=", "");
                }
                if (p.contains("taken=")) {
                    this.taken = p.replace("taken=", "");
                }
            }
        }
    }

    public static String getMapKey(String unit, String msgtitle) {
        // For example unit u1 and title news give u1-news.
        return unit + "-" + msgtitle;
    }

    public static synchronized int getOnlineCount() {
        return onlineCount;
    }

    private boolean checkTokenByFile(String key) throws Exception {
        String uploadPath = SysDao.getMesaPropInfo("uploadpath");
        // An empty uploadpath property falls back to files.
        uploadPath = uploadPath.isEmpty() ? "files" : uploadPath;
        String path = getClass().getClassLoader().getResource("../../").toURI().getPath();
        path = path + "/" + uploadPath + "/" + unit + "/websockmsg";
        File wxdir = new File(path);
        if (!wxdir.exists()) {//消息文件夹未创建
            return false;
        }
        File wxfile = new File(path + "/" + key + ".sock");
        boolean have = false;
        int tt = 0;
        // Polls up to 20 times at 500 ms intervals, so a token file written shortly after the
        // connection attempt is still found.
        while (have == false && tt++ < 20) {
            have = wxfile.exists();
            if (have) {
                break;
            }
            Thread.sleep(500);
        }
        if (wxfile.exists()) {
            int bufferSize = 2048;
            char[] chars = new char[bufferSize];
            InputStreamReader isr = new InputStreamReader(new FileInputStream(wxfile), "UTF-8");
            BufferedReader input = new BufferedReader(isr);
            input.read(chars, 0, bufferSize);
            // new String(chars) keeps unused buffer slots as NUL characters; trim removes them
            // because they sort below a space.
            String content = new String(chars).trim();
            input.close();
            // Fields are space-separated and recognized by labels ending in a full-width colon.
            String params[] = content.split(" ");
            String createtime = "";
            String title = "";
            for (String pp : params) {
                if (pp.contains("CreateTime：")) {
                    createtime = pp.replace("CreateTime：", "");
                } else if (pp.contains("title：")) {
                    title = pp.replace("title：", "");
                }
            }
            // The file is deleted before the checks, so each token serves one connection attempt
            // only.
            wxfile.delete();
            // The token must carry this client's title and be under 10000 ms old; a non-numeric
            // CreateTime makes parseLong throw out of onOpen.
            if (!createtime.isEmpty() && msgtitle.equals(title)
                    && (System.currentTimeMillis() - Long.parseLong(createtime)) < 10000) {
                return true;
            }
        }
        return false;
    }
}
