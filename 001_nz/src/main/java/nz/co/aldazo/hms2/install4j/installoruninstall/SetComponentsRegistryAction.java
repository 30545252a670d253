/*
 * Writes a component value into a key under HKEY_LOCAL_MACHINE on install, and deletes a registry
 * value on uninstall. The key path, value name and data all come from a string table decoded once
 * when the class loads. Install logs before and after the write. Both phases return true once the
 * registry calls have returned.
 */
package nz.co.aldazo.hms2.install4j.installoruninstall;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

/**
 * Manage Windows Registry entries.
 */

public class SetComponentsRegistryAction extends AbstractInstallOrUninstallAction
{

	/**
	 * Set as each instance is built, after the static block has already filled the table, because
	 * Java runs static initialisation before any instance field initialiser.
	 */
	String components = strings[3];

    // Install phase (execute during install)
    @Override
    public boolean install(InstallerContext aContext){
    	InstallUtil.logUpdate(strings[2] + getClass().getName());
        
    	// The key is created before the value is set, so the write has a parent key even on a
    	// machine where the key does not yet exist. Writing under HKEY_LOCAL_MACHINE needs the
    	// installer to run with elevated rights.
    	WinRegistry.createKey(RegistryRoot.HKEY_LOCAL_MACHINE, strings[6]);
    	WinRegistry.setValue(RegistryRoot.HKEY_LOCAL_MACHINE, strings[6], strings[4], components);
        
        InstallUtil.logUpdate(strings[5] + getClass().getName());
        
        return true;

    }

    // Uninstall phase (execute during uninstall)
    @Override
    public boolean uninstall(UninstallerContext ctx) {
        // Uninstall deletes a single value named by table entries other than the ones install
        // used, and leaves any key in place.
        RegistryRoot r = RegistryRoot.HKEY_LOCAL_MACHINE;
        String unim = strings[0];
        String s = strings[1];
        com.install4j.api.windows.WinRegistry.deleteValue(r, unim, s);

        return true;
    }

    /**
     * Seven entries, 0 to 6, filled by the static block before the instance field that reads them
     * runs.
     */
    private static final String[] strings;

    // Decodes the packed string table at class load
    static {
        String[] decoded = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk. After each chunk, the char at the next offset gives the
        // length of the chunk that follows.
        char chunkLength = '"';
        int offset = -1;
        outer: while (true) {
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int end = charCount;
                char[] buffer = chars;
                int decoding;
                if (charCount <= 1) {
                    decoding = 0;
                } else {
                    decoding = 1;
                }
                while (true) {
                    if (decoding != 0) {
                        if (end <= pos) {
                            String value = new String(buffer).intern();
                            // Stage -1 marks the first packed string, and when it runs out the
                            // second one is loaded. Stage 0 marks the second, and when it runs out
                            // the table is published.
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue outer;
                                    }
                                    packed = "";
                                    packedLength = ""
                                            .length();
                                    chunkLength = '\n';
                                    offset = -1;
                                    break;
                            }
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            stage = 0;
                            break;
                        }
                        decoding = 0;
                        continue;
                    }
                    char[] target = buffer;
                    int index = pos;
                    while (true) {
                        char current = target[index];
                        int key;
                        // Each char is XORed with a key chosen by its position modulo 7, so the
                        // keys repeat every seven chars.
                        switch (pos % 7) {
                            case 0:
                                key = 34;
                                break;
                            case 1:
                                key = 120;
                                break;
                            case 2:
                                key = 43;
                                break;
                            case 3:
                                key = 35;
                                break;
                            case 4:
                                key = 72;
                                break;
                            case 5:
                                key = 103;
                                break;
                            default:
                                key = 125;
                                break;
                        }
                        target[index] = (char) (current ^ key);
                        pos++;
                        if (end != 0) {
                            decoding = 1;
                            break;
                        }
                        target = buffer;
                        index = end;
                    }
                }
            }
        }
    }
}
