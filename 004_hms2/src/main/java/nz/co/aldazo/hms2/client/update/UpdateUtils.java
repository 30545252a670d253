package nz.co.aldazo.hms2.client.update;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.encryption.Encryption;
import nz.co.aldazo.hms2.exception.UpdateException;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.security.GRACertificateManager;

/**
 * This utility class is used for managing the HMS Update process.
 */
public class UpdateUtils
{
    public static final String SERVER_UPDATE_MESSAGESPEC_PROCESSOR = "nz.co.aldazo.hms2.client.update.ServerUpdateMessageProcessor";

    public static final String UPDATE_MESSAGESPEC_NAME = "UPDATE";

    /**
     * The application type of the update message spec
     */
    protected static final String UPDATE_MESSAGESPEC_TYPE;

    /**
     * The update message spec processor classname
     */
    protected static final String UPDATE_MESSAGESPEC_PROCESSOR;

    public static final String UPDATE_MESSAGESPEC_RECIPIENT = "hms.server.updater";

    /**
     * The value separator used for storing and retrieving property values
     * that can hold multiple values.
     */
    public static final String PROPERTY_VALUE_SEPARATOR = "|";

    /**
     * Path variables
     */
    public static final String BASE_DIRECTORY = "%BASE_DIRECTORY%";

    public static final String DOWNLOAD_DIRECTORY = "%DOWNLOAD_DIRECTORY%";

    public static final String ONLINE_INSTALLATION_DIRECTORY = "%INSTALLATION_DIRECTORY_ONLINE%";

    public static final String INSTALLATION_DIRECTORY = "%INSTALLATION_DIRECTORY%";

    public static final String NEW_INSTALLATION_ID = "%NEW_INSTALLATION_ID%";

    public static final String WINDOWS_COMMON_DESKTOP_DIRECTORY = "%WINDOWS_COMMON_DESKTOP_DIRECTORY%";

    public static final String WINDOWS_COMMON_PROGRAMS_MENU = "%WINDOWS_COMMON_PROGRAMS_MENU%";

    public static final String WINDOWS_DESKTOP_DIRECTORY = "%WINDOWS_DESKTOP_DIRECTORY%";

    public static final String WINDOWS_PROGRAMS_MENU = "%WINDOWS_PROGRAMS_MENU%";

    public static final String WINDOWS_PROGRAM_FILES_DIRECTORY = "%WINDOWS_PROGRAM_FILES_DIRECTORY%";

    public static final String HMS_EXE_PATH = "%EXE_PATH%";

    public static final String WINDOWS_MYDOCUMENT_DIRECTORY = "%WINDOWS_MYDOCUMENT_DIRECTORY%";

    public static final String INSTALLER_EXECUTION_DIRECTORY = "%CMD_EXEC_DIR%";

    public static int parameterCounter;

    public static final String WINDOWS_SHORUCUT_FILE_EXTENSION = "";

    private static final String[] stringTable;

    static
    {
        // Decodes the string table; every chunk after the first is preceded by its length
        final String[] table = new String[104];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = '\u0005';
        int position = -1;
        boolean lastPart = false;
        while (true) {
            ++position;
            final char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                final int key;
                switch (i % 7) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 92;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 50;
                        break;
                    case 4:
                        key = 82;
                        break;
                    case 5:
                        key = 8;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[i] ^= key;
                ++i;
            } while (i < chars.length);
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = "".length();
            chunkLength = '\u001f';
            position = -1;
            lastPart = true;
        }
        stringTable = table;
        UPDATE_MESSAGESPEC_PROCESSOR = stringTable[42];
        UPDATE_MESSAGESPEC_TYPE = stringTable[11];
    }
    
    public UpdateUtils() {
        new FileSigner();
    }
    
    public static String URLToFile(final URL url) {
        String fileName = url.getFile();
        final int lastIndex = fileName.lastIndexOf(47);
        Label_0071: {
            try {
                if (lastIndex != -1) {
                    if (lastIndex == fileName.length() - 1) {
                        break Label_0071;
                    }
                    fileName = fileName.substring(lastIndex + 1, fileName.length());
                }
            }
            catch (UpdateException ex) {
                throw ex;
            }
        }
        return fileName;
    }
    
    public static void delete(final File file) {
        final boolean b = UpdateConstants.b;
        try {
            if (!file.exists()) {
                return;
            }
        }
        catch (UpdateException cause) {
            throw cause;
        }
        if (file.isFile()) {
            if (file.delete()) {
                return;
            }
            Log.getDefaultUpdateErrorLog().log(UpdateUtils.stringTable[36] + file.getAbsolutePath() + UpdateUtils.stringTable[74]);
            return;
        }
        final File[] listFiles = file.listFiles();
        if (listFiles != null && listFiles.length != 0) {
            for (int length = listFiles.length, i = 0; i < length; ++i) {
                delete(listFiles[i]);
                if (b) {
                    break;
                }
            }
        }
        if (!file.delete()) {
            Log.getDefaultUpdateErrorLog().log(UpdateUtils.stringTable[103] + file.getAbsolutePath() + UpdateUtils.stringTable[55]);
        }
    }
    
    protected static boolean verify(final File file, final byte[] signature) throws UpdateException {
        final boolean b = UpdateConstants.b;
        try {
            final byte[] read = FileUtils.read(file);
            final Encryption instance = Encryption.getInstance();
            final String account = UpdateUtils.stringTable[47];
            final GRACertificateManager graInstance = GRACertificateManager.getGRAInstance();
            final Certificate verificationCertificate = graInstance.getVerificationCertificate(account, false);
            try {
                if (verificationCertificate == null) {
                    throw new nz.co.aldazo.hms2.exception.SecurityException(UpdateUtils.stringTable[46] + account);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            if (instance.verify(read, verificationCertificate.getPublicKey(), signature)) {
                return true;
            }
            final Certificate verificationCertificate2 = graInstance.getVerificationCertificate(account, true);
            try {
                if (verificationCertificate2 == null) {
                    throw new nz.co.aldazo.hms2.exception.SecurityException(UpdateUtils.stringTable[32] + account);
                }
            }
            catch (Exception ex2) {
                throw ex2;
            }
            if (instance.verify(read, verificationCertificate2.getPublicKey(), signature)) {
                return true;
            }
            boolean verified = false;
            try {
                final Certificate[] previousVerificationCertificates = graInstance.getPreviousVerificationCertificates(account);
                for (int length = previousVerificationCertificates.length, i = 0; i < length; ++i) {
                    if (instance.verify(read, previousVerificationCertificates[i].getPublicKey(), signature)) {
                        verified = true;
                        if (!b) {
                            return verified;
                        }
                    }
                    if (b) {
                        break;
                    }
                }
            }
            catch (Exception ex3) {
                throw ex3;
            }
            return verified;
        }
        catch (Exception ex4) {
            ex4.printStackTrace();
            throw new UpdateException(UpdateUtils.stringTable[43] + file.getName(), ex4);
        }
    }
    
    protected static MessageSpec getUpdaterMessageSpec(final String mailbox) throws UpdateException {
        MessageSpec messageSpec = null;
        for (final MessageSpec messageSpec2 : SystemProfile.getUserProfileByMailbox(mailbox).getMessageSpecManager().getMessageSpecs()) {
            if (UpdateUtils.stringTable[90].equals(messageSpec2.getMessageProcessor())) {
                messageSpec = messageSpec2;
                break;
            }
        }
        try {
            if (messageSpec == null) {
                throw new UpdateException(UpdateUtils.stringTable[24]);
            }
        }
        catch (UpdateException cause) {
            throw cause;
        }
        return messageSpec;
    }
    
    public static void createUpdateMessageSpecs() {
        final UserProfile[] userProfiles = SystemProfile.getUserProfiles();
        for (int length = userProfiles.length, i = 0; i < length; ++i) {
            addUpdateMessageSpecs(userProfiles[i]);
        }
    }
    
    private static void addUpdateMessageSpecs(final UserProfile userProfile) {
        final MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
        for (final MessageSpec messageSpec2 : messageSpecManager.getMessageSpecs()) {
            try {
                if (UpdateUtils.stringTable[13].equals(messageSpec2.getMessageProcessor())) {
                    return;
                }
            }
            catch (UpdateException cause) {
                throw cause;
            }
            try {
                if (UpdateUtils.stringTable[42].equals(messageSpec2.getMessageProcessor())) {
                    return;
                }
            }
            catch (UpdateException cause2) {
                throw cause2;
            }
        }
        final String name = UpdateUtils.stringTable[20];
        final MessageSpec messageSpec3 = new MessageSpec(name, messageSpecManager);
        messageSpec3.setAcknowledgementEnabled(true);
        messageSpec3.setApplicationType(UpdateUtils.stringTable[11]);
        messageSpec3.setCompressionEnabled(true);
        final String deprocessDirectory = Environment.UPDATING_DIRECTORY + UpdateUtils.stringTable[100] + userProfile.getName();
        final File fixedPath = FileUtils.getFixedPath(deprocessDirectory);
        if (!fixedPath.exists()) {
            if (!fixedPath.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[87] + fixedPath.getAbsolutePath() + UpdateUtils.stringTable[56] + name + UpdateUtils.stringTable[38]);
            }
        }
        else if (fixedPath.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[39] + fixedPath.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[59]);
        }
        messageSpec3.setDeprocessDirectory(deprocessDirectory);
        messageSpec3.setAcknowledgementDirectory(deprocessDirectory);
        final String deprocessErrorDirectory = deprocessDirectory + UpdateUtils.stringTable[1];
        final File fixedPath2 = FileUtils.getFixedPath(deprocessErrorDirectory);
        if (!fixedPath2.exists()) {
            if (!fixedPath2.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[27] + fixedPath2.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[6]);
            }
        }
        else if (fixedPath2.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[28] + fixedPath2.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[54]);
        }
        messageSpec3.setDeprocessErrorDirectory(deprocessErrorDirectory);
        messageSpec3.setAcknowledgementErrorDirectory(deprocessErrorDirectory);
        final String processDirectory = Environment.UPDATING_DIRECTORY + UpdateUtils.stringTable[37] + userProfile.getName();
        final File fixedPath3 = FileUtils.getFixedPath(processDirectory);
        if (!fixedPath3.exists()) {
            if (!fixedPath3.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[73] + fixedPath3.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[6]);
            }
        }
        else if (fixedPath3.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[95] + fixedPath3.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[54]);
        }
        messageSpec3.setProcessDirectory(processDirectory);
        final String processErrorDirectory = processDirectory + UpdateUtils.stringTable[10];
        final File fixedPath4 = FileUtils.getFixedPath(processErrorDirectory);
        if (!fixedPath4.exists()) {
            if (!fixedPath4.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[3] + fixedPath4.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[6]);
            }
        }
        else if (fixedPath4.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[21] + fixedPath4.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[54]);
        }
        messageSpec3.setProcessErrorDirectory(processErrorDirectory);
        messageSpec3.setEncryptionEnabled(true);
        messageSpec3.setMessageProcessor(UpdateUtils.stringTable[42]);
        messageSpec3.setPrefixEnabled(true);
        messageSpec3.setRecipient(UpdateUtils.stringTable[70]);
        messageSpecManager.addMessageSpec(messageSpec3);
    }
    
    public static void createServerUpdateMessageSpec(final UserProfile userProfile) {
        final MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
        final boolean b = UpdateConstants.b;
        final MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
        for (int length = messageSpecs.length, i = 0; i < length; ++i) {
            final MessageSpec messageSpec = messageSpecs[i];
            try {
                if (UpdateUtils.stringTable[41].equals(messageSpec.getMessageProcessor())) {
                    return;
                }
            }
            catch (UpdateException cause) {
                throw cause;
            }
            if (b) {
                break;
            }
        }
        final String name = UpdateUtils.stringTable[11];
        final MessageSpec messageSpec2 = new MessageSpec(name, messageSpecManager);
        messageSpec2.setAcknowledgementEnabled(true);
        messageSpec2.setApplicationType(UpdateUtils.stringTable[11]);
        messageSpec2.setCompressionEnabled(true);
        final String deprocessDirectory = Environment.UPDATING_DIRECTORY + UpdateUtils.stringTable[34] + userProfile.getName();
        final File fixedPath = FileUtils.getFixedPath(deprocessDirectory);
        if (!fixedPath.exists()) {
            if (!fixedPath.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[17] + fixedPath.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[6]);
            }
        }
        else if (fixedPath.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[7] + fixedPath.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[54]);
        }
        messageSpec2.setDeprocessDirectory(deprocessDirectory);
        messageSpec2.setAcknowledgementDirectory(deprocessDirectory);
        final String deprocessErrorDirectory = deprocessDirectory + UpdateUtils.stringTable[10];
        final File fixedPath2 = FileUtils.getFixedPath(deprocessErrorDirectory);
        if (!fixedPath2.exists()) {
            if (!fixedPath2.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[71] + fixedPath2.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[6]);
            }
        }
        else if (fixedPath2.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[93] + fixedPath2.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[54]);
        }
        messageSpec2.setDeprocessErrorDirectory(deprocessErrorDirectory);
        messageSpec2.setAcknowledgementErrorDirectory(deprocessErrorDirectory);
        final String processDirectory = Environment.UPDATING_DIRECTORY + UpdateUtils.stringTable[0] + userProfile.getName();
        final File fixedPath3 = FileUtils.getFixedPath(processDirectory);
        if (!fixedPath3.exists()) {
            if (!fixedPath3.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[23] + fixedPath3.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[6]);
            }
        }
        else if (fixedPath3.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[53] + fixedPath3.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[54]);
        }
        messageSpec2.setProcessDirectory(processDirectory);
        final String processErrorDirectory = processDirectory + UpdateUtils.stringTable[10];
        final File fixedPath4 = FileUtils.getFixedPath(processErrorDirectory);
        if (!fixedPath4.exists()) {
            if (!fixedPath4.mkdirs()) {
                throw new UpdateException(UpdateUtils.stringTable[8] + fixedPath4.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[6]);
            }
        }
        else if (fixedPath4.isFile()) {
            throw new UpdateException(UpdateUtils.stringTable[82] + fixedPath4.getAbsolutePath() + UpdateUtils.stringTable[16] + name + UpdateUtils.stringTable[54]);
        }
        messageSpec2.setProcessErrorDirectory(processErrorDirectory);
        messageSpec2.setEncryptionEnabled(true);
        messageSpec2.setMessageProcessor(UpdateUtils.stringTable[41]);
        messageSpec2.setPrefixEnabled(true);
        messageSpec2.setRecipient(UpdateUtils.stringTable[47]);
        messageSpecManager.addMessageSpec(messageSpec2);
    }
    
    public static UpdateMessageSpec getMessageSpecByName(final String name, final UserProfile userProfile) {
        final MessageSpec messageSpecByName = userProfile.getMessageSpecManager().getMessageSpecByName(name);
        try {
            if (messageSpecByName == null) {
                return null;
            }
        }
        catch (UpdateException cause) {
            throw cause;
        }
        final UpdateMessageSpec updateMessageSpec = new UpdateMessageSpec(messageSpecByName.getName());
        updateMessageSpec.setAcknowledgementEnabled(messageSpecByName.isAcknowledgementEnabled());
        updateMessageSpec.setApplicationType(messageSpecByName.getApplicationType());
        updateMessageSpec.setCompressionEnabled(messageSpecByName.isCompressionEnabled());
        updateMessageSpec.setDeprocessDirectory(messageSpecByName.getDeprocessDirectory());
        updateMessageSpec.setDeprocessErrorDirectory(messageSpecByName.getDeprocessErrorDirectory());
        updateMessageSpec.setEncryptionEnabled(messageSpecByName.isEncryptionEnabled());
        updateMessageSpec.setMessageProcessor(messageSpecByName.getMessageProcessor());
        updateMessageSpec.setPrefixEnabled(messageSpecByName.isPrefixEnabled());
        updateMessageSpec.setProcessDirectory(messageSpecByName.getProcessDirectory());
        updateMessageSpec.setProcessErrorDirectory(messageSpecByName.getProcessErrorDirectory());
        updateMessageSpec.setProcessorParameters(messageSpecByName.getProcessorParameters());
        updateMessageSpec.setRecipient(messageSpecByName.getRecipient());
        return updateMessageSpec;
    }
    
    public static void setMessageSpec(final UpdateMessageSpec updateMessageSpec, final UserProfile userProfile) throws UpdateException {
        final boolean b = UpdateConstants.b;
        final MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
        final String name = updateMessageSpec.getName();
        try {
            if (name == null) {
                throw new UpdateException(UpdateUtils.stringTable[77]);
            }
        }
        catch (UpdateException cause) {
            throw cause;
        }
        final MessageSpec messageSpecByName = messageSpecManager.getMessageSpecByName(name);
        boolean b2 = false;
        MessageSpec messageSpec;
        if (messageSpecByName == null) {
            messageSpec = new MessageSpec(name, messageSpecManager);
        }
        else {
            messageSpec = messageSpecByName;
            b2 = true;
        }
        messageSpec.setAcknowledgementEnabled(updateMessageSpec.isAcknowledgementEnabled());
        final String applicationType = updateMessageSpec.getApplicationType();
        try {
            if (applicationType == null) {
                throw new UpdateException(UpdateUtils.stringTable[61]);
            }
        }
        catch (UpdateException cause2) {
            throw cause2;
        }
        messageSpec.setApplicationType(applicationType);
        messageSpec.setCompressionEnabled(updateMessageSpec.isCompressionEnabled());
        final String deprocessDirectory = updateMessageSpec.getDeprocessDirectory();
        try {
            if (deprocessDirectory == null) {
                throw new UpdateException(UpdateUtils.stringTable[4]);
            }
        }
        catch (UpdateException cause3) {
            throw cause3;
        }
        messageSpec.setDeprocessDirectory(deprocessDirectory);
        final String deprocessErrorDirectory = updateMessageSpec.getDeprocessErrorDirectory();
        try {
            if (deprocessErrorDirectory == null) {
                throw new UpdateException(UpdateUtils.stringTable[72]);
            }
        }
        catch (UpdateException cause4) {
            throw cause4;
        }
        messageSpec.setDeprocessErrorDirectory(deprocessErrorDirectory);
        messageSpec.setEncryptionEnabled(updateMessageSpec.isEncryptionEnabled());
        final String messageProcessor = updateMessageSpec.getMessageProcessor();
        try {
            if (messageProcessor == null) {
                throw new UpdateException(UpdateUtils.stringTable[40]);
            }
        }
        catch (UpdateException cause5) {
            throw cause5;
        }
        messageSpec.setMessageProcessor(messageProcessor);
        messageSpec.setPrefixEnabled(updateMessageSpec.isPrefixEnabled());
        final String processDirectory = updateMessageSpec.getProcessDirectory();
        try {
            if (processDirectory == null) {
                throw new UpdateException(UpdateUtils.stringTable[96]);
            }
        }
        catch (UpdateException cause6) {
            throw cause6;
        }
        messageSpec.setProcessDirectory(processDirectory);
        final String processErrorDirectory = updateMessageSpec.getProcessErrorDirectory();
        try {
            if (processErrorDirectory == null) {
                throw new UpdateException(UpdateUtils.stringTable[89]);
            }
        }
        catch (UpdateException cause7) {
            throw cause7;
        }
        try {
            messageSpec.setProcessErrorDirectory(processErrorDirectory);
            messageSpec.setProcessorParameters(updateMessageSpec.getProcessorParameters());
            messageSpec.setRecipient(updateMessageSpec.getRecipient());
            if (!b2) {
                messageSpecManager.addMessageSpec(messageSpec);
            }
        }
        catch (UpdateException cause8) {
            throw cause8;
        }
        final Properties properties = new Properties();
        final String acknowledgementKey = UpdateUtils.stringTable[85] + name + UpdateUtils.stringTable[57];
        final String acknowledgementValue = updateMessageSpec.isAcknowledgementEnabled() ? UpdateUtils.stringTable[79] : UpdateUtils.stringTable[25];
        properties.setProperty(acknowledgementKey, acknowledgementValue);
        final String compressionKey = UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[50];
        final String compressionValue = updateMessageSpec.isCompressionEnabled() ? UpdateUtils.stringTable[66] : UpdateUtils.stringTable[9];
        properties.setProperty(compressionKey, compressionValue);
        properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[62], deprocessDirectory);
        properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[63], deprocessErrorDirectory);
        properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[83], processDirectory);
        properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[31], processErrorDirectory);
        final String encryptionKey = UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[86];
        final String encryptionValue = updateMessageSpec.isEncryptionEnabled() ? UpdateUtils.stringTable[66] : UpdateUtils.stringTable[9];
        properties.setProperty(encryptionKey, encryptionValue);
        properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[22], applicationType);
        final String prefixKey = UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[68];
        final String prefixValue = updateMessageSpec.isPrefixEnabled() ? UpdateUtils.stringTable[66] : UpdateUtils.stringTable[9];
        properties.setProperty(prefixKey, prefixValue);
        properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[99], messageProcessor);
        final String[] processorParameters = updateMessageSpec.getProcessorParameters();
        if (processorParameters != null) {
            String processorParametersValue = "";
            int index = 0;
            while (index < processorParameters.length) {
                appendParameter: {
                    if (index == 0) {
                        processorParametersValue = processorParameters[index];
                        if (!b) {
                            break appendParameter;
                        }
                        ++UpdateUtils.parameterCounter;
                    }
                    processorParametersValue = processorParametersValue + UpdateUtils.PROPERTY_VALUE_SEPARATOR + processorParameters[index];
                }
                ++index;
                if (b) {
                    break;
                }
            }
            properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[18], processorParametersValue);
        }
        final String recipient = updateMessageSpec.getRecipient();
        try {
            if (recipient != null) {
                properties.setProperty(UpdateUtils.stringTable[35] + name + UpdateUtils.stringTable[69], recipient);
            }
        }
        catch (UpdateException cause14) {
            throw cause14;
        }
        userProfile.setProfileSettings(properties);
    }
    
    public static void removeMessageSpec(final String name, final UserProfile userProfile) {
        final MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
        final MessageSpec messageSpecByName = messageSpecManager.getMessageSpecByName(name);
        try {
            if (messageSpecByName != null) {
                messageSpecManager.removeMessageSpec(messageSpecByName);
            }
        }
        catch (UpdateException cause) {
            throw cause;
        }
    }
    
    public static boolean appendPropertyValue(final Properties properties, final String key, final String value) {
        final boolean b = UpdateConstants.b;
        final String property = properties.getProperty(key);
        try {
            if (property != null) {
                final StringTokenizer tokenizer = new StringTokenizer(property, UpdateUtils.PROPERTY_VALUE_SEPARATOR);
                while (tokenizer.hasMoreTokens()) {
                    final String trim = tokenizer.nextToken().trim();
                    try {
                        if (value.equalsIgnoreCase(trim)) {
                            return false;
                        }
                    }
                    catch (UpdateException cause) {
                        throw cause;
                    }
                    if (b) {
                        break;
                    }
                }
                properties.setProperty(key, property + UpdateUtils.PROPERTY_VALUE_SEPARATOR + value);
                if (!b) {
                    return true;
                }
            }
            properties.setProperty(key, value);
        }
        catch (UpdateException cause2) {
            throw cause2;
        }
        return true;
    }
    
    public static boolean removePropertyValue(final Properties properties, final String key, final String value) {
        final boolean b = UpdateConstants.b;
        final String property = properties.getProperty(key);
        if (property != null) {
            boolean b2 = false;
            String remainingValues = "";
            final StringTokenizer tokenizer = new StringTokenizer(property, UpdateUtils.PROPERTY_VALUE_SEPARATOR);
            while (tokenizer.hasMoreTokens()) {
                final String trim = tokenizer.nextToken().trim();
                appendToken: {
                    if (value.equalsIgnoreCase(trim)) {
                        b2 = true;
                        if (!b) {
                            break appendToken;
                        }
                    }
                    if ("".equals(remainingValues)) {
                        remainingValues = trim;
                        if (!b) {
                            break appendToken;
                        }
                    }
                    remainingValues = remainingValues + UpdateUtils.PROPERTY_VALUE_SEPARATOR + trim;
                }
                if (b) {
                    break;
                }
            }
            if (b2) {
                properties.setProperty(key, remainingValues);
                return true;
            }
            return false;
        }
        return false;
    }
    
    public static boolean isBooleanValue(final String value) {
        if (value == null) {
            return false;
        }
        if (value.equalsIgnoreCase(UpdateUtils.stringTable[66])) {
            return true;
        }
        return value.equalsIgnoreCase(UpdateUtils.stringTable[9]);
    }
    
    public static String[] getAbsolutePaths(final String path, final String version) {
        String[] tempPaths;
        if (path.startsWith(UpdateUtils.stringTable[88])) {
            tempPaths = getBaseDirectoryPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[64])) {
            tempPaths = getInstallationPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[60])) {
            tempPaths = getOnlinePaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[94])) {
            tempPaths = getDownloadingPaths(path, version);
        }
        else if (path.startsWith(UpdateUtils.stringTable[58])) {
            tempPaths = getExePaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[14])) {
            tempPaths = getCommonDesktopPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[81])) {
            tempPaths = getCommonProgramsMenuPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[98])) {
            tempPaths = getDesktopPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[78])) {
            tempPaths = getProgramsMenuPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[52])) {
            tempPaths = getProgramFilesPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[91])) {
            tempPaths = getMyDocumentPaths(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[80])) {
            tempPaths = getInstallerExecutionPaths(path, version);
        }
        else {
            tempPaths = new String[1];
            tempPaths[0] = path;
        }
        return tempPaths;
    }
    
    private static String[] getInstallerExecutionPaths(final String path, final String version) {
        return expandPaths(path, UpdateUtils.stringTable[80], Environment.getInstallerExecutionDirectory(version));
    }
    
    private static String[] getMyDocumentPaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[45], Environment.WINDOWS_MYDOCUMENT_DIRECTORY);
    }
    
    private static String[] getProgramFilesPaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[48], Environment.WINDOWS_PROGRAM_FILES_DIRECTORY);
    }
    
    private static String[] getProgramsMenuPaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[33], Environment.WINDOWS_PROGRAMS_MENU);
    }
    
    private static String[] getDesktopPaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[97], Environment.WINDOWS_DESKTOP_DIRECTORY);
    }
    
    private static String[] getCommonProgramsMenuPaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[26], Environment.WINDOWS_COMMON_PROGRAMS_MENU);
    }
    
    private static String[] getCommonDesktopPaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[101], Environment.WINDOWS_COMMON_DESKTOP_DIRECTORY);
    }
    
    private static String[] getExePaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[84], Environment.HMS_EXE_PATH);
    }
    
    private static String[] getDownloadingPaths(final String path, final String version) {
        return expandPaths(path, UpdateUtils.stringTable[67], Environment.getDownloadingDirectory(version));
    }
    
    private static String[] getInstallationPaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[5], Environment.INSTALLATION_DIRECTORY);
    }
    
    private static String[] getOnlinePaths(final String path) {
        return expandPaths(path, UpdateUtils.stringTable[102], Environment.ONLINE_INSTALLATION_DIRECTORY);
    }
    
    private static String[] expandPaths(final String path, final String variable, final String directory) {
        final String[] newPathArray = newPathArray();
        try {
            if (path.length() == variable.length()) {
                newPathArray[0] = directory;
                return newPathArray;
            }
        }
        catch (UpdateException cause) {
            throw cause;
        }
        newPathArray[0] = directory + "/" + normalizeSeparators(path.substring(variable.length(), path.length()));
        return newPathArray;
    }
    
    private static String[] getBaseDirectoryPaths(final String path) {
        String[] paths;
        if (path.length() == UpdateUtils.stringTable[65].length()) {
            paths = Environment.BASE_DIRECTORYS;
        }
        else {
            final String normalizeSeparators = normalizeSeparators(path.substring(UpdateUtils.stringTable[65].length(), path.length()));
            final String[] baseDirectories = Environment.BASE_DIRECTORYS;
            final String[] array = new String[baseDirectories.length];
            try {
                int i = 0;
                while (i < baseDirectories.length) {
                    array[i] = baseDirectories[i] + "/" + normalizeSeparators;
                    ++i;
                }
            }
            catch (UpdateException cause) {
                throw cause;
            }
            paths = array;
        }
        return paths;
    }
    
    private static String normalizeSeparators(String path) {
        for (path = path.replace('\\', '/'); path.startsWith("/"); path = path.substring(1, path.length())) {}
        return path;
    }
    
    private static String[] newPathArray() {
        return new String[1];
    }
    
    public static String getAbsoluteFilename(final String path, final String version) {
        String filename = path;
        if (path.startsWith(UpdateUtils.stringTable[67])) {
            filename = resolveDownloadingPath(path, version);
        }
        else if (path.startsWith(UpdateUtils.stringTable[64])) {
            filename = resolveInstallationPath(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[60])) {
            filename = resolveOnlinePath(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[84])) {
            filename = resolveExePath(path);
        }
        else if (path.startsWith(UpdateUtils.stringTable[80])) {
            filename = resolveInstallerPath(path, version);
        }
        return filename;
    }
    
    private static String resolveInstallerPath(final String path, final String version) {
        return resolvePath(path, UpdateUtils.stringTable[44], Environment.getInstallerExecutionDirectory(version));
    }
    
    private static String resolveExePath(final String path) {
        return resolvePath(path, UpdateUtils.stringTable[84], Environment.HMS_EXE_PATH);
    }
    
    private static String resolveOnlinePath(final String path) {
        return resolvePath(path, UpdateUtils.stringTable[60], Environment.ONLINE_INSTALLATION_DIRECTORY);
    }
    
    private static String resolveInstallationPath(final String path) {
        return resolvePath(path, UpdateUtils.stringTable[64], Environment.INSTALLATION_DIRECTORY);
    }
    
    private static String resolveDownloadingPath(final String path, final String version) {
        return resolvePath(path, UpdateUtils.stringTable[67], Environment.getDownloadingDirectory(version));
    }
    
    private static String resolvePath(final String path, final String variable, final String directory) {
        final String resolved = (variable.length() == path.length()) ? directory : (directory + "/" + normalizeSeparators(path.substring(variable.length(), path.length())));
        return resolved;
    }
    
    public static String replaceUpdateVariables(final String text, final String version) {
        try {
            try {
                if (text == null || text.trim().length() == 0) {
                    return text;
                }
            }
            catch (UpdateException cause) {
                throw cause;
            }
        }
        catch (UpdateException cause2) {
            throw cause2;
        }
        final String downloadingDirectory = Environment.getDownloadingDirectory(version);
        final String installationDirectory = Environment.INSTALLATION_DIRECTORY;
        final String onlineInstallationDirectory = Environment.ONLINE_INSTALLATION_DIRECTORY;
        final String exePath = Environment.HMS_EXE_PATH;
        return text.replaceAll(UpdateUtils.stringTable[67], downloadingDirectory).replaceAll(UpdateUtils.stringTable[64], installationDirectory).replaceAll(UpdateUtils.stringTable[60], onlineInstallationDirectory).replaceAll(UpdateUtils.stringTable[84], exePath).replaceAll(UpdateUtils.stringTable[80], Environment.getInstallerExecutionDirectory(version));
    }
    
    public static byte[] sign(final File file, final UserProfile userProfile) throws UpdateException {
        try {
            final byte[] read = FileUtils.read(file);
            final char[] passphrase = userProfile.getPassphrase();
            PrivateKey signatureKey = null;
            if (passphrase != null) {
                signatureKey = userProfile.getGRAKeyManager().getSignatureKey(passphrase);
            }
            return Encryption.getInstance().sign(read, signatureKey);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new UpdateException(UpdateUtils.stringTable[30] + file.getName(), ex);
        }
    }
    
    protected static void validateUrls(final List list) throws UpdateException {
        final boolean b = UpdateConstants.b;
        try {
            if (list == null) {
                throw new UpdateException(UpdateUtils.stringTable[12]);
            }
        }
        catch (UpdateException cause) {
            throw cause;
        }
        try {
            if (list.size() < 2) {
                throw new UpdateException(UpdateUtils.stringTable[75]);
            }
        }
        catch (UpdateException cause2) {
            throw cause2;
        }
        boolean b2 = false;
        for (final URL url : (List<URL>) list) {
            final String urlToFile = URLToFile(url);
            if (urlToFile.equalsIgnoreCase(UpdateUtils.stringTable[49])) {
                b2 = true;
            }
            if (!URLToFile(url).endsWith(UpdateUtils.stringTable[51])) {
                final String string = urlToFile + UpdateUtils.stringTable[19];
                boolean b3 = false;
                for (final URL url2 : (List<URL>) list) {
                    if (URLToFile(url2).equalsIgnoreCase(string)) {
                        b3 = true;
                    }
                    if (b) {
                        break;
                    }
                }
                try {
                    if (!b3) {
                        throw new UpdateException(UpdateUtils.stringTable[29] + urlToFile);
                    }
                }
                catch (UpdateException cause3) {
                    throw cause3;
                }
            }
            if (b) {
                break;
            }
        }
        try {
            if (!b2) {
                throw new UpdateException(UpdateUtils.stringTable[2]);
            }
        }
        catch (UpdateException cause4) {
            throw cause4;
        }
    }
    
    public static void sendAcknowledgement(final Acknowledgement acknowledgement) throws UpdateException, IOException {
        FileUtils.write(acknowledgement.getContent(), FileUtils.createUniqueFile(FileUtils.getFixedPath(getUpdaterMessageSpec(acknowledgement.getMailbox()).getProcessDirectory()), null));
    }
    
    public static Acknowledgement createAcknowledgement(final UpdateStatus updateStatus) {
        final Acknowledgement acknowledgement = new Acknowledgement();
        acknowledgement.setType(updateStatus.getType());
        acknowledgement.setResponseTo(updateStatus.getMessageID());
        final boolean b = UpdateConstants.b;
        acknowledgement.setVersion(updateStatus.getVersion());
        acknowledgement.setMailbox(updateStatus.getMailbox());
        acknowledgement.setRecipient(updateStatus.getSender());
        if (updateStatus.getStatus() == 6 || updateStatus.getStatus() == 8) {
            acknowledgement.setStatus(UpdateUtils.stringTable[92]);
            if (!b) {
                return acknowledgement;
            }
        }
        statusBlock: {
            if (updateStatus.getStatus() < 3) {
                acknowledgement.setStatus(UpdateUtils.stringTable[15]);
                if (!b) {
                    break statusBlock;
                }
            }
            acknowledgement.setStatus(UpdateUtils.stringTable[76]);
        }
        final List errorList = updateStatus.getErrorList();
        final Iterator<String> iterator = errorList.iterator();
        final String[] array = new String[errorList.size()];
        int index = 0;
        while (iterator.hasNext()) {
            array[index++] = iterator.next();
            if (b) {
                break;
            }
        }
        acknowledgement.setErrors(array);
        return acknowledgement;
    }
    
    protected static Acknowledgement createAcknowledgement(final String type, final String responseTo, final String version, final String mailbox, final String recipient, final String status) {
        final Acknowledgement acknowledgement = new Acknowledgement();
        acknowledgement.setType(type);
        acknowledgement.setResponseTo(responseTo);
        acknowledgement.setVersion(version);
        acknowledgement.setMailbox(mailbox);
        acknowledgement.setRecipient(recipient);
        acknowledgement.setStatus(status);
        return acknowledgement;
    }
    
    protected static int compareHMSVersion(final UpdateStatus updateStatus, final UpdateStatus updateStatus2) {
        return compareHMSVersion(updateStatus.getVersion(), updateStatus2.getVersion());
    }
    
    protected static int compareHMSVersion(final String version1, final String version2) {
        final StringTokenizer stringTokenizer = new StringTokenizer(version1, ".");
        final StringTokenizer stringTokenizer2 = new StringTokenizer(version2, ".");
        final int countTokens = stringTokenizer.countTokens();
        final int countTokens2 = stringTokenizer2.countTokens();
        for (int i = 0; i < countTokens && i < countTokens2; ++i) {
            final int part1 = Integer.parseInt(stringTokenizer.nextToken());
            final int part2 = Integer.parseInt(stringTokenizer2.nextToken());
            if (part1 != part2) {
                return part1 - part2;
            }
        }
        return countTokens - countTokens2;
    }
    
    private class FileSigner
    {
        private static final String[] stringTable;
        
        static {
            // Decodes the string table; every chunk after the first is preceded by its length
            final String[] table = new String[7];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunkLength = '\u000e';
            int position = -1;
            boolean lastPart = false;
            while (true) {
                ++position;
                final char[] chars = data.substring(position, position + chunkLength).toCharArray();
                int i = 0;
                do {
                    final int key;
                    switch (i % 7) {
                        case 0:
                            key = 35;
                            break;
                        case 1:
                            key = 74;
                            break;
                        case 2:
                            key = 68;
                            break;
                        case 3:
                            key = 95;
                            break;
                        case 4:
                            key = 65;
                            break;
                        case 5:
                            key = 121;
                            break;
                        default:
                            key = 124;
                            break;
                    }
                    chars[i] ^= key;
                    ++i;
                } while (i < chars.length);
                table[count++] = new String(chars).intern();
                if ((position += chunkLength) < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                data = "";
                dataLength = "".length();
                chunkLength = '$';
                position = -1;
                lastPart = true;
            }
            stringTable = table;
        }
        
        public FileSigner() {
            final JFrame owner = new JFrame(stringTable[5] + SystemProfile.getProfileSetting(stringTable[0]));
            final JDialog dialog = new JDialog(owner, owner.getTitle());
            final JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            final JPanel panel2 = new JPanel(new BorderLayout(5, 5));
            panel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            final JTextArea textArea = new JTextArea();
            textArea.setPreferredSize(new Dimension(400, 150));
            final JScrollPane scrollPane = new JScrollPane(textArea);
            textArea.setAutoscrolls(true);
            panel2.add(scrollPane, stringTable[3]);
            final JPanel panel3 = new JPanel(new BorderLayout(5, 5));
            panel3.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            final JButton button = new JButton(stringTable[2]);
            panel3.add(button, stringTable[4]);
            button.addActionListener(new ActionListener() {
                private static final String[] stringTable;
                
                static {
                    // Decodes the string table; every chunk after the first is preceded by its length
                    final String[] table = new String[6];
                    int count = 0;
                    String data = "";
                    int dataLength = "".length();
                    int chunkLength = '\u0019';
                    int position = -1;
                    boolean lastPart = false;
                    while (true) {
                        ++position;
                        final char[] chars = data.substring(position, position + chunkLength).toCharArray();
                        int i = 0;
                        do {
                            final int key;
                            switch (i % 7) {
                                case 0:
                                    key = 97;
                                    break;
                                case 1:
                                    key = 12;
                                    break;
                                case 2:
                                    key = 58;
                                    break;
                                case 3:
                                    key = 62;
                                    break;
                                case 4:
                                    key = 43;
                                    break;
                                case 5:
                                    key = 2;
                                    break;
                                default:
                                    key = 101;
                                    break;
                            }
                            chars[i] ^= key;
                            ++i;
                        } while (i < chars.length);
                        table[count++] = new String(chars).intern();
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue;
                        }
                        if (lastPart) {
                            break;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0004';
                        position = -1;
                        lastPart = true;
                    }
                    stringTable = table;
                }
                
                @Override
                public void actionPerformed(final ActionEvent actionEvent) {
                    final JFileChooser fileChooser = new JFileChooser(FileUtils.getFixedPath("."));
                    final boolean b = UpdateConstants.b;
                    fileChooser.setFileSelectionMode(0);
                    fileChooser.setMultiSelectionEnabled(true);
                    fileChooser.setApproveButtonText(stringTable[3]);
                    fileChooser.setApproveButtonToolTipText(stringTable[0]);
                    fileChooser.setApproveButtonMnemonic('S');
                    if (fileChooser.showOpenDialog(owner) == 0) {
                        final File[] selectedFiles = fileChooser.getSelectedFiles();
                        for (int length = selectedFiles.length, i = 0; i < length; ++i) {
                            final File file = selectedFiles[i];
                            try {
                                final byte[] sign = UpdateUtils.sign(file, null);
                                final File parentFile = file.getParentFile();
                                final File fixedPath = FileUtils.getFixedPath(parentFile, file.getName() + stringTable[4]);
                                FileUtils.write(sign, fixedPath);
                                textArea.append(file.getAbsolutePath() + stringTable[5] + fixedPath.getAbsolutePath() + "");
                            }
                            catch (Exception ex) {
                                textArea.append(stringTable[1] + file.getAbsolutePath() + stringTable[2] + ex.getMessage() + "");
                            }
                            if (b) {
                                break;
                            }
                        }
                    }
                }
            });
            panel.add(panel2, stringTable[6]);
            panel.add(panel3, stringTable[1]);
            dialog.setContentPane(panel);
            dialog.pack();
            final Dimension size = dialog.getSize();
            final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            dialog.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
            dialog.setDefaultCloseOperation(2);
            dialog.setVisible(true);
        }
    }
}
