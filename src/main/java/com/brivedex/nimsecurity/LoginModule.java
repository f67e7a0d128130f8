/*
 * Implements a JAAS login module that authenticates either from a custom SSO callback (probe token
 * or pre-authenticated probe user) or from a name and password, and turns the result into
 * principals on the Subject. login() first offers a NimAuthInfoCallback and asks for name and
 * password only if the handler rejects it with UnsupportedCallbackException. Both user paths meet
 * in loginSequence, which checks the CM_CONTACT table through a JNDI data source and otherwise
 * falls back to NimUserLogin and LoginManager. The outcome is left in loginType and nimPrincipal,
 * which commit(), abort() and logout() then read, so they must follow login() on the same
 * instance.
 */
package com.brivedex.nimsecurity;

import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.NimInfo;
import com.brivedex.nimbus.NimProbeBase;
import com.brivedex.nimbus.NimSecurity;
import com.brivedex.nimbus.NimUserLogin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

public class LoginModule implements javax.security.auth.spi.LoginModule {
    private static final Logger log = Logger.getLogger(LoginModule.class.getName());

    /**
     * NONE means no login has succeeded since the last reset; ACCOUNT comes from a CM_CONTACT
     * match, NIMBUS from the fallback in loginSequence, PROBE from a probe-token login.
     */
    public static enum LoginType {NONE,ACCOUNT,NIMBUS,PROBE};
    /**
     * Reset at the start of every login() and by logout(); commit() and abort() decide their
     * result from it.
     */
    private LoginType loginType = LoginType.NONE;
    /**
     * Builds the principal on every successful path; the module only chooses which of its calls to
     * make.
     */
    private LoginManager loginManager = new LoginManager();
    private Subject subject;
    private CallbackHandler callbackHandler;
    /**
     * Holds the principal between login() and commit(); commit(), abort() and logout() clear it.
     */
    private NimPrincipal nimPrincipal = null;


    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // Called on every initialize, but loginProbe does nothing once one probe login has
        // succeeded.
        loginProbe();
    }

    /**
     * Static, so it is shared by every module instance loaded by this class loader, and it is set
     * only after a successful probe login.
     */
    private static boolean probeLoggedIn = false;

    private static class ServiceHostProbe extends NimProbeBase {
        public ServiceHostProbe() throws NimException {}
        public void login() throws NimException {
            super.login();
        }
    }

    /**
     * Synchronized on the class so concurrent initialize calls cannot log the probe in twice. The
     * NimInfo identity is set before the probe is built and logged in. On NimException the error
     * is logged and the flag stays false, so the next initialize tries again.
     */
    private static synchronized void loginProbe(){
        if (!probeLoggedIn) {
            try {
                NimInfo.getInstance().setProbeName("service_host");
                NimInfo.getInstance().setVersion("1.33");
                NimInfo.getInstance().setCompanyName("Brivedex");
                new ServiceHostProbe().login();
                probeLoggedIn=true;
            }catch (NimException nex) {
                log.log(Level.SEVERE,"Probe login error: {0}",nex.getMessage());
            }
        }
    }

    @Override
    public boolean login() throws LoginException {
        // Cleared first so a result left from an earlier attempt on this instance cannot make
        // commit() or abort() report success.
        loginType = LoginType.NONE;

        try {
            return tryAuthInfo();
        } catch (UnsupportedCallbackException ex) {
            // its is allowed for different login modules to support different types 
            // of callbacks, so move on to try the next type
        }

        // Fallback for handlers that do not know the custom callback: ask for a name and a
        // non-echoed password in one handle call.
        NameCallback namecb = new NameCallback("Username");
		PasswordCallback pwcb = new PasswordCallback("Password", false);
		Callback[] cbs = new Callback[] { namecb, pwcb };
        try {
           callbackHandler.handle(cbs);
           return loginNormal(namecb,pwcb);
        }catch (LoginException lex){
            log.log(Level.SEVERE,"Login Error 1: {0}",lex.getMessage());
            throw lex;
        }catch (Exception ex) {
            log.log(Level.SEVERE,"Login Error 2: {0}",ex.getMessage());
            throw new FailedLoginException(ex.getMessage());
        }
    }

    /**
     * Offers only the NimAuthInfoCallback. UnsupportedCallbackException is rethrown unchanged so
     * login() can switch to name and password, and LoginException passes through. Every other
     * exception, including UnsupportedOperationException for an unhandled type, becomes
     * FailedLoginException.
     */
    protected boolean tryAuthInfo() throws LoginException, UnsupportedCallbackException  {
           NimAuthInfoCallback infocb = new NimAuthInfoCallback();
           try {
               callbackHandler.handle(new Callback[]{infocb});
               return loginAuthInfo(infocb);
            }catch (LoginException ex) {
                log.log(Level.SEVERE,"Login Error 3: {0}",ex.getMessage());
                throw ex;
            } catch (UnsupportedCallbackException ex) {
                // if we did not get a custom callback then lets move and try the next one
                throw ex;
            }catch (Exception ex) {
                log.log(Level.SEVERE,"Login Error 4: {0}",ex.getMessage());
                throw new FailedLoginException(ex.getMessage());
            }

    }

    /**
     * The probe type gets its principal straight from LoginManager. probeUser goes through
     * loginSequence with no password, using the token and probe from the callback. Returns true
     * whenever nothing is thrown.
     */
    protected boolean loginAuthInfo(NimAuthInfoCallback info) throws LoginException, NamingException, FailedLoginException, SQLException, NimException {
        switch (info.getAuthType()){
            case probe:
                nimPrincipal = loginManager.loginProbe(info.getToken(), info.getProbe());
                loginType=LoginType.PROBE;
                break;
            case probeUser:
                loginSequence(info.getUser(),null,false,info);
                break;
            default:
                throw new UnsupportedOperationException("todo");
        }
        return true;
    }

    /**
     * Looks up jdbc/nis under java:comp/env on every call and returns a new connection, which the
     * caller must close.
     */
    protected Connection getDBConnection() throws NamingException, SQLException  {
        Context ctx = new InitialContext();
        Context envCtx = (Context) ctx.lookup("java:comp/env");
        DataSource ds = (DataSource) envCtx.lookup("jdbc/nis");
        return ds.getConnection();
    }

    /**
     * The password char array is copied into a String and passed on with requirePassword true.
     */
    protected boolean loginNormal(NameCallback namecb, PasswordCallback pwcb) throws LoginException, NamingException, SQLException, NimException {
        log.log(Level.FINE,"User {0} trying to log in with password...",namecb.getName());
        // try logging in as account user
        return loginSequence(namecb.getName(),new String(pwcb.getPassword()),true,null);

    }

    /**
     * With requirePassword false, authInfo must be non-null, and its token and probe go to
     * validateSidAndGetAccessLevel before any lookup. An account match sets ACCOUNT inside
     * loginAccount. Otherwise the NIMBUS fallback runs, either logging in with the password to
     * obtain a sid or using the pre-auth probe, user and token.
     */
    protected boolean loginSequence(String username, String password, boolean requirePassword, NimAuthInfoCallback authInfo)
                                        throws NamingException, SQLException, FailedLoginException, NimException {

        Connection conn = getDBConnection();
        try {
            if (!requirePassword) {
                loginManager.validateSidAndGetAccessLevel(authInfo.getToken(), authInfo.getProbe());
            }
            if (!loginAccount(conn,username,password,requirePassword)) {
                // try logging in as Nimbus user
                if (requirePassword) {
                    NimUserLogin login = new NimUserLogin(username,password);
                    String sid = login.loginImpersonate();
                    nimPrincipal = loginManager.loginNimbusWithPassword(conn,username,password,sid);
                }else {
                    nimPrincipal = loginManager.loginNimbusWithPreAuth(conn, authInfo.getProbe(), authInfo.getUser(), authInfo.getToken());
                }
                loginType = LoginType.NIMBUS;
            }
        }finally {
            if (conn != null) try {conn.close();}catch(SQLException e) {}
        }
    
        // Both branches above leave loginType at ACCOUNT or NIMBUS, so a normal return is true;
        // failures arrive as exceptions instead.
        return loginType != LoginType.NONE;
    }

    /**
     * Packs varargs into the Object[] that Logger.log takes for several {n} parameters.
     */
    private static Object[] parms(Object... parms) { return parms; }

    private boolean loginAccount(Connection conn, String username, String password, boolean requirePassword)
                                        throws FailedLoginException, SQLException, NimException {
        log.log(Level.FINE,"loginAccount user: {0}",username);
        PreparedStatement s = null;
        ResultSet rs = null;
        try {
            int accountId = -1;
            int contactId = -1;
            String acl = null;
            // The password clause is added only when requirePassword is true, so the
            // pre-authenticated path matches on login_name alone and has one placeholder instead
            // of two.
            s = conn.prepareStatement("select account_id, contact_id, acl from CM_CONTACT where login_name = ?"+
                (requirePassword? " and password = ?":""));
            s.setString(1, username);
            // The password column is compared with NimSecurity.encrypt(LOGIN_ENCRYPT_SEED,
            // password), not with the plain text.
            if (requirePassword)
                s.setString(2, new NimSecurity().encrypt(LOGIN_ENCRYPT_SEED, password));
            rs = s.executeQuery();
            // If several rows match, each overwrites the previous, so the last row wins; with no
            // rows the -1 markers stay.
            while (rs.next()) {
                accountId = rs.getInt(1);
                contactId = rs.getInt(2);
                acl = rs.getString(3);
            }
            // A -1 means no match, and the caller then tries the NIMBUS path. On a match the
            // password, which is null on the pre-auth path, goes to
            // finishAuthenticatedAccountUser.
            if (accountId != -1) {
                loginType = LoginType.ACCOUNT;
                nimPrincipal = loginManager.finishAuthenticatedAccountUser(conn, username, password, accountId, contactId, acl);
                return true;
            }
            return false;
        } finally {
            if (null != rs) try { rs.close(); } catch(SQLException ex){}
            if (null != s) try { s.close(); } catch(SQLException ex){}
        }
    }

    @Override
    public boolean commit() throws LoginException {
        log.log(Level.FINE,"commit type: {0}",loginType);
        // Returning false tells JAAS to ignore this module when login did not succeed.
        if (loginType == LoginType.NONE)
            return false;
        subject.getPrincipals().add(nimPrincipal);
        subject.getPrincipals().add(new RolePrincipal(Constants.PermLoggedInUser));
        // Principals that are not a UserPrincipal, such as ProbePrincipal, get only the logged-in
        // role and their access-level roles.
        if (nimPrincipal instanceof UserPrincipal)
            addUserPermissions((UserPrincipal)nimPrincipal);
        // Must come after addUserPermissions, because a "permission" ACL entry there can change
        // the access level read here.
        addNimbusAccessLevelPermissions();
        log.log(Level.FINE,"{0} loged in.",nimPrincipal.getDisplayName());
        // loginType is kept, so getLoginType still reports how the user logged in.
        nimPrincipal = null;
        return true;
    }

    /**
     * Adds SDP, then reads each ACL entry: "permission" sets the access level, account_link and
     * alarmfilter are skipped, and any other key with value "1" becomes a role. Example:
     * {permission=write, Basic Management=1, Reports=0} sets write and adds SDP and Basic
     * Management, skips Reports, then adds the manager GUI and script roles.
     */
    protected void addUserPermissions(UserPrincipal user) {
        subject.getPrincipals().add(new RolePrincipal("SDP"));
        boolean hasBasicManagement = false;
        for(Map.Entry<String,String> e : user.getAclPermissions().entrySet()) {
           log.log(Level.FINEST,"acl entry: {0} - {1}",parms(e.getKey(),e.getValue()));
           if ("permission".equals(e.getKey())){
               // An unknown level name makes fromString throw IllegalArgumentException, which
               // escapes from commit().
               user.setAccessLevel(NimPrincipal.AccessLevel.fromString(e.getValue()));
           }else if ("account_link".equals(e.getKey()) || "alarmfilter".equals(e.getKey()))
               continue;
           else if ("1".equals(e.getValue())) {
               subject.getPrincipals().add(new RolePrincipal(e.getKey()));
               if ("Basic Management".equals(e.getKey()))
                   hasBasicManagement = true;
           }
        }
        if (hasBasicManagement) {
            subject.getPrincipals().add(new RolePrincipal(Constants.PermManagerGui));
            subject.getPrincipals().add(new RolePrincipal(Constants.PermManagerScript));
        }
    }

    /**
     * Roles are cumulative. Example: admin (3) gets the read, write and admin roles but not super;
     * open (0) and none (-1) get none of them.
     */
    protected void addNimbusAccessLevelPermissions() {
        if (nimPrincipal.getAccessLevel().getLevel() >= NimPrincipal.AccessLevel.read.getLevel())
            subject.getPrincipals().add(new RolePrincipal(Constants.PermNimbusRead));
        if (nimPrincipal.getAccessLevel().getLevel() >= NimPrincipal.AccessLevel.write.getLevel())
            subject.getPrincipals().add(new RolePrincipal(Constants.PermNimbusWrite));
        if (nimPrincipal.getAccessLevel().getLevel() >= NimPrincipal.AccessLevel.admin.getLevel())
            subject.getPrincipals().add(new RolePrincipal(Constants.PermNimbusAdmin));
        if (nimPrincipal.getAccessLevel().getLevel() >= NimPrincipal.AccessLevel.superuser.getLevel())
            subject.getPrincipals().add(new RolePrincipal(Constants.PermNimbusSuper));
    }

    @Override
    public boolean abort() throws LoginException {
        // True only if login had succeeded, as JAAS expects of abort.
        nimPrincipal = null;
        return loginType != LoginType.NONE;
    }

    @Override
    public boolean logout() throws LoginException {
        // Takes off the principal and the roles that commit added.
        subject.getPrincipals().removeAll(subject.getPrincipals(NimPrincipal.class));
        subject.getPrincipals().removeAll(subject.getPrincipals(RolePrincipal.class));
        nimPrincipal = null;
        // After this, commit() returns false until login() succeeds again.
        loginType = LoginType.NONE;
        return true;
    }

    public Subject getSubject() {
        return subject;
    }

    public LoginType getLoginType () {
        return loginType;
    }

    protected LoginManager getLoginManager() {
        return loginManager;
    }

    /**
     * Seed given to NimSecurity.encrypt for the CM_CONTACT password match, so the stored values
     * must hold the same encrypted form to match.
     */
    public static final String LOGIN_ENCRYPT_SEED = "_-webservice-_";
}
