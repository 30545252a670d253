// Stand-in for the maker's connectivity checker base: not served by any registry; only the members this project calls.
package net.zalnoren.common.client;

import java.net.URI;

import net.zalnoren.common.exception.ConnectivityException;

/**
 * Base of the connectivity checkers: holds the proxy settings a check goes through;
 * subclasses test one endpoint in {@link #checkConnection(URI)}.
 */
public abstract class ConnectivityChecker {

    private boolean proxyEnabled;
    private String proxyHost;
    private int proxyPort = -1;
    private boolean proxyAuthenticationEnabled;
    private String proxyUsername;
    private String proxyUserPassword;

    /**
     * Tests that the endpoint can be reached.
     *
     * @throws ConnectivityException if it cannot
     */
    public abstract void checkConnection(URI endpoint) throws ConnectivityException;

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isProxyAuthenticationEnabled() {
        return proxyAuthenticationEnabled;
    }

    public void setProxyAuthenticationEnabled(boolean proxyAuthenticationEnabled) {
        this.proxyAuthenticationEnabled = proxyAuthenticationEnabled;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyUserPassword() {
        return proxyUserPassword;
    }

    public void setProxyUserPassword(String proxyUserPassword) {
        this.proxyUserPassword = proxyUserPassword;
    }
}
