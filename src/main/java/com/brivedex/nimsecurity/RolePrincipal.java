package com.brivedex.nimsecurity;

import java.security.Principal;

/**
 * A role of a logged-in subject. LoginModule adds one per role, and the realm's roleClassNames
 * names this class.
 */
public class RolePrincipal implements Principal {

    private final String name;

    public RolePrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
