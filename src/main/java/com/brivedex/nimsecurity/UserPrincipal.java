package com.brivedex.nimsecurity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Collections;
import java.util.Map;

/**
 * This data class extends {@link Principal} to represent an actual user or any
 * user context.
 * 
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@class")
public abstract class UserPrincipal implements Principal, NimPrincipal, Serializable {
    private static final long           serialVersionUID = 8534838627720983532L;

    public static enum UserType {
        UNKNOWN, NIMBUS, CONTACT, LDAP
    };

    private static final ObjectMapper   mapper           = new ObjectMapper();

    /**
     * identifier of this user principal
     */
    @JsonProperty
    private String                      name;

    private String                      password;

    /**
     * Defines access to Nimbus features
     */
    @JsonProperty
    private String                      acl;

    private UserType                    type;

    /** User name or a more descriptive string */
    private String                      displayName;

    /** ACL expanded with permission names */
    protected String                    displayAcl;

    private Map<String, String>         alarmFilter;

    private AccessLevel                 accessLevel      = AccessLevel.none;

    /** in case of the current LDAP user principal: user's primary group **/
    private String                      ldapGroup;

    /** human readable list of granted permissions for this user **/
    private Map<String, String>         aclPermissions;

    public UserPrincipal(String name, String password, String acl, UserType type,
            String displayName, Map<String, String> alarmFilter) {
        this.name = name;
        this.password = password;
        this.acl = acl;
        this.type = type;
        this.displayName = displayName;
        this.alarmFilter = alarmFilter;
    }

    @Override
    public String getName() {
        return name;
    }
    
    /**
     * @return the password of this principal; it is not serialized to JSON
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    /**
     * @return the acl string which is used to define access to Nimbus features
     */
    @Override
    public String getAcl() {
        return acl;
    }

    public UserType getType() {
        return type;
    }

    @JsonIgnore
    public int getTypeInt() {
        return fromType(type);
    }

    /**
     * @return the user name or a more descriptive string
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the acl string expanded with permission names
     */
    public String getDisplayAcl() {
        return displayAcl;
    }

    static public int fromType(UserType type) {
        int r = -1;
        switch (type) {
        case NIMBUS:
            r = 0;
            break;
        case CONTACT:
            r = 1;
            break;
        case LDAP:
            r = 2;
            break;
        default:
            break;
        }

        return r;
    }

    static public UserType fromInt(int type) {
        UserType t = UserType.UNKNOWN;
        switch (type) {
        case 0:
            t = UserType.NIMBUS;
            break;
        case 1:
            t = UserType.CONTACT;
            break;
        case 2:
            t = UserType.LDAP;
            break;
        default:
            break;
        }

        return t;
    }
    
    public Map<String, String> getAlarmfilter() {
        return alarmFilter;
    }

    /**
     * @see #getAlarmfilter()
     */
    private void setAlarmfilter(Map<String, String> filter) {
        this.alarmFilter = filter;
    }

    @Override
    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    protected void setAccessLevel(AccessLevel l) {
        this.accessLevel = l;
    }
    
    protected void setAclPermissions(Map<String,String> aclPermissions) {
        this.aclPermissions = Collections.unmodifiableMap(aclPermissions);
    }
    
    @JsonIgnore
    public Map<String,String> getAclPermissions() {
        return aclPermissions;
    }

    public String getLDAPGroup() {
        return ldapGroup;
    }

    protected void setLDAPGroup(String value) {
        this.ldapGroup = value;
    }

    @JsonIgnore
    public String toJson() {
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            return "";
        }
    }

    @JsonIgnore
    public static UserPrincipal parse(String json) throws JsonParseException,
            JsonMappingException, IOException {
        return parse(json, UserPrincipal.class);
    }

    public static <T> T parse(String json, Class<T> clazz) throws JsonParseException, JsonMappingException, IOException {
        return parse(new ByteArrayInputStream(json.getBytes("utf-8")), clazz);
    }

    public static <T> T parse(InputStream json, Class<T> clazz) throws JsonParseException, JsonMappingException, IOException {
        // subtypes are read through the base class, whose type info selects the concrete class
        if (UserPrincipal.class.isAssignableFrom(clazz))
            return (T)mapper.readValue(json, UserPrincipal.class);
        return mapper.readValue(json, clazz);
    }
}
