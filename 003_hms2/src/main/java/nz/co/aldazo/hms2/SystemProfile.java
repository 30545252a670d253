package nz.co.aldazo.hms2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import nz.co.aldazo.hms2.exception.ProfileException;

/**
 * The system profile: the settings of the installation, the list of its users
 * and the running application.
 * <br>
 * The settings are kept in one profile file (see {@link PropertiesUtils}),
 * by default the file named by the system property
 * <code>hms.system.profile</code>, else the resource <code>system.profile</code>
 * found on the class path, else <code>system.profile</code> in the working
 * directory. The file is loaded when a setting is first read, or by
 * {@link #load()}.
 * <br>
 * The users are held as 1-based indexed settings
 * <code>user.name.N</code> and <code>user.profile.N</code> (the path of the
 * user's profile file, relative paths taken from the system profile's
 * directory). They are written back by {@link #store()}.
 * <br>
 * Changed settings are reported to the {@link SystemProfileListener}s by a
 * {@link ProfileEvent} naming the changed keys; added and removed users by a
 * {@link SystemProfileEvent}.
 * <br>
 * The {@link ShutdownListener}s are told from a JVM shutdown hook, registered
 * when the first shutdown listener is added; so they run whichever way the
 * application ends (its own shutdown, which ends the JVM, or a signal).
 */
public class SystemProfile {

  /** The system property that may name the system profile file. */
  private static final String SYSTEM_PROFILE_PROPERTY = "hms.system.profile";

  /** The default name of the system profile file. */
  private static final String SYSTEM_PROFILE_FILENAME = "system.profile";

  /** Prefix of the indexed user name settings. */
  private static final String USER_NAME_PREFIX = "user.name.";

  /** Prefix of the indexed user profile file settings. */
  private static final String USER_PROFILE_PREFIX = "user.profile.";

  /** The setting holding the full product version. */
  private static final String PRODUCT_VERSION_SETTING = "product.version";

  /** The setting holding the list of the installed modules. */
  private static final String INSTALLED_MODULES_SETTING = "installed.modules";

  /**
   * Null until getFile() or setFile() sets it; setting it back to null makes getFile() choose the
   * default again.
   */
  private static File file;
  private static Properties settings = new Properties();
  private static boolean loaded = false;
  private static final List userProfiles = new ArrayList();
  /**
   * The modification time after the last load or store; any other time on disk means a reload is
   * needed.
   */
  private static long lastModified;
  private static boolean reloadRequired = false;
  private static boolean storing = false;
  private static Application application;
  private static final EventListenerList systemProfileListeners = new EventListenerList();
  private static final EventListenerList shutdownListeners = new EventListenerList();
  private static Thread shutdownHook;

  // A save of the system profile file by other code (an update command, say)
  // means that the settings held here are out of date.
  static {
    PropertiesUtils.addPropertiesUtilsListener(new PropertiesUtilsListener() {
      @Override
      public void onProfileSaved(PropertiesUtilsEvent event) {
        synchronized (SystemProfile.class) {
          // Absolute files are compared, so a relative and an absolute path to the same file
          // match.
          if (!storing && file != null
              && file.getAbsoluteFile().equals(event.getProfileFile().getAbsoluteFile())) {
            reloadRequired = true;
          }
        }
      }
    });
  }

  private SystemProfile() {
  }

  /**
   * Returns the system profile file, as an absolute file.
   */
  public static synchronized File getFile() {
    if (file == null) {
      // Order: the property (an empty value counts as unset), then the class path resource, then
      // the working directory.
      String path = System.getProperty(SYSTEM_PROFILE_PROPERTY);
      if (path != null && path.length() > 0) {
        file = new File(path);
      }
      else {
        file = Resources.getResourceAsFile(SYSTEM_PROFILE_FILENAME);
        if (file == null) {
          file = new File(SYSTEM_PROFILE_FILENAME);
        }
      }
    }
    return file.getAbsoluteFile();
  }

  /**
   * Points the system profile at another file; it is read when a setting is
   * next asked for, or by {@link #load()}.
   */
  public static synchronized void setFile(File profileFile) {
    // The held settings and users stay until the next read, which loads the new file, or empties
    // both if it is missing.
    file = profileFile;
    loaded = false;
  }

  /**
   * Loads the system profile file and its list of users. The listeners are told
   * of the settings that changed and of the users added or removed.
   *
   * @throws IOException
   *           if the file can't be read
   */
  public static void load() throws IOException {
    List changedKeys;
    List added = new ArrayList();
    List removed = new ArrayList();
    // The events are sent after the lock is released, so listeners do not run while other threads
    // wait on it.
    synchronized (SystemProfile.class) {
      File profileFile = getFile();
      Properties newSettings = new Properties();
      // Read into a fresh object, so a file that can't be read leaves the held settings and the
      // loaded flag as they were.
      PropertiesUtils.loadProfile(newSettings, profileFile);
      changedKeys = getChangedKeys(settings, newSettings);
      settings = newSettings;
      lastModified = profileFile.lastModified();
      reloadRequired = false;
      loaded = true;

      // build the user list, keeping the profiles that are still there
      List newUsers = new ArrayList();
      // Reads from index 1 up to the first missing user.name.N: names at 1, 2 and 4 give two
      // users.
      for (int index = 1; settings.getProperty(USER_NAME_PREFIX + index) != null; index++) {
        String name = settings.getProperty(USER_NAME_PREFIX + index);
        String path = settings.getProperty(USER_PROFILE_PREFIX + index);
        // A user name without its profile path fails the whole load.
        if (path == null) {
          throw new IOException(profileFile + ": no " + USER_PROFILE_PREFIX + index + " for user " + name);
        }
        File userFile = new File(path);
        // Relative paths are taken from the system profile's directory: users/a.profile beside
        // /opt/hms/system.profile gives /opt/hms/users/a.profile.
        if (!userFile.isAbsolute() && profileFile.getAbsoluteFile().getParentFile() != null) {
          userFile = new File(profileFile.getAbsoluteFile().getParentFile(), path);
        }
        UserProfile user = null;
        // A user with the same name and file keeps its object, with its settings, logon state and
        // listeners. A change to either gives a new object, reported as removed and added.
        for (Iterator i = userProfiles.iterator(); i.hasNext();) {
          UserProfile existing = (UserProfile) i.next();
          if (existing.getName().equals(name) && existing.getFile().equals(userFile)) {
            user = existing;
            break;
          }
        }
        if (user == null) {
          user = new UserProfile(name, userFile);
          added.add(user);
        }
        newUsers.add(user);
      }
      // This is an identity test, as UserProfile does not override equals.
      for (Iterator i = userProfiles.iterator(); i.hasNext();) {
        Object existing = i.next();
        if (!newUsers.contains(existing)) {
          removed.add(existing);
        }
      }
      userProfiles.clear();
      userProfiles.addAll(newUsers);
    }
    // Settings changes are reported first, then removed users, then added ones.
    fireProfileChanged(changedKeys);
    for (Iterator i = removed.iterator(); i.hasNext();) {
      fireUserProfileEvent((UserProfile) i.next(), false);
    }
    for (Iterator i = added.iterator(); i.hasNext();) {
      fireUserProfileEvent((UserProfile) i.next(), true);
    }
  }

  /**
   * Stores the system profile, keeping the installed modules that are on file.
   */
  public static void store() throws IOException {
    store(false, false);
  }

  /**
   * Stores the system profile and tells the profile-saved listeners.
   *
   * @see #store(boolean, boolean, boolean)
   */
  public static void store(boolean isFeatureProfile, boolean isRestartRequired) throws IOException {
    store(isFeatureProfile, isRestartRequired, true);
  }

  /**
   * Stores the system profile with its list of users.
   *
   * @param isFeatureProfile
   *          whether the settings hold the installed modules to be written;
   *          otherwise the installed modules on file are kept
   * @param isRestartRequired
   *          whether the application must reload its configuration; then
   *          {@link #isReloadRequired()} answers true
   * @param notifyConfiguration
   *          whether the {@link PropertiesUtilsListener}s are told
   * @throws IOException
   *           if the file can't be written
   */
  public static synchronized void store(boolean isFeatureProfile, boolean isRestartRequired,
      boolean notifyConfiguration) throws IOException {
    // Loads first, so a profile never read is not written back holding only the users.
    ensureLoaded();
    File profileFile = getFile();

    // write the user list
    for (Iterator i = new ArrayList(settings.keySet()).iterator(); i.hasNext();) {
      String key = (String) i.next();
      if (key.startsWith(USER_NAME_PREFIX) || key.startsWith(USER_PROFILE_PREFIX)) {
        settings.remove(key);
      }
    }
    for (int index = 0; index < userProfiles.size(); index++) {
      UserProfile user = (UserProfile) userProfiles.get(index);
      settings.setProperty(USER_NAME_PREFIX + (index + 1), user.getName());
      settings.setProperty(USER_PROFILE_PREFIX + (index + 1), user.getFile().getPath());
    }

    // Unless the caller owns the module list, the value on disk wins, including its absence.
    if (!isFeatureProfile && profileFile.exists()) {
      Properties onFile = new Properties();
      PropertiesUtils.loadProfile(onFile, profileFile);
      String modules = onFile.getProperty(INSTALLED_MODULES_SETTING);
      if (modules == null) {
        settings.remove(INSTALLED_MODULES_SETTING);
      }
      else {
        settings.setProperty(INSTALLED_MODULES_SETTING, modules);
      }
    }

    // Lets the saved-profile listener ignore this write. It is cleared in finally, so later saves
    // by other code are still noticed.
    storing = true;
    try {
      PropertiesUtils.storeProfile(settings, profileFile, true, false, notifyConfiguration);
    }
    finally {
      storing = false;
    }
    // Read after this write, so the write is not taken for a change made by someone else.
    lastModified = profileFile.lastModified();
    // Replaces any earlier flag, so a store without restart also clears a flag set before.
    reloadRequired = isRestartRequired;
  }

  /**
   * Returns whether the system profile must be reloaded: it was stored with a
   * restart required, or its file was saved or changed by someone else.
   */
  public static synchronized boolean isReloadRequired() {
    File profileFile = getFile();
    // The time is compared only after a load; a missing file is not counted as changed.
    return reloadRequired || (loaded && profileFile.exists() && profileFile.lastModified() != lastModified);
  }

  /**
   * Makes {@link #isReloadRequired()} answer true until the next {@link #load()};
   * asked for by another program, over IPC, once it has changed the profiles.
   */
  public static synchronized void setReloadRequired() {
    reloadRequired = true;
  }

  /**
   * Returns a setting, or null if it is not set.
   */
  public static synchronized String getProfileSetting(String key) {
    ensureLoaded();
    return settings.getProperty(key);
  }

  /**
   * Returns a setting, or the default value if it is not set.
   */
  public static synchronized String getProfileSetting(String key, String defaultValue) {
    ensureLoaded();
    return settings.getProperty(key, defaultValue);
  }

  /**
   * Returns a copy of the settings with the given keys (those that are set), or
   * of all the settings for {@link ProfileConstants#ALL_SETTINGS}.
   */
  public static synchronized Properties getProfileSettings(String[] keys) {
    ensureLoaded();
    Properties result = new Properties();
    // Identity test: only the ALL_SETTINGS array itself means all settings; any other array is a
    // list of keys.
    if (keys == ProfileConstants.ALL_SETTINGS) {
      result.putAll(settings);
    }
    else {
      for (int i = 0; i < keys.length; i++) {
        String value = settings.getProperty(keys[i]);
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
  public static void setProfileSetting(String key, String value) {
    List changedKeys = new ArrayList();
    synchronized (SystemProfile.class) {
      ensureLoaded();
      String old = settings.getProperty(key);
      if (value == null) {
        settings.remove(key);
      }
      else {
        settings.setProperty(key, value);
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
  public static void setProfileSettings(Properties properties) {
    List changedKeys = new ArrayList();
    synchronized (SystemProfile.class) {
      ensureLoaded();
      // Takes only string keys and values, the argument's defaults included, so value is never
      // null below; nothing is removed here.
      for (Iterator i = properties.stringPropertyNames().iterator(); i.hasNext();) {
        String key = (String) i.next();
        String value = properties.getProperty(key);
        if (!value.equals(settings.getProperty(key))) {
          settings.setProperty(key, value);
          changedKeys.add(key);
        }
      }
    }
    fireProfileChanged(changedKeys);
  }

  /**
   * Returns the full product version: the setting if present, else the
   * implementation version of the installed package.
   */
  public static String getProductFullVersion() {
    String version = getProfileSetting(PRODUCT_VERSION_SETTING);
    if (version == null) {
      // The manifest's implementation version is null when none is declared, so the result can
      // then be null.
      Package p = SystemProfile.class.getPackage();
      version = (p == null) ? null : p.getImplementationVersion();
    }
    return version;
  }

  /**
   * Returns the installed modules listed in the system profile.
   */
  public static String[] getInstalledModulesProfile() {
    return PropertiesUtils.getPropertyList(getProfileSettings(new String[] { INSTALLED_MODULES_SETTING }),
        INSTALLED_MODULES_SETTING, "");
  }

  /**
   * Returns all the user profiles of the system.
   */
  public static synchronized UserProfile[] getUserProfiles() {
    ensureLoaded();
    return (UserProfile[]) userProfiles.toArray(new UserProfile[userProfiles.size()]);
  }

  /**
   * Returns the user profiles whose users are logged on.
   */
  public static synchronized UserProfile[] getActiveUserProfiles() {
    ensureLoaded();
    List active = new ArrayList();
    for (Iterator i = userProfiles.iterator(); i.hasNext();) {
      UserProfile user = (UserProfile) i.next();
      if (user.isActive()) {
        active.add(user);
      }
    }
    return (UserProfile[]) active.toArray(new UserProfile[active.size()]);
  }

  /**
   * Returns the user profile of the given name, or null.
   */
  public static synchronized UserProfile getUserProfileByName(String name) {
    ensureLoaded();
    for (Iterator i = userProfiles.iterator(); i.hasNext();) {
      UserProfile user = (UserProfile) i.next();
      if (user.getName().equals(name)) {
        return user;
      }
    }
    return null;
  }

  /**
   * Returns the user profile of the given mailbox (case ignored), or null.
   */
  public static synchronized UserProfile getUserProfileByMailbox(String mailbox) {
    ensureLoaded();
    for (Iterator i = userProfiles.iterator(); i.hasNext();) {
      UserProfile user = (UserProfile) i.next();
      // This makes the messaging of every user who had none yet.
      String userMailbox = user.getMessaging().getMailbox();
      if (userMailbox != null && userMailbox.equalsIgnoreCase(mailbox)) {
        return user;
      }
    }
    return null;
  }

  /**
   * Adds a user profile to the system and tells the listeners. It is written to
   * the system profile by {@link #store()}.
   */
  public static void addUserProfile(UserProfile userProfile) {
    synchronized (SystemProfile.class) {
      ensureLoaded();
      // Null, or the same object already held, is ignored with no event.
      if (userProfile == null || userProfiles.contains(userProfile)) {
        return;
      }
      userProfiles.add(userProfile);
    }
    fireUserProfileEvent(userProfile, true);
  }

  /**
   * Removes a user profile from the system and tells the listeners. Its file is
   * left alone.
   */
  public static void removeUserProfile(UserProfile userProfile) {
    synchronized (SystemProfile.class) {
      ensureLoaded();
      // Removing a user that is not held sends no event.
      if (!userProfiles.remove(userProfile)) {
        return;
      }
    }
    fireUserProfileEvent(userProfile, false);
  }

  /**
   * Adds a listener for changed settings and added or removed users.
   */
  public static void addSystemProfileListener(SystemProfileListener listener) {
    systemProfileListeners.addListener(listener);
  }

  /**
   * Adds a listener told when the application shuts down (from a JVM shutdown
   * hook).
   */
  public static synchronized void addShutdownListener(ShutdownListener listener) {
    shutdownListeners.addListener(listener);
    // Registered once; listeners added later are still told, because the hook reads the list when
    // it runs.
    if (shutdownHook == null) {
      shutdownHook = new Thread("SystemProfile shutdown") {
        @Override
        public void run() {
          EventListener[] listeners = shutdownListeners.getEventListeners();
          Application app = application;
          ShutdownEvent event = new ShutdownEvent(app == null ? (Object) SystemProfile.class : app);
          for (int i = 0; i < listeners.length; i++) {
            try {
              ((ShutdownListener) listeners[i]).onShutdown(event);
            }
            catch (Throwable t) {
              // one failing listener does not keep the others from running
              t.printStackTrace();
            }
          }
        }
      };
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
  }

  /**
   * Returns the running application, or null before it is set.
   */
  public static Application getApplication() {
    return application;
  }

  /**
   * Sets the running application; called by the application when it starts.
   */
  public static void setApplication(Application runningApplication) {
    application = runningApplication;
  }

  // Loads the file the first time a setting is needed; no file, no settings and no users.
  private static void ensureLoaded() {
    // Callers hold the class lock. A read failure reaches every getter and setter as the unchecked
    // ProfileException.
    if (!loaded) {
      if (getFile().exists()) {
        try {
          load();
        }
        catch (IOException e) {
          throw new ProfileException("Unable to load the system profile " + getFile() + ": " + e.getMessage(), e);
        }
      }
      else {
        // No file means no settings or users, and the file is not looked for again until setFile()
        // or load().
        settings = new Properties();
        userProfiles.clear();
        loaded = true;
      }
    }
  }

  /**
   * Keys set in either and differing: old a=1, b=2 and new a=1, c=3 give b and c, in no set order.
   */
  private static List getChangedKeys(Properties oldSettings, Properties newSettings) {
    Set keys = new HashSet(oldSettings.stringPropertyNames());
    keys.addAll(newSettings.stringPropertyNames());
    List changed = new ArrayList();
    for (Iterator i = keys.iterator(); i.hasNext();) {
      String key = (String) i.next();
      String oldValue = oldSettings.getProperty(key);
      String newValue = newSettings.getProperty(key);
      if (oldValue == null ? newValue != null : !oldValue.equals(newValue)) {
        changed.add(key);
      }
    }
    return changed;
  }

  private static void fireProfileChanged(List changedKeys) {
    EventListener[] listeners = systemProfileListeners.getEventListeners();
    // Sent on the caller's thread after the class lock is released; there is no event when nothing
    // changed.
    if (changedKeys.isEmpty() || listeners.length == 0) {
      return;
    }
    ProfileEvent event = new ProfileEvent(SystemProfile.class, changedKeys);
    for (int i = 0; i < listeners.length; i++) {
      ((SystemProfileListener) listeners[i]).onProfileChanged(event);
    }
  }

  private static void fireUserProfileEvent(UserProfile userProfile, boolean added) {
    EventListener[] listeners = systemProfileListeners.getEventListeners();
    if (listeners.length == 0) {
      return;
    }
    SystemProfileEvent event = new SystemProfileEvent(SystemProfile.class, userProfile);
    for (int i = 0; i < listeners.length; i++) {
      if (added) {
        ((SystemProfileListener) listeners[i]).onUserProfileAdded(event);
      }
      else {
        ((SystemProfileListener) listeners[i]).onUserProfileRemoved(event);
      }
    }
  }
}
