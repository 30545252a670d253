package nz.co.aldazo.hms2.tool;

import java.security.cert.X509Certificate;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.security.GRAClientSecurityHandler;
import nz.co.aldazo.hms2.security.GraUtility;

/*********************************************************************
 * Backend task that allows the user to go through authorisation via the GUI *
 * wizard.
 *********************************************************************/

public class GRASecurityTaskOTP extends GRASecurityTask {

    public X509Certificate[][] cert = null;
    protected KeyStorePasswordUI keystoreUI;
    protected boolean otpComplete = false;
    protected boolean certCreated = false;
    protected char[] oneTimePassword;
    protected char[] passphrase;

    /**
     * Constructor.
     * 
     * @param cSH
     *            cSH
     */
    public GRASecurityTaskOTP(GRAClientSecurityHandler cSH) {
        super(cSH);

    }

    /*********************************************************************
     * Starts the task and stores the one time password and the pass phrase.
     * <p/>
     * 
     * @param up
     *            user profile
     * @param otPassword
     *            Char array containing one time password.
     * @param pPhrase
     *            Char array containing the pass phrase.
     *********************************************************************/
    public void go(UserProfile up, char[] otPassword, char[] pPhrase) {
        super.go(up);
        oneTimePassword = otPassword;
        passphrase = pPhrase;
    }

    public void resetTask() {
        super.resetTask();

        otpComplete = false;
        certCreated = false;
    }

    public void setPassPhrase(char[] pPhrase) {
        passphrase = pPhrase;
    }

    public char[] getPassPhrase() {
        return passphrase;
    }

    public void setOneTimePassword(char[] oneTimePass) {
        oneTimePassword = oneTimePass;
    }

    public char[] getOneTimePassword() {
        return oneTimePassword;
    }

    public boolean hasCertCreated() {
        return certCreated;
    }

    public boolean hasOtpCompleted() {
        return otpComplete;
    }

    protected void storePendingSettings() {
        GraUtility.storePendingSettings(userProfile, passphrase, oneTimePassword);
    }

}
