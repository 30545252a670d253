package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import nz.co.aldazo.hms2.exception.ProfileException;
import nz.co.aldazo.hms2.messaging.DefaultMessageStore;
import nz.co.aldazo.hms2.messaging.EnterpriseQueueMessaging;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.messaging.TimerMessagingWrapper;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
 * The profile of one user of the system: the user's settings, kept in the
 * user's own profile file (see {@link PropertiesUtils}), the logon state and
 * pass phrase (memory only), and the user's messaging, message specifications,
 * message store and key manager, each made when first asked for.
 * <br>
 * Changed settings are reported to the {@link UserProfileListener}s by a
 * {@link ProfileEvent} naming the changed keys, logging on and off by a
 * {@link UserProfileEvent}.
 */
public class UserProfile {

  /**
   * The system setting listing the users that the service logs on at start, as
   * the tools' <code>AutomaticUserLogonHelper</code> writes it.
   */
  private static final String SERVICE_USERS_SETTING = "system.logon.users";

  // Shared state values read by the callers; they are never null.
  private static String marker = "";
  private static String controlToken = "";
  private static String controlFlag = "";
  private static String stateFlag = "";
  private static String uid = "";
  private static String profileState = "";

  /**
   * Name and file are fixed; SystemProfile.load() keeps this object only while both still match.
   */
  private final String name;
  private final File file;
  /**
   * Null until first asked for; then read once and not read again from the file.
   */
  private Properties settings;
  /**
   * Kept as the caller's own array, not a copy.
   */
  private char[] passphrase;
  private boolean active = false;
  private IMessaging messaging;
  private MessageSpecManager messageSpecManager;
  private MessageStore messageStore;
  private GRAKeyManager graKeyManager;
  private final EventListenerList listeners = new EventListenerList();

  /**
   * Creates the profile of a user; the file is read when a setting is first
   * asked for (a file that does not exist yet gives no settings).
   *
   * @param name
   *          the user name
   * @param profileFile
   *          the user's profile file
   */
  public UserProfile(String name, File profileFile) {
    // Reads nothing: a missing or unreadable file shows only when a setting is first asked for.
    this.name = name;
    this.file = profileFile;
  }

  public static String getMarker() {
    return marker;
  }

  public static void setMarker(String value) {
    marker = value;
  }

  public static String getControlToken() {
    return controlToken;
  }

  public static String getControlFlag() {
    return controlFlag;
  }

  public static String getStateFlag() {
    return stateFlag;
  }

  public static String getUid() {
    return uid;
  }

  public static String getProfileState() {
    return profileState;
  }

  /**
   * Returns the user name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the user's profile file.
   */
  public File getFile() {
    return file;
  }

  /**
   * Returns a setting, or null if it is not set.
   */
  public synchronized String getProfileSetting(String key) {
    return getSettings().getProperty(key);
  }

  /**
   * Returns a copy of the settings with the given keys (those that are set), or
   * of all the settings for {@link ProfileConstants#ALL_SETTINGS}.
   */
  public synchronized Properties getProfileSettings(String[] keys) {
    Properties current = getSettings();
    Properties result = new Properties();
    // Identity test: only the ALL_SETTINGS array itself means all settings.
    if (keys == ProfileConstants.ALL_SETTINGS) {
      result.putAll(current);
    }
    else {
      for (int i = 0; i < keys.length; i++) {
        String value = current.getProperty(keys[i]);
        if (value != null) {
          result.setProperty(keys[i], value);
        }
      }
    }
    return result;
  }

  /**
   * Sets a setting (a null value removes it) and tells the listeners if it
   * changed. The change is kept in memory until {@link #store()}.
   */
  public void setProfileSetting(String key, String value) {
    List changedKeys = new ArrayList();
    synchronized (this) {
      Properties current = getSettings();
      String old = current.getProperty(key);
      if (value == null) {
        current.remove(key);
      }
      else {
        current.setProperty(key, value);
      }
      // Null-safe: removing an unset key, or setting a key to its current value, reports nothing.
      if (old == null ? value != null : !old.equals(value)) {
        changedKeys.add(key);
      }
    }
    fireProfileChanged(changedKeys);
  }

  /**
   * Sets the given settings and tells the listeners of those that changed.
   */
  public void setProfileSettings(Properties properties) {
    List changedKeys = new ArrayList();
    synchronized (this) {
      Properties current = getSettings();
      // Takes only string entries, the argument's defaults included; nothing is removed here.
      for (Iterator i = properties.stringPropertyNames().iterator(); i.hasNext();) {
        String key = (String) i.next();
        String value = properties.getProperty(key);
        if (!value.equals(current.getProperty(key))) {
          current.setProperty(key, value);
          changedKeys.add(key);
        }
      }
    }
    fireProfileChanged(changedKeys);
  }

  /**
   * Writes the settings to the user's profile file.
   */
  public synchronized void store() throws IOException {
    // An unread profile is read first, so its file contents are written back, not lost.
    PropertiesUtils.storeProfile(getSettings(), file);
  }

  /**
   * Returns the pass phrase given at logon, or null.
   */
  public char[] getPassphrase() {
    return passphrase;
  }

  /**
   * Keeps the pass phrase given at logon (in memory only).
   */
  public void setPassphrase(char[] passphrase) {
    this.passphrase = passphrase;
  }

  /**
   * Returns whether the user is logged on.
   */
  public boolean isActive() {
    return active;
  }

  /**
   * Logs the user on or off and tells the listeners when the state changes.
   */
  public void setActive(boolean active) {
    // Setting the same state again sends no event.
    if (this.active == active) {
      return;
    }
    // Changed before listeners are told, so isActive() already answers the new state.
    this.active = active;
    EventListener[] list = listeners.getEventListeners();
    if (list.length == 0) {
      return;
    }
    UserProfileEvent event = new UserProfileEvent(this);
    for (int i = 0; i < list.length; i++) {
      if (active) {
        ((UserProfileListener) list[i]).onUserLoggedOn(event);
      }
      else {
        ((UserProfileListener) list[i]).onUserLoggedOff(event);
      }
    }
  }

  /**
   * Returns whether the user is still one of the system's users and has a
   * profile file.
   */
  public boolean isValid() {
    UserProfile[] users = SystemProfile.getUserProfiles();
    for (int i = 0; i < users.length; i++) {
      // This compares identity, not name: once load() replaces this object with a new one, it is
      // no longer valid.
      if (users[i] == this) {
        // A user still listed whose file is missing is not valid.
        return file.exists();
      }
    }
    return false;
  }

  /**
   * Returns whether the service logs the user on at start.
   */
  public boolean isServiceUser() {
    // Case-sensitive match of the name among the listed service users.
    return Arrays.asList(PropertiesUtils.getPropertyList(SystemProfile.getProfileSettings(
        new String[] { SERVICE_USERS_SETTING }), SERVICE_USERS_SETTING, "")).contains(name);
  }

  /**
   * Returns the user's mailbox messaging (a queue), timed by a
   * {@link TimerMessagingWrapper}.
   */
  public synchronized IMessaging getMessaging() {
    if (messaging == null) {
      // Every caller shares this one timed wrapper around the queue messaging.
      messaging = new TimerMessagingWrapper(new EnterpriseQueueMessaging(this));
    }
    return messaging;
  }

  /**
   * Returns the manager of the user's message specifications.
   */
  public synchronized MessageSpecManager getMessageSpecManager() {
    if (messageSpecManager == null) {
      messageSpecManager = new MessageSpecManager(this);
    }
    return messageSpecManager;
  }

  /**
   * Returns the user's message store.
   */
  public synchronized MessageStore getMessageStore() {
    if (messageStore == null) {
      messageStore = new DefaultMessageStore(this);
    }
    return messageStore;
  }

  /**
   * Returns the manager of the user's keys.
   */
  public synchronized GRAKeyManager getGRAKeyManager() {
    if (graKeyManager == null) {
      graKeyManager = new GRAKeyManager(this);
    }
    return graKeyManager;
  }

  /**
   * Adds a listener for changed settings and logging on and off.
   */
  public void addUserProfileListener(UserProfileListener listener) {
    listeners.addListener(listener);
  }

  /**
   * Removes a listener.
   */
  public void removeUserProfileListener(UserProfileListener listener) {
    listeners.removeListener(listener);
  }

  // The settings, read from the file the first time.
  private Properties getSettings() {
    if (settings == null) {
      Properties loadedSettings = new Properties();
      // A missing file gives empty settings rather than an error.
      if (file.exists()) {
        try {
          PropertiesUtils.loadProfile(loadedSettings, file);
        }
        catch (IOException e) {
          // Unchecked, so every setting method may throw it on first use.
          throw new ProfileException("Unable to load the profile of " + name + ": " + e.getMessage(), e);
        }
      }
      settings = loadedSettings;
    }
    return settings;
  }

  private void fireProfileChanged(List changedKeys) {
    EventListener[] list = listeners.getEventListeners();
    // Sent on the caller's thread, outside the lock; there is no event when nothing changed.
    if (changedKeys.isEmpty() || list.length == 0) {
      return;
    }
    ProfileEvent event = new ProfileEvent(this, changedKeys);
    for (int i = 0; i < list.length; i++) {
      ((UserProfileListener) list[i]).onProfileChanged(event);
    }
  }
}
