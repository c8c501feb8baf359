/*
 * Shared harness for the integration tests. port() copies the built webapp to a temp folder and
 * starts Tomcat through Launcher on its first call, so every test in the JVM talks to one server.
 * setupUnit configures the test unit once and admin() logs in on a fresh session. Client wraps
 * java.net.http with its own cookie store, so each Client is its own session. sql and db reach the
 * unit's database directly to seed rows and check results, and sessionAttribute reads server
 * session state in-process.
 */
package dordevio;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.startup.Tomcat;

import dordevio.start.Launcher;
import net.sf.json.JSONObject;

/**
 * The program as the README starts it, once per test run: a copy of the exploded webapp on a free
 * port, and one unit set up through setDBP and setDBT against the local MariaDB
 * (account from DB_USER / DB_PASSWORD, default dordevio / dordevio).
 */
public final class TestApp {

    /**
     * The current milliseconds mod 1e9, written in base 36, give each run new unit and database
     * names; a remainder of 123456789 gives "21i3v9", and no stamp is longer than six characters.
     */
    public static final String STAMP = Long.toString(System.currentTimeMillis() % 1000000000L, 36);
    public static final String UNIT = "u" + STAMP;
    public static final String DB = "t" + STAMP;
    /**
     * Fixed system and unit developer ids sent with setDBP; UnitConfigIT expects editdbinfo to
     * demand UDSID.
     */
    public static final String SDSID = "sys-dev-id";
    public static final String UDSID = "unit-dev-id";
    /**
     * The database account can be set from the environment, with a fallback when unset.
     */
    public static final String DB_USER = System.getenv().getOrDefault("DB_USER", "dordevio");
    public static final String DB_PASSWORD = System.getenv().getOrDefault("DB_PASSWORD", "dordevio");

    /**
     * Set once under the class lock by port() and setupUnit, then shared by all tests.
     */
    private static Tomcat tomcat;
    private static Path webapp;
    private static String setupReply;

    private TestApp() {
    }

    /**
     * Port 0 lets the system choose a free port; getLocalPort reports the one actually bound, and
     * later calls return it without starting anything.
     */
    public static synchronized int port() throws Exception {
        if (tomcat == null) {
            webapp = Files.createTempDirectory("dordevio-webapp");
            // The path is relative to the working directory, so the exploded webapp must already
            // be built there.
            copy(Paths.get("target/dordevio-1.0"), webapp);
            tomcat = Launcher.start(0, webapp.toString());
        }
        return tomcat.getConnector().getLocalPort();
    }

    public static Path webapp() throws Exception {
        // Calling port() makes sure webapp has been assigned before it is returned.
        port();
        return webapp;
    }

    /** setDBP then setDBT for the test unit, once; returns setDBT's reply. */
    public static synchronized String setupUnit() throws Exception {
        // Only setDBP's reply is checked; setDBT's reply is kept as it is and returned on later
        // calls.
        if (setupReply == null) {
            Client c = new Client();
            c.get("login"); // a browser opens the login page first; setDBP must still find db.properties
            // The extra getable field is spliced into the unit parameters.
            String dbp = c.post("setDBP", "p", unitParams(UNIT, UDSID, ",\"getable\":\"1\""));
            // Anything but the exact success text stops setup with setDBP's reply.
            if (!dbp.equals("配置成功!")) {
                throw new IllegalStateException("setDBP: " + dbp);
            }
            setupReply = c.post("setDBT", "unit", UNIT, "udsid", UDSID);
        }
        return setupReply;
    }

    /**
     * Builds the JSON by concatenation; extra is placed before the closing brace, so it must start
     * with a comma or be empty.
     */
    public static String unitParams(String unit, String udsid, String extra) {
        return "{\"sdsid\":\"" + SDSID + "\",\"udsid\":\"" + udsid + "\",\"unit\":\"" + unit + "\",\"dburl\":\""
                + System.getenv().getOrDefault("DB_HOST", "localhost") + "\",\"dn\":\"" + DB + "\",\"dbun\":\"" + DB_USER
                + "\",\"pwd\":\"" + DB_PASSWORD + "\",\"dbsys\":\"mysql\",\"company\":\"测试公司\"" + extra + "}";
    }

    /** A session attribute of the client's session, as the server holds it. */
    public static Object sessionAttribute(Client c, String name) throws Exception {
        // The root webapp context has the empty name; the session is found by the client's
        // JSESSIONID, and the result is null when the server has no such session.
        Context ctx = (Context) tomcat.getHost().findChild("");
        Session s = ctx.getManager().findSession(c.cookie("JSESSIONID"));
        return s == null ? null : s.getSession().getAttribute(name);
    }

    /** A client logged in to the test unit as admin. */
    public static Client admin() throws Exception {
        // Setup comes first, since the login needs the configured unit.
        setupUnit();
        Client c = new Client();
        String reply = c.login(UNIT, "admin", "admin");
        if (!reply.equals("ok")) {
            throw new IllegalStateException("login: " + reply);
        }
        return c;
    }

    /** A folder and a table in it (on the unit's own database) with text fields, through editGETable; returns the table id. */
    public static String table(Client designer, String name, String... fields) throws Exception {
        // The first call makes a folder (empty selid, newdir "<name>目录"); the second makes the
        // table inside it by passing the folder's id as selid.
        String dir = JSONObject.fromObject(designer.post("editGETable", "case", "addtable", "geTable",
                "{\"selid\":\"\",\"newdir\":\"" + name + "目录\",\"outdbid\":\"0\",\"outdbmap\":\"\",\"selfdbtname\":\"\"}")).getString("id");
        String tid = JSONObject.fromObject(designer.post("editGETable", "case", "addtable", "geTable",
                "{\"selid\":\"" + dir + "\",\"newdir\":\"" + name + "\",\"outdbid\":\"0\",\"outdbmap\":\"\",\"selfdbtname\":\"\"}")).getString("id");
        for (String field : fields) {
            // Each field is added as a text field whose name and title are the same; any reply
            // without "ok" stops the test.
            String reply = designer.post("editGETable", "case", "addfield", "geTable", "{\"getableid\":\"" + tid + "\",\"fieldname\":\"" + field
                    + "\",\"fieldtitle\":\"" + field + "\",\"fieldtype\":\"文本\",\"dataspeci\":\"\",\"dbdataspeci\":\"\",\"default\":\"\",\"fdbname\":\"\","
                    + "\"dirhide\":\"false\",\"readonly\":\"false\",\"notnull\":\"false\",\"state\":\"\",\"fieldwidth\":\"\",\"lockcond\":\"\",\"outdbfield\":\"\",\"content\":\"{}\"}");
            if (!reply.contains("\"ok\"")) {
                throw new IllegalStateException("addfield: " + reply);
            }
        }
        return tid;
    }

    /** A connection as the test account to database db ("" for none). */
    public static Connection db(String db) throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver"); // registered for the test's class loader too (the webapp registered its own)
        // With db "" the URL has no schema after the slash, so the connection has no default
        // database.
        return DriverManager.getConnection("jdbc:mysql://" + System.getenv().getOrDefault("DB_HOST", "localhost") + "/" + db
                + "?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=UTF-8", DB_USER, DB_PASSWORD);
    }

    /** Runs SQL with bound values on database db ("" for none); returns the first column of a result. */
    public static List<String> sql(String db, String sql, Object... params) throws Exception {
        // Values are bound in order to 1-based placeholders, and both the connection and the
        // statement close on return.
        try (Connection conn = db(db); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<String> list = new ArrayList<>();
            // execute returns false for updates and inserts, which then give an empty list; for
            // queries only column 1 of each row is read, as a string.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                }
            }
            return list;
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (var paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The relative part is resolved by its string form, so paths from one file system
                // can be used under the target.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else if (p.getFileName().toString().equals("db.properties")) { // the shipped file, not an earlier run's
                    // The copy comes from the source resources instead of the built folder.
                    Files.copy(Paths.get("src/main/resources/db.properties"), t);
                } else if (!p.getFileName().toString().endsWith(".db.properties")) { // no unit settings of earlier runs
                    Files.copy(p, t);
                }
            }
        }
    }

    /** An HTTP client with its own cookies (its own session). */
    public static class Client {

        /**
         * Each Client has its own cookie store, so it keeps its own JSESSIONID and server session.
         */
        private final CookieManager cookies = new CookieManager();
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();

        public String get(String path) throws Exception {
            // send decodes the body as UTF-8.
            return send(HttpRequest.newBuilder(uri(path)).GET().build()).body();
        }

        public HttpResponse<String> send(HttpRequest request) throws Exception {
            return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        }

        /**
         * Returns raw bytes for replies that are not text.
         */
        public HttpResponse<byte[]> sendBytes(HttpRequest request) throws Exception {
            return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        }

        public String post(String path, String... nameValues) throws Exception {
            Map<String, String> form = new LinkedHashMap<>();
            // Arguments come as name, value pairs: post("x","a","1","b","2") sends "a=1&b=2"; an
            // odd count throws, and a repeated name keeps its first position but the last value.
            for (int i = 0; i < nameValues.length; i += 2) {
                form.put(nameValues[i], nameValues[i + 1]);
            }
            // URLEncoder writes spaces as "+" and encodes the Chinese text as UTF-8 percent
            // escapes.
            String body = form.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            return send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build()).body();
        }

        /** A multipart POST with one file. */
        public String upload(String path, String filename, byte[] content) throws Exception {
            // nanoTime gives each request its own boundary.
            String boundary = "----dordevio" + System.nanoTime();
            // One part named "file", framed by CRLFs, then the closing boundary with its trailing
            // "--".
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            body.write(head);
            body.write(content);
            body.write(tail);
            return send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build()).body();
        }

        /** The login page, then the captcha the server drew, then the login itself. */
        public String login(String unit, String username, String password) throws Exception {
            get("login?unit=" + unit);
            get("captcha");
            // The login page comes first, then the captcha request, then the code is read from the
            // server session instead of the image; with no code an empty vcode is sent.
            Object code = sessionAttribute(this, "usercaptcha");
            return post("login", "unit", unit, "username", username, "password", password,
                    "vcode", code == null ? "" : code.toString(), "remember", "0");
        }

        /**
         * First cookie with that name, or null if there is none.
         */
        public String cookie(String name) {
            return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name))
                    .map(HttpCookie::getValue).findFirst().orElse(null);
        }

        /**
         * Every request builds its URI through port(), so the first request starts the server.
         */
        public URI uri(String path) throws Exception {
            return URI.create("http://localhost:" + port() + "/" + path);
        }
    }
}
