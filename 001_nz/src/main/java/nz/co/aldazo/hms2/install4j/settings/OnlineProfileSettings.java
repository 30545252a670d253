package nz.co.aldazo.hms2.install4j.settings;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.OnlineProfileSettingsFileHandler;

import org.apache.commons.lang.StringUtils;

/**
 * Handles HMS Online profile settings.
 */
public class OnlineProfileSettings
{
  public static final String CLIENT_QUANTUM_SERVER_BASE_URL = "client.quantumServerBaseURL";
  public static final String CLIENT_HPAC_SA_HOST = "client.hpac.sa.host";
  public static final String CLIENT_VERIFY_HOSTNAME = "client.verifyHostname";
  public static final String ONLINE_PROFILE_PATH;
  private static final String defaultValue;
  private final String installDir;
  private final String environment;
  private final OnlineProfileSettingsFileHandler fileHandler;
  private final Map<String, String> defaultProperties;
  private Map<String, String> fixedProperties = new HashMap<>();
  private String environmentUrl;
  private String environmentHost;
  private String environmentRegion;
  private static final String[] stringTable;

  public OnlineProfileSettings(final String installDir, final String tempDir,
                               final String environment)
  {
    this.environment = environment;
    this.installDir = installDir;
    defaultProperties = new HashMap<>();
    populateDefaults();
    fileHandler = new OnlineProfileSettingsFileHandler(installDir, tempDir);
    initDefaultMaps();
  }

  /**
   * Reads any previous settings and applies any default settings and writes them to file.
   * @param version The version the profile is for, used when no version can be read from the installation.
   * @param forceQsUrl Forces the environment's URL to be used instead of the previously stored one.
   * @return The properties that were written.
   * @throws IOException If a profile cannot be loaded or saved.
   */
  public Properties writeOnlineProfile(final String version, final boolean forceQsUrl)
      throws IOException
  {
    final Properties copiedProperties = fileHandler.loadPreviousProfile();
    final Properties newProperties = fileHandler.loadCurrentProfile();
    final Properties properties = applyHostOverride(
        copiedProperties.getProperty(stringTable[20]),
        newProperties);
    copyMissingProperties(copiedProperties, properties);

    final String fullVersion = getVersionOrDefault(version);
    if (fullVersion != null && fullVersion.length() > 0)
      properties.setProperty(stringTable[21], fullVersion);

    String qsURLString = copiedProperties.getProperty(stringTable[27]);
    qsURLString = resolveValue(qsURLString, forceQsUrl);

    InstallUtil.logUpdate(stringTable[37] + qsURLString + stringTable[31]);
    properties.setProperty(stringTable[36], qsURLString);
    properties.setProperty(stringTable[25], stringTable[28]);
    if (StringUtils.isNotBlank(environmentHost))
    {
      properties.setProperty(stringTable[20], environmentHost);
    }
    if (StringUtils.isNotBlank(environmentRegion))
    {
      properties.setProperty(stringTable[43], environmentRegion);
    }

    fileHandler.saveProfile(properties);

    return properties;
  }

  public void setEnvironmentSpecificDetails(String environmentUrl,
                                            String environmentHost,
                                            String environmentRegion)
  {
    this.environmentUrl = environmentUrl;
    this.environmentHost = environmentHost;
    this.environmentRegion = environmentRegion;
  }

  private void populateDefaults()
  {
    defaultProperties.put(stringTable[0], stringTable[11]);
    defaultProperties.put(stringTable[29], stringTable[26]);
    defaultProperties.put(stringTable[14], stringTable[30]);
    defaultProperties.put(stringTable[8], stringTable[11]);
    defaultProperties.put(stringTable[32], stringTable[42]);
    defaultProperties.put(stringTable[3], stringTable[4]);
  }

  /**
   * Performs the check to determine if the old setting needs to be used or not.
   *
   * @param copiedProperties Previously specified value.
   * @param newProperties New settings file.
   * @return The new settings, with the previous value applied when it is not blank.
   */
  private Properties applyHostOverride(final String copiedProperties,
                                       final Properties newProperties)
  {
    if (StringUtils.isNotBlank(copiedProperties))
    {
      newProperties.setProperty(stringTable[20], copiedProperties);
    }

    return newProperties;
  }

  private String resolveValue(final String proposedVersion, final boolean forcedOverride) {
    if (isBlankOrDefault(proposedVersion) || forcedOverride) {
      if (StringUtils.isNotBlank(environmentUrl)) {
        return environmentUrl;
      }

      return Optional.ofNullable(defaultProperties.get(environment))
                     .orElse(proposedVersion);
    }
    return proposedVersion;
  }

  private boolean isBlankOrDefault(final String versionString) {
    return StringUtils.isBlank(versionString) || stringTable[6].equals(versionString);
  }

  private void copyMissingProperties(final Properties copiedProperties,
                                     final Properties newProperties) {
    //Make sure old properties are copied across to the new file
    final Enumeration<Object> e = copiedProperties.keys();
    while (e.hasMoreElements())
    {
      final String key = (String) e.nextElement();
      if (!fixedProperties.containsKey(key))
      {
        newProperties.setProperty(key, copiedProperties.getProperty(key));
      }
    }
  }

  private String getVersionOrDefault(final String defaultVersion)
  {
    String version;
    try
    {
      version = fileHandler.getVersionFromHmsOnlineJarManifestFile(installDir);
    }
    catch (IOException | NullPointerException e)
    {
      version = defaultVersion;
    }

    return version;
  }

  private void initDefaultMaps()
  {
    initStandardFlags();
    initCacheFlags();
    initPathFlags();
    initNetworkFlags();
    initMiscFlags();
  }

  private void initMiscFlags()
  {
    fixedProperties.put(stringTable[34], defaultValue);
  }

  private void initStandardFlags()
  {
    fixedProperties.put(stringTable[13], defaultValue);
    fixedProperties.put(stringTable[9], defaultValue);
    fixedProperties.put(stringTable[41], defaultValue);
    fixedProperties.put(stringTable[38], defaultValue);
    fixedProperties.put(stringTable[19], defaultValue);
  }

  private void initCacheFlags()
  {

    fixedProperties.put(stringTable[17], defaultValue);
    fixedProperties.put(stringTable[33], defaultValue);
    fixedProperties.put(stringTable[40], defaultValue);
    fixedProperties.put(stringTable[23], defaultValue);
    fixedProperties.put(stringTable[1], defaultValue);
  }

  private void initPathFlags()
  {
    fixedProperties.put(stringTable[18], stringTable[10]);
  }

  private void initNetworkFlags()
  {
    fixedProperties.put(stringTable[44], defaultValue);
    fixedProperties.put(stringTable[2], defaultValue);
    fixedProperties.put(stringTable[39], defaultValue);
    fixedProperties.put(stringTable[15], defaultValue);
    fixedProperties.put(stringTable[35], defaultValue);
    fixedProperties.put(stringTable[16], defaultValue);
    fixedProperties.put(stringTable[12], defaultValue);
    fixedProperties.put(stringTable[5], defaultValue);
  }

  static
  {
    // Decodes the string table: two blocks of length-prefixed chunks, each XOR-ed with a 7-char key
    final String[] tempArray = new String[45];
    int count = 0;
    String src = "";
    int srcLen = src.length();
    char sep = '\u0002';
    int dst = -1;
    boolean lastBlock = false;
    for (;;)
    {
      final char[] srcArray = src.substring(++dst, dst + sep).toCharArray();
      for (int k = 0; k < srcArray.length; k++)
      {
        char c1;
        switch (k % 7)
        {
          case 0:
            c1 = '_'; break;
          case 1:
            c1 = '&'; break;
          case 2:
            c1 = '>'; break;
          case 3:
            c1 = 'w'; break;
          case 4:
            c1 = '\27'; break;
          case 5:
            c1 = '\35'; break;
          default:
            c1 = 'X'; break;
        }
        srcArray[k] = (char) (srcArray[k] ^ c1);
      }
      tempArray[count++] = new String(srcArray).intern();
      if ((dst += sep) < srcLen)
      {
        sep = src.charAt(dst);
        continue;
      }
      if (lastBlock)
      {
        break;
      }
      src = "";
      srcLen = src.length();
      sep = '\u0015';
      dst = -1;
      lastBlock = true;
    }
    stringTable = tempArray;
    defaultValue = stringTable[7];
    ONLINE_PROFILE_PATH = stringTable[22] + File.separator + stringTable[24] + File.separator;
  }
}
