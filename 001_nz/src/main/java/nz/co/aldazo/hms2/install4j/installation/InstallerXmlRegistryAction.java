package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.InstallerXmlRegistryFileHandler;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class InstallerXmlRegistryAction extends AbstractInstallAction {
	
	private static final String[] stringTable;

	// Decodes the string table: two encoded parts made of length-prefixed, XOR-masked chunks
	static {
		String[] decoded = new String[58];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLen = '\u0002';
		int pos = -1;
		boolean secondPart = false;
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLen).toCharArray();
			int i = 0;
			do {
				chars[i] ^= ((i % 7 == 0) ? 87 : (i % 7 == 1) ? 88 :
                        (i % 7 == 2) ? 28 : (i % 7 == 3) ? 9 :(i % 7 == 4) ? 9 :
                                (i % 7 == 5) ? 6 : 10);
				i++;
			} while (i < chars.length);
			decoded[index++] = new String(chars).intern();
			pos += chunkLen;
			if (pos < encodedLength) {
				chunkLen = encoded.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLen = '\r';
			pos = -1;
			secondPart = true;
		}
		stringTable = decoded;
	}
	
	
	private String windowExecutable = stringTable[47];
	private String macOSExecutable = stringTable[35];
	
	@Override
	public boolean install(InstallerContext ctx) {
		InstallUtil.logUpdate(new StringBuilder().append(stringTable[18]).append(this.getClass().getName()).toString());
		
		InstallerXmlRegistryFileHandler fileHandler = new InstallerXmlRegistryFileHandler();
		File itsMonitorRegistry = fileHandler.getRegistryFile(ctx);
		boolean registryGenerated;
		
		if (fileHandler.registryFileExistsAndIsAFile(itsMonitorRegistry)) {
			if (updateExistingRegistryFile(ctx, itsMonitorRegistry, fileHandler)) {
				InstallUtil.logUpdate(new StringBuilder().append(stringTable[54]).append(this.getClass().getName()).toString());
				return true;
			}
		} 
		
		registryGenerated = writeNewRegistry(ctx);
		InstallUtil.logUpdate(new StringBuilder().append(stringTable[55]).append(this.getClass().getName()).toString());
		return registryGenerated;
	}

	public Document createNewRegistry(InstallerContext ctx) {
		Document document = DocumentHelper.createDocument();
		
		Element itsMonitorRoot = createRootElement(document);
		addHeaderEntries(ctx, itsMonitorRoot);
		addInstallationEntries(ctx, itsMonitorRoot);
		
		return document;
	}

	public void updateRegistry(InstallerContext ctx, Document document) {
		Element itsMonitorRoot = document.getRootElement();
		if (itsMonitorRoot == null) {
			createNewRegistry(ctx);
			return;
		}

		SimpleDateFormat dateFormat = createDateFormat();
		itsMonitorRoot.addAttribute(stringTable[51], formatCurrentDate(dateFormat));
		
		Element settings = getOrAddPathSection(getOrAddFileSection(itsMonitorRoot));
		addCompilerAttributes(ctx, settings);
		
		Element currentInstall = getOrAddSettingsSection(settings);
		addVariableAttributes(ctx, currentInstall);

		Element appConfig = getOrAddAppSection(itsMonitorRoot);
		addApplicationAttributes(ctx, appConfig);

		File installationDirectory = ctx.getInstallationDirectory();

		if (isRunningOnWindows()) {
			addLegacyFileEntries(ctx, appConfig, installationDirectory);
		}
		
		if (isRunningOnMac()) {
			addInstalledFileEntries(ctx, appConfig, installationDirectory);
		}
	}

	private void addApplicationAttributes(InstallerContext ctx, Element 
                                                                              configuredItem) {
		configuredItem.addAttribute(stringTable[0], ctx.getApplicationId());
		configuredItem.addAttribute(stringTable[11], ctx.getCompilerVariable(stringTable[5]));
		boolean enabled = ctx.getBooleanVariable(stringTable[57]) ||
                Boolean.parseBoolean((String) ctx.getVariable(stringTable[39]));
		configuredItem.addAttribute(stringTable[10], Boolean.toString(enabled));
		boolean saveReports = ctx.getBooleanVariable(stringTable[33]) ||
                Boolean.parseBoolean((String) ctx.getVariable(stringTable[21]));
		configuredItem.addAttribute(stringTable[1], Boolean.toString(saveReports));
	}

	private void addVariableAttributes(InstallerContext ctx, Element 
                                                                           configurationSettings) {
		configurationSettings.addAttribute(stringTable[52], (String) ctx.getVariable(stringTable[49]));
		configurationSettings.addAttribute(stringTable[22], (String) ctx.getVariable(stringTable[53]));
	}

	private void addCompilerAttributes(InstallerContext ctx, Element 
                                                                           configurationSettings) {
		configurationSettings.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[23]));
		configurationSettings.addAttribute(stringTable[50], ctx.getApplicationId());
		configurationSettings.addAttribute(stringTable[9], ctx.getCompilerVariable(stringTable[19]));
		configurationSettings.addAttribute(stringTable[42], (String) ctx.getVariable(stringTable[20]));
	}

	private boolean updateExistingRegistryFile(InstallerContext ctx, File itsMonitorRegistry,
											   InstallerXmlRegistryFileHandler fileHandler) {
		XMLWriter writer = null;
		try {
			Document document = fileHandler.readRegistryFile(itsMonitorRegistry);
			updateRegistry(ctx, document);
			File file = fileHandler.isUsingOldMacLocation() ? fileHandler.getLatestMacRegistryFile(ctx) : itsMonitorRegistry;
			writer = fileHandler.writeRegistry(file, document);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeWriter(writer);
		}
	}
	
	private boolean writeRegistryDocument(InstallerContext ctx, Document document) {

		ProgressInterface progressInterface = ctx.getProgressInterface();
		XMLWriter writer = null;

		try {
			File registryDirectory = getRegistryDirectory(ctx);
			if (!registryDirectory.exists()) {
                //noinspection ResultOfMethodCallIgnored
                registryDirectory.mkdirs();
			}

			if (registryDirectory.exists()) {
                File registryFile = FileUtils.getFixedPath(registryDirectory, ctx.getCompilerVariable(stringTable[45]));
				OutputFormat format = OutputFormat.createPrettyPrint();
				writer = new XMLWriter(new FileWriter(registryFile), format);
				writer.write(document);
				writer.flush();
			}
		} catch (UnsupportedEncodingException e) {
			reportWriteError(ctx, progressInterface, e);
			return false;
		} catch (IOException e) {
			reportWriteError(ctx, progressInterface, e);
			return false;
		} finally {
			closeWriter(writer);
		}
		return true;
	}

	private void closeWriter(XMLWriter writer) {
		try {
			if (writer != null) {
                writer.close();
            }
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Returns the directory the registry file is written to
	 */
	private File getRegistryDirectory(InstallerContext ctx) {
		if (isRunningOnWindows()) {
			return getWindowsRegistryDirectory(ctx);
		} else {
			return getDefaultRegistryDirectory(ctx);
		}
	}

	/**
	 * Registry directory below the Windows Program Files folder
	 */
	private File getWindowsRegistryDirectory(InstallerContext ctx) {
		return FileUtils.getFixedPath(WinFileSystem.getProgramFilesDirectory(), ctx.getCompilerVariable(stringTable[17]));
	}

	/**
	 * Registry directory used on non-Windows platforms
	 */
	private File getDefaultRegistryDirectory(InstallerContext ctx) {
		return FileUtils.getFixedPath(ctx.getCompilerVariable(stringTable[32]));
	}

	private void reportWriteError(InstallerContext ctx, ProgressInterface progressInterface, Exception e) {

		try {
			String[] errorMessage = { stringTable[29], e.getMessage() };

			if (InstallUtil.isInstallationUpgrade(ctx)) {
				InstallUtil.displayErrorMessage(progressInterface, InstallUtil.isUnattended(ctx), errorMessage);
			} else {
				InstallUtil.displayError(InstallUtil.isUnattended(ctx), errorMessage);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void addInstalledFileEntries(InstallerContext ctx, Element appConfig, File installationDirectory) {

		File tertiaryMacDir = getAlternateMacExecutableFile(ctx, installationDirectory);
		if (tertiaryMacDir.exists()) {
            Element macTertiaryPathItem = getTertiaryEntry(ctx, appConfig);
            macTertiaryPathItem.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[7]));
            macTertiaryPathItem.addAttribute(stringTable[42], tertiaryMacDir.getAbsolutePath());
		}

		File secondaryMacDir = getMacExecutableInFile(ctx, installationDirectory);
		if (secondaryMacDir.exists()) {
            Element macSecondaryPathItem = getSecondaryEntry(ctx, appConfig);
            macSecondaryPathItem.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[34]));
            macSecondaryPathItem.addAttribute(stringTable[42], secondaryMacDir.getAbsolutePath());
		}

		File primaryMacExecutable = getMacExecutableFile(ctx, installationDirectory);
		if (primaryMacExecutable.exists()) {
            Element macPrimaryItem = getPrimaryEntry(ctx, appConfig);
            macPrimaryItem.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[28]));
            macPrimaryItem.addAttribute(stringTable[42], primaryMacExecutable.getAbsolutePath());
		}
	}

	private void addLegacyFileEntries(InstallerContext ctx, Element appConfig, File installationDirectory) {

		File tertiaryWindowsDir = getLegacyWindowsExecutableFile(installationDirectory);
		if (tertiaryWindowsDir.exists()) {
            Element windowsTertiaryPathItem = getTertiaryEntry(ctx, appConfig);
            windowsTertiaryPathItem.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[7]));
            windowsTertiaryPathItem.addAttribute(stringTable[42], tertiaryWindowsDir.getAbsolutePath());
		}

		File secondaryWindowsDir = getWindowsExecutableInFile(ctx, installationDirectory);
		if (secondaryWindowsDir.exists()) {
            Element windowsSecondaryPathItem = getSecondaryEntry(ctx, appConfig);
            windowsSecondaryPathItem.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[34]));
            windowsSecondaryPathItem.addAttribute(stringTable[42], secondaryWindowsDir.getAbsolutePath());
		}

		File primaryWindowsExecutable = getWindowsExecutableFile(ctx, installationDirectory);
		if (primaryWindowsExecutable.exists()) {
            Element windowsPrimaryItem = getPrimaryEntry(ctx, appConfig);
            windowsPrimaryItem.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[28]));
            windowsPrimaryItem.addAttribute(stringTable[42], primaryWindowsExecutable.getAbsolutePath());
		}
	}

	private Element getPrimaryEntry(InstallerContext ctx, Element appConfig) {
		return findOrAddMatchingElement(ctx, appConfig, stringTable[28]);
	}

	private Element getSecondaryEntry(InstallerContext ctx, Element appConfig) {
		return findOrAddMatchingElement(ctx, appConfig, stringTable[4]);
	}

	private Element getTertiaryEntry(InstallerContext ctx, Element appConfig) {
		return findOrAddMatchingElement(ctx, appConfig, stringTable[7]);
	}

	private Element findOrAddMatchingElement(InstallerContext ctx, Element appConfig, String matchBy) {
		for (Object o : appConfig.elements()) {
			Element currentPathElement = (Element) o;
			String pathType = currentPathElement.attributeValue(stringTable[52]);
			if (ctx.getCompilerVariable(matchBy).equals(pathType)) {
                return currentPathElement;
            }
		}
		return appConfig.addElement(stringTable [30]);
	}

	private Element getOrAddAppSection(Element itsMonitorRoot) {
		return getOrAddChild(itsMonitorRoot,stringTable[37]);
	}

	private Element getOrAddSettingsSection(Element parent) {
		return getOrAddChild(parent, stringTable[12]);
	}

	private Element getOrAddPathSection(Element parent) {
		return getOrAddChild(parent, stringTable[3]);
	}

	private Element getOrAddFileSection(Element parent) {
		return getOrAddChild(parent, stringTable[24]);
	}

	private Element getOrAddChild(Element parent, String name) {
		Element pathSection = parent.element(name);
		if (pathSection == null) {
            pathSection = parent.addElement(name);
		}
		return pathSection;
	}

	private void addInstallationEntries(InstallerContext ctx, Element itsMonitorRoot) {
		Element installationSection = itsMonitorRoot.addElement(stringTable[25]);
		addApplicationAttributes(ctx, installationSection);

		File installationDirectory = ctx.getInstallationDirectory();

        if (isRunningOnWindows()) {
            addWindowsPathEntries(ctx, installationSection, installationDirectory);
        }

        if (isRunningOnMac()) {
            addDefaultPathEntries(ctx, installationSection, installationDirectory);
        }
	}

    private void addHeaderEntries(InstallerContext ctx, Element itsMonitorRoot) {
		Element header = itsMonitorRoot.addElement(stringTable[14]);
		Element settings = header.addElement(stringTable[40]);
		addCompilerAttributes(ctx, settings);
		Element installation = settings.addElement(stringTable[27]);
		installation.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[56]));
		
		installation.addAttribute(stringTable[46], ctx.getCompilerVariable(stringTable[6]));
	}

	private Element createRootElement(Document document) {
		Element itsMonitorRoot = document.addElement(stringTable[16]);
		SimpleDateFormat dateFormat = createDateFormat();
		itsMonitorRoot.addAttribute(stringTable[2], formatCurrentDate(dateFormat));
		itsMonitorRoot.addAttribute(stringTable[43], formatCurrentDate(dateFormat));
		return itsMonitorRoot;
	}

	private SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat(stringTable[13]);
	}

	private String formatCurrentDate(SimpleDateFormat dateFormat) {
		return dateFormat.format(new Date());
	}

	private void addDefaultPathEntries(InstallerContext ctx, Element installationSection, File installationDirectory) {
		Element tertiaryPathSection = installationSection.addElement(stringTable[15]);
		Element secondaryPathSection = installationSection.addElement(stringTable[15]);
		Element primaryPathSection = installationSection.addElement(stringTable[15]);
		addFileLocationEntry(ctx, tertiaryPathSection, getAlternateMacExecutableFile(ctx, installationDirectory));
		addPathEntry(ctx, secondaryPathSection, getMacExecutableInFile(ctx, installationDirectory));
		addExecutableEntry(ctx, primaryPathSection, getMacExecutableFile(ctx, installationDirectory));
	}

	private void addWindowsPathEntries(InstallerContext ctx, Element installationSection, File installationDirectory) {
		Element tertiaryPathSection = installationSection.addElement(stringTable [15]);
		Element secondaryPathSection = installationSection.addElement(stringTable[15]);
		Element primaryPathSection = installationSection.addElement(stringTable[15]);
        addFileLocationEntry(ctx, tertiaryPathSection, getLegacyWindowsExecutableFile(installationDirectory));
        addPathEntry(ctx, secondaryPathSection, getWindowsExecutableInFile(ctx, installationDirectory));
        addExecutableEntry(ctx, primaryPathSection, getWindowsExecutableFile(ctx, installationDirectory));
	}

	private void addExecutableEntry(InstallerContext ctx, Element primaryPathSection, File primaryMacExecutable) {
		if (primaryMacExecutable.exists()) {
            primaryPathSection.addAttribute(stringTable[36], ctx.getCompilerVariable(stringTable[31]));
            primaryPathSection.addAttribute(stringTable[41], primaryMacExecutable.getAbsolutePath());
		}
	}

	private void addPathEntry(InstallerContext ctx, Element secondaryPathSection, File secondaryMacDir) {
		if (secondaryMacDir.exists()) {
            secondaryPathSection.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[34]));
            secondaryPathSection.addAttribute(stringTable[42], secondaryMacDir.getAbsolutePath());
		}
	}

	private void addFileLocationEntry(InstallerContext ctx, Element pathSection, File tertiaryMacDir) {
		if (tertiaryMacDir.exists()) {
            pathSection.addAttribute(stringTable[52], ctx.getCompilerVariable(stringTable[38]));
            pathSection.addAttribute(stringTable[42], tertiaryMacDir.getAbsolutePath());
		}
	}

	private File getMacExecutableFile(InstallerContext ctx, File installationDirectory) {
        return FileUtils.getFixedPath(installationDirectory, ctx.getCompilerVariable(stringTable[8]) + macOSExecutable);
	}

	private File getWindowsExecutableFile(InstallerContext ctx, File installationDirectory) {
        return FileUtils.getFixedPath(installationDirectory, ctx.getCompilerVariable(stringTable[26]) + windowExecutable);
	}

	private File getWindowsExecutableInFile(InstallerContext ctx, File installationDirectory) {
        return FileUtils.getFixedPath(installationDirectory, ctx.getCompilerVariable(stringTable[34]) + windowExecutable);
    }

	private File getMacExecutableInFile(InstallerContext ctx, File installationDirectory) {
		return FileUtils.getFixedPath(installationDirectory, ctx.getCompilerVariable(stringTable[34]) + macOSExecutable);
	}

    private File getLegacyWindowsExecutableFile(File installationDirectory) {
        return FileUtils.getFixedPath(installationDirectory, stringTable[48] + windowExecutable);
    }

	private File getAlternateMacExecutableFile(InstallerContext ctx, File installationDirectory) {
		return FileUtils.getFixedPath(installationDirectory, ctx.getCompilerVariable(stringTable[44]) + macOSExecutable);
	}

    private boolean writeNewRegistry(InstallerContext ctx) {
        return writeRegistryDocument(ctx, createNewRegistry(ctx));
    }
    
    private boolean isRunningOnMac() {
        return Util.isMacOS();
    }

    private boolean isRunningOnWindows() {
        return Util.isWindows();
    }
    
}
