/*
 * Works out where the main mail-settings file lives, then builds an inner UserHmailFile whose
 * constructor reads that file, rebuilds its sections from the default user profile and its message
 * specs, and rewrites the file only when they differ from what was read. The file's path comes
 * from a system-profile setting, or from the fixed data directory when that setting is absent.
 * Afterwards getHmailFiles returns one File per user profile: slot 0 is the main file and the
 * other slots hold paths taken from the inner object's message section. Keys, headers and section
 * names come from two static string tables filled when the class loads.
 */
package nz.co.aldazo.hms2.tool;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DefinitionManager;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.SharedFolder;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;

public class HmailFile 
{
	/**
	 * Set by getHmailPath whenever the profile setting is missing and never reset, so one fallback
	 * on any call makes changed() report true for the rest of the object's life.
	 */
	private boolean defaultPathUsed;
	private String[] hmailPaths;
	/**
	 * Number of user profiles at construction; it sizes the array from getHmailFiles and is passed
	 * to UserHmailFile as its user count.
	 */
	private final int fileCount;
	/**
	 * Entry 1 is the system-profile key read for an explicit path and entry 0 is the file name
	 * used when that key has no value.
	 */
	private static final String stringTable[] = decryptStrings("");
	
	/**
	 * Reports only whether the default path had to be used, not whether the file's content was
	 * rewritten.
	 */
	public boolean changed()
	{
		return defaultPathUsed;
	}
	
	/**
	 * Called by both the constructor and getHmailFiles, so the fallback flag can be set on either
	 * call. The default path is the data directory's absolute path, a separator, then the table's
	 * file name.
	 */
	private String getHmailPath()
	{
		String hmailPath = SystemProfile.getProfileSetting(stringTable[1]);
		if (hmailPath == null)
		{
			File dataDir = FileUtils.getFixedPath("");
			hmailPath = dataDir.getAbsolutePath() + 
									File.separatorChar + 
									stringTable[0];
			defaultPathUsed = true;
		}
				
		return hmailPath;
	}
	
	/**
	 * Slot 0 re-resolves the main path on each call; slots 1 to fileCount-1 come from hmailPaths.
	 * With a single profile the loop never runs, so hmailPaths, null in that case, is not read.
	 * For three profiles the array has three entries, two of them from the message section.
	 */
	public File[] getHmailFiles()
	{
		File[] files = new File[fileCount];
		
		files[0] = FileUtils.getFixedPath(getHmailPath());

		for (int i = 1; i < files.length; i++)
		{	
			files[i] = FileUtils.getFixedPath(hmailPaths[i]);
		}
		
		return files;
	}
	
	/**
	 * fileCount must be set first because it is passed to UserHmailFile. All reading and writing
	 * happen inside that constructor, with loadExisting true, so the file is already up to date
	 * when this returns.
	 */
	public HmailFile()
	{		
		fileCount = SystemProfile.getUserProfiles().length;
		
		UserHmailFile hmailFile = new UserHmailFile(getHmailPath(), fileCount, true, "");
		// Paths are copied only when there is more than one profile, which matches getHmailFiles
		// filling only slot 0 otherwise.
		if (fileCount > 1)
		{
			hmailPaths = hmailFile.getPaths();
		}
	}
	
	/**
	 * All its work runs from the constructor. The Properties fields hold the sections as read from
	 * disk, and the build methods and isSectionChanged compare the newly built sections against
	 * them.
	 */
	private class UserHmailFile
	{
		/**
		 * This 68-entry table hides the outer one inside this class.
		 */
		private static final String[] stringTable = decryptUserStrings("", "");
		
		private final String filePath;
		/**
		 * Set when buildSharedProperties supplies the message section or isSectionChanged finds
		 * too many stored message entries; once set, anyChanged reports a change at its first
		 * section.
		 */
		private boolean dirty;
		/**
		 * Seven lines written at the top of every rewritten file; writeFile appends the current
		 * date to the line at index 6.
		 */
		private final String[] sectionHeaders = new String[] {
														"", 
														stringTable[27],
														"",
														stringTable[35],
														stringTable[33],
														"",
														stringTable[28]};
		/**
		 * Index-aligned with the five-slot array built in the constructor: entry i is passed to
		 * isSectionChanged with slot i and written as that slot's section title.
		 */
		private final String[] sectionNames = new String[] {
														stringTable[39],  
														stringTable[52], 
														stringTable[58], 
														stringTable[51], 
														stringTable[26]};
		private final int userCount;
		/**
		 * generalProps and serverProps stay null unless the file exists and is non-empty, or
		 * readFile meets their header. isSectionChanged treats either null as a change.
		 */
		private Properties generalProps;
		private Properties serverProps;	
		private Properties folderProps;
		private Properties messageProps;
		private Properties templateProps;
		/**
		 * Starts as the caller's value; buildGeneralProperties replaces it with the stored value
		 * when a general section was read.
		 */
		private String parameters;
		
		public String getParameters()
		{
			return parameters;
		}
		
		/**
		 * Order matters: initProperties, readFile, the build methods, anyChanged, then writeFile.
		 * The default profile is named by a system setting when loading an existing file, and
		 * otherwise by part of the file name. Any exception inside the try block is logged and
		 * swallowed, so a caller cannot tell whether the file was written.
		 */
		public UserHmailFile(String filePath, 
				int userCount,
				boolean loadExisting,
				String parameters)
		{	
			// One slot per sectionNames entry; slot 4 stays null when no existing file is loaded.
			Properties messageSpecProps[] = new Properties[5];
			
			this.dirty = false;
			this.userCount = userCount;
			
			Parameters.checkNullPointer(filePath, String.class, stringTable[42]);
			Parameters.checkNullPointer(parameters, String.class, stringTable[24]);
			
			this.filePath = filePath;
			
			this.parameters = parameters;

			UserProfile defaultProfile = null;
			
			try
			{
				// Must run before readFile, which assigns folderProps and templateProps as targets
				// without creating them.
				initProperties();
		
				if (loadExisting)
				{
					File hmail = FileUtils.getFixedPath(this.filePath);
					
					// Creating these empty sets for a non-empty file stops isSectionChanged from
					// forcing a rewrite just because a header was never seen.
					if (hmail.exists() && hmail.length() != 0)
					{
						generalProps = new Properties();
						serverProps = new Properties();
					}
					
					defaultProfile = SystemProfile.getUserProfileByName(
												SystemProfile.getProfileSetting(
																stringTable[10]));
					}
				else
				{
					String defaultProfileName = null;
					
					// The profile name is the text after the last separator up to end; if either
					// search returns -1 the name stays null.
					int start = this.filePath.lastIndexOf(File.separator);
					int end = this.filePath.lastIndexOf("");
					
					if (start != -1 && end != -1)
					{
						defaultProfileName = 
							this.filePath.substring(start + 1, end);
					}

					defaultProfile = SystemProfile.getUserProfileByName(
															defaultProfileName);
				}
			
				// Without a default profile nothing is built, and the file is neither read nor
				// rewritten.
				if (defaultProfile == null)
					return;
				
				// readFile must come before the builders: buildGeneralProperties reads
				// this.generalProps, and buildSharedProperties checks messageProps.
				readFile();
				messageSpecProps[0] = buildGeneralProperties(defaultProfile);
				messageSpecProps[1] = buildPathProperties(defaultProfile);
				messageSpecProps[2] = buildMessageProperties(defaultProfile);
				// Iterates the keys of the message section built on the line before, so slot 2
				// must be filled before slot 3.
				messageSpecProps[3] = buildDirectoryProperties(
												messageSpecProps[2], 
												defaultProfile);
				messageSpecProps[4] = loadExisting ? 
											buildSharedProperties() :
											null;
				// isEmpty returns false, so the write is skipped exactly when anyChanged is false.
				if (!anyChanged(messageSpecProps) && !isEmpty(messageSpecProps[0]))
					return;
				
				writeFile(messageSpecProps, loadExisting);
			}
			catch (Exception e)
			{
				Log.getDefaultErrorLog().log(stringTable[62], e);
				Debug.debug(stringTable[44], e);
			}
		}
		
		private boolean isEmpty(Properties props)
		{
			return false;
		}
		
		/**
		 * Only these two sections are created up front; general, server and message sets are
		 * created only when needed.
		 */
		private void initProperties()
		{
			folderProps = new Properties();
			templateProps = new Properties();
		}
		
		/**
		 * For each user number i from 2 to userCount, reads the system setting key
		 * stringTable[25]+i and keeps the text before its first space. It lowercases that text,
		 * adds the folder of filePath in front and a suffix after, and stores it under
		 * stringTable[18]+(i-1). With userCount 3, settings 2 and 3 become entries numbered 1 and
		 * 2.
		 */
		private Properties buildSharedProperties()
		{
			int i = 2;
			Properties props = new Properties();
			
			while (i <= userCount)
			{		
				String mailFile = 
					normalisePath(SystemProfile.getProfileSetting(
							stringTable[25] + i));
				
				int offset = mailFile.indexOf(' ');
				if (offset != -1)
				{
					mailFile = mailFile.substring(0, offset);
				}
									
				int indexOfSep = filePath.lastIndexOf(File.separator);
				
				String folderPart = null;
				
				if (indexOfSep != -1)
				{
					folderPart = 
						filePath.substring(0, indexOfSep + 1);
				}
								
				props.setProperty(
						stringTable[18] + 
						(i - 1), 
							folderPart + 
								mailFile.toLowerCase() + 
								stringTable[46]);
				
				i++;
			}

			// Only when no message section was read: the shared entries become the message
			// section, and dirty forces a rewrite.
			if (messageProps == null)
			{
				messageProps = new Properties();
				dirty = true;
				
				messageProps = props;	
			}
			return props;	
		}
		
		/**
		 * Slot 0 is left null because the outer class fills it; slots 1 to userCount-1 come from
		 * messageProps keys stringTable[49]+i. At that point messageProps holds what readFile,
		 * buildSharedProperties or anyChanged last assigned.
		 */
		public String[] getPaths()
		{
			String[] paths = new String[userCount];
			int i = 1;
			while (i < userCount)
			{
				paths[i] = this.normalisePath(messageProps.getProperty(
																		stringTable[49] 
		                               + i));
				i++;
			}
			
			return paths;
		}
		
		/**
		 * Parses line by line: a trimmed line matching one of five headers, ignoring case,
		 * switches the target set. The message header always starts a fresh set, so a repeated
		 * message section replaces the earlier one, while the other headers reuse their set. Lines
		 * with the skip prefix or without '=' are ignored, and a missing file leaves every set as
		 * it was.
		 */
		private void readFile() 
			throws 
				IOException
		{	
			File hmailFile = FileUtils.getFixedPath(this.filePath);
			if (!hmailFile.exists())
				return;
			FileReader hmail = new FileReader(hmailFile);
			
			LineNumberReader line = new LineNumberReader(hmail);
			String extractedLine = "";
			
			Properties newProps = null;
			
			try
			{
				extractedLine = line.readLine();
				
				while (extractedLine != null)
				{
					String strippedLine = extractedLine.trim();

					if (strippedLine.equalsIgnoreCase(stringTable[6]))
					{
						if (generalProps == null)
						{
							generalProps = new Properties();
						}
						newProps = generalProps;
						extractedLine = line.readLine();
						continue;
					}
					
					if (strippedLine.equalsIgnoreCase(stringTable[66]))
					{
						if (serverProps == null)
						{
							serverProps = new Properties();
						}
						newProps = serverProps;
						extractedLine = line.readLine();
						continue;
					}
										
					if (strippedLine.equalsIgnoreCase( stringTable[43]))
					{
						newProps = folderProps;
						extractedLine = line.readLine();
						continue;
					}
					
					if (strippedLine.equalsIgnoreCase( stringTable[63]))
					{
						newProps = templateProps;
						extractedLine = line.readLine();
						continue;
					}
						
					if (strippedLine.equalsIgnoreCase(stringTable[5]))
					{
						messageProps = new Properties();
						newProps = messageProps;
						extractedLine = line.readLine();
						continue;
					}
					
					if (strippedLine.startsWith(""))
					{
						extractedLine = line.readLine();
						continue;
					}
					
					
					int indexOfEquals = strippedLine.indexOf('=');
					if (indexOfEquals == -1)
					{
						extractedLine = line.readLine();
						continue;
					}
					
					// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; only the
					// whole line is trimmed, not the key or the value.
					String key = strippedLine.substring(0, indexOfEquals);
					int indexOfValue = indexOfEquals + 1;
					
					// True when '=' is the last character: for "k=", length 2, indexOfValue 2
					// exceeds 1, so the value is empty.
					if (indexOfValue > (strippedLine.length() - 1))
					{
						newProps.setProperty(key, "");
						extractedLine = line.readLine();
						continue;
					}
					
					String value = strippedLine.substring(
														indexOfValue, 
														strippedLine.length());	
					newProps.setProperty(key, value);
					extractedLine = line.readLine();
				}
			}
			finally
			{
				// Closing the LineNumberReader also closes the FileReader. Close errors are
				// dropped, so a read exception is the one that propagates.
				try
				{
					line.close();
				}
				catch(Exception ex){/*discard*/}
			}

		}
		
		/**
		 * The local set hides the field, so this.generalProps refers to the section read from
		 * disk. When a profile lookup throws, an empty value is stored under a different key
		 * instead. If a general section was read, a system setting is added, this.parameters takes
		 * the stored value, and the stored stringTable[55] entry is carried forward; otherwise the
		 * caller's parameters go under that key.
		 */
		private Properties buildGeneralProperties(UserProfile defaultProfile)
		{
			Properties generalProps = new Properties();
			
			try
			{
				generalProps.setProperty(
						stringTable[59], 
						defaultProfile.getProfileSetting(
															stringTable[57]));
			}
			catch (Exception e)
			{
				generalProps.setProperty( 
										stringTable[22], "");
			}
			
			try
			{
				generalProps.setProperty(
				stringTable[8], 
				defaultProfile.getProfileSetting(
												stringTable[19]));
			}
			catch (Exception e)
			{	
				generalProps.setProperty( 
										stringTable[47], "");
			}
			
			generalProps.setProperty(
									stringTable[13], 
													defaultProfile.getName());	
			
			if (this.generalProps != null)
			{
				try
				{
					generalProps.setProperty(
									stringTable[30], 
								SystemProfile.getProfileSetting(
											stringTable[64]));
				}
				catch (Exception e)
				{
					generalProps.setProperty( 
										stringTable[54], "");
				}
				
				this.parameters = 
							this.generalProps.getProperty (
															stringTable[3]);
				generalProps.setProperty(
										stringTable[55], 
										this.generalProps.getProperty(
																	stringTable[55]));
			}
			else
			{
				generalProps.setProperty(
									stringTable[55], 
									this.parameters);		
			}
							
			return generalProps;
		}
		
		/**
		 * Maps each upper-cased application type to a processor kind, for specs whose processor
		 * name starts with stringTable[21]. Specs lacking a type or processor are skipped. The two
		 * lists are added to together, so index k pairs them, and a repeated type keeps its last
		 * kind. Returns null when no spec manager can be obtained.
		 */
		private Properties buildMessageProperties(UserProfile profile)
		{
			Properties annonymousMap = new Properties();
			
			MessageSpecManager specManager = null;
			
			try
			{
				specManager = profile.getMessageSpecManager();
			}
			catch (Exception e)
			{
				return null;
			}
			
			MessageSpec messageSpecs[] = specManager.getMessageSpecs();
			
			String nextProcessor = null;
			String applType = null;

			ArrayList localAppls = new ArrayList();
			ArrayList procs = new ArrayList();
			
			for (int i = 0; i < messageSpecs.length; i++)
			{
				if (messageSpecs[i].getApplicationType() == null)
					continue;
				
				if (messageSpecs[i].getMessageProcessor() == null)
					continue;
				
				nextProcessor = messageSpecs[i].getMessageProcessor();
				applType = messageSpecs[i].getApplicationType();	
				
				if (nextProcessor.startsWith( stringTable[21]))
				{
					localAppls.add(applType);
					String processorType = nextProcessor.substring(27);
							
					procs.add(resolveProcessorType(processorType, 
																messageSpecs[i]));
				}
			}
			for (int k = 0; k < localAppls.size(); k++)
			{
				annonymousMap.setProperty(
									localAppls.get(k).toString().toUpperCase(), 
										procs.get(k).toString());
			}		
			return annonymousMap;
		}
		
		/**
		 * Two suffixes map to the same result. For stringTable[29] the result depends on the
		 * format of the definition file named by the spec's first processor parameter, falling
		 * back to stringTable[12]. It gives an empty string when there are no parameters. Any
		 * other suffix gets stringTable[16].
		 */
		private String resolveProcessorType(
									String spec,
									MessageSpec ms)
		{
			if (spec.equals(stringTable[38]))
			{
				return stringTable[14];
			}
			
			if (spec.equals(stringTable[36]))
			{
				return stringTable[14];
			}
		
			if (spec.equals(stringTable[37]))
			{
				return stringTable[11];
			}
			if (spec.equals(stringTable[29]))
			{
				String procParameters[] = ms.getProcessorParameters();
				
				if (procParameters == null || procParameters.length == 0)
				{
					Debug.debug(stringTable[31]);
					return "";
				}
				
				DefinitionManager.ParsingFilename pf = new DefinitionManager.ParsingFilename(
																			procParameters[0]);
			

				if (pf.getFormat().equalsIgnoreCase(stringTable[56]))
				{
					return stringTable[56];
				}
				
				if (pf.getFormat().equalsIgnoreCase(stringTable[2]))
				{
					return stringTable[2];
				}
				
				return stringTable[12];
			}
			return stringTable[16];
		}
				
		/**
		 * Holds three entries: the normalised profile path, or an empty value under another key if
		 * the lookup throws; the data directory's absolute path; and the parent folder of the
		 * boot-path setting, or an empty value under another key when that setting is absent.
		 */
		private Properties buildPathProperties(UserProfile profile)
		{
			Properties hmailProps = new Properties();
			
			try
			{
				hmailProps.setProperty(
									stringTable[67], 
									normalisePath(profile.getProfileSetting(
																			stringTable[0])));
			}
			catch (Exception ex)
			{
				hmailProps.setProperty( 
									stringTable[45], "");
			}
			
			File dataDir = FileUtils.getFixedPath("");
			hmailProps.setProperty(stringTable[4], dataDir.getAbsolutePath());
			
			String bootPath = 
										SystemProfile.getProfileSetting(
																				stringTable[15]);
			if (bootPath != null)
			{
				File bootDir = FileUtils.getFixedPath(bootPath).getParentFile();
				hmailProps.setProperty(
												stringTable[41], bootDir.toString());
			}
			else
			{
				hmailProps.setProperty(
												stringTable[17], "");
			}
						
			return hmailProps;
		}
				
		/**
		 * For each message entry, finds every spec whose application type matches the key,
		 * ignoring case. It writes that spec's deprocess and process directories under the entry's
		 * value, then the spec name, then a suffix. If the message entry is X=P and spec S has
		 * type x, the keys begin "PS". Directories that cannot be read are stored as empty values
		 * under alternate suffixes.
		 */
		private Properties buildDirectoryProperties(
												Properties mailFileProps, 
												UserProfile profile)
		{
			Properties props = new Properties();
			
			MessageSpecManager specManager = null;
			
			try
			{
				specManager = profile.getMessageSpecManager();
			}
			catch (Exception e)
			{
				return null;
			}
			
			MessageSpec[] specs = specManager.getMessageSpecs();
			
			SharedFolder smsFolder = new SharedFolder(
					stringTable[32], profile.getProfileSettings(
																	ProfileConstants.ALL_SETTINGS));
			
			int msgIndex = SharedFolder.getMessageSpecIndex(
																			specs, 
																			smsFolder.getSharedSpecName());
			
			String applRef;

			Enumeration mailFileKeys = mailFileProps.propertyNames();
			while (mailFileKeys.hasMoreElements())
			{
				applRef = mailFileKeys.nextElement().toString();
				String mailFileRef = mailFileProps.get(
						applRef).toString();
				
				for (int i = 0; i < specs.length; i++)
				{
					if (specs[i].getApplicationType() == null)
					{
						continue;
					}
					if (!specs[i].getApplicationType().equalsIgnoreCase(applRef))
					{
						continue;
					}
		
					int msgSpecIndex = i;
					
					String mapKey = specs[msgSpecIndex].getName();
					
					// Directories are taken from the shared spec only when a shared folder is
					// used, this spec is the one it names, and the shared spec was found, that is,
					// not -1.
					if (smsFolder.isUsingSharedFolder())
					{
						if (smsFolder.getSpecName().equalsIgnoreCase(mapKey))
						{
							if (msgIndex != -1)
							{
								msgSpecIndex = msgIndex;
							}
						}
					}
		
					try
					{
						props.setProperty(
												mailFileRef + 
												mapKey + 
												stringTable[20], 
								normalisePath(specs[
											msgSpecIndex].getDeprocessDirectory()));
					}
					catch (Exception ex)
					{
						props.setProperty(mailFileRef + 
													mapKey + stringTable[48], 
										"");
					}
					
					try
					{
						props.setProperty(
								mailFileRef + 
								mapKey + 
								stringTable[40], 
								normalisePath(specs[
											msgSpecIndex].getProcessDirectory()));
					}
					catch (Exception ex)
					{
						props.setProperty(
													mailFileRef + 
													mapKey + 
													stringTable[9], "");
					}
					
					String internalAppl = null;
					
					
					// Two particular spec names also get a pair under an internal name, always
					// read from spec i, not from the shared spec.
					if (mapKey.equalsIgnoreCase(stringTable[50]))
					{
						internalAppl = stringTable[61];
					}
					else if (mapKey.equalsIgnoreCase(stringTable[65]))
					{
						internalAppl = stringTable[1];
					}
					
					if (internalAppl != null)
					{
						try
						{
							props.setProperty(
									mailFileRef + 
									internalAppl + 
									stringTable[48], 
									normalisePath(
										specs[i].getDeprocessDirectory()));
						}
						catch (Exception ex)
						{
							props.setProperty(mailFileRef + 
												internalAppl + 
												stringTable[48], "");
						}
						try
						{
							props.setProperty(mailFileRef + 
												internalAppl + 
												stringTable[9], 
												normalisePath(
													specs[i].getProcessDirectory()));
						}
						catch (Exception ex)
						{
							props.setProperty(mailFileRef + 
												internalAppl + 
												stringTable[9], "");
						}
					}
				}
			}
			return props;
		}

		/**
		 * Turns the other separator into the platform's: on Windows '/' becomes '\\', elsewhere
		 * '\\' becomes '/'. A null path throws, which the callers' try blocks turn into empty
		 * values.
		 */
		private String normalisePath(String path)
		{
			if (File.separatorChar == '\\')
			{
				return path.replace('/', File.separatorChar);
			}
				
			return path.replace('\\', File.separatorChar);
		}
		
		/**
		 * Always reports a change while any of the four stored sets is null, and reports none for
		 * a null new set. A section name matching none of the five leaves an empty stored set.
		 * Despite their names, existingSize counts the new set and newSize counts the stored set.
		 */
		private boolean isSectionChanged(
												Properties newProps,
												String section)
		{	
			int existingSize = 0;
			int newSize = 0;
			Properties existingProps = new Properties();

			if (generalProps == null || serverProps == null ||
						templateProps == null || folderProps == null)
			{
				return true;
			}
			
			
			if (newProps == null)
				return false;
			
			if (section.equalsIgnoreCase(stringTable[53]))
			{
				existingProps = generalProps;
			}
			else if (section.equalsIgnoreCase(stringTable[7]))
			{
				existingProps = serverProps;
			}
			else if (section.equalsIgnoreCase(stringTable[60]))
			{
				existingProps = templateProps;
			}
			else if (section.equalsIgnoreCase(stringTable[34]))
			{
				existingProps = folderProps;
			}
			else if (section.equalsIgnoreCase(stringTable[23]))
			{
				existingProps = messageProps;
			}
			
			Enumeration existing = newProps.propertyNames();
			Enumeration current  = existingProps.propertyNames();
		
			while (existing.hasMoreElements())
			{
				existingSize += 1;
				existing.nextElement();
			}
			
			while (current.hasMoreElements())
			{
				current.nextElement();
				newSize++;
			}
			
			// A stored message set larger than the new one triggers the stale-entry scan and marks
			// the file dirty.
			if (newSize > existingSize)
			{
				if (existingProps == messageProps)
				{
					removeStaleEntries(newProps, existingSize, messageProps);
					this.dirty = true;
				}
			}
			if (existingSize != newSize)
			{
				return true;
			}

			// The stored-key enumeration is not restarted for each new key. If both sets enumerate
			// a then b with equal values, each key matches, the count reaches 2, equals the size,
			// and false is returned.
			existing = newProps.propertyNames();
			current  = existingProps.propertyNames();
			
			int noMatchCount = 0;
	
			while (existing.hasMoreElements())
			{
				String existingKey = existing.nextElement().toString();
				while (current.hasMoreElements())
				{
					String sourceKey = current.nextElement().toString();	
					
					if (existingKey.equals(sourceKey))
					{
						noMatchCount += 1;
						if (!existingProps.getProperty(sourceKey).equals(
								newProps.getProperty(existingKey)))
						{
							return true;
						}
						break;
					}
					else
					{
						if (noMatchCount == 0)
							return true;
					}
				}
			}
			
			return (noMatchCount != existingSize);
		}
		
		/**
		 * For each key in propsToRemoveFrom, scans new keys until it finds the same key or has
		 * looked at max of them, then restarts the scan for the next stored key.
		 */
		private void removeStaleEntries(
						Properties newProps,
						int max,
						Properties propsToRemoveFrom)
		{
			int counter = 0;
			
			Enumeration allNew     = newProps.propertyNames();
			Enumeration existing = propsToRemoveFrom.propertyNames();

			String existingKey;
			String keyToCheck;
			
			while (existing.hasMoreElements())
			{
				existingKey = existing.nextElement().toString();
				
				while (allNew.hasMoreElements())
				{
					keyToCheck = allNew.nextElement().toString();
				
					counter += 1;
				
					if (existingKey.equals(keyToCheck))
					{
						allNew = newProps.propertyNames();
						counter = 0;
						break;
					}
				
					if (counter == max)
					{
						allNew = newProps.propertyNames();
						counter = 0;
						break;
					}	
				}
			}
		}
		
		/**
		 * Stops at the first changed section or as soon as dirty is set, so later sections are not
		 * compared. On a change, messageProps becomes slot 4, which getPaths reads afterwards.
		 */
		private boolean anyChanged(Properties[] newProps)
		{
			for (int i = 0; i < newProps.length; i++)
			{
				if (isSectionChanged(newProps[i], sectionNames[i]) || dirty)
				{
					messageProps = newProps[4];
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Truncates and rewrites the whole file: header lines, a blank line, then each section's
		 * title and entries. The shared section is left out when no existing file was loaded, and
		 * a null section writes only its title. PrintWriter does not throw on write errors, so
		 * only opening the FileWriter can raise IOException.
		 */
		private void writeFile(
									Properties[] messageSpecProps,
									boolean hasExistingFile) 
		throws 
			IOException
		{
			int length = 0;
			Date now = new Date();
			
			File hmailFile = FileUtils.getFixedPath(this.filePath);
			PrintWriter hmail = new PrintWriter(new FileWriter(hmailFile));
			
			if (hasExistingFile)
			{
				length = messageSpecProps.length;
			}
			else
			{
				length = messageSpecProps.length - 1;
			}
			try
			{
				for (int i = 0; i < sectionHeaders.length; i++)
				{
					if (i == 6)
					{
						hmail.println(sectionHeaders[i] + now);
						continue;
					}
					hmail.println(sectionHeaders[i]);
				}
				hmail.println();
			
				for (int i = 0; i < length; i++)
				{
					hmail.println("" + sectionNames[i] + "");
					if (messageSpecProps[i] == null)
						continue;
						
					// TreeMap sorts entries by key so the output order is stable; every key here
					// is a String, so the keys compare.
					Map sortedMap = new TreeMap(messageSpecProps[i]);
					
					for (Iterator it = sortedMap.entrySet().iterator();it.hasNext();)
					{
						Map.Entry entry = (Map.Entry)it.next();
						String key = entry.getKey().toString();
						hmail.println(key + "" + 
								messageSpecProps[i].getProperty(key).toString());
					}
					hmail.println();
				}
			}
			finally
			{
				try
				{
					hmail.close();
				}
				catch (Exception ex){/*discard*/}
			}
		}
	} 
	
	
	// Decodes the obfuscated string table of this class.
	private static String[] decryptStrings(String encrypted)
	{
		// Reads chunks in sequence: the first is 9 characters from index 0, and the character
		// after each chunk gives the next chunk's length, which starts just past it. After chars 0
		// to 8, index 9 holds the next length n, so the next chunk covers 10 to 9+n. Each
		// character is XORed with 113 combined with one of seven keys chosen by its position mod
		// 7.
		String[] result = new String[2];
		int resultIndex = 0;
		
		int length = encrypted.length();
		int index = -1;
		int chunkSize = 9;
		
		while (true)
		{
			index++;
			String chunk = encrypted.substring(index, index + chunkSize);
			char[] chars = chunk.toCharArray();
			
			int charIndex = 0;
			
			do
			{
				int key;
				switch (charIndex % 7)
				{
				case 0:
					key = 92;
					break;
				case 1:
					key = 79;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 38;
					break;
				case 4:
					key = 25;
					break;
				case 5:
					key = 67;
					break;
				default:
					key = 10;
					break;
				}
				
				chars[charIndex] = (char)(chars[charIndex] ^ (113 ^ key));
				charIndex++;
			}
			while (charIndex < chars.length);
			
			// intern makes equal table strings share one instance.
			String decrypted = new String(chars).intern();
			result[resultIndex++] = decrypted;
			
			index += chunkSize;
			if (index >= length)
				break;
			
			chunkSize = encrypted.charAt(index);
		}
		
		return result;
	}
	
	// Decodes the obfuscated string table of UserHmailFile, which is stored in two parts.
	private static String[] decryptUserStrings(String firstPart, String secondPart)
	{
		// The first part is read with chunk length 33 and seed 125. The second starts at the slot
		// where the first stopped, with chunk length 6 and seed 21.
		String[] result = new String[68];
		
		int resultIndex = decryptUserPart(firstPart, 33, 125, result, 0);
		decryptUserPart(secondPart, 6, 21, result, resultIndex);
		
		return result;
	}
	
	private static int decryptUserPart(
									String encrypted,
									int chunkSize,
									int seed,
									String[] result,
									int resultIndex)
	{
		// Same chunk scheme as decryptStrings, using the seed in place of 113 and its own seven
		// keys. It returns the next free slot so a later part can append after it.
		int length = encrypted.length();
		int index = -1;
		
		while (true)
		{
			index++;
			String chunk = encrypted.substring(index, index + chunkSize);
			char[] chars = chunk.toCharArray();
			
			int charIndex = 0;
			
			do
			{
				int key;
				switch (charIndex % 7)
				{
				case 0:
					key = 64;
					break;
				case 1:
					key = 47;
					break;
				case 2:
					key = 81;
					break;
				case 3:
					key = 30;
					break;
				case 4:
					key = 70;
					break;
				case 5:
					key = 101;
					break;
				default:
					key = 60;
					break;
				}
				
				chars[charIndex] = (char)(chars[charIndex] ^ (seed ^ key));
				charIndex++;
			}
			while (charIndex < chars.length);
			
			result[resultIndex++] = new String(chars).intern();
			
			index += chunkSize;
			if (index >= length)
				return resultIndex;
			
			chunkSize = encrypted.charAt(index);
		}
	}

}
