package nz.co.aldazo.hms2.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.client.helpers.MacSudoHelper;
import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;
import nz.co.aldazo.hms2.commandline.ApacheCommandLineRunner;

import org.apache.commons.io.FileUtils;

public class MacServiceManager {

    private static final String serviceLabel;

    private static final String baseDir;

    public final static int NUM_ATTEMPTS = 20;

    private final ServiceDetails serviceDetails;
    private final File serviceFile;
    private final MacLaunchDaemonFileCreator fileCreator;
    private final MacSudoHelper sudoHelper;
    private final ApacheCommandLineRunner commandRunner;

    private static final String[] STRINGS;

    static {
        String[] table = new String[30];
        int count = decodeStrings("", '\u0002', table, 0);
        decodeStrings("", '\u0012', table, count);
        STRINGS = table;
        serviceLabel = STRINGS[16];
        baseDir = System.getProperty(STRINGS[13]) + STRINGS[26];
    }

    // Splits a block of length-prefixed segments and unmasks each segment into the table
    private static int decodeStrings(String block, char firstLength, String[] table, int count) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = block.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) (chars[i] ^ maskFor(i));
            }
            table[count++] = new String(chars).intern();
            pos += length;
            if (pos >= block.length()) {
                return count;
            }
            length = block.charAt(pos);
            pos++;
        }
    }

    private static int maskFor(int index) {
        switch (index % 7) {
            case 0:
                return 113;
            case 1:
                return 100;
            case 2:
                return 33;
            case 3:
                return 99;
            case 4:
                return 52;
            case 5:
                return 28;
            default:
                return 51;
        }
    }

    public MacServiceManager(final ServiceDetails serviceDetails) {
        this.serviceDetails = serviceDetails;

        this.serviceFile = buildServiceFile();
        this.fileCreator = new MacLaunchDaemonFileCreator(serviceDetails);
        this.sudoHelper = new MacSudoHelper();
        this.commandRunner = new ApacheCommandLineRunner();

        StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[1])
                .append(this.serviceDetails.getName())
                .append(STRINGS[2])
                .append(this.serviceDetails.getLocation())
                .append(STRINGS[4])
                .append(this.serviceDetails.getConfigFilename())
                .append(STRINGS[21])
                .append(this.serviceDetails.getStatusFilename());
        Debug.debug(STRINGS[7] + sb.toString());
    }

    public void installService() throws ServiceException {
        writeServiceFile();
    }

    public void uninstallService() throws ServiceException {
        unloadService();
    }

    public void startSystemTray() throws ServiceException {
        try {
            Runtime.getRuntime().exec(STRINGS[14]).waitFor();
        } catch (Exception e) {
            throw new ServiceException(STRINGS[8], e);
        }
    }

    public void startService() throws ServiceException {
        String errorMessage = this.sudoHelper.runCommandUsingTheShell(STRINGS[28] + serviceFile.getAbsolutePath() );
        try {
            Debug.debug( STRINGS[9] + errorMessage);
            InterProcessCommunicator.stopServer();
            if (!waitForServiceStart()) {
                throw new ServiceException(STRINGS[27]);
            }
        } catch (ServiceException ex) {
            throw ex;
        }
        try {
            if (isTrayService()) {
                saveRunMode(Client.Mode.NT_SERVICE);
            }
        } catch (ServiceException ex) {
            throw ex;
        }
    }

    public void stopService() throws ServiceException {
        this.sudoHelper.runCommandUsingTheShell(STRINGS[29] + serviceFile.getAbsolutePath());
    }

    public boolean isServiceInstalled() {
        return serviceFile.exists();
    }

    public boolean isServiceStarted() throws ServiceException {
        try {
            File statusFile = new File(this.serviceDetails.getStatusFilename());
            if (statusFile.exists()) {
                String content = FileUtils.readFileToString(statusFile);
                return content.contains(STRINGS[12]);
            }
        } catch (IOException ex) {
            Debug.debug(STRINGS[25] + serviceDetails.getName() + STRINGS[3], ex);
        }
        return isServiceListed();
    }

    public boolean isServiceStartedForRunningService() throws ServiceException {
        return isServiceStarted();
    }

    private List<String> filterLinesContaining(String input, String searchString) {
        return Arrays.stream(input.split("\n"))
                .filter(line -> line.contains(searchString))
                .collect(Collectors.toList());
    }

    private void writeServiceFile() throws ServiceException {
        try {
            serviceFile.setWritable(true, false);
            String content = fileCreator.create();
            org.apache.commons.io.FileUtils.writeStringToFile(serviceFile, content);
        } catch (IOException ex) {
            throw new ServiceException(STRINGS[18], ex);
        }
    }

    private void unloadService() throws ServiceException {
        this.sudoHelper.runCommandUsingTheShell(STRINGS[15] + this.serviceFile.getAbsolutePath());
    }

    private boolean isServiceListed() throws ServiceException {
        commandRunner.runSystemCommand(STRINGS[0], new String[]{STRINGS[24]});
        String output = commandRunner.getOutput();
        Path path = Paths.get(this.serviceDetails.getLocation());
        String fileName = path.getFileName().toString();
        List<String> matchingLines = filterLinesContaining(output, fileName);
        return !matchingLines.isEmpty();
    }

    private File buildServiceFile() {
        return new File(baseDir, this.serviceDetails.getName() + STRINGS[19]);
    }

    private boolean waitForServiceStart() {
        boolean running = false;
        int sleepTime = 300;
        int attempt = 0;
        while (!running && attempt < NUM_ATTEMPTS) {
            try {
                if (isServiceStartedForRunningService()) {
                    Debug.debug(STRINGS[22] + this.serviceDetails.getName()
                            + STRINGS[10] + (attempt * sleepTime) + STRINGS[6]);
                    return true;
                }
            } catch (ServiceException ex) {
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException ex) {
            }
            attempt++;
        }
        Debug.debug(STRINGS[5] + this.serviceDetails.getName()
                + STRINGS[17] + (NUM_ATTEMPTS * sleepTime)
                + STRINGS[11]);
        return false;
    }

    private void saveRunMode(Client.Mode mode) throws ServiceException {
        try {
            SystemProfile.setProfileSetting(STRINGS[23], mode.toString());
            SystemProfile.store();
        } catch (IOException ex) {
            throw new ServiceException(ex);
        }
    }

    private boolean isTrayService() {
        return this.serviceDetails.getName().equals(STRINGS[20]);
    }
}
