package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.UserProfile;

/**
* Carries out the logon and logoff of users requested through the
* logon user interface.
* @see LogonUI
*/
public interface LogonHandler {

  /**
  * Logs the user on with the given passphrase.
  *
  * @param user the user to log on
  * @param passphrase the passphrase entered
  * @return true if the user is now logged on
  */
  public boolean handleLogon(UserProfile user, String passphrase);

  /**
  * Logs the user off.
  *
  * @param user the user to log off
  * @return true if the user is now logged off
  */
  public boolean handleLogoff(UserProfile user);

}
