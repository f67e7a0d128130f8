package com.brivedex.nimsecurity;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimVar;
import com.brivedex.nimbus.PDS;
import com.brivedex.nimbus.pool.NimRequestPoolInstance;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;

public class LoginManager {

    private final static Logger log = Logger.getLogger(LoginManager.class.getName());

    /**
     * Login with a nimbus user / password. The hub is asked for the user info
     * to determine whether the user is an LDAP user.
     *
     */
    public UserPrincipal loginNimbusWithPassword(
            Connection conn, final String username, final String password, final String sid)
            throws FailedLoginException, SQLException, NimException {
        log.log(Level.FINE, "loginNimbusWithPassword {0}", username);
        // ask what kind of user this is prior to login.
        PDS pdsUserInfo = getUserInfoFromHub(sid, null);
        final PDS pdsSid = pdsUserInfo.getPDS("sid");
        final boolean isLDAP = UserPrincipal.UserType.LDAP == UserPrincipal.fromInt(pdsSid.getInt("type"));
        return finishLoginNimbus(conn, isLDAP ? pdsUserInfo.getString("user_id"): username, password,
                sid, pdsUserInfo.getString("acl", null), isLDAP);
    }

    /**
     * Login with a pre-authenticated user. The user info is looked up at the
     * hub by user name.
     */
    public UserPrincipal loginNimbusWithPreAuth(
            Connection conn, String probeAddress, final String username, final String probeSid)
            throws FailedLoginException, SQLException, NimException {
        log.log(Level.FINE,  "loginNimbusWithPreAuth {0}/{1}", parms(probeAddress, username));
        PDS pdsUserInfo = getUserInfoFromHub(null, username);
        final String user_id = pdsUserInfo.getString("user_id", null);
        final boolean isLDAP = null != user_id;
        return finishLoginNimbus(conn, isLDAP ? user_id : username, null, probeSid,
                pdsUserInfo.getString("acl", null), isLDAP);
    }

    /**
     * Shared completion of the nimbus login methods.
     */
    private UserPrincipal finishLoginNimbus(final Connection conn, final String username,
            final String password, final String sid, String acl, final boolean isLDAP)
            throws FailedLoginException, NimException, SQLException {
        if (acl == null || acl.length() == 0) {
            if ("administrator".equals(username)) {
                acl = "Superuser";
            } else {
                throw new FailedLoginException("No ACL.");
            }
        }
        log.log(Level.FINE, "ACL {0} isLDAP {1}", new Object[] {acl, isLDAP});
        Map<String, String> aclInfo = getAclInfo(acl);
        String ldapGroup = aclInfo.get("ldap_group");
        String accId = aclInfo.get("account_link");

        UserPrincipal p;
        if (accId != null) {
            log.log(Level.FINE, "Linked account contact with ACL {0} logging in...", acl);
            p = finishAuthenticatedAccountUser(conn, username, password,
                    Integer.parseInt(accId), -1, acl, aclInfo);
        } else {
            log.log(Level.FINE, "NimBUS user with ACL {0} logging in...", acl);
            p = new NimbusUserPrincipal(username, password, acl, sid, null,
                    isLDAP ? UserPrincipal.fromType(UserPrincipal.UserType.LDAP)
                            : UserPrincipal.fromType(UserPrincipal.UserType.NIMBUS),
                    getNimbusUserAlarmFilter(aclInfo.get("alarmfilter")));
            log.log(Level.FINEST, "Alarmfilter added: {0}", p.getAlarmfilter());
        }
        if (null != p) {
            p.setAclPermissions(aclInfo);
            p.setLDAPGroup(ldapGroup);
        }
        return p;
    }

    /**
     * @param sid if not null, the request is sent impersonating this sid,
     *            else the user is looked up by name.
     */
    private PDS getUserInfoFromHub(String sid, String user) throws NimException {
        log.log(Level.FINE, "getUserInfoFromHub");
        NimRequestPoolInstance pool = NimRequestPoolInstance.getInstance(NimVar
                .getInstance().getAsString(10));
        if (null == sid) {
            PDS req = new PDS();
            req.put("user", user);
            return pool.send("user_info", req);
        } else {
            return pool.sendImpersonate("user_info", sid);
        }
    }

    private String getOriginsForAccount(int accountId, Connection conn)
            throws SQLException {
        log.log(Level.FINE, "getOriginsForAccount {0}", accountId);
        PreparedStatement s = null;
        ResultSet rs = null;
        StringBuilder origin = new StringBuilder();
        try {
            s = conn.prepareStatement("select origin from CM_ACCOUNT_OWNERSHIP where account_id = ?");
            s.setInt(1, accountId);
            rs = s.executeQuery();
            while (rs.next()) {
                if (origin.length() > 0) {
                    origin.append("|");
                }
                origin.append(rs.getString(1));
            }
        } finally {
            closeQuietly(s, rs);
        }
        return origin.toString();
    }

    private void closeQuietly(Statement s, ResultSet rs) {
        if (null != s) {
            try {
                s.close();
            } catch (Exception ex) {}
        }
        if (null != rs) {
            try {
                rs.close();
            } catch (Exception ex) {}
        }
    }

    private String getAccountName(int accountId, Connection conn)
            throws SQLException {
        log.log(Level.FINE, "getAccountName {0}", accountId);
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            s = conn.prepareStatement("select name from CM_ACCOUNT where account_id = ?");
            s.setInt(1, accountId);
            rs = s.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } finally {
            closeQuietly(s, rs);
        }
    }

    public AccountUserPrincipal finishAuthenticatedAccountUser(
            final Connection conn, String username, String password, int accountId,
            int contactId, String acl) throws FailedLoginException, SQLException,
            NimException {
        return finishAuthenticatedAccountUser(conn, username, password, accountId, contactId, acl,
                getAclInfo(acl));
    }

    public AccountUserPrincipal finishAuthenticatedAccountUser(
            final Connection conn, String username, String password, int accountId,
            int contactId, String acl, Map<String, String> aclInfo) throws FailedLoginException, SQLException {

        String origins = getOriginsForAccount(accountId, conn);
        if (origins.isEmpty()) {
            throw new FailedLoginException("No origins for account " + accountId);
        }
        String accountName = getAccountName(accountId, conn);

        AccountUserPrincipal p = new AccountUserPrincipal(username, password,
                acl, accountId, accountName, contactId, getAccountUserAlarmFilter(origins));
        p.setAclPermissions(aclInfo);
        return p;
    }

    public static Map<String, String> getAclInfo(String aclName)
            throws NimException {
        log.log(Level.FINE, "getAclInfo {0}", aclName);
        PDS in = new PDS();
        in.put("_section", "acls");
        in.put("_profile", aclName);
        PDS out = NimRequestPoolInstance.getInstance(NimVar.getInstance().getAsString(10)).send("hubsec_list", in);

        Map<String, String> m = new HashMap<String, String>();
        Enumeration<String> e = out.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            log.log(Level.FINEST, "  acl entry: {0} - {1}", parms(key, out.get(key)));
            if ("alarmfilter".equals(key)) {
                String filterString;
                try {
                    filterString = new String(out.getBytes(key));
                } catch (NimException ex) { 
                    filterString = "";
                }
                
                m.put(key, filterString);
            } else {
                m.put(key, out.getString(key));
            }
        }
        return m;
    }

    public static List<String> getRoles(UserPrincipal userPrincipal)
            throws NimException {
        LinkedList<String> list = new LinkedList<String>();
        if (null == userPrincipal.getAclPermissions()) {
            userPrincipal.setAclPermissions(getAclInfo(userPrincipal.getAcl()));
        }
        for (Map.Entry<String, String> e : userPrincipal.getAclPermissions()
                .entrySet()) {
            if ("permission".equals(e.getKey())) {
                userPrincipal.setAccessLevel(NimPrincipal.AccessLevel.fromString(e.getValue()));
            } else if ("account_link".equals(e.getKey())) {
                // account_link is not a role
            } else if ("1".equals(e.getValue())) {
                list.add(e.getKey());
            }
        }
        log.log(Level.FINE, "ACL {0} roles {1}", new Object[] {userPrincipal.getAcl(), list});
        return list;
    }

    private Map<String, String> getNimbusUserAlarmFilter(String filter) {
        HashMap<String, String> filterList = new HashMap<String, String>();
        if (null == filter) {
            return filterList;
        }
        List<String> split = Arrays.asList(filter.split("\u0001"));
        int size = split.size();
        if (size > 0) filterList.put("Subsystem", split.get(0).trim());
        if (size > 1) filterList.put("SubsystemId", split.get(1).trim());
        if (size > 2) filterList.put("Source", split.get(2).trim());
        if (size > 3) filterList.put("Host", split.get(3).trim());
        if (size > 4) filterList.put("Probe", split.get(4).trim());
        if (size > 5) filterList.put("Domain", split.get(5).trim());
        if (size > 6) filterList.put("Robot", split.get(6).trim());
        if (size > 7) filterList.put("Message", split.get(7).trim());
        if (size > 8) filterList.put("AssignedTo", split.get(8).trim());
        if (size > 9) filterList.put("AssignedBy", split.get(9).trim());
        if (size > 10) filterList.put("Hub", split.get(10).trim());
        if (size > 11) filterList.put("Nas", split.get(11).trim());
        if (size > 12) filterList.put("Origin", split.get(12).trim());
        if (size > 13) filterList.put("UserTag1", split.get(13).trim());
        if (size > 14) filterList.put("UserTag2", split.get(14).trim());
        
        if (size > 15) {
            filterList.put("SeverityOperation", split.get(15).trim());
        } else {
            filterList.put("SeverityOperation", "2");
        }
        if (size > 16) {
            filterList.put("SeverityLevel", split.get(16).trim());
        } else {
            filterList.put("SeverityLevel", "0");
        }
        return filterList;
    }

    private Map<String, String> getAccountUserAlarmFilter(String filter) {
        HashMap<String, String> filterList = new HashMap<String, String>();
        if (filter.contains("|")) {
            filter = "/" + filter + "/";
        }
        filterList.put("Origin", filter);
        return filterList;
    }

    private boolean preAuthTestMode = false;

    /**
     * For unit testing, this replaces the send to hub to permit proxying a sid for
     * a different access level depending on the sid.
     */
    protected void setTestPreAuthMode() {
        preAuthTestMode = true;
    }

    protected NimPrincipal.AccessLevel validateSidAndGetAccessLevel(String probeSid, String probeAddress)
            throws NimException {
        if (preAuthTestMode) {
            if ("badsid".equals(probeSid)) {
                throw new NimException(6, "bad sid denied!");
            }
            return NimPrincipal.AccessLevel.fromString(probeSid.replace("sid", ""));
        }
        PDS in = new PDS();
        in.put("sid", probeSid);
        in.put("address", probeAddress);
        PDS out = NimRequestPoolInstance.getInstance(
                NimVar.getInstance().getAsString(10))
                .send("get_access_level", in);

        try {
            return NimPrincipal.AccessLevel.fromInt(out.getInt("access_level", Integer.MAX_VALUE));
        } catch (IllegalArgumentException ex) {
            throw new NimException(1, "unk access_level from hub.");
        }
    }

    public ProbePrincipal loginProbe(String probeSid, String probeAddress) throws NimException {
        return new ProbePrincipal(probeSid, probeAddress,
                validateSidAndGetAccessLevel(probeSid, probeAddress));
    }

    private static Object[] parms(Object ... parms) {
        return parms;
    }
}
