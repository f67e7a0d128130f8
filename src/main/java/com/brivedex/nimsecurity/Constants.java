/*
 * Holds the SSO request header names, the SSO types and the permission names as public constants,
 * so other code can share one spelling of each string.
 */
package com.brivedex.nimsecurity;

public class Constants {

    public static final String HeaderType  = "X-Nim-SSO-Type";

    public static final String HeaderProbe = "X-Nim-SSO-Probe";

    public static final String HeaderUser  = "X-Nim-SSO-User";

    public static final String HeaderToken = "X-Nim-SSO-Token";

    /**
     * Constant names are lower case, so name() and valueOf() match the values probe and probeUser
     * exactly.
     */
    public enum SSOType {
        probe, probeUser;
    }

    public static final String PermLoggedInUser   = "logged-in-user";

    public static final String PermManagerGui     = "manager-gui";

    public static final String PermManagerScript  = "manager-script";

    public static final String PermNimbusRead     = "nimbus-read";

    public static final String PermNimbusWrite    = "nimbus-write";

    public static final String PermNimbusAdmin    = "nimbus-admin";

    public static final String PermNimbusSuper    = "nimbus-super";

}
