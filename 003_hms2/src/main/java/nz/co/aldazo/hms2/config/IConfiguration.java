package nz.co.aldazo.hms2.config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.UserProfile;

public interface IConfiguration 
{
	/**
	 * Returns the performance log in use.
	 * @return the performance log
	 */
	PerformanceLog getPerformanceLog();
	
	/**
	 * Returns the error log in use.
	 * @return the error log
	 */
	Log getErrorLog();
	
	/**
	 * Returns the event log in use.
	 * @return the event log
	 */
	Log getEventLog();
	
	/**
	 * Returns the user profile for the mailbox.
	 *
	 * @param mailbox the mailbox
	 * @return the user profile
	 */
	UserProfile getUserProfileByMailbox(String mailbox);

	/**
	 * Gets the system profile setting for the given key.
	 *
	 * @param key the key
	 * @return the system profile setting
	 */
 	String getSystemProfileSetting(String key);
	
	/**
	 * Gets an array of active UserProfile onbjects.
	 *
	 * @return the active user profiles
	 */
	UserProfile[] getActiveUserProfiles();
	
	/**
	 * Gets an array of UserProfile object, active and inactice.
	 *
	 * @return the user profiles
	 */
	UserProfile[] getUserProfiles();
	
	/**
	 * Gets the installed modules profile.
	 *
	 * @return the installed modules profile
	 */
	String[] getInstalledModulesProfile();

	
	/**
	 * Gets a file reference to the system profile file.
	 *
	 * @return the active file
	 */
	File getSystemProfileFile();
	
	/**
	 * Returns the system profile settings for the given keys.
	 *
	 * @param settingKeys the setting keys
	 * @return the system profile settings
	 */
	Properties getSystemProfileSettings(String[] settingKeys);

	/**
	 * This method sets a system profile setting value identified by the given key. 
	 *
	 * @param key the setting key
	 * @param value the setting value
	 */
	void setSystemProfileSetting(String key, String value);
	
	/**
	 * Stores the system profile.
	 *
	 * @param isFeatureProfile whether the system profile contains installed module information
	 * @param isRestartRequired whether the configuration manager should perform a restart
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	void storeSystemProfile(boolean isFeatureProfile, boolean isRestartRequired) throws IOException;
	
	/**
	 * Stores the system profile.
	 *
	 * @param isFeatureProfile whether the system profile contains installed module information
	 * @param isRestartRequired whether the configuration manager should perform a restart
	 * @param notifyConfiguration whether the configuration is notified
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	void storeSystemProfile(boolean isFeatureProfile, boolean isRestartRequired, boolean notifyConfiguration) throws IOException;

	/**
	 * Returns true if the system profile needs to be reloaded.
	 *
	 * @return true, if reload is required
	 */
	boolean isReloadRequired();
}
