/*
 * Sends JMS messages through one transacted queue session built on the inherited shared
 * connection. openConnection counts opens under CONNECTION_LOCK and creates the session only on
 * the first open. sendMessage, commitSend and rollbackSend all serialize on sendLock and throw
 * IllegalStateException when not connected. Because the session is transacted, sent messages stay
 * pending until commitSend; commit and rollback first finish the inherited receive side, then the
 * send side. Log and error texts come from messageTable, which is filled once at class load by
 * unpack and decode.
 */
package nz.co.aldazo.hms2.messaging;

import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.exception.TransmissionException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;

public class EnterpriseQueueMessaging extends QueueMessaging
{
	QueueSession session;
	/**
	 * Serializes all use of session, since a JMS session must not be used by several threads at
	 * once.
	 */
	Object sendLock = new Object();

	public EnterpriseQueueMessaging(UserProfile p)
	{
		super(p);		
	}
	
	@Override
	public void openConnection() throws ConnectionException 
	{
		synchronized (CONNECTION_LOCK)
		{
			// Later opens only raise the count and reuse the session made by the first open.
			if (connectionCount > 0)
			{
				connectionCount++;
				return;
			}
			super.openConnection();
			try 
			{
				// The session is transacted, so the AUTO_ACKNOWLEDGE argument has no effect. On
				// failure the connection is stopped, closed and released, with cleanup errors only
				// logged, and a ConnectionException wraps the original cause.
				session = ((QueueConnection)connection).createQueueSession(true, QueueSession.AUTO_ACKNOWLEDGE);
			} 
			catch (Exception ex) 
			{
				try 
				{
					connection.stop();
					connection.close();
				}
				catch (Exception ex1) 
				{
					try 
					{
						if (Debug.isDebugMode(this))
							Debug.debug(messageTable[1], ex1);
					} 
					catch (Exception ex2) 
					{
						throw asException(ex2);
					}
				}
				try 
				{
            		closeSharedConnection();
				}
				catch (Exception ex1) 
				{
					try 
					{
						if (Debug.isDebugMode(this))
							Debug.debug(messageTable[11], ex1);
					} 
					catch (Exception ex2) 
					{
						throw asException(ex2);
					}
				}
				throw new ConnectionException(messageTable[7] + mailbox + "", ex);
			}
		}
	}
	
	@Override
	public void commit() throws MessagingException 
	{
		// If the receive-side commit throws, the send side is left uncommitted.
		super.commit();
		commitSend();
	}
	
	@Override
	public void rollback() throws MessagingException 
	{
		super.rollback();
		rollbackSend();
	}
	
	@Override
	public void commitRecv() throws MessagingException 
	{
		super.commit();
	}
    
	@Override
	public void rollbackRecv() throws MessagingException 
	{
		super.rollback();
	}
		
	@Override
	public void commitSend() throws MessagingException 
	{
		synchronized (sendLock)
		{
			if (!isConnected())
				throw new IllegalStateException(messageTable[15] + mailbox + "");
			try
			{
				session.commit();
			}
			catch (Exception ex)
			{
				throw new MessagingException(messageTable[9] + mailbox + "", ex);
			}
		}
	}
	
	@Override
	public void rollbackSend() throws MessagingException 
	{
		synchronized (sendLock)
		{
			if (!isConnected())
				throw new IllegalStateException(messageTable[15] + mailbox + "");
			try
			{
				session.rollback();
			}
			catch (Exception ex)
			{
				throw new MessagingException(messageTable[5] + mailbox + "", ex);
			}
		}
	}
	
	@Override
	public void sendMessage(Message msg, String q) throws MessagingException 
	{
		QueueSender sender = null;
		synchronized (sendLock)
		{
			if (!isConnected())
				throw new IllegalStateException(messageTable[12] + mailbox + "");
			boolean sent = false;
			try 
			{
				sender = session.createSender(session.createQueue(q.toLowerCase()));
				try 
				{
					// 9 is the highest JMS priority. A new sender is made for each call and closed
					// in finally, where sent picks the debug text for a close failure.
					msg.setJMSPriority(9);
					sender.setTimeToLive(timeToLive);
					sender.send(msg);
				} 
				catch (Exception ex) 
				{
					// Rethrown unchanged so the outer catches can tell an
					// InvalidDestinationException, reported as UnknownMailboxException, from any
					// other failure, reported as TransmissionException.
					throw asException(ex);
				}
				if (Debug.isDebugMode(EnterpriseQueueMessaging.class))
					Debug.debug(messageTable[16] + q + messageTable[8] + mailbox + messageTable[6] + timeToLive + messageTable[2]);
				sent = true;
			}
			catch (InvalidDestinationException ex)
			{
				throw new UnknownMailboxException(messageTable[4] + mailbox + messageTable[10] + q + messageTable[13], ex);
			}
			catch (Exception ex)
			{
				throw new TransmissionException(messageTable[3] + mailbox + "", ex);
			}
			finally
			{
				try 
				{
					if (sender != null)
						sender.close();
				}
				catch (Exception ex)
				{
					try 
					{
						if (Debug.isDebugMode(this))
							Debug.debug(sent ? messageTable[14] : messageTable[0], ex);
					} 
					catch (Exception ex2) 
					{
						throw asException(ex2);
					}
				}
			}
		}
	}
	
	private static final String[] messageTable;

	// the table is packed into two strings of length-prefixed, XOR-masked chunks
	static
	{
		String[] t = new String[17];
		int count = 0;
		count = unpack("", 'A', 70, t, count);
		count = unpack("", '=', 121, t, count);
		messageTable = t;
	}

	/**
	 * Splits packed into chunks. The first chunk is firstLength chars long from index 0, and after
	 * each chunk one char gives the next chunk's length as its code. For example, with firstLength
	 * 3 it takes indices 0 to 2, reads the next length at index 3 and starts the next chunk at 4.
	 * Returns the next free index into table.
	 */
	private static int unpack(String packed, int firstLength, int key, String[] table, int count)
	{
		int length = packed.length();
		int chunkLength = firstLength;
		int pos = -1;
		while (true)
		{
			pos++;
			table[count++] = decode(packed.substring(pos, pos + chunkLength), key);
			pos += chunkLength;
			if (pos >= length)
				return count;
			chunkLength = packed.charAt(pos);
		}
	}

	private static String decode(String chunk, int key)
	{
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 7)
			{
			case 0 :
				mask = 34;
				break;
			case 1 :
				mask = 21;
				break;
			case 2 :
				mask = 45;
				break;
			case 3 :
				mask = 12;
				break;
			case 4 :
				mask = 34;
				break;
			case 5 :
				mask = 19;
				break;
			default :
				mask = 30;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	// rethrows the given exception unchanged, bypassing checked-exception declarations
	@SuppressWarnings("unchecked")
	private static <T extends Exception> RuntimeException asException(Exception x) throws T
	{
		throw (T) x;
	}
}
