// Stand-in for the jRegistryKey Windows registry library (ca.beq.util.win32.registry): not served by any registry; only the members this project calls.
// The keys and values are read and written with the Windows reg.exe tool instead of the library's DLL.
package ca.beq.util.win32.registry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * A registry key below one of the root keys.
 */
public class RegistryKey {

    /** The columns of a value line of reg.exe's output. */
    private static final String COLUMNS = "\\s{4}";

    private final String id;

    public RegistryKey(RootKey root, String path) {
        this.id = root + "\\" + path;
    }

    /**
     * Loads the library's DLL; reg.exe needs nothing loaded.
     */
    public static void initialize() {
    }

    public boolean exists() {
        try {
            reg("query", id);
            return true;
        } catch (RegistryException e) {
            return false;
        }
    }

    public void create() throws RegistryException {
        reg("add", id, "/f");
    }

    public void delete() throws RegistryException {
        reg("delete", id, "/f");
    }

    public RegistryValue getValue(String name) throws RegistryException {
        for (String line : reg("query", id, "/v", name).split("\\r?\\n")) {
            String[] columns = line.trim().split(COLUMNS, 3);
            if (columns.length >= 2 && columns[0].equals(name)) {
                return new RegistryValue(name, ValueType.valueOf(columns[1]), columns.length == 3 ? columns[2] : "");
            }
        }
        throw new RegistryException("Value does not exist: " + id + "\\" + name);
    }

    public void setValue(RegistryValue value) throws RegistryException {
        reg("add", id, "/v", value.getName(), "/t", value.getType().name(), "/d", String.valueOf(value.getData()), "/f");
    }

    public void deleteValue(String name) throws RegistryException {
        reg("delete", id, "/v", name, "/f");
    }

    /**
     * Runs reg.exe and returns its output.
     */
    private static String reg(String... arguments) throws RegistryException {
        String[] command = new String[arguments.length + 1];
        command[0] = "reg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output;
            try (InputStream in = process.getInputStream()) {
                output = IOUtils.toString(in, Charset.defaultCharset());
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new RegistryException(String.join(" ", command) + " failed (" + exitCode + "): " + output.trim());
            }
            return output;
        } catch (IOException e) {
            throw new RegistryException("Unable to run reg: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RegistryException("Interrupted while running reg");
        }
    }
}
