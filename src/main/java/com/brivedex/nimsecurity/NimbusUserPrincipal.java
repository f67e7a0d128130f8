/*
 * UserPrincipal that also keeps a sid and uid and places no restriction on origins.
 */
package com.brivedex.nimsecurity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class NimbusUserPrincipal extends UserPrincipal implements Serializable {
    private static final long serialVersionUID = -3667909120282575609L;
    
    private String sid;
    /**
     * Jackson reads and writes this field under the name userId.
     */
    @JsonProperty("userId")
    private String uid;

    
    public NimbusUserPrincipal(String name, String password, String acl, String sid, String uid, int type, Map<String,String> alarmfilter) {
        // name is passed as both the first and fifth argument, and type is converted through
        // UserPrincipal.fromInt.
        super(name,password,acl,UserPrincipal.fromInt(type),name,alarmfilter);
        this.sid = sid;
        this.uid = uid;
        displayAcl = acl;
    }

    protected NimbusUserPrincipal() {
        super(null,null,null,null,null,null);
    }

    public String getSid() {
        return sid;
    }

    public String getUid() {
        return uid;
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
     * Returns null rather than an empty set; hasOriginRestrictions returning false is what marks
     * the absence of a list.
     */
    @Override
    public Set<String> getVisibleOrigins() {
        return null;
    }

}
