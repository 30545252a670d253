package nz.co.aldazo.hms2;

/**
 * Listens to changes of the system profile: changed settings and user profiles
 * that are added to or removed from the system.
 */
public interface SystemProfileListener extends ProfileListener {

  /**
   * A user profile has been added to the system profile.
   */
  public void onUserProfileAdded(SystemProfileEvent event);

  /**
   * A user profile has been removed from the system profile.
   */
  public void onUserProfileRemoved(SystemProfileEvent event);
}
