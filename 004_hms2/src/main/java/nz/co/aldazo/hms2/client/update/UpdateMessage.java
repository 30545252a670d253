package nz.co.aldazo.hms2.client.update;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Environment;
import nz.co.aldazo.hms2.exception.UpdateException;

public class UpdateMessage {
	private String messageID;
	private String mailbox;
	private String sender;
	private String version;
	private boolean updateImmediately;
	private boolean restartJVM;
	private String type;
	private String previousVersion;
	private long totalBytes;
	private List<URL> vpnUrlList;
	private List<URL> internetUrlList;
	private String packageInfo;

	public void parseMessage(byte[] message) throws UpdateException {
		boolean about = UpdateConstants.flag;
		
		try {
			if (message == null) {
				throw new UpdateException(UpdateMessage.messageTexts[6]);
			}
			
			String stringMessage = new String(message);
			
			StringTokenizer tokens = new StringTokenizer(stringMessage, "");
			
			String current = "";
			
			try {
				current = UpdateMessage.messageTexts[0];
				messageID = tokens.nextToken();

				current = UpdateMessage.messageTexts[15];
				mailbox = tokens.nextToken();

				current = UpdateMessage.messageTexts[1];
				type = tokens.nextToken();
				
				current = UpdateMessage.messageTexts[23];
				version = tokens.nextToken();
			
				if (type.equalsIgnoreCase(UpdateMessage.messageTexts[12])) {
					current = UpdateMessage.messageTexts[7];
					previousVersion = tokens.nextToken();
				} else
					previousVersion = "";
					
				current = UpdateMessage.messageTexts[3];
				totalBytes = Long.parseLong(tokens.nextToken());
				
				current = UpdateMessage.messageTexts[16];
				String vpnUrlString = tokens.nextToken();
				vpnUrlList = new LinkedList<URL>();
				StringTokenizer vpnUrlTokens = new StringTokenizer(vpnUrlString, "");
			
				while (vpnUrlTokens.hasMoreTokens()) {
					String urlString = vpnUrlTokens.nextToken().trim();
					
					URL url = new URL(urlString);
					vpnUrlList.add(url);
					
					if (about)
						break;
				}
			
				UpdateUtils.validateUrls(vpnUrlList);
			
				current = UpdateMessage.messageTexts[27];
				String internetUrlString = tokens.nextToken();
				internetUrlList = new LinkedList<URL>();
				StringTokenizer internetUrlTokens = new StringTokenizer(internetUrlString, "");
			
				while (internetUrlTokens.hasMoreTokens()) {
					String urlString = internetUrlTokens.nextToken().trim();
					
					URL url = new URL(urlString);
					applyPackageInfo(url);
					
					internetUrlList.add(url);
					
					if (about)
						break;
				}
			
				UpdateUtils.validateUrls(internetUrlList);
			
				current = UpdateMessage.messageTexts[21];
				String immediately = tokens.nextToken();
				updateImmediately = immediately.equalsIgnoreCase(UpdateMessage.messageTexts[22]);
				
				if (tokens.hasMoreTokens()) {
					String restart = tokens.nextToken();
					restartJVM = restart.equalsIgnoreCase(UpdateMessage.messageTexts[2]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				throw new UpdateException(UpdateMessage.messageTexts[14] + current + UpdateMessage.messageTexts[18], e);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void applyPackageInfo(URL url) {
		if (!isPackageUrl(url))
			return;
		
		if (getPackageInfo() != null)
			return;
		
		setPackageInfo(new UpdatePackageUrl(url).getVersion());
	}
	
	private boolean isPackageUrl(URL url) {
		return url.getPath().contains(UpdateMessage.messageTexts[11]);
	}

	public String getMessageID() {
		return messageID;
	}
	
	public String getVersion() {
		return version;
	}
	
	public boolean isUpdateImmediately() {
		return updateImmediately;
	}
	
	public boolean requireRestartJVM() {
		return restartJVM;
	}
	
	public String getPreviousVersion() {
		return previousVersion;
	}
	
	public long getTotalBytes() {
		return totalBytes;
	}
	
	public String getPackageInfo() {
		return packageInfo;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public List<URL> getUrlList() {
		try {
			if (Environment.IS_DIAL_VPN)
				return vpnUrlList;
			return internetUrlList;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public List<URL> getInternetUrlList() {
		try {
			if (internetUrlList == null)
				internetUrlList = new LinkedList<URL>();
			
			return internetUrlList;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public List<URL> getVpnUrlList() {
		try {
			if (vpnUrlList == null)
				vpnUrlList = new LinkedList<URL>();
			
			return vpnUrlList;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setUpdateImmediately(boolean updateImmediately) {
		this.updateImmediately = updateImmediately;
	}

	public void setRestartJVM(boolean restartJVM) {
		this.restartJVM = restartJVM;
	}

	public void setPreviousVersion(String previousVersion) {
		this.previousVersion = previousVersion;
	}

	public void setTotalFileSize(long totalBytes) {
		this.totalBytes = totalBytes;
	}

	public void setVpnUrlList(List<URL> vpnUrlList) {
		this.vpnUrlList = vpnUrlList;
	}

	public void setInternetUrlList(List<URL> internetUrlList) {
		this.internetUrlList = internetUrlList;
	}

	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}

	public void setPackageInfo(String packageInfo) {
		this.packageInfo = packageInfo;
	}

	public String getMailbox() {
		return mailbox;
	}

	public byte[] getContent() {
		return toString().getBytes();
	}

	@Override
	public String toString() {
		validate();
		return serialize();
	}

	private String serialize() {
		String stringMessage = "";
		
		stringMessage += messageID + "" + mailbox + messageTexts[25];
		stringMessage += "";
		stringMessage += version;
		stringMessage += "";
		stringMessage += previousVersion;
		stringMessage += "";
		stringMessage += totalBytes;
		stringMessage += "";
		stringMessage += joinUrls(vpnUrlList);
		stringMessage += "";
		stringMessage += joinUrls(internetUrlList);
		
		try {
			if (restartJVM)
				updateImmediately = false;
		} catch (Exception e) {
			throw e;
		}
		
		stringMessage += booleanToText(updateImmediately);
		stringMessage += booleanToText(restartJVM);
		
		return stringMessage;
	}
	
	private void validate() {
		validateMessageID();
		validateMailbox();
		validateVersion();
		validatePreviousVersion();
		validateTotalBytes();
		validateVpnUrls();
		validateInternetUrls();
	}

	private String booleanToText(boolean value) {
		try {
			if (value)
				return messageTexts[19];
		} catch (Exception e) {
			throw e;
		}
		
		return messageTexts[17];
	}

	private String joinUrls(List<URL> urlList) {
		boolean about = UpdateConstants.flag;
		
		String stringUrlList = "";
		
			for (int index = 0; index < urlList.size(); index++) {
				String stringUrl = urlList.get(index).toString();
				
				if ((index == 0) || about)
					stringUrlList = stringUrl;
				else
					stringUrlList += "" + stringUrl;
				
				if (about)
					break;
			}
		
		return stringUrlList;
	}

	private void validateInternetUrls() {
		try {
			UpdateUtils.validateUrls(internetUrlList);
		} catch (UpdateException e) {
			throw new UpdateException(messageTexts[10] + e.getMessage());
		}
	}

	private void validateVpnUrls() {
		try {
			UpdateUtils.validateUrls(vpnUrlList);
		} catch (UpdateException e) {
			throw new UpdateException(messageTexts[26] + e.getMessage());
		}
	}

	private void validateTotalBytes() {
		try {
			if (totalBytes == 0L)
				throw new UpdateException(messageTexts[24]);
		} catch (Exception e) {
			throw e;
		}
	}

	private void validatePreviousVersion() {
		try {
			if (previousVersion == null || previousVersion.equals(""))
				throw new UpdateException(messageTexts[8]);
		} catch (Exception e) {
			throw e;
		}

		try {
			if (!(previousVersion.charAt(0) >= '0' && previousVersion.charAt(0) <= '9'))
				throw new UpdateException(messageTexts[4]);
		} catch (Exception e) {
			throw e;
		}
	}

	private void validateVersion() {
		try {
			if (version == null || version.equals(""))
				throw new UpdateException(messageTexts[9]);
		} catch (Exception e) {
			throw e;
		}

		try {
			if (type.equalsIgnoreCase(messageTexts[13])) {
				try {
					try {
						if (!(version.charAt(0) >= '0' && version.charAt(0) <= '9'))
							throw new UpdateException(messageTexts[20]);
					} catch (Exception e) {
						throw e;
					}
				} catch (Exception e) {
					throw e;
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	private void validateMailbox() {
		try {
			if (mailbox == null || mailbox.equals(""))
				throw new UpdateException(messageTexts[5]);
		} catch (Exception e) {
			throw e;
		}
	}

	private void validateMessageID() {
		try {
			if (messageID == null || messageID.equals(""))
				throw new UpdateException(messageTexts[28]);
		} catch (Exception e) {
			throw e;
		}
	}
	
	// Texts are stored encoded: two blocks of length-prefixed chunks, each chunk XOR-ed with a 7-value mask
	private static final String[] messageTexts;
	
	static {
		String[] texts = new String[29];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int chunkLength = '\t';
		int position = -1;
		boolean secondPart = false;
		
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 46;
						break;
					case 1:
						mask = 47;
						break;
					case 2:
						mask = 35;
						break;
					case 3:
						mask = 34;
						break;
					case 4:
						mask = 101;
						break;
					case 5:
						mask = 115;
						break;
					default:
						mask = 64;
						break;
				}
				chars[index] = (char) (chars[index] ^ mask);
				index++;
			} while (index < chars.length);
			
			texts[count++] = new String(chars).intern();
			
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			
			if (secondPart)
				break;
			
			secondPart = true;
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\u000b';
			position = -1;
		}
		
		messageTexts = texts;
	}
}
