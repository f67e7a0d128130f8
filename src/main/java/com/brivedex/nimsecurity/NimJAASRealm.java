/*
 * Runs the JAAS login for header SSO data, using the probe as user name.
 */
package com.brivedex.nimsecurity;

import java.security.Principal;

import org.apache.catalina.realm.JAASRealm;

public class NimJAASRealm extends JAASRealm {
    
    public Principal authenticateMe(NimAuthInfoCallback info) {
        return authenticate(info.getProbe(),new NimJAASCallbackHandler(this, info));
    }
}
