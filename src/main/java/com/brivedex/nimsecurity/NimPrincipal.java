/*
 * Principal contract shared by the login results: access level, ACL text, display name and origin
 * visibility.
 */
package com.brivedex.nimsecurity;

import java.security.Principal;
import java.util.Set;

public interface NimPrincipal extends Principal { 

    /**
     * LoginModule grants roles by comparing getLevel numbers, so the numbers set the ranking.
     */
    enum AccessLevel {
        none(-1),
        open(0),
        read(1),
        write(2),
        admin(3),
        superuser(4);

        /**
         * Maps -1 to 4 back to their constants; any other number throws.
         */
        static AccessLevel fromInt(int i) {
            switch(i) {
                case -1:
                    return none;
                case 0:
                    return open;
                case 1:
                    return read;
                case 2:
                    return write;
                case 3:
                    return admin;
                case 4:
                    return superuser;
                default:
                    throw new IllegalArgumentException("invalid access level");
            }
        }

        private int level;
        AccessLevel(int level) { this.level=level; }

        public int getLevel() { return level; }

        /**
         * "super" is a Java keyword and cannot name a constant, so it maps to superuser. Any other
         * input must match a constant name exactly, such as "admin", or valueOf throws.
         */
        public static  AccessLevel fromString(String s) {
            if ("super".equals(s))
                return superuser;
            return valueOf(s);
        }
    }

    boolean hasOriginRestrictions();

    boolean isOriginVisible(String origin);

    Set<String> getVisibleOrigins();

    AccessLevel getAccessLevel();

    String getAcl();

    String getDisplayName();
}
