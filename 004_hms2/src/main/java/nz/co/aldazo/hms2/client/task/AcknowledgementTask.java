package nz.co.aldazo.hms2.client.task;

import java.net.URL;
import java.util.Date;
import java.util.LinkedList;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.standard.ClientRouting;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageFilter;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

public class AcknowledgementTask extends SendTask
{
	@Override
	public void perform()
	{
		initialize();
		int test = SendTask.singlePassMode;

		ProcessSummary summary = new ProcessSummary();

		UserProfile[] profiles = getActiveUserProfiles();
		if (profiles.length == 0)
		{
			finishNoActiveProfiles();
			return;
		}
		int taskIndex = this.userInterface.showTask(decodedStrings[32]);
		int acksToSend = countPendingAcks(profiles);
		this.userInterface.updateTask(taskIndex, true);
		if (acksToSend == 0)
		{
			finishNoAcksToSend();
			return;
		}
		if (isCancelled())
		{
			abortTask();
			return;
		}
		int totalProgressIndicatorIndex = this.userInterface.showProgress(decodedStrings[15], acksToSend);

		LinkedList processExceptions = new LinkedList();
		for (int i = 0; i < profiles.length; i++)
		{
			if (isCancelledOrStopped())
			{
				break;
			}
			processProfile:
			{
				if ((test == 0) && (!getConnectionManager().isConnected(profiles[i])))
				{
					break processProfile;
				}
				String profileName = profiles[i].getName();
				String commsName = profiles[i].getMessaging().getMailbox();
				String sessionID = profiles[i].getMessaging().getSessionID();

				MessageSpecManager messageSpecManager = profiles[i].getMessageSpecManager();
				MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
				if ((test == 0) && (messageSpecs.length == 0))
				{
					break processProfile;
				}
				MessageStore messageStore = profiles[i].getMessageStore();
				MessagingData messagingData = new MessagingData();
				messagingData.setMessaging(profiles[i].getMessaging());
				messagingData.setMessageStore(messageStore);
				this.userInterface.setUsername(profileName + decodedStrings[2] + DotNetNaming.fromDotNetName(commsName) + "");
				URL[] messageURLs;
				try
				{
					messagingData.setErrorDirectory(messageStore.convertToURL(messageSpecManager.getSendErrorDirectory()));

					MessageFilter filter = new MessageFilter() {
						private final String debugTag;

						{
							// Decodes the obfuscated debug text
							char[] buffer = "".toCharArray();
							for (int index = 0; index < buffer.length; index++)
							{
								int key;
								switch (index % 7)
								{
								case 0:
									key = 47;
									break;
								case 1:
									key = 57;
									break;
								case 2:
									key = 126;
									break;
								case 3:
									key = 51;
									break;
								case 4:
									key = 72;
									break;
								case 5:
									key = 90;
									break;
								default:
									key = 78;
									break;
								}
								buffer[index] = (char)(buffer[index] ^ key);
							}
							debugTag = new String(buffer).intern();
						}

						public boolean accept(URL file)
						{
							try
							{
								MessageProxy test = (MessageProxy)FileUtils.deserialize(messageStore.retrieve(file));
								return test instanceof AcknowledgementProxy;
							}
							catch (Exception ex)
							{
								if (Debug.isDebugMode(this))
								{
									Debug.debug(this.debugTag, ex);
								}
							}
							return false;
						}
					};
					messageURLs = messageStore.list(messageStore.convertToURL(messageSpecManager.getSendDirectory()), filter);
					if ((test == 0) && (messageURLs.length == 0))
					{
						break processProfile;
					}
				}
				catch (Exception ex)
				{
					Log errorLog = getConfiguration().getErrorLog();
					errorLog.log(decodedStrings[17] + StandardClient.version + decodedStrings[7] + profileName + "", ex);
					summary.addMessage(profileName, decodedStrings[9], decodedStrings[25] + ex.getMessage());
					break processProfile;
				}
				refreshFileRestrictionSettings(profiles[i]);
				int indentedTaskIndex = this.userInterface.showIndentedProgress(profileName, messageURLs.length);
				int successes = 0;
				for (int j = 0; (j < messageURLs.length) && (!shouldAbortSending(profiles[i])); j++)
				{
					messagingData.setMessage(messageURLs[j]);
					String type = decodedStrings[24];
					Date sendStart = new Date();
					boolean timedOut = false;
					SendThread sendThread = new SendThread(this, messagingData, new ClientRouting());
					sendThread.start();
					synchronized (getLOCK())
					{
						if ((!sendThread.isCompleted()))
						{
							try
							{
								getLOCK().wait(sendThreadTimeout);
							}
							catch (Exception localException1)
							{
							}
						}
					}
					if (!sendThread.isCompleted())
					{
						if (!isCancelled())
						{
							timedOut = true;
							Date sendEnd = new Date();

							PerformanceLog performanceLog = getPerformanceLog2();
							performanceLog.logServerResponseTime(commsName, decodedStrings[4], decodedStrings[28], sendStart, sendEnd, decodedStrings[34]);
						}
						Utils.killThread(sendThread);
					}
					boolean sent = sendThread.isSent();
					MessageProxy messageProxy = messagingData.getMessageProxy();
					if (messageProxy != null)
					{
						type = getType(messageProxy);
					}
					if ((messageProxy == null) || (test != 0))
					{
						// Read the proxy from the store when the send thread did not provide one
						try
						{
							messageProxy = (MessageProxy)FileUtils.deserialize(messageStore.retrieve(messageURLs[j]));
							messagingData.setMessageProxy(messageProxy);
							type = getType(messageProxy);
						}
						catch (Exception ex)
						{
						}
					}
					IError[] errors = messagingData.getErrors();
					for (IError err : errors)
					{
						summary.addMessage(profileName, type, err.getMessage() + decodedStrings[10] + err.getException().getMessage());
						getConfiguration().getErrorLog().log(decodedStrings[17] + StandardClient.version + decodedStrings[8] + profileName + decodedStrings[6] + type + decodedStrings[20], err.getException(), sessionID, commsName);
						if (test != 0) {
							break;
						}
					}
					reportResult:
					{
						if (sent)
						{
							successes++;
							reportSuccess(summary, indentedTaskIndex, totalProgressIndicatorIndex, profileName, type, messageProxy);
							if (test == 0)
							{
								break reportResult;
							}
						}
						summary.addFailure(profileName, type);
						if (timedOut)
						{
							reportTimeout(summary, profileName, commsName, sessionID, type);
							getConnectionManager().setJmsSendErrorOccurred(profiles[i], true);
							if (test == 0)
							{
								break reportResult;
							}
						}
						if (isCancelled())
						{
							reportCancelled(summary, profileName, commsName, sessionID, type);
						}
					}
					if (abortRequested || stopRequested)
					{
						String text = decodedStrings[0];
						this.userInterface.showWarning(text);
						summary.addMessage(profileName, type, text);
					}
					else if ((getConnectionManager().isGcsConnectionErrorOccurred(profiles[i])) || (getConnectionManager().isJmsConnectionErrorOccurred(profiles[i])))
					{
						String text = decodedStrings[5] + profileName + "";
						this.userInterface.showWarning(text);
						summary.addMessage(profileName, type, text);
					}
					if (test != 0) {
						break;
					}
				}
				ConnectionResultDetailData res = getConnectionManager().getConnectionResultDetailData(profiles[i]);
				if (res != null)
				{
					res.setJmsAckSentCount(successes);
				}
			}
			if (test != 0) {
				break;
			}
		}
		if (isCancelled())
		{
			logProcessSummary(decodedStrings[3], summary, processExceptions);
			setState(3);
			if (test == 0) {
				return;
			}
		}
		if (abortRequested || stopRequested)
		{
			logProcessSummary(decodedStrings[30], summary, processExceptions);
			setState(2);
			if (test == 0) {
				return;
			}
		}
		logProcessSummary(decodedStrings[18], summary, processExceptions);
		if (getState() == 0)
		{
			setState(1);
		}
	}

	private void reportSuccess(ProcessSummary summary, int indentedTaskIndex, int totalProgressIndicatorIndex, String profileName, String type, MessageProxy messageProxy)
	{
		this.userInterface.updateBytesSent(messageProxy.getContentSize());
		this.userInterface.updateProgress(indentedTaskIndex);
		this.userInterface.updateProgress(totalProgressIndicatorIndex);
		summary.addSuccess(profileName, type);
	}

	private void reportTimeout(ProcessSummary summary, String profileName, String commsName, String sessionID, String type)
	{
		OperationTimedOutException ex = new OperationTimedOutException(decodedStrings[23]);
		summary.addMessage(profileName, type, decodedStrings[26]);
		logToErrorLog(decodedStrings[16] + StandardClient.version + decodedStrings[19], ex, sessionID, commsName);
	}

	private void reportCancelled(ProcessSummary summary, String profileName, String commsName, String sessionID, String type)
	{
		OperationCancelledException ex = new OperationCancelledException(decodedStrings[14]);
		this.userInterface.showWarning(decodedStrings[35]);
		summary.addMessage(profileName, type, decodedStrings[12]);
		logToErrorLog(decodedStrings[17] + StandardClient.version + decodedStrings[31], ex, sessionID, commsName);
	}

	private int countPendingAcks(UserProfile[] profiles)
	{
		int test = SendTask.singlePassMode;
		int acksToSend = 0;

		for (int i = 0; i < profiles.length; i++)
		{
			if (isCancelledOrStopped())
			{
				return acksToSend;
			}
			if ((test != 0) || (getConnectionManager().isConnected(profiles[i])))
			{
				MessageSpecManager messageSpecManager = profiles[i].getMessageSpecManager();
				MessageStore messageStore = profiles[i].getMessageStore();
				try
				{
					URL[] messages = messageStore.list(messageStore.convertToURL(messageSpecManager.getSendDirectory()), new MessageFilter() {
						private final String debugTag;

						{
							// Decodes the obfuscated debug text
							char[] buffer = "".toCharArray();
							for (int index = 0; index < buffer.length; index++)
							{
								int key;
								switch (index % 7)
								{
								case 0:
									key = 74;
									break;
								case 1:
									key = 64;
									break;
								case 2:
									key = 10;
									break;
								case 3:
									key = 76;
									break;
								case 4:
									key = 94;
									break;
								case 5:
									key = 14;
									break;
								default:
									key = 77;
									break;
								}
								buffer[index] = (char)(buffer[index] ^ key);
							}
							debugTag = new String(buffer).intern();
						}

						public boolean accept(URL file)
						{
							try
							{
								MessageProxy test = (MessageProxy)FileUtils.deserialize(messageStore.retrieve(file));
								return test instanceof AcknowledgementProxy;
							}
							catch (Exception ex)
							{
								if (Debug.isDebugMode(this))
								{
									Debug.debug(this.debugTag, ex);
								}
							}
							return false;
						}
					});

					acksToSend += messages.length;

					ConnectionResultDetailData res = getConnectionManager().getConnectionResultDetailData(profiles[i]);
					if (res != null)
					{
						res.setTotalJmsAcksToSend(messages.length);
					}
				}
				catch (Exception ex)
				{
					if (Debug.isDebugMode(this))
					{
						Debug.debug(decodedStrings[27], ex);
					}
					getConfiguration().getErrorLog().log(decodedStrings[17] + StandardClient.version + decodedStrings[33], ex);
				}
			}
			if (test != 0) {
				break;
			}
		}
		return acksToSend;
	}

	private void finishNoActiveProfiles()
	{
		this.userInterface.showText(decodedStrings[22]);
		getConfiguration().getEventLog().log(decodedStrings[11]);
		setState(1);
	}

	private void finishNoAcksToSend()
	{
		this.userInterface.showText(decodedStrings[21]);
		getConfiguration().getEventLog().log(decodedStrings[1]);
		setState(1);
	}

	private void abortTask()
	{
		getConfiguration().getEventLog().log(decodedStrings[13]);
		setState(3);
	}

	private void initialize()
	{
		setCancelled(false);
		setState(0);
		getConfiguration().getEventLog().log(decodedStrings[29]);
	}

	// Decodes the obfuscated string table
	static
	{
		String[] moduleStrings = new String[36];
		int pos = 0;
		String _moduleName = "";
		int size = "".length();
		char extractionLength = '>';
		int startIndex = -1;
		boolean lastPart = false;

		while (true)
		{
			startIndex++;
			String encodedString = _moduleName.substring(startIndex, startIndex + extractionLength);

			char[] encodedBuffer = encodedString.toCharArray();
			int length = encodedBuffer.length;
			for (int i = 0; i < length; i++)
			{
				int key;
				switch (i % 7)
				{
				case 0:
					key = 62;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 119;
					break;
				case 3:
					key = 14;
					break;
				case 4:
					key = 112;
					break;
				case 5:
					key = 74;
					break;
				default:
					key = 6;
					break;
				}
				encodedBuffer[i] = ((char)(encodedBuffer[i] ^ key));
			}

			String decodedString = new String(encodedBuffer).intern();
			moduleStrings[(pos++)] = decodedString;
			startIndex += extractionLength;
			if (startIndex < size)
			{
				extractionLength = _moduleName.charAt(startIndex);
			}
			else if (lastPart)
			{
				decodedStrings = moduleStrings;
				break;
			}
			else
			{
				_moduleName = "";
				size = "".length();
				extractionLength = '\u0007';
				startIndex = -1;
				lastPart = true;
			}
		}
	}

	private static final String[] decodedStrings;
}
