// Stand-in for the maker's GRA client library: not served by any registry; only the members this project calls.
package net.zalnoren.gra.util;

import javax.security.auth.x500.X500Principal;

/**
 * Helpers for GRA distinguished names.
 */
public final class GraUtils {

    private GraUtils() {
    }

    /**
     * @param dn a distinguished name
     * @return the name as {@link X500Principal} writes it (RFC 2253)
     */
    public static String toX500PrincipalString(String dn) {
        return new X500Principal(dn).getName();
    }
}
