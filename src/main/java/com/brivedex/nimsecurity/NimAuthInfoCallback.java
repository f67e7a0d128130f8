/*
 * JAAS callback that carries the SSO type, token, probe and user from request headers into the
 * login module, with no checks in its setters.
 */
package com.brivedex.nimsecurity;

import javax.security.auth.callback.Callback;

public class NimAuthInfoCallback implements Callback {

    private Constants.SSOType authType;
    private String token;
    private String probe;
    private String user;

    public Constants.SSOType getAuthType() { return authType; }

    public void setAuthType(Constants.SSOType value) { this.authType = value; }

    public String getToken() { return token; }

    public void setToken(String value) { this.token = value; }

    public String getProbe() { return probe; }

    public void setProbe(String value) { this.probe = value; }

    public String getUser() { return user; }

    public void setUser(String value) { this.user = value; }

    /**
     * User is optional here: true only when token, probe and type are all set.
     */
    public boolean isActive() {
        return null != token && null != probe && null != authType;
    }

}
