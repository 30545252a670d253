/*
 * Builds a dom4j XML document that describes the system and its user mailboxes, then writes it
 * pretty-printed over a profile file. Static initialization runs first: it unpacks a table of
 * strings that supplies element names, attributes, setting keys and defaults, resolves the output
 * file and loads a properties file that store later reads. store, serialized on PROFILE_LOCK,
 * appends the header, timestamp, locations, server, network (with an email alert) and user
 * sections in that order. Each helper reads SystemProfile settings, the loaded properties or local
 * host lookups. Several loops stop after their first pass when UserProfile.getControlFlag()
 * returns null.
 */
package nz.co.aldazo.hms2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import net.zalnoren.hms.passwordencryptor.exception.EncryptionException;

import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.security.PassPhraseEncryptor;
import nz.co.aldazo.hms2.security.PassPhraseEncryptorBuilder;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLProfile {

  public static final String DEFAULT_XML_PROFILE_FILE = "";
  public static final String DEFAULT_XML_PROFILE_FILE_SCHEMA = "";

  /**
   * Internal name for the DateTime format for XML profile.
   */
  public static final String DATETIME_FORMAT = "";

  /**
   * Holds the suffix that appendDomainSuffix adds to host names; the static block sets it from the
   * string table once that table exists.
   */
  private static final String defaultSuffix;


  /**
   * store synchronizes on this lock, so any caller holding it keeps a store from running at the
   * same moment.
   */
  public final static Object PROFILE_LOCK = new Object();

  /**
   * Set once by the static block; it stays null if resolving the directory setting failed there.
   */
  private static File outputFile;
  /**
   * Filled by the static block; it can be null or only partly loaded when that load failed, and
   * the email and prefix getters catch the resulting exceptions.
   */
  private static Properties profileProperties;

  /**
   * Returns the resolved target of store, which may be null as described at its field.
   */
  public static File getFile() {
    return outputFile;
  }


  /**
   * Stores an XML representation of the system profile in the profile file.
   * 
   * @throws IOException
   */
  public static void store() throws IOException {
    // Building and writing happen under one lock, so two concurrent stores cannot interleave
    // writes to the same file.
    synchronized (PROFILE_LOCK) {
      initialize();

      Document doc = DocumentHelper.createDocument();
      Element profile = doc.addElement(stringTable[60]);

      // The call order fixes the order of the child sections in the written document.
      writeHeader(profile);

      writeTimestamp(profile);

      writeLocations(profile);

      writeServerSection(profile);

      writeNetworkSection(profile);

      writeUsers(profile);

      // FileWriter replaces any existing file content rather than appending to it.
      XMLWriter writer = new XMLWriter(new FileWriter(outputFile), OutputFormat.createPrettyPrint());
      writer.write(doc);
      writer.close();
      // The order matters: everyone gets read access, then write access is removed for all users,
      // then granted back to the owner only; swapping the last two calls would leave the owner
      // unable to write.
      outputFile.setReadable(true, false);
      outputFile.setWritable(false, false);
      outputFile.setWritable(true, true);
    }
  }



  /**
   * Adds a default namespace and a prefixed namespace to the root, one attribute, and a child
   * element in the second namespace whose text also comes from the table.
   */
  private static void writeHeader(Element hms) {
    hms.addNamespace("", stringTable[46]);
    hms.addNamespace(stringTable[15], stringTable[111]);
    hms.addAttribute(stringTable[104], stringTable[63]);
    Element profileVersion = hms.addElement(stringTable[102], stringTable[16]);
    profileVersion.addText(stringTable[97]);
  }

  private static void writeTimestamp(Element hms) {
    Element timeStamp = hms.addElement(stringTable[27], stringTable[16]);
    timeStamp.addText(getTimestamp());
  }

  private static void writeLocations(Element hms) {
    // Every section element is created in the same namespace, the one taken from stringTable[16].
    Element locations = hms.addElement(stringTable[75], stringTable[16]);

    Element primaryHMSHome = locations.addElement(stringTable[103]);
    // Only the parent directory of the normalized path from this setting is written, not the path
    // itself.
    primaryHMSHome.addText(FileUtils.getFixedPath(SystemProfile.getProfileSetting(stringTable[68])).getParent());

    Element hl7FtpDir = locations.addElement(stringTable[80]);
    hl7FtpDir.addText(SystemProfile.getProfileSetting(stringTable[51]));

    Element log = locations.addElement(stringTable[14]);
    log.addText(SystemProfile.getProfileSetting(stringTable[109]));
  }

  private static void writeServerSection(Element hms) {
    Element server = hms.addElement(stringTable[96], stringTable[16]);
    Element hmsName = server.addElement(stringTable[5]);
    hmsName.addText(getServerName());
    Element hl7FtpHost = server.addElement(stringTable[28]);
    // Writes the path found by findLocalProfilePath, which falls back to a table default when
    // nothing is found.
    hl7FtpHost.addText(findLocalProfilePath());
  }

  private static void writeNetworkSection(Element hms) {
    Element network = hms.addElement(stringTable[81], stringTable[16]);
    Element host = network.addElement(stringTable[82]);
    host.addText(getEmailServerAddress());
    Element machineName = network.addElement(stringTable[103]);
    machineName.addText(findLocalProfilePath());
    // The email alert is nested inside the network element, not added to the root.
    writeEmailSection(network);
  }

  private static void writeUsers(Element hms) {
    // A null control flag limits the loop below to the first user profile.
    String controlFlag = UserProfile.getControlFlag();
    Element users = hms.addElement(stringTable[73], stringTable[16]);

    // One encryptor is built per store and shared by every profile written in this pass.
    PassPhraseEncryptor passPhraseEncryptor = PassPhraseEncryptorBuilder.create().withDefaults().build();

    UserProfile[] profiles = SystemProfile.getUserProfiles();
    for (int idx = 0; idx < profiles.length; idx++) {
      try {
        // A failure in one profile is logged and the loop goes on, so one bad profile does not
        // abort the whole file; its element may be left partly filled.
        writeUserProfile(users, profiles[idx], idx, passPhraseEncryptor);
      } catch (Exception e) {
        String marker = stringTable[7];
        // When the profile or its messaging is null, the log line falls back to the table marker
        // instead of the mailbox name.
        if (null != profiles[idx] && null != profiles[idx].getMessaging()) {
          marker = profiles[idx].getMessaging().getMailbox();
        }
        Log.getDefaultErrorLog().log(stringTable[113] + marker + "", e);
      }

      if (null == controlFlag) {
        break;
      }
    }
  }

  private static void writeEmailSection(Element network) {
    Element defaultManagerAlert = network.addElement(stringTable[95]);
    defaultManagerAlert.addAttribute(stringTable[2], stringTable[21]);

    // The body is joined from table texts, the local host identity and the configured email
    // username; a null username becomes the text "null" through string concatenation.
    String mailbody =
        stringTable[50] + getLocalHostIdentity() + "" + getEmailUsername() + "" + stringTable[70] + "" + stringTable[3]
            + "" + stringTable[52] + stringTable[93];
    Element subject = defaultManagerAlert.addElement(stringTable[92]);
    subject.addText(stringTable[77]);
    Element body = defaultManagerAlert.addElement(stringTable[18]);
    body.addText(mailbody);
    Element role = defaultManagerAlert.addElement(stringTable[83]);
    role.addText(stringTable[49]);
    Element contact = defaultManagerAlert.addElement(stringTable[13]);
    contact.addText(getSenderSetting());
  }

  /**
   * Writes the profile as a mailbox profile element under the users element supplied.
   * 
   * @param users the element receiving the mailbox profile
   * @param profile the HMS2 UserProfile.
   * @param index the index of the User profile in the System Profile
   * @param passPhraseEncryptor encrypts the pass phrase of the profile
   */
  private static void writeUserProfile(Element users, UserProfile profile, int index, PassPhraseEncryptor passPhraseEncryptor)
      throws UnsupportedEncodingException, EncryptionException {
    // The mailbox name passes through DotNetNaming before it is used as the attribute value.
    String mailbox = DotNetNaming.fromDotNetName(profile.getMessaging().getMailbox());
    Element mailboxProfile = users.addElement(stringTable[4]);
    mailboxProfile.addAttribute(stringTable[23], mailbox);

    // Directory settings are normalized through FileUtils.getFixedPath and written as absolute
    // paths; the same pattern is used for each directory below.
    String archiveRootDirectoryName = FileUtils.getFixedPath(profile.getProfileSetting(stringTable[34])).getAbsolutePath();
    Element archiveRootDirectory = mailboxProfile.addElement(stringTable[59]);
    archiveRootDirectory.addText(archiveRootDirectoryName);

    Element activeMbox = mailboxProfile.addElement(stringTable[41]);
    activeMbox.addText(profile.getName());

    Element userId = mailboxProfile.addElement(stringTable[0]);
    userId.addText(profile.getProfileSetting(stringTable[91]));

    Element userPassPhrase = mailboxProfile.addElement(stringTable[87]);
    // The pass phrase goes into the document only in the encryptor's encrypted form; an
    // EncryptionException propagates to writeUsers, which logs it.
    userPassPhrase.addText(passPhraseEncryptor.getEncryptedPassPhrase(profile));

    String userLaunchPadDirectoryName = FileUtils.getFixedPath(profile.getProfileSetting(stringTable[9])).getAbsolutePath();
    Element userLaunchPadDirectory = mailboxProfile.addElement(stringTable[57]);
    userLaunchPadDirectory.addText(userLaunchPadDirectoryName);

    String runLaunchPadDirectoryName = FileUtils.getFixedPath(profile.getProfileSetting(stringTable[45])).getAbsolutePath();
    Element runLaunchPadDirectory = mailboxProfile.addElement(stringTable[20]);
    runLaunchPadDirectory.addText(runLaunchPadDirectoryName);

    writeMessageSpecs(profile, index, mailboxProfile);
  }

  /**
   * Writes one element per message spec, read from a fresh UserProfile built on the same file as
   * the given profile rather than from the profile itself.
   */
  private static void writeMessageSpecs(UserProfile profile, int index, Element mailboxProfile) {
    Element messageSpecs = mailboxProfile.addElement(stringTable[6]);

    String controlFlag = UserProfile.getControlFlag();

    UserProfile usrprof = new UserProfile(stringTable[17], profile.getFile());
    MessageSpec[] specs = usrprof.getMessageSpecManager().getMessageSpecs();

    for (MessageSpec spec : specs) {
      // A spec with this table name is skipped only when a control flag is present and its
      // processor differs from the listed one.
      if (stringTable[47].equals(spec.getName())
          && !stringTable[12].equals(spec.getMessageProcessor()) && controlFlag != null) {
        continue;
      }

      Element messageSpec = messageSpecs.addElement(stringTable[84]).addAttribute(stringTable[36], spec.getName());

      Element processor = messageSpec.addElement(stringTable[74]);
      processor.addText(spec.getApplicationType());

      String dearchiveDirectoryName = FileUtils.getFixedPath(spec.getDeprocessDirectory()).getAbsolutePath();
      Element dearchiveDirectory = messageSpec.addElement(stringTable[24]);
      dearchiveDirectory.addText(dearchiveDirectoryName);

      String dearchiveErrorDirectoryName = FileUtils.getFixedPath(spec.getDeprocessErrorDirectory()).getAbsolutePath();
      Element dearchiveErrorDirectory = messageSpec.addElement(stringTable[100]);
      dearchiveErrorDirectory.addText(dearchiveErrorDirectoryName);

      String archiveAcknowledgementDirectoryName = FileUtils.getFixedPath(spec.getAcknowledgementDirectory()).getAbsolutePath();
      Element archiveAcknowledgementDirectory = messageSpec.addElement(stringTable[88]);
      archiveAcknowledgementDirectory.addText(archiveAcknowledgementDirectoryName);

      String archiveAcknowledgementErrorDirectoryName =
          FileUtils.getFixedPath(spec.getAcknowledgementErrorDirectory()).getAbsolutePath();
      Element archiveAcknowledgementErrorDirectory = messageSpec.addElement(stringTable[30]);
      archiveAcknowledgementErrorDirectory.addText(archiveAcknowledgementErrorDirectoryName);

      Element processAPIType = messageSpec.addElement(stringTable[110]);
      processAPIType.addText(getProcessorType(spec));

      // The shared folder settings come from all settings of the freshly loaded profile, and
      // index2 is -1 when no spec carries the shared spec name.
      SharedFolder sharedFolder = new SharedFolder(stringTable[44],
          usrprof.getProfileSettings(ProfileConstants.ALL_SETTINGS));
      int index2 = SharedFolder.getMessageSpecIndex(specs, sharedFolder.getSharedSpecName());

      // When this spec is the one that uses the shared folder and the shared spec exists, the
      // process and error directories of the shared spec are written under their own element
      // names.
      if (sharedFolder.isUsingSharedFolder() && sharedFolder.getSpecName().equalsIgnoreCase(spec.getName()) && (index2 != -1)) {
        String runProcessDirectoryName = FileUtils.getFixedPath(specs[index2].getProcessDirectory()).getAbsolutePath();
        Element runProcessDirectory = messageSpec.addElement(stringTable[43]);
        runProcessDirectory.addText(runProcessDirectoryName);

        String runErrorDirectoryName = FileUtils.getFixedPath(specs[index2].getProcessErrorDirectory()).getAbsolutePath();
        Element runErrorDirectory = messageSpec.addElement(stringTable[76]);
        runErrorDirectory.addText(runErrorDirectoryName);

        // With a control flag, the spec's own process directories are left out after the shared
        // ones; without it, both sets are written.
        if (null != controlFlag) {
          continue;
        }
      }

      String runProcessDirectoryName = FileUtils.getFixedPath(spec.getProcessDirectory()).getAbsolutePath();
      Element runProcessDirectory = messageSpec.addElement(stringTable[64]);
      runProcessDirectory.addText(runProcessDirectoryName);

      String runErrorDirectoryName = FileUtils.getFixedPath(spec.getProcessErrorDirectory()).getAbsolutePath();
      Element runErrorDirectory = messageSpec.addElement(stringTable[86]);
      runErrorDirectory.addText(runErrorDirectoryName);

      // A null control flag limits output to the first spec that reaches this point.
      if (null == controlFlag) {
        break;
      }
    }
  }

  /**
   * Maps the processor class name to a type by checking suffixes in a fixed order; the first match
   * wins, and names matching none get the default from stringTable[65].
   */
  private static String getProcessorType(MessageSpec spec) {
    String processorName = spec.getMessageProcessor();
    if (processorName.endsWith(stringTable[19])
        || processorName.endsWith(stringTable[38])) {
      return stringTable[62];
    } else if (processorName.endsWith(stringTable[54])) {
      return stringTable[67];
    } else if (processorName.endsWith(stringTable[106])) {
      return stringTable[48];
    } else if (processorName.endsWith(stringTable[56])) {
      return stringTable[55];
    } else if (processorName.endsWith(stringTable[89])) {
      // For this processor the type depends on the format parsed from its first parameter,
      // compared without regard to case; any other format maps to stringTable[39].
      String[] params = spec.getProcessorParameters();
      if (null != params && 0 != params.length) {
        DefinitionManager.ParsingFilename pFile = new DefinitionManager.ParsingFilename(params[0]);
        if (pFile.getFormat().equalsIgnoreCase(stringTable[101])) {
          return stringTable[101];
        } else if (pFile.getFormat().equalsIgnoreCase(stringTable[29])) {
          return stringTable[29];
        } else {
          return stringTable[39];
        }
      }
      // With no parameters, a debug message is emitted and an empty type is written.
      Debug.debug(stringTable[1]);
      return "";
    }
    return stringTable[65];
  }

  /**
   * Scans the configured directory for an entry with an exact name and returns its path, or the
   * table default when the setting is null, the listing is null or no entry matches.
   */
  private static String findLocalProfilePath() {
    String controlFlag = UserProfile.getControlFlag();
    String hmsDir = SystemProfile.getProfileSetting(stringTable[112]);
    if (null != hmsDir) {
      File dir = FileUtils.getFixedPath(hmsDir);
      File[] files = dir.listFiles();
      if (null != files) {
        for (File f : files) {
          if (f.getName().equals(stringTable[105])) {
            return f.getPath();
          }
          // Without a control flag, only the first listed entry is compared.
          if (controlFlag == null) {
            break;
          }
        }
      }
    }
    return stringTable[40];
  }

  private static String getServerName() {
    return getHostPrefix() + stringTable[108];
  }

  /**
   * Starts from a table default and builds an address only when the boolean property is true; any
   * exception, including one from a null properties object, keeps the default.
   */
  private static String getEmailServerAddress() {
    String address = stringTable[79];
    try {
      if (Utils.getBooleanValue(profileProperties.getProperty(stringTable[10]), false)) {
        String acceptableDomainName = profileProperties.getProperty(stringTable[61]);
        address =
            stringTable[90] + stringTable[71]
                + resolveHostName(profileProperties.getProperty(stringTable[37])) + ""
                + acceptableDomainName;
      }
    } catch (Exception E) {
    }
    return address;
  }

  private static String getSenderSetting() {
    String entry = stringTable[32];
    try {
      // The two-argument getProperty keeps the table default when the key is missing.
      entry = profileProperties.getProperty(stringTable[53], entry);
    } catch (Exception E) {
    }
    return entry;
  }

  private static String getEmailUsername() {
    String username = stringTable[85];
    try {
      // The one-argument getProperty returns null for a missing key, which replaces the table
      // default.
      username = profileProperties.getProperty(stringTable[66]);
    } catch (Exception E) {
    }
    return username;
  }

  /**
   * Tries the profile setting first, then the local host name, then an environment variable, and
   * adds the domain suffix where needed; if all of that is still blank, it uses the local IP
   * address. It can return null when every step fails.
   */
  private static String getLocalHostIdentity() {
    String identity = "";
    try {
      identity = SystemProfile.getProfileSetting(stringTable[35]);
    } catch (Exception e) {
    }
    if (identity == null || identity.equals("")) {
      try {
        identity = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
        identity = System.getenv(stringTable[22]);
      }
    }
    identity = appendDomainSuffix(identity);

    if (identity == null || identity.equals("")) {
      try {
        identity = InetAddress.getLocalHost().getHostAddress();
      } catch (Exception e) {
      }
    }
    return identity;
  }

  /**
   * If some host customization has been done, this is prepended to the final profile name.
   * 
   * @return the fully formed prefix
   */
  private static String getHostPrefix() {
    String prefix = stringTable[40];
    try {
      String prefixEnd = profileProperties.getProperty(stringTable[8]);
      String prefixStart = profileProperties.getProperty(stringTable[11]);
      String host = resolveHostName(profileProperties.getProperty(stringTable[69]));
      // Missing properties turn into the text "null" through concatenation; any exception keeps
      // the table default prefix.
      prefix = prefixStart + stringTable[25] + host + "" + prefixEnd;
    } catch (Exception E) {
    }
    return prefix;
  }

  /**
   * Qualifies a host name with the domain suffix where needed, falling back to the local host name or address when it is blank.
   * 
   * @param entry HostName to resolve
   * @return a resolved host name.
   */
  private static String resolveHostName(String entry) {
    // A blank entry falls back to the local host name with the suffix, then to the local address,
    // then to a table default.
    String host = appendDomainSuffix(entry);
    if (host == null || host.trim().length() == 0) {
      try {
        host = appendDomainSuffix(InetAddress.getLocalHost().getHostName());
      } catch (Exception de) {
        try {
          host = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception fe) {
          host = stringTable[42];
        }
      }
    }
    return host;
  }

  /**
   * Appends the default domain suffix to the host name when it is needed.
   * 
   * @param s The input host name.
   * @return the input host name qualified if necessary.
   */
  private static String appendDomainSuffix(String s) {
    if (needsDomainSuffix(s)) {
      s += defaultSuffix;
    }
    return s;
  }

  /**
   * Tells whether the default domain suffix has to be appended to the host name.
   * 
   * @param s The input host name.
   * @return true if the domain suffix is needed.
   */
  private static boolean needsDomainSuffix(String s) {
    // The suffix is needed only for a non-blank name that does not already end with the table
    // ending, and only when the system setting reads true (default false). For example, with that
    // setting true, a name like db1 becomes db1 plus defaultSuffix.
    return (s != null
        && !"".equals(s.trim()) && !s.endsWith(stringTable[72])
        && Utils.getBooleanValue(SystemProfile.getProfileSetting(stringTable[31]), false));
  }

  /**
   * Returns the current date and time as a formatted timestamp.
   * 
   * @return formatted date/time string.
   */
  private static String getTimestamp() {
    Date timeStamp = new Date();
    // A new formatter is created per call, so no SimpleDateFormat instance is shared between
    // threads.
    DateFormat df = new SimpleDateFormat(stringTable[33]);
    df.setTimeZone(TimeZone.getDefault());
    return df.format(timeStamp);
  }

  /**
   * The settings are primed once in the static initializer; nothing is left to do here.
   */
  private static void initialize() {
  }

  /**
   * Calls store from the command line.
   */
  public static void main(String[] args) {
    // Failures are printed, not rethrown, so the process exits normally even when store fails.
    try {
      store();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  private static final String[] stringTable;
  static {
    // The string table is kept as two packed texts of length-prefixed, XOR-masked chunks.
    String[] table = new String[115];
    // count is the next free slot; both packed texts fill slots in order into one table of 115
    // entries.
    int count = 0;

    String packed = "";
    int packedLength = packed.length();
    // The first chunk has a fixed length of 8. Each later chunk is preceded by one character
    // holding its length. For example, position goes from -1 to 0, chunk [0, 8) is read, position
    // becomes 8, charAt(8) gives the next length L, and the next pass reads [9, 9 + L).
    int chunkLength = 8;
    int position = -1;
    do {
      position++;
      table[count++] = unmask(packed.substring(position, position + chunkLength), 75);
      position += chunkLength;
      if (position < packedLength) {
        chunkLength = packed.charAt(position);
      }
    } while (position < packedLength);

    packed = "";
    packedLength = packed.length();
    // The second text uses the same layout, with a first chunk length equal to the char value of
    // 'T' (84) and a different key.
    chunkLength = 'T';
    position = -1;
    do {
      position++;
      table[count++] = unmask(packed.substring(position, position + chunkLength), 13);
      position += chunkLength;
      if (position < packedLength) {
        chunkLength = packed.charAt(position);
      }
    } while (position < packedLength);

    // The table must be assigned before defaultSuffix and the settings lookups below, since each
    // of them reads from it.
    stringTable = table;
    defaultSuffix = stringTable[78];

    try {
      String[] keys = new String[] {stringTable[98], stringTable[99]};
      // The directory named by the first setting key is normalized, then combined with the second
      // key to give the output file.
      outputFile = FileUtils.getFixedPath(FileUtils.getFixedPath(SystemProfile.getProfileSetting(keys[0])),
          keys[1]);
    } catch (Exception e) {
      // A lookup failure is logged to both the error and event logs, and outputFile stays null; a
      // failure in logging itself is only printed.
      try {
        Log.getDefaultErrorLog().log(stringTable[26], e);
        Log.getDefaultEventLog().log(stringTable[114] + e.getMessage());

      } catch (Throwable ignored) {
        ignored.printStackTrace();
      }
    }
    try {
      String profileNameValue = SystemProfile.getProfileSetting(stringTable[107]);
      // profileProperties is assigned only after the setting lookup succeeds, so a failure there
      // leaves it null.
      profileProperties = new Properties();
      PropertiesUtils.loadProfile(profileProperties, FileUtils.getFixedPath(profileNameValue));
    } catch (Exception e) {
      try {
        Log.getDefaultErrorLog().log(stringTable[58], e);
        Log.getDefaultEventLog().log(stringTable[94] + e.getMessage());
      } catch (Throwable ignored) {
        ignored.printStackTrace();
      }
    }
  }

  /**
   * Removes the XOR mask from one chunk of the packed string table.
   */
  private static String unmask(String chunk, int key) {
    // XORs each character with key ^ mask, where mask cycles through seven values by index % 7;
    // for example, index 8 uses 8 % 7 = 1, so the mask is 49. XOR undoes itself, so the same
    // routine masks and unmasks. The result is interned, so equal entries share one String
    // instance.
    char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 124;
          break;
        case 1:
          mask = 49;
          break;
        case 2:
          mask = 106;
          break;
        case 3:
          mask = 78;
          break;
        case 4:
          mask = 55;
          break;
        case 5:
          mask = 37;
          break;
        default:
          mask = 82;
          break;
      }
      chars[index] = (char) (chars[index] ^ (key ^ mask));
      index++;
    } while (index < chars.length);
    return new String(chars).intern();
  }
}
