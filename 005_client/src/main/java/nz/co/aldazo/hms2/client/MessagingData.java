/*
 * Holds the working state for one message as client code hands it between steps: service objects,
 * the message URL and the URLs of the directories it moves through, a file size limit, a flag, and
 * a list of errors. Most members are plain getters and setters, so callers fill the object, read
 * it back, and call reset to drop services, URLs and errors before reuse. addError merges errors
 * raised by the same exception, with findError returning a NullError sentinel rather than null
 * when nothing matches. toString builds its text from a static strings table that is filled once
 * when the class loads.
 */
package nz.co.aldazo.hms2.client;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import nz.co.aldazo.hms2.connection.global.IConnectionClient;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;
import nz.co.aldazo.hms2.processor.MessageProcessor;

public class MessagingData {

	private IConnectionClient connectionClient;
	private IMessaging messaging;
	private MessageStore messageStore;
	private MessageSpecManager messageSpecManager;
	private MessageSpec messageSpec;
	private MessageProcessor messageProcessor;
	private MessageProxy messageProxy;

	private URL message;
	private URL processDirectory;
	private URL deprocessDirectory;
	private URL httpSendDirectory;
	private URL sendDirectory;
	private URL receivePendingDirectory;
	private URL httpSendErrorDirectory;
	private URL errorDirectory;

	private URL deprocessUrl;

	/**
	 * Never null: clearErrors swaps in a new list and setErrors clears in place, so the error
	 * methods need no null check.
	 */
	private List<IError> errors = new ArrayList<IError>();

	/**
	 * Stays 0 until setMaxFileSize is called, and reset does not change it.
	 */
	private long maxFileSize;
	
	private boolean receivedFromQuantum = false;

	/**
	 * The static initializer fills this with 19 entries, and toString reads each index from 0 to
	 * 18 exactly once, between field values.
	 */
	private static final String[] strings;
	
	public MessagingData() {
		super();
	}

	public void setConnectionClient(IConnectionClient connectionClient) {
		this.connectionClient = connectionClient;
	}

	public IConnectionClient getConnectionClient() {
		return this.connectionClient;
	}

	public void setMessaging(IMessaging messaging) {
		this.messaging = messaging;
	}

	public IMessaging getMessaging() {
		return this.messaging;
	}

	public void setMessageStore(MessageStore messageStore) {
		this.messageStore = messageStore;
	}

	public MessageStore getMessageStore() {
		return this.messageStore;
	}

	public void setMessageSpecManager(MessageSpecManager messageSpecManager) {
		this.messageSpecManager = messageSpecManager;
	}

	public MessageSpecManager getMessageSpecManager() {
		return this.messageSpecManager;
	}

	public void setMessageSpec(MessageSpec messageSpec) {
		this.messageSpec = messageSpec;
	}

	public MessageSpec getMessageSpec() {
		return this.messageSpec;
	}

	public void setMessageProcessor(MessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	public MessageProcessor getMessageProcessor() {
		return this.messageProcessor;
	}

	public void setMessageProxy(MessageProxy messageProxy) {
		this.messageProxy = messageProxy;
	}

	public MessageProxy getMessageProxy() {
		return this.messageProxy;
	}

	public void setMessage(URL message) {
		this.message = message;
	}

	public URL getMessage() {
		return this.message;
	}

	public void setProcessDirectory(URL processDirectory) {
		this.processDirectory = processDirectory;
	}

	public URL getProcessDirectory() {
		return this.processDirectory;
	}

	public void setDeprocessDirectory(URL deprocessDirectory) {
		this.deprocessDirectory = deprocessDirectory;
	}

	public URL getDeprocessDirectory() {
		return this.deprocessDirectory;
	}
	
	public void setDeprocessUrl(URL deprocessUrl) {
		this.deprocessUrl = deprocessUrl;
	}
	
	public URL getDeprocessUrl() {
		return this.deprocessUrl;
	}
	
	public void setHttpSendDirectory(URL httpSendDirectory) {
		this.httpSendDirectory = httpSendDirectory;
	}
	
	public URL getHttpSendDirectory() {
		return this.httpSendDirectory;
	}

	public void setSendDirectory(URL sendDirectory) {
		this.sendDirectory = sendDirectory;
	}
	
	public URL getSendDirectory() {
		return this.sendDirectory;
	}

	public void setReceivePendingDirectory(URL receivePendingDirectory) {
		this.receivePendingDirectory = receivePendingDirectory;
	}

	public URL getReceivePendingDirectory() {
		return this.receivePendingDirectory;
	}

	public void setErrorDirectory(URL errorDirectory) {
		this.errorDirectory = errorDirectory;
	}

	public URL getErrorDirectory() {
		return this.errorDirectory;
	}
	
	
	public void setHttpSendErrorDirectory(URL httpSendErrorDirectory) {
		this.httpSendErrorDirectory = httpSendErrorDirectory;
	}

	public URL getHttpSendErrorDirectory() {
		return this.httpSendErrorDirectory;
	}

	public boolean isReceivedFromQuantum() {
		return receivedFromQuantum;
	}

    public void setReceivedFromQuantum(boolean receivedFromQuantum) {
        this.receivedFromQuantum = receivedFromQuantum;
    }

	/**
	 * Passes an empty error code, but if an error with the same exception already exists, that
	 * error's code is kept instead.
	 */
	public void addError(String message, Exception exception) {
		this.addError("", message, exception);
	}

	/**
	 * When the exception is already recorded, the old entry is replaced by one that keeps the old
	 * code and joins both messages with a space. For example, an existing ("E1", "Read failed",
	 * ex) followed by addError("X", "retrying", ex) gives ("E1", "Read failed retrying", ex), and
	 * "X" is dropped.
	 */
	public void addError(String errorCode, String message, Exception exception) {
		IError error;
		if (this.hasError(exception)) {
			error = this.replaceError(message, exception);
		} else {
			// Error here is a type from this package, not java.lang.Error, because it must be an
			// IError to enter the list.
			error = new Error(errorCode, message, exception);
		}
		// Both new and merged errors go to the end, so a merged error moves from its old place to
		// last.
		this.errors.add(error);
	}

	/**
	 * A null array leaves the list empty. Elements are copied into the existing list, so later
	 * writes to the array don't reach it.
	 */
	public void setErrors(Error[] errorArray) {
		this.errors.clear();
		if (errorArray != null) {
			this.errors.addAll(Arrays.asList(errorArray));
		}
	}

	/**
	 * Builds a new array on each call, so changing the result leaves the stored errors as they
	 * were.
	 */
	public IError[] getErrors() {
		return this.errors.toArray(new IError[this.errors.size()]);
	}
	
	/**
	 * Services, URLs and errors are dropped, while connectionClient, maxFileSize and
	 * receivedFromQuantum keep their values.
	 */
	public void reset() {
	    this.clearServices();
	    this.clearUrls();
	    this.clearErrors();
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public long getMaxFileSize() {
		return this.maxFileSize;
	}

	private void clearErrors() {
		this.errors = new ArrayList<IError>();
	}

	private void clearUrls() {
	    this.message = null;
        this.processDirectory = null;
        this.deprocessDirectory = null;
        this.sendDirectory = null;
        this.httpSendDirectory = null;
        this.errorDirectory = null;
        this.httpSendErrorDirectory = null;
        this.deprocessUrl = null;
	}

	private void clearServices() {
	    this.messaging = null;
        this.messageStore = null;
        this.messageSpecManager = null;
        this.messageSpec = null;
        this.messageProcessor = null;
        this.messageProxy = null;
	}

	/**
	 * findError never returns null, so the sentinel's isNull is the only test needed here.
	 */
	private boolean hasError(Exception exception) {
		return !this.findError(exception).isNull();
	}

	/**
	 * Precondition: hasError(exception) is true, so this second scan finds the same entry, whose
	 * code and message are reused before it is removed from the list.
	 */
	private IError replaceError(String message, Exception exception) {
		IError existingError= this.findError(exception);
		IError newError = new Error(existingError.getErrorCode(), existingError.getMessage() + " " + message, exception);
		this.errors.remove(existingError);
		return newError;
	}

	/**
	 * A linear scan that returns the first stored error whose exception equals the given one. Null
	 * entries and a null exception never match, so errors recorded without an exception are each
	 * kept separately.
	 */
	private IError findError(Exception exception) {
		Iterator<IError> iter = this.errors.iterator();
		while (iter.hasNext()) {
			IError error = iter.next();
			if (error != null && exception != null && error.getException().equals(exception)) {
				return error;
			}
		}
		return new NullError();
	}
	
    /**
     * Writes each field in a fixed order, each followed by one entry from strings, and ends with a
     * closing brace; the errors list prints through the list's own toString.
     */
    @Override
    public String toString() {
        StringBuilder temp = new StringBuilder();
        temp.append(strings[9]);
        temp.append(this.connectionClient);temp.append(strings[15]);
        temp.append(this.messaging);temp.append(strings[2]);
        temp.append(this.messageStore);temp.append(strings[18]);
        temp.append(this.messageSpecManager);temp.append(strings[7]);
        temp.append(this.messageSpec);temp.append(strings[12]);
        temp.append(this.messageProcessor);temp.append(strings[5]);
        temp.append(this.messageProxy);temp.append(strings[3]);
        temp.append(this.message);temp.append(strings[10]);
        temp.append(this.processDirectory);temp.append(strings[14]);
        temp.append(this.deprocessDirectory);temp.append(strings[17]);
        temp.append(this.httpSendDirectory);temp.append(strings[8]);
        temp.append(this.sendDirectory);temp.append(strings[6]);
        temp.append(this.receivePendingDirectory);temp.append(strings[13]);
        temp.append(this.httpSendErrorDirectory);temp.append(strings[4]);
        temp.append(this.errorDirectory);temp.append(strings[16]);
        temp.append(this.deprocessUrl);temp.append(strings[0]);
        temp.append(this.errors);temp.append(strings[11]);
        temp.append(this.maxFileSize);temp.append(strings[1]);
        temp.append(this.receivedFromQuantum);temp.append('}');
        return temp.toString();            
    }

	// Strings are stored XOR-masked in two packed parts; each entry is prefixed by its length.
	static {
		// Sized to match the 19 indices that toString reads.
		String[] decoded = new String[19];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// The first entry's length is set here. Each later length is read from the char just
		// before its entry, which the increment at the top of the loop then skips.
		char chunkLength = '\f';
		int position = -1;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				// The key cycles with a period of seven over each char's position within its
				// entry, and restarts at position 0 for every entry.
				switch (index % 7) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 70;
					break;
				case 2:
					key = 102;
					break;
				case 3:
					key = 7;
					break;
				case 4:
					key = 90;
					break;
				case 5:
					key = 5;
					break;
				default:
					key = 10;
					break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			// Entries are stored in the order they appear, first part then second, which fixes
			// which index each one lands on.
			decoded[count++] = new String(chars).intern();
			// Moves past the current entry; if data remains in this part, the char found there
			// gives the next entry's length.
			if ((position += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			// When a part runs out, the loop ends if this was the second part. Otherwise it loads
			// the second part with its own starting length and resets position so that part is
			// read from its start.
			if (lastPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0014';
			position = -1;
			lastPart = true;
		}
		strings = decoded;
	}

}
