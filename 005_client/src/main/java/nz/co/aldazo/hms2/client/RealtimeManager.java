package nz.co.aldazo.hms2.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.ShutdownEvent;
import nz.co.aldazo.hms2.ShutdownListener;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.client.exceptions.ServiceException;
import nz.co.aldazo.hms2.exception.MessagingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.Messaging;

/**
 * This class is responsible for sending synchronous messages and keeping track
 * of them by responding to those messages appropriately.
 */
public class RealtimeManager {

	/** The maximum amount of time a synchronous message will wait for a
		response (in milliseconds). */
	public static final long MAXIMUM_TIMEOUT = 60000;

	/** Masked text used for parameter checks, debug output and exceptions. */
	private static final String[] stringTable;

	static {

		// Unmask the length-prefixed string segments.
		String[] strings = new String[6];
		int count = 0;
		String[] data = { "", "" };
		char[] firstLengths = { '\t', 'D' };
		for (int part = 0; part < data.length; part++) {
			String encoded = data[part];
			int length = firstLengths[part];
			int pos = 0;
			while (true) {
				char[] chars = encoded.substring(pos, pos + length).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
						case 0:
							mask = 123;
							break;
						case 1:
							mask = 84;
							break;
						case 2:
							mask = 51;
							break;
						case 3:
							mask = 49;
							break;
						case 4:
							mask = 2;
							break;
						case 5:
							mask = 29;
							break;
						default:
							mask = 23;
							break;
					}
					chars[i] = (char) (chars[i] ^ mask);
				}
				strings[count++] = new String(chars).intern();
				pos += length;
				if (pos >= encoded.length()) {
					break;
				}
				length = encoded.charAt(pos++);
			}
		}
		stringTable = strings;
	}

	/** The map of pending MessageProxy objects, keyed by message ID. */
	private static final Map pendingMessages = new HashMap();

	static {

		// Load the register of sent messages and save it again on shutdown.
		Register.load();
		SystemProfile.addShutdownListener(new ShutdownListener() {
			public void onShutdown(ShutdownEvent event) {
				Register.store();
			}
		});
	}

	/**
	 * Constructor.  Not allowed to instantiate this class; class should be used
	 * statically only.
	 */
	private RealtimeManager() {
	}



	/**
	 * Checks if a received message is a realtime message that should be ignored
	 * by the message listener.
	 * 
	 * @param	proxy			The message proxy to examine.  MUST NOT BE NULL.
	 * @return					True if the message is a realtime message that
	 *								should be ignored by the message listener.
	 */
	public static boolean isRealtimeMessage(MessageProxy proxy) {

		// Validate parameters.
		Parameters.checkNullPointer(proxy, MessageProxy.class, stringTable[1]);

		synchronized (pendingMessages) {

			// Retrieve the message ID.
			String id = proxy.getResponseTo();
			String sender = proxy.getSender();

			// Check if the message was meant to get a response.
			if (id != null) {

				// Check to see if the realtime message sender is waiting for
				// a realtime response to this message.
				if (pendingMessages.containsKey(id)) {

					// Respond to the call to sendRealtimeMessage() with this
					// message.
					pendingMessages.put(id, proxy);

					return true;
				}

				// Check if the register holds the message ID with this sender
				// as its recipient.
				if (Register.contains(id, sender)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sends the specified message to a recipient and waits up to a specified
	 * amount of time for a response.
	 * 
	 * @param	proxy			The message proxy to send.  MUST NOT BE NULL.
	 * @param	messaging		A Messaging object that will be used to dispatch
	 *								the synchronous message.  MUST NOT BE NULL.
	 * @param	timeout			The amount of time, in milliseconds, to wait for
	 *								a response.  Values above MAXIMUM_TIMEOUT
	 *								are reduced to MAXIMUM_TIMEOUT.
	 * @return					A MessageProxy object representing the response
	 *								to this message, or null if no response was
	 *								received before the timeout.
	 * @throws	MessagingException	if sending the message or reading the
	 *								response fails.
	 */
	@Deprecated
	public static MessageProxy sendRealtimeMessage(MessageProxy proxy,
			Messaging messaging, long timeout) throws MessagingException {

		// Validate parameters.
		Parameters.checkNullPointer(proxy, MessageProxy.class, stringTable[2]);
		Parameters.checkNullPointer(messaging, Messaging.class, stringTable[0]);
		boolean test = ServiceDetails.flowFlag;
		Parameters.checkNonPositiveValue(timeout, stringTable[5]);

		// Constrain the timeout value to a maximum allowed timeout.
		if (timeout > MAXIMUM_TIMEOUT) {
			timeout = MAXIMUM_TIMEOUT;
		}

		// Retrieve the message ID.
		String id = proxy.getMessageID();

		// Retrieve the target of this message.
		String recipient = proxy.getRecipient();

		// If there is not already an ID assigned to this message, assign one.
		if (id == null) {

			// Generate a new ID and assign it to this message so that when the
			// message is responded to, the original caller can look up who sent
			// the message.
			id = MessageProxy.createMessageID();
			proxy.setMessageID(id);
		}

		// Hold the response to the message.
		MessageProxy response = null;

		synchronized (pendingMessages) {

			// Add this message to the list of pending messages, so that the
			// response is received by this code.
			pendingMessages.put(id, null);
		}

		try {

			// Open a connection to the JMS server.
			messaging.openConnection();

			// Create the message to send.
			ObjectMessage message = messaging.createObjectMessage();

			// Copy the parameters from this proxy to the JMS encoded object
			// message.
			proxy.toMessage(message);

			// Send the message to its target.
			Message reply = messaging.sendRealtimeMessage(message,
					recipient, timeout);

			// Close the connection to the JMS server.
			messaging.closeConnection();

			// If no reply came back, use any response that was delivered
			// through isRealtimeMessage().
			if (reply == null) {
				synchronized (pendingMessages) {
					response = (MessageProxy)pendingMessages.get(id);
				}
			}

			// Otherwise, a message object came back, return that now as a
			// proxy object.
			else {

				// Instantiate a new proxy object to hold the message.
				response = new MessageProxy();

				// Copy the message contents to the proxy.
				response.fromMessage(reply);
			}

			// Check if no response was received before the timeout.
			if (response == null) {

				// Add this message to the register of sent synchronous messages
				// so that later responses to it are recognised as realtime
				// messages.
				Register.add(id, recipient);
			}

		} catch (Exception e) {

			// Print the stack trace if in debugging mode.
			if (Debug.isDebugMode(RealtimeManager.class)) {
				Debug.debug(stringTable[3], e);
			}

			// Throw a messaging exception.
			throw new MessagingException(stringTable[4], e);

		} finally {

			// Remove the message from the pending messages list.
			synchronized (pendingMessages) {
				pendingMessages.remove(id);
			}
		}

		if (test) {
			ServiceException.flowToggle = !ServiceException.flowToggle;
		}

		return response;
	}



	/**
	 * This class is used as a registry of messages sent synchronously.  It is
	 * used so that responses which arrive after the caller's timeout has
	 * expired are still recognised as realtime messages.
	 */
	public static class Register {

		/** Masked text used for debug output and the register file path. */
		private static final String[] registerStrings;

		static {

			// Unmask the length-prefixed string segments.
			String[] strings = new String[7];
			int count = 0;
			String[] data = { "", "" };
			char[] firstLengths = { '=', '3' };
			for (int part = 0; part < data.length; part++) {
				String encoded = data[part];
				int length = firstLengths[part];
				int pos = 0;
				while (true) {
					char[] chars = encoded.substring(pos, pos + length).toCharArray();
					for (int i = 0; i < chars.length; i++) {
						int mask;
						switch (i % 7) {
							case 0:
								mask = 117;
								break;
							case 1:
								mask = 103;
								break;
							case 2:
								mask = 3;
								break;
							case 3:
								mask = 92;
								break;
							case 4:
								mask = 33;
								break;
							case 5:
								mask = 84;
								break;
							default:
								mask = 83;
								break;
						}
						chars[i] = (char) (chars[i] ^ mask);
					}
					strings[count++] = new String(chars).intern();
					pos += length;
					if (pos >= encoded.length()) {
						break;
					}
					length = encoded.charAt(pos++);
				}
			}
			registerStrings = strings;
		}

		/** The list of register entries. */
		private static List entries = new ArrayList();

		/** The path to the serialised file of synchronous messages. */
		private static final File storageFile = FileUtils.getFixedPath(
				registerStrings[1]);

		/** The maximum amount of time a message ID can last in the register
			before it is thrown away (in milliseconds) (1 week). */
		private static final long maxAgeMillis = 7 * 24 * 60 * 60 * 1000;

		/**
		 * Constructor.  Not allowed to instantiate this class; class should be
		 * used statically only.
		 */
		private Register() {
		}

		/**
		 * Loads the file register with synchronous messages from a file.
		 */
		public synchronized static void load() {
			DataInputStream input = null;
			boolean completed = false;

			// Create a new list of entries.
			entries = new ArrayList();

			try {

				// Check if the register file exists.
				if (storageFile.exists() && (storageFile.length() != 0)) {

					try {

						// Load data about the sent messages from a file.
						input = new DataInputStream(new FileInputStream(
								storageFile));

						long now = System.currentTimeMillis();

						// Read out the message timeout values.
						int count = input.readInt();
						for (int i = 0; i < count; i++) {

							// Create a new entry.
							Entry entry = new Entry(input.readUTF(),
									input.readUTF(), input.readLong());

							// Check if this message has not yet timed out.
							if ((entry.timestamp - (now - maxAgeMillis)) >= 0) {

								// Add this entry to the list of valid entries.
								entries.add(entry);
							}
						}

						// Sort the message entries.
						Collections.sort(entries);
						completed = true;

					} catch (Exception e) {

						// Print the stack trace if in debugging mode.
						if (Debug.isDebugMode(RealtimeManager.class)) {
							Debug.debug(registerStrings[0], e);
						}
					}
				}

			} finally {

				// Close the input stream.
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {

					// Print the stack trace if in debugging mode; failed and
					// completed reads report different messages.
					if (Debug.isDebugMode(RealtimeManager.class)) {
						Debug.debug(registerStrings[completed ? 5 : 3], e);
					}
				}
			}
		}

		/**
		 * Stores the currently held list of synchronous messages to a file.
		 */
		public synchronized static void store() {

			boolean test = ServiceDetails.flowFlag;
			DataOutputStream output = null;
			boolean completed = false;

			try {

				// Attempt to open the output file.
				output = new DataOutputStream(new FileOutputStream(
						storageFile));

				// Write the number of message timeouts.
				output.writeInt(entries.size());

				// Write the list of message timeouts.
				Iterator it = entries.iterator();
				while (it.hasNext()) {
					Entry entry = (Entry)it.next();
					output.writeUTF(entry.messageID);
					output.writeUTF(entry.recipient);
					output.writeLong(entry.timestamp);

					if (test) {
						break;
					}
				}
				completed = true;

			} catch (Exception e) {

				// Print the stack trace if in debugging mode.
				if (Debug.isDebugMode(RealtimeManager.class)) {
					Debug.debug(registerStrings[6], e);
				}

			} finally {

				// Attempt to close the file output stream.
				try {
					if (output != null) {
						output.close();
					}
				} catch (Exception e) {

					// Print the stack trace if in debugging mode; failed and
					// completed writes report different messages.
					if (Debug.isDebugMode(RealtimeManager.class)) {
						Debug.debug(registerStrings[completed ? 4 : 2], e);
					}
				}
			}
		}

		/**
		 * Adds an entry to the register of sent messages.  The sent message
		 * will be listed and the date and time it is sent will be recorded, so
		 * that the message cannot remain in the list forever.  Expired entries
		 * at the start of the register are discarded first.
		 * 
		 * @param	message		The ID of the message that has been sent.
		 * @param	recipient	The name of the application to which the message
		 *						was sent.
		 */
		public synchronized static void add(String message, String recipient) {

			boolean test = ServiceDetails.flowFlag;

			// Remove any entries which have timed out.
			long now = System.currentTimeMillis();
			for (ListIterator it = entries.listIterator();
					it.hasNext();) {

				// Check if this entry has timed out.
				if (((Entry)it.next()).timestamp < (now - maxAgeMillis)) {
					it.remove();

					if (test) {
						break;
					}
				} else {
					break;
				}
			}

			// Add this message ID to the register.
			if ((message != null) && (recipient != null)) {
				entries.add(new Entry(message, recipient,
						System.currentTimeMillis()));
			}
		}

		/**
		 * Removes an entry from the register of sent messages.
		 * 
		 * @param	message		The ID of the message to remove.
		 * @param	recipient	The name of the application to which the message
		 *						was sent.
		 */
		public synchronized static void remove(String message,
				String recipient) {

			if ((message != null) && (recipient != null)) {
				entries.remove(new Entry(message, recipient, 0));
			}
		}

		/**
		 * Checks if a message ID, sender combination exists in the list of
		 * sent messages.
		 * 
		 * @param	message		The ID of the message to look for.
		 * @param	recipient	The name of the application to which the message
		 *						was sent.
		 * @return				True if the message exists in the list of sent
		 *							messages.
		 */
		public synchronized static boolean contains(String message,
				String recipient) {

			if ((message != null) && (recipient != null)) {
				return entries.contains(new Entry(message, recipient, 0));
			}

			return false;
		}


		/**
		 * This class is used to represent an entry in the register of sent
		 * synchronous messages.
		 */
		private static class Entry implements Comparable {

			/** The ID of the sent message. */
			public String messageID;

			/** The name of the application that is supposed to receive the
				synchronous message response. */
			public String recipient;

			/** The absolute time (in milliseconds) at which this message was
				sent out. */
			public long timestamp;

			/** A static table of labels to be used in string representations
				of this class. */
			private static final String[] labels;

			static {

				// Unmask the length-prefixed string segments.
				String[] strings = new String[3];
				int count = 0;
				String encoded = "";
				int length = '\u000b';
				int pos = 0;
				while (true) {
					char[] chars = encoded.substring(pos, pos + length).toCharArray();
					for (int i = 0; i < chars.length; i++) {
						int mask;
						switch (i % 7) {
							case 0:
								mask = 50;
								break;
							case 1:
								mask = 9;
								break;
							case 2:
								mask = 92;
								break;
							case 3:
								mask = 28;
								break;
							case 4:
								mask = 66;
								break;
							case 5:
								mask = 38;
								break;
							default:
								mask = 74;
								break;
						}
						chars[i] = (char) (chars[i] ^ mask);
					}
					strings[count++] = new String(chars).intern();
					pos += length;
					if (pos >= encoded.length()) {
						break;
					}
					length = encoded.charAt(pos++);
				}
				labels = strings;
			}


			/**
			 * Constructor.
			 * 
			 * @param	messageID	The ID of the sent message.  MUST NOT BE NULL.
			 * @param	recipient	The name of the application that is supposed
			 *						to receive the synchronous message response.
			 *						MUST NOT BE NULL.
			 * @param	timestamp	The absolute time (in milliseconds) at which
			 *						this message was sent out.
			 */
			public Entry(String messageID, String recipient, long timestamp) {
				this.messageID = messageID;
				this.recipient = recipient;
				this.timestamp = timestamp;
			}


			/**
			 * Compares this object with the specified object for order.
			 * 
			 * @param	obj			The Object to be compared.
			 * @return				A negative integer, zero, or a positive
			 *						integer as this object is less than, equal
			 *						to, or greater than the specified object.
			 * @throws	ClassCastException	If the specified object's type
			 *						prevents it from being compared to this
			 *						object.
			 */
			@Override
			public int compareTo(Object obj) {
				Entry entry = (Entry)obj;
				int comparison = (int)(this.timestamp - entry.timestamp);
				if (comparison == 0) {
					comparison =
							this.messageID.compareTo(entry.messageID);
				}
				if (comparison == 0) {
					comparison =
							this.recipient.compareTo(entry.recipient);
				}
				return comparison;
			}

			/**
			 * Compares the specified object with this object for equality.
			 * 
			 * @param	obj			The object to compare this object to.
			 * @return				True if the specified object is an entry
			 *								with the same message ID and
			 *								recipient.
			 */
			@Override
			public boolean equals(Object obj) {
				if ((obj != null) && (obj instanceof Entry)) {
					Entry entry = (Entry)obj;
					return ((this.messageID.equals(entry.messageID)) &&
							(this.recipient.equals(entry.recipient)));
				}
				return false;
			}

			/**
			 * A string representation of this object that should be used solely
			 * for debugging purposes.
			 * 
			 * @return				A string representing this object.
			 */
			@Override
			public String toString() {

				// Return a formatted string.
				return (new StringBuilder())

								// Add the class name prefix.
								.append(getClass().getName())

								// Add the message ID in its label.
								.append(labels[0]).append(messageID)

								// Add the receiver in its label.
								.append(labels[2]).append(recipient)

								// Add the timestamp in its label.
								.append(labels[1]).append(timestamp)

									.append("")

								// Return the built string.
								.toString();
			}
		}
	}
}
