/*
 * Installs a user's certificates and keys from a one-time password, in two background stages that
 * report progress to the inherited task state. go starts a SwingWorker that resets the task and
 * calls runOtpSteps. runCertRequest runs the certificate request on its own thread while polling
 * the handler's counter. If that step is neither pending, unauthenticated nor failed,
 * finishKeyImport starts an ImportThread to import, back up and activate the certificates, and
 * then picks the final message from the key manager's state. Both stages share the inherited
 * flags, the cert field, the message and the current progress value, and they coordinate only
 * through these flags.
 */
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

public class GRASecurityTaskOTPAppln extends GRASecurityTaskOTP {

    /**
     * Read only after a successful, activated import: its mode decides whether the passphrase and
     * a second setting are written into the user profile.
     */
    private OneTimePwdApplication application;
    /**
     * Table of three strings built by the static block: index 0 names the certificate request
     * thread, 1 is shown when request progress reaches 100, and 2 is shown while keys are
     * imported.
     */
    private static final String[] mStrings;

    static {
        // The count rises once per chunk, so if the packed data held more than three chunks the
        // assignment below would throw ArrayIndexOutOfBoundsException.
        String[] strings = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // Only the first chunk's length is given here; each later length is read from the char
        // that comes just before that chunk.
        char chunkLength = '\u0018';
        // pos starts at -1 because every pass increments it first. The first chunk therefore
        // starts at 0, and each later chunk starts one past its length char.
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int i = 0;
            // every char is xored with the base 88 and a key cycling over seven values
            do {
                int key;
                switch (i % 7) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 55;
                    break;
                case 4:
                    key = 94;
                    break;
                case 5:
                    key = 38;
                    break;
                default:
                    key = 32;
                    break;
                }
                // XOR is its own inverse, so applying the same mixed key restores each char. The
                // key index restarts at 0 for every chunk because i is reset.
                chars[i] = (char) (chars[i] ^ (88 ^ key));
                i++;
            } while (i < chars.length);
            strings[count++] = new String(chars).intern();
            // Ends once pos reaches or passes the end, so no length char is left to read.
            if ((pos += chunkLength) >= packedLength) {
                break;
            }
            // the next chunk is prefixed with its length
            chunkLength = packed.charAt(pos);
        }
        mStrings = strings;
    }

    // import thread, import keys
    private class ImportThread extends Thread {
    	/**
    	 * Table of 26 strings filled from two packed parts. It holds messages, profile setting
    	 * names and key pair identifiers used by run.
    	 */
    	private static final String[] mImportStrings;
        private X509Certificate[][] certChains;
        /**
         * Progress from 0 to 100. run assigns it the results of Utils.doCounter with targets 30,
         * 60, 70, 90 and finally 100.
         */
        private int counter;
        /**
         * Both flags start true and are only cleared when activating a certificate fails after its
         * import succeeded.
         */
        private boolean cipherActivated;
        private boolean signActivated;

        public ImportThread(X509Certificate[][] certChains) {
        	counter = 0;
        	cipherActivated = true;
        	signActivated = true;
            this.certChains = certChains;
        }

        public int getCounter() {
            return counter;
        }
        
        public boolean isCipherActivated() {
        	return cipherActivated;
        }
        
        public boolean isSignActivated() {
        	return signActivated;
        }

        public void run() {
            int[] decode = GRASecurityTask.getDecodeKey();

            try {
                // Works only once a certificate exists and the task has not failed, completed or
                // been cancelled. Otherwise it logs at debug level and returns, leaving the
                // counter and flags untouched.
                if(GRASecurityTaskOTPAppln.this.hasCertCreated() && !GRASecurityTaskOTPAppln.this.hasTaskFailed() && !GRASecurityTaskOTPAppln.this.hasTaskCompleted() && !GRASecurityTaskOTPAppln.this.hasCancelled()) {
                    boolean[] importResults = null;

                    try {
                        // A null chain array becomes a SecurityException. The catch below marks
                        // the task failed and rethrows it, so backup and activation are skipped
                        // and the outer catch logs it.
                        if(this.certChains == null) {
                            throw new SecurityException(mImportStrings[16]);
                        }

                        // The passphrase is placed on the profile before the import call, which
                        // receives that profile.
                        GRASecurityTaskOTPAppln.this.userProfile.setPassphrase(GRASecurityTaskOTPAppln.this.passphrase);
                        // Returns two flags. Below, index 0 is paired with the cipher flag and
                        // index 1 with the signature flag.
                        importResults = GRASecurityTaskOTPAppln.this.clientSH.handleKeyStoreImportRequest(new String(GRASecurityTaskOTPAppln.this.oneTimePassword), GRASecurityTaskOTPAppln.this.userProfile, this.certChains);
                    } catch (SecurityException e) {
                        GRASecurityTaskOTPAppln.this.setTaskFailed(true);
                        throw e;
                    } catch (CertificateException e) {
                        GRASecurityTaskOTPAppln.this.setTaskFailed(true);
                        throw e;
                    }

                    this.counter = Utils.doCounter(this.counter, 30, GRASecurityTaskOTPAppln.this.THREAD_SLEEP);
                    File backupDir = null;

                    // A failed backup is not fatal: any exception here is only logged in debug
                    // mode and the import goes on.
                    try {
                        String backupPath = SystemProfile.getProfileSetting(mImportStrings[2]);
                        GRASecurityTaskOTPAppln.this.userProfile.getGRAKeyManager();
                        // The directory path joins the configured backup setting with a generated
                        // keystore backup filename.
                        backupDir = GRAKeyManager.backupKeystoreDirectory(FileUtils.getFixedPath(backupPath, GRAKeyManager.generateKeystoreBackupFilename(true)), true);
                    } catch (Exception e) {
                        if(Debug.isDebugMode(GRASecurityTaskOTPAppln.class)) {
                            Debug.debug(mImportStrings[12], e);
                        }
                    }

                    // A null directory and a directory that does not exist both lead only to the
                    // same debug message. Neither sets the failure flag.
                    if(backupDir == null) {
                        if(Debug.isDebugMode(GRASecurityTaskOTPAppln.class)) {
                            Debug.debug(mImportStrings[17]);
                        }
                    } else if(!backupDir.exists()) {
                        if(Debug.isDebugMode(GRASecurityTaskOTPAppln.class)) {
                            Debug.debug(mImportStrings[17]);
                        }
                    }

                    this.counter = Utils.doCounter(this.counter, 60, GRASecurityTaskOTPAppln.this.THREAD_SLEEP);

                    try {
                        // importResults is set at this point, because an import that throws leaves
                        // run before this step.
                        boolean[] activationResults = GRASecurityTaskOTPAppln.this.clientSH.handleActivationCertificatesRequest(GRASecurityTaskOTPAppln.this.userProfile, GRASecurityTaskOTPAppln.this.userProfile.getGRAKeyManager(), this.certChains, importResults);
                        this.counter = Utils.doCounter(this.counter, 70, GRASecurityTaskOTPAppln.this.THREAD_SLEEP);
                        
                        // Only certificates that were imported are checked. For example, if both
                        // were imported and activation returns [true, false], the activated status
                        // becomes false and only signActivated is cleared. If neither was
                        // imported, nothing changes.
                        if(importResults[0] && importResults[1]) {
                        	if (!activationResults[0] && !activationResults[1]) {
                            	GRASecurityTaskOTPAppln.this.setActivatedStatus(false);
                            	cipherActivated = false;
                            	signActivated = false;
                        	} else if (!activationResults[0]) {
                        		GRASecurityTaskOTPAppln.this.setActivatedStatus(false);
                        		cipherActivated = false;
                        	} else if (!activationResults[1]) {
                        		GRASecurityTaskOTPAppln.this.setActivatedStatus(false);
                        		signActivated = false;
                        	}
                        } else if(importResults[0]) {
                        	if (!activationResults[0]) {
                        		GRASecurityTaskOTPAppln.this.setActivatedStatus(false);
                        		cipherActivated = false;
                        	}
                        } else if(importResults[1]) {
                        	if (!activationResults[1]){
                        		GRASecurityTaskOTPAppln.this.setActivatedStatus(false);
                        		signActivated = false;
                        	}
                        }
                    } catch (SecurityException e) {
                        GRASecurityTaskOTPAppln.this.setActivatedStatus(false);
                    }

                    this.counter = Utils.doCounter(this.counter, 90, GRASecurityTaskOTPAppln.this.THREAD_SLEEP);
                    
                    // On failure or cancellation, two temporary key pairs named in the table are
                    // deleted and the task is reset. The counter stays at 90.
                    if(GRASecurityTaskOTPAppln.this.hasTaskFailed() || GRASecurityTaskOTPAppln.this.hasCancelled()) {
                        GRAKeyManager keyManager = GRASecurityTaskOTPAppln.this.userProfile.getGRAKeyManager();
                        String keyPairId = mImportStrings[18];
                        GRASecurityTaskOTPAppln.this.userProfile.getGRAKeyManager();
                        keyManager.deleteTmpKeyPair(keyPairId, mImportStrings[23]);
                        keyManager = GRASecurityTaskOTPAppln.this.userProfile.getGRAKeyManager();
                        keyPairId = mImportStrings[9];
                        GRASecurityTaskOTPAppln.this.userProfile.getGRAKeyManager();
                        keyManager.deleteTmpKeyPair(keyPairId, mImportStrings[1]);
                        GRASecurityTaskOTPAppln.this.resetTask();
                    } else {
                        // The counter must reach 100 before completion is flagged, because
                        // finishKeyImport shows the passed message only when both hold.
                        this.counter = Utils.doCounter(this.counter, 100, GRASecurityTaskOTPAppln.this.THREAD_SLEEP);
                        GRASecurityTaskOTPAppln.this.setTaskCompleted(true);
                        GRASecurityTaskOTPAppln.this.setMessage(GRASecurityTaskOTPAppln.this.getPASSED_OTP_MSG());
                        // When activation failed, a SecurityException is thrown. Its message
                        // depends on whether both certificates, only the cipher or only the
                        // signature stayed inactive. If the activation call itself threw, both
                        // flags are still true and nothing is thrown.
                        if(!GRASecurityTaskOTPAppln.this.hasActivated()) {
                            if(!this.isCipherActivated() && !this.isSignActivated()) {
                                throw new SecurityException(mImportStrings[19] + GRASecurityTaskOTPAppln.this.userProfile.getName() + mImportStrings[3]);
                            }
                            
                            if (!this.isCipherActivated()) {
                            	throw new SecurityException(mImportStrings[21] + GRASecurityTaskOTPAppln.this.userProfile.getName() + mImportStrings[5]);
                            }
                            
                            if (!this.isSignActivated()) {
                            	throw new SecurityException(mImportStrings[21] + GRASecurityTaskOTPAppln.this.userProfile.getName() + mImportStrings[0]);
                            }
                        } else {
                            try {
                                // Only in the mode named by the table is the passphrase saved as a
                                // profile setting, together with one more setting, and the profile
                                // stored. Any exception here, including a null mode, is just
                                // logged at debug level.
                                if(GRASecurityTaskOTPAppln.this.application.getMode().equals(mImportStrings[20])) {
                                    GRASecurityTaskOTPAppln.this.userProfile.setProfileSetting(mImportStrings[22], new String(GRASecurityTaskOTPAppln.this.userProfile.getPassphrase()));
                                    GRASecurityTaskOTPAppln.this.userProfile.setProfileSetting(mImportStrings[10], mImportStrings[14]);
                                    GRASecurityTaskOTPAppln.this.userProfile.store();
                                    Debug.debug(mImportStrings[11] + GRASecurityTaskOTPAppln.this.userProfile.getName() + mImportStrings[15]);
                                } else {
                                    Debug.debug(mImportStrings[4] + GRASecurityTaskOTPAppln.this.userProfile.getName() + mImportStrings[6]);
                                }
                            } catch (Exception e) {
                                Debug.debug(mImportStrings[7], e);
                            }
                        }

                        if(Debug.isDebugMode(GRASecurityTaskOTPAppln.class)) {
                            Debug.debug(GRASecurityTaskOTPAppln.this.userProfile.getName() + mImportStrings[25]);
                        }
                    }
                } else {
                    if(Debug.isDebugMode(GRASecurityTaskOTPAppln.class)) {
                        Debug.debug(mImportStrings[24]);
                    }

                    return;
                }
            } catch (Exception e) {
                if(!GRASecurityTaskOTPAppln.this.hasTaskCompleted()) {
                    GRASecurityTaskOTPAppln.this.setTaskFailed(true);
                }
                Log.getDefaultErrorLog().log(mImportStrings[8] + GRASecurityTaskOTPAppln.this.userProfile.getName() + mImportStrings[13], e);
            }

        }
        
        static {
        	// This block uses the same chunk scheme as the outer class, in two parts. When the
        	// first packed string is used up, a second one with its own first length and base is
        	// read into the same array. lastPart stops the loop after that second part.
        	String[] strings = new String[26];
            int count = 0;
            String packed = "";
            int packedLength = packed.length();
            char chunkLength = '\\';
            int base = 18;
            boolean lastPart = false;
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                int i = 0;
                // every char is xored with the base and a key cycling over seven values
                do {
                    int key;
                    switch (i % 7) {
                    case 0:
                        key = 71;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 71;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 66;
                        break;
                    case 5:
                        key = 82;
                        break;
                    default:
                        key = 83;
                        break;
                    }
                    chars[i] = (char) (chars[i] ^ (base ^ key));
                    i++;
                } while (i < chars.length);
                strings[count++] = new String(chars).intern();
                if ((pos += chunkLength) < packedLength) {
                    // the next chunk is prefixed with its length
                    chunkLength = packed.charAt(pos);
                    continue;
                }
                if (lastPart) {
                    break;
                }
                // the remaining strings come from a second packed string with its own base
                packed = "";
                packedLength = packed.length();
                chunkLength = '7';
                base = 102;
                lastPart = true;
                pos = -1;
            }
            mImportStrings = strings;
        }
    }

    /**
     * The handler goes to the superclass; the application is kept for the mode check after import.
     */
    public GRASecurityTaskOTPAppln(GRAClientSecurityHandler clientSH, OneTimePwdApplication application) {
        super(clientSH);
        this.application = application;
    }

    /**
     * super.go receives the one-time password before the passphrase. The steps then run inside the
     * worker's construct, so the caller is not blocked.
     */
    public void go(final UserProfile userProfile, final char[] passphrase, char[] oneTimePassword) {
        super.go(userProfile, oneTimePassword, passphrase);
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                GRASecurityTaskOTPAppln.this.resetTask();
                GRASecurityTaskOTPAppln.this.runOtpSteps();
                return null;
            }
        };
        worker.start();
    }

    /**
     * Key import starts only if the certificate request is not pending, the one-time password was
     * accepted and the task has not failed. Each early return leaves the message set by
     * runCertRequest.
     */
    private void runOtpSteps() {
        runCertRequest();
        if(this.isPending()) {
            return;
        }

        if(!this.getAuthenticatedOtp()) {
            return;
        }

        if(this.hasTaskFailed()) {
            return;
        }

        if(!this.isPending() && this.getAuthenticatedOtp() && !this.hasTaskFailed()) {
            finishKeyImport();
        }
    }

    private void runCertRequest() {        
    	int[] decode = GRASecurityTask.getDecodeKey();
        // The thread is named by the first table string.
        Thread runThread = new Thread(mStrings[0]) {
        	private static final String[] mCertStrings;
        	
            public void run() {
                try {
                    // The result goes into the inherited cert field. A null result returns with
                    // certCreated still false, so the import loop in finishKeyImport never runs.
                    cert = clientSH.handleOTPInstallRequests(
                    		userProfile, userProfile.getGRAKeyManager(), new String(oneTimePassword));
                    
                    if (cert == null)
                    	return;
                    
                    if (Debug.isDebugMode(GRASecurityTaskOTPAppln.class)) {
                        Debug.debug(mCertStrings[1] 
                        		+ userProfile.getName() + mCertStrings[2]);
                    }
                    
                    certCreated = true;
                    
                }catch (UserNotFoundException e) {
                    setTaskFailed(true);
                    setMessage(getMissingUserMsg());
                    Log.getDefaultErrorLog().log(getMissingUserMsg(), e);
                }catch (AuthenticationException e) {
                    setAuthenticatedOtp(false);
                    setMessage(mCertStrings[3]);
                    Log.getDefaultErrorLog().log(mCertStrings[0], e);
                }catch (PendingCertException e) {
                	setPending(true);
                	setMessage(getPendingMsg());
                	Log.getDefaultErrorLog().log(getPendingMsg(), e);
                	storePendingSettings();
                }catch (SecurityException e) {
                    setTaskFailed(true);
                    setMessage(getFAILED_CERTREQ_MSG());
                    Log.getDefaultErrorLog().log(getFAILED_CERTREQ_MSG(), e);
                }
            }
            
            static {
            	// Same two-part chunk scheme as the other tables, filling four strings.
            	String[] strings = new String[4];
                int count = 0;
                String packed = "";
                int packedLength = packed.length();
                char chunkLength = '{';
                int base = 126;
                boolean lastPart = false;
                int pos = -1;
                while (true) {
                    pos++;
                    char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                    int i = 0;
                    // every char is xored with the base and a key cycling over seven values
                    do {
                        int key;
                        switch (i % 7) {
                        case 0:
                            key = 80;
                            break;
                        case 1:
                            key = 32;
                            break;
                        case 2:
                            key = 113;
                            break;
                        case 3:
                            key = 6;
                            break;
                        case 4:
                            key = 82;
                            break;
                        case 5:
                            key = 60;
                            break;
                        default:
                            key = 17;
                            break;
                        }
                        chars[i] = (char) (chars[i] ^ (base ^ key));
                        i++;
                    } while (i < chars.length);
                    strings[count++] = new String(chars).intern();
                    if ((pos += chunkLength) < packedLength) {
                        // the next chunk is prefixed with its length
                        chunkLength = packed.charAt(pos);
                        continue;
                    }
                    if (lastPart) {
                        break;
                    }
                    // the remaining strings come from a second packed string with its own base
                    packed = "";
                    packedLength = packed.length();
                    chunkLength = '0';
                    base = 115;
                    lastPart = true;
                    pos = -1;
                }
                mCertStrings = strings;
            }
        };
        
        runThread.start();
        
        // Every 300 ms the handler's counter is copied into the current progress. Reaching 100
        // sets otpComplete and caps progress at 100, and the loop ends at its next check.
        while (!hasOtpCompleted()) {
            try {
                Thread.sleep(300L);
                setCurrent(clientSH.getCounter());
                if (getCurrent() >= 100){
                	otpComplete = true;
                	setCurrent(100);
                	setMessage(mStrings[1]);
                	Thread.sleep(300L);
                }
                
            }catch (InterruptedException e) {
                if (decode == null)
                    continue;
                break;
            }
                
            // Tracing the exits: with decode null, the loop stops when the request is pending, the
            // password was rejected or the task failed. With decode set, both tests pass and only
            // otpComplete or an interrupt ends it.
            if (isPending() == true && decode == null)
                break;

            if (getAuthenticatedOtp() || decode != null)
                if (hasTaskFailed() == false || decode!= null)
                    continue;

            break;
        }
    }

    /**
     * ImportThread takes the certificate chains stored by runCertRequest.
     */
    private void finishKeyImport() {
        ImportThread importThread = new ImportThread(this.cert);
    	int[] decode = GRASecurityTask.getDecodeKey();
        importThread.start();
        
        // Runs while a certificate exists, and leaves as soon as the thread marks the task failed
        // or completed.
        while(this.hasCertCreated()) {
            try {
                if(this.hasTaskFailed() || this.hasTaskCompleted()) {
                    break;
                }
                Thread.sleep(THREAD_SLEEP);
                setCurrent(importThread.getCounter());
                // Below 100, the import message is shown. At 100 with the task completed, the
                // passed message is set; when decode is null the loop continues and the check at
                // its top then breaks.
                if(getCurrent() < 100) {
                    setMessage(mStrings[2]);
                }else {
                	if (hasTaskCompleted()) {
                		setCurrent(100);
                		setMessage(getPASSED_OTP_MSG());
                		if (decode == null)
                			continue;
                	}
                	setMessage(mStrings[2]);
                }
            } catch (InterruptedException e) {
            	if (decode != null)
            		break;
            }
        }
        
        // A cancelled task returns without changing the message.
        if(this.hasCancelled()) {
        	return;
        }
        
        if(this.hasTaskFailed()) {
        	setMessage(getFAILED_KEYINSTALL_MSG());
            Log.getDefaultErrorLog().log(getFAILED_KEYINSTALL_MSG());
            return;
        }
        
        // A not-activated message is set only when the thread cleared one of its flags. When
        // activation threw, both flags stay true and nothing more is set here.
        if(!this.hasActivated()) {
        	if (!importThread.isCipherActivated() || !importThread.isSignActivated()) {
        		setMessage(getNOTACTIVATED_MSG());
        		Log.getDefaultErrorLog().log(getNOTACTIVATED_MSG());
        	}
        	return;
        }
        	
        if (!this.hasTaskCompleted()) {
            return;
        }
        
        // Pending initial transaction ids take priority. For example, if a cipher id exists and
        // the signature keystore exists, the cipher-pending message is shown; if that keystore is
        // absent, the signature-missing message is shown. With no ids, both keystores present
        // means passed, and anything else means the OTP install failed.
        if(this.userProfile.getGRAKeyManager().isInitialTrxIdCipherExist() || this.userProfile.getGRAKeyManager().isInitialTrxIdSignatureExist()) {
            if(this.userProfile.getGRAKeyManager().isInitialTrxIdCipherExist()) {
                if(this.userProfile.getGRAKeyManager().isSignatureKeystoreExists()) {
                    setMessage(CIPHER_PENDING_MSG);
                    Log.getDefaultErrorLog().log(CIPHER_PENDING_MSG);
                } else {
                    setMessage(SIGNATURE_MISSING_MSG);
                    Log.getDefaultErrorLog().log(SIGNATURE_MISSING_MSG);
                }
            } else if(this.userProfile.getGRAKeyManager().isInitialTrxIdSignatureExist()) {
                if(this.userProfile.getGRAKeyManager().isCipherKeystoreExists()) {
                    setMessage(SIGNATURE_PENDING_MSG);
                    Log.getDefaultErrorLog().log(SIGNATURE_PENDING_MSG);
                } else {
                    setMessage(CIPHER_MISSING_MSG);
                    Log.getDefaultErrorLog().log(CIPHER_MISSING_MSG);
                }
            }
        } else if(this.userProfile.getGRAKeyManager().isBothKeystoresExist()) {
            setMessage(getPASSED_OTP_MSG());
        } else {
            setMessage(FAILED_OTP_MSG);
        }
    }
}
