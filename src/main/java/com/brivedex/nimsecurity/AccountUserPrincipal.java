package com.brivedex.nimsecurity;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An AccountUserPrincipal represents an account contact who has been
 * authenticated or has already logged in and been authorized together with an
 * acl, list of origins and the account information.
 * 
 */
public class AccountUserPrincipal extends UserPrincipal implements Serializable {

    private static final long serialVersionUID = -7975684534798477212L;

    @JsonProperty
    private int accountId;

    @JsonProperty
    private String accountName;

    @JsonProperty
    private int contactId;

    private static final String ORIGIN_KEY = "Origin";

    private static final String MULTI_ORIGIN_DELIM = "/";

    private static final String MULTI_ORIGIN_SEP = "\\|";

    private final Set<String> visibleOrigins;

    public AccountUserPrincipal(String name, String password, String acl,
            int accountId, String accountName, int contactId,
            Map<String, String> alarmFilter) {
        // The last string is built by concatenation: account "acme" and user "bob" give
        // "acme/bob", and a null accountName gives "null/bob".
        super(name, password, acl, UserPrincipal.UserType.CONTACT,
                accountName + "/" + name, alarmFilter);
        this.accountId = accountId;
        this.accountName = accountName;
        this.contactId = contactId;
        // A null set means every origin is visible and hasOriginRestrictions() is false.
        visibleOrigins = getVisibleOriginsFromAlarmFilter(alarmFilter);
    }

    /**
     * Leaves visibleOrigins null, so an instance built this way sees every origin.
     */
    protected AccountUserPrincipal() {
        super(null, null, null, null, null, null);
        visibleOrigins = null;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public int getContactId() {
        return contactId;
    }

    @Override
    public boolean hasOriginRestrictions() {
        return null != visibleOrigins;
    }

    @Override
    public boolean isOriginVisible(String origin) {
        if (null == visibleOrigins) {
            return true;
        } else {
            return visibleOrigins.contains(origin);
        }
    }

    @Override
    public Set<String> getVisibleOrigins() {
        // Returns the internal set itself, so changes made through it change what isOriginVisible
        // reports.
        return visibleOrigins;
    }

    /**
     * Parse an alarm filter looking for the "Origin" key. Multiple origins are
     * separated by a | and the whole value may be wrapped in /.
     * 
     * @param filts the alarm filter.
     * @return a set of origins, null for no filter.
     */
    public static Set<String> getVisibleOriginsFromAlarmFilter(
            Map<String, String> filts) {
        if (filts == null) {
            return null;
        }
        String origFilt = filts.get(ORIGIN_KEY);
        if (origFilt == null) {
            return null;
        }
        // Removes every "/", not only a wrapping pair, so a slash inside an origin name is lost
        // too: "/a/b|c/" becomes "ab|c".
        origFilt = origFilt.replaceAll(MULTI_ORIGIN_DELIM, "").trim();
        if (origFilt.length() == 0) {
            return null;
        }
        Set<String> result = new HashSet<String>();
        // The separator is a regex, so "|" must be escaped. Blank pieces are dropped: "/ a || b /"
        // gives {a, b}.
        for (String s : origFilt.split(MULTI_ORIGIN_SEP)) {
            s = s.trim();
            if (s.length() != 0) {
                result.add(s);
            }
        }
        // Returns null rather than an empty set, so a value made only of separators means no
        // restriction at all.
        return result.isEmpty() ? null : result;
    }

}
