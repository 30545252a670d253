/*
 * Sends file transfer notifications for each user profile through the inherited
 * `sendNotification`. Running totals are kept in the inherited `store` map from profile to `Data`.
 * Each sent or received call adds its counts and reports the cumulative totals, not the counts of
 * that call. Stopping the still-connected timer or sending the disconnect notice removes the
 * profile's totals, so the next notification counts from zero. Both send methods require
 * `isConnected` to be true.
 */
package nz.co.aldazo.hms2.connection.global;

import java.io.IOException;

import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.Timer;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.connection.global.request.FileReceivedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.FileSentNotificationRequest;
import nz.co.aldazo.hms2.exception.NegativeAcknowledgementException;
import nz.co.aldazo.hms2.httpclient.HttpException;

public class MacConnectionClient extends ConnectionClient {

    @Override
    public void sendFileSentNotification(UserProfile profile, int fileCount, long byteCount) throws HttpException, IOException,
            NegativeAcknowledgementException {

        Parameters.checkNullPointer(profile, UserProfile.class, stringTable[8]);
        Parameters.checkNegativeValue(byteCount, stringTable[3]);
        Parameters.checkNegativeValue(fileCount, stringTable[0]);

        // The inputs are checked before the connection state, so a null profile or a negative
        // count fails before the connection is considered.
        if (!isConnected()) {
            throw new IllegalStateException(stringTable[9]);
        }
        Data data = this.store.get(profile);
        if (data == null) {
            data = new Data();
            this.store.put(profile, data);
        }
        // Totals accumulate: 2 files and 100 bytes, then 3 files and 50 bytes, make the second
        // notification report 5 files and 150 bytes.
        data.filesSent += fileCount;
        data.bytesSent += byteCount;
        FileSentNotificationRequest fileSentNotificationRequest = new FileSentNotificationRequest();
        fileSentNotificationRequest.setFileCount(data.filesSent);
        fileSentNotificationRequest.setByteCount(data.bytesSent);
        sendNotification(fileSentNotificationRequest, baseUrl + stringTable[1], profile, true);
    }

    @Override
    public void sendFileReceivedNotification(UserProfile profile, int fileCount, long byteCount) throws HttpException, IOException,
            NegativeAcknowledgementException {

        Parameters.checkNullPointer(profile, UserProfile.class, stringTable[4]);
        Parameters.checkNegativeValue(byteCount, stringTable[7]);
        Parameters.checkNegativeValue(fileCount, stringTable[6]);

        if (!isConnected()) {
            throw new IllegalStateException(stringTable[2]);
        }
        // The received totals share the same `Data` entry as the sent totals but use their own
        // fields, so the two directions never mix.
        Data data = this.store.get(profile);

        if (data == null) {
            data = new Data();
            this.store.put(profile, data);
        }
        data.filesReceived += fileCount;
        data.bytesReceived += byteCount;
        FileReceivedNotificationRequest fileReceivedNotificationRequest = new FileReceivedNotificationRequest();
        fileReceivedNotificationRequest.setFileCount(data.filesReceived);
        fileReceivedNotificationRequest.setByteCount(data.bytesReceived);
        sendNotification(fileReceivedNotificationRequest, baseUrl + stringTable[5], profile, true);
    }

    @Override
    public void stopSendingStillConnectedNotification(UserProfile profile) throws Exception {
        try {
            Parameters.checkNullPointer(profile, UserProfile.class, stringTable[8]);
            if (!isConnected()) {
                throw new IllegalStateException(stringTable[9]);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Runs in `finally`, so the timer is stopped and the totals removed even when
            // validation or the connection check throws.
            Timer timer = this.timers.remove(profile);
            try {
                if (timer != null) {
                    timer.stop();
                }
            } catch (Exception ex) {
                throw ex;
            }
            this.store.remove(profile);
        }
    }

    @Override
    public void sendDisconnectedNotification(UserProfile profile) throws Exception {
        try {
            // The disconnect is reported as `CONVERSATION_COMPLETE`, and the `finally` discards
            // the profile's totals whether or not the notice succeeds.
            super.sendDisconnectedNotification(profile, ConnectionStatusType.CONVERSATION_COMPLETE);
        } catch (Exception ex) {
            throw ex;
        } finally {
            this.store.remove(profile);
        }
    }

    private static final String[] stringTable;

    // decodes the string table
    static {
        // Works like the table decoder in `HttpTransformationClient`, with its own masks and first
        // length. The same key is used for both sources.
        String strings[] = new String[10], encoded = "";
        int count = 0;
        int encodedLength = encoded.length();
        char chunkLength = '\n';
        int pos = -1;
        outer:
        do {
            int key = 38;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            do {
                char chars[] = chunk.toCharArray();
                int idx = 0;
                int charCount = chars.length;
                do {
                    int mask;
                    switch (idx % 7) {
                        case 0:
                            mask = 48;
                            break;

                        case 1:
                            mask = 107;
                            break;

                        case 2:
                            mask = 53;
                            break;

                        case 3:
                            mask = 115;
                            break;

                        case 4:
                            mask = 10;
                            break;

                        case 5:
                            mask = 80;
                            break;

                        default:
                            mask = 27;
                            break;
                    }
                    chars[idx] = (char) (chars[idx] ^ (key ^ mask));
                    idx++;
                } while (idx < charCount);
                String decoded = (new String(chars)).intern();
                switch (stage) {
                    case 0:
                        strings[count++] = decoded;
                        // The character after each chunk gives the next chunk's length. Once the
                        // second source's end is passed, the collected strings become
                        // `stringTable`.
                        if ((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            break;
                        }
                        stringTable = strings;
                        break outer;
                    default:
                        strings[count++] = decoded;
                        if ((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = encoded.length();
                        pos = -1;
                        chunkLength = '\013';
                        break;
                }
                key = 38;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                stage = 0;
            } while (true);
        } while (true);
    }
}
