package nz.co.aldazo.hms2;

/**
 * Constants shared by the system and user profiles.
 */
public interface ProfileConstants {

  /**
   * Passed to <code>getProfileSettings(String[])</code> to ask for all the
   * settings of a profile. It is recognised by identity, not by its content.
   */
  public static final String[] ALL_SETTINGS = new String[0];
}
