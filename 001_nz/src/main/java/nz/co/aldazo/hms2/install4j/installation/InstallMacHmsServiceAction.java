/*
 * This install4j action installs a service on macOS and then may update a system profile file.
 * install resolves the profile file and gets service details for the installation directory. It
 * then uses the injected builder to create a service with a fixed table name, those details and
 * the delay handler, and installs it. Finally it calls updateSystemProfile, whose result alone
 * becomes the return value. The collaborators are passed to the constructor so they can be
 * replaced, and all names and log text come from the constants table filled by the static
 * initializer.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.io.File;
import java.io.IOException;

import nz.co.aldazo.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.FileHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;
import nz.co.aldazo.hms2.install4j.handlers.PropertiesHandler;

public class InstallMacHmsServiceAction extends AbstractInstallAction {

    private final PropertiesHandler propertiesHandler;
    private final DelayHandler delayHandler;
    private final FileHandler fileHandler;
    private final InstallMacServiceBuilder serviceBuilder;

    /**
     * Delegates to the full constructor with a fresh default instance of each collaborator.
     */
    public InstallMacHmsServiceAction() {
        this(
                new PropertiesHandler(),
                new DelayHandler(),
                new FileHandler(),
                new InstallMacServiceBuilder()
        );
    }

    public InstallMacHmsServiceAction(PropertiesHandler propertiesHandler, DelayHandler delayHandler,
                                      FileHandler fileHandler, InstallMacServiceBuilder serviceBuilder) {
        this.propertiesHandler = propertiesHandler;
        this.delayHandler = delayHandler;
        this.fileHandler = fileHandler;
        this.serviceBuilder = serviceBuilder;
    }

    @Override
    public boolean install(InstallerContext context) {
        InstallUtil.logUpdate(constants[2] + this.getClass().getName());

        // The profile file is looked up before the service is installed, and it may be null;
        // updateSystemProfile handles that case.
        File systemProfileFile = fileHandler.getSystemProfileFile(context);
        ServiceDetails details = MacServiceDetailsBashBuilder.getHmsServiceDetails(context.getInstallationDirectory().getAbsolutePath());
        // The outcome of the service install is not checked here, so it never affects what install
        // returns.
        this.serviceBuilder.create()
                .withServiceName(constants[0])
                .withWrapperDetails(details)
                .withDelayHandler(this.delayHandler)
                .build()
                .install(context);

        boolean result = updateSystemProfile(context, systemProfileFile);

        InstallUtil.logUpdate(constants[4] + this.getClass().getName());

        return result;
    }

    /**
     * Returns true when the file is null or missing, true when client mode is not "service", and
     * true after a successful write. It returns false only when the properties handler throws an
     * IOException.
     */
    private boolean updateSystemProfile(InstallerContext context, File systemProfileFile) {
        try {
            if (isExistingFile(systemProfileFile)) {
                if (this.isClientModeService(context)) {
                    this.propertiesHandler.setClientModeToServiceInSystemProfile(systemProfileFile);
                }
            } else {
                return true;
            }
            return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * The comparison ignores case, and an unset variable yields false because equalsIgnoreCase
     * returns false for null.
     */
    private boolean isClientModeService(InstallerContext context) {
        String clientServiceType = (String) context.getVariable(constants[1]);
        return constants[3].equalsIgnoreCase(clientServiceType);
    }

    private boolean isExistingFile(File file) {
        return file != null && file.exists();
    }

    private static final String[] constants;

    // Decodes the XOR-encoded string table
    static {
        // There are five slots, filled in chunk order across both encoded blocks.
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0011';
        int offset = -1;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                // The key cycles with the position modulo 7, and positions 5 and 6 share key 38;
                // for example, position 12 gives 12 % 7 = 5 and key 38.
                switch (pos % 7) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 37;
                        break;
                    case 2:
                        key = 78;
                        break;
                    case 3:
                        key = 44;
                        break;
                    case 4:
                        key = 59;
                        break;
                    case 5:
                        key = 38;
                        break;
                    default:
                        key = 38;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // The character after each chunk holds the next chunk's length, and the increment at
            // the loop top skips it.
            if (offset < encodedLength) {
                chunkLength = encoded.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            // The remaining strings come from a second encoded block
            lastPart = true;
            encoded = "";
            encodedLength = "".length();
            // The second block starts with a chunk of 27 characters.
            chunkLength = '\u001b';
            offset = -1;
        }
        constants = decoded;
    }

}
