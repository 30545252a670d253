package nz.co.aldazo.hms2.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.zalnoren.common.lang.StringUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.client.helpers.MacExecCommandUtil;
import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;

import org.apache.commons.lang.Validate;

@SuppressWarnings({"unused", "RedundantIfStatement", "SameParameterValue", "WeakerAccess"})
public class MacServiceBashManager  {

	public static final int NUM_ATTEMPTS = 20;
	private final ServiceDetails serviceDetails;

	public MacServiceBashManager(ServiceDetails serviceDetails) {
		this.serviceDetails = serviceDetails;
		Debug.debug(strings[6] + strings[45] + serviceDetails.getName() + strings[7] + serviceDetails.getLocation() + strings[60] + serviceDetails.getConfigFilename() + strings[43] + serviceDetails.getStatusFilename());
	}


	public void installService() throws ServiceException {
		String command = buildServiceCommand(serviceDetails.getLocation(), serviceDetails.getName(), strings[33]);
		try {
			execute(command);
			Debug.debug(strings[69] + serviceDetails.getName() + strings[22]);
			waitForServiceInstall();
		} catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().contains(strings[27])) {
				Debug.debug(strings[13] + serviceDetails.getName() + strings[77] + e.getMessage());
			} else {
				throw new ServiceException(strings[65] + serviceDetails.getName() + strings[74], e);
			}
		}
	}


	public void uninstallService() throws ServiceException {
		String command = buildServiceCommand(serviceDetails.getLocation(), serviceDetails.getName(), strings[8]);
		try {
			execute(command);
			Debug.debug(strings[23] + serviceDetails.getName() + strings[22]);
			waitForServiceUninstall();
		} catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().contains(strings[44])) {
				Debug.debug(strings[15] + serviceDetails.getName() + strings[77] + e.getMessage());
			} else {
				throw new ServiceException(strings[57] + serviceDetails.getName() + strings[74], e);
			}
		}
	}


	public void startSystemTray() throws ServiceException {
		try {
			Runtime.getRuntime().exec(strings[32]).waitFor();
		} catch (Exception ex) {
			throw new ServiceException(strings[68], ex);
		}
	}

	private String buildServiceCommand(String location, String serviceName, String serviceAction) {
		StringBuilder builder = new StringBuilder();
		builder.append(strings[47]).append(location.replaceAll(" ", strings[35])).append(strings[25]).append(serviceName).append(" ").append(serviceAction);
		System.out.println(builder.toString());
		return builder.toString();
	}

	private String buildStatusCommand(String location, String serviceName) {
		StringBuilder builder = new StringBuilder();
		builder.append(strings[76]).append(location.replaceAll(" ", strings[61])).append(strings[56]).append(serviceName).append(strings[59]);
		return builder.toString();
	}

	public void startService() throws ServiceException {
		String command = buildServiceCommand(serviceDetails.getLocation(), serviceDetails.getName(), strings[49]);
		try {
			execute(command);
			Debug.debug(strings[19] + serviceDetails.getName() + strings[22]);
			waitForServiceStart();
		} catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().contains(strings[28])) {
				Debug.debug(strings[46] + serviceDetails.getName() + strings[77] + e.getMessage());
			} else {
				throw new ServiceException(strings[55] + serviceDetails.getName() + strings[74], e);
			}
		}
		InterProcessCommunicator.stopServer();
		if (!waitForServiceStart()) {
			throw new ServiceException(strings[17]);
		}
		if (isNtService()) {
			saveRunMode(Client.Mode.NT_SERVICE);
		}
	}

	public void stopService() throws ServiceException {
		String command = buildServiceCommand(serviceDetails.getLocation(), serviceDetails.getName(), strings[0]);
		try {
			execute(command);
			Debug.debug(strings[52] + serviceDetails.getName() + strings[38]);
			waitForServiceStop();
		} catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().contains(strings[31])) {
				Debug.debug(strings[41] + serviceDetails.getName() + strings[53] + e.getMessage());
				return;
			} else {
				throw new ServiceException(strings[9] + serviceDetails.getName() + strings[54], e);
			}
		}
	}

	public boolean isServiceInstalled() throws ServiceException {
		String command = buildStatusCommand(serviceDetails.getLocation(), serviceDetails.getName());
		try {
			execute(command);
			Debug.debug(strings[40] + serviceDetails.getName() + strings[26]);
		} catch (IOException e) {
			if (e.getMessage() != null) {
				if (e.getMessage().contains(strings[18])) {
					return false;
				}
				if (e.getMessage().contains(strings[64])) {
					return true;
				}
			}
			throw new ServiceException(strings[20] + serviceDetails.getName() + strings[67], e);
		}
		return true;
	}

	public boolean isServiceStarted() throws ServiceException {
		String command = buildStatusCommand(serviceDetails.getLocation(), serviceDetails.getName());
		try {
			execute(command);
			Debug.debug(strings[48] + serviceDetails.getName() + strings[34]);
		} catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().contains(strings[42])) {
				return false;
			}
			Debug.debug(strings[50] + serviceDetails.getName() + strings[71], e);
			return isServiceListed();
		}
		return true;
	}

	public boolean isServiceStartedForRunningService() throws ServiceException {
		return isServiceStarted();
	}

	private List<String> filterLines(String file, final String filter) {
		return Arrays.stream(file.split("\n")).filter(line -> line.contains(filter)).collect(Collectors.toList());
	}

	private boolean isServiceListed() throws ServiceException {
		try {
			String output = execute(strings[2]);
			Path path = Paths.get(serviceDetails.getLocation());
			return !filterLines(output, path.getFileName().toString()).isEmpty();
		} catch (IOException e) {
			throw new ServiceException(strings[39], e);
		}
	}

	private boolean waitForServiceStart() {
		for (int i = 0; i < NUM_ATTEMPTS; i++) {
			try {
				if (isServiceStartedForRunningService()) {
					Debug.debug(strings[16] + serviceDetails.getName() + strings[5] + i * 300 + strings[29]);
					return true;
				}
			} catch (ServiceException ignored) {
			}
			try {
				Thread.sleep(300L);
			} catch (InterruptedException ignored) {
			}
		}
		Debug.debug(strings[73] + serviceDetails.getName() + strings[5] + 6000 + strings[29]);
		return false;
	}

	private boolean waitForServiceStop() {
		for (int i = 0; i < NUM_ATTEMPTS; i++) {
			try {
				if (!isServiceStarted()) {
					Debug.debug(strings[58] + serviceDetails.getName() + strings[5] + i * 300 + strings[29]);
					return true;
				}
			} catch (ServiceException ignored) {
			}
			try {
				Thread.sleep(300L);
			} catch (InterruptedException e) {
			}
		}
		Debug.debug(strings[21] + serviceDetails.getName() + strings[5] + 6000 + strings[29]);
		return false;
	}

	private boolean waitForServiceInstall() {
		for (int i = 0; i < NUM_ATTEMPTS; i++) {
			try {
				if (isServiceInstalled()) {
					Debug.debug(strings[75] + serviceDetails.getName() + strings[5] + i * 300 + strings[29]);
					return true;
				}
			} catch (ServiceException ignored) {
			}
			try {
				Thread.sleep(300L);
			} catch (InterruptedException ignored) {
			}
		}
		Debug.debug(strings[66] + serviceDetails.getName() + strings[5] + 6000 + strings[29]);
		return false;
	}

	private boolean waitForServiceUninstall() {
		for (int i = 0; i < NUM_ATTEMPTS; i++) {
			try {
				if (!isServiceInstalled()) {
					Debug.debug(strings[4] + serviceDetails.getName() + strings[3] + i * 300 + strings[62]);
					return true;
				}
			} catch (ServiceException ignored) {
			}
			try {
				Thread.sleep(300L);
			} catch (InterruptedException ignored) {
			}
		}
		Debug.debug(strings[37] + serviceDetails.getName() + strings[5] + 6000 + strings[29]);
		return false;
	}

	private void saveRunMode(Client.Mode value) throws ServiceException {
		try {
			SystemProfile.setProfileSetting(strings[12], value.toString());
			SystemProfile.store();
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	private boolean isNtService() {
		return serviceDetails.getName().equals(strings[36]);
	}

	public String execute(String command) throws IOException {
		Validate.isTrue(StringUtils.isNotBlank(command), strings[63]);
		return execCommand(new String[]{strings[24], strings[11], strings[51] + command});
	}

	private String execCommand(String[] command) throws IOException {
		return new MacExecCommandUtil().execCommand(command);
	}

	private static final String[] strings;

	private static final String dataDir;

	static {
		String[] ss = new String[78];
		int count = decodeParts("", '\u0004', ss, 0);
		decodeParts("", '\u0003', ss, count);
		strings = ss;
		// create the data directory
		dataDir = System.getProperty(strings[10]) + strings[72];
		File file = new File(dataDir);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Debug.debug(strings[14] + dataDir + strings[1]);
			}
		} else if (file.isFile()) {
			Debug.debug(strings[70] + dataDir + strings[30]);
		}
	}

	// Splits the packed data into pieces, each preceded by its length char, and decodes them in order
	private static int decodeParts(String data, char firstLength, String[] target, int index) {
		int length = data.length();
		int partLength = firstLength;
		int position = -1;
		while (true) {
			position++;
			target[index++] = decode(data.substring(position, position + partLength));
			position += partLength;
			if (position >= length) {
				return index;
			}
			partLength = data.charAt(position);
		}
	}

	private static String decode(String encoded) {
		char[] cs = encoded.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 11;
					break;
				case 1:
					key = 24;
					break;
				case 2:
					key = 66;
					break;
				case 3:
					key = 107;
					break;
				case 4:
					key = 70;
					break;
				case 5:
					key = 12;
					break;
				default:
					key = 113;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

}
