/*
 * Feeds header SSO data to the login module: a NimAuthInfoCallback gets all four fields copied in.
 * Other callbacks go to Tomcat's handler, which is built with the probe as user name and the token
 * as password.
 */
package com.brivedex.nimsecurity;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.catalina.realm.JAASCallbackHandler;

class NimJAASCallbackHandler extends JAASCallbackHandler {

  NimAuthInfoCallback info;

  public NimJAASCallbackHandler(NimJAASRealm realm, NimAuthInfoCallback info) {
    super(realm,info.getProbe(),info.getToken());
    this.info = info;
  }
    
    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Returns after the first NimAuthInfoCallback, so other callbacks in the same array are
        // left untouched.
        for(Callback cb : callbacks) {
            if (cb instanceof NimAuthInfoCallback) {
                NimAuthInfoCallback ai = (NimAuthInfoCallback)cb;
                ai.setAuthType(info.getAuthType());
                ai.setToken(info.getToken());
                ai.setProbe(info.getProbe());
                ai.setUser(info.getUser());
                return;
            }
        }
        super.handle(callbacks);
   }
}
