package nz.co.aldazo.hms2.tool;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.UnsupportedOperationException;

/**
* Base class of the logon handlers: keeps the choice of the user to be
* logged on automatically when the application starts.
* @see LogonHandler
* @see AutomaticUserLogonHelper
*/
public abstract class AbstractLogonHandler implements LogonHandler {

  /**
  * Sets whether the user is logged on automatically at startup, with the
  * given passphrase, and stores the system profile.
  *
  * @param autoStartUp true to log the user on at startup, false not to
  * @param user the user
  * @param passphrase the valid passphrase of the user
  * @throws OperationFailedException if the system profile could not be stored
  * @throws UnsupportedOperationException not thrown here; subclasses may
  * throw it where automatic logon is not supported
  */
  protected void toggleAutoStartUp(boolean autoStartUp, UserProfile user, String passphrase)
      throws OperationFailedException, UnsupportedOperationException {
    // The helper changes the profile in memory; only the store below writes it out.
    AutomaticUserLogonHelper helper = new AutomaticUserLogonHelper();
    if (autoStartUp) {
      helper.addUserLogonDataToSystemProfile(user, passphrase);
    } else {
      // Removal needs only the user's name, so no passphrase is asked for when turning automatic
      // logon off.
      helper.removeUserLogonDataFromSystemProfile(user.getName());
    }
    try {
      // Any failure, checked or not, reaches the caller as OperationFailedException, with the
      // original kept as its cause.
      SystemProfile.store();
    } catch (Exception e) {
      throw new OperationFailedException(e.getMessage(), e);
    }
  }

}
