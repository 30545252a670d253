/*
 * Reacts to certificate-expiring events from a GRAKeyManager. Using the days left, the third-party
 * flag, a per-user renewal flag and system thresholds, it does one of four things: nothing, an
 * event-log entry, a one-time admin expiry message, or a reissue request. A reissue goes through
 * GRAClientSecurityHandler. Any certificates it returns are imported into the key manager, the
 * security store is backed up, and the certificate is activated and its online copy looked up. The
 * temporary transaction and key-pair data are then deleted. All messages, setting names and
 * aliases come from stringTable, which the static initializer fills once when the class loads.
 */
package nz.co.aldazo.hms2.security;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

import net.zalnoren.gra.response.GetCaInfoExtResponse;
import net.zalnoren.gra.util.GraUtils;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.PendingCertException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.processor.MessageProcessor;

/**
 * Holds no instance state; any memory between events lives in the key manager and the user
 * profile.
 */
public class GRACertificateListener implements CertificateExpiringListener  {

	@Override
	public void onCertificateExpiring(CertificateExpiringEvent event) {
		
		String certificateAlias;
		// Stays null unless a reissue request returns certificates; a non-null value is what
		// starts the import and activation steps at the end.
		X509Certificate[] newCertificates = null;
		GRAClientSecurityHandler securityHandler = GRAClientSecurityHandler.getInstance();
		// The event source is cast to GRAKeyManager, so an event from any other source type fails
		// here with ClassCastException.
		GRAKeyManager keyManager = (GRAKeyManager) event.getSource();
		UserProfile userProfile = keyManager.getUserProfile();	
		boolean isRenewalCertificate;
		
		// The event type picks the alias and which profile setting holds that alias's renewal
		// flag, with false passed as the default.
		if (event.getType().equals(stringTable[46])){
			certificateAlias = stringTable[34];
			isRenewalCertificate = Utils.getBooleanValue(userProfile.getProfileSetting(stringTable[60]), false);
		}
		else{			
			certificateAlias = stringTable[45];
			isRenewalCertificate = Utils.getBooleanValue(userProfile.getProfileSetting(stringTable[25]), false);
		}	

		// If the key manager already reports an import file for this alias, the event is dropped
		// without any reissue or message.
		if (keyManager.isImportFileExists(certificateAlias)){
			return;
		}

		if (Debug.isDebugMode(GRACertificateListener.class)) {						
			Debug.debug(keyManager.getUserProfile().getName() + stringTable[49] + certificateAlias + stringTable[26] + event.getDaysToExpiry() + stringTable[13]);
		}

		//third party certificate
		if (event.isThirdParty()) {
			// Renewal certificates, and certificates at or under the first threshold (default 7),
			// go on to reissue. Otherwise the days are checked against further thresholds. With
			// the defaults, 20 days is above 7, not above 28, and above 7 again, so an expiry
			// message is created. 40 days returns at the first check.
			if (!isRenewalCertificate && event.getDaysToExpiry() > Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[39]), 7)){
				if (event.getDaysToExpiry() > Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[3]), 28)){
					return;
				}
				
				if (event.getDaysToExpiry() > Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[16]), 28)){
					return;
				}
				
				if (event.getDaysToExpiry() > Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[7]), 7)){
					createThirdPartyExpiryMessage(keyManager, event.getDaysToExpiry());
				}			
				return;
			}

			// A third-party reissue is always forced (true) and uses the key size reported for the
			// issuing CA.
			try {				
				String caCommonName = securityHandler.getIssuerDN(keyManager.getUserProfile(), certificateAlias);
				GetCaInfoExtResponse caInfo = securityHandler.getCaInfoByDn(userProfile, caCommonName);
				newCertificates = requestReissueCertificate(isRenewalCertificate, keyManager.getUserProfile(), certificateAlias, true, caInfo.getKeysize());				
			}
			catch (PendingCertException e) {
				Log.getDefaultEventLog().log(stringTable[48] + keyManager.getUserProfile().getName() + stringTable[63] + keyManager.getUserProfile().getName() + stringTable[31], e);
				// A pending request leaves newCertificates null, so the import and activation
				// steps below are skipped for this event.
				GraUtility.storePendingSettings(keyManager.getUserProfile(), null, null);
			}
			catch (nz.co.aldazo.hms2.exception.SecurityException e) {
				Log.getDefaultErrorLog().log(
						(isRenewalCertificate ? stringTable[10] : stringTable[61]) + stringTable[47] + keyManager.getUserProfile().getName() + stringTable[38] 
								+ certificateAlias + stringTable[56], e);
			}
			catch (UserNotFoundException e) {
				// Unlike the non-third-party branch, there is no general Exception catch here, so
				// other runtime exceptions leave this method.
				Log.getDefaultErrorLog().log(
						(isRenewalCertificate ? stringTable[0] : stringTable[54]) + stringTable[52] + keyManager.getUserProfile().getName() + stringTable[43] 
								+ certificateAlias + stringTable[42], e);
			}
		} else {		
			//non third party certificate
			if (!isRenewalCertificate && event.getDaysToExpiry() > Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[50]), 7)){	
				// Reached only for non-renewal certificates above the first threshold. Past the
				// second threshold (default 28) nothing happens; otherwise only an event-log entry
				// is written, and no reissue is attempted.
				if (event.getDaysToExpiry() > Utils.getIntValue(SystemProfile.getProfileSetting(stringTable[21]), 28)){
					return;
				}

				Log.getDefaultEventLog().log(stringTable[5] + keyManager.getUserProfile().getName() + stringTable[33] 
						+ Utils.getIntValue(SystemProfile.getProfileSetting( stringTable[12]), 7));
				return;
			}

			try {
				//check if the key size or ca needs to be changed 
				String caCommonName = securityHandler.getIssuerDN(keyManager.getUserProfile(), certificateAlias);
				GetCaInfoExtResponse caInfo = securityHandler.getCaInfoByDn(keyManager.getUserProfile(), caCommonName);
				String caInfoKeyName = GraUtils.toX500PrincipalString(caCommonName);
				String caInfoCaName  = GraUtils.toX500PrincipalString(keyManager.getIssuerDNBCDN(certificateAlias, userProfile.getPassphrase()));
				int newKeyLength = caInfo.getKeysize();
				int currentKeyLength = keyManager.getKeySize(certificateAlias,userProfile.getPassphrase());

				// A reissue is forced when the issuer principal held for the alias differs from
				// the CA's name, ignoring case, or when the key sizes differ. Otherwise the CA's
				// reissue-required flag decides.
				if (!caInfoKeyName.equalsIgnoreCase(caInfoCaName) || newKeyLength != currentKeyLength){
					newCertificates = requestReissueCertificate(isRenewalCertificate, keyManager.getUserProfile(), certificateAlias, true, newKeyLength);
				}
				else{
					newCertificates = requestReissueCertificate(isRenewalCertificate, keyManager.getUserProfile(), certificateAlias, caInfo.isReIssuerRequired(), newKeyLength);
				}
			}
			catch (PendingCertException e) {
				Log.getDefaultEventLog().log(stringTable[35]  + keyManager.getUserProfile().getName() + stringTable[37] + keyManager.getUserProfile().getName() + stringTable[28], e);
				GraUtility.storePendingSettings(keyManager.getUserProfile(), null, null);
			}
			catch (nz.co.aldazo.hms2.exception.SecurityException e) {
				Log.getDefaultErrorLog().log(
						(isRenewalCertificate ? stringTable[0] : stringTable[54]) + stringTable[52] + keyManager.getUserProfile().getName() + stringTable[43] 
										+ certificateAlias + stringTable[36], e);	
			}
			catch (Exception e) {
				Log.getDefaultErrorLog().log(
						(isRenewalCertificate ? stringTable[0] : stringTable[54]) + stringTable[52] + keyManager.getUserProfile().getName() + stringTable[43] 
										+ certificateAlias + stringTable[4], e);	
			}
		}

		if (newCertificates != null) {
			// The import, the renewal setting and the backup run in that order. Any failure
			// returns at once, skipping activation and leaving the temporary transaction and
			// key-pair data in place.
			try {
				keyManager.completeReissueKeyImportRequest(newCertificates, keyManager.getUserProfile().getPassphrase(), certificateAlias);
				if (isRenewalCertificate){
					saveRenewalSetting(userProfile, certificateAlias);
				}					

				securityHandler.backupSecurity(keyManager);
			}
			catch (Exception e){
				Log.getDefaultErrorLog().log((isRenewalCertificate ? stringTable[0] : stringTable[54]) 
						+ stringTable[18] + keyManager.getUserProfile().getName() + stringTable[8] 
				                                                                        + certificateAlias + stringTable[4], e);
				return;
			}

			// Activation uses the first certificate of the returned array. The online certificate
			// is checked only when activation reports success; a false result or a
			// SecurityException is only logged.
			try {
				//activate the certificate
				if (securityHandler.activateCertificate(certificateAlias, keyManager.getUserProfile(), keyManager, newCertificates[0])) {
					//check that an online certificate is available
					checkOnlineCertificate(keyManager, certificateAlias);
				}
				else {
					Log.getDefaultErrorLog().log(stringTable[22] + keyManager.getUserProfile().getName() + stringTable[30] + certificateAlias + stringTable[15]);
				}
			} catch (nz.co.aldazo.hms2.exception.SecurityException e) {
				Log.getDefaultErrorLog().log(stringTable[1] + keyManager.getUserProfile().getName() + stringTable[30]
				                                                                                            + certificateAlias + stringTable[14], e);
			}

			// Runs after the activation attempt whatever its logged outcome, removing the
			// temporary data for this alias.
			keyManager.deleteTmpTrxId(certificateAlias, stringTable[44]);
			keyManager.deleteTmpKeyPair(certificateAlias, stringTable[9]);

		}
		return;
	}




	/*
	 * Saves the renewal setting for the given certificate alias in the user profile.
	 */
	private void saveRenewalSetting(UserProfile userProfile, String certAlias) {

		String settingName = stringTable[32];

		if (certAlias == stringTable[19]) {
			settingName = stringTable[27];
		}

		// The flag is written first and then the whole profile is stored; a failed store is logged
		// and not retried.
		userProfile.setProfileSetting(settingName, stringTable[51]);
		try {
			userProfile.store();
		} catch (IOException e) {
			Log.getDefaultErrorLog().log(stringTable[20] + settingName + stringTable[23] + userProfile.getName() + stringTable[24] + certAlias + stringTable[55], e);
		}
	}

	/**
	 * Looks up the current online certificate for the user's mailbox, encryption or signature
	 * depending on the alias. The result is discarded and any exception is logged, so this never
	 * affects the caller.
	 */
	private void checkOnlineCertificate(GRAKeyManager keyManager, String certAlias) {

		try {
			String messagingId = keyManager.getUserProfile().getMessaging().getMailbox();
			if (stringTable[19].equals(certAlias)){
				GRACertificateManager.getGRAInstance().getCurrentOnlineEncryptionCertificate(messagingId);
			}
			else {
				GRACertificateManager.getGRAInstance().getCurrentOnlineSignatureCertificate(messagingId);
			}
		} 
		catch (Exception e) {
			Log.getDefaultErrorLog().log(stringTable[41] + keyManager.getUserProfile().getName() + stringTable[30] + certAlias + stringTable[2], e);
		} 

	}

	/**
	 * Adds a debug trace for renewal certificates only. PendingCertException and SecurityException
	 * pass through to the caller's catch blocks.
	 */
	private X509Certificate[] requestReissueCertificate(boolean isRenewalCertificate, UserProfile userProfile, String certificateAlias, boolean reIssueCertificate, int keySize) 
	throws PendingCertException, nz.co.aldazo.hms2.exception.SecurityException 
	{
		if (isRenewalCertificate && Debug.isDebugMode(this.getClass()))	{			
			Debug.debug(userProfile.getName() + stringTable[30] + certificateAlias + stringTable[6]);
		}

		return GRAClientSecurityHandler.getInstance().handleRequestReissueCertificate(userProfile, certificateAlias, reIssueCertificate, keySize);
	}

	private void createThirdPartyExpiryMessage(GRAKeyManager keyManager, int daysTillExpiry){
		// This key-manager flag is set at the end only after the message file is written, so a
		// failure earlier is retried on a later event.
		if (keyManager.isThirdPartyCertExpiryMessageCreated()) {
			return;
		}

		try {
			UserProfile userProfile = keyManager.getUserProfile();				
			MessageSpecManager specManager = userProfile.getMessageSpecManager();
			MessageSpec spec = specManager.getAdminMessageSpec(stringTable[59]);
			MessageProcessor processor = specManager.createMessageProcessor(spec);
			String sendDirectory = specManager.getSendDirectory();

			MessageProxy messageProxy = new MessageProxy();
			// The content joins the mailbox with the days left, so each message reflects the day
			// it was created.
			messageProxy.setContent((userProfile.getMessaging().getMailbox() + stringTable[57] + daysTillExpiry + stringTable[17]).getBytes());
			messageProxy.setSender(userProfile.getMessaging().getMailbox());
			messageProxy.setRecipient(spec.getRecipient());
			messageProxy.setSigner(userProfile.getMessaging().getMailbox());
			messageProxy.setApplicationType(stringTable[62]);
			messageProxy.setMessageType(stringTable[62]);
			messageProxy.setFilename(userProfile.getMessaging().getMailbox() + stringTable[29]);
			messageProxy.setAcknowledgementEnabled(false);

			// The processor runs before serialization, so the file written to the send directory
			// holds the processed proxy.
			processor.process(messageProxy);
			FileUtils.write(
					FileUtils.serialize(messageProxy),
					FileUtils.getFixedPath(sendDirectory + File.separator + userProfile.getMessaging().getMailbox() + stringTable[40]));

			// Marks the message as created so later events return at the guard above.
			keyManager.CreateThirdPartyKeyExpiryMessage();

			if (Debug.isDebugMode(ClientSecurityHandler.class)) {
				Debug.debug(keyManager.getUserProfile().getName() + stringTable[11]);
			}
		} catch (Exception e) {
			Log.getDefaultErrorLog().log(stringTable[58] + keyManager.getUserProfile().getName() + stringTable[53], e);
		}
	}







	/**
	 * Entries are read by fixed index everywhere above, so their order must match the order in
	 * which the initializer produces them.
	 */
	private static final String[] stringTable;

	// the string table is stored as chunks of length-prefixed, XOR-masked parts
	static {

		String[] encryptedStrings = new String[64];
		// Counts the entries produced so far and gives each one its index in the table.
		int count = 0;
		String chunk = "";
		int len = chunk.length();
		// The first piece has a fixed length of 32. After that, each piece's length is the
		// character that follows the previous piece.
		char sep = 32;
		int offset = -1;
		int key = 123;
		boolean lastChunk = false;
		while (true) {
			// Moves past the length character; on the first pass it moves the start from -1 to 0.
			offset++;
			char[] charArray = chunk.substring(offset, offset + sep).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask depends on the position within the piece and repeats every 7 positions.
				// For example, position 9 uses 9 % 7 = 2, so mask 123. The value applied is key ^
				// mask, so the same position changes differently once the key changes between
				// chunks.
				switch (index % 7) {
					case 0:
						mask = 78;
						break;
					case 1:
						mask = 25;
						break;
					case 2:
						mask = 123;
						break;
					case 3:
						mask = 12;
						break;
					case 4:
						mask = 17;
						break;
					case 5:
						mask = 30;
						break;
					default:
						mask = 107;
						break;
				}
				charArray[index] = (char) (charArray[index] ^ (key ^ mask));
				index++;
			} while (index < charArray.length);
			// Each result is interned before it is stored.
			encryptedStrings[count++] = new String(charArray).intern();
			// Now points at the character holding the next piece's length, if the chunk has one.
			offset += sep;
			if (offset < len) {
				sep = chunk.charAt(offset);
				continue;
			}
			// Ends the loop only after the second chunk is used up.
			if (lastChunk) {
				break;
			}
			// Switches to the second chunk, which starts with a first-piece length of 8 and uses
			// key 17.
			chunk = "";
			len = chunk.length();
			sep = '\b';
			offset = -1;
			key = 17;
			lastChunk = true;
		}
		// Published only after every chunk is processed, since the static initializer runs once
		// before any use of the class.
		stringTable = encryptedStrings;
	}
}
