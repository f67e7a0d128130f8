/*
 * Stand-in for the Nimbus SDK's request pool: sends commands to the in-process hub stand-in.
 */
package com.brivedex.nimbus.pool;

import com.brivedex.nimbus.Hub;
import com.brivedex.nimbus.NimException;
import com.brivedex.nimbus.PDS;

public class NimRequestPoolInstance {

    private final Hub hub;

    private NimRequestPoolInstance(Hub hub) {
        this.hub = hub;
    }

    public static NimRequestPoolInstance getInstance(String address) throws NimException {
        return new NimRequestPoolInstance(Hub.at(address));
    }

    public PDS send(String command, PDS args) throws NimException {
        return hub.request(command, args, null);
    }

    public PDS sendImpersonate(String command, String sid) throws NimException {
        return hub.request(command, new PDS(), sid);
    }
}
