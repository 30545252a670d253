package nz.co.aldazo.hms2.client.task;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import net.zalnoren.hms.endpoint.ws.WSError;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.client.IError;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.ProcessSummary;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessage;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessageBuilder;
import nz.co.aldazo.hms2.client.messagetracker.LockedMessageFileHandler;
import nz.co.aldazo.hms2.client.standard.StandardClient;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ExceedMaxLengthRestrictedFileException;
import nz.co.aldazo.hms2.exception.FileLockedException;
import nz.co.aldazo.hms2.exception.FileSizeRestrictionException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.MessageStoreException;
import nz.co.aldazo.hms2.exception.MessageStoreWriteException;
import nz.co.aldazo.hms2.exception.RestrictedFileException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.HL7MessageProcessor;
import nz.co.aldazo.hms2.processor.MappingMessageProcessor;
import nz.co.aldazo.hms2.processor.MessageProcessor;
import nz.co.aldazo.hms2.processor.hl7.HL7MaxFileSize;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class ProcessTask extends ProcessTaskBase
{
    private long maxFileSize;
    private ProcessTaskFileHandler fileHandler;
        
    public ProcessTask()
    {
        fileHandler = new ProcessTaskFileHandler();
    }

    @Override
    public synchronized void perform()
    {
        begin();
        UserProfile[] userProfiles = getActiveUserProfiles();
        if (hasNoProfiles(userProfiles))
        {
            startProcessing();
            return;
        }
        dispatch(userProfiles);
    }
    
    public void populateMessageProxy(MessagingData messagingData) 
        throws RestrictedFileException, MessageStoreException, FileSizeRestrictionException
    {
        URL url = messagingData.getMessage();           
        String fileName = getFileNameFromUrl(url);
        MessageStore messageStore = messagingData.getMessageStore();
        MessageProxy messageProxy = createMessageProxy(
            messagingData, messagingData.getMessageSpec(), 
            messagingData.getMessaging());        
        messageProxy.setTemporaryProcessingUrl(url);
        messageProxy.setFilename(fileName); 
        
        try
        {
            applyFileName(fileName, messageProxy);
            setMessageContent(messageStore.retrieve(url), messageProxy);            
        } 
        catch (ExceedMaxLengthRestrictedFileException re)
        {
            setMessageContent(messageStore.retrieve(url), messageProxy);
            throw re;
        }       
    } 
    
    public void checkFileSize(MessagingData messagingData) throws MessageStoreException, FileSizeRestrictionException
    {
        URL url = messagingData.getMessage();                            
        MessageStore messageStore = messagingData.getMessageStore();
        MessageSpec messageSpec = messagingData.getMessageSpec();
        long fileSize = messageStore.getSize(url);
        long maxSize = messagingData.getMaxFileSize();
        Map profileMaxFileSizeLimitMap = messageSpec.getMaxFileSizeLimitMap();
          
        if (profileMaxFileSizeLimitMap != null && !profileMaxFileSizeLimitMap.isEmpty())
        {
            if (messagingData.getMessageProcessor() instanceof HL7MessageProcessor)
            {
                byte[] hl7MessageContent = messageStore.retrieve(url, retrieveTimeout);
                HL7MaxFileSize hl7MaxFileSize = new HL7MaxFileSize();
                maxSize = hl7MaxFileSize.getMaxSize(hl7MessageContent,
                        profileMaxFileSizeLimitMap, messagingData.getMaxFileSize());
            }           
        }
        
        if (maxSize != -1 && fileSize > maxSize)
        {
            messagingData.setMessageProxy(createProxyForMessage(messagingData));
            throw new FileSizeRestrictionException(stringTable[0] + fileSize + stringTable[22] +
                maxSize + stringTable[38] + messageSpec.getApplicationType());
        }
    } 
            
    private String getFileNameFromUrl(URL url)
    {
        String filename = url.getFile();
        if (ProcessTask.stringTable[17].equals(url.getProtocol()))
        {
            filename = new File(url.toExternalForm()).getName();
        }
        return filename;
    }

    private MessageProxy createMessageProxy(MessagingData messagingData, 
        MessageSpec messageSpec, IMessaging messaging)
    {
        String mailbox = messaging.getMailbox();
        MessageProxy messageProxy = new MessageProxy();
        messagingData.setMessageProxy(messageProxy);
        messageProxy.setSender(mailbox);        
        String recipient = messageSpec.getRecipient();
        if (isValidRecipient(recipient))
        {
            messageProxy.setRecipient(recipient);
        }
        messageProxy.setSigner(mailbox);
        messageProxy.setApplicationType(messageSpec.getApplicationType());
        messageProxy.setEncryptionEnabled(messageSpec.isEncryptionEnabled());
        messageProxy.setCompressionEnabled(messageSpec.isCompressionEnabled());
        messageProxy.setAcknowledgementEnabled(messageSpec.isAcknowledgementEnabled());
        return messageProxy;
    }    

    private boolean isValidRecipient(String recipient)
    {
        return StringUtils.isNotBlank(recipient) && 
            !ProcessTask.stringTable[18].equalsIgnoreCase(recipient);
    }

    private void processProfile(
            ProcessSummary summary, UserProfile userProfile, int profilesCount, int processTaskId)
    {
        if (isDisconnected(userProfile))
        {
            return;
        }
        
        MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
        MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
        if (messageSpecs.length == 0)
        {
            return;
        }
        updateUserDisplay(userProfile, profilesCount);
        loadMaxFileSize(userProfile);
        loadRejectedMessageSettings(userProfile);
        
        MessagingData messagingData = createMessagingData(userProfile);
        String userProfileName = userProfile.getName();
        processSpecs(summary, processTaskId, messageSpecs, userProfileName, messagingData);
    }

    private void updateUserDisplay(UserProfile userProfile, int profilesCount)
    {
        String userProfileName = userProfile.getName();
        String mailbox = userProfile.getMessaging().getMailbox();
        userInterface.setUsername(userProfileName + ProcessTask.stringTable[19] +
            DotNetNaming.fromDotNetName(mailbox) + "" );
            
        if (profilesCount > 1)
        {
            userInterface.showIndentedText(
                ProcessTask.stringTable[34] + userProfileName + "");
        }
    }

    private boolean isDisconnected(UserProfile userProfile)
    {
        return !getConnectionManager().isConnected(userProfile);
    }

    private void processSpecs(ProcessSummary summary, int processTaskId, 
            MessageSpec[] messageSpecs, String userProfileName, MessagingData messagingData)
    {
        for (int i = 0; i < messageSpecs.length; i++)
        {
            if (isCancelled())
            {
                return;
            }
            
            boolean ready64bitMode = messageSpecs[i].getMaxFileSize() != 0
                    || messageSpecs[i].getMaxFileSizeFor64bits() != 0;

            if (ready64bitMode)
            {
                if (messageSpecs[i].getMaxFileSizeFor64bits() >= messageSpecs[i]
                        .getMaxFileSize())
                    messagingData.setMaxFileSize(messageSpecs[i]
                            .getMaxFileSizeFor64bits());
                else
                    messagingData
                            .setMaxFileSize(messageSpecs[i].getMaxFileSize());
            }
            else
            {
                messagingData.setMaxFileSize(maxFileSize);
            }

            messagingData.setMessageSpec(messageSpecs[i]);

            String specType = messageSpecs[i].getApplicationType();
            URL[] messageUrls = null;
            
            try
            {
                messageUrls = prepareAndListMessages(messagingData);
            }
            catch (Exception e)
            {
                String sessionID = null;
                if (messagingData.getMessaging() != null)
                {
                    sessionID = messagingData.getMessaging().getSessionID();
                }

                String username = null;
                if (messagingData.getMessaging() != null)
                {
                    username = messagingData.getMessaging().getUsername();
                }

                logToErrorLog(ProcessTask.stringTable[36] + StandardClient.version +
                    ProcessTask.stringTable[2] + userProfileName + 
                    ProcessTask.stringTable[12] + specType + "", e, sessionID, username);

                summary.addFailure(userProfileName, ProcessTask.stringTable[6]);
                summary.addMessage(userProfileName, ProcessTask.stringTable[5],
                        ProcessTask.stringTable[11] + e.getMessage());
                continue;
            }

            if (isUrlListEmpty(messageUrls))
            {
                continue;
            }

            processMessages(summary, processTaskId, messagingData, messageUrls);
        }
    }

    private boolean isUrlListEmpty(URL[] messageUrls)
    {
        return messageUrls == null || messageUrls.length == 0;
    }

    protected void processMessages(ProcessSummary summary, int processTaskId, 
        MessagingData messagingData, URL[] messageUrls)
    {
        MessageSpec messageSpec = messagingData.getMessageSpec();
        String specType = messageSpec.getApplicationType();
        UserProfile userProfile = messagingData.getMessaging().getUserProfile();
        String userProfileName = userProfile.getName();
        String username = getUsername(userProfile);        
        String sessionID = getSessionID(userProfile);
        int maxNumFilesToBeProcessed = messageUrls.length;
        
        int messagesTaskId = userInterface.showIndentedProgress(messageSpec.getApplicationType(), 
            maxNumFilesToBeProcessed);
            
        int badMessages = 0;
        for (int i = 0; i < maxNumFilesToBeProcessed; i++)
        {
            if (isCancelled())
            {
                break;
            }
            setCurrentMessage(messagingData, messageUrls[i]);
            
            if (processMessage(messagingData))
            {
                summary.addSuccess(userProfileName, specType);
                ConnectionResultDetailData data = getConnectionManager().getConnectionResultDetailData(userProfile);
                if (data != null)
                    data.setOutgoingMsgProcessedCount(data.getOutgoingMsgProcessedCount() + 1);
            }
            else 
            {
                summary.addFailure(userProfileName, specType);
            }
            
            IError[] errors = messagingData.getErrors();
            if (errors.length > 0)
            {
                badMessages++;
                reportErrors(summary, userProfileName, errors, 
                    specType, badMessages, sessionID, username);
            }
            updateProgress(messagesTaskId, processTaskId);
        }
    }

    private void updateProgress(int messagesTaskId, int processTaskId)
    {
        userInterface.updateProgress(messagesTaskId); 
        userInterface.updateProgress(processTaskId);        
    }

    private void setCurrentMessage(MessagingData messagingData, URL url)
    {   
        messagingData.setMessage(url);
        messagingData.setErrors(null);
    }
    
    protected void reportErrors(ProcessSummary summary, String userProfileName, 
        IError[] errors, String specType, int message, String sessionID, String username)
    {
        for (int i = 0; i < errors.length; i++)
        {
            String text = describeError(i, errors, message);
            summary.addMessage(userProfileName, specType, text);
            
            if (hasException(errors[i]))
            {
                logError(buildErrorMessage(userProfileName, errors[i], specType), 
                    errors[i], sessionID, username);
            }
        }        
    }
    
    private String buildErrorMessage(
            String userProfileName, IError error, String type)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(ProcessTask.stringTable[36]).append(StandardClient.version)
               .append(ProcessTask.stringTable[8]);
        builder.append(ProcessTask.stringTable[10]).append(userProfileName)
               .append(ProcessTask.stringTable[13]).append(type);
        builder.append(ProcessTask.stringTable[15]).append(error.getMessage());
        return builder.toString();        
    } 
    
    private void logError(String heading, IError error, String sessionID, String username)
    {
        logToErrorLog(heading, error.getException(), sessionID, username);
    }

    private boolean hasException(IError error)
    {
        return error.getException() != null;
    }
    
    private String describeError(int i, IError[] errors, int numReported)
    {
        String text = "";
        if (isFirst(i))
        {
            text = "" + numReported + ProcessTask.stringTable[24] + getErrorText(errors[i]);
        }
        else if (isLastIndex(i, errors))
        {
            text = getErrorText(errors[i]) + ProcessTask.stringTable[1];
        }
        else
        {
            text = getErrorText(errors[i]);
        }
        return text;
    }

    private boolean isLastIndex(int i, IError[] errors)
    {
        return i == errors.length-1;
    }

    private boolean isFirst(int i)
    {
        return i == 0;
    }

    private String getErrorText(IError error)
    {
        String text = 
            error.getMessage() + (
            error.getException() == null ? 
                "" : 
                ProcessTask.stringTable[32] + error.getException().getMessage()
                    );    
        return text;
    }

    private URL[] prepareAndListMessages(MessagingData messagingData)
            throws MalformedURLException, MessageStoreException
    {
        MessageStore messageStore = messagingData.getMessageStore();
        MessageSpecManager messageSpecManager = messagingData.getMessageSpecManager();
        MessageSpec messageSpec = messagingData.getMessageSpec();
        URL processDir = messageStore.convertToURL(messageSpec.getProcessDirectory());
        URL[] list = messageStore.list(processDir, messageSpecManager.createMessageFilter(messageSpec));

        if (hasUrls(list))
        {            
            messagingData.setProcessDirectory(processDir);
            messagingData.setErrorDirectory(
                messageStore.convertToURL(messageSpec.getProcessErrorDirectory()));
            messagingData.setSendDirectory(
                messageStore.convertToURL(messageSpecManager.getSendDirectory()));
            messagingData.setHttpSendDirectory(
                messageStore.convertToURL(messageSpecManager.getHttpSendDirectory()));
            messagingData.setHttpSendErrorDirectory(
                messageStore.convertToURL(messageSpecManager.getHttpSendErrorDirectory()));
            messagingData.setDeprocessDirectory(messageStore.convertToURL(
                messageSpec.getAcknowledgementDirectory()));
            messagingData.setMessageProcessor(
                messageSpecManager.createMessageProcessor(messageSpec));
        }
        return list;
    } 

    private boolean hasUrls(URL[] list)
    {
        return list.length>0;
    }
    
    private MessagingData createMessagingData(UserProfile userProfile)
    {
        MessagingData messagingData = new MessagingData();
        messagingData.setMessaging(userProfile.getMessaging());
        messagingData.setMessageStore(userProfile.getMessageStore());
        messagingData.setMessageSpecManager(
            userProfile.getMessageSpecManager());
        
        return messagingData;        
    }

    protected int getOutgoingMessages(UserProfile[] userProfiles)
    {
        int id = userInterface.showTask(ProcessTask.stringTable[25]);
        int messageCount = 0;
        for (UserProfile userProfile : userProfiles)
        {   
            int msgCount = 0;
            if (!getConnectionManager().isConnected(userProfile))
            {
                continue;
            }
            
            MessageSpecManager messageSpecManager = userProfile.getMessageSpecManager();
            MessageSpec[] messageSpecs = messageSpecManager.getMessageSpecs();
            MessageStore messageStore = userProfile.getMessageStore();
            
            for (MessageSpec messageSpec : messageSpecs)
            {
                try
                {
                    URL url = messageStore.convertToURL(messageSpec.getProcessDirectory());
                    URL[] list = messageStore.list(url, messageSpecManager.createMessageFilter(messageSpec));
                    messageCount = messageCount + list.length;
                    msgCount = msgCount + list.length;                   
                }
                catch (Exception e)
                {
                    String sessionID = getSessionID(userProfile);
                    String username = getUsername(userProfile);

                    logToErrorLog(ProcessTask.stringTable[29] + StandardClient.version +
                        ProcessTask.stringTable[16], e, sessionID, username);
                }
            }

            ConnectionResultDetailData data = getConnectionManager().getConnectionResultDetailData(userProfile);
            if (data != null)
            {
                data.setTotalOutgoingMsgsToProcess(msgCount);
            }
        }
        userInterface.updateTask(id, true);
        return messageCount;
    } 
    
    protected boolean processMessage(MessagingData messagingData)
    {
        Parameters.checkNullPointer(messagingData, MessagingData.class, ProcessTask.stringTable[27]);
        clearMessageProxy(messagingData);
        messagingData.setMessageProxy(createProxyForMessage(messagingData));
        File msgFile = FileUtils.toFile(messagingData.getProcessDirectory());
        LockedMessageFileHandler lockedMessageFileHandler = new LockedMessageFileHandler(msgFile);
        
        try
        {
            checkFileSize(messagingData);
        }
        catch (Exception ex)
        {
            handleException(messagingData, null, ex, lockedMessageFileHandler, null);
            return false;
        }
        
        LockedMessage lockedMessage = LockedMessageBuilder.build(messagingData.getMessage());
        if (lockedMessageFileHandler.isMessageOnTheList(lockedMessage))
        {
            removeMessageAndSave(messagingData, lockedMessageFileHandler, lockedMessage);
            return false;
        }        
        
        if (processAndArchive(messagingData, lockedMessageFileHandler, lockedMessage))
        {
            removeMessageAndSave(messagingData, lockedMessageFileHandler, lockedMessage);
            return true;
        }
        return false;
    }

    private void removeMessageAndSave(
            MessagingData messagingData,
            LockedMessageFileHandler lockedMessageFileHandler,
            LockedMessage lockedMessage)
    {
        fileHandler.removeMessage(messagingData, lockedMessageFileHandler, lockedMessage);
        lockedMessageFileHandler.saveMessageList();
    }    
    
    private MessageProxy createProxyForMessage(MessagingData messagingData)
    {
        URL url = messagingData.getMessage();
        String filename = getFileNameFromUrl(url);

        MessageProxy messageProxy = new MessageProxy();
        messageProxy.setTemporaryProcessingUrl(url);
        messageProxy.setFilename(filename);
        
        IMessaging messaging = messagingData.getMessaging();
        if (messaging != null)
        {
            messageProxy.setSender(messaging.getMailbox());
        }
        return messageProxy;
    }    

    private boolean processAndArchive(MessagingData messagingData, 
            LockedMessageFileHandler lockedMessageFileHandler, LockedMessage lockedMessage)
    {
        URL url = null;
        
        try
        {
            populateMessageProxy(messagingData);
            url = fileHandler.archiveMessage(messagingData);
            MessageProxy messageProxy = messagingData.getMessageProxy();
            messageProxy.setOutgoingArchiveUrl(url);                  
            doProcess(messagingData);   
            byte[] original = messageProxy.getClearOriginalContent();
            if (storeRejectedMessage)
            {
                messageProxy.setOriginalContent(original);
                messageProxy.setOriginalContentHashed(false);
            }
            else
            {
                messageProxy.setOriginalContent(contentHasher.hash(original));
                messageProxy.setOriginalContentHashed(true);
            }
            
            fileHandler.storeToSendDirectory(messagingData);
            return true;
        } 
        catch (Exception ex)
        {
            handleException(messagingData, url, ex, lockedMessageFileHandler, lockedMessage);
            return false;
        }
    }

    protected void doProcess(MessagingData messagingData)
        throws Exception
    {
        MessageProxy messageProxy = messagingData.getMessageProxy();
        IMessaging messaging = messagingData.getMessaging();
        MessageProcessor messageProcessor = messagingData.getMessageProcessor();
        UserProfile userProfile = messaging.getUserProfile();
        ConnectionClient connectionClient = 
            getConnectionManager().getConnectionClient(userProfile);
            
        messageProcessor.setConnectionClient(connectionClient);
        if (messageProcessor instanceof MappingMessageProcessor)
        {
            ((MappingMessageProcessor) messageProcessor).reset();
        }
        
        messageProcessor.process(messageProxy);
    }
    
    protected void handleException(MessagingData messagingData, URL outgoingArchiveUrl, 
            Exception e, LockedMessageFileHandler lockedMessageFileHandler, LockedMessage lockedMessage)
    {
        debugLog(ProcessTask.stringTable[26], e);
        
        MessageProxy messageProxy = messagingData.getMessageProxy();
        
        if (hasNoRecipient(messageProxy))
        {
            MessageProcessor messageProcessor = messagingData.getMessageProcessor();
            messageProcessor.readMessageHeader(messageProxy);
        }
        
        String messageProxyText = 
            messageProxy == null ? "" : "\n" + messageProxy.toString();
        
        messagingData.addError(
            ProcessTask.stringTable[20] + 
            nz.co.aldazo.hms2.FileUtils.getPath(messagingData.getMessage()) + messageProxyText, e);
            
        boolean rejected = !isRetryable(e);
        if (rejected)
        {
            try
            {
                createAndStoreNegativeOutgoingAcknowledgement(messagingData, e);
            }
            catch (Exception ex)
            {
                debugLog(ProcessTask.stringTable[9], ex);

                String errorCode = getErrorCode(ex);
                messagingData.addError(errorCode, errorCode + ProcessTask.stringTable[35], ex);
                
                rejected = !isRetryable(ex);
            }
        }
        
        if (rejected)
        {
            discardRejectedMessage(messagingData, e, lockedMessageFileHandler, lockedMessage);
        }
        
        fileHandler.removeArchivedMessage(messagingData, outgoingArchiveUrl, e);
        clearMessageProxy(messagingData);
    }

    private boolean hasNoRecipient(MessageProxy messageProxy)
    {
        return StringUtils.isBlank(messageProxy.getRecipient()) && 
            StringUtils.isBlank(messageProxy.getRecipientAddress());
    }

    private String getErrorCode(Exception e)
    {
        String errorCode = "";

        if (e instanceof InterconnectMessageStoreException ||
            e instanceof InterconnectMessageStoreWriteException)
        {
            errorCode = WSError.getClientErrorCode(e);
        }
        
        return errorCode;
    }

    private void debugLog(String message, Throwable cause)
    {
        if (Debug.isDebugMode(this))
        {
            Debug.debug(message, cause);
        }        
    }
    
    private void clearMessageProxy(MessagingData messagingData)
    {
        messagingData.setMessageProxy(null);        
    }

    private void discardRejectedMessage(MessagingData messagingData, Exception cause,
            LockedMessageFileHandler lockedMessageFileHandler, LockedMessage lockedMessage)
    {
        if (storeRejectedMessage)
        {
            fileHandler.moveToErrorDirectory(messagingData, cause);
        }   
        else
        {
            fileHandler.removeMessage(messagingData, lockedMessageFileHandler, lockedMessage);
        }
    }

    private boolean isRetryable(Exception cause)
    {
        return isCommunicationError(cause) 
            || isConnectionError(cause) 
            || isFileLocked(cause) 
            || isMessageStoreWriteError(cause);
    }
    
    private boolean isMessageStoreWriteError(Exception cause)
    {
        return cause instanceof MessageStoreWriteException;
    }

    private boolean isFileLocked(Exception cause)
    {
        return ExceptionUtils.indexOfType(cause, FileLockedException.class) != -1;
    }
    
    private boolean isConnectionError(Exception cause)
    {
        return cause instanceof ConnectionException ||
            ExceptionUtils.indexOfType(cause, ConnectionException.class) != -1;
    }
    
    private boolean isCommunicationError(Exception cause)
    {
        return cause instanceof CommunicationException || 
            ExceptionUtils.indexOfType(cause, CommunicationException.class) != -1;
    }
    
    private void begin()
    {
        setCancelled(false);
        setState(0);
        logEvent(ProcessTask.stringTable[33]);        
    }
    
    private void startProcessing()
    {
        userInterface.showText(ProcessTask.stringTable[3]); 
        logEvent(ProcessTask.stringTable[39]);
        setState(1);
    }
    
    private void dispatch(UserProfile[] userProfiles)
    {
        int messageCount = getOutgoingMessages(userProfiles);
        
        if (hasNoOutgoingMessages(messageCount))
        {
            finishWithoutMessages();
            return;
        }
        
        if (isCancelled())
        {
            finishCancelled();
            return;
        }
        
        ProcessSummary summary = runProfiles(userProfiles, messageCount);
        finish(summary);
    }        

    private boolean hasNoProfiles(UserProfile[] userProfiles)
    {
        return userProfiles.length == 0;
    }
    
    private boolean hasNoOutgoingMessages(int messageCount)
    {
        return messageCount == 0;
    }

    private void finishWithoutMessages() 
    {
        userInterface.showText(ProcessTask.stringTable[37]);
        logEvent(ProcessTask.stringTable[23]);
        setState(1);
    }
    
    private void finishCancelled() 
    {
        logEvent(ProcessTask.stringTable[21]);
        setState(3);
    }

    private void logEvent(String event)
    {
        getConfiguration().getEventLog().log(event);        
    }
    
    private ProcessSummary runProfiles(UserProfile[] userProfiles, int messageCount)
    {
        ProcessSummary summary = new ProcessSummary();
        int processTaskId = userInterface.showProgress(ProcessTask.stringTable[4], messageCount);
        
        for (int i = 0; i < userProfiles.length; i++)
        {
            if (isCancelled())
            {
                break;
            }
            
            UserProfile userProfile = userProfiles[i];
            processProfile(summary, userProfile, userProfiles.length, processTaskId);
        }
        return summary;
    } 
    
    private void finish(ProcessSummary summary)
    {        
        if (isCancelled())
        {
            logCancelled(summary);
            return;
        }
        logCompletion(summary);
    } 

    private void logCancelled(ProcessSummary summary)
    {
        logProcessSummary(ProcessTask.stringTable[31], summary, null);
        setState(3);
    }

    private void logCompletion(ProcessSummary summary)
    {
        logProcessSummary(ProcessTask.stringTable[7], summary, null);
        if (getState() == 0)
        {
            setState(1);
        }
    }
//
//  R E T R I E V E   T I M E O U T
//------------------------------------------------------------------------------
    
    private long retrieveTimeout = Utils.getLongValue(
    		SystemProfile.getProfileSetting(ProcessTask.stringTable[30]), 
    		2000L);
        
    private void setMessageContent(byte[] messageContent, MessageProxy messageProxy) 
        throws FileSizeRestrictionException
    {
        if (messageContent.length == 0)
        {
            throw new FileSizeRestrictionException(ProcessTask.stringTable[28]);
        }               
        
        messageProxy.setContent(messageContent);
        // preserve original contents
        messageProxy.setClearOriginalContent(messageContent);
        
    }

    private void applyFileName(String fileName, MessageProxy messageProxy)
        throws RestrictedFileException
    {
        int index = fileName.lastIndexOf('/');
        if (index != -1)
        {
            fileName = fileName.substring(index+1);
        }
        messageProxy.setFilename(fileName); 
        
        checkRestrictedFileWithLength(fileName);
    }    
    
    private void loadMaxFileSize(UserProfile userProfile)
    {
        maxFileSize = Utils.getLongValue(
            userProfile.getProfileSetting(ProcessTask.stringTable[14]), 2097152L);
    }  
    
	private static final String[] stringTable;
	
	// Decodes the string table: each chunk is XOR-ed with a 7-value key,
	// and the length of the following chunk is stored in front of it.
	static 
	{
		String[] strings = new String[40];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u000e';
		int index = -1;
		boolean secondPart = false;
		while (true)
		{
			index++;
			String chunk = encoded.substring(index, index + chunkLength);
			char[] chars = chunk.toCharArray();
			int position = 0;
			do
			{
				int key;
				switch (position % 7)
				{
					case 0:
						key = 32;
						break;
					case 1:
						key = 114;
						break;
					case 2:
						key = 65;
						break;
					case 3:
						key = 40;
						break;
					case 4:
						key = 40;
						break;
					case 5:
						key = 30;
						break;
					default:
						key = 3;
						break;
				}
				chars[position] = (char) (chars[position] ^ key);
				position++;
			} while (position < chars.length);
			strings[count++] = new String(chars).intern();
			
			if ((index += chunkLength) < encodedLength)
			{
				chunkLength = encoded.charAt(index);
				continue;
			}
			if (secondPart)
			{
				break;
			}
			secondPart = true;
			encoded = "";
			encodedLength = "".length();
			chunkLength = '"';
			index = -1;
		}
		stringTable = strings;
	}           
}
