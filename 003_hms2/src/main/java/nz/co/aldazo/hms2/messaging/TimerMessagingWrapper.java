/*
 * Wraps another IMessaging so that connection, transaction, message-creation, send and receive
 * calls each run inside a TimedExecutor with their own time limit, read once from SystemProfile
 * settings in the constructor. Every timed call goes through executeWithTimeout, which rebuilds
 * timeout, cancellation and failure exceptions with the operation name and then rethrows any
 * exception the wrapped call raised. The public methods pass a MessagingException or
 * ConnectionException through and wrap anything else. closeConnection, clear and isReallyConnected
 * absorb every failure, and receiveMessage absorbs those that are not a MessagingException.
 * Timeouts on commits, sends and receives are also recorded in PerformanceLog, while accessors and
 * listener setters delegate directly with no time limit.
 */
package nz.co.aldazo.hms2.messaging;

import java.util.Date;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.LookupMailbox;
import nz.co.aldazo.hms2.PerformanceLog;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.exception.OperationCancelledException;
import nz.co.aldazo.hms2.exception.OperationFailedException;
import nz.co.aldazo.hms2.exception.OperationTimedOutException;
import nz.co.aldazo.hms2.util.TimedExecutor;

public class TimerMessagingWrapper implements IMessaging
{

	/**
	 * Per-operation limits handed to each new TimedExecutor; being final and set only in the
	 * constructor, a later profile change affects only wrappers built afterwards.
	 */
	private final long closeTimeout;

	private final long openTimeout;

	private final long createMessageTimeout;

	private final long commitRecvTimeout;

	private final long commitSendTimeout;

	private final long sendTimeout;

	private final long receiveTimeout;

	private final long rollbackSendTimeout;

	private final long rollbackRecvTimeout;

	/**
	 * The delegate that does the real work; each timed call reaches it through
	 * TimerMessagingWrapper.this from inside an anonymous TimedExecutor.
	 */
	private final IMessaging messaging;

	public IMessaging getMessaging()
	{
		return this.messaging;
	}

	/**
	 * Fallback limits passed to Utils.getLongValue in the constructor; the commit-send default of
	 * 6000000 is ten times the 600000 used for commit-receive, send and receive.
	 */
	private static final long defaultOpenTimeout = 120000;

	private static final long defaultCloseTimeout = 12000;

	private static final long defaultCreateMessageTimeout = 15000;

	private static final long defaultCommitRecvTimeout = 600000;

	private static final long defaultCommitSendTimeout = 6000000;

	private static final long defaultSendTimeout = 600000;

	private static final long defaultReceiveTimeout = 600000;

	private static final long defaultRollbackSendTimeout = 120000;

	private static final long defaultRollbackRecvTimeout = 600000;

	/**
	 * Profile keys and message fragments filled once by the static block; methods pick entries
	 * only by fixed index, so reordering the table changes which key or text each call uses.
	 */
	private static final String[] strings;

	//the string table is decoded in two parts, chunk by chunk, when the class is loaded
	static
	{
		// Capacity of 51 matches the highest index used in the class, 50.
		final String[] decoded = new String[51];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// Length of the first chunk; after each chunk, the character that follows it gives the
		// length of the next one.
		char chunkLength = '\u001a';
		int position = -1;
		int key = 89;
		boolean secondPart = false;
		while(true)
		{
			position++;
			final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				final int mask;
				// The XOR value cycles through seven masks by character position, each combined
				// with the current part's key, so one input character maps to different outputs at
				// different positions.
				switch(index % 7)
				{
					case 0:
						mask = 43;
						break;
					case 1:
						mask = 60;
						break;
					case 2:
						mask = 21;
						break;
					case 3:
						mask = 84;
						break;
					case 4:
						mask = 35;
						break;
					case 5:
						mask = 76;
						break;
					default:
						mask = 55;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			}
			while(index < chars.length);
			// Interning lets equal table entries share one instance.
			decoded[count++] = new String(chars).intern();

			// Skipping past the chunk lands on its length character; once the end is reached, the
			// first part switches to the second encoded string with key 103 and a new initial
			// length, and the second part ends the loop.
			position += chunkLength;
			if(position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if(secondPart)
			{
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '0';
			position = -1;
			key = 103;
			secondPart = true;
		}
		strings = decoded;
	}

	/**
	 * Each limit is looked up by the profile key at a fixed table index and converted by
	 * Utils.getLongValue, with the matching default constant as the fallback.
	 */
	public TimerMessagingWrapper(final IMessaging messaging)
	{
		this.messaging = messaging;

		this.openTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[23]), defaultOpenTimeout);
		this.closeTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[26]), defaultCloseTimeout);
		this.createMessageTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[30]), defaultCreateMessageTimeout);
		this.commitRecvTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[45]), defaultCommitRecvTimeout);
		this.commitSendTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[28]), defaultCommitSendTimeout);
		this.sendTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[43]), defaultSendTimeout);
		this.receiveTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[24]), defaultReceiveTimeout);
		this.rollbackSendTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[46]), defaultRollbackSendTimeout);
		this.rollbackRecvTimeout = Utils.getLongValue(SystemProfile.getProfileSetting(strings[21]), defaultRollbackRecvTimeout);
	}

	@Override
	public void closeConnection()
	{
		// Any failure, including a timeout, is swallowed and only logged in debug mode, so closing
		// never throws to the caller.
		try
		{
			this.executeWithTimeout(new TimedExecutor(this.closeTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.closeConnection();
					return null;
				}
			}, strings[0]);
		}
		catch(final Exception e)
		{
			if(Debug.isDebugMode(this))
			{
				Debug.debug(strings[31] + this.getMessaging().getMailbox(), e); 
			}
		}
	}

	/**
	 * The three executor exceptions are replaced by new ones of the same type whose message adds
	 * the operation name, with the original kept as the cause.
	 */
	private void executeWithTimeout(final TimedExecutor executor, final String operation) 
	throws OperationTimedOutException, OperationCancelledException,
	OperationFailedException, Exception
	{
		try
		{
			executor.execute();
		}
		catch(final OperationTimedOutException e)
		{
			throw new OperationTimedOutException(strings[29] + operation + strings[5], e);
		}
		catch(final OperationCancelledException e)
		{
			throw new OperationCancelledException(strings[35] + operation + strings[12], e);
		}
		catch(final OperationFailedException e)
		{
			throw new OperationFailedException(strings[35] + operation + strings[14], e);
		}

		// An exception thrown by doExecution is held by the executor instead of propagating, and
		// it is checked only after execute returns normally; without this check a failing delegate
		// call would look like success.
		final Exception executionException = executor.getExceptionOnExecution();
		if(executionException != null)
		{
			throw executionException;
		}
	}

	@Override
	public void commitRecv() throws MessagingException
	{
		// The start time is taken before the call so a timeout can be logged with its full
		// duration.
		final Date startTime = new Date();
		try
		{
			this.executeWithTimeout(new TimedExecutor(this.commitRecvTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.commitRecv();
					return null;
				}
			}, strings[48]);
		}
		catch(final Exception e)
		{
			// Only timeouts go to PerformanceLog, with start and end times and the exception class
			// name; other failures go straight to the rethrow logic.
			if(e instanceof OperationTimedOutException)
			{
				final Date endTime = new Date();
				PerformanceLog.getInstance().logServerResponseTime(this.getMailbox(), strings[42], strings[38], 
						startTime, endTime, e.getClass().getName());
			}
			// A MessagingException, whether from the delegate or from executeWithTimeout, passes
			// through unchanged; anything else is wrapped with the mailbox name, so callers see a
			// single checked type.
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[49] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public void commitSend() throws MessagingException
	{
		final Date startTime = new Date();
		try
		{
			// Runs under commitSendTimeout, whose default of 6000000 is the largest of all the
			// limits.
			this.executeWithTimeout(new TimedExecutor(this.commitSendTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.commitSend();
					return null;
				}
			}, strings[6]);
		}
		catch(final Exception e)
		{
			if(e instanceof OperationTimedOutException)
			{
				final Date endTime = new Date();
				PerformanceLog.getInstance().logServerResponseTime(this.getMailbox(), strings[16], strings[37], 
						startTime, endTime, e.getClass().getName());
			}
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[20] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public BytesMessage createBytesMessage() throws MessagingException
	{
		try
		{
			// The executor is kept in a local so its return object can be read once execution
			// ends.
			final TimedExecutor executor = new TimedExecutor(this.createMessageTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					return TimerMessagingWrapper.this.messaging.createBytesMessage();
				}
			};
			this.executeWithTimeout(executor, strings[1]);
			// The return object is read only after executeWithTimeout returns without throwing, so
			// a failed or timed-out creation never reaches this cast.
			return (BytesMessage) executor.getReturnObject();
		}
		catch(final Exception e)
		{
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[7] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public MapMessage createMapMessage() throws MessagingException
	{
		try
		{
			// Same pattern as createBytesMessage under the shared createMessageTimeout; only the
			// delegate call, the cast and the table indices differ.
			final TimedExecutor executor = new TimedExecutor(this.createMessageTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					return TimerMessagingWrapper.this.messaging.createMapMessage();
				}
			};
			this.executeWithTimeout(executor, strings[9]);
			return (MapMessage) executor.getReturnObject();
		}
		catch(final Exception e)
		{
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[2] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public ObjectMessage createObjectMessage() throws MessagingException
	{
		try
		{
			// Same pattern as createBytesMessage, casting the delegate's result to ObjectMessage.
			final TimedExecutor executor = new TimedExecutor(this.createMessageTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					return TimerMessagingWrapper.this.messaging.createObjectMessage();
				}
			};
			this.executeWithTimeout(executor, strings[3]);
			return (ObjectMessage) executor.getReturnObject();
		}
		catch(final Exception e)
		{
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[11] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public StreamMessage createStreamMessage() throws MessagingException
	{
		try
		{
			// Same pattern as createBytesMessage, casting the delegate's result to StreamMessage.
			final TimedExecutor executor = new TimedExecutor(this.createMessageTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					return TimerMessagingWrapper.this.messaging.createStreamMessage();
				}
			};
			this.executeWithTimeout(executor, strings[36]);
			return (StreamMessage) executor.getReturnObject();
		}
		catch(final Exception e)
		{
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[50] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public TextMessage createTextMessage() throws MessagingException
	{
		try
		{
			// Same pattern as createBytesMessage, casting the delegate's result to TextMessage.
			final TimedExecutor executor = new TimedExecutor(this.createMessageTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					return TimerMessagingWrapper.this.messaging.createTextMessage();
				}
			};
			this.executeWithTimeout(executor, strings[13]);
			return (TextMessage) executor.getReturnObject();
		}
		catch(final Exception e)
		{
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[32] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public LookupMailbox getLookupMailbox()
	{
		// Plain accessors delegate straight through with no time limit.
		return this.getMessaging().getLookupMailbox();
	}

	@Override
	public String getMailbox()
	{
		return this.getMessaging().getMailbox();
	}

	@Override
	public String getPassword()
	{
		return this.getMessaging().getPassword();
	}

	@Override
	public String getSessionID()
	{
		return this.getMessaging().getSessionID();
	}

	@Override
	public String getUsername()
	{
		return this.getMessaging().getUsername();
	}

	@Override
	public void openConnection() throws ConnectionException
	{
		try
		{
			// Runs under openTimeout, whose default of 120000 is ten times the close default of
			// 12000.
			this.executeWithTimeout(new TimedExecutor(this.openTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.openConnection();
					return null;
				}
			}, strings[10]);
		}
		catch(final Exception e)
		{
			// Failures surface as ConnectionException rather than MessagingException, matching the
			// declared throws.
			if(e instanceof ConnectionException)
			{
				throw (ConnectionException) e;
			}
			throw new ConnectionException(strings[25] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public Message receiveMessage(final long timeout) throws MessagingException
	{
		// Whether MessageSpec is initialized decides the limit for short or zero receive waits.
		final boolean isMOBMailbox = MessageSpec.isInitialized();

		final long serverResponseTime;
		// With receiveTimeout 600000: a wait of 700000 gives 701000; a wait of 5000 gives 600000
		// when MessageSpec is initialized and 6000 otherwise; a wait of 0 skips this branch and
		// gives 600000 or 1000.
		if(timeout != 0 && timeout >= this.receiveTimeout)
		{
			//wait one second longer than the receive timeout itself
			serverResponseTime = timeout + 1000;
		}
		else if(isMOBMailbox)
		{
			serverResponseTime = this.receiveTimeout;
		}
		else
		{
			serverResponseTime = timeout + 1000;
		}

		final Date startTime = new Date();
		try
		{
			// The delegate receives the caller's own timeout; serverResponseTime only bounds how
			// long this wrapper lets the call run.
			final TimedExecutor executor = new TimedExecutor(serverResponseTime, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					return TimerMessagingWrapper.this.messaging.receiveMessage(timeout);
				}
			};
			this.executeWithTimeout(executor, strings[22]);
			return (Message) executor.getReturnObject();
		}
		catch(final Exception e)
		{
			// Only timeouts are logged to PerformanceLog, as in the commit methods.
			if(e instanceof OperationTimedOutException)
			{
				final Date endTime = new Date();
				PerformanceLog.getInstance().logServerResponseTime(this.getMailbox(), strings[16], strings[8], 
						startTime, endTime, e.getClass().getName());
			}
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			// Failures that are not a MessagingException are only logged in debug mode, and the
			// method falls through to return null.
			if(Debug.isDebugMode(this))
			{
				Debug.debug(strings[4] + this.getMessaging().getMailbox(), e);
			}
		}
		return null;
	}

	@Override
	public void rollbackRecv() throws MessagingException
	{
		try
		{
			// Rollbacks log nothing to PerformanceLog, unlike commits; failure handling otherwise
			// matches commitRecv.
			this.executeWithTimeout(new TimedExecutor(rollbackRecvTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.rollbackRecv();
					return null;
				}
			}, strings[47]);
		}
		catch(final Exception e)
		{
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[41] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public void rollbackSend() throws MessagingException
	{
		try
		{
			// Runs under rollbackSendTimeout, whose default of 120000 is a fifth of the
			// rollback-receive default.
			this.executeWithTimeout(new TimedExecutor(rollbackSendTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.rollbackSend();
					return null;
				}
			}, strings[19]);
		}
		catch(final Exception e)
		{
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[40] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public void sendMessage(final Message message, final String recipient) throws MessagingException
	{
		final Date startTime = new Date();
		try
		{
			// message and recipient are final parameters so the anonymous executor can capture
			// them.
			this.executeWithTimeout(new TimedExecutor(this.sendTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.sendMessage(message, recipient);
					return null;
				}
			}, strings[44]);
		}
		catch(final Exception e)
		{
			if(e instanceof OperationTimedOutException)
			{
				final Date endTime = new Date();
				PerformanceLog.getInstance().logServerResponseTime(this.getMailbox(), strings[16], strings[17], 
						startTime, endTime, e.getClass().getName());
			}
			if(e instanceof MessagingException)
			{
				throw (MessagingException) e;
			}
			throw new MessagingException(strings[39] + this.getMessaging().getMailbox(), e); 
		}
	}

	@Override
	public void setExceptionListener(final ExceptionListener exceptionListener) throws MessagingException
	{
		// Listener and session setters reach the delegate directly, with no TimedExecutor, so this
		// wrapper puts no time limit on them.
		this.getMessaging().setExceptionListener(exceptionListener);
	}

	@Override
	public void setMessageListener(final MessageListener messageListener) throws MessagingException
	{
		this.getMessaging().setMessageListener(messageListener);
	}

	@Override
	public void setSessionID(final String sessionID)
	{
		this.getMessaging().setSessionID(sessionID);
	}

	@Override
	public UserProfile getUserProfile()
	{
		return this.getMessaging().getUserProfile();
	}

	@Override
	public void clear()
	{
		try
		{
			// Reuses closeTimeout rather than a limit of its own.
			this.executeWithTimeout(new TimedExecutor(this.closeTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					TimerMessagingWrapper.this.messaging.clear();
					return null;
				}
			}, strings[27]);
		}
		catch(final Exception e)
		{
			// Errors are never rethrown from clear; they are logged in debug mode and the method
			// continues to the reset below.
			if(Debug.isDebugMode(this))
			{
				Debug.debug(strings[33] + this.getMessaging().getMailbox() + strings[18], e);
			}

			// The connection and the shared connection are reset only when the delegate is a
			// Messaging; other IMessaging types get no reset.
			if(this.getMessaging() instanceof Messaging)
			{
				((Messaging)this.getMessaging()).resetConnection2();
				((Messaging)this.getMessaging()).resetSharedConnection2();
			}
		}
	}

	@Override
	public boolean isReallyConnected()
	{
		try
		{
			// The connectivity check reuses createMessageTimeout, and the boolean is boxed because
			// doExecution returns Object.
			final TimedExecutor executor = new TimedExecutor(this.createMessageTimeout, true, true)
			{
				@Override
				public Object doExecution() throws Exception
				{
					final boolean value = TimerMessagingWrapper.this.messaging.isReallyConnected();
					return new Boolean(value);
				}
			};
			this.executeWithTimeout(executor, strings[34]);
			return ((Boolean) executor.getReturnObject()).booleanValue();
		}
		catch(final Exception e)
		{
			// Any failure, including a timeout, yields false, so a caller cannot tell an
			// unreachable connection from a slow check.
			if(Debug.isDebugMode(this))
			{
				Debug.debug(strings[15] + this.getMessaging().getMailbox(), e); 
			}
		}
		return false;
	}

	//this implementation does not belong to IMessaging
	public void clearQueueReceiver() 
	{
		// Does nothing unless the delegate is a QueueMessaging, and runs with no time limit.
		if(this.messaging instanceof QueueMessaging)
		{
			((QueueMessaging)this.getMessaging()).clearQueueReceiver();
		}
	}
}
