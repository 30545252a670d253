/*
 * Fetches pending messages over HTTP for each active user profile, stores each one in the
 * profile's receive directory, removes it from the server and registers it with the connection
 * manager, recording per-profile results in a ProcessSummary. perform walks the profiles,
 * receiveFromProfile resolves the directories, opens an HttpMessagingClient, reads the message
 * count and calls receiveMessage once per message index. Failures set flags on the connection
 * manager and on the task (communicationFailed, aborted), and the loop conditions isStopRequested
 * and isAbortRequired read those flags to end the loops early. A non-zero SendTask.singlePassMode
 * makes the loops stop after one pass instead of carrying on. setState records the outcome: 0
 * while running, 1 done, 2 error, 3 cancelled after the message count.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

import net.zalnoren.smd.hlkapi.messaging.HmsMessage;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.RealtimeManager;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.HttpMessagingClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessageMappingException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.NoSuchConnectionException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.HttpMapper;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

public class HttpReceiveTask extends AbstractTask {
	/**
	 * Type label used for summary entries. It starts as a default table entry, and getType
	 * overwrites it for each mapped message, so a failure counted at the message loop's catch is
	 * filed under the most recently mapped type.
	 */
	private String messageType;
	/**
	 * Set only by recordHttpError for a CommunicationException. Both stop checks read it, so it
	 * ends the current profile's message loop and the walk over profiles.
	 */
	private boolean communicationFailed;
	private static final String[] strings;

	public HttpReceiveTask() {
		this.messageType = HttpReceiveTask.strings[40];
	}

	boolean isCommunicationFailed() {
		return this.communicationFailed;
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 * Checks only task-wide flags. isAbortRequired below also checks the profile's HTTP connection
	 * and GCS error flags, so a per-profile connection error ends that profile's message loop
	 * without, by itself, stopping perform's walk over profiles.
	 */
	private boolean isStopRequested() {
		return this.isCancelled() || this.aborted || this.communicationFailed;
	}

	private boolean isAbortRequired(final UserProfile userProfile) {
		return this.isCancelled() || this.aborted || this.communicationFailed || this.getConnectionManager().isHttpConnectionErrorOccurred(userProfile) || this.getConnectionManager().isGcsConnectionErrorOccurred(userProfile);
	}

	@Override
	public void perform() {
		// Clears the cancel flag and sets state 0 before any work, so the final promotion to state
		// 1 only happens when nothing set an error or cancel state.
		this.resetState();
		final UserProfile[] activeUserProfiles = this.getActiveUserProfiles();
		// Read once here. Any non-zero value makes the loop below handle only
		// activeUserProfiles[0] and then break.
		final int singlePassMode = SendTask.singlePassMode;
		final ProcessSummary processSummary = new ProcessSummary();
		int index = 0;
		boolean communicationError = false;
		boolean httpError = false;
		// Example: three profiles in mode 0, with the second throwing HttpException, means the
		// third is never tried. In mode 1 only the first profile is attempted, whatever it throws.
		while (index < activeUserProfiles.length && !this.isStopRequested()) {
			try {
				final UserProfile userProfile = activeUserProfiles[index];
				if (userProfile.getMessageSpecManager().isHttpReceiveTaskEnabled()) {
					this.receiveFromProfile(userProfile, processSummary);
				}
			} catch (CommunicationException ex) {
				// A CommunicationException ends the walk in every mode. An HttpException ends it
				// in mode 0, and in single-pass mode the break after the increment ends it anyway.
				communicationError = true;
				break;
			} catch (HttpException ex) {
				httpError = true;
				if (singlePassMode == 0) {
					break;
				}
			}
			++index;
			if (singlePassMode != 0) {
				break;
			}
			continue;
		}
		// Empty list handed to logProcessSummary for each summary it writes.
		final LinkedList list = new LinkedList<>();
		// An HTTP error takes precedence over every other outcome and always leaves state 2.
		if (httpError) {
			this.setState(2);
			this.logProcessSummary(HttpReceiveTask.strings[47], processSummary, list);
			return;
		}
		if (communicationError || this.aborted || this.communicationFailed) {
			this.logProcessSummary(HttpReceiveTask.strings[69], processSummary, list);
			this.setState(2);
			return;
		}
		// Summary text gets one of two suffixes depending on whether the task was cancelled part
		// way.
		final boolean hasResult = processSummary.hasResult();
		if (hasResult) {
			this.logProcessSummary((this.isCancelled() ? (HttpReceiveTask.strings[58] + HttpReceiveTask.strings[78]) : (HttpReceiveTask.strings[58] + HttpReceiveTask.strings[30])), processSummary, list);
		}
		// The event log entry is written when nothing was recorded, or always in single-pass mode.
		if (!hasResult || singlePassMode != 0) {
			this.getConfiguration().getEventLog().log(HttpReceiveTask.strings[24] + (this.isCancelled() ? HttpReceiveTask.strings[28] : HttpReceiveTask.strings[65]));
		}
		// Promotes only state 0, so a state 2 or 3 set inside receiveFromProfile survives.
		if (this.getState() == 0) {
			this.setState(1);
		}
	}

	private void resetState() {
		this.setCancelled(false);
		this.setState(0);
		this.getConfiguration().getEventLog().log(HttpReceiveTask.strings[61]);
	}

	/**
	 * Checked exceptions are rethrown unchanged through sneakyThrow at the end, so perform's catch
	 * blocks for CommunicationException and HttpException still see them.
	 */
	private void receiveFromProfile(final UserProfile userProfile, final ProcessSummary summary) throws CommunicationException, HttpException {
		try {
			final int singlePassMode = SendTask.singlePassMode;
			// Profiles that are not connected are skipped with no summary entry or warning.
			if (!this.getConnectionManager().isConnected(userProfile)) {
				return;
			}
			final String name = userProfile.getName();
			String username = null;
			String sessionId = null;
			MessageSpecManager messageSpecManager;
			MessageStore messageStore;
			IMessaging messaging;
			try {
				messageSpecManager = userProfile.getMessageSpecManager();
				messageStore = userProfile.getMessageStore();
				messaging = userProfile.getMessaging();
				sessionId = messaging.getSessionID();
				username = messaging.getUsername();
				username = DotNetNaming.fromDotNetName(username);
				// The return value is discarded. Any exception it throws takes the same path as
				// the other lookups and deactivates the profile.
				userProfile.getGRAKeyManager();
			} catch (Exception ex) {
				this.userInterface.showWarning(HttpReceiveTask.strings[22] + name + HttpReceiveTask.strings[45]);
				summary.addMessage(name, HttpReceiveTask.strings[70], HttpReceiveTask.strings[77]);
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[53] + name + "", ex, sessionId, username);
				this.getConfiguration().getEventLog().log(HttpReceiveTask.strings[39] + name + HttpReceiveTask.strings[55]);
				// Deactivating the profile removes it from later active-profile lists rather than
				// retrying it on every run.
				userProfile.setActive(false);
				return;
			}
			this.userInterface.setUsername(name + HttpReceiveTask.strings[5] + username + "");
			final int showTask = this.userInterface.showTask((this.getActiveUserProfiles().length == 1) ? HttpReceiveTask.strings[44] : (HttpReceiveTask.strings[9] + name + HttpReceiveTask.strings[62]));
			String directoryLabel = null;
			String directory = null;
			URL receiveUrl;
			URL receiveErrorUrl;
			String httpSendDirectory;
			URL httpErrorUrl;
			try {
				// The label and directory are set before each lookup so the catch can report which
				// one failed. The last two lookups don't update them, so a failure there is
				// reported with the receive-error label.
				directoryLabel = HttpReceiveTask.strings[7];
				directory = messageSpecManager.getReceiveDirectory();
				receiveUrl = messageStore.convertToURL(directory);
				directoryLabel = HttpReceiveTask.strings[64];
				directory = messageSpecManager.getReceiveErrorDirectory();
				receiveErrorUrl = messageStore.convertToURL(directory);
				httpSendDirectory = messageSpecManager.getHttpSendDirectory();
				httpErrorUrl = messageStore.convertToURL(messageSpecManager.getReceiveHttpErrorDirectory());
			} catch (Exception ex) {
				// A null or empty directory is replaced by a placeholder entry in the summary
				// text.
				if (directory == null || directory.equals("")) {
					directory = HttpReceiveTask.strings[13];
				}
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[32] + directoryLabel + HttpReceiveTask.strings[46] + name + "", ex, sessionId, username);
				summary.addMessage(name, HttpReceiveTask.strings[70], HttpReceiveTask.strings[41] + directoryLabel + "" + directory + HttpReceiveTask.strings[71]);
				return;
			}
			final HttpMessagingClient httpMessagingClient = new HttpMessagingClient(userProfile);
			try {
				httpMessagingClient.openConnection();
			} catch (Exception ex) {
				this.userInterface.updateTask(showTask, false);
				this.recordHttpError(userProfile, ex);
				// A CommunicationException while connecting is wrapped in HttpException, so
				// perform takes its httpError path (state 2) rather than the communication-error
				// path.
				if (ex instanceof CommunicationException) {
					this.userInterface.showWarning(HttpReceiveTask.strings[48]);
					this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[37], ex, sessionId, username);
					summary.addMessage(name, HttpReceiveTask.strings[70], HttpReceiveTask.strings[63] + ex.getMessage());
					throw new HttpException(HttpReceiveTask.strings[10], ex);
				}
				// Other connection failures close the client and return, leaving perform free to
				// move on to the next profile.
				this.userInterface.showWarning(HttpReceiveTask.strings[33]);
				this.userInterface.showWarning(HttpReceiveTask.strings[56] + name + "");
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[52] + name + "", ex, sessionId, username);
				summary.addMessage(name, HttpReceiveTask.strings[70], HttpReceiveTask.strings[50] + ex.getMessage());
				httpMessagingClient.closeConnection();
				return;
			}
			int messageCount = 0;
			try {
				// The count is read with the session ID fetched again from messaging, not the
				// value captured earlier for logging.
				messageCount = httpMessagingClient.getMessageCount(messaging.getSessionID());
				if (Debug.isDebugMode(this)) {
					Log.getDefaultDebugLog().log(HttpReceiveTask.strings[79] + username + HttpReceiveTask.strings[35] + messageCount);
				}
			} catch (Exception ex) {
				this.userInterface.updateTask(showTask, false);
				this.recordHttpError(userProfile, ex);
				// Rethrown as is, so perform stops every remaining profile and logs the
				// communication-failure summary.
				if (ex instanceof CommunicationException) {
					this.userInterface.showWarning(HttpReceiveTask.strings[54]);
					this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[8], ex, sessionId, username);
					summary.addMessage(name, HttpReceiveTask.strings[70], HttpReceiveTask.strings[25] + ex.getMessage());
					throw (CommunicationException)ex;
				}
				this.userInterface.showWarning(HttpReceiveTask.strings[14]);
				this.userInterface.showWarning(HttpReceiveTask.strings[73] + name + "");
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[80] + username + "", ex, sessionId, username);
				summary.addMessage(name, HttpReceiveTask.strings[70], HttpReceiveTask.strings[34] + ex.getMessage());
				// A non-communication count failure marks the task as failed but lets perform
				// continue with other profiles in mode 0.
				this.setState(2);
				httpMessagingClient.closeConnection();
				return;
			}
			if (this.isCancelled()) {
				this.getConfiguration().getEventLog().log(HttpReceiveTask.strings[66]);
				// State 3 marks a cancel seen after the count. perform keeps it because it only
				// promotes state 0.
				this.setState(3);
				return;
			}
			this.userInterface.updateTask(showTask, true);
			if (messageCount > 0) {
				final int showProgress = this.userInterface.showProgress((this.getActiveUserProfiles().length == 1) ? HttpReceiveTask.strings[12] : (HttpReceiveTask.strings[26] + name + HttpReceiveTask.strings[11]), messageCount);
				int received = 0;
				final int receivedSize = 0;
				// The loop counter doubles as the server-side message index passed to getMessage
				// and removeMessage.
				while (received < messageCount && !this.isAbortRequired(userProfile)) {
					try {
						this.receiveMessage(userProfile, summary, messageStore, messaging, httpSendDirectory, receiveUrl, receiveErrorUrl, httpErrorUrl, name, showProgress, httpMessagingClient, received, messageCount, receivedSize, sessionId, username);
						++received;
						if (!this.isCancelled()) {
							continue;
						}
						// After a cancel, the continue re-checks isAbortRequired, which now sees
						// isCancelled and ends the loop.
						this.reportCancelled(summary, name, username, sessionId);
						continue;
					}
					catch (Exception ex) {
						this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[16] + name + "", ex, sessionId, username);
						summary.addFailure(name, this.messageType);
						// When a stop flag is set, mode 0 continues straight to the loop test,
						// which fails, so the failed message is not counted in received.
						if (this.isStopRequested()) {
							final String warning = HttpReceiveTask.strings[76];
							this.userInterface.showWarning(warning);
							summary.addMessage(name, this.messageType, warning + ex.getMessage());
							if (singlePassMode == 0) {
								continue;
							}
						}
						if (this.isAbortRequired(userProfile)) {
							final String warning = HttpReceiveTask.strings[17] + userProfile.getName() + HttpReceiveTask.strings[3];
							this.userInterface.showWarning(warning);
							summary.addMessage(name, this.messageType, warning + ex.getMessage());
							if (singlePassMode == 0) {
								continue;
							}
						}
						// Any other failure is counted and skipped. Example: in mode 0, if message
						// index 2 of 5 fails to map and no flags are set, received becomes 3 and
						// index 3 is tried next. In single-pass mode the break below ends the loop
						// after the first failure.
						summary.addMessage(name, this.messageType, ex.getMessage());
						++received;
						if (singlePassMode == 0) {
							continue;
						}
					}
					break;
				}
				// received includes failed messages that were skipped, so it counts attempts, not
				// successful stores.
				final ConnectionResultDetailData connectionResultDetailData = this.getConnectionManager().getConnectionResultDetailData(userProfile);
				if (connectionResultDetailData != null) {
					connectionResultDetailData.setTotalHttpMsgsToReceive(messageCount);
					connectionResultDetailData.setHttpReceivedCount(received);
				}
			}
			// Text is shown when there was nothing to receive, and always in single-pass mode.
			if (messageCount <= 0 || singlePassMode != 0) {
				this.userInterface.showText((this.getActiveUserProfiles().length == 1) ? HttpReceiveTask.strings[21] : (HttpReceiveTask.strings[38] + name + ""));
			}
			httpMessagingClient.closeConnection();
		} catch (Throwable throwable) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * The exception is built only to be written to the error log. It is never thrown.
	 */
	private void reportCancelled(final ProcessSummary processSummary, final String name, final String username, final String sessionId) {
		final OperationCancelledException ex = new OperationCancelledException(HttpReceiveTask.strings[60]);
		this.userInterface.showWarning(HttpReceiveTask.strings[23]);
		this.userInterface.showWarning(HttpReceiveTask.strings[15]);
		processSummary.addMessage(name, HttpReceiveTask.strings[1]);
		this.logToErrorLog(HttpReceiveTask.strings[43] + StandardClient.version + HttpReceiveTask.strings[75], ex, sessionId, username);
	}

	/**
	 * Order: fetch, map, store locally, remove from server, report progress, register with the
	 * connection manager. Each step that fails undoes the files written before it where possible.
	 */
	private void receiveMessage(final UserProfile userProfile, final ProcessSummary processSummary, final MessageStore messageStore, final IMessaging messaging, final String httpSendDirectory, final URL receiveUrl, final URL receiveErrorUrl, final URL httpErrorUrl, final String name, final int progressId, final HttpMessagingClient httpMessagingClient, final int index, final int messageCount, int receivedSize, final String sessionId, final String username) throws Exception {
		HmsMessage message = null;
		try {
			message = httpMessagingClient.getMessage(messaging.getSessionID(), index);
		} catch (Exception ex) {
			// Marks the HTTP error flags before rethrowing, so the receive loop's isAbortRequired
			// can end the loop.
			this.recordHttpError(userProfile, ex);
			throw ex;
		}
		MessageProxy messageProxy = null;
		try {
			final ArrayList bodyItems = new ArrayList<>();
			messageProxy = HttpMapper.toMessageProxy(bodyItems, message);
			receivedSize += messageProxy.getContentSize();
			if (Debug.isDebugMode(this)) {
				Debug.debug(HttpReceiveTask.strings[27]);
			}
		} catch (Exception ex) {
			final MessageMappingException mappingException = new MessageMappingException(HttpReceiveTask.strings[2], ex);
			MessageProxy rawProxy = null;
			try {
				// Re-maps with no body list to get a proxy that still carries a type and filename
				// for the acknowledgement and error copy.
				rawProxy = HttpMapper.toMessageProxy(null, message);
				this.messageType = this.getType(rawProxy);
			} catch (Exception mapEx) {
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[49], mapEx, sessionId, username);
				throw mappingException;
			}
			// The acknowledgement carries a fixed prefix followed by the mapping error's message.
			final AcknowledgementProxy acknowledgement = HttpMapper.toAcknowledgementProxy(message, HttpReceiveTask.strings[0] + ex.getMessage());
			URL acknowledgementUrl = null;
			URL errorUrl = null;
			try {
				acknowledgementUrl = messageStore.convertToURL(httpSendDirectory, acknowledgement.getFilename());
				messageStore.store(FileUtils.serialize(acknowledgement), acknowledgementUrl);
			} catch (Exception storeEx) {
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[59], storeEx, sessionId, username);
				throw mappingException;
			}
			try {
				// The raw message is stored in the HTTP error directory under its own filename.
				errorUrl = messageStore.convertToURL(FileUtils.getPath(httpErrorUrl), rawProxy.getFilename());
				messageStore.store(FileUtils.serialize(rawProxy), errorUrl);
			} catch (Exception storeEx) {
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[4], storeEx, sessionId, username);
				// If the error copy can't be written, the acknowledgement already stored is
				// deleted so neither file is left behind.
				this.removeFile(messageStore, acknowledgementUrl, sessionId, username);
				throw mappingException;
			}
			try {
				// Removing the message from the server runs only after both files are stored. If
				// removal fails, both files are deleted again, so the message stays only on the
				// server.
				httpMessagingClient.removeMessage(messaging.getSessionID(), index, rawProxy.getDigest());
			} catch (Exception removeEx) {
				this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[74] + name + "", removeEx, sessionId, username);
				this.getConnectionManager().setHttpReceiveErrorOccurred(userProfile, true);
				this.removeFile(messageStore, acknowledgementUrl, sessionId, username);
				this.removeFile(messageStore, errorUrl, sessionId, username);
			}
			// Every path through the mapping-failure branch ends by throwing mappingException, so
			// the caller counts the message as failed.
			throw mappingException;
		}
		try {
			this.messageType = this.getType(messageProxy);
			this.storeMessage(processSummary, name, messageStore, receiveUrl, receiveErrorUrl, messageProxy);
			if (Debug.isDebugMode(this)) {
				Debug.debug(HttpReceiveTask.strings[20]);
			}
		} catch (Exception ex) {
			// storeMessage has already tried to move the file to the receive-error directory. The
			// message stays on the server because removal is not reached.
			throw new MessageStoreException(HttpReceiveTask.strings[29], ex);
		}
		try {
			httpMessagingClient.removeMessage(messaging.getSessionID(), index, messageProxy.getDigest());
			if (Debug.isDebugMode(this)) {
				Debug.debug(HttpReceiveTask.strings[18]);
			}
		} catch (Exception ex) {
			this.recordHttpError(userProfile, ex);
			// If server removal fails, the stored copy is deleted so the message stays only on the
			// server.
			this.removeStoredMessage(messageStore, receiveUrl, receiveErrorUrl, messageProxy);
			throw ex;
		}
		this.userInterface.updateProgress(progressId, 1);
		this.userInterface.updateBytesReceived(messageProxy.getContentSize());
		// Success is counted only after the server removal succeeds, before registration. A later
		// registration failure does not undo it.
		processSummary.addSuccess(name, this.messageType);
		try {
			this.registerReceived(processSummary, userProfile, messageProxy);
			if (Debug.isDebugMode(this)) {
				Debug.debug(HttpReceiveTask.strings[68]);
			}
		} catch (Exception ex) {
			// Setting the GCS error flag makes isAbortRequired true, ending this profile's message
			// loop.
			this.getConnectionManager().setGcsConnectionErrorOccurred(userProfile, true);
			final String errorMessage = ex.getMessage();
			// An error message containing a specific table entry gives NoSuchConnectionException.
			// Anything else sets aborted, which also stops perform's walk over profiles.
			if (errorMessage != null && errorMessage.indexOf(HttpReceiveTask.strings[51]) != -1) {
				throw new NoSuchConnectionException(HttpReceiveTask.strings[31], ex);
			}
			this.aborted = true;
			throw new CommunicationException(HttpReceiveTask.strings[72], ex);
		}
	}

	/**
	 * Always marks an HTTP receive error for the profile. Connection and communication failures
	 * also mark the HTTP connection error that isAbortRequired checks.
	 */
	private void recordHttpError(final UserProfile userProfile, final Exception ex) {
		this.getConnectionManager().setHttpReceiveErrorOccurred(userProfile, true);
		final int singlePassMode = SendTask.singlePassMode;
		if (ex instanceof ConnectionException) {
			this.getConnectionManager().setHttpConnectionErrorOccurred(userProfile, true);
			if (singlePassMode == 0) {
				return;
			}
		}
		// Only a CommunicationException sets communicationFailed, which stops every remaining
		// profile, not just this one.
		if (ex instanceof CommunicationException) {
			this.getConnectionManager().setHttpConnectionErrorOccurred(userProfile, true);
			this.communicationFailed = true;
		}
	}

	@Override
	protected String getType(final MessageProxy messageProxy) {
		// With no application type, a default entry is returned. Otherwise the type gets a suffix
		// when responseTo is non-empty, so replies are counted apart from new messages of the same
		// type.
		if (messageProxy.getApplicationType() == null) {
			return HttpReceiveTask.strings[70];
		}
		final String responseTo = messageProxy.getResponseTo();
		return messageProxy.getApplicationType() + ((responseTo != null && responseTo.length() != 0) ? HttpReceiveTask.strings[67] : "");
	}

	private void storeMessage(final ProcessSummary processSummary, final String name, final MessageStore messageStore, final URL receiveUrl, final URL receiveErrorUrl, final MessageProxy messageProxy) throws Exception {
		try {
			String filename = messageProxy.getFilename();
			if (filename == null) {
				filename = "";
			}
			// The stored name is a new message ID followed by the original filename, with null
			// treated as "", so two messages with the same original name get different stored
			// names.
			final String storedFilename = MessageProxy.createMessageID() + filename;
			this.userInterface.updateBytesReceived(messageProxy.getContentSize());
			// Real-time messages are not written to the store, and their filename is left
			// unchanged.
			if (!RealtimeManager.isRealtimeMessage(messageProxy)) {
				final URL storedUrl = messageStore.convertToURL(FileUtils.getPath(receiveUrl), storedFilename);
				messageStore.store(FileUtils.serialize(messageProxy), storedUrl);
				messageProxy.setFilename(storedFilename);
			}
		} catch (Exception ex) {
			try {
				String filename = messageProxy.getFilename();
				// When there is no filename, the current time in milliseconds is used as the file
				// name to move.
				if (filename == null || filename.length() == 0) {
					filename = String.valueOf(System.currentTimeMillis());
				}
				final URL storedUrl = messageStore.convertToURL(FileUtils.getPath(receiveUrl), filename);
				// The move is best effort. A failure only produces debug output, and the original
				// exception is always rethrown.
				messageStore.move(storedUrl, receiveErrorUrl);
				messageProxy.setFilename(filename);
			} catch (Exception moveEx) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(HttpReceiveTask.strings[57], moveEx);
				}
			}
			throw ex;
		}
	}

	/**
	 * Looks for the file under the name storeMessage assigned, first in the receive directory and
	 * then in the receive-error directory. Failures are only debug-logged.
	 */
	private void removeStoredMessage(final MessageStore messageStore, final URL receiveUrl, final URL receiveErrorUrl, final MessageProxy messageProxy) {
		URL fileUrl = null;
		try {
			fileUrl = messageStore.convertToURL(FileUtils.getPath(receiveUrl), messageProxy.getFilename());
			messageStore.remove(fileUrl);
		} catch (Exception ex) {
			try {
				fileUrl = messageStore.convertToURL(FileUtils.getPath(receiveErrorUrl), messageProxy.getFilename());
				messageStore.remove(fileUrl);
			} catch (Exception removeEx) {
				if (Debug.isDebugMode(this)) {
					Debug.debug(HttpReceiveTask.strings[6], removeEx);
				}
			}
		}
	}

	/**
	 * Errors are logged and swallowed so a rollback can go on to remove the next file.
	 */
	private void removeFile(final MessageStore messageStore, final URL url, final String sessionId, final String username) {
		try {
			messageStore.remove(url);
		} catch (Exception ex) {
			if (Debug.isDebugMode(StandardClient.class)) {
				Debug.debug(HttpReceiveTask.strings[19] + FileUtils.getPath(url), ex);
			}
			this.logToErrorLog(HttpReceiveTask.strings[36] + StandardClient.version + HttpReceiveTask.strings[42] + FileUtils.getPath(url), ex, sessionId, username);
		}
	}

	/**
	 * Passes any exception straight through to receiveMessage, which turns it into
	 * NoSuchConnectionException or CommunicationException.
	 */
	private void registerReceived(final ProcessSummary processSummary, final UserProfile userProfile, final MessageProxy messageProxy) throws Exception {
		try {
			this.getConnectionManager().registerFileReceived(userProfile, messageProxy);
		} catch (Exception ex) {
			throw ex;
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T)thrown;
	}

	// Decodes the string table: length-prefixed chunks of two encoded blocks, each char XORed with a 7-value key.
	static {
		// Holds 81 entries, and the index constants used throughout the class refer to positions
		// in this array.
		final String[] decoded = new String[81];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// The first chunk has a fixed length of 28. Each later chunk's length is read from the
		// character that follows the previous chunk.
		int chunkLength = 28;
		int position = -1;
		boolean lastBlock = false;
		while (true) {
			// Starts at -1 so the pre-increment lands on 0 for the first chunk. On later chunks it
			// steps past the length character.
			++position;
			final char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int charIndex = 0;
			do {
				final int key;
				switch (charIndex % 7) {
					case 0:
						key = 40;
						break;
					case 1:
						key = 97;
						break;
					case 2:
						key = 50;
						break;
					case 3:
						key = 58;
						break;
					case 4:
						key = 40;
						break;
					case 5:
						key = 83;
						break;
					default:
						key = 79;
						break;
				}
				chars[charIndex] = (char)(chars[charIndex] ^ key);
				++charIndex;
			} while (charIndex < chars.length);
			// Entries are interned and stored in the order they are decoded.
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// After the first block runs out, the second block starts with a fixed first length of
			// 15. The loop ends when that block runs out.
			if (lastBlock) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = 15;
			position = -1;
			lastBlock = true;
		}
		// The array is published to the static field only after every entry has been decoded.
		strings = decoded;
	}
}
