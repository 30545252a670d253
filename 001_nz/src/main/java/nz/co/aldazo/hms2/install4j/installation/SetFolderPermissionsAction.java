package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;

import java.nio.file.Path;
import java.nio.file.Paths;

import nz.co.aldazo.hms2.commandline.ApacheCommandLineRunner;
import nz.co.aldazo.hms2.commandline.CommandLineRunner;
import nz.co.aldazo.hms2.exception.CommandLineException;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

/**
 * Class sets the access permissions for a folder during installation
 */
public class SetFolderPermissionsAction extends AbstractInstallAction {

	private static final String ICACLS;
	private static final String ICACLS_FULL;
	private String icaclsCmd;
	
	@Override
	public boolean install(InstallerContext context) {
		InstallUtil.logUpdate(DEC_SFP[14] + this.getClass().getName());

		String resourceFolder = (String)context.getVariable(DEC_SFP[23]); 
		String indFolder = (String)context.getVariable(DEC_SFP[4]);
	
		try {
			icaclsCmd = DEC_SFP[17];
			if (checkFolderExists(resourceFolder)) {
				applyPermissions(resourceFolder);
			}
		} catch (CommandLineException cle) {
			throw cle;
		}
		
		try {
			if (checkFolderExists(indFolder)) {
				applyPermissions(indFolder);
			}
		    
		} catch (CommandLineException cle) {
			throw cle;
		}
		
		InstallUtil.logUpdate(DEC_SFP[19] + this.getClass().getName());
		return true;
	}
	
	/**
	 * Check if this Folder exists
	 * 
	 * @param folder
	 * @return
	 */
	private boolean checkFolderExists(final String folder) {
		Path path = Paths.get(folder);
		
		try {
			if (path.toFile().exists()) {
				return true;
			}
		} catch (CommandLineException cle) {
			throw cle;
		}
		
		InstallUtil.logUpdateError(DEC_SFP[18] + folder + DEC_SFP[25]);
		return false;
		
	}
	
	/**
	 * Set the access permissions for the folder
	 * 
	 * @param folder
	 */
	private void applyPermissions(final String folder) {
		InstallUtil.logUpdate(DEC_SFP[10] + folder + DEC_SFP[6]);
		
		int returnValue = 0;
		
		CommandLineRunner commandLineRunner = new ApacheCommandLineRunner();
		
		try {
			returnValue = commandLineRunner.runSystemCommand(icaclsCmd, new String[]{folder, DEC_SFP[20], DEC_SFP[9], DEC_SFP[5]});
		} catch (CommandLineException cle) {
			try {				
				InstallUtil.logUpdateError(
						DEC_SFP[3] + icaclsCmd + DEC_SFP[16]
						+ cle.getMessage() + DEC_SFP[11] + cle.getCause().getMessage());
			
				if (!DEC_SFP[21].equals(icaclsCmd)) {
					icaclsCmd = ICACLS_FULL;
					returnValue = commandLineRunner.runSystemCommand(icaclsCmd, new String[]{folder, DEC_SFP[1], DEC_SFP[22], DEC_SFP[15]});
				}
			} catch (Exception e) {
				InstallUtil.logUpdateError(
						DEC_SFP[12] + icaclsCmd + DEC_SFP[0]
						+ e.getMessage() + DEC_SFP[8] + e.getCause().getMessage());
			}
		}
		
		try {
			if (returnValue != 0){
				InstallUtil.logUpdateError(DEC_SFP[13] + icaclsCmd + DEC_SFP[2] + returnValue);
			}
		} catch (CommandLineException cle) {
			throw cle;
		}
	}
	
	private final static String[] DEC_SFP;
	static {
		String[] dec = new String[26];
		int nj = 0;
		// two packed strings of length-prefixed segments, each masked with a repeating 7-value XOR key
		String[] packedParts = {"", ""};
		char[] firstSegments = {'\u000b', '\u001e'};
		for (int part = 0; part < packedParts.length; part++) {
			String packed = packedParts[part];
			char segment = firstSegments[part];
			int pos = -1;
			do {
				pos++;
				char[] chars = packed.substring(pos, pos + segment).toCharArray();
				int i = 0;
				do {
					int mask;
					switch (i % 7) {
						case 0:
							mask = 44;
							break;
						case 1:
							mask = 48;
							break;
						case 2:
							mask = 29;
							break;
						case 3:
							mask = 114;
							break;
						case 4:
							mask = 78;
							break;
						case 5:
							mask = 2;
							break;
						default:
							mask = 80;
							break;
					}
					chars[i] = (char) (chars[i] ^ mask);
					i++;
				} while (i < chars.length);
				dec[nj++] = new String(chars).intern();
				pos += segment;
				if (pos < packed.length()) {
					segment = packed.charAt(pos);
				}
			} while (pos < packed.length());
		}
		DEC_SFP = dec;
		ICACLS_FULL = DEC_SFP[24];
		ICACLS = DEC_SFP[7];
	}
}
