package net.zalnoren.hms.install4j;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.helper.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import net.zalnoren.hms.install4j.exceptions.InstallerException;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.exception.HelperException;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.LoggerFactory;

/**
 * This class contains  helper method that supports reading and modifying the 32 bits installation.
 * 
 */
public class Migration32BitHelper {
	public static final String ZALNOREN_ROOT_FOLDER = "Zalnoren";
	public static final String HMS_CLIENT_ROOT_FOLDER = "ZalnoRen Client";
	public static final String HMS_CLIENT_SECURITY_FOLDER;
	public static final String ZALNOREN_PROFILE_BACKUP_FOLDER;
	public static final String QUANTUM_CONF_FOLDER = "ZalnoRen Quantum\\hmsonline\\conf";

	public static final String HMS_REGISTRY_32BIT_FILE = "hms.installer.32bit.file";
	public static final String HLK_32BIT_DOCUMENT = "";
	public static final String HMS_BACKUP_FOLDER = "";
	public static final String QUANTUM_BACKUP_FOLDER = "Quantum";
	public static final String UNKNOWN_HLK_VERSION = "UNKNOWN";

	public static final String HMS_INSTALLER_REGISTRYFILE = "hms.installer.registryfile";
	public static final String HMS_INSTALLER_REGISTRY = "hms.installer.registry";
	public static final String INSTALL_4_J_SYSTEMPROFILE = "install4j.systemprofile";
	public static final String PROGRAM_W_64 = "ProgramW6432";
	private org.slf4j.Logger logger = LoggerFactory.getLogger(Migration32BitHelper.class);
	public static final String PROGRAM_FILES_X_86 = "ProgramFiles(X86)";
	private static final String oldInstallationVariable;
    private static Logger debugLogger;
	private Document registryDocument;
    public static boolean loopFlag;

    /**
	 * This method retrieves the 32 bit registry file document by reading it from the 32 bit registry file.
	 *  @return XML document instance which represents the 32 bit registry file; null if no 32 bit installation has been
	 *         detected.
	 * @throws DocumentException if exception has been encountered when parsing the 32 bit registry file.
	 */
	public Document get32BitRegistry(Context context) throws DocumentException {
		final File registryFile = get32BitRegistryFile(context);
        if (registryFile != null && registryFile.exists()) {
            return parseRegistryFile(registryFile);
        }
		return null;
	}

    /**
     * Returns a XML document instance which represents the given registry file; this method should only be called
     * if the file exists.
     *
     * @param registryFile registry file which represents the 32 bit installation.
     * @return XML document instance which represents the given registry file.
     * @throws DocumentException if exception has been encountered when parsing the 32 bit registry file.
     */
    private Document parseRegistryFile(File registryFile) throws DocumentException {
        final SAXReader reader = new SAXReader();
        return reader.read(registryFile);
    }

	/**
	 * This method retrieves the file reference which represents the 32 bits HMS installation registry file.
     * @param context
	 * @return the file reference which represents the 32 bits HMS installation registry file.
	 * 
	 */
	public File get32BitRegistryFile(Context context) {
		final String envInstallRoot = getEnvInstallRoot();

		if (StringUtils.isBlank(envInstallRoot)) {
			return null;
		}
		final String registryFile = context.getCompilerVariable(stringTable[41]);
		final String registryFolder = context.getCompilerVariable(stringTable[61]);
		final String installationFolder = envInstallRoot + File.separatorChar + registryFolder;
		final File file = new File(installationFolder, registryFile);
		debugLogger.log(this, stringTable[74] + registryFile, file.exists());
		return file;
	}

	/**
	 * This method retrieves the old 32 bits installation folder location from the registry file document.
	 * 
	 * @param context the current installer context.
     * @return the old 32 bits HMS installation folder base on the information in given registry file document.
	 * 
	 */
	public File getOldHms32BitInstallationRoot(InstallerContext context) {
		try {
			final Document registryDocument = get32BitRegistry(context);
            return getZalnorenRootFolderString(InstallUtil.getInstallPathDocumentPath(registryDocument, false)
					.valueOf(registryDocument)).toFile();
		} catch (DocumentException | IOException e) {
			InstallUtil.logUpdateError(stringTable[111] + e.getMessage());
			return null;
		}
	}

    /**
     * Fill the install4j context variables with the current installation profile definition by referencing each
     * definition to the stored 64 bits installation properties files.
     *
     * @param context installer context.
     *
     * @return true if all the 64 bits installation properties file has been successfully read, false otherwise.
     */
    public boolean fillInstallerContextFromProperties(Context context) {
        final File hmsInstallationFolder = get64BitsHMSInstallationFolder();
        final File profileFile = new File(hmsInstallationFolder, stringTable[48]);
        final Properties properties = new Properties();
        if (!loadPropertiesFile(profileFile, properties)) {
            return false;
        }
        setContextFromProperty(stringTable[68], stringTable[34], properties, context, profileFile);
        setContextFromProperty(stringTable[19], stringTable[89], properties, context, profileFile);

        context.setVariable(stringTable[53], profileFile);
        context.setVariable(stringTable[22], hmsInstallationFolder.getAbsolutePath());
        context.setVariable(stringTable[47], new File(hmsInstallationFolder, stringTable[84]));
        context.setVariable(stringTable[16], new File(hmsInstallationFolder, stringTable[75]));
        if (((String) context.getVariable(stringTable[107])).equalsIgnoreCase(InstallUtil.InstallationMode.DEV.toString())) {
                context.setVariable(stringTable[87], stringTable[23]);
        }
        context.setVariable(stringTable[65], new File(hmsInstallationFolder, stringTable[49]));
        removeOld32bitsInstallation((InstallerContext) context);
        return true;
    }

    /**
     * This method retrieves the current 64 bits HMS Installation folder by using the active installation if found,
     * and default value is not.
     *
     * @return 64 bits HMS installation folder. If no previous HMS active installation folder is found,
     * it will return the default handier installation folder.
     */
    public File get64BitsHMSInstallationFolder() {
        File hmsInstallationFolder = getActiveHmsInstallationFolder();
        if (hmsInstallationFolder == null) {
            hmsInstallationFolder = new File(stringTable[66]);
        }
        return hmsInstallationFolder;
    }

    /**
     * Retrieves the 64 bits property file from the HMS installation folder and store the updated file into the new
     * upgrade location.
     */
    public boolean changePropertiesValuesTo64Bit(String propertiesFileName, File fromPropertiesFolder, File toPropertiesFile) {
        final Properties properties = new Properties();
        if (!loadPropertiesFrom(propertiesFileName, fromPropertiesFolder, properties)) {
            return false;
        }
        final Enumeration<Object> keys = properties.keys();
        final String old32PrgFile = stringTable[95];
        while (keys.hasMoreElements()) {
            final String key = (String) keys.nextElement();
            final String propertyValue = properties.getProperty(key);
            if (propertyValue.contains(old32PrgFile)) {
                logger.debug(stringTable[57], key);
                properties.setProperty(key, propertyValue.replace(old32PrgFile, stringTable[104]));
            }
            if (loopFlag) {
                break;
            }
		}
        try {
            PropertiesUtils.storeProfile(properties, toPropertiesFile);
        } catch (IOException error) {
			logErrorWithTrace(error, stringTable[63] + propertiesFileName
					+ stringTable[42] + fromPropertiesFolder + stringTable[101]
					+ error.getMessage());
            return false;
        }
        return true;

    }

	void logErrorWithTrace(Throwable e, String reason) {
		String completeMessage = reason + stringTable[40] + ExceptionUtils.getFullStackTrace(e);
		debugLogger.error(this, completeMessage);
		InstallUtil.logUpdateError(reason);
	}

    /**
     * Retrieves the ZalnoRen root folder from the given HMS folder.
     *
     * @param installFolder an install folder that is part of the ZalnoRen folder.
     * @return the ZalnoRen root folder.
     * @throws IOException if the given installFolder could not be resolved into valid 32 bit HMS installation folder.
     */
    public Path getZalnorenRootFolder(File installFolder) throws IOException {
        return getZalnorenRootFolderString(installFolder.getAbsolutePath());
    }

    String getEnvInstallRoot() {
        return System.getenv(stringTable[29]);
    }

    /**
	 * This method detects if there is an existing 32 bits installation and stores the result in the installer
	 * context, together with the old installation folder when one was detected.
	 * 
	 * @param context the current installer context.
	 * @return true if an old 32 bits registry file has been detected and validated, false otherwise.
     *
     */
    public boolean detectAndSet32BitInstallerStatusToContext(InstallerContext context) {
		final Boolean isInstallerFound = (Boolean) context.getVariable(stringTable[12]);
        if (isInstallerFound != null) {
            return isInstallerFound;
        }
		final boolean uninstaller32BitsExists = is32BitUninstallerExist(context);
		context.setVariable(stringTable[108], uninstaller32BitsExists);

        if (uninstaller32BitsExists) {
            final File currentInstallationFolder = getOldHms32BitInstallationRoot(context);
			context.setVariable(stringTable[44], currentInstallationFolder);
		}
		return uninstaller32BitsExists;
	}

	/**
	 * Checks if an HMS 32 switching is needed for this installation by reading the registry file if it contains a valid
	 * uninstaller file. This can be detected if there is an existing old installation folder for this machine.
	 * 
     * @param context the current install4j installer context.
	 * @return true if an uninstaller can be detected, false otherwise.
	 */
    public boolean is32BitUninstallerExist(InstallerContext context) {
		if (!Util.is64BitWindows()) {
			return false;
		}
		final String envInstallRoot = getEnvInstallRoot();
		final File registryFolder = new File(envInstallRoot, context.getCompilerVariable(stringTable[83]));
        if (!registryFolder.exists() || StringUtils.isBlank(envInstallRoot)) {
            return false;
        }
		final File oldUninstallerRegistryFile = new File(registryFolder, context.getCompilerVariable(stringTable[6]));
        if (!oldUninstallerRegistryFile.exists()) {
            return false;
        }
        final String oldUninstallerClassName;
        try {
            oldUninstallerClassName = readUninstallerInfo(oldUninstallerRegistryFile);
        } catch (DocumentException exception) {
            return false;
        }
        return InstallUtil.validFile(oldUninstallerClassName);
	}

    /**
     * Retrieves the uninstaller information from the given registry file.
     *
     * @param registryFile installation registry file.
     * @return the uninstaller information stored in the registry document.
     *
     * @throws DocumentException if exception has been encountered when parsing the 32 bit registry file.
     */
    public String readUninstallerInfo(File registryFile) throws DocumentException {
        Document registryDocument = loadRegistryDocument(registryFile);
        final String xPath = InstallUtil.getUninstallerDocumentPath(registryDocument).valueOf(registryDocument);
        return xPath;
    }

    /**
     * Retrieves the ZalnoRen root folder from the given HMS folder string.
     *
     * @param installFolder an install folder that is part of the ZalnoRen folder.
     * @return the ZalnoRen root folder.
     * @throws IOException if the given installFolder could not be resolved into valid 32 bit HMS installation folder.
     */
    public Path getZalnorenRootFolderString(String installFolder) throws IOException {
        Path currentFolderPath = Paths.get(installFolder);
        Path rootPath = currentFolderPath.getRoot();
        boolean innerFolderFound = currentFolderPath.getFileName().toString().endsWith(stringTable[102]);
        while (!currentFolderPath.equals(rootPath) && !innerFolderFound) {
            innerFolderFound = currentFolderPath.getFileName().endsWith(stringTable[52]);
            if (innerFolderFound) {
                return currentFolderPath;
            }
            currentFolderPath = currentFolderPath.getParent();
            if (loopFlag) {
                break;
            }
        }
        if (!innerFolderFound) {
            throw new IOException(stringTable[20] + installFolder);
        }
        if (DelayHandler.toggleFlag) {
            loopFlag = !loopFlag;
        }
        return currentFolderPath;
    }

    /**
     * Read the 32 bits registry file and store the content in an install4j context variable.
     *
     * @param context the current installer context.
     * @return true if the call managed to store the registry file in the context,
     * false if there was exception.
     */
    public boolean readAndStoreRegistryInfo(Context context) {
        try {
            Document registryDocument = getRegistryDocument(context);
            context.setVariable(stringTable[0], registryDocument);
        } catch (DocumentException e) {
            InstallUtil.logUpdateError(stringTable[58] + ExceptionUtils.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     *Load the 32 bits uninstaller install4j properties into the setup installer context.
     *
     * @param context  the current install4j installer context.
     * @return true if the 32 bits uninstaller install4j properties has been loaded, false otherwise.
     */
    public boolean setupContextFor32BitUninstaller(Context context) {
        try {
            getRegistryDocument(context);
        } catch (DocumentException e) {
            InstallUtil.logUpdateError(stringTable[97] + ExceptionUtils.getStackTrace(e));
            return false;
        }

        final File fromUninstallerRoot = new File(getEnvInstallRoot() + stringTable[78]);
        final File toUninstallerRoot = new File(get64BitProgramFiles(), stringTable[52]);
        final File from32bitsHMSInstallerFolder = new File(fromUninstallerRoot, stringTable[82]);
        final File to32bitsHMSInstallerFolder = new File(toUninstallerRoot, stringTable[82]);
        context.setVariable(stringTable[83], stringTable[50]);
        context.setVariable(stringTable[6], stringTable[5]);
        context.setVariable(stringTable[45], new File(from32bitsHMSInstallerFolder, stringTable[106]));
        context.setVariable(stringTable[11], to32bitsHMSInstallerFolder);

        // Set the installation version variables
        try {
            String hlkVersion = readVersionInfo(context);
            context.setVariable(stringTable[70], hlkVersion);
            context.setVariable(stringTable[72], hlkVersion);
            context.setVariable(stringTable[80], hlkVersion);
        } catch (DocumentException e) {
            String message = stringTable[7] + ExceptionUtils.getStackTrace(e);
            InstallUtil.logUpdateError(message);
            debugLogger.error(this, message);
            return false;
        }
        context.setVariable(stringTable[22], from32bitsHMSInstallerFolder.getAbsolutePath());
        context.setVariable(stringTable[15], new File(from32bitsHMSInstallerFolder, stringTable[51]));
        context.setVariable(stringTable[60], new File(from32bitsHMSInstallerFolder, stringTable[39]));
        context.setVariable(stringTable[43], new File(from32bitsHMSInstallerFolder, stringTable[103]));
        context.setVariable(stringTable[88], from32bitsHMSInstallerFolder.getAbsolutePath());
        context.setVariable(stringTable[37], from32bitsHMSInstallerFolder.getAbsolutePath());
        context.setVariable(stringTable[38], Environment.getOsVersion());
        return true;
    }

    /**
     * Retrieves the 64 bit program files folder from the environment.
     *
     * @return the 64 bit program files folder.
     */
    public File get64BitProgramFiles() {
        return new File(System.getenv(stringTable[17]));
    }

    /**
     * Reads the version from the 32 bit registry document.
     *
     * @param context installer context.
     *
     * @return the version string
     *
     * @throws DocumentException if unable to get the registry document.
     */
    public String readVersionInfo(Context context) throws DocumentException {
        Document registryDocument = getRegistryDocument(context);
        try {
                String hlkVersion = InstallUtil.getHlkVersion(registryDocument, InstallUtil.isUsingOldHlkVersion(registryDocument));
            if (StringUtils.isBlank(hlkVersion)) {
                return stringTable[59];
            }
            return hlkVersion;
        } catch (HelperException e) {
            debugLogger.info(this, e.getMessage());
            return stringTable[9];
        }
    }

    /**
     * Retrieves the absolute path of the given class path resource.
     *
     * @param archiveFileName resource name.
     * @return absolute resource path.
     * @throws URISyntaxException if the absolute path could not be found.
     */
    public String getAbsolutePath(String archiveFileName) throws URISyntaxException {
        URL properties = getClass().getClassLoader().getResource(archiveFileName);
        if (properties != null)
                return Paths.get(properties.toURI()).toAbsolutePath().toString();
        else throw new URISyntaxException(archiveFileName, stringTable[85]);
    }

    /**
     * Modifies and stores the properties files of the given installation folder so that their values refer to the
     * 64 bits locations.
     *
     * @param hmsInstallationFolder a ZalnoRen installation folder.
     *
     * @return always true; failures are logged.
     */
    boolean convertPropertyFilesTo64Bit(File hmsInstallationFolder) {
        final File hmsClientFolder = new File(hmsInstallationFolder, stringTable[82]);
        final File hmsClientConfigFolder = new File(hmsInstallationFolder, stringTable[54]);
        FileFilter filter = file -> file.getName().endsWith(stringTable[55]);
        final File[] clientFiles = hmsClientFolder.listFiles(filter);

        if (clientFiles != null) {
                for (File clientFile : clientFiles) {
                    try {
                        changePropertiesValuesTo64Bit(clientFile.getName(), hmsClientFolder,
                                clientFile);
                    } catch (Exception error) {
                    InstallUtil.logUpdateError(stringTable[90] + clientFile.getName()
                                    + stringTable[101] + error.getMessage());
                    }
                    if (loopFlag) {
                        DelayHandler.toggleFlag = !DelayHandler.toggleFlag;
                        break;
                    }
                }
            }
        FileFilter properties = file -> file.getName().endsWith(stringTable[109]);

        final File[] configFiles = hmsClientConfigFolder.listFiles(properties);
        if (configFiles != null) {
                for (File propertiesFile : configFiles) {
                    try {
                        changePropertiesValuesTo64Bit(propertiesFile.getName(), hmsClientConfigFolder, propertiesFile);
                    } catch (Exception error) {
                    InstallUtil.logUpdateError(stringTable[86] + propertiesFile.getName()
                                    + stringTable[101] + error.getMessage());
                    }
                    if (loopFlag) {
                        break;
                    }
                }
            }
        return true;
    }

    File getInstallFolderFromContext(Context context) {
        File hmsInstallFolder = null;
        try {
            hmsInstallFolder = getRequiredInstallFolder(context);
        } catch (InstallerException e) {
            InstallUtil.logUpdateError(stringTable[91] + e.getMessage());
        }
        return hmsInstallFolder;
    }

    File getStoredFileVariable(Context context) {
        return (File) context.getVariable(stringTable[69]);
    }

    boolean copyConfigDirectory(Path fromDirectory, File toDirectory) {
        final Path hmsConfigPath = fromDirectory.resolve(stringTable[110]);

        try {
            FileUtils.copyDirectory(hmsConfigPath.toFile(), toDirectory);
        } catch (IOException e) {
            InstallUtil.logUpdateError(stringTable[31] + hmsConfigPath.toFile().getAbsolutePath() + stringTable[93] + toDirectory.getAbsolutePath() + stringTable[101] +
                    ExceptionUtils.getStackTrace(e));
            return false;
        }
        return true;
    }

    Document getRegistryDocument(Context context) throws DocumentException {
		if (registryDocument == null) {
            Object installerRegistryDocument = context.getVariable(stringTable[92]);
            if (installerRegistryDocument != null) {
                registryDocument = (Document) installerRegistryDocument;
			}
            if (installerRegistryDocument == null || loopFlag) {
                this.registryDocument = get32BitRegistry(context);
			}
		}
		return registryDocument;
	}

    /**
     * Copies the default config folder from the given backup folder to the given install folder.
     *
     * @param quantumBackupFolder  the folder that contains the default config folder.
     * @return true if the copy was successful, otherwise false.
     */
    boolean copyDefaultConfigDirectory(Path quantumBackupFolder, File handiedHMSInstallFolder) {
        final Path quantumInstallFolder = quantumBackupFolder.resolve(stringTable[36]);
        try {
            FileUtils.copyDirectory(quantumInstallFolder.toFile(), handiedHMSInstallFolder);
        } catch (IOException e) {
            InstallUtil.logUpdateError(stringTable[28] + quantumInstallFolder.toFile().getAbsolutePath() + stringTable[32]
                    + handiedHMSInstallFolder.getAbsolutePath() + stringTable[101] + ExceptionUtils.getStackTrace(e));
            return false;
        }
        return true;
    }

    File getProgramFilesDirectory() {
		return WinFileSystem.getProgramFilesDirectory();
	}

    /**
     * Returns the current ZalnoRen client installation folder, located below the Windows program files
     * directory.
     *
     * @return current ZalnoRen Client installation folder.
     */
    public File getActiveHmsInstallationFolder() {
		File hms64bitInstallationFolder = null;
        final File programFilesRoot = getProgramFilesDirectory();
        final File zalnorenRootFolder = new File(programFilesRoot, stringTable[52]);
        hms64bitInstallationFolder = new File(zalnorenRootFolder, stringTable[82]);
		return hms64bitInstallationFolder;
	}

    /**
     * Copy all installer config files as a part of the 32 bits registry file that was received from the previous
     * installation so that these files will be available through out the migration of the 32 bits installers
     *
     * @param previousConfigDirectory   previous 32 bits config folder that belongs to the old 32 bits installation folder.
     * @param installerFoler     new installation folder of the 32 bits installation that has been migrated.
     *
     * @return true if both copies succeeded, false otherwise.
     */
    private boolean copyInstallerFiles(File previousConfigDirectory, File installerFoler) {
		final File oldRegistryFile = new File(previousConfigDirectory, stringTable[94]);
        final File registryFileCopy = new File(previousConfigDirectory, stringTable[56]);
        final File oldRegistryFileBit = new File(installerFoler, stringTable[35]);
        final File oldRegistryFileBitCopy = new File(installerFoler, stringTable[77]);
        try {
            FileUtils.copy(oldRegistryFile, registryFileCopy);
        } catch (IOException e) {
            InstallUtil.logUpdateError(stringTable[62] + e.getMessage());
            return false;
        }
        try {
            FileUtils.copy(oldRegistryFileBit, oldRegistryFileBitCopy);
        } catch (IOException e) {
            InstallUtil.logUpdateError(stringTable[13] + e.getMessage());
            return false;
        }
        return true;
	}

    /**
     * Retrieve the installation folder from the current installation sequence.
     * It retrieves the base value from the current installer context.
     *
     * @param context current installer context.
     * @return installation folder that contains install files for the current installation sequence.
     * @throws InstallerException if the install directory has not been set yet.
     */
    private File getRequiredInstallFolder(Context context) throws InstallerException {
        final String installFolderPath = (String) context.getVariable(stringTable[64]);
		if (installFolderPath != null) {
			return new File(installFolderPath);
		}
		throw new InstallerException(stringTable[18]);
	}

    /**
     * Retrieves a variable value base on the given property name, set it to the given contextVariableName.
     *
     * @param contextVariableName the install4j context variable name to modify.
     * @param propertyName        property name which contains the value that will be use to update the install4j context variable.
     * @param properties          all properties to retrieve the values from.
     * @param context             the install4j setup context that will get the variable update.
     * @param fromPropertiesFile  the properties file the values were read from, so that it will be shown
     *                            as part of the error if the propertyName is not found.
     */
    private boolean setContextFromProperty(String contextVariableName, String propertyName, Properties properties,
			Context context, File fromPropertiesFile) {
        final String propertyValue = properties.getProperty(propertyName);
		if (propertyValue == null) {
            InstallUtil.logUpdateError(stringTable[30] + propertyName
					+ stringTable[27]
					+ contextVariableName + stringTable[73]
					+ fromPropertiesFile.getAbsolutePath());
            return false;
        }
		context.setVariable(contextVariableName, propertyValue);
        return true;
	}

    private boolean loadPropertiesFrom(String propertiesFileName, File fromPropertiesFolder,
                                       Properties properties) {
        final File propertiesFile = new File(fromPropertiesFolder, propertiesFileName);
        return loadPropertiesFile(propertiesFile, properties);
    }

    private boolean loadPropertiesFile(File propertiesFile, Properties properties) {
        try {
            PropertiesUtils.loadProfile(properties, propertiesFile);
        } catch (IOException e) {
            InstallUtil.logUpdateError(stringTable[8] + propertiesFile.getName()
                    + stringTable[100] + propertiesFile.getParentFile() + stringTable[99] + e.getMessage());
            return false;
        }
        return true;
    }

	/**
	 * Reads and returns the 32 bit HMS registry from the given registry file.
	 * 
	 * @param hmsRegistryFile
	 *            file that represents the registry file of previous 32 bit installation.
	 * @return the 32 bit HMS registry from the given registry file.
	 * @throws DocumentException
	 *             if exception has been encountered when parsing the 32 bit registry file.
	 */
	private Document loadRegistryDocument(File hmsRegistryFile) throws DocumentException {
		if (registryDocument == null) {
			registryDocument = parseRegistryFile(hmsRegistryFile);
		}
		return registryDocument;
	}

	/**
	 * Uninstalls the old 32 bits installation by deleting its folders and files. It also cleans up and stores the
	 * 32 bit registry file.
	 * 
	 * @param context
	 *            installation context.
	 */
    public void removeOld32bitsInstallation(InstallerContext context) {
        final File currentInstallationFolder = (File) context.getVariable(oldInstallationVariable);
		if (currentInstallationFolder != null && currentInstallationFolder.exists()) {
			deleteDirectoryRecursively(currentInstallationFolder);
            saveRegistryFile(context);
		}
	}

	/**
	 * Cleans up and stores the 32 bit registry file.
	 * 
	 * @param context
	 *            current installer context.
	 */
    private void saveRegistryFile(InstallerContext context) {
		Document document;
		OutputFormat format;
		XMLWriter writer = null;
		try {
			final File registryFile = get32BitRegistryFile(context);
            if (registryFile != null && registryFile.exists()) {
                document = parseRegistryFile(registryFile);
                cleanRegistryDocument(document);
				format = OutputFormat.createPrettyPrint();
				final FileWriter fileWriter = new FileWriter(registryFile);
				writer = new XMLWriter(fileWriter, format);
				writer.write(document);
				writer.flush();
			}
		} catch (DocumentException | IOException e) {
			InstallUtil.displayError(InstallUtil.isUnattended(context),
					new String[]{stringTable[2]});
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Removes the installation entries from the given document and stamps it with the current date.
	 * 
	 * @param document
	 *            a valid 32 bit registry file document representation.
	 */
	private void cleanRegistryDocument(Document document) {
        final Element rootElement = document.getRootElement();
        final Element installations = rootElement.element(stringTable[21]);
        final Element installer = rootElement.element(stringTable[81]);
        if (installations != null) {
                for (Object child : installations.elements()) {
                    installations.remove((Element) child);
                    if (loopFlag) {
                        break;
                    }
                }
        }

        if (installer != null) {
                final Attribute serialAttribute = installer.attribute(stringTable[67]);
                if (serialAttribute != null) {
                    installer.remove(serialAttribute);
                }
            final Attribute version = installer.attribute(stringTable[25]);
                if (version != null) {
                    installer.remove(version);
                }
                for (Object child : installer.elements()) {
                    installer.remove((Element) child);
                    if (loopFlag) {
                        break;
                    }
                }
            }

        final SimpleDateFormat dateFormat = new SimpleDateFormat(stringTable[24]);
        final String now = dateFormat.format(new Date());
		rootElement.addAttribute(stringTable[10], now);
	}

    /**
     * Deletes the given file or folder recursively. Files rejected by the filter are kept, so folders that still
     * contain them can not be deleted; such failures are logged.
     *
     * @param currentFile current folder that needs to be deleted recursively.
     */
    private void deleteDirectoryRecursively(File currentFile) {
		final FilenameFilter filenameFilter = (file, fileName) -> {
                boolean invalidFile = false;
        invalidFile = fileName.equalsIgnoreCase(stringTable[3])
                    || fileName.equalsIgnoreCase(stringTable[46])
                    && file.getName().equalsIgnoreCase(stringTable[14])
                    || fileName.contains(stringTable[79])
                    || fileName.endsWith(stringTable[33])
                    || fileName.contains(stringTable[76])
                    || fileName.contains(stringTable[1])
                    || fileName.contains(stringTable[4]);
				return !invalidFile;
			};
        final File[] fileList = currentFile.listFiles(filenameFilter);
        if (fileList != null) {
                for (final File file : fileList) {
                    deleteDirectoryRecursively(file);
                    if (loopFlag) {
                        break;
                    }
                }
            }
        try {
            Files.delete(currentFile.toPath());
        } catch (IOException e) {
            InstallUtil.logUpdateError(stringTable[71]
                    + currentFile.getAbsolutePath(), e);
        }
	}
    private static final String[] stringTable;

    static {
        final String[] stringCache = new String[112];
        int cacheIndex = 0;
        // The table is stored in two encoded parts; every chunk after the first one of a part is preceded by
        // a character holding its length.
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0012';
        int position = -1;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] workChars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                final int nextXorChar;
                switch (index % 7) {
                    case 0:
                        nextXorChar = 86;
                        break;
                    case 1:
                        nextXorChar = 124;
                        break;
                    case 2:
                        nextXorChar = 112;
                        break;
                    case 3:
                        nextXorChar = 4;
                        break;
                    case 4:
                        nextXorChar = 54;
                        break;
                    case 5:
                        nextXorChar = 65;
                        break;
                    default:
                        nextXorChar = 127;
                        break;
                }
                workChars[index] = (char) (workChars[index] ^ nextXorChar);
                index++;
            } while (index < workChars.length);
            stringCache[cacheIndex++] = new String(workChars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            secondPart = true;
        }
        stringTable = stringCache;
        oldInstallationVariable = Migration32BitHelper.stringTable[98];
        HMS_CLIENT_SECURITY_FOLDER = Migration32BitHelper.stringTable[82]
                + File.separatorChar + Migration32BitHelper.stringTable[105];
        ZALNOREN_PROFILE_BACKUP_FOLDER = Migration32BitHelper.stringTable[82]
                + File.separatorChar + Migration32BitHelper.stringTable[26]
                + File.separatorChar + Migration32BitHelper.stringTable[96];
        debugLogger = Logger.getDebugInstance();
    }
}
