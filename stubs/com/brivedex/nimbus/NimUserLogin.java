/*
 * Stand-in for the Nimbus SDK's NimUserLogin: logs a user in to the hub stand-in for a sid.
 */
package com.brivedex.nimbus;

public class NimUserLogin {

    private final String user;
    private final String password;

    public NimUserLogin(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String loginImpersonate() throws NimException {
        return Hub.at(NimVar.getInstance().getAsString(10)).login(user, password);
    }
}
