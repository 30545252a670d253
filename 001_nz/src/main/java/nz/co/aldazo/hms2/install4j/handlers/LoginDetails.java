/*
 * Holds a username and password pair set at construction; no method here changes them, and the
 * getters return them unchanged.
 */
package nz.co.aldazo.hms2.install4j.handlers;

public class LoginDetails {

	private String username, password;

	public LoginDetails(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
}
