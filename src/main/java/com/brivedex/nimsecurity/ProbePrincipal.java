/*
 * Principal for a probe login: the name and display name are the probe address, the access level
 * is fixed at construction, and there is no ACL and no origin restriction.
 */
package com.brivedex.nimsecurity;

import java.util.Set;

public class ProbePrincipal implements NimPrincipal {

    private String sid;
    private String address;
    private AccessLevel accessLevel;

    public ProbePrincipal(String sid, String probeAddress, AccessLevel accessLevel) {
        this.sid = sid;
        this.address = probeAddress;
        this.accessLevel = accessLevel;
    }

    @Override
    public boolean hasOriginRestrictions() {
        return false;
    }

    @Override
    public boolean isOriginVisible(String origin) {
        return true;
    }

    /**
     * Null rather than an empty set, paired with hasOriginRestrictions returning false.
     */
    @Override
    public Set<String> getVisibleOrigins() {
        return null;
    }

    @Override
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    @Override
    public String getName() {
        return address; 
    }

    @Override
    public String getAcl() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return address;
    }
    
}
