package nz.co.aldazo.hms2.client.update;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.exception.UpdateException;

class UpdateStatusQueue {

	protected List<String> hmsQueue;
	protected List<String> pmsQueue;

	protected File directory;
	protected List<UpdateStatusQueueListener> listenerList;

	public UpdateStatusQueue(String directory) throws IOException {
		this(FileUtils.getFixedPath(directory));
	}

	public UpdateStatusQueue(File directory) throws IOException {
		if (directory.exists()) {
			if (!directory.isDirectory()) {
				throw new IOException(queueTags[3] + directory.getAbsolutePath());
			}
		} else if (!directory.mkdirs()) {
			throw new IOException(queueTags[11] + directory.getAbsolutePath());
		}
		this.directory = directory;
		hmsQueue = createQueue();
		pmsQueue = createQueue();
		listenerList = new LinkedList<UpdateStatusQueueListener>();
	}

	protected void addUpdateStatusQueueListener(UpdateStatusQueueListener listener) {
		listenerList.add(listener);
	}

	protected List<String> createQueue() {
		return new LinkedList<String>();
	}

	public synchronized void load(String file) throws IOException {
		restore();
	}

	public synchronized void store(String file) throws IOException {
		boolean bln = UpdateConstants.flag;
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
		try {
			ListIterator<String> pmsItr = pmsQueue.listIterator();
			while (pmsItr.hasNext()) {
				String datafile = pmsItr.next();
				try {
					UpdateStatus state = loadStatus(datafile);
					writer.println(datafile);
				} catch (Exception e) {
				}
				if (bln) break;
			}
			ListIterator<String> hmsItr = hmsQueue.listIterator();
			while (hmsItr.hasNext()) {
				String datafile = hmsItr.next();
				try {
					UpdateStatus state = loadStatus(datafile);
					writer.println(datafile);
				} catch (Exception e) {
				}
				if (bln) break;
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public synchronized void restore() {
		pmsQueue = createQueue();
		hmsQueue = createQueue();
		String[] files = directory.list();
		List<String> queueFiles = new ArrayList<String>(files.length);
		for (String file : files) {
			try {
				if (file.startsWith(queueTags[10]) || file.startsWith(queueTags[1])) {
					queueFiles.add(file);
				}
			} catch (Exception x) {
				throw x;
			}
		}
		for (String queueFile : queueFiles) {
			if (queueFile.startsWith(queueTags[1])) {
				try {
					UpdateStatus state = loadStatus(queueFile);
					pmsQueue.add(queueFile);
				} catch (Exception e) {
					Log.getDefaultUpdateErrorLog().log(queueTags[9] + queueFile + queueTags[2], e);
					FileUtils.getFixedPath(directory, queueFile).delete();
					continue;
				}
			} else if (queueFile.startsWith(queueTags[10])) {
				try {
					UpdateStatus state = loadStatus(queueFile);
					try {
						if (hmsQueue.size() == 0) {
							hmsQueue.add(queueFile);
							continue;
						}
					} catch (Exception e) {
						throw e;
					}
					int i = findInsertIndex(0, hmsQueue.size() - 1, state);
					hmsQueue.add(i, queueFile);
				} catch (Exception e) {
					Log.getDefaultUpdateErrorLog().log(queueTags[0] + queueFile + queueTags[13], e);
					FileUtils.getFixedPath(directory, queueFile).delete();
					continue;
				}
			}
		}
	}

	public synchronized boolean enqueue(Object obj) throws FileNotFoundException, UpdateException {
		boolean polled = UpdateConstants.flag;
		if (obj == null) {
			return false;
		}
		boolean pmsMessage = false;
		UpdateStatus state;
		if (obj instanceof UpdateMessage) {
			pmsMessage = true;
			state = new UpdateStatus((UpdateMessage) obj);
		} else if (obj instanceof UpdateStatus) {
			state = (UpdateStatus) obj;
		} else {
			return false;
		}
		String fileName = saveStatus(state);
		String type = state.getType();
		boolean retval = false;
		if (queueTags[6].equals(type)) {
			int i = 0;
			if (hmsQueue.size() != 0) {
				i = findInsertIndex(0, hmsQueue.size() - 1, state);
			}
			hmsQueue.add(i, fileName);
			if (pmsMessage && i == 0) {
				retval = true;
			} else if (!pmsMessage && i != 0 && state.getStatus() < 1) {
				retval = true;
			}
		} else {
			pmsQueue.add(fileName);
			retval = true;
		}
		if (retval) {
			Iterator<UpdateStatusQueueListener> listenerItr = listenerList.iterator();
			while (listenerItr.hasNext()) {
				UpdateStatusQueueListener listener = listenerItr.next();
				listener.onDataAvailable(new DataAvailableEvent(this, state));
				if (polled) break;
			}
		}
		return retval;
	}

	// binary search for the position in the HMS queue, ordered by HMS version
	private int findInsertIndex(int min, int max, UpdateStatus state) throws UpdateException {
		UpdateStatus lowstate = loadStatus(hmsQueue.get(min));
		try {
			if (UpdateUtils.compareHMSVersion(state, lowstate) <= 0) {
				return min;
			}
		} catch (UpdateException e) {
			throw e;
		}
		UpdateStatus highstate = loadStatus(hmsQueue.get(max));
		try {
			if (UpdateUtils.compareHMSVersion(state, highstate) >= 0) {
				return (max + 1);
			}
		} catch (UpdateException e) {
			throw e;
		}
		int i = (min + max) / 2;
		UpdateStatus midstate = loadStatus(hmsQueue.get(i));
		try {
			if (UpdateUtils.compareHMSVersion(state, midstate) < 0) {
				return findInsertIndex((min + 1), i, state);
			}
			return findInsertIndex(i, (max - 1), state);
		} catch (UpdateException e) {
			throw e;
		}
	}

	public synchronized UpdateStatus dequeue(String type) throws UpdateException {
		UpdateStatus state = null;
		try {
			if (queueTags[8].equals(type)) {
				if (pmsQueue.size() == 0) {
					return null;
				}
				String fileName = pmsQueue.remove(0);
				state = loadStatus(fileName);
				FileUtils.getFixedPath(directory, fileName).delete();
				return state;
			}
		} catch (UpdateException e) {
			throw e;
		}
		try {
			if (queueTags[5].equals(type)) {
				if (hmsQueue.size() == 0) {
					return null;
				}
				String fileName = hmsQueue.remove(0);
				state = loadStatus(fileName);
				FileUtils.getFixedPath(directory, fileName).delete();
				return state;
			}
		} catch (UpdateException e) {
			throw e;
		}
		return state;
	}

	protected synchronized UpdateStatus getFirst() throws UpdateException {
		if (pmsQueue.size() != 0) {
			String fileName = pmsQueue.get(0);
			return loadStatus(fileName);
		}
		UpdateStatus state = null;
		if (hmsQueue.size() != 0) {
			String fileName = hmsQueue.get(0);
			state = loadStatus(fileName);
		}
		return state;
	}

	protected boolean contain(String type, String version) throws ClassNotFoundException, IOException {
		boolean bln = UpdateConstants.flag;
		boolean found = false;
		Iterator<String> itr;
		if (queueTags[8].equals(type)) {
			itr = pmsQueue.iterator();
			if (bln) {
				itr = hmsQueue.iterator();
			}
		} else {
			itr = hmsQueue.iterator();
		}
		while (itr.hasNext()) {
			String fileName = itr.next();
			UpdateStatus state = loadStatus(fileName);
			if (version.equalsIgnoreCase(state.getVersion())) {
				found = true;
				if (!bln) break;
			}
			if (bln) break;
		}
		return found;
	}

	protected boolean isMinimumVersionFound(String type, String minVersion) {
		boolean bln = UpdateConstants.flag;
		boolean result = false;
		Iterator<String> itr;
		if (queueTags[4].equals(type)) {
			itr = pmsQueue.iterator();
			if (bln) {
				itr = hmsQueue.iterator();
			}
		} else {
			itr = hmsQueue.iterator();
		}
		while (itr.hasNext()) {
			String fileName = itr.next();
			UpdateStatus state = loadStatus(fileName);
			state.getVersion();
			try {
				if (UpdateUtils.compareHMSVersion(state.getVersion(), minVersion) >= 0) {
					result = true;
					if (!bln) break;
				}
			} catch (UpdateException e) {
				throw e;
			}
			if (bln) break;
		}
		return result;
	}

	protected int size() {
		return (pmsQueue.size() + hmsQueue.size());
	}

	protected synchronized List<UpdateStatus> remove(String type, String version) throws ClassNotFoundException, IOException {
		List<String> removeFiles = new LinkedList<String>();
		boolean bln = UpdateConstants.flag;
		List<UpdateStatus> removeStates = new LinkedList<UpdateStatus>();
		List<String> queue;
		Iterator<String> itr;
		if (type.equalsIgnoreCase(queueTags[5])) {
			queue = hmsQueue;
			itr = queue.iterator();
			if (bln) {
				queue = pmsQueue;
				itr = queue.iterator();
			}
		} else {
			queue = pmsQueue;
			itr = queue.iterator();
		}
		boolean bln2 = UpdateConstants.flag;
		while (itr.hasNext()) {
			String fileName = itr.next();
			UpdateStatus state = loadStatus(fileName);
			if (version.equalsIgnoreCase(state.getVersion())) {
				removeFiles.add(fileName);
				removeStates.add(state);
			}
			if (bln2) break;
		}
		Iterator<String> removeItr = removeFiles.iterator();
		boolean bln3 = UpdateConstants.flag;
		while (removeItr.hasNext()) {
			String fileName = removeItr.next();
			queue.remove(fileName);
			FileUtils.getFixedPath(directory, fileName).delete();
			if (bln3) break;
		}
		return removeStates;
	}

	private String saveStatus(UpdateStatus state) throws FileNotFoundException, UpdateException {
		File savefile = FileUtils.createUniqueFile(directory, null);
		String type = state.getType();
		if (queueTags[8].equals(type)) {
			savefile = FileUtils.getFixedPath(savefile.getParentFile(), queueTags[7] + savefile.getName());
		} else {
			savefile = FileUtils.getFixedPath(savefile.getParent(), queueTags[12] + savefile.getName());
		}
		try {
			state.store(savefile);
		} catch (UpdateException x) {
			try {
				FileUtils.delete(savefile);
			} catch (Exception e) {
			}
			throw x;
		}
		return savefile.getName();
	}

	private UpdateStatus loadStatus(String file) throws UpdateException {
		File fp = FileUtils.getFixedPath(directory, file);
		UpdateStatus state = new UpdateStatus();
		state.load(fp, null);
		return state;
	}

	private static final String[] queueTags;
	static {
		String[] tags = new String[14];
		int count = 0;
		// two packed literals of XOR-encoded parts; every part after the first is prefixed by its length
		String packed = "";
		int packedLength = packed.length();
		int partLength = '1';
		int pos = -1;
		boolean lastPacked = false;
		while (true) {
			pos++;
			char[] data = packed.substring(pos, pos + partLength).toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 7) {
				case 0:
					key = 107;
					break;
				case 1:
					key = 124;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 16;
					break;
				case 4:
					key = 17;
					break;
				case 5:
					key = 54;
					break;
				default:
					key = 119;
					break;
				}
				data[i] = (char) (data[i] ^ key);
				i++;
			} while (i < data.length);
			tags[count++] = new String(data).intern();
			if ((pos += partLength) < packedLength) {
				partLength = packed.charAt(pos);
			} else if (!lastPacked) {
				lastPacked = true;
				packed = "";
				packedLength = packed.length();
				partLength = '\u0004';
				pos = -1;
			} else {
				break;
			}
		}
		queueTags = tags;
	}
}
