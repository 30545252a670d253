/*
 * Sends one stored outgoing message on its own thread and reports the outcome to the SendTask that
 * started it. run calls processMessage, which reads the serialized MessageProxy from the
 * MessageStore, sends it through trySend and transmit, removes the stored file and registers the
 * send with the task's connection manager. Failures go to handleSendFailure or
 * recordCommunicationError, which add errors to the shared MessagingData and set flags on the task
 * and its connection manager. They may also move the file to an error directory or store a
 * negative acknowledgement. When processing ends, run notifies the task's lock so a waiting caller
 * can read isSent, isCompleted and getException.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import net.zalnoren.hms.endpoint.ws.WSError;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.DotNetNaming;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.client.MessagingData;
import nz.co.aldazo.hms2.client.standard.ClientRouting;
import nz.co.aldazo.hms2.client.standard.IConnectionManager;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreException;
import nz.co.aldazo.hms2.exception.InterconnectMessageStoreWriteException;
import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.exception.NoSuchConnectionException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageStore;

public class SendThread extends Thread
{

    /**
     * Holds one message's data, the task that owns the lock and connection manager, and the
     * routing used to find the recipient; the thread name comes from the string table.
     */
    public SendThread( SendTask sendTask, MessagingData messagingData, ClientRouting clientRouting )
    {
        super( strings[16] );
        task = sendTask;
        this.messagingData = messagingData;
        routing = clientRouting;
    }

    @Override
    public void run()
    {
        // completed only says processMessage returned without throwing; a message that failed to
        // send but was handled still ends with completed true and sent false.
        try
        {
            processMessage( messagingData );
            completed = true;
        }
        catch( Exception e )
        {
            completed = false;
        }
        // The lock is held because notify needs the monitor; notify wakes one thread waiting on
        // the task's lock, which can then read this thread's results.
        synchronized( task.getLOCK() )
        {
            task.getLOCK().notify();
        }
    }

    /**
     * Set by processMessage and trySend; true only after transmit returned without an exception.
     */
    public boolean isSent()
    {
        return sent;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * Set only by recordCommunicationError, so it stays null for failures handled elsewhere.
     */
    public Exception getException()
    {
        return exception;
    }

    private void processMessage( MessagingData data )
    {
        Parameters.checkNullPointer( data, MessagingData.class, strings[5] );
        MessageStore messageStore = data.getMessageStore();
        URL url = data.getMessage();
        MessageProxy messageProxy = null;
        // Clears the proxy and error list first so values left from a previous message are not
        // reported for this one.
        data.setMessageProxy( null );
        data.setErrors( null );
        try
        {
            // The stored bytes are a serialized MessageProxy; a read or cast failure lands in the
            // catch below.
            messageProxy = (MessageProxy)FileUtils.deserialize( messageStore.retrieve( url ) );
            data.setMessageProxy( messageProxy );
        }
        catch( Exception e )
        {
            // The proxy is normally still null here, so describeMessage adds an empty string.
            data.addError( strings[2] + FileUtils.getPath( url ) + strings[27] + describeMessage( messageProxy ), e );
            URL errorDirectory = data.getErrorDirectory();
            try
            {
                // An unreadable file is moved to the error directory so it is not picked up again;
                // if the move fails, the error is recorded and the file stays where it was.
                URL errorURL = messageStore.move( url, errorDirectory );
                data.addError( strings[18] + errorURL, null );
            }
            catch( Exception ex )
            {
                data.addError( strings[29] + FileUtils.getPath( url ) + strings[14], ex );
            }
            sent = false;
            return;
        }
        // trySend has already recorded errors and set sent to false, so nothing more is done here.
        if( !trySend( data, messageProxy ) )
            return;
        // Removal comes after a successful send; a failed removal is only recorded, and the send
        // is still registered below.
        removeSentMessage( data, messageStore, url );
        registerSent( data, messageProxy );
    }

    /**
     * Returns true after a successful transmit; on failure, handleSendFailure runs inside the
     * catch, and anything it throws escapes to run, where completed becomes false.
     */
    private boolean trySend( MessagingData data, MessageProxy messageProxy )
    {
        try
        {
            transmit( data );
            sent = true;
            if( Debug.isDebugMode( this ) )
            {
                // Builds the debug line only in debug mode, from the proxy's filename and
                // application type.
                StringBuilder stringBuilder = (new StringBuilder()).append( strings[23] ).append( messageProxy.getFilename() ).append( strings[11] ).append( messageProxy.getApplicationType() ).append(
                    strings[25] );
                Debug.debug( stringBuilder.toString() );
            }
            return true;
        }
        catch( Exception e )
        {
            handleSendFailure( data, e );
        }
        sent = false;
        return false;
    }

    private void removeSentMessage( MessagingData data, MessageStore messageStore, URL url )
    {
        try
        {
            messageStore.remove( url );
        }
        catch( Exception e )
        {
            data.addError( strings[6] + FileUtils.getPath( url ), e );
        }
    }

    /**
     * Tells the connection manager that this user's file was sent; any failure is treated as a
     * communication error rather than a send failure.
     */
    private void registerSent( MessagingData data, MessageProxy messageProxy )
    {
        IConnectionManager connectionManager = task.getConnectionManager();
        UserProfile userProfile = data.getMessaging().getUserProfile();
        try
        {
            connectionManager.registerFileSent( userProfile, messageProxy );
        }
        catch( Exception infinityException )
        {
            recordCommunicationError( data, infinityException );
        }
    }

    private void transmit( MessagingData data )
        throws LDAPLookupException, MessagingException, JMSException
    {
        IMessaging messaging = data.getMessaging();
        MessageProxy messageProxy = data.getMessageProxy();
        // Routing must get the task's current connection manager before it resolves the recipient
        // mailbox.
        routing.setConnectionManager( task.getConnectionManager() );
        String recipient = routing.getRecipientMailbox( messaging, messageProxy );
        ObjectMessage objectMessage = messaging.createObjectMessage();
        // The session ID is stamped on the proxy before toMessage, so the serialized message
        // carries it.
        messageProxy.setSessionID( messaging.getSessionID() );
        messageProxy.toMessage( objectMessage );
        // An acknowledgement is read back into a plain MessageProxy, which writes a fresh
        // ObjectMessage; that new message is the one sent.
        if( messageProxy instanceof AcknowledgementProxy )
        {
            MessageProxy messageProxy2 = new MessageProxy();
            messageProxy2.fromMessage( objectMessage );
            objectMessage = messaging.createObjectMessage();
            messageProxy2.toMessage( objectMessage );
        }
        // The send and the commit form one unit; on a MessagingException, handleSendFailure calls
        // rollbackSend.
        messaging.sendMessage( objectMessage, recipient );
        messaging.commitSend();
    }

    /**
     * Decides how a failed registration is reported, by checking the exception message for a
     * marker string from the table.
     */
    private void recordCommunicationError( MessagingData data, Exception e )
    {
        int singlePassMode = SendTask.singlePassMode;
        IMessaging messaging = data.getMessaging();
        MessageProxy messageProxy = data.getMessageProxy();
        UserProfile userProfile = messaging.getUserProfile();
        IConnectionManager connectionManager = task.getConnectionManager();
        String s = e.getMessage();
        String s1 = strings[13];
        // With the marker and singlePassMode 0, only a NoSuchConnectionException is recorded. With
        // a nonzero mode, the code falls through, so both errors are added and exception ends as
        // the CommunicationException.
        if( s != null && s.contains( strings[8] ) )
        {
            NoSuchConnectionException noSuchConnectionException = new NoSuchConnectionException( s1, e );
            data.addError( s1 + strings[7] + describeMessage( messageProxy ), noSuchConnectionException );
            connectionManager.setGcsConnectionErrorOccurred( userProfile, true );
            exception = noSuchConnectionException;
            if( singlePassMode == 0 )
                return;
        }
        // Besides the connection manager flag, this path also sets communicationErrorOccurred on
        // the task, which the marker-only path does not.
        CommunicationException communicationException = new CommunicationException( s1, e );
        data.addError( s1 + strings[15] + describeMessage( messageProxy ), communicationException );
        task.communicationErrorOccurred = true;
        connectionManager.setGcsConnectionErrorOccurred( userProfile, true );
        exception = communicationException;
    }

    /**
     * Records a failed transmit, rolls back messaging errors and may ask the task to stop; any
     * throwable from this work is rethrown unchecked through sneakyThrow.
     */
    private void handleSendFailure( MessagingData data, Exception e )
    {
        try
        {
            IMessaging messaging = data.getMessaging();
            URL url = data.getMessage();
            int singlePassMode = SendTask.singlePassMode;
            MessageProxy messageProxy = data.getMessageProxy();
            UserProfile userProfile = messaging.getUserProfile();
            IConnectionManager connectionManager = task.getConnectionManager();
            if( e instanceof MessagingException )
            {
                try
                {
                    // A rollback failure is only logged in debug mode so it does not hide the
                    // original send error.
                    messaging.rollbackSend();
                }
                catch( Exception exception1 )
                {
                    if( Debug.isDebugMode( this ) )
                        Debug.debug( strings[20], exception1 );
                }
            }

            // The labelled block lets the unknown-mailbox branch skip the generic error in
            // singlePassMode 0; with any other mode, both errors are recorded.
            handled:
            {
                if( isUnknownMailboxException( e ) )
                {
                    data.addError( strings[28] + FileUtils.getPath( url ) + strings[1] + describeMessage( messageProxy ), e );
                    if( e instanceof UnknownMailboxException )
                    {
                        // The recipient name is converted from its DotNetNaming form and stored on
                        // the exception as its EDI account.
                        String s = DotNetNaming.fromDotNetName( messageProxy.getRecipient() );
                        ( (UnknownMailboxException)e ).setEdiAccount( s );
                    }
                    // Prepares the clear original content that moveToErrorDirectory may store;
                    // hashed content is first reversed through the task's contentHasher.
                    byte originalContent[] = messageProxy.getOriginalContent();
                    if( originalContent != null )
                        if( messageProxy.isOriginalContentHashed() )
                        {
                            byte unhashedOriginalContent[] = task.contentHasher.unhash( originalContent );
                            messageProxy.setClearOriginalContent( unhashedOriginalContent );
                            if( singlePassMode != 0 )
                                messageProxy.setClearOriginalContent( originalContent );
                        }
                        else
                        {
                            messageProxy.setClearOriginalContent( originalContent );
                        }
                    boolean temporaryCode = false;
                    try
                    {
                        // Stores a negative acknowledgement for the rejected message. If that
                        // fails, the error code comes from WSError only for the two message-store
                        // exceptions; otherwise it stays empty.
                        task.createAndStoreNegativeOutgoingAcknowledgement( data, e );
                    }
                    catch( Exception exception2 )
                    {
                        String errorCode = "";
                        if( exception2 instanceof InterconnectMessageStoreException || exception2 instanceof InterconnectMessageStoreWriteException )
                        {
                            errorCode = WSError.getClientErrorCode( exception2 );
                        }
                        data.addError( errorCode, errorCode + strings[0] + messageProxy.getMessageID() + strings[21] + messageProxy.getSender(), exception2 );
                        temporaryCode = task.isTemporaryError( exception2 );
                    }
                    // When the task rates the acknowledgement failure as temporary, the file is
                    // left in place instead of being moved to the error directory.
                    if( !temporaryCode )
                        moveToErrorDirectory( data );
                    if( singlePassMode == 0 )
                        break handled;
                }
                data.addError( strings[19] + FileUtils.getPath( url ) + strings[10] + describeMessage( messageProxy ), e );
                connectionManager.setJmsSendErrorOccurred( userProfile, true );
            }

            // Checked after every handled failure: if messaging is not really connected for this
            // user, the task is asked to stop.
            if( !connectionManager.isMesssagingReallyConnected( userProfile ) )
                task.stopRequested = true;
        }
        catch( Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    /**
     * A rejected message's clear content goes to its spec's process error directory under the same
     * filename, if there is any and the task has storeRejectedMessage set. Otherwise the original
     * file is moved to the data's error directory.
     */
    private void moveToErrorDirectory( MessagingData data )
    {
        MessageStore messageStore = data.getMessageStore();
        URL url = data.getMessage();
        MessageProxy messageProxy = data.getMessageProxy();
        URL errorURL = data.getErrorDirectory();
        try
        {
            // If the spec lookup throws, the outer catch records the failure and the file is
            // neither stored nor moved.
            MessageSpec messageSpec = data.getMessageSpecManager().getMessageSpecByType( messageProxy.getApplicationType() );
            boolean isStored = false;
            try
            {
                byte clearOriginalContent[] = messageProxy.getClearOriginalContent();
                if( clearOriginalContent != null && task.storeRejectedMessage )
                {
                    String filename = messageProxy.getFilename();
                    errorURL = messageStore.convertToURL( messageSpec.getProcessErrorDirectory(), filename );
                    errorURL = messageStore.store( clearOriginalContent, errorURL );
                    isStored = true;
                    try
                    {
                        // The original is removed only after the copy was stored; a failed removal
                        // is recorded, but the message still counts as stored.
                        messageStore.remove( url );
                    }
                    catch( Exception e )
                    {
                        data.addError( strings[12] + FileUtils.getPath( url ) + strings[17], e );
                    }
                }
            }
            catch( Exception e )
            {
                if( Debug.isDebugMode( this ) )
                    Debug.debug( strings[3], e );
            }
            // Covers a missing clear content, the flag being off, and a failed store; in each case
            // the original file is moved instead.
            if( !isStored )
                errorURL = messageStore.move( url, data.getErrorDirectory() );
            data.addError( strings[24] + errorURL, null );
        }
        catch( Exception ex )
        {
            data.addError( strings[26] + FileUtils.getPath( url ), ex );
        }
    }

    private boolean isUnknownMailboxException( Exception e )
    {
        return e instanceof UnknownMailboxException;
    }

    /**
     * Builds a text naming sender, recipient and message ID, with both names converted from
     * DotNetNaming form. A null proxy gives an empty string, so callers can append it before the
     * proxy exists.
     */
    private String describeMessage( MessageProxy messageProxy )
    {
        if( messageProxy != null )
        {
            StringBuffer stringBuffer = new StringBuffer();
            String s = DotNetNaming.fromDotNetName( messageProxy.getSender() );
            String s1 = DotNetNaming.fromDotNetName( messageProxy.getRecipient() );
            stringBuffer.append( strings[22] );
            stringBuffer.append( s );
            stringBuffer.append( "" );
            stringBuffer.append( strings[4] );
            stringBuffer.append( s1 );
            stringBuffer.append( "" );
            stringBuffer.append( strings[9] );
            stringBuffer.append( messageProxy.getMessageID() );
            stringBuffer.append( "" );
            return stringBuffer.toString();
        } else
        {
            return "";
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw (T)thrown;
    }

    /**
     * Set once by the constructor; the task supplies the lock, the connection manager and the
     * flags this thread sets.
     */
    private final SendTask task;
    private final MessagingData messagingData;
    private final ClientRouting routing;
    /**
     * Written by this thread and read through the getters after the notify in run.
     */
    private boolean sent;
    private Exception exception;
    private boolean completed;
    private static final String strings[];

    // Decodes the string table.
    static
    {
        // Fills a 30-entry table read by index in every message and error text above.
        String decoded[] = new String[30];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Each chunk's length comes from the character just before it; this is the first chunk's
        // length.
        char chunkLength = 'J';
        int offset = -1;
        decode:
        while( true )
        {
            offset++;
            String chunk = encoded.substring( offset, offset + chunkLength );
            int nextMode = -1;
            while( true )
            {
                int mode = nextMode;
                char chars[] = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int limit = charCount;
                char buffer[] = chars;
                int checkLimit;
                if( charCount <= 1 )
                    checkLimit = 0;
                else
                    checkLimit = 1;
                while( true )
                {
                    if( checkLimit != 0 )
                    {
                        if( limit <= index )
                        {
                            String value = new String( buffer ).intern();
                            switch( mode )
                            {
                            case 0:
                                decoded[count++] = value;
                                // After storing a chunk, the offset moves past it. If more input
                                // remains, the next length character is read; otherwise the
                                // finished table is published.
                                if( ( offset += chunkLength ) < encodedLength )
                                {
                                    chunkLength = encoded.charAt( offset );
                                    break;
                                }
                                strings = decoded;
                                break decode;

                            default:
                                decoded[count++] = value;
                                if( ( offset += chunkLength ) < encodedLength )
                                {
                                    chunkLength = encoded.charAt( offset );
                                    continue decode;
                                }
                                // When the default-mode input runs out, the loop switches to a
                                // second source and continues in mode 0, whose end publishes the
                                // table.
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\037';
                                offset = -1;
                                break;
                            }
                            offset++;
                            chunk = encoded.substring( offset, offset + chunkLength );
                            nextMode = 0;
                            break;
                        }
                        checkLimit = 0;
                        continue;
                    }
                    char target[] = buffer;
                    int position = index;
                    while( true )
                    {
                        char current = target[position];
                        int key;
                        // Each character is XORed with one of seven keys, chosen by its position
                        // modulo 7, so the key cycle restarts with every chunk.
                        switch( index % 7 )
                        {
                        case 0:
                            key = 126;
                            break;

                        case 1:
                            key = 57;
                            break;

                        case 2:
                            key = 116;
                            break;

                        case 3:
                            key = 37;
                            break;

                        case 4:
                            key = 54;
                            break;

                        case 5:
                            key = 18;
                            break;

                        default:
                            key = 29;
                            break;
                        }
                        target[position] = (char)( current ^ key );
                        index++;
                        if( limit != 0 )
                        {
                            checkLimit = 1;
                            break;
                        }
                        target = buffer;
                        position = limit;
                    }
                }
            }
        }
    }
}
