/*
 * Checks the principal classes in memory, with no server. toJson and UserPrincipal.parse keep the
 * concrete class, its fields and the access level, but drop the password. An Origin alarm filter
 * turns into a set of visible origins, or into no restriction. Hub users and probes see every
 * origin. AccessLevel converts from names and numbers, and FakePrincipal comes out as a NIMBUS
 * user with read access.
 */
package com.brivedex.nimsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PrincipalTest {

    @Test
    void jsonKeepsConcreteClassAndFields() throws Exception {
        // The Origin value "/east|west/" lists its origins between slashes, separated by "|", so
        // it gives east and west.
        AccountUserPrincipal account = new AccountUserPrincipal("alice", "secret", "Contact", 1,
                "Acme", 11, Collections.singletonMap("Origin", "/east|west/"));
        // Set before toJson so the round trip below can show that the level survives.
        account.setAccessLevel(NimPrincipal.AccessLevel.write);
        AccountUserPrincipal a = (AccountUserPrincipal) UserPrincipal.parse(account.toJson());
        assertEquals(new HashSet<String>(Arrays.asList("east", "west")), a.getVisibleOrigins());
        assertEquals("Acme", a.getAccountName());
        assertEquals(NimPrincipal.AccessLevel.write, a.getAccessLevel());
        // "secret" went in, but parse gives no password back.
        assertNull(a.getPassword());

        NimbusUserPrincipal nimbus = new NimbusUserPrincipal("ldap", null, "Ops", "sid-1", "uid-1",
                UserPrincipal.fromType(UserPrincipal.UserType.LDAP), null);
        nimbus.setAccessLevel(NimPrincipal.AccessLevel.admin);
        NimbusUserPrincipal n = (NimbusUserPrincipal) UserPrincipal.parse(nimbus.toJson());
        assertEquals("sid-1", n.getSid());
        assertEquals("uid-1", n.getUid());
        assertEquals(UserPrincipal.UserType.LDAP, n.getType());
        assertEquals(NimPrincipal.AccessLevel.admin, n.getAccessLevel());
    }

    @Test
    void originsFromAlarmFilter() {
        // Blanks around names are trimmed and the empty alternative between "||" is dropped, so "/
        // a || b /" gives {a, b}.
        Map<String, String> filter = Collections.singletonMap("Origin", "/ a || b /");
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")),
                AccountUserPrincipal.getVisibleOriginsFromAlarmFilter(filter));
        AccountUserPrincipal p = new AccountUserPrincipal("u", null, null, 1, "A", 2, filter);
        assertTrue(p.hasOriginRestrictions());
        // With restrictions, only listed origins are visible: b is, c is not.
        assertTrue(p.isOriginVisible("b"));
        assertFalse(p.isOriginVisible("c"));

        // A filter that names no origin, like "/ | /", gives null rather than an empty set.
        assertNull(AccountUserPrincipal.getVisibleOriginsFromAlarmFilter(
                Collections.singletonMap("Origin", "/ | /")));
        Map<String, String> noOrigin = Collections.singletonMap("Host", "h");
        assertNull(AccountUserPrincipal.getVisibleOriginsFromAlarmFilter(noOrigin));
        // With no Origin key the set is null, which means no restriction: any origin, such as c,
        // is visible.
        p = new AccountUserPrincipal("u", null, null, 1, "A", 2, noOrigin);
        assertFalse(p.hasOriginRestrictions());
        assertTrue(p.isOriginVisible("c"));
    }

    @Test
    void nimbusUsersAndProbesSeeEveryOrigin() {
        // A hub user is unrestricted even when its alarm filter has an Origin entry.
        NimPrincipal user = new NimbusUserPrincipal("u", null, null, null, null, 0,
                Collections.singletonMap("Origin", "a"));
        NimPrincipal probe = new ProbePrincipal("sid", "/d/h/r/p", NimPrincipal.AccessLevel.read);
        for (NimPrincipal p : Arrays.asList(user, probe)) {
            assertFalse(p.hasOriginRestrictions());
            assertTrue(p.isOriginVisible("b"));
        }
    }

    @Test
    void accessLevelNames() {
        // The name "super" maps to the superuser constant. An unknown name throws instead of
        // falling back to a default.
        assertEquals(NimPrincipal.AccessLevel.superuser, NimPrincipal.AccessLevel.fromString("super"));
        assertThrows(IllegalArgumentException.class, () -> NimPrincipal.AccessLevel.fromString("root"));
        // -1 maps to none and 5 is out of range.
        assertEquals(NimPrincipal.AccessLevel.none, NimPrincipal.AccessLevel.fromInt(-1));
        assertThrows(IllegalArgumentException.class, () -> NimPrincipal.AccessLevel.fromInt(5));
    }

    @Test
    void fakePrincipalIsNimbusUserWithReadAccess() {
        // Both constructors must give the same type and access level.
        for (FakePrincipal p : Arrays.asList(new FakePrincipal("x"),
                new FakePrincipal("x", "pw", "Ops", "sid", "uid"))) {
            assertEquals(UserPrincipal.UserType.NIMBUS, p.getType());
            assertEquals(NimPrincipal.AccessLevel.read, p.getAccessLevel());
        }
    }
}
