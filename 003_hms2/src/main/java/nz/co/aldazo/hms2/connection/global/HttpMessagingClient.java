/*
 * Talks to a remote messaging server over HTTP for one user profile. openConnection builds an HTTP
 * client from the server URL and opens a signed session, and the operation methods post request
 * objects to send, count, fetch and remove messages. closeConnection ends the session. Opens and
 * closes are counted in connectionDepth, so nested openConnection calls share one session and only
 * the last matching close sends the close request. Each operation turns a non-zero response code
 * or a caught failure into the package's exception types in the same pattern, using message texts,
 * setting keys and URI suffixes taken from the STRINGS table built in the static initializer.
 */
package nz.co.aldazo.hms2.connection.global;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.PrivateKey;

import net.zalnoren.common.security.CryptoProviderSettings;
import nz.co.aldazo.hms2.DotNetNaming;
import net.zalnoren.smd.hlkapi.common.ResponseServiceImpl;
import net.zalnoren.smd.hlkapi.messaging.CloseRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMessageResponse;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountResponse;
import net.zalnoren.smd.hlkapi.messaging.HmsMessage;
import net.zalnoren.smd.hlkapi.messaging.HmsTransportResponse;
import net.zalnoren.smd.hlkapi.messaging.OpenRequest;
import net.zalnoren.smd.hlkapi.messaging.RemoveMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.SendMessageRequest;
import net.zalnoren.smd.hlkapi.messaging.SendTransportResponseRequest;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.AuthenticationException;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.NegativeResponseException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;

public class HttpMessagingClient implements IConnectionClient {
	static {
		// decodes the string table: length-prefixed chunks, each char xor-ed with a key and a 7-entry mask
		String[] decoded = new String[73];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u001f';
		int position = -1;
		int key = 3;
		boolean lastBlock = false;
		// Each pass handles one chunk: position first steps past the length character, chunkLength
		// characters are transformed, and the character right after the chunk becomes the next
		// chunk's length.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 107;
						break;
					case 1:
						mask = 28;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 48;
						break;
					case 4:
						mask = 57;
						break;
					case 5:
						mask = 94;
						break;
					default:
						mask = 93;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			// Chunks are stored in order, so a chunk's place in the data is its index in STRINGS.
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// Once the first segment is used up, the loop restarts on a second segment with its
			// own first length and key; lastBlock makes the loop stop after that second segment
			// instead of repeating it.
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 'V';
			position = -1;
			key = 125;
			lastBlock = true;
		}
		// The finished table is published only after both segments are processed; the methods
		// below read indices 0 through 72.
		STRINGS = decoded;
	}

	private UserProfile userProfile;
	/**
	 * Nesting count for openConnection: 0 means no session is open, and each successful
	 * openConnection adds one.
	 */
	private int connectionDepth;
	/**
	 * Created by the outermost openConnection and reused by every operation until the connection
	 * is closed or cleared.
	 */
	private HttpConnectionClient httpClient;
	/**
	 * Holds the full server URL while openConnection runs and only its path afterwards; each
	 * operation appends its own suffix from STRINGS to it.
	 */
	private String messagingUri;
	/**
	 * Read once from the constructor's profile and passed to every postRest call.
	 */
	private boolean debugEnabled;

	/**
	 * The profile is dereferenced here, so it must be non-null; the boolean setting under key
	 * STRINGS[39] defaults to false when absent or unparseable by Utils.getBooleanValue.
	 */
	public HttpMessagingClient(UserProfile userProfile) {
		this.userProfile = userProfile;
		debugEnabled = Utils.getBooleanValue(userProfile.getProfileSetting(STRINGS[39]), false);
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	/**
	 * Replaces the profile used by later calls, but debugEnabled keeps the value read in the
	 * constructor.
	 */
	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	// --------------------------------------------------------------------------------------------------------------------
	// IConnectionClient
	// --------------------------------------------------------------------------------------------------------------------
	@Override
	public synchronized void openConnection() throws CommunicationException, ConnectionException {
		try {
			// A nested open only bumps the counter; the existing client and session are reused and
			// no request is sent.
			if (connectionDepth > 0) {
				connectionDepth++;
				return;
			}

			// The URI lookup is bracketed by set and unset calls on ServerUrlManager, which must
			// stay paired around getHttpMsgUriStr.
			ServerUrlManager.setCurrentServerUrlSet();
			messagingUri = ServerUrlManager.getHttpMsgUriStr();
			ServerUrlManager.unsetCurrentServerUrlSet();

			// Proxy use is a system-wide setting that defaults to true.
			boolean useHttpProxy = Utils.getBooleanValue(SystemProfile.getProfileSetting(STRINGS[7]), true);
			httpClient = HttpConnectionClient.getHttpConnectionClient(messagingUri, useHttpProxy, userProfile);
			httpClient.openConnection();

			// establish session
			open(userProfile.getMessaging().getSessionID());

			// The path is taken only after open() has run, so the session request is posted to the
			// full URL plus its suffix, while later operations post to the path plus their suffix.
			URI mailboxURI = new URI(messagingUri);
			messagingUri = mailboxURI.getPath();

			// The counter is raised only after every step succeeded, so a failure anywhere leaves
			// connectionDepth at 0.
			connectionDepth++;
		} catch (Exception e) {
			// Releases the HTTP client whenever the failure came after it was created.
			if (httpClient != null) {
				httpClient.closeConnection();
			}

			// CommunicationException passes through unchanged; anything else, including
			// AuthenticationException, timeouts and validation errors from open(), is wrapped in
			// ConnectionException.
			if (e instanceof CommunicationException) {
				throw (CommunicationException) e;
			}
			throw new ConnectionException(STRINGS[31], e);
		}
	}

	@Override
	public synchronized void closeConnection() {

		// Closing while not connected does nothing.
		if (connectionDepth < 1) {
			return;
		}

		// Inner close of a nested open: for example, two opens and one close leave the depth at 1
		// and the session open.
		if (connectionDepth > 1) {
			connectionDepth--;
			return;
		}

		// Any failure of the close request is logged in debug mode and otherwise ignored, so the
		// HTTP client below is still released.
		try {
			close(userProfile.getMessaging().getSessionID());

			if (Debug.isDebugMode(this)) {
				Debug.debug(STRINGS[20] + userProfile.getMessaging().getUsername() + "");
			}
		} catch (Exception e) {
			if (Debug.isDebugMode(this)) {
				Debug.debug(STRINGS[42] + userProfile.getMessaging().getUsername() + "", e);
			}
		}

		// The finally block resets the depth even if closing the HTTP client throws.
		try {
			if (httpClient != null) {
				httpClient.closeConnection();
			}
		} finally {
			connectionDepth = 0;
		}
	}

	@Override
	public boolean isConnected() {
		// True from a successful openConnection until closeConnection or clear brings the counter
		// back to 0.
		return connectionDepth != 0;
	}

	@Override
	public synchronized void clear() {
		// Unlike closeConnection, this drops every nesting level at once and sends no close
		// request to the server.
		connectionDepth = 0;

		if (httpClient != null) {
			httpClient.closeConnection();
		}
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Operations
	// --------------------------------------------------------------------------------------------------------------------
	/**
	 * Establishes a messaging session.
	 *
	 * @param sessionID A unique ID which identifies the session.
	 * @throws nz.co.aldazo.hms2.exception.CommunicationException
	 * @throws nz.co.aldazo.hms2.exception.NegativeResponseException
	 * @throws nz.co.aldazo.hms2.exception.AuthenticationException
	 * @throws nz.co.aldazo.hms2.exception.OperationTimedOutException If the
	 * operation times out
	 */
	public void open(String sessionID) throws NegativeResponseException, CommunicationException, AuthenticationException,
			OperationTimedOutException {

		//input validation
		Validate.notNull(userProfile, STRINGS[0]);
		// Validate throws IllegalArgumentException here, before the try block, so these checks are
		// not turned into the exception types below.
		String ediAccount = userProfile.getMessaging().getMailbox();
		Validate.isTrue(!StringUtils.isBlank(ediAccount), STRINGS[19]);
		char[] passphrase = userProfile.getPassphrase();
		Validate.notNull(passphrase, STRINGS[53]);
		Validate.isTrue(!StringUtils.isBlank(sessionID), STRINGS[50]);

		try {
			// The passphrase unlocks the signature key used to sign the open request.
			PrivateKey sigKey = userProfile.getGRAKeyManager().getSignatureKey(passphrase);

			//create request
			OpenRequest request = new OpenRequest();
			// Both the mailbox and the signer account are the profile's mailbox name converted by
			// DotNetNaming.fromDotNetName.
			request.setEdiAccount(DotNetNaming.fromDotNetName(ediAccount));
			request.setSessionId(sessionID);
			request.setSignerAccount(DotNetNaming.fromDotNetName(ediAccount));

			//sign request
			CryptoProviderSettings settings = userProfile.getGRAKeyManager().getSigningCryptoProviderSettings();
			// A signing failure is wrapped in the package's SecurityException, which is then
			// handled by the catch clauses below like any other exception from this block.
			try {
				net.zalnoren.util.Utils.sign(request, sigKey, settings);
			} catch (Exception e) {
				throw new nz.co.aldazo.hms2.exception.SecurityException(STRINGS[47], e);
			}

			//get uri
			String postUri = this.messagingUri + STRINGS[45];

			//perform operation
			ResponseServiceImpl response
					= httpClient.postRest(new Class[]{OpenRequest.class}, ResponseServiceImpl.class, request, postUri, debugEnabled);

			if (Debug.isDebugMode(HttpMessagingClient.class)) {
				Debug.debug(STRINGS[65] + response.getCode() + "");
			}

			//check response
			if (0 != response.getCode()) {
				// Code 0 is success; code 5 maps to CommunicationException, code 7 to
				// AuthenticationException and any other code to NegativeResponseException, each
				// with the server's message appended.
				if (5 == response.getCode()) {
					throw new CommunicationException(STRINGS[25] + response.getMessage());
				}
				if (7 == response.getCode()) {
					throw new AuthenticationException(STRINGS[15] + response.getMessage());
				}

				throw new NegativeResponseException(STRINGS[72] + response.getMessage());
			}
		} catch (AuthenticationException | CommunicationException | NegativeResponseException e) {
			// The mapped exceptions thrown above are rethrown as they are, so the general catch
			// does not wrap them again.
			throw e;
		} catch (Exception e) {
			// The timeout check looks through the whole cause chain and comes first, so an
			// IOException caused by a SocketTimeoutException becomes OperationTimedOutException,
			// not CommunicationException.
			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) != -1) {
				throw new OperationTimedOutException(STRINGS[62], e);
			}
			if (e instanceof IOException || e instanceof HttpException) {
				throw new CommunicationException(STRINGS[66], e);
			}
			throw new NegativeResponseException(STRINGS[26], e);
		}
	}

	/**
	 * Terminates a messaging session.
	 *
	 * @param sessionID unique id identifying the session.
	 * @throws nz.co.aldazo.hms2.exception.CommunicationException
	 * @throws nz.co.aldazo.hms2.exception.NegativeResponseException
	 * @throws nz.co.aldazo.hms2.exception.ConnectionException
	 * @throws nz.co.aldazo.hms2.exception.OperationTimedOutException If the
	 * operation times out
	 */
	public void close(String sessionID) throws CommunicationException, NegativeResponseException, ConnectionException,
			OperationTimedOutException {
		//input validation
		Validate.notNull(sessionID, STRINGS[57]);
		// Unlike open, a blank session ID passes validation here; only null is rejected.
		String ediAccount = userProfile.getMessaging().getMailbox();
		Validate.isTrue(!StringUtils.isBlank(ediAccount), STRINGS[19]);

		try {
			//create request
			CloseRequest request = new CloseRequest();
			request.setEdiAccount(DotNetNaming.fromDotNetName(ediAccount));
			request.setSessionId(sessionID);

			//get uri
			String postUri = this.messagingUri + STRINGS[10];

			//perform operation
			ResponseServiceImpl response
					= httpClient.postRest(new Class[]{CloseRequest.class}, ResponseServiceImpl.class, request, postUri, debugEnabled);

			if (Debug.isDebugMode(HttpMessagingClient.class)) {
				Debug.debug(STRINGS[14] + response.getCode() + "");
			}

			//check response
			if (0 != response.getCode()) {
				// Same code mapping as open, except code 7 becomes ConnectionException.
				if (5 == response.getCode()) {
					throw new CommunicationException(STRINGS[16] + response.getMessage());
				}
				if (7 == response.getCode()) {
					throw new ConnectionException(STRINGS[37] + response.getMessage());
				}

				throw new NegativeResponseException(STRINGS[38] + response.getMessage());
			}
		} catch (ConnectionException | CommunicationException | NegativeResponseException e) {
			throw e;
		} catch (Exception e) {
			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) != -1) {
				throw new OperationTimedOutException(STRINGS[29], e);
			}
			if (e instanceof IOException || e instanceof HttpException) {
				throw new CommunicationException(STRINGS[56], e);
			}
			// Failures that are neither timeouts nor I/O or HTTP errors get the same text as the
			// I/O case, but as NegativeResponseException.
			throw new NegativeResponseException(STRINGS[56], e);
		}
	}

	/**
	 * Sends a message.
	 *
	 * @param message The message to be processed.
	 * @throws nz.co.aldazo.hms2.exception.CommunicationException
	 * @throws nz.co.aldazo.hms2.exception.NegativeResponseException
	 * @throws nz.co.aldazo.hms2.exception.ConnectionException
	 * @throws nz.co.aldazo.hms2.exception.OperationTimedOutException If the
	 * operation times out
	 */
	public void sendMessage(HmsMessage message) throws NegativeResponseException, CommunicationException,
			OperationTimedOutException, ConnectionException {
		// Null is rejected here before dispatch, so the private methods' own null checks only
		// repeat it.
		Validate.notNull(message, STRINGS[44]);

		// Transport responses are a subtype of HmsMessage and go to their own endpoint; any other
		// message is sent as a plain message.
		if (message instanceof HmsTransportResponse) {
			postTransportResponse((HmsTransportResponse) message);
		} else {
			postMessage(message);
		}
	}

	private void postMessage(HmsMessage message) throws NegativeResponseException, CommunicationException,
			OperationTimedOutException, ConnectionException {
		//input validation
		Validate.notNull(userProfile, STRINGS[0]);
		Validate.notNull(message, STRINGS[21]);
		String ediAccount = userProfile.getMessaging().getMailbox();
		Validate.isTrue(!StringUtils.isBlank(ediAccount), STRINGS[19]);

		try {
			//create request
			SendMessageRequest request = new SendMessageRequest();
			request.setEdiAccount(DotNetNaming.fromDotNetName(ediAccount));
			request.setMessage(message);
			// The session ID comes from a property of the message itself, not from this client;
			// the cast runs inside the try, so a non-String value ends up as
			// NegativeResponseException.
			request.setSessionId((String) message.getProperty(STRINGS[34]));

			//get uri
			String postUri = this.messagingUri + STRINGS[23];

			//perform operation
			ResponseServiceImpl response
					= httpClient.postRest(new Class[]{SendMessageRequest.class}, ResponseServiceImpl.class, request, postUri, debugEnabled);

			if (Debug.isDebugMode(HttpMessagingClient.class)) {
				Debug.debug(STRINGS[63] + response.getCode() + "");
			}

			//check response
			if (0 != response.getCode()) {
				// Same mapping as close: 5 to CommunicationException, 7 to ConnectionException,
				// any other non-zero code to NegativeResponseException.
				if (5 == response.getCode()) {
					throw new CommunicationException(STRINGS[3] + response.getMessage());
				}
				if (7 == response.getCode()) {
					throw new ConnectionException(STRINGS[9] + response.getMessage());
				}

				throw new NegativeResponseException(STRINGS[12] + response.getMessage());
			}
		} catch (ConnectionException | CommunicationException | NegativeResponseException e) {
			throw e;
		} catch (Exception e) {
			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) != -1) {
				throw new OperationTimedOutException(STRINGS[40], e);
			}
			if (e instanceof IOException || e instanceof HttpException) {
				throw new CommunicationException(STRINGS[1], e);
			}
			// Unlike open and close, the cause's message is appended to the text here.
			throw new NegativeResponseException(STRINGS[68] + e.getMessage(), e);
		}
	}

	private void postTransportResponse(HmsTransportResponse transportResponse) throws NegativeResponseException,
			CommunicationException,
			OperationTimedOutException,
			ConnectionException {
		//input validation
		Validate.notNull(userProfile, STRINGS[0]);
		Validate.notNull(transportResponse, STRINGS[51]);
		String ediAccount = userProfile.getMessaging().getMailbox();
		Validate.isTrue(!StringUtils.isBlank(ediAccount), STRINGS[19]);

		try {
			//create request
			SendTransportResponseRequest request = new SendTransportResponseRequest();
			request.setEdiAccount(DotNetNaming.fromDotNetName(ediAccount));
			request.setResponse(transportResponse);
			// The session ID is again read from a message property, under the key STRINGS[2]
			// rather than the key used by postMessage.
			request.setSessionId((String) transportResponse.getProperty(STRINGS[2]));

			//get uri
			String postUri = this.messagingUri + STRINGS[24];

			//perform operation
			ResponseServiceImpl response = httpClient.postRest(new Class[]{SendTransportResponseRequest.class}, ResponseServiceImpl.class, request, postUri, debugEnabled);

			if (Debug.isDebugMode(HttpMessagingClient.class)) {
				Debug.debug(STRINGS[36] + response.getCode() + "");
			}

			//check response
			if (0 != response.getCode()) {
				// Same code mapping as postMessage, with texts specific to transport responses.
				if (5 == response.getCode()) {
					throw new CommunicationException(STRINGS[54] + response.getMessage());
				}
				if (7 == response.getCode()) {
					throw new ConnectionException(STRINGS[49] + response.getMessage());
				}

				throw new NegativeResponseException(STRINGS[27] + response.getMessage());
			}
		} catch (ConnectionException | CommunicationException | NegativeResponseException e) {
			throw e;
		} catch (Exception e) {
			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) != -1) {
				throw new OperationTimedOutException(STRINGS[22], e);
			}
			if (e instanceof IOException || e instanceof HttpException) {
				throw new CommunicationException(STRINGS[4], e);
			}
			throw new NegativeResponseException(STRINGS[61] + e.getMessage(), e);
		}
	}

	/**
	 * Gets the number of messages that are waiting in the Messaging Server mail
	 * box.
	 *
	 * @return The number of messages available on the Messaging Server.
	 * @throws nz.co.aldazo.hms2.exception.NegativeResponseException
	 * @throws nz.co.aldazo.hms2.exception.CommunicationException
	 * @throws nz.co.aldazo.hms2.exception.ConnectionException
	 * @throws nz.co.aldazo.hms2.exception.OperationTimedOutException If the
	 * operation times out
	 */
	public int getMessageCount(String sessionID) throws NegativeResponseException, CommunicationException, ConnectionException,
			OperationTimedOutException {
		//input validation
		Validate.notNull(userProfile, STRINGS[13]);
		// This method uses its own validation texts (STRINGS[13], [60], [64]) but checks the same
		// things as getMessage and removeMessage.
		String ediAccount = userProfile.getMessaging().getMailbox();
		Validate.isTrue(!StringUtils.isBlank(ediAccount), STRINGS[60]);
		Validate.isTrue(!StringUtils.isBlank(sessionID), STRINGS[64]);

		try {
			//create request
			GetMsgCountRequest request = new GetMsgCountRequest();
			request.setEdiAccount(DotNetNaming.fromDotNetName(ediAccount));
			request.setSessionId(sessionID);

			//get uri
			String postUri = this.messagingUri + STRINGS[8];

			//perform operation
			GetMsgCountResponse response
					= httpClient.postRest(new Class[]{GetMsgCountRequest.class}, GetMsgCountResponse.class, request, postUri, debugEnabled);

			if (Debug.isDebugMode(HttpMessagingClient.class)) {
				Debug.debug(STRINGS[43] + response.getCode() + "");
			}

			//check response
			if (0 != response.getCode()) {
				// A non-zero code never returns a count; the caller gets one of the three
				// exceptions instead.
				if (5 == response.getCode()) {
					throw new CommunicationException(STRINGS[71] + response.getMessage());
				}
				if (7 == response.getCode()) {
					throw new ConnectionException(STRINGS[18] + response.getMessage());
				}

				throw new NegativeResponseException(STRINGS[11] + response.getMessage());
			}

			//process response
			return response.getMsgCount();
		} catch (ConnectionException e) {
			throw e;
		} catch (CommunicationException e) {
			throw e;
		} catch (NegativeResponseException e) {
			throw e;
		} catch (Exception e) {
			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) != -1) {
				throw new OperationTimedOutException(STRINGS[52], e);
			}
			if (e instanceof IOException || e instanceof HttpException) {
				throw new CommunicationException(STRINGS[55], e);
			}
			// As in close, the non-I/O fallback reuses the I/O failure text.
			throw new NegativeResponseException(STRINGS[55], e);
		}
	}

	/**
	 * Retrieves a message from the Messaging Server.
	 *
	 * @return The retrieved message.
	 * @throws nz.co.aldazo.hms2.exception.NegativeResponseException
	 * @throws nz.co.aldazo.hms2.exception.CommunicationException
	 * @throws nz.co.aldazo.hms2.exception.OperationTimedOutException If the
	 * operation times out
	 * @throws nz.co.aldazo.hms2.exception.ConnectionException
	 */
	public HmsMessage getMessage(String sessionID, int msgIndex) throws NegativeResponseException, CommunicationException,
			OperationTimedOutException, ConnectionException {
		//input validation
		Validate.notNull(userProfile, STRINGS[0]);
		String ediAccount = userProfile.getMessaging().getMailbox();
		Validate.isTrue(!StringUtils.isBlank(ediAccount), STRINGS[19]);
		Validate.isTrue(!StringUtils.isBlank(sessionID), STRINGS[50]);

		try {
			//create request
			GetMessageRequest request = new GetMessageRequest();
			request.setEdiAccount(DotNetNaming.fromDotNetName(ediAccount));
			request.setSessionId(sessionID);
			// msgIndex is passed to the server unchecked; any range checking is left to the
			// server's response code.
			request.setMsgIndex(msgIndex);

			//get uri
			String postUri = this.messagingUri + STRINGS[35];

			//perform operation
			GetMessageResponse response
					= httpClient.postRest(new Class[]{GetMessageRequest.class}, GetMessageResponse.class, request, postUri, debugEnabled);

			if (Debug.isDebugMode(HttpMessagingClient.class)) {
				Debug.debug(STRINGS[70] + response.getCode() + "");
			}

			//check response
			if (0 != response.getCode()) {
				// Same code mapping as getMessageCount, with texts specific to message retrieval.
				if (5 == response.getCode()) {
					throw new CommunicationException(STRINGS[5] + response.getMessage());
				}
				if (7 == response.getCode()) {
					throw new ConnectionException(STRINGS[17] + response.getMessage());
				}

				throw new NegativeResponseException(STRINGS[33] + response.getMessage());
			}

			//process response
			return response.getHttpMessage();
		} catch (ConnectionException e) {
			throw e;
		} catch (CommunicationException e) {
			throw e;
		} catch (NegativeResponseException e) {
			throw e;
		} catch (Exception e) {
			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) != -1) {
				throw new OperationTimedOutException(STRINGS[67], e);
			}
			if (e instanceof IOException || e instanceof HttpException) {
				throw new CommunicationException(STRINGS[6], e);
			}
			throw new NegativeResponseException(STRINGS[28] + e.getMessage(), e);
		}
	}

	/**
	 * Remove a message from the Messaging Server mail box.
	 *
	 * @param message The message
	 * @throws nz.co.aldazo.hms2.exception.NegativeResponseException
	 * @throws nz.co.aldazo.hms2.exception.CommunicationException
	 * @throws nz.co.aldazo.hms2.exception.OperationTimedOutException If the
	 * operation times out
	 * @throws nz.co.aldazo.hms2.exception.ConnectionException
	 */
	public void removeMessage(String sessionID, int msgIndex, byte[] message) throws NegativeResponseException, CommunicationException,
			OperationTimedOutException, ConnectionException {
		//input validation
		Validate.notNull(userProfile, STRINGS[0]);
		String ediAccount = userProfile.getMessaging().getMailbox();
		Validate.isTrue(!StringUtils.isBlank(ediAccount), STRINGS[19]);
		Validate.isTrue(!StringUtils.isBlank(sessionID), STRINGS[50]);

		try {
			//create request
			RemoveMessageRequest request = new RemoveMessageRequest();
			request.setEdiAccount(DotNetNaming.fromDotNetName(ediAccount));
			// Only the index and session identify the message to remove; the message bytes passed
			// in are not put on the request.
			request.setMsgIndex(msgIndex);
			request.setSessionId(sessionID);

			//get uri
			String postUri = this.messagingUri + STRINGS[59];

			//perform operation
			ResponseServiceImpl response = httpClient.postRest(new Class[]{RemoveMessageRequest.class}, ResponseServiceImpl.class, request, postUri, debugEnabled);

			if (Debug.isDebugMode(HttpMessagingClient.class)) {
				Debug.debug(STRINGS[69] + response.getCode() + "");
			}

			//check response
			if (0 != response.getCode()) {
				// Same code mapping as getMessage, with texts specific to removal.
				if (5 == response.getCode()) {
					throw new CommunicationException(STRINGS[41] + response.getMessage());
				}
				if (7 == response.getCode()) {
					throw new ConnectionException(STRINGS[46] + response.getMessage());
				}

				throw new NegativeResponseException(STRINGS[32] + response.getMessage());
			}
		} catch (ConnectionException e) {
			throw e;
		} catch (CommunicationException e) {
			throw e;
		} catch (NegativeResponseException e) {
			throw e;
		} catch (Exception e) {
			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) != -1) {
				throw new OperationTimedOutException(STRINGS[30], e);
			}
			if (e instanceof IOException || e instanceof HttpException) {
				throw new CommunicationException(STRINGS[48], e);
			}
			// The fallback text has the cause's message appended, as in postMessage and
			// getMessage.
			throw new NegativeResponseException(STRINGS[58] + e.getMessage(), e);
		}
	}

	/**
	 * Filled once by the static initializer and used for message texts, profile setting keys,
	 * message property keys and URI suffixes.
	 */
	private static final String STRINGS[];
}
