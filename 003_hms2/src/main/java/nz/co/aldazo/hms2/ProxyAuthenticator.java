/*
 * Supplies a fixed user name and password to the standard network authenticator whenever a
 * connection asks for credentials.
 */
package nz.co.aldazo.hms2;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyAuthenticator extends Authenticator {

private String userName, password;

  public ProxyAuthenticator(String aUserName, String aPassword) {
    userName = aUserName;
    password = aPassword;
  }

  protected PasswordAuthentication getPasswordAuthentication() {
    // A new char array is built from the stored password on every request.
    return new PasswordAuthentication(this.userName, this.password.toCharArray());
  }

}
