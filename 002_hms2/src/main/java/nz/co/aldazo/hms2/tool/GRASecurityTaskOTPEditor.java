package nz.co.aldazo.hms2.tool;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.AuthenticationException;
import nz.co.aldazo.hms2.exception.PendingCertException;
import nz.co.aldazo.hms2.exception.SecurityException;
import nz.co.aldazo.hms2.exception.UserNotFoundException;
import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;
import nz.co.aldazo.hms2.security.GRAKeyManager;

/**
 * This class receives the activation code from the OTPEditor and creates the certificate.
 * Also takes care of importing the certificate to the signing and ciphering keystores.
 */
public class GRASecurityTaskOTPEditor extends GRASecurityTaskOTP {

	private static final String[] keystoreStrings;

	// decodes the encoded message strings
	static {
		String[] decoded = new String[4];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0013';
		int position = -1;
		int key = 20;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int salt;
				switch (index % 7) {
				case 0:
					salt = 89;
					break;
				case 1:
					salt = 23;
					break;
				case 2:
					salt = 24;
					break;
				case 3:
					salt = 46;
					break;
				case 4:
					salt = 6;
					break;
				case 5:
					salt = 29;
					break;
				default:
					salt = 55;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ salt));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = '\u000e';
			position = -1;
			key = 77;
			lastPart = true;
		}
		keystoreStrings = decoded;
	}


	public GRASecurityTaskOTPEditor(GRAClientSecurityHandler clientSH, OneTimePwdEditor editor) {
		super(clientSH);
	}



	/**
	 * go
	 * Performs the activation steps
	 */
	@Override
	public void go(final UserProfile userProfile, char[] oneTimePwd, char[] pwd) {

		super.go(userProfile, oneTimePwd, pwd);

		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				resetTask();
				runOtpFlow();
				return null;
			}
		};

		worker.start();

	}


	/**
	 * runOtpFlow
	 * Runs the completion of OTP
	 */
	private void runOtpFlow() {
		requestCertificate();
		if (hasTaskFailed()) { return; }
		if (!getAuthenticatedOtp()) { return; }
		if (isPending()) { return; }
		if (!isPending() && getAuthenticatedOtp() && !hasTaskFailed()) {
			finishActivation();
		}
	}



	/**
	 * requestCertificate
	 * Creating the certificate
	 */
	private void requestCertificate() {

		// create the thread to request the certificate from the CA (FILE I/O)
		Thread requestThread = new Thread(keystoreStrings[0]) {
			private static final String[] requestMessages;

			// decodes the encoded message strings
			static {
				String[] decoded = new String[3];
				int count = 0;
				String data = "";
				int dataLength = "".length();
				char chunkLength = '{';
				int position = -1;
				while (true) {
					position++;
					char[] chars = data.substring(position, position + chunkLength).toCharArray();
					int index = 0;
					do {
						int salt;
						switch (index % 7) {
						case 0:
							salt = 43;
							break;
						case 1:
							salt = 108;
							break;
						case 2:
							salt = 81;
							break;
						case 3:
							salt = 126;
							break;
						case 4:
							salt = 41;
							break;
						case 5:
							salt = 81;
							break;
						default:
							salt = 93;
							break;
						}
						chars[index] = (char) (chars[index] ^ (111 ^ salt));
						index++;
					} while (index < chars.length);
					decoded[count++] = new String(chars).intern();
					position += chunkLength;
					if (position >= dataLength) {
						break;
					}
					chunkLength = data.charAt(position);
				}
				requestMessages = decoded;
			}

			@Override
			public void run() {
				try {
					cert = clientSH.handleOTPInstallRequests(userProfile, userProfile.getGRAKeyManager(), new String(oneTimePassword));
					if (cert != null) {
						if (Debug.isDebugMode(GRASecurityTaskOTPEditor.class)) {
							Debug.debug(userProfile.getName() + requestMessages[2]);
						}
						certCreated = true;
					}
				}
				catch (UserNotFoundException x) {
					setTaskFailed(true);
					setMessage(getMissingUserMsg());
					Log.getDefaultErrorLog().log(getMissingUserMsg(), x);
				} catch (PendingCertException x) {
					setPending(true);
					setMessage(getPendingMsg());
					Log.getDefaultErrorLog().log(getPendingMsg(), x);
					storePendingSettings();
				} catch (AuthenticationException x) {
					setAuthenticatedOtp(false);
					setMessage(requestMessages[0]);
					Log.getDefaultErrorLog().log(requestMessages[1], x);
				} catch (SecurityException x) {
					setTaskFailed(true);
					setMessage(getFAILED_CERTREQ_MSG());
					Log.getDefaultErrorLog().log(getFAILED_CERTREQ_MSG(), x);
				}
			}
		};
		requestThread.start();

		// while the request to the CA is running, show the progress (GUI)
		while (!hasOtpCompleted()) {
			try {
				Thread.sleep(300L);

				// check the status of the counter as the request progresses
				setCurrent(clientSH.getCounter());

				// check if request is complete
				if (getCurrent() >= 100) {

					// set the parameters as success
					otpComplete = true;
					setCurrent(100);
					setMessage(keystoreStrings[2]);
					Thread.sleep(300L);
				}
			} catch (InterruptedException x) {
				continue;
			}
			if (isPending() || !getAuthenticatedOtp() || hasTaskFailed()) {
				break;
			}
			setMessage(keystoreStrings[1]);
		}
	}


	/**
	 * finishActivation
	 * Importing the certificate to the keystores and activating the certificates in the database
	 */
	private void finishActivation() {

		// import the certificate (FILE I/O)
		ImportThread importThread = new ImportThread(cert);
		importThread.start();

		while (hasCertCreated() && !hasTaskFailed() && !hasTaskCompleted()) {
			try {
				Thread.sleep(THREAD_SLEEP);
				setCurrent(importThread.getCounter());
				if (getCurrent() >= 100 && hasTaskCompleted()) {
					setCurrent(100);
					// success message
					setMessage(getPASSED_OTP_MSG());
				} else {
					setMessage(keystoreStrings[3]);
				}
			} catch (InterruptedException x) {
				// keep waiting for the import to finish
			}
		}
		if (hasCancelled()) { return; }
		if (hasTaskFailed()) {
			setMessage(getFAILED_KEYINSTALL_MSG());
			Log.getDefaultErrorLog().log(getFAILED_KEYINSTALL_MSG());
			return;
		}
		if (!hasActivated()) {
			// keypair status has not been set to active
			// check which keypairs failed to activate
			if (importThread.isCipherActivated() && importThread.isSignActivated()) {
				return;
			}
			setMessage(getNOTACTIVATED_MSG());
			Log.getDefaultErrorLog().log(getNOTACTIVATED_MSG());
			return;
		} else {
			if (hasTaskCompleted()) {
				if(userProfile.getGRAKeyManager().isInitialTrxIdCipherExist() || userProfile.getGRAKeyManager().isInitialTrxIdSignatureExist()) {
					if (userProfile.getGRAKeyManager().isInitialTrxIdCipherExist()) {
						if (userProfile.getGRAKeyManager().isSignatureKeystoreExists()) {
							// error message - CIPHER_PENDING
							setMessage(CIPHER_PENDING_MSG);
							Log.getDefaultErrorLog().log(CIPHER_PENDING_MSG);
							return;
						}
						// error message - SIGNATURE_MISSING
						setMessage(SIGNATURE_MISSING_MSG);
						Log.getDefaultErrorLog().log(SIGNATURE_MISSING_MSG);
						return;
					}
					if(userProfile.getGRAKeyManager().isInitialTrxIdSignatureExist()) {
						if (userProfile.getGRAKeyManager().isCipherKeystoreExists()) {
							// error message - SIGNATURE_PENDING
							setMessage(SIGNATURE_PENDING_MSG);
							Log.getDefaultErrorLog().log(SIGNATURE_PENDING_MSG);
							return;
						}
						// error message - CIPHER_MISSING
						setMessage(CIPHER_MISSING_MSG);
						Log.getDefaultErrorLog().log(CIPHER_MISSING_MSG);
					}
					return;
				}
				// got both keystores so all is ok
				if(userProfile.getGRAKeyManager().isBothKeystoresExist()) {
					// success message
					setMessage(getPASSED_OTP_MSG());
					return;
				}
				// keystores failed to activate
				// error message - FAILED_OTP
				setMessage(FAILED_OTP_MSG);
			}
		}
	}


	/**
	 * Import the certificate into the keystores, and activate the certificate in the
	 * database.
	 */
	private class ImportThread extends Thread {

		/**
		 * The counter keeps track of the progress
		 */
		private int counter = 0;

		/**
		 * The certificates to import
		 */
		private X509Certificate[][] certChain;

		/**
		 * Stores whether the CIPHER keypairs has been activated
		 */
		private boolean cipherActivated = true;

		/**
		 * Stores whether the SIGNING keypairs has been activated
		 */
		private boolean signActivated = true;

		/**
		 * The constructor sets the certificate to import.
		 */
		public ImportThread(X509Certificate[][] certChain) {
			this.certChain = certChain;
		}

		/**
		 * getCounter
		 * Returns the current counter of the thread
		 *
		 * @return	counter of the thread
		 */
		public int getCounter() {
			return counter;
		}

		/**
		 * isCipherActivated
		 * Returns whether cipher keypairs was activated
		 *
		 * @return	cipherActivated parameter
		 */
		public boolean isCipherActivated() {
			return cipherActivated;
		}

		/**
		 * isSignActivated
		 * Returns whether signing keypairs was activated
		 *
		 * @return	signActivated parameter
		 */
		public boolean isSignActivated() {
			return signActivated;
		}



		/**
		 * run
		 * The import process
		 */
		@Override
		public void run() {
			try {
				if (!hasCertCreated() || hasTaskFailed() || hasTaskCompleted()) {
					if (Debug.isDebugMode(GRASecurityTaskOTPEditor.class)) {
						Debug.debug(messages[10]);
					}
					return;
				}

				counter = Utils.doCounter(counter, 10, THREAD_SLEEP);
				boolean[] result;

				// now that the certificate is created, import the certificate in the keystore
				try {
					if (certChain == null) {
						throw new SecurityException(messages[5]);
					}
					userProfile.setPassphrase(passphrase);
					result = clientSH.handleKeyStoreImportRequest(new String(oneTimePassword), userProfile, certChain);
				} catch (SecurityException x) {
					setTaskFailed(true);
					throw x;
				} catch (CertificateException x) {
					setTaskFailed(true);
					throw  x;
				}

				counter = Utils.doCounter(counter, 30, THREAD_SLEEP);

				// Back up the keystore.
				File keyStoreBackupFile = null;
				try {
					String dirPath = SystemProfile.getProfileSetting(messages[4]);
					keyStoreBackupFile = userProfile.getGRAKeyManager().backupKeystoreDirectory(FileUtils.getFixedPath(dirPath, GRAKeyManager.generateKeystoreBackupFilename(true)), true);
				} catch(Exception x) {
					if (Debug.isDebugMode(GRASecurityTaskOTPEditor.class)) {
						Debug.debug(messages[6], x);
					}
				}
				if (keyStoreBackupFile == null || !keyStoreBackupFile.exists()) {
					if (Debug.isDebugMode(GRASecurityTaskOTPEditor.class)) {
						Debug.debug(messages[2]);
					}
				}

				counter = Utils.doCounter(counter, 60, THREAD_SLEEP);

				// Activate the certificates in the database.
				try {
					boolean[] activateResult = clientSH.handleActivationCertificatesRequest(userProfile, userProfile.getGRAKeyManager(), certChain, result);

					counter = Utils.doCounter(counter, 80, THREAD_SLEEP);

					if (result[0] && result[1]) {
						if (!activateResult[0] && !activateResult[1]) {
							setActivatedStatus(false);
							cipherActivated = false;
							signActivated = false;
						} else if (!activateResult[0]) {
							setActivatedStatus(false);
							cipherActivated = false;
						} else if (!activateResult[1]) {
							setActivatedStatus(false);
							signActivated = false;
						}
					} else if (result[0]) {
						if (!activateResult[0]) {
							setActivatedStatus(false);
							cipherActivated = false;
						}
					} else if (result[1] && !activateResult[1]) {
						setActivatedStatus(false);
						signActivated = false;
					}
				} catch (SecurityException x) {
					// Do not fail the activation process if activating is unsuccessful.
					setActivatedStatus(false);
				}

				counter = Utils.doCounter(counter, 90, THREAD_SLEEP);

				if (hasTaskFailed()) {

					// remove tmp key pairs
					userProfile.getGRAKeyManager().deleteTmpKeyPair(messages[9], messages[14]);
					userProfile.getGRAKeyManager().deleteTmpKeyPair(messages[15], messages[17]);

					resetTask();
					return;
				}

				counter = 100;
				setTaskCompleted(true);
				setMessage(getPASSED_OTP_MSG());

				if (!hasActivated()) {
					if (!isCipherActivated() && !isSignActivated()) {
						throw new SecurityException(messages[13]+userProfile.getName()+messages[18]);
					} else if (!isCipherActivated()) {
						throw new SecurityException(messages[0]+userProfile.getName()+messages[12]);
					} else if (!isSignActivated()) {
						throw new SecurityException(messages[0]+userProfile.getName()+messages[1]);
					}
				} else {
					Debug.debug(messages[8]+userProfile.getName()+messages[16]);
					if (Debug.isDebugMode(GRASecurityTaskOTPEditor.class)) {
						Debug.debug(userProfile.getName()+messages[11]);
					}
				}
			} catch(Exception e) {
				// log the problem
				Log.getDefaultErrorLog().log(messages[3]+userProfile.getName()+messages[7], e);
			}
		}

		private static final String[] messages;

		// decodes the encoded message strings
		static {
			String[] decoded = new String[19];
			int count = 0;
			String data = "";
			int dataLength = "".length();
			char chunkLength = '\u0010';
			int position = -1;
			int key = 26;
			boolean lastPart = false;
			while (true) {
				position++;
				char[] chars = data.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do {
					int salt;
					switch (index % 7) {
					case 0:
						salt = 2;
						break;
					case 1:
						salt = 114;
						break;
					case 2:
						salt = 120;
						break;
					case 3:
						salt = 35;
						break;
					case 4:
						salt = 65;
						break;
					case 5:
						salt = 12;
						break;
					default:
						salt = 118;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ salt));
					index++;
				} while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < dataLength) {
					chunkLength = data.charAt(position);
					continue;
				}
				if (lastPart) {
					break;
				}
				data = "";
				dataLength = "".length();
				chunkLength = '\u0007';
				position = -1;
				key = 57;
				lastPart = true;
			}
			messages = decoded;
		}
	}
}
