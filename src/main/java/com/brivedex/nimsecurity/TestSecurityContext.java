/*
 * NimSecurityContext with settable answers that starts authenticated and with no roles.
 * isUserInRole checks the set last passed in, which is kept rather than copied, so later edits to
 * it show. A null set makes isUserInRole throw.
 */
package com.brivedex.nimsecurity;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

public class TestSecurityContext implements NimSecurityContext {

    public TestSecurityContext(NimPrincipal principal) {
        this.principal=principal;
    }

    @Override
    public boolean isAuthenticated() {
        return isLoggedIn;
    }

    @Override
    public boolean isUserInRole(String permission) {
        return permissions.contains(permission);
    }

    public void setIsLoggedIn(boolean value) {
        isLoggedIn = value;
    }

    public void setPermissions(Set<String> value) {
        permissions = value;
    }

    private Set<String> permissions = new HashSet<String>();
    private boolean isLoggedIn = true;
    private NimPrincipal principal;

    @Override
    public Principal getPrincipal() {
        return principal;
    }
    
}
