/*
 * Sends session notifications and lookups to the connection server over one HttpConnectionClient,
 * which openConnection creates and whose nested opens are counted in openCount. Each operation
 * first checks that count, fills a request bean, and send turns the bean's properties into a GET
 * query, adds the local host's address, and decodes the XML reply into the expected response
 * class. Notifications fail with NegativeAcknowledgementException when the reply is not OKAY,
 * while lookups wrap transport failures in CommunicationException. Per-profile state lives in two
 * hashtables: running file and byte totals in store, and keep-alive timers in timers. A connected
 * notification fills both, disconnecting or stopping removes both, and clear empties them.
 */
package nz.co.aldazo.hms2.connection.global;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import net.zalnoren.BadRequestException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.Timer;
import nz.co.aldazo.hms2.connection.TimerEvent;
import nz.co.aldazo.hms2.connection.TimerListener;
import nz.co.aldazo.hms2.connection.global.request.CertificateNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.ConnectedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionServiceRequestImpl;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.connection.global.request.DisconnectedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.FileReceivedNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.FileSentNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.Hms64bitsLookupRequest;
import nz.co.aldazo.hms2.connection.global.request.LookupMessagingCapabilityRequest;
import nz.co.aldazo.hms2.connection.global.request.LookupRequest;
import nz.co.aldazo.hms2.connection.global.request.MessageNotificationRequest;
import nz.co.aldazo.hms2.connection.global.request.RequestBeanUtils;
import nz.co.aldazo.hms2.connection.global.request.RequestProperty;
import nz.co.aldazo.hms2.connection.global.response.ConnectionServiceResponseImpl;
import nz.co.aldazo.hms2.connection.global.response.Hms64bitsLookupResponse;
import nz.co.aldazo.hms2.connection.global.response.LookupMessagingCapabilityResponse;
import nz.co.aldazo.hms2.connection.global.response.LookupResponse;
import nz.co.aldazo.hms2.connection.global.response.ResponseType;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.InvalidEDIAccountException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.LookupException;
import nz.co.aldazo.hms2.exception.NegativeAcknowledgementException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.security.GRAKeyManager;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.parser.XMLParserConfiguration;

/**
 * Client of the connection server. Sends the session notifications (connected, still
 * connected, files sent and received, disconnected) and the lookups (alias, mailbox, 64-bit
 * support, messaging capabilities) as HTTP GET requests whose parameters are the request bean's
 * properties; the server replies with the XMLEncoder form of a response bean.
 * <p>
 * A connected notification starts a keep-alive timer for the profile that sends a
 * still-connected notification every {@link #KEEP_ALIVE_INTERVAL} ms until the profile
 * disconnects.
 */
public class ConnectionClient implements IConnectionClient {

    /** Interval of the still-connected notifications, in milliseconds. */
    public static final long KEEP_ALIVE_INTERVAL = 240000L;

    /** Path of the connection server's operations, under its base path. */
    protected static final String CONNECTED_PATH = "/connected";
    /**
     * Used only by the keep-alive listener, which resends the original connected request here
     * rather than building a new one.
     */
    protected static final String STILL_CONNECTED_PATH = "/stillConnected";
    protected static final String DISCONNECTED_PATH = "/disconnected";
    protected static final String CERTIFICATES_PATH = "/certificates";
    protected static final String ACTIVATE_CERTIFICATE_PATH = "/activateCertificate";
    protected static final String FILE_SENT_PATH = "/fileSent";
    protected static final String FILE_RECEIVED_PATH = "/fileReceived";
    /**
     * Takes the message ID of the file, not counts, unlike the sent and received paths.
     */
    protected static final String FILE_DEPROCESSED_PATH = "/fileDeprocessed";
    protected static final String ALIAS_LOOKUP_PATH = "/lookupAlias";
    protected static final String MAILBOX_LOOKUP_PATH = "/lookupMailbox";
    /**
     * The reply's result is parsed with Boolean.valueOf, so any text other than true, in any case,
     * reads as false.
     */
    protected static final String LARGE_FILE_LOOKUP_PATH = "/lookupLargeFile";
    protected static final String HMS64BITS_LOOKUP_PATH = "/lookup64bits";
    protected static final String CAPABILITY_LOOKUP_PATH = "/lookupMessagingCapability";

    /** Path of the connection server, set when the connection is opened. */
    protected String baseUrl;

    /** Keep-alive timer of each connected profile. */
    protected final Map<UserProfile, Timer> timers = new Hashtable<UserProfile, Timer>();

    /** Files sent and received in the session of each profile. */
    protected final Map<UserProfile, Data> store = new Hashtable<UserProfile, Data>();

    /**
     * Read only when openConnection creates the HTTP client, so setting it while the connection is
     * open changes nothing until the count returns to 0 and the connection is opened again.
     */
    private UserProfile userProfile;

    /**
     * Created on each first open; closeConnection and clear close it but keep the reference.
     */
    private HttpConnectionClient httpClient;

    /**
     * Number of openConnection calls not yet matched by closeConnection, 0 meaning closed;
     * isConnected and checkConnected go by this count, not by the HTTP client's own state.
     */
    private int openCount;

    /**
     * Built lazily and kept for the life of this client; clear does not reset it, so the grammar
     * pool outlives a reconnect.
     */
    private XMLParserConfiguration parserConfiguration;

    /**
     * Files and bytes sent and received in one session.
     */
    protected static class Data {
        /**
         * These are running totals for the session: the file notifications send the accumulated
         * values, not the latest increment.
         */
        public int filesSent;
        public long bytesSent;
        public int filesReceived;
        public long bytesReceived;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Opens the HTTP connection to the connection server; nested opens are counted.
     */
    public synchronized void openConnection() throws ConnectionException {
        // A nested open only raises the count: the existing HTTP client is reused and the server
        // URI is not read again.
        if (openCount > 0) {
            openCount++;
            return;
        }
        try {
            // The current server URL set is selected only around reading the connection server
            // URI.
            ServerUrlManager.setCurrentServerUrlSet();
            String serverUri = ServerUrlManager.getConnectionServerUriStr();
            ServerUrlManager.unsetCurrentServerUrlSet();

            // The client is created before openCount changes, so if anything from here on throws,
            // the count stays 0 and the next call starts over.
            httpClient = HttpConnectionClient.getHttpConnectionClient(serverUri, false, userProfile);
            httpClient.openConnection();
            // Only the path part is kept, the host and port staying with the HTTP client; for a
            // URI whose path is /cs, a connected notification goes to /cs/connected.
            baseUrl = new URI(serverUri).getPath();
            openCount = 1;
        } catch (Exception e) {
            // Closes whatever client the field holds, which may be one made by an earlier open if
            // this open failed before the client was created.
            if (httpClient != null) {
                httpClient.closeConnection();
            }
            throw new ConnectionException("Cannot connect to the connection server", e);
        }
    }

    public synchronized void closeConnection() {
        // Closing when already closed is ignored, so unmatched calls never drive the count below
        // 0.
        if (openCount < 1) {
            return;
        }
        // Example: after three opens, the first two closes only lower the count to 2 and then 1,
        // and the third closes the HTTP client.
        if (openCount > 1) {
            openCount--;
            return;
        }
        try {
            httpClient.closeConnection();
        } finally {
            // Reset in finally, so even if closing the client throws, the connection counts as
            // closed and the next open creates a new client.
            openCount = 0;
        }
    }

    public boolean isConnected() {
        return openCount != 0;
    }

    /**
     * Stops every keep-alive timer and closes the connection whatever its open count.
     */
    public synchronized void clear() {
        // Each timer is stopped before the maps are emptied; forgetting the totals means a later
        // session starts counting from 0.
        for (Timer timer : timers.values()) {
            timer.stop();
        }
        timers.clear();
        store.clear();
        // Zeroed whatever the nesting, so any closeConnection calls still pending afterwards do
        // nothing.
        openCount = 0;
        if (httpClient != null) {
            httpClient.closeConnection();
        }
    }

    /**
     * The parser configuration that the XML processors of this connection share, so that the
     * schemas they fetch through the server are parsed once into one grammar pool.
     */
    public synchronized XMLParserConfiguration getGenericXmlParserConfiguration() {
        // Created once under the method's lock, so concurrent callers receive the same
        // configuration and share one grammar pool.
        if (parserConfiguration == null) {
            parserConfiguration = new StandardParserConfiguration();
            parserConfiguration.setProperty(Constants.XERCES_PROPERTY_PREFIX + Constants.XMLGRAMMAR_POOL_PROPERTY,
                    new XMLGrammarPoolImpl());
        }
        return parserConfiguration;
    }

    // --------------------------------------------------------------------------------------------
    // Notifications
    // --------------------------------------------------------------------------------------------

    /**
     * Tells the server that the profile's session has started, and starts its keep-alive timer.
     */
    public void sendConnectedNotification(UserProfile profile, String sessionId) throws HttpException, IOException,
            NegativeAcknowledgementException {
        Parameters.checkNullPointer(profile, UserProfile.class, "profile");
        // Throws IllegalStateException unless openConnection has been called and not fully closed;
        // the same check opens most operations below.
        checkConnected();
        ConnectedNotificationRequest request = new ConnectedNotificationRequest();
        request.setMailbox(new RequestProperty(profile.getMessaging().getMailbox()));
        request.setSessionId(new RequestProperty(sessionId));
        request.setClientVersion(new RequestProperty(SystemProfile.getProductFullVersion()));
        // Fresh totals replace any earlier ones before sending, so the session's counts restart at
        // 0 even if the server refuses this notification.
        store.put(profile, new Data());
        // keepAlive true: on an OKAY reply a keep-alive timer is started for the profile unless
        // one is already running.
        sendNotification(request, baseUrl + CONNECTED_PATH, profile, true);
    }

    /**
     * Sends the serial numbers of the profile's current signature and encryption certificates.
     */
    public void sendCertificatesNotification(UserProfile profile) throws HttpException, IOException,
            NegativeAcknowledgementException, nz.co.aldazo.hms2.exception.SecurityException {
        Parameters.checkNullPointer(profile, UserProfile.class, "profile");
        checkConnected();
        GRAKeyManager keyManager = profile.getGRAKeyManager();
        // The two certificates are sent one after the other; if the signature one fails or is
        // refused, the encryption one is not sent.
        sendCertificate(profile, CERTIFICATES_PATH, GRAKeyManager.SIGNATURE_ALIAS,
                keyManager.getVerificationCertificateChain(profile.getPassphrase()));
        sendCertificate(profile, CERTIFICATES_PATH, GRAKeyManager.CIPHER_ALIAS,
                keyManager.getEncryptionCertificateChain(profile.getPassphrase()));
    }

    /**
     * Asks the server to activate the given certificate of the profile.
     */
    public void sendActivateCertificateNotification(UserProfile profile, String certificateType, String issuerDN,
            String serialNumber) throws HttpException, IOException, NegativeAcknowledgementException {
        Parameters.checkNullPointer(profile, UserProfile.class, "profile");
        checkConnected();
        CertificateNotificationRequest request = new CertificateNotificationRequest();
        request.setCertificateType(new RequestProperty(certificateType));
        request.setIssuerDN(new RequestProperty(issuerDN));
        request.setSerialNumber(new RequestProperty(serialNumber));
        sendNotification(request, baseUrl + ACTIVATE_CERTIFICATE_PATH, profile, false);
    }

    /**
     * Has the profile's current signature and encryption certificates activated.
     *
     * @return false if the server refused either of them
     */
    public boolean checkAndActivateCertificates(UserProfile profile) throws HttpException, IOException,
            nz.co.aldazo.hms2.exception.SecurityException {
        GRAKeyManager keyManager = profile.getGRAKeyManager();
        try {
            // Same two requests as sendCertificatesNotification, but to the activation path.
            sendCertificate(profile, ACTIVATE_CERTIFICATE_PATH, GRAKeyManager.SIGNATURE_ALIAS,
                    keyManager.getVerificationCertificateChain(profile.getPassphrase()));
            sendCertificate(profile, ACTIVATE_CERTIFICATE_PATH, GRAKeyManager.CIPHER_ALIAS,
                    keyManager.getEncryptionCertificateChain(profile.getPassphrase()));
            return true;
        } catch (NegativeAcknowledgementException e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug("Certificates of " + profile.getName() + " not activated", e);
            }
            return false;
        }
    }

    private void sendCertificate(UserProfile profile, String path, String certificateType, Certificate[] chain)
            throws HttpException, IOException, NegativeAcknowledgementException {
        // Rejected as IOException before any request is built: a null or empty chain, or a first
        // entry that is not X.509.
        if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
            throw new IOException("No " + certificateType + " certificate for " + profile.getName());
        }
        // Only the first certificate of the chain is sent.
        X509Certificate certificate = (X509Certificate) chain[0];
        CertificateNotificationRequest request = new CertificateNotificationRequest();
        request.setCertificateType(new RequestProperty(certificateType));
        request.setIssuerDN(new RequestProperty(certificate.getIssuerX500Principal().getName()));
        // The serial number goes as BigInteger's decimal text.
        request.setSerialNumber(new RequestProperty(certificate.getSerialNumber().toString()));
        sendNotification(request, baseUrl + path, profile, false);
    }

    public void sendFileSentNotification(UserProfile profile, MessageProxy proxy) throws HttpException, IOException,
            NegativeAcknowledgementException {
        // Counts one file of the message's content size.
        sendFileSentNotification(profile, 1, proxy.getContentSize());
    }

    public void sendFileReceivedNotification(UserProfile profile, MessageProxy proxy) throws HttpException,
            IOException, NegativeAcknowledgementException {
        sendFileReceivedNotification(profile, 1, proxy.getContentSize());
    }

    /**
     * Counts a large file, of the given size, as sent.
     */
    public void sendLargeFileSentNotification(UserProfile profile, MessageProxy proxy, int size) throws HttpException,
            IOException, NegativeAcknowledgementException {
        sendFileSentNotification(profile, 1, size);
    }

    /**
     * Counts a large file, downloaded to the given file, as received.
     */
    public void sendLargeFileReceivedNotification(UserProfile profile, MessageProxy proxy, String fileName)
            throws HttpException, IOException, NegativeAcknowledgementException {
        // The size is read from disk; File.length returns 0 for a file that does not exist, which
        // then counts as one file of 0 bytes.
        sendFileReceivedNotification(profile, 1, new File(fileName).length());
    }

    /**
     * Adds to the files sent in the profile's session and sends the totals.
     */
    public void sendFileSentNotification(UserProfile profile, int fileCount, long byteCount) throws HttpException,
            IOException, NegativeAcknowledgementException {
        Parameters.checkNullPointer(profile, UserProfile.class, "profile");
        checkConnected();
        Data data = getData(profile);
        // Totals change before sending, so a refused or failed notification is still counted and
        // reported in the next one; after (1, 500) and (1, 300) the request carries fileCount 2
        // and byteCount 800.
        data.filesSent += fileCount;
        data.bytesSent += byteCount;
        FileSentNotificationRequest request = new FileSentNotificationRequest();
        request.setFileCount(data.filesSent);
        request.setByteCount(data.bytesSent);
        sendNotification(request, baseUrl + FILE_SENT_PATH, profile, false);
    }

    /**
     * Adds to the files received in the profile's session and sends the totals.
     */
    public void sendFileReceivedNotification(UserProfile profile, int fileCount, long byteCount) throws HttpException,
            IOException, NegativeAcknowledgementException {
        Parameters.checkNullPointer(profile, UserProfile.class, "profile");
        checkConnected();
        Data data = getData(profile);
        // Same accumulation as for sent files, kept separately: after (1, 200) and (2, 50) the
        // request carries fileCount 3 and byteCount 250.
        data.filesReceived += fileCount;
        data.bytesReceived += byteCount;
        FileReceivedNotificationRequest request = new FileReceivedNotificationRequest();
        request.setFileCount(data.filesReceived);
        request.setByteCount(data.bytesReceived);
        sendNotification(request, baseUrl + FILE_RECEIVED_PATH, profile, false);
    }

    public void sendFileDeprocessNotification(UserProfile profile, MessageProxy proxy) throws HttpException,
            IOException, NegativeAcknowledgementException {
        Parameters.checkNullPointer(profile, UserProfile.class, "profile");
        checkConnected();
        MessageNotificationRequest request = new MessageNotificationRequest();
        // The deprocessed notification identifies the file by its message ID and does not touch
        // the session totals.
        request.setMessageId(new RequestProperty(proxy.getMessageID()));
        sendNotification(request, baseUrl + FILE_DEPROCESSED_PATH, profile, false);
    }

    /**
     * Stops the profile's keep-alive timer and forgets its session counts.
     */
    public void stopSendingStillConnectedNotification(UserProfile profile) throws Exception {
        // Only local state is dropped: nothing is sent to the server.
        Timer timer = timers.remove(profile);
        if (timer != null) {
            timer.stop();
        }
        store.remove(profile);
    }

    public void sendDisconnectedNotification(UserProfile profile) throws Exception {
        // The short form reports the session as a completed conversation with no result detail.
        sendDisconnectedNotification(profile, ConnectionStatusType.CONVERSATION_COMPLETE);
    }

    public void sendDisconnectedNotification(UserProfile profile, ConnectionStatusType status) throws HttpException,
            IOException, NegativeAcknowledgementException {
        sendDisconnectedNotification(profile, status, null);
    }

    /**
     * Tells the server that the profile's session has ended; the keep-alive timer is stopped
     * whether or not the notification goes through.
     */
    public void sendDisconnectedNotification(UserProfile profile, ConnectionStatusType status,
            ConnectionResultDetailData detail) throws HttpException, IOException, NegativeAcknowledgementException {
        try {
            Parameters.checkNullPointer(profile, UserProfile.class, "profile");
            Parameters.checkNullPointer(status, ConnectionStatusType.class, "status");
            checkConnected();
            DisconnectedNotificationRequest request = new DisconnectedNotificationRequest();
            request.setStatus(status);
            request.setResultDetail(detail);
            // keepAlive false, so this send never starts a timer for the ending session.
            sendNotification(request, baseUrl + DISCONNECTED_PATH, profile, false);
        } finally {
            // Runs even when sending fails or is refused, so no keep-alive timer is left running
            // for a session that has ended.
            Timer timer = timers.remove(profile);
            if (timer != null) {
                timer.stop();
            }
            store.remove(profile);
        }
    }

    /**
     * Sends a notification and checks that the server accepted it. With <code>keepAlive</code>
     * set, the profile's keep-alive timer is started if it is not running yet.
     *
     * @throws NegativeAcknowledgementException if the server refused the notification
     */
    protected void sendNotification(ConnectionServiceRequestImpl request, String url, UserProfile profile,
            boolean keepAlive) throws HttpException, IOException, NegativeAcknowledgementException {
        ConnectionServiceResponseImpl response = send(request, url, ConnectionServiceResponseImpl.class);
        // Any response type other than OKAY, null included, is a refusal carrying the server's
        // error message, and in that case no timer is started.
        if (!ResponseType.OKAY.equals(response.getResponseType())) {
            throw new NegativeAcknowledgementException(response.getErrorMessage());
        }
        // The timer starts only after an accepted reply; containsKey keeps a repeated connected
        // notification from starting a second timer for the same profile.
        if (keepAlive && !timers.containsKey(profile)) {
            Timer timer = new Timer(KEEP_ALIVE_INTERVAL);
            // The listener keeps the original connected request, with its mailbox, session ID and
            // client version, and resends it on every expiry.
            timer.setTimerListener(createTimerListener(request, profile));
            timers.put(profile, timer);
            timer.start();
        }
    }

    /**
     * Creates the listener of a profile's keep-alive timer: it sends a still-connected
     * notification and restarts the timer.
     */
    protected TimerListener createTimerListener(final ConnectionServiceRequestImpl connectionServiceRequest,
            final UserProfile userProfile) throws IOException {
        return new TimerListener() {
            public void onTimeExpired(TimerEvent event) {
                try {
                    // keepAlive false so a resend never starts another timer; the timer is
                    // restarted only after the server accepts the notification.
                    sendNotification(connectionServiceRequest, baseUrl + STILL_CONNECTED_PATH, userProfile,
                            false);
                    ((Timer) event.getSource()).restart();
                } catch (Exception e) {
                    // Any failure, refusal included, ends keep-alive for this profile until a new
                    // connected notification starts a timer.
                    handleKeepAliveException(event, e);
                }
            }
        };
    }

    /**
     * A keep-alive notification failed: the error is logged and the timer is left stopped.
     */
    protected void handleKeepAliveException(TimerEvent event, Exception e) {
        Timer timer = (Timer) event.getSource();
        // Removed by value because the listener only has the event's timer, not the profile key;
        // the profile's session totals stay in store.
        timers.values().remove(timer);
        timer.stop();
        Log.getDefaultErrorLog().log("Still-connected notification failed", e);
    }

    // --------------------------------------------------------------------------------------------
    // Lookups
    // --------------------------------------------------------------------------------------------

    public String sendAliasLookupRequest(UserProfile profile, String mailbox) throws LDAPLookupException,
            ConnectionException, CommunicationException {
        try {
            // A null result is returned as it is; only a refusal becomes LDAPLookupException.
            return lookup(ALIAS_LOOKUP_PATH, mailbox).getResult();
        } catch (NegativeAcknowledgementException e) {
            throw new LDAPLookupException("Alias of " + mailbox + " not found: " + e.getMessage(), e);
        }
    }

    /**
     * Looks up the lookup mailbox (mailbox and router) of a mailbox.
     *
     * @throws UnknownMailboxException if the server knows no such mailbox
     */
    public String sendMailboxLookupRequest(UserProfile profile, String mailbox) throws LDAPLookupException,
            UnknownMailboxException, InvalidEDIAccountException, ConnectionException, CommunicationException {
        try {
            String result = lookup(MAILBOX_LOOKUP_PATH, mailbox).getResult();
            // An accepted reply with a null or empty result counts as an unknown mailbox rather
            // than an LDAP error.
            if (result == null || result.length() == 0) {
                throw new UnknownMailboxException("Unknown mailbox " + mailbox);
            }
            return result;
        } catch (NegativeAcknowledgementException e) {
            throw new LDAPLookupException("Mailbox " + mailbox + " not looked up: " + e.getMessage(), e);
        }
    }

    /**
     * @return whether the mailbox can receive large files
     */
    public boolean sendLFTLookupRequest(UserProfile profile, String mailbox) throws LookupException,
            ConnectionException, CommunicationException {
        try {
            // A refusal becomes LookupException, while an OKAY reply with no result reads as
            // false.
            return Boolean.valueOf(lookup(LARGE_FILE_LOOKUP_PATH, mailbox).getResult()).booleanValue();
        } catch (NegativeAcknowledgementException e) {
            throw new LookupException("Large file support of " + mailbox + " not looked up: " + e.getMessage(), e);
        }
    }

    private LookupResponse lookup(String path, String name) throws NegativeAcknowledgementException,
            ConnectionException, CommunicationException {
        checkConnected();
        LookupRequest request = new LookupRequest();
        request.setLookupName(new RequestProperty(name));
        // Transport and decoding failures come out of sendLookup as CommunicationException; only a
        // refusal reaches the callers' NegativeAcknowledgementException handlers.
        LookupResponse response = sendLookup(request, baseUrl + path, LookupResponse.class);
        if (!ResponseType.OKAY.equals(response.getResponseType())) {
            throw new NegativeAcknowledgementException(response.getErrorMessage());
        }
        return response;
    }

    /**
     * @return whether the EDI account runs a client that takes 64-bit sized messages
     */
    public boolean send64bitsHmsLookupRequest(UserProfile profile, String ediAccount) throws LookupException,
            ConnectionException, CommunicationException {
        checkConnected();
        Hms64bitsLookupRequest request = new Hms64bitsLookupRequest();
        request.setEdiAccount(new RequestProperty(ediAccount));
        Hms64bitsLookupResponse response = sendLookup(request, baseUrl + HMS64BITS_LOOKUP_PATH,
                Hms64bitsLookupResponse.class);
        // Unlike the name lookups, a refusal here becomes LookupException directly, since this
        // request does not go through lookup.
        if (!ResponseType.OKAY.equals(response.getResponseType())) {
            throw new LookupException("64-bit lookup of " + ediAccount + " failed: " + response.getErrorMessage());
        }
        return response.isOn64bitsVersion();
    }

    public LookupMessagingCapabilityResponse sendMessagingCapabilityLookup(UserProfile profile, String lookupAddress,
            String loincCode, String serviceCategory, String addressType, String messagingInterface)
            throws LookupException, ConnectionException, CommunicationException {
        checkConnected();
        LookupMessagingCapabilityRequest request = new LookupMessagingCapabilityRequest();
        request.setLookupAddress(new RequestProperty(lookupAddress));
        // The optional criteria stay null when not given, instead of being wrapped in a
        // RequestProperty.
        request.setLoincCode(loincCode == null ? null : new RequestProperty(loincCode));
        request.setServiceCategory(serviceCategory == null ? null : new RequestProperty(serviceCategory));
        request.setAddressType(addressType == null ? null : new RequestProperty(addressType));
        request.setMessagingInterface(messagingInterface == null ? null : new RequestProperty(messagingInterface));
        LookupMessagingCapabilityResponse response = sendLookup(request, baseUrl + CAPABILITY_LOOKUP_PATH,
                LookupMessagingCapabilityResponse.class);
        if (!ResponseType.OKAY.equals(response.getResponseType())) {
            throw new LookupException("Capability lookup " + request.stringOut() + " failed: "
                    + response.getErrorMessage());
        }
        return response;
    }

    private <T extends ConnectionServiceResponseImpl> T sendLookup(ConnectionServiceRequestImpl request, String url,
            Class<T> responseClass) throws CommunicationException {
        try {
            // Every exception from send, checked or runtime, is wrapped, so lookup callers see a
            // single CommunicationException type for transport problems.
            return send(request, url, responseClass);
        } catch (Exception e) {
            throw new CommunicationException("Lookup at " + url + " failed", e);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Transport
    // --------------------------------------------------------------------------------------------

    private void checkConnected() {
        // Unchecked, so it passes through every caller's declared exceptions; lookups call it
        // outside sendLookup, so it is not wrapped in CommunicationException.
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to the connection server");
        }
    }

    private Data getData(UserProfile profile) {
        // Creates the totals on demand, so file notifications sent without an earlier connected
        // notification count from 0.
        Data data = store.get(profile);
        if (data == null) {
            data = new Data();
            store.put(profile, data);
        }
        return data;
    }

    /**
     * GETs the request from the server and reads the reply bean.
     */
    private <T extends ConnectionServiceResponseImpl> T send(ConnectionServiceRequestImpl request, String url,
            Class<T> responseClass) throws HttpException, IOException {
        // Every request carries the local host's address, set on the bean itself; keep-alive
        // resends reuse the bean, so it is set again on each send.
        request.setIpAddress(new RequestProperty(InetAddress.getLocalHost().getHostAddress()));
        String getPath;
        try {
            // The bean's properties become the query string; a bean that cannot be converted is
            // reported as HttpException.
            getPath = url + "?" + RequestBeanUtils.toHttpRequestParameters(request);
        } catch (BadRequestException e) {
            throw new HttpException("Bad connection server request", e);
        }
        HttpResponse httpResponse = httpClient.get(getPath, true);
        if (httpResponse.getStatusCode() != 200) {
            // Replies other than 200 are not decoded; their stream is closed before the error is
            // thrown.
            httpResponse.getContentStream().close();
            throw new HttpException("Connection server replied HTTP " + httpResponse.getStatusCode());
        }
        XMLDecoder decoder = ReplyDecoder.open(new BufferedInputStream(httpResponse.getContentStream()),
                getClass().getClassLoader(), responseClass.getPackage().getName());
        try {
            Object reply = decoder.readObject();
            // A reply of another type is rejected, and so is null, since isInstance(null) is
            // false.
            if (!responseClass.isInstance(reply)) {
                throw new IOException("Unexpected connection server reply " + reply);
            }
            return responseClass.cast(reply);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Empty connection server reply", e);
        } finally {
            decoder.close();
        }
    }
}
