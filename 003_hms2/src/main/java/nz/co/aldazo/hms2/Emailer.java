package nz.co.aldazo.hms2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class Emailer
{
	private Thread emailingThread;

	private ScheduleThread scheduleThread;

	private String smtpHost;
	private String fromAddress;
	private String[] defaultRecipients;

	private LinkedList outbox = new LinkedList();

	private Map pendingSummaries = new HashMap();

	private boolean running;

	private int summaryIntervalHours;

	private static Emailer instance;
	private static Emailer defaultInstance;

	public static final int DEFAULT_SLEEP_INTERVAL_HOURS = 1;

	private static final String[] STRINGS;

	// the class's strings are stored encoded and decoded once when the class is loaded
	static
	{
		String[] strings = new String[11];
		int count = unpackStrings("", '\u0003', 96, new int[] { 6, 27, 21, 60, 25, 48, 43 }, strings, 0);
		unpackStrings("", '\u0003', 106, new int[] { 6, 27, 21, 60, 25, 48, 43 }, strings, count);
		STRINGS = strings;
	}

	/**
	 * Splits a packed string into length-prefixed segments and decodes each into out,
	 * starting at index count. Returns the index after the last decoded string.
	 */
	private static int unpackStrings(String packed, char firstLength, int key, int[] mask, String[] out, int count)
	{
		int length = firstLength;
		int pos = 0;

		while( true )
		{
			out[count++] = decodeString(packed.substring(pos, pos + length), key, mask);
			pos += length;

			if( pos >= packed.length() ) return count;

			length = packed.charAt(pos++);
		}
	}

	private static String decodeString(String segment, int key, int[] mask)
	{
		char[] chars = segment.toCharArray();
		int index = 0;

		do
		{
			chars[index] ^= key ^ mask[index % 7];
			index++;
		}
		while( index < chars.length );

		return new String(chars).intern();
	}

	public Emailer(String in_smtpHost, String in_fromAddress )
	{
		this();

		smtpHost = in_smtpHost;
		fromAddress = in_fromAddress;
	}

	public Emailer()
	{
		running = true;

		emailingThread = new EmailingThread();
		emailingThread.start();

		summaryIntervalHours = DEFAULT_SLEEP_INTERVAL_HOURS;

		scheduleThread = new ScheduleThread();
		scheduleThread.startThread();
	}

	public Emailer(String in_smtpHost, String in_fromAddress, String[] in_defaultRecipients)
	{
		this(in_smtpHost, in_fromAddress);
		defaultRecipients = in_defaultRecipients;
	}

	public Emailer(String in_smtpHost, String in_fromAddress, String[] in_defaultRecipients, int in_summaryIntevalHours)
	{
		this(in_smtpHost, in_fromAddress, in_defaultRecipients);
		summaryIntervalHours = in_summaryIntevalHours;
	}

	public void stop()
	{
		running = false;
		scheduleThread.stopThread();
		emailingThread.interrupt();
		try { emailingThread.join(); } catch(Exception e) {}
	}

	public static void createInstance(String in_smtpHost, String in_fromAddress, String[] in_defaultRecipients)
	{
		instance = new Emailer( in_smtpHost, in_fromAddress, in_defaultRecipients );
	}

	public static Emailer getInstance()
	{
		if( instance == null )	return getDefaultInstance();

		return instance;
	}
	public static Emailer getDefaultInstance()
	{
		if( defaultInstance == null ) defaultInstance = new Emailer();

		return defaultInstance;
	}

	public void send(String in_smtpHost, String in_from, String in_to, String in_subject, String in_body)
	{
		try
		{
			Properties props = System.getProperties();
			props.put(STRINGS[7], in_smtpHost);
            Session session = Session.getDefaultInstance(props, null);
            session.setDebug(false);

            MimeMessage msg = new MimeMessage(session);

			msg.setFrom(new InternetAddress(in_from));

			InternetAddress[] addressTo = InternetAddress.parse(in_to, true);
			msg.setRecipients(Message.RecipientType.TO, addressTo);

			msg.setSubject(in_subject);

			msg.setText(in_body);
			msg.setSentDate(new Date());

		// add message to outbox

			synchronized(outbox)
			{
				outbox.addLast(msg);
				outbox.notifyAll();
			}
		}
		catch (Exception ex)
		{
			Log.getDefaultErrorLog().log(STRINGS[1], ex);
		}
	}

	public void send(String[] in_recipients, String in_subject, String in_body)
	{
		defaultRecipients = in_recipients;
		send(in_subject, in_body);
	}

	public void send(String in_subject, String in_body)
	{
		for( String recipient : defaultRecipients )
		{
			send(recipient, in_subject, in_body);
		}
	}
	
	/**
	 * Enqueue a message. It'll be held in the queue and sent in a single summary
	 * message when the emailer sends the next summary.
	 */
	public synchronized void enqueue(String in_recipient, String in_message)
	{
		try
		{
			if(pendingSummaries.get(in_recipient) == null) //this appears to be the first message going to this recipient
			{
				Map map = new HashMap();
				map.put(in_message, 1);//add to map with an occurence of 1
				
				pendingSummaries.put(in_recipient, map); //add to pending summaries
				return; //we're done
			}
			else
			{
				Map map = ((Map) pendingSummaries.get(in_recipient));
				
				if(map.get(in_message) == null) //guess we haven't seen this message before
				{
					map.put(in_message, 1);//add to map with an occurence of 1
					return; //we're done
				}
				else //we already have a list of messages and have seen this one before
				{
					//add one to the number of occurences
					map.put(in_message, ((Integer) map.get(in_message)).intValue() + 1);
				}
			}
		}
		catch(Throwable t)
		{
			Log.getDefaultErrorLog().log(STRINGS[3], t);
		}
	}
	
	/**
	 * Sends the queued messages of each key as one summary and clears them.
	 */
	public synchronized void sendSummary()
	{
		if(pendingSummaries == null) return;
		
	for(Iterator i = pendingSummaries.entrySet().iterator(); i.hasNext();) //loop through destinations
	{
		try
		{
			Map.Entry entry = (Map.Entry) i.next(); //get next key
			if(entry.getKey() == null) continue;
			
			String recipient = (String) entry.getKey(); //get destination
			
			if(entry.getValue() == null) continue;
			Map map = (Map) entry.getValue(); //get messages for destination
	
			String message = null;
			int count = 1;
			for( Iterator it = map.entrySet().iterator(); it.hasNext(); ) //loop through messages
			{
				Map.Entry messageEntry = (Map.Entry) it.next();
				String logMessage = (String) messageEntry.getKey();
				Integer logCount = (Integer) messageEntry.getValue();
	
				if(message == null)
				{
					message = (count++) + STRINGS[9] + logCount + STRINGS[4] + logMessage;
				}
				else
				{
					message += STRINGS[2] + (count++) + STRINGS[0] + logCount + STRINGS[6] + logMessage;
				}
			}
	
			if(message != null) send(recipient, null, message); // a summary has no subject
			map.clear();
		}
		catch(Throwable throwable)
		{
			Log.getDefaultErrorLog().log(STRINGS[5], throwable);
		}
		}
	}
	
	public void send(String in_to, String in_subject, String in_body)
	{
		try
		{
			Properties props = System.getProperties();
			props.put(STRINGS[7], smtpHost);
            Session session = Session.getDefaultInstance(props, null);
            session.setDebug(false);

            MimeMessage msg = new MimeMessage(session);

			msg.setFrom(new InternetAddress(fromAddress));

			InternetAddress[] addressTo = InternetAddress.parse(in_to, true);
			msg.setRecipients(Message.RecipientType.TO, addressTo);

			msg.setSubject( in_subject );

			msg.setText( in_body );
			msg.setSentDate( new Date() );

		// add message to outbox

			synchronized(outbox)
			{
				outbox.addLast(msg);
				outbox.notifyAll();
			}
		}
		catch (Exception ex)
		{
			Log.getDefaultErrorLog().log(STRINGS[1], ex);
		}
	}

	public void sendFile(String in_to, String in_subject, String in_filename, String in_description)
	{
		try
		{
			Properties props = System.getProperties();
			props.put(STRINGS[10], smtpHost);
            Session session = Session.getDefaultInstance(props, null);
            session.setDebug(false);

            MimeMessage msg = new MimeMessage(session);

			// From:
			msg.setFrom(new InternetAddress(fromAddress));

			// To:
			InternetAddress[] addressTo = new InternetAddress[1];
			addressTo[0] = new InternetAddress(in_to);
			msg.setRecipients(Message.RecipientType.TO, addressTo);

			msg.setSubject(in_subject);

			// body part
			MimeBodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(in_description);

			// Attachment
			MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			FileDataSource source = new FileDataSource(in_filename);
			attachmentBodyPart.setDataHandler(new DataHandler(source));
			attachmentBodyPart.setFileName(source.getName());

			// create multipart
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(messageBodyPart);
			multipart.addBodyPart(attachmentBodyPart);
			msg.setContent(multipart);

			msg.setSentDate(new Date());

		// add message to outbox

			synchronized( outbox )
			{
				outbox.addLast(msg);
				outbox.notifyAll();
			}
		}
		catch(Exception e)
		{
			Log.getDefaultErrorLog().log(STRINGS[8], e);
		}
	}

	// Thread that takes messages from the outbox and sends them
	private class EmailingThread extends Thread
	{
		private static final String[] SENDER_STRINGS;

		static
		{
			String[] strings = new String[3];
			unpackStrings("", '6', 126, new int[] { 35, 93, 100, 118, 123, 1, 115 }, strings, 0);
			SENDER_STRINGS = strings;
		}

		public EmailingThread()
		{
			super(SENDER_STRINGS[1]);
		}

		public void run()
		{
			while(running)
			{
				MimeMessage msg = null;

				synchronized( outbox )
				{
					if( outbox.size() > 0 )
					{
						msg = (MimeMessage)outbox.removeFirst();
					}
					else
					{
						try
						{
							// nothing in outbox - wait until a message is added

							if( running ) outbox.wait();
						}
						catch( Exception ex )
						{
						}
					}
				}

				if( msg != null )
				{
					try
					{
						Transport.send(msg);
					}
					catch (Exception ex)
					{
						Log.getDefaultErrorLog().log(SENDER_STRINGS[2], ex);
					}
				}
			}

			// send any remaining messages in the outbox:

			synchronized( outbox )
			{
				Iterator it = outbox.iterator();

				while( it.hasNext() )
				{
					MimeMessage msg = (MimeMessage)it.next();

					try
					{
						Transport.send(msg);
					}
					catch (Exception ex)
					{
						Log.getDefaultErrorLog().log(SENDER_STRINGS[0], ex);
					}
				}
			}
		}
	}

	private class ScheduleThread extends Thread
	{
		private boolean running;

		private static final String[] SCHEDULER_STRINGS;

		static
		{
			String[] strings = new String[3];
			unpackStrings("", '$', 123, new int[] { 5, 5, 47, 45, 48, 83, 33 }, strings, 0);
			SCHEDULER_STRINGS = strings;
		}

		public ScheduleThread()
		{
			super(SCHEDULER_STRINGS[1]);
		}

		public synchronized void startThread()
		{
			if(running)
			{
				throw new IllegalThreadStateException(SCHEDULER_STRINGS[2]);
			}

			running = true;
			super.start();
		}

		public synchronized void stopThread()
		{
			if(!running)
			{
				throw new IllegalThreadStateException(SCHEDULER_STRINGS[0]);
			}

			running = false;

			// interrupt thread to allow it to terminate timely
			interrupt();
			try{ join(); }
			catch( Exception ex ){}
		}

		public void run()
		{
			while(running)
			{
				Date now = new Date();
				
				Calendar timeNextSend = Calendar.getInstance();
				timeNextSend.setTime(now);
				timeNextSend.add(Calendar.HOUR_OF_DAY, summaryIntervalHours);
				timeNextSend.set(Calendar.MINUTE, 0);
				timeNextSend.set(Calendar.SECOND, 0);

				long msDiff = timeNextSend.getTime().getTime()-now.getTime();

				if( msDiff > 0 )
				{
					try
					{
						if(running) Thread.sleep(msDiff);
					}
					catch( InterruptedException ex )
					{}
				}

				sendSummary();
			}
		}
	}
}
