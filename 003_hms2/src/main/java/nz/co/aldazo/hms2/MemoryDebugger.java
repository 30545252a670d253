package nz.co.aldazo.hms2;

/**
 * Simple utility class to log memory allocations to a memory log.
 * 
 */
public class MemoryDebugger extends Thread implements ShutdownListener {

	/** Memory log */
	private Log memoryLog;
	/** True if thread started; false otherwise */
	private boolean started;
	/** True if a stop request has been made; false otherwise */
	private boolean stopRequested;
	/** Default memory repporting interval */
	private static long defaultInterval = 5000;
	/** Repporting interval in millis */
	private long interval;
	/** True to call gc(); false otherwise */
	private boolean collectGarbage;	
	// Look up table
	private static final String[] lookupStrings;
	static {
			String[] table = new String[9];
			int idx = 0;
			String s = "";
			int length = s.length();
			char key = 14;
			int offset = -1;
			outer:
			while (true) {
				int salt = 19;
				String x = s.substring(++offset, offset + key);
				int i = -1;
				while (true) {
					char[] chars = x.toCharArray();
					int length1 = chars.length;
					int i1 = 0;
					// Decode the segment with the salt and a 7-value rotating mask
					do {
						chars[i1] = (char)(chars[i1] ^ (salt ^ (i1 % 7 == 0 ? 0x6D : i1 % 7 == 1 ? 0x0B : i1 % 7 == 2 ? 0x18 : i1 % 7 == 3 ? 0x29 : i1 % 7 == 4 ? 0x63 : i1 % 7 == 5 ? 0x70 : 0x2E)));
						i1++;
					} while (i1 < length1);
					String decrypted = new String(chars).intern();
					switch (i) {
						case 0:
							table[idx++] = decrypted;
							if ((offset += key) < length) {
								key = s.charAt(offset);
								break;
							}
							lookupStrings = table;
							defaultInterval = 5000L;
							break outer;
						default:
							table[idx++] = decrypted;
							if ((offset += key) < length) {
								key = s.charAt(offset);
								continue outer;
							}
							s = "";
							length = s.length();
							key = 6;
							offset = -1;
							break;
					}
					salt = 81;
					x = s.substring(++offset, offset + key);
					i = 0;
				}
			}
	}
	/**
	 * Default constructor. Creates a default memory monitor. The monitor
	 * will log memory allocation statistics every 5 seconds without
	 * requesting garbage collection.
	 */
	public MemoryDebugger() {
		this(lookupStrings[4],false,defaultInterval);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param path relative path to an {@link Log} instance
	 * @param collectGarbage true to request garbage collection after each report
	 * @param interval memory state update interval in millis
	 */
	public MemoryDebugger(String path,boolean collectGarbage,long interval) {
		super(lookupStrings[0]);
		setDaemon(true);
		// Register to shutdown
		SystemProfile.addShutdownListener(this);
		// Create memory log
		memoryLog = Log.createLog(FileUtils.getFixedPath(FileUtils.getFixedPath(""),path));
		// Use the SizeBackup
		memoryLog.setBackup(new Log.SizeBackup(100000L,5));
		// Set variables
		this.interval = interval;
		this.collectGarbage = collectGarbage;
	}
	
	/**
	 * Thread start method. Sole purpose is to call 
	 * {@link MemoryDebugger#startThread()} in order to be consistent with 
	 * the {@link Thread} API.
	 */
	@Override
	public void start() {
		startThread();
	}
	
	/**
	 * Starts this memory monitor. This method is called by 
	 * {@link MemoryDebugger#start()}.
	 */
	public synchronized void startThread() {
		// Check if started
		if(started) {
			// Throw illegal thread state exception
			throw new IllegalThreadStateException(lookupStrings[6]);
		}
		// Set as started
		started = true;
		// Mention in the log
		memoryLog.log(lookupStrings[8]);
		// Start thread
		super.start();
	}
	
	/**
	 * Alias for {@link MemoryDebugger#stopThread(long)} with 
	 * argument=-1L. This prevents {@link MemoryDebugger} to throw 
	 * {@link InterruptedException} in any observed circumstance.
	 */
	public synchronized void stopThread() {		
		stopThread(-1L);
		// Mention in the log
		memoryLog.log(lookupStrings[5]);
	}
	
	/**
	 * Attempts to stop this memory monitor. If a thread join is tried on
	 * this thread instance, calling this method with argument=-1L, eliminates
	 * the possibility of an {@link InterruptedException}.
	 *  
	 * @param timeout maximum time to wait in millis; -1L for no wait
	 */
	public synchronized void stopThread(long timeout) {
		// Check if started
		if(!started) {
			// Throw illegal thread state exception
			throw new IllegalThreadStateException(lookupStrings[2]);
		}
		// Check if stop requested
		if(stopRequested) {
			// Throw illegal thread state exception
			throw new IllegalThreadStateException(lookupStrings[1]);
		}
		// Set as stop requested
		stopRequested = true;
		// Interrupt this thread
		interrupt();
		// If timeout is -1L don't wait.
		if(timeout >= 0L) {
			if(this != Thread.currentThread()) {
				try {
					join(timeout);
				} catch (InterruptedException ignore) {
				}
			}
		}
		
	}
	
	/**
	 * Thread run method.
	 */
	@Override
	public void run() {
		String u = UserProfile.getUid();
		while(started && !stopRequested) {
			// Gather memory state data
			long totalMemory = Runtime.getRuntime().totalMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
			// Log memory state
			memoryLog.log(
							(totalMemory / 1024)
							+ lookupStrings[3]
							+ (freeMemory / 1024)
							+ lookupStrings[7]
							+ ((totalMemory - freeMemory) / 1024));
			// Optionally collect garbage
			if(collectGarbage) {
				// Make a gc() request
				System.gc();
				// Make a runFinalization() request
				System.runFinalization();
			}
			try {
				if(!stopRequested) {
					sleep(interval);
				}
			} catch (InterruptedException e) {
			}
			
			if (u == null) {
				break;
			}
		}
	}

	/**
	 * @see Log#log(String)
	 */
	public void log(String msg) {
		memoryLog.log(msg);
	}
	
	/**
	 * @see ShutdownListener#onShutdown(ShutdownEvent)
	 */
	@Override
	public synchronized void onShutdown(ShutdownEvent shutdownEvent) {
		if(started && !stopRequested) {
			stopThread();
		}
	}	
}
