/*
 * Installs a macOS service as an install4j action. A static block fills a three-entry string table
 * through decodeStrings once, at class load. install logs one table entry with the class name,
 * builds service details from the absolute installation directory, and hands them with a fresh
 * DelayHandler to InstallMacService. It then logs another entry with the class name.
 */
package nz.co.aldazo.hms2.install4j.installation;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import nz.co.aldazo.hms2.client.MacServiceDetailsBashBuilder;
import nz.co.aldazo.hms2.client.ServiceDetails;
import nz.co.aldazo.hms2.install4j.handlers.DelayHandler;
import nz.co.aldazo.hms2.install4j.handlers.InstallMacService;
import nz.co.aldazo.hms2.install4j.handlers.InstallUtil;

public class InstallMacQuantumServiceAction extends AbstractInstallAction {
	/**
	 * Filled only by the static block; install reads all three indices.
	 */
	private static final String[] quantumActionStrings;

	static {
		String[] strings = new String[3];
		decodeStrings("", '\n', strings, 0);
		quantumActionStrings = strings;
	}

	/**
	 * Decodes the length-prefixed, XOR-masked chunks of the given text into the target array,
	 * starting at the given index, and returns the next free index.
	 */
	private static int decodeStrings(String encoded, char firstLength, String[] target, int index) {
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// Each character is XORed with a mask picked by its position modulo 7, so the mask
				// sequence restarts every seven characters of each chunk.
				switch (i % 7) {
					case 0:
						mask = 123;
						break;
					case 1:
						mask = 73;
						break;
					case 2:
						mask = 114;
						break;
					case 3:
						mask = 35;
						break;
					case 4:
						mask = 113;
						break;
					case 5:
						mask = 31;
						break;
					default:
						mask = 52;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			// Each decoded chunk fills the next slot, so the caller's array must have room for
			// every chunk in the text.
			target[index++] = new String(chars).intern();
			position += length;
			// Decoding stops once the chunk just read reaches the end of the text; otherwise the
			// character at the new position is read as the next chunk's length.
			if (position >= encoded.length()) {
				return index;
			}
			// the next chunk's length is stored in the character before it
			length = encoded.charAt(position);
			position++;
		}
	}

	@Override
	public boolean install(InstallerContext installerContext) throws UserCanceledException {
		InstallUtil.logUpdate(quantumActionStrings[1] + getClass().getName());
		DelayHandler delayHandler = new DelayHandler();
		// The details depend on where the product was installed, so they are built per run from
		// the installer context rather than at class load.
		ServiceDetails serviceDetails = MacServiceDetailsBashBuilder.getQuantumServiceDetails(installerContext.getInstallationDirectory().getAbsolutePath());
		
		// Table entry 2 is passed as the first constructor argument, alongside the details and the
		// handler.
		InstallMacService installMacService = new InstallMacService(quantumActionStrings[2], serviceDetails, delayHandler);
		installMacService.install(installerContext);

		InstallUtil.logUpdate(quantumActionStrings[0] + getClass().getName());

		// Reports success whenever the InstallMacService install call returns normally.
		return true;
	}

}
