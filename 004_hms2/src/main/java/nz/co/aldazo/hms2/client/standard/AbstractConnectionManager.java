/*
 * Manages the global connection client of a user profile, together with its messaging client. Both
 * clients are obtained through getConnectionClient and getMessagingClient. Opening assigns a fresh
 * session ID to the profile's messaging and opens the connection. It then sends a connected
 * notification carrying that ID, followed by a certificates notification. Closing sends a
 * disconnected notification and then closes the connection even if the notification failed,
 * reporting the first failure as a ConnectionException. The quiet variants log any failure and
 * return false instead of throwing. Debug prefixes and error texts come from the static messages
 * table.
 */
package nz.co.aldazo.hms2.client.standard;

import java.text.MessageFormat;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.connection.global.ConnectionClient;
import nz.co.aldazo.hms2.connection.global.request.ConnectionResultDetailData;
import nz.co.aldazo.hms2.connection.global.request.ConnectionStatusType;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.Messaging;

public abstract class AbstractConnectionManager implements IConnectionManager
{
	/**
	 * Filled once by the static initializer with 15 entries; methods below pick entries by fixed
	 * index (0 to 14) as debug prefixes, exception messages and log format patterns.
	 */
	private static final String[] messages;
	
	// Decodes the message table: two encoded blocks, each a run of chunks whose
	// length is given by the character before them, XORed with a repeating key.
	static
	{
		final String[] sources = { "", "" };
		final int[] firstLengths = { 'a', 'd' };
		final int[] key = { 33, 75, 98, 124, 48, 17, 65 };
		
		String[] result = new String[15];
		int resultIndex = 0;
		
		for(int block = 0; block < sources.length; block++)
		{
			String source = sources[block];
			int size = source.length();
			int step = firstLengths[block];
			int index = -1;
			
			do
			{
				// index starts at -1, so the first chunk begins at 0 and takes its length from
				// firstLengths; for each later chunk this increment skips past its length
				// character, e.g. after a 5-char chunk at 0, the length is read at 5 and the chunk
				// starts at 6.
				index++;
				char[] array = source.substring(index, index + step).toCharArray();
				int i = 0;
				do
				{
					// The key position comes from i, so it restarts at key[0] for each chunk; the
					// 9th character (i = 8) uses key[1].
					array[i] ^= key[i % 7];
					i++;
				}
				while(i < array.length);
				// resultIndex is not reset between blocks, so the second block's entries follow
				// the first block's entries in the same array.
				result[resultIndex++] = new String(array).intern();
				
				index += step;
				if(index < size)
				{
					step = source.charAt(index);
				}
			}
			while(index < size);
		}
		
		messages = result;
	}
	
    /**
     * True only when both the connection client and the messaging client report connected.
     */
    @Override
    public boolean isConnected(UserProfile profile)
    {
        ConnectionClient connectionClient = getConnectionClient(profile);
        
        MessagingConnectionManager mclient = getMessagingClient(profile);
        
        return connectionClient.isConnected() && mclient.isConnected();
    }

    /**
     * Looks only at the connection client; the messaging client's state is ignored here, unlike
     * isConnected.
     */
    @Override
    public boolean isGcsConnected(UserProfile profile)
    {
        ConnectionClient connectionClient = getConnectionClient(profile);
        
        return connectionClient.isConnected();
    }

    @Override
    public void openGcsConnection(UserProfile profile) throws ConnectionException
    {
        ConnectionClient connectionClient = getConnectionClient(profile);
        IMessaging messaging = profile.getMessaging();
        
        try
        {
            // The ID is stored on messaging before anything is sent, and the connected
            // notification reads it back through getSessionID, so both sides share this ID.
            String sid = Messaging.createSessionID();
            messaging.setSessionID(sid);
            
            if(Debug.isDebugMode(getClass()))
            {
                Debug.debug(messages[5] + profile.getName());
            }
            
            try
            {
                // An exception from openConnection skips the cleanup catch below and propagates
                // unchanged, without a close attempt.
                connectionClient.openConnection();
                
                if(Debug.isDebugMode(getClass()))
                {
                    Debug.debug(messages[7] + profile.getName());
                }
                
                try
                {
                    if(Debug.isDebugMode(getClass()))
                    {
                        Debug.debug(messages[3] + profile.getName());
                    }
                    
                    try
                    {
                        connectionClient.sendConnectedNotification(profile, messaging.getSessionID());
                        
                        if(Debug.isDebugMode(getClass()))
                        {
                            Debug.debug(messages[10] + profile.getName());
                        }
                        
                        try
                        {
                            if(Debug.isDebugMode(getClass()))
                            {
                                Debug.debug(messages[12] + profile.getName());
                            }
                            
                            try
                            {
                                connectionClient.sendCertificatesNotification(profile);
                                
                                if(Debug.isDebugMode(getClass()))
                                {
                                    Debug.debug(messages[1] + profile.getName());
                                }
                            }
                            catch(Exception RuntimeException)
                            {
                                throw RuntimeException;
                            }
                        }
                        catch(Exception RuntimeException)
                        {
                            throw RuntimeException;
                        }
                    }
                    catch(Exception RuntimeException2)
                    {
                        throw RuntimeException2;
                    }
                }
                catch(Exception RuntimeException)
                {
                    // Reached when either notification fails; the connection is closed if still
                    // open, and any close error is swallowed so the notification failure is what
                    // gets reported.
                    try
                    {
                        if(connectionClient.isConnected())
                        {
                            connectionClient.closeConnection();
                        }
                    }
                    catch(Exception RuntimeException2)
                    {
                        ;
                    }
                    
                    try
                    {
                        // A ConnectionException is rethrown as-is; any other exception falls
                        // through and is wrapped with messages[11] as the message and the original
                        // as the cause.
                        if(RuntimeException instanceof ConnectionException)
                        {
                            throw (ConnectionException) RuntimeException;
                        }
                    }
                    catch(Exception RuntimeException2)
                    {
                        throw RuntimeException2;
                    }
                    
                    throw new ConnectionException(messages[11], RuntimeException);
                }
            }
            catch(Exception RuntimeException4)
            {
                throw RuntimeException4;
            }
        }
        catch(Exception RuntimeException5)
        {
            throw RuntimeException5;
        }
    }

    @Override
    public boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType status)
    {
        // Any Throwable, Errors included, is logged with the client version, profile name and
        // status, then reported as false; success returns true.
        try
        {
            closeGcsConnection(profile, status);
        }
        catch(Throwable e)
        {
            Log.getDefaultErrorLog().log(MessageFormat.format(messages[14], StandardClient.version, profile.getName(), status.toString()), e);
            
            return false;
        }
        
        return true;
    }

    @Override
    public boolean closeGcsConnectionQuietly(UserProfile profile, ConnectionStatusType status, ConnectionResultDetailData detail)
    {
        // Same as the two-argument variant but passes detail through and logs with messages[13].
        try
        {
            closeGcsConnection(profile, status, detail);
        }
        catch(Throwable e)
        {
            Log.getDefaultErrorLog().log(MessageFormat.format(messages[13], StandardClient.version, profile.getName(), status.toString()), e);
            
            return false;
        }
        
        return true;
    }

    @Override
    public void closeGcsConnection(UserProfile profile, ConnectionStatusType status) throws ConnectionException
    {
        ConnectionClient connectionClient = getConnectionClient(profile);
        
        Throwable cet = null;
        
        // A failing notification does not stop the close below; cet keeps this first failure.
        try
        {
            connectionClient.sendDisconnectedNotification(profile, status);
        }
        catch(Throwable e)
        {
            cet = e;
            
            if(Debug.isDebugMode(getClass()))
            {
                Debug.debug(messages[6] + profile.getName() + "", e);
            }
        }
        
        // The loop body always ends in its first pass, by returning, throwing or breaking out to
        // the wrapping throw.
        while(true)
        {
            try	
            {
                if(connectionClient.isConnected())
                {
                    connectionClient.closeConnection();
                }
            }
            catch(Throwable e)
            {
                // A close error is recorded only when the notification succeeded, so the earliest
                // failure is the one reported.
                if(cet == null)
                {
                    cet = e;
                }
                
                if(Debug.isDebugMode(getClass()))
                {
                    Debug.debug(messages[8] + profile.getName() + "", e);
                }
            }
            
            if(cet == null)
            {
                return;
            }
            
            // Failures other than ConnectionException break out and are wrapped with messages[9]
            // and the failure as cause.
            if(!(cet instanceof ConnectionException))
            {
                break;
            }
            
            throw (ConnectionException) cet;
        }
        
        throw new ConnectionException(messages[9], cet);
    }


    @Override
    public void closeGcsConnection(UserProfile profile, ConnectionStatusType status, ConnectionResultDetailData detail) throws ConnectionException
    {
        // Mirrors the two-argument closeGcsConnection, passing detail to the disconnected
        // notification and using messages 2, 0 and 4.
        ConnectionClient connectionClient = getConnectionClient(profile);
        
        Throwable cet = null;
        
        try
        {
            connectionClient.sendDisconnectedNotification(profile, status, detail);
        }
        catch(Throwable e)
        {
            cet = e;
            
            if(Debug.isDebugMode(getClass()))
            {
                Debug.debug(messages[2] + profile.getName() + "", e);
            }
        }
        
        while(true)
        {
            try	
            {
                if(connectionClient.isConnected())
                {
                    connectionClient.closeConnection();
                }
            }
            catch(Throwable e)
            {
                // Keeps the notification failure if there was one; a close error only fills cet
                // when the notification succeeded.
                if(cet == null)
                {
                    cet = e;
                }
                
                if(Debug.isDebugMode(getClass()))
                {
                    Debug.debug(messages[0] + profile.getName() + "", e);
                }
            }
            
            if(cet == null)
            {
                return;
            }
            
            // A ConnectionException propagates unchanged; any other Throwable breaks out and is
            // wrapped with messages[4].
            if(cet instanceof ConnectionException)
            {
                throw (ConnectionException) cet;
            }
            
            break;
        }
        
        throw new ConnectionException(messages[4], cet);
    }
}
