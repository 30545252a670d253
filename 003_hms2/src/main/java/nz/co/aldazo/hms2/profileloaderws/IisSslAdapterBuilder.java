/*
 * Collects a key store and a trust store, each as a path with its password, through chained
 * with-calls. The getters hand the values back unchanged, and each stays null until its with-call
 * is made.
 */
package nz.co.aldazo.hms2.profileloaderws;

/**
 * The builder that helps to create the IisSslAdapter with its key store and
 * trust store.
 */
public class IisSslAdapterBuilder {
	private String keyStorePath;
	private String keyStorePassword;
	private String trustStorePath;
	private String trustStorePassword;

	/**
	 * Sets the path and the password together, and a later call replaces both. It returns this
	 * builder so that calls can be chained.
	 */
	public IisSslAdapterBuilder withKeyStore(String path, String password) {
		this.keyStorePath = path;
		this.keyStorePassword = password;
		return this;
	}

	public IisSslAdapterBuilder withTrustStore(String path, String password) {
		this.trustStorePath = path;
		this.trustStorePassword = password;
		return this;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public String getTrustStorePath() {
		return trustStorePath;
	}
}
