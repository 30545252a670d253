package nz.co.aldazo.hms2.connection;

import nz.co.aldazo.hms2.exception.HMSException;

public class Timer {
	/**
	 * This class defines a thread for the time class
	 *
	 */
	private class TimerThread extends Thread {
		/**
		 * The name of the thread
		 */
		private static final String threadName;

		static {
			char[] chars = "".toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 8;
						break;
					case 1:
						mask = 17;
						break;
					case 2:
						mask = 46;
						break;
					case 3:
						mask = 26;
						break;
					case 4:
						mask = 118;
						break;
					case 5:
						mask = 48;
						break;
					default:
						mask = 24;
						break;
				}
				chars[index] = (char) (chars[index] ^ (58 ^ mask));
				index++;
			} while (index < chars.length);
			threadName = new String(chars).intern();
		}
		
		/**
		 * A boolean flag indicating if the thread is running
		 */
		private boolean running;
		
		/**
		 * Creates a new TimerThread for the Timer object
		 */
		public TimerThread() {
			super(threadName);
			setDaemon(true);
			running = true;
		}
		
		/**
		 * Stop the thread
		 */
		public void stopThread() {
			running = false;
			this.interrupt();
		}
		
		/**
		 * Runs the TimeThread
		 */
		public void run() {
			// read once; decides whether an interrupted sleep ends the wait
			HMSException[] errorSnapshot = getErrors();
			long endTime = System.currentTimeMillis() + timePeriod;

			while (running && (System.currentTimeMillis() < endTime)) {
				try {
					sleep(endTime - System.currentTimeMillis());
				} catch (Exception e) {
					if (errorSnapshot != null) {
						break;
					}
				}
			}
			if (running && listener != null) {
				listener.onTimeExpired(new TimerEvent(Timer.this));
			}
		}
	}

	/**
	 * A boolean flag indicating whether the timer is running
	 */
	private boolean running;
	
	/**
	 * The period of time which triggers the Timer
	 */
	private long timePeriod;
	
	/**
	 * The thread for the timer
	 */
	private TimerThread thread;
	
	/**
	 * The event listener for the timer
	 */
	private TimerListener listener;
	
	/**
	 * A list of the errors for the time feature
	 */
	private static HMSException[] errors; 
	
	static {
		if (getErrors() != null) {
			setErrors(new HMSException[4]);
		}
	}
	
	/**
	 * Creates a new Timer object that will triggered after the given number of milliseconds is passed
	 * @param timePeriod In milliseconds to wait before triggering the timer
	 */
	public Timer(long timePeriod) {
		this.timePeriod = timePeriod;
	}
	
	/**
	 * Starts the timer
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		
		running = true;
		thread = new Timer.TimerThread();
		thread.start();
	}
	
	/**
	 * Stops the timer
	 */
	public synchronized void stop() {
		if (!running) {
			return;
		}
		
		running = false;
		thread.stopThread();
		thread = null;
	}
	
	/**
	 * Shuts down and restarts the thread
	 */
	public synchronized void restart() {
		stop();
		start();
	}
	
	/**
	 * Adds a timer event listener, if there currently isn't a timer added
	 * @param listener The timer to be added
	 */
	public void setTimerListener(TimerListener listener) {
		if (this.listener == null && listener != null) {
			this.listener = listener;
		}
	}
	
	/**
	 * Gets the listener for the current event
	 * @return TimerListener The listener for the current time period
	 */
	public TimerListener getTimerListener() {
		return listener;
	}
	
	/**
	 * Remove the given timer listener
	 * @param listener The timer to remove
	 */
	public void removeTimerListener(TimerListener listener) {
		if (this.listener == listener) {
			this.listener = null;
		}
	}
	
	/**
	 * Gets the time period for the time feature
	 * @return long The time period for the timer
	 */
	public long getTimePeriod() {
		return timePeriod;
	}
	
	/**Sets a new time period for the Timer object
	 * @param timePeriod The new time period for the timer
	 */
	public void setTimePeriod(long timePeriod) {
		this.timePeriod = timePeriod;
	}
	
	/**
	 * Set the errors for the time period
	 * @param errors Set a new list of errors for the time period
	 */
	public static void setErrors(HMSException[] errors) {
		Timer.errors = errors;
	}
	
	/**
	 * Gets the errors for the time period
	 * @return HMSException The errors occurred for the time period
	 */
	public static HMSException[] getErrors() {
		return errors;
	}
}
