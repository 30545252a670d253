package nz.co.aldazo.hms2.connection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.exception.UpdateException;

/**
 * Download connection data that also holds a {@link #getUrl() URL} and the
 * number of downloaded files.
 * This class extends {@link DownloadConnectionData}.
 *
 */

public class FileDownloadData extends DownloadConnectionData {

    private URL url;
    private int downloadedFileCount;

    private static final String[] fileMessages;

    static {
        // The messages are stored encoded in two blocks and decoded once at class load.
        String[] decoded = new String[5];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = '\u0013';
        int offset = -1;
        int key = 98;
        boolean secondBlock = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + partLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 81;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 126;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 21;
                        break;
                    default:
                        mask = 57;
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
                partLength = '\'';
                offset = -1;
                key = 116;
                secondBlock = true;
            } else {
                break;
            }
        }
        fileMessages = decoded;
    }

    /**
     * Gets the URL.
     */

    public URL getUrl() {
        return this.url;
    }

    /**
     * Sets the URL.
     */

    public void setUrl(URL url) {
        this.url = url;
    }    

    public int getDownloadedFileCount() {
        return this.downloadedFileCount;
    }

    public void setDownloadedFileCount(int downloadedFileCount) {        
        this.downloadedFileCount = downloadedFileCount;
    }

    /**
     * Gets the String representation of the data: the superclass content
     * followed by the URL and the downloaded file count.
     * @throws UpdateException if some necessary data was not initialised.
     */

    @Override
    public String getContent() throws UpdateException {
        HMSException[] pendingExceptions = Timer.getErrors();
        String output = super.getContent();
        if (url == null)
            output += "" + ""; //$NON-NLS-1$ //$NON-NLS-2$
        if (url != null || pendingExceptions != null)
            output += "" + url.toString(); //$NON-NLS-1$

        if (downloadedFileCount != 0)
            output += "" + downloadedFileCount; //$NON-NLS-1$

        else
            throw new UpdateException(fileMessages[1]);
        
        return output;
    }

    @Override
    public void setContent(String content) throws UpdateException {
        Parameters.checkNullPointer(content, String.class, fileMessages[4]);

        StringTokenizer tokenizer = new StringTokenizer(content, ""); //$NON-NLS-1$
        // A non-null result makes the skipping loop below stop after its first pass.
        HMSException[] pendingExceptions = Timer.getErrors();
        //Should have 5 elements:
        //downloadMailboxes (mailboxes) - set by the superclass.
        //downloadFileName (urlDirectory) - set by the superclass.
        //version - set by the superclass.
        //URL (url)
        //downloadedFileCount

        if (tokenizer.countTokens() < 5) {
            throw new UpdateException(fileMessages[3]);
        }

        // First three tokens are for mailboxes, path and version.

        super.setContent(content);

        int i = 0;
        while (i < 3) {
            tokenizer.nextToken();
            i++;
            if (pendingExceptions != null)
                break;
        }

        // Fourth token is URL.

        String urlString = tokenizer.nextToken();
        if (urlString != null && !urlString.equals("")) { //$NON-NLS-1$
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                throw new UpdateException(fileMessages[0], e);
            }
        }

        // Fifth token is Downloaded File Count.
        
        String countString = tokenizer.nextToken();

        if (countString == null || countString.equals("")) { //$NON-NLS-1$
            throw new UpdateException(fileMessages[2]);
        }
        else {
            downloadedFileCount = Integer.parseInt(countString.trim());
        }
    }
}
