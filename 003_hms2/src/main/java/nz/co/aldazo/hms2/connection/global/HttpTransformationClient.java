/*
 * Sends messages to a remote transformation service over HTTP and returns the transformed message.
 * `openConnection` resolves the service address, opens an `HttpConnectionClient` and keeps only
 * the URI path for later posts. It counts nested opens in `openCount`, so only the last matching
 * `closeConnection` really closes the HTTP client. `sendTransformation` needs a successful open
 * first, because `httpClient` and `transformUri` are set only there.
 */
package nz.co.aldazo.hms2.connection.global;

import java.io.IOException;
import java.net.URI;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.transformation.TransformRequest;
import net.zalnoren.smd.hlkapi.transformation.TransformResponse;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.NegativeResponseException;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class HttpTransformationClient implements IConnectionClient {

    /**
     * Created and opened by `openConnection`; reused by every `sendTransformation` until the count
     * drops to zero.
     */
    private HttpConnectionClient httpClient;

    private UserProfile userProfile;

    /**
     * Holds the full service URI only during `openConnection`, then just its path, which later
     * posts extend with a fixed suffix.
     */
    private String transformUri;

    /**
     * Number of unmatched `openConnection` calls; zero means closed and is what `isConnected`
     * checks.
     */
    private int openCount;

    private boolean traceEnabled;

    public HttpTransformationClient(UserProfile aProfile) {

        this.userProfile = aProfile;
        // Read once at construction with a default of false, so changing the profile setting later
        // has no effect on this instance; the flag is passed to every `postRest` call.
        this.traceEnabled = Utils.getBooleanValue(aProfile.getProfileSetting(stringTable[1]), false);

    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public synchronized void openConnection() throws ConnectionException {

        try {
            // A nested open only bumps the count and reuses the live client, so two opens followed
            // by one close leave the connection up.
            if (this.openCount > 0) {
                this.openCount++;
                return;
            }

            try {

                // The transform URI is read between the set and unset calls on `ServerUrlManager`,
                // so it comes from whichever server URL set is current at that moment.
                ServerUrlManager.setCurrentServerUrlSet();

                this.transformUri = ServerUrlManager.getHttpTransformUriStr();

                ServerUrlManager.unsetCurrentServerUrlSet();

                // SSL defaults to on when the system profile has no value for this setting.
                boolean isSSLEnabled = Utils.getBooleanValue(SystemProfile
                        .getProfileSetting(stringTable[4]), true);

                this.httpClient = HttpConnectionClient.getHttpConnectionClient(this.transformUri, isSSLEnabled, this.userProfile);

                this.httpClient.openConnection();

                // Only the path part is kept, so a full URI ending in /a/b becomes /a/b for the
                // relative posts made later.
                this.transformUri = new URI(this.transformUri).getPath();

            } catch (Exception ex) {
                // On any open failure the half-opened client is closed before the error is
                // wrapped; the count is not raised, so the client stays closed.
                try {
                    if (this.httpClient != null) {
                        this.httpClient.closeConnection();
                    }
                } catch (Exception e) {
                    throw e;
                }
                throw new ConnectionException(stringTable[9], ex);
            }

            this.openCount++;

        } catch (Exception e) {
            // Rewraps whatever escaped, so callers receive a `ConnectionException` carrying the
            // inner message.
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    public synchronized void closeConnection() {

        // A close without a matching open does nothing, so the count never goes below zero.
        if (this.openCount < 1) {
            return;
        }

        if (this.openCount > 1) {
            this.openCount--;
            return;
        }

        // Reached only when the count is exactly one; the `finally` resets the count to zero even
        // if closing the HTTP client throws.
        try {
            if (this.httpClient != null) {
                this.httpClient.closeConnection();
            }
        } finally {
            this.openCount = 0;
        }
    }

    public boolean isConnected() {
        return this.openCount != 0;
    }

    /**
     * Drops every outstanding open at once, unlike `closeConnection`, which undoes one open per
     * call.
     */
    public synchronized void clear() {
        this.openCount = 0;
        if (this.httpClient != null) {
            this.httpClient.closeConnection();
        }
    }

    public HmsMessage sendTransformation(HmsMessage hmsMessage, String transformerName) throws CommunicationException,
            NegativeResponseException {

        Validate.notNull(this.userProfile, stringTable[8]);
        Validate.notNull(hmsMessage, stringTable[7]);

        // The user's mailbox must be non-blank before any request is built; otherwise
        // `Validate.isTrue` throws `IllegalArgumentException` here, outside the request's try
        // block.
        String mailAddress = this.userProfile.getMessaging().getMailbox();

        try {
            if (StringUtils.isBlank(mailAddress)) {
                Validate.isTrue(false, stringTable[0]);
            }

        } catch (Exception e) {
            throw e;
        }

        try {
            TransformRequest transformRequest = new TransformRequest();
            transformRequest.setHmsMessage(hmsMessage);
            transformRequest.setTransformerName(transformerName);

            String transformUri = this.transformUri + "" + stringTable[6];

            TransformResponse transformResponse = this.httpClient
                    .postRest(new Class[] { TransformRequest.class }, TransformResponse.class, transformRequest, transformUri,
                            traceEnabled);

            try {
                if (Debug.isDebugMode(HttpTransformationClient.class)) {
                    Debug.debug(stringTable[5] + transformResponse.getCode() + "");
                }
            } catch (Exception e) {
                throw e;
            }

            // A response code of 0 is success. Any other code throws here, but that exception is
            // caught below and rewrapped as a new `NegativeResponseException`, with the server
            // message kept as its cause.
            if (transformResponse.getCode() == 0) {
                return transformResponse.getHmsMessage();

            } else {
                throw new NegativeResponseException(transformResponse.getMessage());
            }
        } catch (Exception e) {
            try {
                // Transport failures (`IOException`, `HttpException`) become
                // `CommunicationException` and an existing `CommunicationException` passes through
                // unchanged. Every other exception falls through to the
                // `NegativeResponseException` below.
                if ((e instanceof IOException) || (e instanceof HttpException)) {
                    throw new CommunicationException(stringTable[3], e);
                } else if (e instanceof CommunicationException) {
                    throw (CommunicationException) e;
                }
            } catch (Exception ee) {
                throw ee;
            }

            throw new NegativeResponseException(stringTable[2], e);
        }
    }

    private static final String[] stringTable;

    // decodes the string table
    static {
        // Each chunk of the encoded source is preceded by one character giving its length; the
        // first length is set in `chunkLength` here.
        String strings[] = new String[10], encoded = "";
        int count = 0;
        int encodedLength = encoded.length();
        char chunkLength = ' ';
        int pos = -1;
        outer:
        do {
            int key = 85;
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
                            mask = 93;
                            break;

                        case 1:
                            mask = 71;
                            break;

                        case 2:
                            mask = 64;
                            break;

                        case 3:
                            mask = 53;
                            break;

                        case 4:
                            mask = 65;
                            break;

                        case 5:
                            mask = 112;
                            break;

                        default:
                            mask = 103;
                            break;
                    }
                    // Each character is XORed with the current key combined with a mask chosen by
                    // its position modulo 7, so the masks repeat every seven characters.
                    chars[idx] = (char) (chars[idx] ^ (key ^ mask));
                    idx++;
                } while (idx < charCount);
                String decoded = (new String(chars)).intern();
                switch (stage) {
                    case 0:
                        strings[count++] = decoded;
                        // After each decoded chunk the position moves past it, and the character
                        // found there is the next chunk's length. Once past the end, the collected
                        // strings become the table.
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
                        // When the first source runs out, decoding restarts on a second source
                        // with its own first length. From there on the key and `stage` 0 apply, so
                        // its last chunk ends both loops.
                        encoded = "";
                        encodedLength = encoded.length();
                        chunkLength = '\037';
                        pos = -1;
                        break;
                }
                key = 29;
                pos++;
                chunk = encoded.substring(pos, pos + chunkLength);
                stage = 0;
            } while (true);
        } while (true);
    }

}
