/*
 * Stand-in for the Nimbus hub, a server that commands other machines: a plain in-process hub that
 * answers from the users, ACLs and probes of the data file that the system property
 * nimbus.hub.data names (see stubs/hub.properties).
 */
package com.brivedex.nimbus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Hub {

    private static Hub instance;

    private final Properties data = new Properties();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final List<String> probeLogins = new CopyOnWriteArrayList<String>();

    /**
     * The hub at the given address; the data file is read once.
     */
    public static synchronized Hub at(String address) throws NimException {
        String file = System.getProperty("nimbus.hub.data");
        if (null == address || null == file) {
            throw new NimException(2, "no hub configured");
        }
        if (null == instance) {
            Hub hub = new Hub();
            try (InputStream in = new FileInputStream(file)) {
                hub.data.load(in);
            } catch (IOException ex) {
                throw new NimException(2, "hub data: " + ex.getMessage());
            }
            instance = hub;
        }
        return instance;
    }

    /**
     * The probes logged in to this hub, each as "name version company".
     */
    public List<String> getProbeLogins() {
        return probeLogins;
    }

    void loginProbe(String probe) {
        probeLogins.add(probe);
    }

    String login(String user, String password) throws NimException {
        if (null == password || !password.equals(data.getProperty("user." + user + ".password"))) {
            throw new NimException(4, "login failed for " + user);
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        return sid;
    }

    /**
     * @param sid if not null, the command runs as the user of this sid
     */
    public PDS request(String command, PDS args, String sid) throws NimException {
        if ("user_info".equals(command)) {
            return userInfo(null == sid ? args.getString("user") : sessions.get(sid));
        } else if ("hubsec_list".equals(command) && "acls".equals(args.getString("_section"))) {
            return acl(args.getString("_profile"));
        } else if ("get_access_level".equals(command)) {
            return accessLevel(args.getString("sid"), args.getString("address"));
        }
        throw new NimException(3, "command not supported: " + command);
    }

    private PDS userInfo(String user) throws NimException {
        if (null == user || null == data.getProperty("user." + user + ".password")) {
            throw new NimException(4, "unknown user or sid");
        }
        String userId = data.getProperty("user." + user + ".user_id");
        PDS sid = new PDS();
        sid.put("type", null == userId ? 0 : 2);
        PDS info = new PDS();
        info.put("sid", sid);
        info.put("acl", data.getProperty("user." + user + ".acl"));
        info.put("user_id", userId);
        return info;
    }

    private PDS acl(String name) throws NimException {
        String prefix = "acl." + name + ".";
        PDS acl = new PDS();
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String entry = key.substring(prefix.length());
                String value = data.getProperty(key);
                acl.put(entry, "alarmfilter".equals(entry) ? value.getBytes(StandardCharsets.UTF_8) : value);
            }
        }
        if (!acl.keys().hasMoreElements()) {
            throw new NimException(4, "unknown ACL " + name);
        }
        return acl;
    }

    private PDS accessLevel(String sid, String address) throws NimException {
        if (!sid.equals(data.getProperty("probe." + address + ".sid"))) {
            throw new NimException(4, "invalid sid for probe " + address);
        }
        PDS out = new PDS();
        out.put("access_level", Integer.valueOf(data.getProperty("probe." + address + ".access_level")));
        return out;
    }
}
