/*
 * Holds the settings for an HTTP sender: target scheme, host and port, plus optional proxy,
 * timeouts, TLS key and trust stores, hostname checking, connection mode, cipher list and allowed
 * keystore paths. Callers get a Builder from builder(scheme, host, port), chain the optional
 * setters in any order, and call build(). build() copies each builder field into a new instance
 * that is read only through getters. There are no setters, but arrays and KeyStore objects are
 * held by reference, so they stay shared with whoever supplied them.
 */
package nz.co.aldazo.hms2.httpclient;

import java.security.KeyStore;

public final class HttpSenderConfig {

    /**
     * Fields mirror the Builder's one for one, so a new setting needs a field here, one in the
     * Builder, a line in the constructor and a getter.
     */
    private final String scheme;
    private final String host;
    private final int port;
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUserName;
    private final String proxyPassword;
    private final int connectionTimeout;
    private final int soTimeout;
    private final KeyStore keyStore;
    private final char[] keyStorePass;
    private final KeyStore trustStore;
    private final boolean verifyHostname;
    private final boolean multipleConnection;
    private final String[] enabledCiphers;
    private final String[] defaultKeystoreAllowedPaths;

    /**
     * Private, so instances only come from Builder.build(); it reads the builder's fields at that
     * moment, so later builder changes do not reach this instance.
     */
    private HttpSenderConfig(Builder builder) {
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.port = builder.port;
        this.proxyHost = builder.proxyHost;
        this.proxyPort = builder.proxyPort;
        this.proxyUserName = builder.proxyUserName;
        this.proxyPassword = builder.proxyPassword;
        this.connectionTimeout = builder.connectionTimeout;
        this.soTimeout = builder.soTimeout;
        this.keyStore = builder.keyStore;
        this.keyStorePass = builder.keyStorePass;
        this.trustStore = builder.trustStore;
        this.verifyHostname = builder.verifyHostname;
        this.multipleConnection = builder.multipleConnection;
        this.enabledCiphers = builder.enabledCiphers;
        this.defaultKeystoreAllowedPaths = builder.defaultKeystoreAllowedPaths;
    }

    /**
     * Scheme, host and port are the only values the builder requires; none is checked, so null or
     * out-of-range values pass straight through to build().
     */
    public static Builder builder(String scheme, String host, int port) {
        return new Builder(scheme, host, port);
    }

    public static final class Builder {

        private final String scheme;
        private final String host;
        private final int port;
        private String proxyHost;
        private int proxyPort;
        private String proxyUserName;
        private String proxyPassword;
        private int connectionTimeout;
        private int soTimeout;
        private KeyStore keyStore;
        private char[] keyStorePass;
        private KeyStore trustStore;
        /**
         * Hostname verification starts on and multiple connections off unless changed; unset ints
         * stay 0 and unset references stay null.
         */
        private boolean verifyHostname = true;
        private boolean multipleConnection = false;
        private String[] enabledCiphers;
        private String[] defaultKeystoreAllowedPaths;

        private Builder(String scheme, String host, int port) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
        }

        /**
         * Each setter overwrites any earlier value and returns this, so calling one twice keeps
         * the last value.
         */
        public Builder proxy(String proxyHost, int proxyPort) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            return this;
        }

        public Builder proxyCredentials(String proxyUserName, String proxyPassword) {
            this.proxyUserName = proxyUserName;
            this.proxyPassword = proxyPassword;
            return this;
        }

        public Builder connectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder soTimeout(int soTimeout) {
            this.soTimeout = soTimeout;
            return this;
        }

        /**
         * The keystore and its password are set together; the char array is stored as given, so
         * zeroing it later also zeroes the one the built config returns.
         */
        public Builder keyStore(KeyStore keyStore, char[] keyStorePass) {
            this.keyStore = keyStore;
            this.keyStorePass = keyStorePass;
            return this;
        }

        public Builder trustStore(KeyStore trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public Builder verifyHostname(boolean verifyHostname) {
            this.verifyHostname = verifyHostname;
            return this;
        }

        public Builder multipleConnection(boolean multipleConnection) {
            this.multipleConnection = multipleConnection;
            return this;
        }

        /**
         * Stored by reference, as is the array in defaultKeystoreAllowedPaths, so later edits by
         * the caller show through the built config.
         */
        public Builder enabledCiphers(String[] enabledCiphers) {
            this.enabledCiphers = enabledCiphers;
            return this;
        }

        public Builder defaultKeystoreAllowedPaths(String[] defaultKeystoreAllowedPaths) {
            this.defaultKeystoreAllowedPaths = defaultKeystoreAllowedPaths;
            return this;
        }

        /**
         * May be called more than once; each call makes a separate config from the builder's
         * current values.
         */
        public HttpSenderConfig build() {
            return new HttpSenderConfig(this);
        }
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getKeyStorePass() {
        return keyStorePass;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public boolean isVerifyHostname() {
        return verifyHostname;
    }

    public boolean isMultipleConnection() {
        return multipleConnection;
    }

    /**
     * Returns the stored array itself, or null if enabledCiphers was never called.
     */
    public String[] getEnabledCiphers() {
        return enabledCiphers;
    }

    public String[] getDefaultKeystoreAllowedPaths() {
        return defaultKeystoreAllowedPaths;
    }
}
