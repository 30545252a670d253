// Stand-in for QuickServer (org.quickserver:quickserver): not served by any registry in the version used; only the members this project calls.
package org.quickserver.util.xmlreader;

import java.util.HashSet;
import java.util.Set;

/**
 * A list of client addresses that a server, when the filter is enabled,
 * either accepts alone (allow access) or refuses.
 */
public class IpFilterConfig {

    private final Set<String> clientIpAddresses = new HashSet<String>();

    private boolean allowAccess;

    private boolean enable;

    public void addClientIpAddress(String address) {
        clientIpAddresses.add(address);
    }

    public void setAllowAccess(boolean allowAccess) {
        this.allowAccess = allowAccess;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * @param address a client's address as InetAddress.getHostAddress() writes it
     * @return whether the filter lets that client in
     */
    public boolean isAccepted(String address) {
        return !enable || clientIpAddresses.contains(address) == allowAccess;
    }
}
