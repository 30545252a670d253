package nz.co.aldazo.hms2.config;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;

/**
 * This class implements the IConfiguration interface by delegating the system profile calls to SystemProfile.
 * The logs default to the standard instances unless other ones have been set.
 *
 */
public class StandardConfiguration implements IConfiguration
{
	
	/** The error log used by this class. */
	private Log errorLog;
	
	/** The event log used by this class. */
	private Log eventLog;
	
	/** The performance log used by this class. */
	private PerformanceLog performanceLog;
	
	public PerformanceLog getPerformanceLog()
	{
		if (performanceLog == null)
			return PerformanceLog.getInstance();
		else
			return performanceLog;
	}
	
	/** Sets the performance log used by this class.
	 * @param performanceLog
	 * The performance log instance to be used.
	 * */
	public void setPerformanceLog(PerformanceLog performanceLog)
	{
		this.performanceLog = performanceLog;
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#getActiveUserProfiles()
	 */
	public UserProfile[] getActiveUserProfiles()
	{	
		return SystemProfile.getActiveUserProfiles();
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#getUserProfiles()
	 */
	public UserProfile[] getUserProfiles()
	{	
		return SystemProfile.getUserProfiles();
	}


	/* (non-Javadoc)
 	 * @see nz.co.aldazo.hms2.config.IConfiguration#getUserProfileByMailbox(java.lang.String)
	 */
	public UserProfile getUserProfileByMailbox(String mailbox) 
	{
		return SystemProfile.getUserProfileByMailbox(mailbox);
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#getSystemProfileSetting(java.lang.String)
	 */
	public String getSystemProfileSetting(String key)
	{
		return SystemProfile.getProfileSetting(key);
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#getSystemProfileSettings(java.lang.String[])
	 */
 	public Properties getSystemProfileSettings(String[] keys)
	{
		return SystemProfile.getProfileSettings(keys);
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#setSystemProfileSetting(java.lang.String, java.lang.String)
	 */
	public void setSystemProfileSetting(String key, String value)
	{
		SystemProfile.setProfileSetting(key, value);
	}
	

	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#isReloadRequired()
	 */
	public boolean isReloadRequired() 
	{
		return SystemProfile.isReloadRequired();
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#getInstalledModulesProfile()
	 */
	public String[] getInstalledModulesProfile() 
	{
		return SystemProfile.getInstalledModulesProfile();
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#getSystemProfileFile()
	 */
	public File getSystemProfileFile() 
	{
		return SystemProfile.getFile();
	}

	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#storeSystemProfile(boolean, boolean)
	 */
	public void storeSystemProfile(boolean isFeatureProfile, boolean isRestartRequired) throws IOException 
	{
		SystemProfile.store(isFeatureProfile, isRestartRequired);	 
	}
	
	/* (non-Javadoc)
	 * @see nz.co.aldazo.hms2.config.IConfiguration#storeSystemProfile(boolean, boolean, boolean)
	 */
	public void storeSystemProfile(boolean isFeatureProfile, boolean isRestartRequired, boolean notifyConfiguration) throws IOException 
	{
		SystemProfile.store(isFeatureProfile, isRestartRequired, notifyConfiguration);	 
	}
	
	/**
	 * Returns a valid Log instance which is the default HMS error log unless it hase been reset using the log setter.
	 * @return the error log
	 */
	public Log getErrorLog() 
	{
		if (errorLog == null)
			return Log.getDefaultErrorLog();
		else
			return errorLog;
	}
	
	
	/**
	 * Sets the error log used by this class.
	 * @param errorLog
	 * The error log instance to be used.
	 */
	public void setErrorLog(Log errorLog)
	{
		this.errorLog = errorLog;
	}
	
	/**
	 * Returns a valid Log instance which is the default HMS Event log unless it hase been reset using the log setter.
	 * @return the event log
	 */
	public Log getEventLog() 
	{
		if (eventLog == null)
			return Log.getDefaultEventLog();
		else
			return eventLog;
	}
	
	
	/**
	 * Sets the event log used by this class.
	 * @param eventLog
	 * The event log instance to be used.
	 */
	public void setEventLog(Log eventLog)
	{
		this.eventLog = eventLog;
	}
}
