/*
 * Starts an embedded Tomcat that serves an exploded webapp directory as the root context. It is
 * used either from main, which takes the port and directory from system properties and then blocks
 * in await until shutdown, or from callers that keep the returned Tomcat. start wires the
 * connector, a work directory, the default servlet, MIME mappings, resources and the session
 * manager, and only then starts the server.
 */
package dordevio.start;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.catalina.startup.Tomcat;

/**
 * 启动嵌入式Tomcat 9，部署展开的webapp（默认 target/dordevio-1.0，端口8080）。
 * 设置：-Dport=端口 -Dwebapp=目录
 */
public class Launcher {

    public static Tomcat start(int port, String webapp) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File docBase = new File(webapp).getAbsoluteFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        // The work directory sits beside the webapp and is named per port, so servers on different
        // ports do not share work files.
        tomcat.setBaseDir(new File(docBase.getParentFile(), "tomcat." + port).getPath());
        // Called for its side effect: it creates the HTTP connector on the port set above.
        tomcat.getConnector();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context ctx = tomcat.addWebapp("", docBase.getPath());
        Tomcat.addServlet(ctx, "default", "org.apache.catalina.servlets.DefaultServlet");
        ctx.addServletMappingDecoded("/", "default");
        Tomcat.addDefaultMimeTypeMappings(ctx);
        // the settings files under WEB-INF/classes are rewritten at run time: read them fresh
        StandardRoot resources = new StandardRoot(ctx);
        resources.setCachingAllowed(false);
        ctx.setResources(resources);
        StandardManager manager = new StandardManager();
        // A null pathname stops the manager from saving sessions to a file, so each start begins
        // with none.
        manager.setPathname(null);
        ctx.setManager(manager);
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080), System.getProperty("webapp", "target/dordevio-1.0")).getServer().await();
    }
}
