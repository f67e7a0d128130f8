/*
 * Gives a Nimbus-type principal fixed read access, with visible origins set directly rather than
 * parsed from an alarm filter; both constructors pass a null alarm filter.
 */
package com.brivedex.nimsecurity;

import java.util.HashSet;
import java.util.Set;

/**
 * Nimbus user principal with read access and settable visible origins.
 */
public class FakePrincipal extends NimbusUserPrincipal {

    public FakePrincipal(String name) {
        super(name, name, null, null, null, UserPrincipal.fromType(UserPrincipal.UserType.NIMBUS), null);
        setAccessLevel(AccessLevel.read);
    }

    public FakePrincipal(String name, String password, String acl, String sid,
            String uid) {
        super(name, password, acl, sid, uid, UserPrincipal.fromType(UserPrincipal.UserType.NIMBUS), null);
        setAccessLevel(AccessLevel.read);
    }

    @Override
    public boolean hasOriginRestrictions() {
        return null != origins;
    }

    @Override
    public boolean isOriginVisible(String origin) {
        if (null == origins) {
            return true;
        } else {
            return origins.contains(origin);
        }
    }

    @Override
    public Set<String> getVisibleOrigins() {
        return origins;
    }

    /**
     * Keeps the given set itself, not a copy, so later changes to that set change visibility.
     */
    public void setVisibleOrigins(Set<String> value) {
        origins = value;
    }

    /**
     * Starts empty, so a new instance is origin-restricted and sees no origin until set; null
     * lifts the restriction.
     */
    private Set<String> origins = new HashSet<String>();

    private Set<String> permissions = new HashSet<String>();

}
