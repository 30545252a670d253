package nz.co.aldazo.hms2.client;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.client.helpers.WindowsExecHelper;
import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;
import nz.co.aldazo.hms2.jni.NativeLoader;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class WindowsServiceManager {

    public static final int NUM_ATTEMPTS = 10;
    private final ServiceDetails serviceDetails;
    private final WindowsExecHelper execHelper = new WindowsExecHelper();

    private String appDir = SystemProfile.getFile().getParentFile().getAbsolutePath();
    public File javaExe;

    private static final String[] constants;

    // Unpacks the string table: each packed string holds length-prefixed segments
    static {
        String[] strings = new String[40];

        int count = 0;

        String packed = "";

        int packedLength = packed.length();

        int segmentLength = '\u0013';

        int pos = -1;

        boolean secondPass = false;

        while (true) {
            pos++;

            String segment = packed.substring(pos, pos + segmentLength);

            strings[count++] = decode(segment);

            pos += segmentLength;

            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }

            if (secondPass) {
                break;
            }

            packed = "";

            packedLength = packed.length();

            segmentLength = '\u0002';

            pos = -1;

            secondPass = true;
        }

        constants = strings;
    }

    private static String decode(String segment) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 111;
                    break;
                case 4:
                    key = 78;
                    break;
                case 5:
                    key = 120;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public WindowsServiceManager(final ServiceDetails serviceDetails) {
        this.serviceDetails = serviceDetails;

        locateJavaExe();
        loadNativeLibrary();
    }

    public void installService() throws ServiceException {
        installServiceAsLocalUser(null, null);
    }

    public void installServiceAsLocalUser(String username, String password) throws ServiceException {
        List<String> args = buildInstallArgs(username, password);

        runCommand(args);
    }

    public void uninstallService() throws ServiceException {
        throw new NotImplementedException();
    }

    public void startSystemTray() throws ServiceException {
        List<String> args = buildTrayArgs();
        runCommand(args);
        registerTrayAutostart();
    }

    public void startService() throws ServiceException {
        try {
            storeMode(Client.Mode.NT_SERVICE);

            //Stop the running inter-process communication server before starting the service
            InterProcessCommunicator.stopServer();

            nz.co.aldazo.hms2.jni.WindowsServiceManager.doStartService(serviceDetails.getName());

            waitUntilStarted(constants[35]);
        } catch (Exception e) {
            storeMode(Client.Mode.UNATTENDED);
            throw new ServiceException(constants[18] +
                    serviceDetails.getName() + constants[9], e);
        }
    }

    public void stopService() throws ServiceException {
        try {
            nz.co.aldazo.hms2.jni.WindowsServiceManager.doStopService(serviceDetails.getName());
        } catch (Exception e) {
            throw new ServiceException(constants[4]
                    + serviceDetails.getName() +
                    constants[20], e);
        }
    }

    public boolean isServiceInstalled() {
        try {
            return nz.co.aldazo.hms2.jni.WindowsServiceManager.doIsServiceInstalled(serviceDetails. getName());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isServiceStarted() throws ServiceException {
        try {
            return nz.co.aldazo.hms2.jni.WindowsServiceManager.doIsServiceStarted(serviceDetails. getName());
        } catch (Exception e) {
            throw new ServiceException(constants[10] +
                    serviceDetails.getName() + constants[16], e);
        }
    }

    private void storeMode(Client.Mode mode) throws ServiceException {
        try {
            SystemProfile.setProfileSetting(constants[33], mode.toString());
            SystemProfile.store();
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    private List<String> buildInstallArgs(String username, String password) {
        List<String> args = new ArrayList<String>();
        try {
            args.add("" + resolvePath(constants[27]) + "");
            args.add(constants[21] + resolvePath(constants[37]) + "");
            args.add(formatOption(constants[2], javaExe.getAbsolutePath()));
            args.add(formatOption(constants[0], appDir));
            args.add(formatOption(constants[26], resolvePath(constants[1])));
            args.add(formatOption(constants[31], constants[32]));
            args.add(formatOption(constants[7], constants[32]));
            args.add(formatOption(constants[12], constants[28]));
            args.add(formatOption(constants[3], constants[22]));
            if (StringUtils.isNotBlank(username)) {
                args.add(formatOption(constants[14], username));
                args.add(formatOption(constants[25], password));
            }

            return args;
        } catch (NotImplementedException e) {
            throw e;
        }
    }

    private List<String> buildTrayArgs() {
        String cp = resolvePath(constants[19]);
        List<String> args = new ArrayList<String>();
        args.add("" + resolvePath(constants[36]) + "");
        args.add(constants[17]);
        args.add(formatOption(constants[24], cp));
        args.add(formatOption(constants[23], appDir));
        return args;
    }

    private void registerTrayAutostart() {
        String target = resolvePath(constants[8]);
        nz.co.aldazo.hms2.jni.WindowsServiceManager.addSystemTrayToRunKey(target);
    }

    private void runCommand(List<String> args) throws ServiceException {
        String command = StringUtils.join(args, " ");
        execHelper.runCommand(command);
    }

    private void locateJavaExe() {
        String javaHome = System.getProperty(constants[5]);
        File file = FileUtils.getFixedPath(javaHome + constants[6]);
        if (file.exists()) {
            javaExe = file;
        } else {
            throw new IllegalStateException((constants[11]));
        }
    }

    private void loadNativeLibrary() {
        try {
            clearClassLoaderPaths();
            NativeLoader.loadLibrary(constants[30]);
        } catch (Throwable t) {
            throw new IllegalStateException(constants[39], t);
        }
    }

    private void clearClassLoaderPaths() throws NoSuchFieldException, IllegalAccessException {
        String libPath = System.getProperty(constants[34]) + constants[29];
        System.setProperty(constants[13], libPath);

        Field fieldSysPath = ClassLoader.class.getDeclaredField(constants[15]);
        fieldSysPath.setAccessible(true);
        fieldSysPath.set(null, null);
    }

    private boolean waitUntilStarted(String serviceName) {
        int attempts = 0;
        while (attempts++ < NUM_ATTEMPTS) {
            try {
                if (isServiceStarted()) {
                    return true;
                }
            } catch (ServiceException e) {
                // state unknown yet, try again
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }
        return false;
    }

    private String formatOption(String key, String value) {
        return key + constants[38] + value + "";
    }

    private String resolvePath(String path) {
        return appDir + "" + path;
    }

}
