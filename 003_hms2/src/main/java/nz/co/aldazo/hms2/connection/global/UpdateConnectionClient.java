/*
 * Sends update-connection notices (connected, keep-alive, disconnected, file downloaded) to URLs
 * built from baseUrl plus a suffix taken from messageTexts, and manages a keep-alive timer for
 * each user profile. A notice request is built, its data is set, and it is passed to
 * sendNotification. The overridden createTimerListener returns a DownloadConnectionTimeListener,
 * which resends a keep-alive each time its timer expires and then restarts that timer. The timers
 * map is shared with the superclass and keyed by UserProfile. A failed connected notice, or any
 * disconnected notice, removes and stops that profile's timer.
 */
package nz.co.aldazo.hms2.connection.global;

import java.io.IOException;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.Timer;
import nz.co.aldazo.hms2.connection.TimerEvent;
import nz.co.aldazo.hms2.connection.TimerListener;
import nz.co.aldazo.hms2.connection.global.request.ConnectionServiceRequestImpl;
import nz.co.aldazo.hms2.connection.global.request.UpdateConnectionData;
import nz.co.aldazo.hms2.connection.global.request.UpdateDisconnectedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.UpdateFileDownloadData;
import nz.co.aldazo.hms2.connection.global.request.UpdateFileDownloadedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.UpdateNotificationRequest;

public class UpdateConnectionClient extends ConnectionClient {

    /**
     * Holds the null-check messages, IllegalStateException messages and URL path suffixes used
     * below. Each index is set by the order of the two decodeParts calls: the first fills from 0,
     * and the second continues at the count the first returned.
     */
    private final static String[] messageTexts;

    static {
        // The texts are stored encoded; the first part has a given length,
        // every following part is prefixed by its length.
        String[] texts = new String[12];
        int count = decodeParts(texts, 0, "", '\u0014', 25);
        // Starts at the count the first call returned, so this group's texts follow the first
        // group's, and both groups together must fit in the 12 slots.
        decodeParts(texts, count, "", '0', 7);
        messageTexts = texts;
    }

    /**
     * Decodes each part of encoded with key, writes the results into target starting at count, and
     * returns the next free index. Example: with firstLength 3 and encoded of length 3, position
     * goes from -1 to 0, substring(0, 3) is decoded, position becomes 3, and 3 >= 3 returns count
     * + 1. When the string is longer, the char at position gives the next length, and the ++ at
     * the top of the loop skips past that char.
     */
    private static int decodeParts(String[] target, int count, String encoded, int firstLength, int key) {
        int length = firstLength;
        int position = -1;
        while (true) {
            position++;
            target[count++] = decodeText(encoded.substring(position, position + length), key);
            position += length;
            if (position >= encoded.length()) {
                return count;
            }
            length = encoded.charAt(position);
        }
    }

    /**
     * XORs each char with key ^ mask, where the mask cycles through seven values by index, so
     * index 7 uses the same mask as index 0. The result is interned, so equal texts share one
     * String instance.
     */
    private static String decodeText(String part, int key) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 49;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 5;
                    break;
                case 5:
                    mask = 11;
                    break;
                default:
                    mask = 10;
                    break;
            }
            // XOR is its own inverse, so applying the same key and mask a second time restores the
            // input.
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Requires a connected client. If anything in the send throws, the profile's timer is removed
     * and stopped before the exception propagates, so a failed connect leaves no keep-alive timer
     * running for that profile.
     */
    public void sendUpdateConnectedNotification(nz.co.aldazo.hms2.UserProfile userProfile,
            UpdateConnectionData updateConnectionData) throws java.io.IOException, nz.co.aldazo.hms2.exception.NegativeAcknowledgementException,
            nz.co.aldazo.hms2.httpclient.HttpException {
        nz.co.aldazo.hms2.Parameters.checkNullPointer(userProfile, nz.co.aldazo.hms2.UserProfile.class, messageTexts[7]);
        nz.co.aldazo.hms2.Parameters.checkNullPointer(updateConnectionData, nz.co.aldazo.hms2.connection.global.request.UpdateConnectionData.class, messageTexts[0]);
        if (!isConnected())
            throw new IllegalStateException(messageTexts[10]);

        try {
            UpdateNotificationRequest updateConnectionRequest = new UpdateNotificationRequest();
            String url = baseUrl + messageTexts[8];
            updateConnectionRequest.setUpdateConnectionData(updateConnectionData);

            sendNotification(updateConnectionRequest, url, userProfile, true);
        } catch (Exception e) {
            Timer timer = timers.remove(userProfile);
            if (timer != null)
                timer.stop();
            
            // Checked exceptions are rethrown under their declared types; anything that reaches
            // the final throw is unchecked.
            if (e instanceof java.io.IOException) { throw (java.io.IOException)e; }
            if (e instanceof nz.co.aldazo.hms2.exception.NegativeAcknowledgementException) { throw (nz.co.aldazo.hms2.exception.NegativeAcknowledgementException)e; }
            if (e instanceof nz.co.aldazo.hms2.httpclient.HttpException) { throw (nz.co.aldazo.hms2.httpclient.HttpException)e; }
            
            throw e;
        }
    }

    /**
    * Sends an update keep alive to the server.
    * @param userProfile
    * @param updateConnectionData
    * @throws nz.co.aldazo.hms2.httpclient.HttpException
    * @throws java.io.IOException
    * @throws nz.co.aldazo.hms2.exception.NegativeAcknowledgementException
    */
    public void sendUpdateKeepAliveNotification(nz.co.aldazo.hms2.UserProfile userProfile, UpdateConnectionData updateConnectionData)
        throws nz.co.aldazo.hms2.httpclient.HttpException, java.io.IOException, nz.co.aldazo.hms2.exception.NegativeAcknowledgementException {
        // Unlike the connected and disconnected variants, this method has no isConnected check.
        // The timer listener below makes this call on each expiry.
        nz.co.aldazo.hms2.Parameters.checkNullPointer(userProfile, nz.co.aldazo.hms2.UserProfile.class, messageTexts[7]);
        nz.co.aldazo.hms2.Parameters.checkNullPointer(updateConnectionData, nz.co.aldazo.hms2.connection.global.request.UpdateConnectionData.class, messageTexts[1]);

        UpdateNotificationRequest updateConnectionRequest = new UpdateNotificationRequest();
        String url = baseUrl + messageTexts[5];
        updateConnectionRequest.setUpdateConnectionData(updateConnectionData);

        sendNotification(updateConnectionRequest, url, userProfile, true);
    }

    /**
    * Sends an disconnected notice to the server.
    * @param userProfile
    * @param updateConnectionData
    * @param status
    * @throws nz.co.aldazo.hms2.httpclient.HttpException
    * @throws java.io.IOException
    * @throws nz.co.aldazo.hms2.exception.NegativeAcknowledgementException
    */
    public void sendUpdateDisconnectedNotification(nz.co.aldazo.hms2.UserProfile userProfile, UpdateConnectionData updateConnectionData,
            nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType status) throws nz.co.aldazo.hms2.httpclient.HttpException, java.io.IOException,
            nz.co.aldazo.hms2.exception.NegativeAcknowledgementException {
        // The finally block removes and stops the profile's timer whether the send succeeds, fails
        // or a null check throws, so keep-alives for that profile always end here.
        try {
            nz.co.aldazo.hms2.Parameters.checkNullPointer(userProfile, nz.co.aldazo.hms2.UserProfile.class, messageTexts[7]);
            nz.co.aldazo.hms2.Parameters.checkNullPointer(status, nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType.class, messageTexts[11]);
            nz.co.aldazo.hms2.Parameters.checkNullPointer(updateConnectionData, nz.co.aldazo.hms2.connection.global.request.UpdateConnectionData.class, messageTexts[1]);
            if (!isConnected())
                throw new IllegalStateException(messageTexts[10]);

            UpdateDisconnectedNotificationRequest disconnectedRequest = new UpdateDisconnectedNotificationRequest();
            disconnectedRequest.setUpdateConnectionData(updateConnectionData);
            disconnectedRequest.setStatus(status);

            String url = baseUrl + messageTexts[6];

            sendNotification(disconnectedRequest, url, userProfile, true);
        } finally {
            Timer timer = timers.remove(userProfile);
            if (timer != null)
                timer.stop();
        }
    }

    /**
    * Sends an update file downloaded notice to the server.
    * @param userProfile
    * @param updateFileDownloadData
    * @throws nz.co.aldazo.hms2.httpclient.HttpException
    * @throws java.io.IOException
    * @throws nz.co.aldazo.hms2.exception.NegativeAcknowledgementException
    */
    public void sendUpdateFileDownloadedNotification(nz.co.aldazo.hms2.UserProfile userProfile, UpdateFileDownloadData updateFileDownloadData)
            throws nz.co.aldazo.hms2.httpclient.HttpException, java.io.IOException,
            nz.co.aldazo.hms2.exception.NegativeAcknowledgementException {
        // Does not touch timers, so the profile's keep-alive keeps running across file-download
        // notices.
        nz.co.aldazo.hms2.Parameters.checkNullPointer(userProfile, nz.co.aldazo.hms2.UserProfile.class, messageTexts[4]);
        nz.co.aldazo.hms2.Parameters.checkNullPointer(updateFileDownloadData, nz.co.aldazo.hms2.connection.global.request.UpdateFileDownloadData.class, messageTexts[3]);
        if (!isConnected())
            throw new IllegalStateException(messageTexts[2]);

        UpdateFileDownloadedNotificationRequest updateFileDownloadedRequest = new UpdateFileDownloadedNotificationRequest();
        updateFileDownloadedRequest.setUpdateConnectionData(updateFileDownloadData);

        String url = baseUrl + messageTexts[9];

        sendNotification(updateFileDownloadedRequest, url, userProfile, true);
    }

    @Override
    protected TimerListener createTimerListener(ConnectionServiceRequestImpl connectionServiceRequest, UserProfile userProfile) throws IOException {
        // Assumes the request is an UpdateNotificationRequest; any other request type makes this
        // cast throw ClassCastException.
        UpdateConnectionData updateConnectionData = ((UpdateNotificationRequest) connectionServiceRequest).getUpdateConnectionData();

        return new DownloadConnectionTimeListener(userProfile, updateConnectionData);
    }

    /**
     * Timer callback bound to one profile and one UpdateConnectionData; it sends a keep-alive for
     * them each time the timer expires.
     */
    protected class DownloadConnectionTimeListener implements TimerListener {
        private UserProfile profile;

        private UpdateConnectionData updateConnectionData;

        public DownloadConnectionTimeListener(UserProfile profile, UpdateConnectionData updateConnectionData) throws IOException {
            // Stores a new UserProfile built from the caller's name and file rather than the
            // caller's object; building it can throw IOException.
            this.profile = new nz.co.aldazo.hms2.UserProfile(profile.getName(), profile.getFile());
            this.updateConnectionData = updateConnectionData;
        }

        @Override
        public void onTimeExpired(TimerEvent e) {
            try {
                // The timer is restarted only after a successful send. On failure, the event and
                // the cause go to handleKeepAliveException, and no restart happens here.
                sendUpdateKeepAliveNotification(profile, updateConnectionData);
                ((Timer) e.getSource()).restart();
            } catch (Exception ex) {
                handleKeepAliveException(e, ex);
            }
        }
    }
}
