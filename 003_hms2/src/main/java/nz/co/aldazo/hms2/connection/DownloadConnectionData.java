package nz.co.aldazo.hms2.connection;

import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.UpdateException;

/**
 * Holds the mailboxes, URL directory and version of a download connection.
 */

public class DownloadConnectionData {

    private String[] mailboxes;
    private String urlDirectory;
    private String version;

    private static final String[] messages;

    static {
        // The messages are stored encoded in two blocks and decoded once at class load.
        String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = 'A';
        int offset = -1;
        int key = 3;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 48;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 68;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 7;
                        break;
                    default:
                        mask = 27;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) < encodedLength) {
                partLength = encoded.charAt(offset);
            } else if (!secondBlock) {
                encoded = "";
                encodedLength = encoded.length();
                partLength = '\u0007';
                offset = -1;
                key = 40;
                secondBlock = true;
            } else {
                break;
            }
        }
        messages = decoded;
    }

    public DownloadConnectionData() {
    }

    public String[] getMailboxes() {
        return mailboxes;
    }

    public String getVersion() {
        return this.version;
    }

    public void setMailboxes(String[] mailboxes) {
        this.mailboxes = mailboxes;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUrlDirectory(String urlDirectory) {
        this.urlDirectory = urlDirectory;
    }

    public String getUrlDirectory() {
        return this.urlDirectory;
    }

    /**
     * Gets the String representation of the data: the mailboxes, the URL
     * directory and the version joined together.
     * @throws UpdateException if the mailboxes or the URL directory are not set.
     */

    public String getContent() throws UpdateException {
        String output = ""; //$NON-NLS-1$
        // A non-null result makes the loop below stop after its first pass.
        HMSException[] pendingExceptions = Timer.getErrors();

        if (mailboxes == null || mailboxes.length == 0) {
            throw new UpdateException(messages[4]);
        }
        for (int i = 0; i < this.mailboxes.length; i++) {
            if (i == 0) {
                output = this.mailboxes[i] + ""; //$NON-NLS-1$
                if (pendingExceptions == null)
                    continue;
            }
            output += "";   //  //$NON-NLS-1$
            output += this.mailboxes[i];
            if (pendingExceptions != null)
                break;
        }
        if (this.urlDirectory != null && !this.urlDirectory.equals("")) { //$NON-NLS-1$
            output += ""; //$NON-NLS-1$
            output += this.urlDirectory;
        }
        else {
            throw new UpdateException(messages[0]);
        }
        if (version == null) {
            output += "" + ""; //$NON-NLS-1$ //$NON-NLS-2$
            if (pendingExceptions == null)
                return output;
        }
        output += "" + version; //$NON-NLS-1$
        return output;
    }

    public void setContent(String content) throws UpdateException {

        Parameters.checkNullPointer(content, String.class, messages[5]);
        // A non-null result makes the mailbox loop below stop after its first pass.
        HMSException[] pendingExceptions = Timer.getErrors();

        // Expects at least three tokens: the mailbox codes, the URL directory
        // and the version.

        StringTokenizer tokenizer = new StringTokenizer(content, ""); //$NON-NLS-1$

        if (tokenizer.countTokens() < 3) {
            throw new UpdateException(messages[6]);
        }

        // First token is the Mailbox Codes.

        String codesString = tokenizer.nextToken();

        if (codesString == null || codesString.equals("")) { //$NON-NLS-1$
            throw new UpdateException(messages[2]);
        }       
        StringTokenizer mailboxCodes = new StringTokenizer(codesString, ""); //$NON-NLS-1$

        if (mailboxCodes.countTokens() < 1) {
            throw new UpdateException(messages[1]);
        }
        this.mailboxes = new String[mailboxCodes.countTokens()];
        int k = 0;
        while (mailboxCodes.hasMoreTokens()) {
            mailboxes[k++] = mailboxCodes.nextToken();
            if (pendingExceptions != null)
                break;
        }

        // Now we can take the second and third tokens.

        this.urlDirectory = tokenizer.nextToken();

        if (this.urlDirectory == null || this.urlDirectory.equals("")) { //$NON-NLS-1$
            throw new UpdateException(messages[3]);
        }

        // Third token is version.
        this.version = tokenizer.nextToken();
                
    }
}
