/*
 * Lets callers ask whether the caller is authenticated, check a role and get the principal.
 */
package com.brivedex.nimsecurity;

import java.security.Principal;

public interface NimSecurityContext {

    boolean isAuthenticated();

    boolean isUserInRole(String permission);

    Principal getPrincipal();
    
}
