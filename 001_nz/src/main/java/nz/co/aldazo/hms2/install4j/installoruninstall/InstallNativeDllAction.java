/*
 * Copies a native library out of the installer's classpath into the working directory, on both
 * install and uninstall runs. The name of the library resource is read from an installer variable.
 * Both entry points call one shared routine, which reports a missing variable, a missing resource
 * or a failed copy and then returns false. On an upgrade install a separate message is shown
 * first, and a shared integer flag decides whether the general error follows it. Log text,
 * messages and the variable name all come from a string table built once when the class loads.
 */
package nz.co.aldazo.hms2.install4j.installoruninstall;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;

import java.io.File;
import java.net.URL;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

/**
 * Installs the configured native library from the classpath (where it's pulled out of the installer)
 * into the current working directory.
 */
public class InstallNativeDllAction extends AbstractInstallOrUninstallAction { 
    /**
     * Shared across actions: each method here copies it into a local at entry, and
     * GetProfilePropertiesAction reads it too. A zero value makes an upgrade-mode error return at
     * once, while a non-zero value lets the general error follow as well.
     */
    public static int defaultFlag;
    public static int flowFlag;

    @Override
    public boolean install(InstallerContext aContext){
    	InstallUtil.logUpdate(strings[6] + getClass().getName());
        
        // The result goes straight back to install4j, so false here marks the action as failed.
        boolean result = extractNativeDll(aContext);            
        
        InstallUtil.logUpdate(strings[0] + getClass().getName());
        
        return result;
    }

    /**
     * In uninstall mode the native library is extracted in the same way.
     */
    @Override
    public boolean uninstall(UninstallerContext ctx) {
        // Uninstall runs the same extraction, so it also leaves alone a library that already
        // exists.
        return extractNativeDll(ctx);
    }
    
    private boolean extractNativeDll(Context ctx){
        // Read once, so every branch below sees the same value even if the static changes during
        // the call.
        int flag = defaultFlag;
        String nativeDAO = null;
        try{
            // A null here means no library name is configured; the branch reports it and returns
            // false without touching the filesystem.
            nativeDAO = (String) ctx.getVariable(strings[3]);
            if (nativeDAO == null){
                try{
                    // On an upgrade the upgrade-specific message comes first. With a zero flag the
                    // call ends there; otherwise the general error is shown too.
                    if (InstallUtil.isInstallationUpgrade(ctx)){
                        InstallUtil.displayErrorMessage(InstallUtil.isUnattended(ctx), new String[]{strings[8]});
                        if (flag == 0) {
                            return false;
                        }
                    }
                    InstallUtil.displayError(InstallUtil.isUnattended(ctx), new String[]{strings[5]});
                    return false;
                }catch (Exception ex){
                    ex.printStackTrace();
                    return false;
                }
            }

            // write the native library to the current working directory
            File workingDirectory = FileUtils.getFixedPath("").getAbsoluteFile();
            // The resource name is also used as the file name under the working directory, so it
            // must be valid both as a classpath path and as a file path.
            File nativeDll = FileUtils.getFixedPath(workingDirectory, nativeDAO); 	
        	
        	// Get it.
        	URL resourceURL = getClass().getClassLoader().getResource(nativeDAO);
        	// A null URL means the class loader has no such resource. It is reported through the
        	// same upgrade and general path as a missing name, with the name added to the message.
        	if (resourceURL == null){
        		// failed to load
                try{
                    if (InstallUtil.isInstallationUpgrade(ctx)){
                        InstallUtil.displayErrorMessage(InstallUtil.isUnattended(ctx), new String[]{strings[2] + nativeDAO});
                        if (flag == 0) {
                            return false;
                        }
                    }
                    InstallUtil.displayError(InstallUtil.isUnattended(ctx), new String[]{strings[7] + nativeDAO});
                    return false;
                }catch (Exception ex){
                    ex.printStackTrace();
                    return false;
                }
        	}
        	
        	// Only extract when the file is not already present.
        	if (!nativeDll.exists()){
        	    // Because of the existence check, a library already at this path is kept as it is,
        	    // not replaced.
        	    org.apache.commons.io.FileUtils.copyURLToFile(resourceURL, nativeDll);
        	}
        }catch (Exception ex){
            // Any exception, including a failed copy, is reported with its message as a second
            // line. If reporting fails too, the trace is printed and false is returned anyway.
            try{
                if (InstallUtil.isInstallationUpgrade(ctx)){
                    InstallUtil.displayErrorMessage(InstallUtil.isUnattended(ctx), new String[]{strings[1] + nativeDAO + "", ex.getMessage()});
                    if (flag == 0) {
                        return false;
                    }
                }
                InstallUtil.displayError(InstallUtil.isUnattended(ctx), new String[]{strings[4] + nativeDAO + "", ex.getMessage()});
                return false;
            }catch (Exception ex2){
                ex2.printStackTrace();
            }
            return false;
        }
    	
    	// success
    	return true;
    }

    /**
     * Filled by the static block below before any instance exists. Install and extraction index
     * into it for log text, messages and the variable name.
     */
    private static final String[] strings;

    // Decodes the packed string table at class load
    static {
        // Nine slots, one for each index the class reads, 0 to 8.
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk. After each chunk is read, the char at the next offset gives
        // the length of the chunk that follows.
        char chunkLength = '\n';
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
                            // Stage -1 marks the first packed string: when it runs out, the second
                            // packed string and its first chunk length are loaded. Stage 0 marks
                            // the second: when it runs out, the filled array is published to
                            // strings.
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
                                    packedLength = "".length();
                                    chunkLength = '\u0012';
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
                                key = 5;
                                break;
                            case 1:
                                key = 65;
                                break;
                            case 2:
                                key = 12;
                                break;
                            case 3:
                                key = 7;
                                break;
                            case 4:
                                key = 7;
                                break;
                            case 5:
                                key = 13;
                                break;
                            default:
                                key = 39;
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
