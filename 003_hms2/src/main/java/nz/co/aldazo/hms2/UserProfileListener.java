package nz.co.aldazo.hms2;

/**
 * Listens to changes of a user profile: changed settings and the user logging
 * on or off.
 */
public interface UserProfileListener extends ProfileListener {

  /**
   * The user of the profile has logged on.
   */
  public void onUserLoggedOn(UserProfileEvent event);

  /**
   * The user of the profile has logged off.
   */
  public void onUserLoggedOff(UserProfileEvent event);
}
