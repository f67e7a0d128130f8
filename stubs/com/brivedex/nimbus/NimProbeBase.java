/*
 * Stand-in for the Nimbus SDK's NimProbeBase: logs the probe that NimInfo names in to the hub
 * stand-in.
 */
package com.brivedex.nimbus;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NimProbeBase {

    private static final Logger log = Logger.getLogger(NimProbeBase.class.getName());

    public NimProbeBase() throws NimException {
    }

    public void login() throws NimException {
        String address = NimVar.getInstance().getAsString(10);
        Hub.at(address).loginProbe(NimInfo.getInstance().toString());
        log.log(Level.INFO, "Probe {0} logged in to hub {1}", new Object[] {NimInfo.getInstance(), address});
    }
}
