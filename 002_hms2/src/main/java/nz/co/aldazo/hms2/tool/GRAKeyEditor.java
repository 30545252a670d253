package nz.co.aldazo.hms2.tool;

import java.util.Properties;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
* Base class for editors that work with a user's GRA key manager.
* @see Editor
*/
public abstract class GRAKeyEditor implements Editor {

  protected GRAKeyManager keyManager = null;
  protected UserProfile userProfile = null;
  private static boolean initialised = false;

  static {
    if (isUninitialised() == false) {
      setInitialised(true);
    }
  }

  /**
  * {@inheritDoc}
  */
  @Override
  public void load(Properties config, String pUsername) {
    userProfile = SystemProfile.getUserProfileByName(pUsername);
    if (userProfile != null) {
      keyManager = userProfile.getGRAKeyManager();
    }
  }

  /**
  * Sets the initialisation flag.
  * @param value the new value of the flag.
  */
  public static void setInitialised(boolean value) {
    initialised = value;
  }

  /**
  * @return boolean true if the flag is set, false if not.
  */
  public static boolean isInitialised() {
    return initialised;
  }

  /**
  * @return false: no editor registers the key editors of the list editors.
  */
  public static boolean isActive() {
    return false;
  }

  /**
  * @return boolean true if the flag is not set, false if it is.
  */
  public static boolean isUninitialised() {
    if (isInitialised() == false) {
      return true;
    }
    return false;
  }

}
