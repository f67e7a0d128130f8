/*
 * Starts the sample web app in embedded Tomcat through NimSecurityServer on a free port, then logs
 * in over HTTP and checks what the app answers. Each login sends either a Basic header or the SSO
 * headers (type, token, probe and user). The answer has two lines: the principal (JSON that
 * UserPrincipal.parse reads back, or a probe's name and access level) and the list of granted
 * roles. All tests share the static tomcat and url set in start(). The @Order(1) test must run
 * before any other login. Two tests skip HTTP and call LoginManager.getRoles and LoginModule
 * directly.
 */
package com.brivedex.nimsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivedex.nimbus.Hub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.sql.DataSource;

import org.apache.catalina.core.StandardContext;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The login jobs over HTTP, against the sample web app of NimSecurityServer, the NIS sample rows
 * and the hub stand-in's stubs/hub.properties.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

    /**
     * Probe address sent in the probe header of the SSO logins; it is the default nimbus.hub value
     * that NimSecurityServer.start sets, with "/probe" appended.
     */
    private static final String PROBE = "/sample/hub/robot/probe";

    /**
     * Set once in start() and read by every test; stop() shuts it down after the last test.
     */
    private static Tomcat tomcat;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes Tomcat pick a free port, so the next line reads the bound port back from
        // the connector instead of assuming one.
        tomcat = NimSecurityServer.start(0);
        // The web app is mounted at the empty context path, so every request goes to the server
        // root.
        url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/";
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    /** The probe logs in once per class loader, so this runs before any other login. */
    @Test
    @Order(1)
    void loginModuleLogsItsProbeInOnceAndOnlyLogsAFailure() throws Exception {
        String hub = System.clearProperty("nimbus.hub");
        try {
            new LoginModule().initialize(new Subject(), null, Collections.<String, Object>emptyMap(),
                    Collections.<String, Object>emptyMap());
        } finally {
            // The finally restores the address even if initialize throws. hub is never null here,
            // because start() always sets the property, so setProperty gets no null value.
            System.setProperty("nimbus.hub", hub);
        }
        // Hub.at returns the single hub instance, and probes is its live list, so the assertion
        // below also sees logins made after this line.
        List<String> probes = Hub.at(hub).getProbeLogins();
        // The failed attempt above must have added nothing.
        assertTrue(probes.isEmpty());
        login(basic("alice", "alicepw"));
        login(basic("operator", "operpw"));
        // Two user logins give exactly one entry, in the "name version company" form of
        // NimInfo.toString. The earlier failure did not stop the later probe login.
        assertEquals(Arrays.asList("service_host 1.33 Brivedex"), probes);
    }

    @Test
    void accountContactLogsInWithBasic() throws Exception {
        // r[0] is the principal's JSON and r[1] is the roles line.
        String[] r = login(basic("alice", "alicepw"));
        AccountUserPrincipal p = (AccountUserPrincipal) UserPrincipal.parse(r[0]);
        assertEquals("Acme", p.getAccountName());
        assertEquals(11, p.getContactId());
        assertEquals(set("acme-east", "acme-west"), p.getVisibleOrigins());
        // roles(r) only holds roles that the servlet asks about (its fixed list plus the ACL's
        // entries), so the set must match exactly: alice gets no nimbus-write or manager roles.
        assertEquals(set("logged-in-user", "SDP", "Reports", "nimbus-read"), roles(r));
    }

    @Test
    void hubUserLogsInWithBasic() throws Exception {
        String[] r = login(basic("operator", "operpw"));
        NimbusUserPrincipal p = (NimbusUserPrincipal) UserPrincipal.parse(r[0]);
        assertEquals(UserPrincipal.UserType.NIMBUS, p.getType());
        // The alarm filter comes back as a map of filter field to value.
        assertEquals("hq", p.getAlarmfilter().get("Origin"));
        assertEquals("5", p.getAlarmfilter().get("SeverityLevel"));
        assertEquals(set("logged-in-user", "SDP", "Reports", "Basic Management", "manager-gui",
                "manager-script", "nimbus-read", "nimbus-write"), roles(r));
    }

    @Test
    void administratorWithoutAclIsSuperuserAndAccountLinkLogsInAsContact() throws Exception {
        String[] r = login(basic("administrator", "adminpw"));
        // This user has no ACL, and the login gives the principal the Superuser ACL, which grants
        // nimbus-super.
        assertEquals("Superuser", UserPrincipal.parse(r[0]).getAcl());
        assertTrue(roles(r).contains("nimbus-super"));

        // A hub login that resolves to an account contact, so the cast to AccountUserPrincipal
        // must hold.
        r = login(basic("linked", "linkedpw"));
        AccountUserPrincipal p = (AccountUserPrincipal) UserPrincipal.parse(r[0]);
        assertEquals(1, p.getAccountId());
        assertEquals(set("acme-east", "acme-west"), p.getVisibleOrigins());
        assertEquals(set("logged-in-user", "SDP", "Reports", "nimbus-read"), roles(r));
    }

    @Test
    void ldapUserLogsInWithBasic() throws Exception {
        String[] r = login(basic("ldapuser", "ldappw"));
        NimbusUserPrincipal p = (NimbusUserPrincipal) UserPrincipal.parse(r[0]);
        // The principal's name is the LDAP DN, not the login name that was sent.
        assertEquals("uid=ldapuser,ou=people", p.getName());
        assertEquals(UserPrincipal.UserType.LDAP, p.getType());
        assertEquals("ops", p.getLDAPGroup());
        assertEquals(set("logged-in-user", "SDP", "Reports", "nimbus-read", "nimbus-write",
                "nimbus-admin"), roles(r));
    }

    @Test
    void probeLogsInWithSso() throws Exception {
        // A probe logs in with its sid as the token. The user header is null, so request() leaves
        // it out.
        String[] r = login(sso("probe", "probe-sid-1", PROBE, null));
        // A ProbePrincipal is not a UserPrincipal, so the servlet prints its name (the probe
        // address) and its access level instead of JSON.
        assertEquals(PROBE + " admin", r[0]);
        assertEquals(set("logged-in-user", "nimbus-read", "nimbus-write", "nimbus-admin"), roles(r));
    }

    @Test
    void probeUserLogsInWithoutPassword() throws Exception {
        // probeUser uses the probe's sid in place of a password and logs in as the user named in
        // the user header. The three logins cover an account contact, a hub user and an LDAP user.
        String[] r = login(sso("probeUser", "probe-sid-1", PROBE, "alice"));
        assertEquals("Acme", ((AccountUserPrincipal) UserPrincipal.parse(r[0])).getAccountName());

        r = login(sso("probeUser", "probe-sid-1", PROBE, "operator"));
        NimbusUserPrincipal p = (NimbusUserPrincipal) UserPrincipal.parse(r[0]);
        assertEquals(UserPrincipal.UserType.NIMBUS, p.getType());
        // The hub user's principal carries the probe's sid.
        assertEquals("probe-sid-1", p.getSid());

        r = login(sso("probeUser", "probe-sid-1", PROBE, "ldapuser"));
        assertEquals(UserPrincipal.UserType.LDAP, UserPrincipal.parse(r[0]).getType());
        assertTrue(roles(r).contains("nimbus-admin"));
    }

    @Test
    void refusalsAnswer401() throws Exception {
        // Refusals cover a wrong password, users refused by the sample data, and bad SSO requests.
        // Those are a wrong sid for either type, a probeUser with no user header, a missing probe
        // or token header, and a type header in the wrong case ("Probe").
        assertEquals(401, status(basic("alice", "wrong")));
        assertEquals(401, status(basic("ghost", "ghostpw")));
        assertEquals(401, status(basic("nobody", "nobodypw")));
        assertEquals(401, status(basic("bob", "bobpw")));
        assertEquals(401, status(sso("probe", "bad-sid", PROBE, null)));
        assertEquals(401, status(sso("probeUser", "bad-sid", PROBE, "alice")));
        assertEquals(401, status(sso("probeUser", "probe-sid-1", PROBE, null)));
        assertEquals(401, status(sso("probe", "probe-sid-1", null, null)));
        assertEquals(401, status(sso("probe", null, PROBE, null)));
        assertEquals(401, status(sso("Probe", "probe-sid-1", PROBE, null)));
    }

    @Test
    void getRolesReadsTheAclAtTheHub() throws Exception {
        UserPrincipal p = new NimbusUserPrincipal("linked", null, "Linked", null, null, 0, null);
        // getRoles reads the ACL "Linked" from the hub. It also sets the principal's access level,
        // which the next line reads from p.
        assertEquals(Arrays.asList("Reports"), LoginManager.getRoles(p));
        assertEquals(NimPrincipal.AccessLevel.read, p.getAccessLevel());
    }

    @Test
    void logoutTakesOffThePrincipalAndRoles() throws Exception {
        // The root context's JNDI environment holds the jdbc/nis DataSource. The override below
        // hands the module its connection from there, since this test runs outside any request.
        final Context env = ((StandardContext) tomcat.getHost().findChild(""))
                .getNamingContextListener().getEnvContext();
        LoginModule module = new LoginModule() {
            @Override
            protected Connection getDBConnection() throws javax.naming.NamingException,
                    java.sql.SQLException {
                return ((DataSource) env.lookup("jdbc/nis")).getConnection();
            }
        };
        Subject subject = new Subject();
        // The handler relies on the module asking for the name first and the password second. Any
        // other first callback is rejected.
        module.initialize(subject, cbs -> {
            if (!(cbs[0] instanceof NameCallback)) {
                throw new UnsupportedCallbackException(cbs[0]);
            }
            ((NameCallback) cbs[0]).setName("alice");
            ((PasswordCallback) cbs[1]).setPassword("alicepw".toCharArray());
        }, Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        // && skips commit() when login() returns false, so a failed login fails the assertion.
        assertTrue(module.login() && module.commit());
        // The count includes the user principal and the role principals that commit added. logout
        // must remove every one of them.
        assertEquals(5, subject.getPrincipals().size());
        module.logout();
        assertTrue(subject.getPrincipals().isEmpty());
    }

    /**
     * Example: alice/alicepw gives "Basic " plus base64 of the UTF-8 bytes of "alice:alicepw".
     */
    private static String[] basic(String user, String password) {
        return new String[] {"Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8))};
    }

    /**
     * Alternating header names and values. A null value means the header is left out, which is how
     * the refusal tests send requests with a missing field.
     */
    private static String[] sso(String type, String token, String probe, String user) {
        return new String[] {Constants.HeaderType, type, Constants.HeaderToken, token,
                Constants.HeaderProbe, probe, Constants.HeaderUser, user};
    }

    private static HttpURLConnection request(String[] headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Steps over name/value pairs, so the array length must be even.
        for (int i = 0; i < headers.length; i += 2) {
            if (null != headers[i + 1]) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
        }
        return c;
    }

    private static int status(String[] headers) throws IOException {
        // getResponseCode returns 401 without throwing. Reading the body of a 4xx answer with
        // getInputStream would throw instead.
        return request(headers).getResponseCode();
    }

    /** The servlet's two lines: the principal, and the roles. */
    private static String[] login(String[] headers) throws IOException {
        HttpURLConnection c = request(headers);
        // Asserting 200 first makes a refused login fail with a clear status mismatch rather than
        // an IOException from getInputStream.
        assertEquals(200, c.getResponseCode());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(),
                StandardCharsets.UTF_8))) {
            // The first line is the principal and the second is the roles list.
            return new String[] {in.readLine(), in.readLine()};
        }
    }

    private static Set<String> roles(String[] login) {
        // The roles line is List.toString output. For example, "[logged-in-user, SDP]" loses its
        // brackets and splits on ", " into logged-in-user and SDP. An empty list "[]" would give a
        // set holding one empty string.
        return set(login[1].substring(1, login[1].length() - 1).split(", "));
    }

    private static Set<String> set(String... values) {
        // A set, so the order in which the servlet checks roles does not matter.
        return new HashSet<String>(Arrays.asList(values));
    }
}
