package nz.co.aldazo.hms2.install4j.installoruninstall;

import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Obtains (gets) the properties of the previous installation profile.
 * If the all-settings flag is set, every entry in the profile is copied
 * into a prefixed installer variable; otherwise only the listed properties are read.
 */
public class GetProfilePropertiesAction extends AbstractInstallOrUninstallAction
{
    public static final String ACTION_PREFIX = "";
    public static final String PROPERTY_DELIMITER = "";

    private static final int MAX_PROGRESS = 100;
    
    @Override
    public boolean install(InstallerContext aContext){
    	InstallUtil.logUpdate(strings[10] + getClass().getName());
        
        boolean result = applyProfile(aContext);            
        
        InstallUtil.logUpdate(strings[7] + getClass().getName());
        
        return result;
    }

    /**
     * Obtains (gets) the previously saved profile properties.
     */
    @Override
    public boolean uninstall(UninstallerContext ctx) {
        return applyProfile(ctx);
    }

    private boolean applyProfile(Context ctx){
    	super.init(ctx);
    	int flag = InstallNativeDllAction.defaultFlag;
    	
        ProgressInterface prgs = ctx.getProgressInterface();
        
        String filename = (String) ctx.getVariable(strings[14]);
        String specifiedSettings = (String) ctx.getVariable(strings[0]);
        boolean useAllSettings = Boolean.valueOf((String) ctx.getVariable(strings[8]));
        boolean setComplete = false;
        String setComplStr = (String) ctx.getVariable(strings[4]);
        if (setComplStr != null) {
        	setComplete = Boolean.valueOf(setComplStr);
        }
        
        String[] propertyNames;
        prgs.setStatusMessage(strings[9]);
        prgs.setPercentCompleted(0);
        try {
        	InstallUtil.logUpdate(strings[11] + filename + PROPERTY_DELIMITER);
        	SystemProfile.setFile(FileUtils.getFixedPath(filename));
        	SystemProfile.load();
        	readSettings: {
        	if (useAllSettings) {
        		Properties allProperties = SystemProfile.getProfileSettings(ProfileConstants.ALL_SETTINGS);
        		copyProfileToVariables(ctx, prgs, allProperties);
        		if (flag == 0) {
        			break readSettings;
        		}
        	}
        	propertyNames = StringUtils.split(specifiedSettings, PROPERTY_DELIMITER);
            for (int i=0; i < propertyNames.length; i++){
            	String propertyName = propertyNames[i];
            	// determine progress
            	int p = (int) (((double) (i+1) / (double) propertyNames.length) * 100d);
            	prgs.setStatusMessage(strings[12] + p);
                if (!StringUtils.isEmpty(propertyName)) {
	            	String propertyValue = SystemProfile.getProfileSetting(propertyName);
	            	prgs.setStatusMessage(strings[3] + propertyName);
	                InstallUtil.logUpdate(strings[3] + propertyName + strings[6] + propertyValue);
	                ctx.setVariable(strings[13] + propertyName, propertyValue);
	            	if (!InstallUtil.isUnattended(ctx)) {
	            		advanceProgress(prgs, p);
	                }
	                if (ctx.isCancelling()) {
	                    return true;
	                }
                }
                if (flag != 0) {
                	break;
                }
            }
        	}
        	if (setComplete) {
        		prgs.setStatusMessage(strings[15]);
        	}
            try{
                prgs.setPercentCompleted(MAX_PROGRESS);
                if (InstallUtil.isUnattended(ctx)){
                    // no delay
                }else{
                    Thread.sleep(100);
                }
            }catch (Throwable ex){

            }
        }catch (Throwable t){
            try{
                InstallUtil.displayErrorMessage(prgs, InstallUtil.isUnattended(ctx), new String[]{strings[5] + specifiedSettings + strings[2] + t.getMessage()});
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return false;
        }

        return true;
    }
    
    
    private void copyProfileToVariables(Context ctx, ProgressInterface prgs, Properties profileSettings) {
    	int flag = InstallNativeDllAction.defaultFlag;
    	int i = 1;
		Set<Map.Entry<Object, Object>> keys = profileSettings.entrySet();
		for (Map.Entry<Object, Object> keyValuePair : keys) {
			int p = (int) ((double) i / keys.size() * 100d);
			i++;
			ctx.setVariable(strings[1] + keyValuePair.getKey(), keyValuePair.getValue());
            if (!InstallUtil.isUnattended(ctx)){
            	advanceProgress(prgs, p);
            }
            if (flag != 0) {
            	break;
            }
       	}
	}
    
    
    private void advanceProgress(ProgressInterface prgs, int p) {
    	int flag = InstallNativeDllAction.defaultFlag;
    	while (prgs.getPercentCompleted() < p) {
    		int i = prgs.getPercentCompleted() + 1;
    		try {
    			Thread.sleep(20);
    			prgs.setPercentCompleted(i);
    		} catch (Throwable t) {
    			
    		}
    		if (flag != 0) {
    			break;
    		}
    	}
    }

    private static final String[] strings;

    // Decodes the packed string table at class load
    static {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u000e';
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
                                    chunkLength = '\u0010';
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
                        switch (pos % 7) {
                            case 0:
                                key = 110;
                                break;
                            case 1:
                                key = 21;
                                break;
                            case 2:
                                key = 51;
                                break;
                            case 3:
                                key = 3;
                                break;
                            case 4:
                                key = 59;
                                break;
                            case 5:
                                key = 104;
                                break;
                            default:
                                key = 95;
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
