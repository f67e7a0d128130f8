/*
 * Tomcat authenticator that puts header-based single sign-on in front of HTTP Basic. A request
 * already holding a principal that the Basic check accepts passes at once. One with the SSO type
 * header is turned into a NimAuthInfoCallback and logged in through the context's NimJAASRealm.
 * Anything else goes to plain Basic authentication.
 */
package com.brivedex.nimsecurity;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.deploy.LoginConfig;

public class NimAuthenticator extends BasicAuthenticator {
    private static final Logger logger = Logger.getLogger(NimAuthenticator.class.getName());

    @Override
    public boolean authenticate(Request request, HttpServletResponse response, LoginConfig config)
            throws IOException {
        logger.log(Level.FINE, "authenticate: {0}",request.getRequestURI());
        
        if (request.getUserPrincipal() != null && super.authenticate(request, response, config)) {
            logger.log(Level.FINE, "BasicAuthenticator.authenticate returned true, we are done here");
            return true;
        }
        
        String typeS = request.getHeader(Constants.HeaderType);
        if (null != typeS) {
            try {
                logger.log(Level.FINE, "X-Nim-SSO-Type header found...");
                NimAuthInfoCallback authInfo = getAuthInfo(request,typeS);

                // The context must use NimJAASRealm; any other realm raises ClassCastException. If
                // the realm returns null, p.getName() below throws. Both cases end in the 401
                // path.
                Principal p =  ((NimJAASRealm)context.getRealm()).authenticateMe(authInfo);

                request.setUserPrincipal(p);

                // Records the login under the BASIC auth type, with the token in the password
                // slot.
                register(request, response, p, HttpServletRequest.BASIC_AUTH, p.getName(), authInfo.getToken());
                return true;
            } catch (Exception ex) {
                // Any failure, including the RuntimeExceptions from getAuthInfo, sends 401 without
                // falling back to Basic.
                logger.log(Level.SEVERE, "AuthValve failed auth {0}", ex.getMessage());
                sendUnauthorizedResponse(response);
                return false;
            }
        }
        logger.log(Level.FINE, "trying HTTP Basic...");
        return super.authenticate(request, response, config);
    }

    /**
     * The type header must match an SSOType constant name exactly, for example "probe" or
     * "probeUser". Token and probe headers are required and user is optional. Each failure throws
     * RuntimeException.
     */
    private NimAuthInfoCallback getAuthInfo(Request req, String typeS) {
        NimAuthInfoCallback authInfo = new NimAuthInfoCallback();
        try {
            authInfo.setAuthType(Constants.SSOType.valueOf(typeS));
        }catch(IllegalArgumentException ex) {
            throw new RuntimeException("invalid X-Nim-SSO-Type");
        }

        authInfo.setToken(req.getHeader(Constants.HeaderToken));
        if (null == authInfo.getToken()) {
            logger.log(Level.FINE, "no token, no shoes, no dice...");
            throw new RuntimeException("missing X-Nim-SSO-Token");
        }

        authInfo.setProbe(req.getHeader(Constants.HeaderProbe));

        if (null == authInfo.getProbe()) {
            logger.log(Level.FINE, "no probe, no shoes, no dice...");
            throw new RuntimeException("missing X-Nim-SSO-Probe");
        }

        authInfo.setUser(req.getHeader(Constants.HeaderUser));


        logger.log(Level.FINE,"auth {0} probe: {1} user: {2}",
               new Object[]{authInfo.getAuthType(),authInfo.getProbe(),authInfo.getUser()});
        return authInfo;
    }

    private void sendUnauthorizedResponse(HttpServletResponse response) throws IOException {
        // TODO: Specify the challenge/realm in the WWW-Authenticate header
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
