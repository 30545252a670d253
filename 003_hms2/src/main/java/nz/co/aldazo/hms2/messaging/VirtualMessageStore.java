/*
 * Keeps messages in memory instead of on disk, keyed by the File path decoded from each message
 * URL, while offering the list, store, retrieve, move and remove operations of
 * DefaultMessageStore. The URL-taking operations check that the URL is non-null and has the
 * expected protocol, turn it into a fixed File through FileUtils, and then search the shared
 * messages list while holding a lock on it. StoredMessage pairs a path with bytes and compares by
 * path alone, so lookups and removals match on the path. Error and debug texts come from
 * stringTable, which the static initializer fills once.
 */
package nz.co.aldazo.hms2.messaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.MessageStoreException;

public class VirtualMessageStore extends DefaultMessageStore {

	/**
	 * Holds StoredMessage entries in insertion order; the URL-taking methods lock on this list
	 * before reading or changing it.
	 */
	private List messages;

	public VirtualMessageStore(UserProfile user) {
		super(user);
		messages = new ArrayList();
	}

	@Override
	public URL[] list(URL directory) throws MessageStoreException {
		// When MessageSpec reports it is not initialized, the loop below stops after examining the
		// first stored message.
		boolean initialized = MessageSpec.isInitialized();
		Parameters.checkNullPointer(directory, URL.class, stringTable[2]);
		if(!directory.getProtocol().equals(stringTable[4]))
			throw new MessageStoreException((new StringBuilder()).append(stringTable[15]).append(directory.getProtocol()).toString());
		File file = null;
		try {
			// Percent-escapes in the URL path are decoded before FileUtils turns it into the File
			// that stored ids are compared against.
			file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils.getPath(directory)));
			List list = new ArrayList();
			synchronized(messages) {
				for(ListIterator iterator = messages.listIterator(); iterator.hasNext();) {
					StoredMessage storedMessage = (StoredMessage)iterator.next();
					// A message is listed only when its direct parent equals the directory, so
					// messages in subdirectories are not included.
					if(storedMessage.id.getParentFile().equals(file))
						list.add(storedMessage.id.toURL());
					if(!initialized)
						break;
				}

			}
			if(list.size() > 0) {
				return (URL[])list.toArray(new URL[list.size()]);
			} else {
				return new URL[0];
			}
		}
		catch(Exception e) {
			if(Debug.isDebugMode(this))
				Debug.debug(stringTable[13], e);
			// Any failure is wrapped together with the resolved file, which is still null if path
			// conversion was what failed.
			throw new MessageStoreException((new StringBuilder()).append(stringTable[3]).append(file).toString(), e);
		}
	}

	@Override
	public URL store(byte message[], URL id) throws MessageStoreException {
		Parameters.checkNullPointer(message, byte[].class, stringTable[9]);
		boolean initialized = MessageSpec.isInitialized();
		Parameters.checkNullPointer(id, URL.class, stringTable[2]);
		if(!id.getProtocol().equals(stringTable[4]))
			throw new MessageStoreException((new StringBuilder()).append(stringTable[15]).append(id.getProtocol()).toString());
		File file = null;
		try {
			file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils.getPath(id)));
			// A directory URL gets a fresh file name from the current time in milliseconds, so
			// /inbox becomes something like /inbox/123.
			if(file.isDirectory())
				file = FileUtils.getFixedPath(file, String.valueOf(System.currentTimeMillis()));
			synchronized(messages) {
				StoredMessage storedMessage = new StoredMessage(file, null);
				int i = 1;
				do {
					// If the path is taken, a counter is appended to the base path with no
					// separator, so a taken /inbox/123 is tried as /inbox/1231, then /inbox/1232.
					// Without initialization only one renamed candidate is made, and it is not
					// checked again.
					if(!messages.contains(storedMessage))
						break;
					storedMessage = new StoredMessage(FileUtils.getFixedPath(file.getAbsolutePath() + (new StringBuilder()).append("").append(i++).append("").toString()), null);
					if(!initialized)
						break;
				} while(true);
				// The bytes are copied, so later changes to the caller's array do not alter the
				// stored message.
				storedMessage.data = message.clone();
				messages.add(storedMessage);
				try {
					// The returned URL is a fixed table prefix followed by the stored absolute
					// path.
					return new URL(stringTable[0] + storedMessage.id.getAbsolutePath());
				}
				catch(MalformedURLException urlException) {
					storedMessage.id.delete();
					throw urlException;
				}
			}
		}
		catch(Exception e) {
			if(Debug.isDebugMode(this))
				Debug.debug(stringTable[18], e);
			throw new MessageStoreException((new StringBuilder()).append(stringTable[12]).append(file).toString(), e);
		}
	}

	@Override
	public byte[] retrieve(URL id) throws MessageStoreException {
		boolean initialized = MessageSpec.isInitialized();
		Parameters.checkNullPointer(id, URL.class, stringTable[16]);
		if(!id.getProtocol().equals(stringTable[11]))
			throw new MessageStoreException((new StringBuilder()).append(stringTable[1]).append(id.getProtocol()).toString());
		File file = null;
		try {
			file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils.getPath(id)));
			StoredMessage storedMessage = new StoredMessage(file, null);
			synchronized(messages) {
				for(ListIterator iterator = messages.listIterator(); iterator.hasNext();) {
					StoredMessage candidate = (StoredMessage)iterator.next();
					if(storedMessage.equals(candidate))
						return candidate.data;
					if(!initialized)
						break;
				}

			}
			// A missing message is raised as FileNotFoundException, which the catch below wraps in
			// MessageStoreException.
			throw new FileNotFoundException(stringTable[6]);
		}
		catch(Exception e) {
			if(Debug.isDebugMode(this))
				Debug.debug(stringTable[8], e);
			throw new MessageStoreException((new StringBuilder()).append(stringTable[7]).append(file).toString(), e);
		}
	}

	@Override
	public URL move(URL oldID, URL newID) throws MessageStoreException {
		// The steps run as retrieve, store, remove, so the original stays if storing fails. The
		// returned URL may differ from newID when store renames the message.
		byte data[] = retrieve(oldID);
		URL storedID = store(data, newID);
		remove(oldID);
		return storedID;
	}

	@Override
	public void remove(URL messageID) throws MessageStoreException {
		Parameters.checkNullPointer(messageID, URL.class, stringTable[2]);
		if(!messageID.getProtocol().equals(stringTable[4]))
			throw new MessageStoreException((new StringBuilder()).append(stringTable[15]).append(messageID.getProtocol()).toString());
		File file = null;
		try {
			// Only path conversion is guarded here, and its failure gives a fixed message without
			// the file.
			file = FileUtils.getFixedPath(URLDecoder.decode(FileUtils.getPath(messageID)));
		}
		catch(Exception exception) {
			if(Debug.isDebugMode(this))
				Debug.debug(stringTable[10], exception);
			throw new MessageStoreException(stringTable[19], exception);
		}
		synchronized(messages) {
			// List.remove drops the first entry with the same path and returns false when none
			// exists, which is reported as an error.
			if(!messages.remove(new StoredMessage(file, null)))
				throw new MessageStoreException((new StringBuilder()).append(stringTable[17]).append(file).append(stringTable[14]).toString());
		}
	}

	public void list() {
		boolean initialized = MessageSpec.isInitialized();
		for(ListIterator iterator = messages.listIterator(); iterator.hasNext();) {
			StoredMessage storedMessage = (StoredMessage)iterator.next();
			// Data is turned into text with the platform default charset.
			System.out.println((new StringBuilder()).append(storedMessage.id).append(stringTable[5]).append(new String(storedMessage.data)).toString());
			if(!initialized)
				break;
		}

	}

	/**
	 * The static initializer below fills this once with twenty entries, and the methods pick their
	 * messages from it by index.
	 */
	private static final String stringTable[];

	// Decodes the string table from two packed parts of length-prefixed chunks.
	static {
		String table[] = new String[20];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 5;
		int offset = -1;
		int seed = 75;
		boolean secondPart = false;
		while(true) {
			offset++;
			// The first chunk has length 5, and each later chunk's length is read from the
			// character just after the previous chunk.
			char chars[] = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch(index % 7) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 116;
					break;
				case 3:
					key = 1;
					break;
				case 4:
					key = 103;
					break;
				case 5:
					key = 84;
					break;
				default:
					key = 35;
					break;
				}
				// Each character is XORed with the seed combined with a key that repeats every
				// seven positions.
				chars[index] = (char)(chars[index] ^ (seed ^ key));
				index++;
			} while(index < chars.length);
			table[count++] = new String(chars).intern();
			offset += chunkLength;
			if(offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			// When the first part runs out, the second is set up with its own first length and
			// seed, and the loop ends when the second part runs out.
			if(secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = 'D';
			offset = -1;
			seed = 25;
			secondPart = true;
		}
		stringTable = table;
	}

	private class StoredMessage
	{

		public File id;
		public byte data[];

		/**
		 * Equality uses only the path, so a probe built with null data matches the entry that
		 * holds the real bytes.
		 */
		public boolean equals(Object obj)
		{
			if(obj == null)
				return false;
			if(!(obj instanceof StoredMessage))
				return false;
			else
				return ((StoredMessage)obj).id.equals(id);
		}

		public StoredMessage(File id, byte data[])
		{
			super();
			this.id = id;
			this.data = data;
		}
	}

}
