package com.brivedex.nimsecurity;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/**
 * Starts embedded Tomcat 7 with the web app of src/test/webapp, whose META-INF/context.xml sets up
 * the plug-in the way a user does in their Tomcat. The hub is the stand-in of stubs/ unless the
 * system properties nimbus.hub and nimbus.hub.data say otherwise; the port is -Dport (8080).
 */
public class NimSecurityServer {

    public static Tomcat start(int port) throws Exception {
        System.getProperties().putIfAbsent("nimbus.hub", "/sample/hub/robot");
        System.getProperties().putIfAbsent("nimbus.hub.data", "stubs/hub.properties");
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(port);
        tomcat.setBaseDir("target/tomcat");
        tomcat.enableNaming();
        // the class path of exec:java is not the system class loader's
        tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath())
                .setParentClassLoader(NimSecurityServer.class.getClassLoader());
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).getServer().await();
    }
}
