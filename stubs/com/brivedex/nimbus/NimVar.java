/*
 * Stand-in for the Nimbus SDK's NimVar: variable 10, the hub's address, comes from the system
 * property nimbus.hub.
 */
package com.brivedex.nimbus;

public class NimVar {

    private static final NimVar instance = new NimVar();

    public static NimVar getInstance() {
        return instance;
    }

    public String getAsString(int id) {
        return 10 == id ? System.getProperty("nimbus.hub") : null;
    }
}
