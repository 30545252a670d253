/*
 * Appends a value to a named property in one of three targets picked by the first parameter: the
 * system profile, a properties file located through a system profile setting, or every user
 * profile. The no-argument constructor builds the three parameter slots, and
 * populateCommandParameters then fills them; validateParameters checks them before use. execute
 * saves each target's prior property value in values and then appends, and undo writes those saved
 * values back. The static CommandParameter.flowFlag changes the path: when set, execute runs on
 * from one target branch into the next, and the user loops stop after the first user.
 */
package nz.co.aldazo.hms2.client.update.command;

import java.io.File;
import java.util.Properties;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ProfileConstants;
import nz.co.aldazo.hms2.PropertiesUtils;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.update.UpdateUtils;
import nz.co.aldazo.hms2.exception.CommandException;

/**
 * Command that appends a specified value to a specified property.
 */
class AppendPropertyValueCommand extends AbstractCommand {
    
    private static final long serialVersionUID = 5558627008720674988L;
    
    /**
     * Prior property values saved by execute. It holds one entry for the system or file target, or
     * one per user profile in the same order as users. Each branch that runs replaces the array,
     * so after a fall-through only the last branch's values remain.
     */
    private String[] values;
    /**
     * Every literal the command uses comes from this table by index: option values, parameter
     * names, path prefixes and message texts.
     */
    private static final String[] stringTable;
    static {
        String gd = "";
        int slen = "".length();
        String[] res = new String[36];
        int cmask = 0x00000014;
        int index = -1;
        int resnum = 0;
        int mode = -1;
        
        while(true) {
            String str = gd.substring(++index, index + cmask);
            char[] chars = str.toCharArray();
            int loc = 0;
            do {
                int key;
                switch(loc % 7) {
                    case 0: key = 118; break;
                    case 1: key = 121; break;
                    case 2: key = 52; break;
                    case 3: key = 98; break;
                    case 4: key = 77; break;
                    case 5: key = 69; break;
                    default: key = 16;
                }
                chars[loc] = (char)(chars[loc] ^ key);
                loc++;
            } while(loc < chars.length);
            
            res[resnum++] = new String(chars).intern();
            index = index + cmask;
            if(index < slen) {
                // the character after each segment holds the next segment's length
                cmask = gd.charAt(index);
                continue;
            }
            if(mode == 0) {
                break;
            }
            // continue with the second encoded block
            gd = "";
            slen = "".length();
            cmask = 21;
            index = -1;
            mode = 0;
        }
        stringTable = res;
    }

    public AppendPropertyValueCommand() {
        // The parameter slots must exist before populateCommandParameters can fill them, which is
        // why the custom constructor chains here first.
        commandParameters = createNewCommandParameters();
    }
    
    /**
     * Custom constructor for AppendPropertyValueCommand using the specified
     * parameters and version.
     * 
     * @param parameters the command parameters
     * @param version the version
     * @throws CommandException
     */
    public AppendPropertyValueCommand(String[] parameters, String version)
    throws CommandException {
        this();
        populateCommandParameters(parameters, version);
    }

    @Override
    public void validateParameters() throws CommandException {
        // The checks run in a fixed order and the first failure wins. First the target must be
        // non-empty and match one of three table entries, ignoring case. Then the property name
        // and the value must be non-empty. Last, one target combined with one value prefix is
        // rejected.
        if(commandParameters[0].getValue() == null
                || "".equals(commandParameters[0].getValue()))
            throw new CommandException(stringTable[22]);

        else if(!(stringTable[11].equalsIgnoreCase(commandParameters[0].getValue()))
                && !(stringTable[3].equalsIgnoreCase(commandParameters[0].getValue()))
                && !(stringTable[28].equalsIgnoreCase(commandParameters[0].getValue())))
            throw new CommandException(stringTable[9]);
            
        else if(commandParameters[1].getValue() == null
                || "".equals(commandParameters[1].getValue()))
            throw new CommandException(stringTable[8]);
            
        else if(commandParameters[2].getValue() == null
                || "".equals(commandParameters[2].getValue()))
            throw new CommandException(stringTable[31]);
        
        else if(stringTable[24].equalsIgnoreCase(commandParameters[0].getValue())
                && commandParameters[2].getValue().startsWith(stringTable[30]))
            throw new CommandException(stringTable[17]);
    }

    @Override
    public void execute() throws CommandException {
        // Reads the static flag once, so every later check in this call sees the same setting.
        boolean flowFlag = CommandParameter.flowFlag;
        try {
            if(commandParameters[0].getValue().equalsIgnoreCase(stringTable[24])) {
                
                // System profile
                // Update the system profile setting
                String original = SystemProfile.getProfileSetting(
                        commandParameters[1].getValue());
                
                values = new String[1];
                values[0] = original;
                
                // resolve any relative path references in the value
                if(commandParameters[2].getValue().startsWith(stringTable[0])
                        || commandParameters[2].getValue().startsWith(stringTable[18])
                        || commandParameters[2].getValue().startsWith(stringTable[12])
                        || commandParameters[2].getValue().startsWith(stringTable[20])) {
                    // Overwrites the parameter itself, so any later branch reached through
                    // flowFlag, and the catch message, see the resolved absolute name instead of
                    // the prefixed one.
                    commandParameters[2].setValue(UpdateUtils.getAbsoluteFilename(
                            commandParameters[2].getValue(), getVersion()));
                }
                
                Properties profile = SystemProfile.getProfileSettings(
                        ProfileConstants.ALL_SETTINGS);
                // The profile is stored only when appendPropertyValue reports a change.
                if(UpdateUtils.appendPropertyValue(profile,
                        commandParameters[1].getValue(),
                        commandParameters[2].getValue())) {

                    SystemProfile.setProfileSettings(profile);
                    SystemProfile.store();
                }
                // Without flowFlag the system target is final. With it, control falls into the
                // checks that follow.
                if(!flowFlag) {
                    executed = true;
                    return;
                }
            }

            if(commandParameters[0].getValue().equalsIgnoreCase(stringTable[35])) {
                // properties file located via a system profile setting
                File f = FileUtils.getFixedPath(SystemProfile.getProfileSetting(stringTable[16]));
                Parameters.checkDirectory(f, stringTable[32]);
                
                Properties profile = new Properties();
                PropertiesUtils.loadProfile(profile, f);
                
                String original = profile.getProperty(
                        commandParameters[1].getValue());
                
                values = new String[1];
                values[0] = original;

                // resolve any relative path reference in the value
                if(commandParameters[2].getValue().startsWith(stringTable[25])
                        || commandParameters[2].getValue().startsWith(stringTable[7])
                        || commandParameters[2].getValue().startsWith(stringTable[27])
                        || commandParameters[2].getValue().startsWith(stringTable[26])) {
                    commandParameters[2].setValue(UpdateUtils.getAbsoluteFilename(
                            commandParameters[2].getValue(), getVersion()));
                }
                
                if(UpdateUtils.appendPropertyValue(profile,
                        commandParameters[1].getValue(),
                        commandParameters[2].getValue())){
                    // The file is rewritten only when the append changed the property.
                    PropertiesUtils.storeProfile(profile, f);
                }

                if(!flowFlag) {
                    executed = true;
                    return;
                }
            }
                
            // user profile(s)
            UserProfile[] users = SystemProfile.getUserProfiles();
            // Sized to the current user count so that undo can pair values[i] with users[i].
            values = new String[users.length];
            for(int i = 0; i < users.length; i++) {
                
                Properties profile = users[i].getProfileSettings(
                        ProfileConstants.ALL_SETTINGS);

                String original = profile.getProperty(
                        commandParameters[1].getValue());
                
                values[i] = original;
                
                // resolve any relative path references in the value
                if(commandParameters[2].getValue().startsWith(stringTable[10])
                        || commandParameters[2].getValue().startsWith(stringTable[25])
                        || commandParameters[2].getValue().startsWith(stringTable[7])
                        || commandParameters[2].getValue().startsWith(stringTable[27])
                        || commandParameters[2].getValue().startsWith(stringTable[26])) {
                    // Yields one resolved path, or one per user. For example, with three users and
                    // three paths, user 1 gets paths[1]; with three users and one path, every user
                    // gets paths[0]. An empty result with at least one user throws on paths[0],
                    // and the catch block wraps it.
                    String[] paths = UpdateUtils.getAbsolutePaths(
                            commandParameters[2].getValue(), getVersion());

                    // use each user profile's own path when there is one
                    // path per user profile, otherwise the first path
                    if(paths.length != users.length) {
                        if(UpdateUtils.appendPropertyValue(profile,
                                commandParameters[1].getValue(), paths[0])) {
                            users[i].setProfileSettings(profile);
                            users[i].store();
                        }
                    } else {
                        if(UpdateUtils.appendPropertyValue(profile,
                                commandParameters[1].getValue(), paths[i])){
                            users[i].setProfileSettings(profile);
                            users[i].store();
                            // With flowFlag set, after a changed append of paths[i], paths[0] is
                            // appended as well and stored a second time.
                            if(flowFlag) {
                                if(UpdateUtils.appendPropertyValue(profile,
                                        commandParameters[1].getValue(), paths[0])) {
                                    users[i].setProfileSettings(profile);
                                    users[i].store();
                                }
                            }
                        }
                    }
                    
                    if(flowFlag) {
                        // Under flowFlag this appends the unresolved prefixed value too. The user
                        // branch never overwrites commandParameters[2].
                        if(UpdateUtils.appendPropertyValue(profile,
                                commandParameters[1].getValue(),
                                commandParameters[2].getValue())){
                            users[i].setProfileSettings(profile);
                            users[i].store();
                        }
                    }
                    
                } else {
                    if(UpdateUtils.appendPropertyValue(profile,
                            commandParameters[1].getValue(),
                            commandParameters[2].getValue())){
                        users[i].setProfileSettings(profile);
                        users[i].store();
                    }
                }

                // With flowFlag set, only the first user is processed, so the remaining values
                // entries stay null.
                if(flowFlag) break;
            }

            // Reached only when every branch that ran finished without throwing.
            executed = true;
            
        } catch (Exception e) {
            // Any failure, including an index or I/O error, is wrapped with the value, the
            // property and the target, and the original exception is kept as the cause.
            StringBuilder builder = new StringBuilder();
            builder.append(stringTable[21]);
            builder.append(commandParameters[2].getValue());
            builder.append(stringTable[6]);
            builder.append(commandParameters[1].getValue());
            builder.append(stringTable[5]);
            builder.append(commandParameters[0].getValue());
            throw new CommandException(builder.toString(), e);
        }
    }

    @Override
    public void undo() throws CommandException {
        // As in execute, the flag is read once. It decides whether undo falls through to the next
        // target and whether the user loop stops after one user.
        boolean flowFlag = CommandParameter.flowFlag;
        // Holds the value currently being restored, so the failure message can report it. It stays
        // null if the failure comes before any value is picked.
        String str = null;
        try {
            // If execute never set executed, undo changes nothing.
            if(executed) {
                // system profile
                if(commandParameters[0].getValue().equalsIgnoreCase(
                        stringTable[24])) {
                    str = values[0];
                    if(values[0] != null) {
                        SystemProfile.setProfileSetting(
                                commandParameters[1].getValue(), str);
                        SystemProfile.store();
                    } else {
                        // A setting that was absent before execute is restored as an empty string,
                        // not removed.
                        SystemProfile.setProfileSetting(
                                commandParameters[1].getValue(), "");
                        SystemProfile.store();
                    }
                    // The system target returns at once whatever flowFlag is, unlike execute,
                    // which can fall through.
                    return;
                }
                
                // properties file located via a system profile setting
                if(commandParameters[0].getValue().equalsIgnoreCase(
                		stringTable[35])) {
                    File f = FileUtils.getFixedPath(
                    		SystemProfile.getProfileSetting(stringTable[29]));
                    Parameters.checkDirectory(f, stringTable[15]);

                    Properties profile = new Properties();
                    PropertiesUtils.loadProfile(profile, f);
                    
                    if(values[0] != null) {
                    	profile.setProperty(commandParameters[1].getValue(), values[0]);
                    	if(flowFlag) {
                    		// Under flowFlag the restored property is removed again right after
                    		// being set, so the file ends without the key.
                    		profile.remove(commandParameters[1].getValue());
                    	}
                    } else {
                    	profile.remove(commandParameters[1].getValue());
                    }
                    
                    PropertiesUtils.storeProfile(profile, f);
                    if(!flowFlag) {
                        return;
                    }
                }
                
                UserProfile[] users = SystemProfile.getUserProfiles();
                // values[i] is matched to users[i] by position. More user profiles now than when
                // execute ran causes an index error, which the catch block wraps.
                for(int i = 0; i < users.length; i++) {
                
                    Properties profile = users[i].getProfileSettings(
                            ProfileConstants.ALL_SETTINGS);
                
                    str = values[i];
                    
                    if(str != null) {
                        profile.setProperty(commandParameters[1].getValue(), str);
                        if(flowFlag) {
                            // Under flowFlag the restored value is replaced with an empty string,
                            // the same result as when no prior value existed.
                            profile.setProperty(commandParameters[1].getValue(), "");
                        }
                    } else {
                        profile.setProperty(commandParameters[1].getValue(), "");
                    }
                    
                    // Each user is written back even when nothing was saved for it, so a property
                    // that was missing ends up present with an empty value.
                    users[i].setProfileSettings(profile);
                    users[i].store();
                    
                    if(flowFlag) break;
                }
            }
            
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            // The message combines the property, the value being restored (possibly null), and the
            // target.
            builder.append(stringTable[2]);
            builder.append(commandParameters[1].getValue());
            builder.append(stringTable[13]);
            builder.append(str);
            builder.append(stringTable[23]);
            builder.append(commandParameters[0].getValue());
            builder.append(stringTable[1]);
            throw new CommandException(builder.toString(), e);
        }
    }

    @Override
    public String getName() {
        return stringTable[34];
    }

    @Override
    public int getNumberOfParametersExpected() {
        // This count sizes the array in createNewCommandParameters, which fills slots 0 to 2.
        return 3;
    }

    @Override
    protected CommandParameter[] createNewCommandParameters() {
        CommandParameter[] newCommandParameters =
            new CommandParameter[getNumberOfParametersExpected()];
        // Only the target parameter gets a list of three options. The property name and the value
        // pass null in that position.
        newCommandParameters[0] = new CommandParameter(stringTable[14],
                new String[] {stringTable[24], stringTable[19], stringTable[35]});
        newCommandParameters[1] = new CommandParameter(stringTable[33], null);
        newCommandParameters[2] = new CommandParameter(stringTable[4], null);

        return newCommandParameters;
    }
}
