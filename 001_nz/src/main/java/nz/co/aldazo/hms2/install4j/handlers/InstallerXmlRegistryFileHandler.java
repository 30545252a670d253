package nz.co.aldazo.hms2.install4j.handlers;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.exception.UnableToCreateException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

/**
 * Locates, reads and writes the install4j XML registry file.
 */

public class InstallerXmlRegistryFileHandler {

    private static final String[] compilerVariableNames;
    private boolean oldMacLocationUsed = false;

    // The compiler variable names are stored masked and unpacked when the class loads.
    static {
        String[] names = new String[5];
        int count = unpack("", '\u001a', names, 0);
        unpack("", '\u001b', names, count);
        compilerVariableNames = names;
    }

    /**
     * Splits a packed string into length-prefixed segments and unmasks each one into the target array.
     *
     * @param packed      packed segments.
     * @param firstLength length of the first segment.
     * @param target      array receiving the unmasked segments.
     * @param offset      first index to fill in the target array.
     * @return the index after the last filled entry.
     */
    private static int unpack(String packed, int firstLength, String[] target, int offset) {
        int count = offset;
        int length = firstLength;
        int index = -1;
        while (true) {
            index++;
            target[count++] = unmask(packed.substring(index, index + length));
            index += length;
            if (index >= packed.length()) {
                return count;
            }
            length = packed.charAt(index);
        }
    }

    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 24;
                    break;
                case 4:
                    key = 21;
                    break;
                case 5:
                    key = 119;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    /**
     * Checks to see if the XML registry file exists.
     *
     * @param file registry file.
     * @return true if the file exists and is a file.
     */
    public boolean registryFileExistsAndIsAFile(File file) {
        return (file.exists() && file.isFile());
    }

    /**
     * Gets the registry file, the location depends on the OS type.
     *
     * @param context installer context.
     * @return registry file, or null when the OS is neither Windows nor Mac.
     */
    public File getRegistryFile(InstallerContext context) {
        File registryFile = null;

        if (isWindows()) {
            registryFile = getWindowsRegistryFile(context);
        } else if (isMacOs()) {
            registryFile = getLatestMacRegistryFile(context);

            if (!registryFile.exists()) {
                registryFile = getOldMacRegistryFile(context);
            }
        }

        return registryFile;
    }

    /**
     * Writes out the registry document to the given file.
     *
     * @param newRegistryFile file to persist XML document.
     * @param hmsRegistry     install4j registry wrapped in XML document.
     * @return XML writer that was used to save the XML document
     * @throws IOException when unable to write to file.
     */

    public XMLWriter writeRegistry(final File newRegistryFile, final Document hmsRegistry) throws IOException {

        OutputFormat format = OutputFormat.createPrettyPrint();

        XMLWriter writer = new XMLWriter(new FileWriter(newRegistryFile), format);
        writer.write(hmsRegistry);
        writer.flush();

        return writer;
    }

    /**
     * Reads the XML registry file.
     *
     * @param registryFile file to read in.
     * @return the install4j registry wrapped in an XML document.
     * @throws DocumentException when there's an issue reading from file.
     */

    public Document readRegistryFile(File registryFile) throws DocumentException {

        SAXReader reader = new SAXReader();
        // External entities and DTDs resolve to nothing.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader.read(registryFile);
    }

    /**
     * Gets a reference to the latest Mac registry file location.
     *
     * @param context installer context.
     * @return registry file.
     */

    public File getLatestMacRegistryFile(InstallerContext context) {

        File newRegistryFile;
        File userHomeDir = FileUtils.getFixedPath(context.getCompilerVariable(compilerVariableNames[3]));

        // Ensure the directory exists:
        ensureDirectory(userHomeDir);

        newRegistryFile = FileUtils.getFixedPath(
                userHomeDir,
                context.getCompilerVariable(compilerVariableNames[1]));
        return newRegistryFile;
    }

    /**
     * Gets a reference to the registry file at the old Mac location.
     *
     * @param context installer context.
     * @return registry reference
     */

    private File getOldMacRegistryFile(InstallerContext context) {

        oldMacLocationUsed = true;
        File newRegistryFile;
        File applicationSupportDir = FileUtils.getFixedPath(context.getCompilerVariable(compilerVariableNames[2]));

        newRegistryFile = FileUtils.getFixedPath(
                applicationSupportDir,
                context.getCompilerVariable(compilerVariableNames[0]));

        return newRegistryFile;
    }

    private void ensureDirectory(File dir) {

        try {
            FileUtils.createDirectory(dir);
        } catch (UnableToCreateException e) {
            e.printStackTrace();
        }
    }

    private File getWindowsRegistryFile(InstallerContext context) {

        File hmsRegistryFile;
        File programFilesDir = WinFileSystem.getProgramFilesDirectory();

        hmsRegistryFile = FileUtils.getFixedPath(
                FileUtils.getFixedPath(programFilesDir, context.getCompilerVariable(compilerVariableNames[4])),
                context.getCompilerVariable(compilerVariableNames[1]));

        return hmsRegistryFile;
    }

    private boolean isMacOs() {
        return Util.isMacOS();
    }

    private boolean isWindows() {
        return Util.isWindows();
    }

    public boolean isUsingOldMacLocation() {
        return oldMacLocationUsed;
    }
}
