package nz.co.aldazo.hms2.tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.tool.valueobjects.UserLogonAtStartup;

/**
* Keeps in the system profile which users are logged on automatically when
* the service starts, together with their passphrases. The changes are
* stored with the system profile.
*/
public class AutomaticUserLogonHelper {

  /** System profile setting listing the users logged on at startup. */
  static final String USERS_SETTING = "system.logon.users";

  /** Prefix of the system profile setting holding a user's passphrase. */
  static final String PASSPHRASE_SETTING_PREFIX = "system.logon.passphrase.";

  /**
   * Names are joined with this separator and split on it, so a user name must not contain a comma
   * or it is read back as two names.
   */
  private static final String SEPARATOR = ",";

  /**
  * @return the users split into those logged on at startup and the others
  */
  public UserLogonAtStartup getUserLogonStatusList() {
    // The list is read once, so every profile is checked against the same list and lands in
    // exactly one of the two lists.
    List<String> users = getUsersToLogOn();
    UserLogonAtStartup status = new UserLogonAtStartup();
    UserProfile[] profiles = SystemProfile.getUserProfiles();
    for (int i = 0; i < profiles.length; i++) {
      String name = profiles[i].getName();
      if (users.contains(name)) {
        status.getUsersToLogOn().add(name);
      } else {
        status.getUsersNotToLogOn().add(name);
      }
    }
    return status;
  }

  /**
  * Adds the user to those logged on at startup.
  *
  * @param profile the user
  * @param passphrase the valid passphrase of the user
  */
  public void addUserLogonDataToSystemProfile(UserProfile profile, String passphrase) {
    List<String> users = getUsersToLogOn();
    // Adding a user already listed keeps one entry and only replaces the passphrase.
    if (!users.contains(profile.getName())) {
      users.add(profile.getName());
    }
    SystemProfile.setProfileSetting(PASSPHRASE_SETTING_PREFIX + profile.getName(), passphrase);
    setUsersToLogOn(users);
  }

  /**
  * Removes the user from those logged on at startup.
  *
  * @param username the name of the user
  */
  public void removeUserLogonDataFromSystemProfile(String username) {
    List<String> users = getUsersToLogOn();
    users.remove(username);
    // The passphrase setting is emptied rather than removed. This runs even for a user who was not
    // listed.
    SystemProfile.setProfileSetting(PASSPHRASE_SETTING_PREFIX + username, "");
    setUsersToLogOn(users);
  }

  /**
  * @param username the name of the user
  * @return the passphrase stored for the user's logon at startup, or null
  */
  public String getPassphrase(String username) {
    return SystemProfile.getProfileSetting(PASSPHRASE_SETTING_PREFIX + username);
  }

  private List<String> getUsersToLogOn() {
    List<String> users = new ArrayList<String>();
    // A missing setting reads as "". Splitting "" gives one empty name, which the check below
    // drops, so the list starts empty. For example, "a, ,b" gives [a, b].
    String setting = SystemProfile.getProfileSetting(USERS_SETTING, "");
    for (String name : Arrays.asList(setting.split(SEPARATOR))) {
      if (name.trim().length() > 0) {
        users.add(name.trim());
      }
    }
    return users;
  }

  private void setUsersToLogOn(List<String> users) {
    StringBuilder setting = new StringBuilder();
    for (String name : users) {
      // The separator goes only between names: [a, b] is stored as "a,b", and an empty list as "".
      if (setting.length() > 0) {
        setting.append(SEPARATOR);
      }
      setting.append(name);
    }
    SystemProfile.setProfileSetting(USERS_SETTING, setting.toString());
  }

}
