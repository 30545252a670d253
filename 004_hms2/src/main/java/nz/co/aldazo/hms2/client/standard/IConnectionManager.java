/*
 * Declares the per-profile connection operations the standard client relies on: a GCS connection,
 * a messaging connection, and registration of files sent, received and deprocessed. It also
 * declares lookups for mailboxes and certificate activation, plus a set of error flags. Every
 * method except clearAll takes the UserProfile it acts on, so one implementation can serve several
 * profiles at once. The open and close methods report failure through ConnectionException, and the
 * messaging ones also through OperationFailedException. The quiet close variants return a boolean
 * instead of declaring an exception.
 */
package nz.co.aldazo.hms2.client.standard;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

public interface IConnectionManager
{
	boolean isConnected(UserProfile profile);

	ConnectionClient getConnectionClient(UserProfile profile);

	MessagingConnectionManager getMessagingClient(UserProfile profile);

	boolean isGcsConnected(UserProfile profile);

	void openGcsConnection(UserProfile profile) throws ConnectionException;

	/**
	 * Two overloads exist; the second also passes ConnectionResultDetailData alongside the closing
	 * status.
	 */
	void closeGcsConnection(UserProfile profile, ConnectionStatusType status) throws ConnectionException;

	void closeGcsConnection(UserProfile profile, ConnectionStatusType status, ConnectionResultDetailData detailData)
		throws ConnectionException;

	/**
	 * Declares no exceptions, unlike closeGcsConnection, and reports its outcome through the
	 * returned boolean.
	 */
	boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType status);

	boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType status, ConnectionResultDetailData detailData);

	boolean isMessagingConnected(UserProfile profile);

	void openMessagingConnection(UserProfile profile) throws ConnectionException, OperationFailedException;

	void closeMessagingConnection(UserProfile profile) throws ConnectionException, OperationFailedException;

	boolean isMesssagingReallyConnected(UserProfile profile);

	void cancelMessagingConnectionOperation(UserProfile profile) ;

	void registerLargeFileReceived(UserProfile profile, MessageProxy messageInfo, String fileLocation) throws Exception;

	void registerFileSent(UserProfile profile, MessageProxy messageInfo) throws Exception;

	void registerFileReceived(UserProfile profile, MessageProxy messageInfo) throws Exception;

	void registerLargeFileSent(UserProfile profile, MessageProxy messageInfo, int fileSize) throws Exception;

	/**
	 * Get the Mailbox address of a receipient user.
	 */
	String lookupMailbox(UserProfile profile, String userName) throws Exception;

	boolean canReceiveLargeFile(UserProfile profile, String mailboxAddresses) throws Exception ;

	void activateCertificate(UserProfile profile, String serialNo, String certificate, String passwordHash)throws Exception ;

	boolean checkAndActivateCertificates(UserProfile profile) throws Exception;

	/**
	 * The JMS, HTTP and GCS error flags below come in setter and getter pairs, each keyed by
	 * profile.
	 */
	boolean isJmsSendErrorOccurred(UserProfile profile);

	void setJmsSendErrorOccurred(UserProfile profile,boolean isError);

	boolean isHttpSendErrorOccurred(UserProfile profile);

	void setHttpSendErrorOccurred(UserProfile profile, boolean isError);

	void setGcsConnectionErrorOccurred(UserProfile profile, boolean isError);

	boolean isGcsConnectionErrorOccurred(UserProfile profile);

	void setJmsReceiveErrorOccurred(UserProfile profile, boolean isError);

	boolean isJmsReceiveErrorOccurred(UserProfile profile);

	void setJmsConnectionErrorOccurred(UserProfile profile, boolean isError);

	boolean isJmsConnectionErrorOccurred(UserProfile profile);

	void setHttpConnectionErrorOccurred(UserProfile profile, boolean isError);

	boolean isHttpConnectionErrorOccurred(UserProfile profile);

	void setHttpReceiveErrorOccurred(UserProfile profile, boolean isError);

	boolean isHttpReceiveErrorOccurred(UserProfile profile);

	ConnectionResultDetailData getConnectionResultDetailData(UserProfile profile);

	/**
	 * The only member that takes no profile.
	 */
	void clearAll();

	void registerFileDeprocess(UserProfile profile, MessageProxy msgProxy) throws Exception ;
}
