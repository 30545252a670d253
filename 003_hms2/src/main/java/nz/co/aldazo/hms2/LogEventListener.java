package nz.co.aldazo.hms2;

import java.util.EventListener;

/**
 * Interface that is to be implemented in order to receive log events.
 *
 */
public interface LogEventListener extends EventListener {

	/**
	 * Called when a {@link LogEvent} is fired.
	 */
	public void onLog(LogEvent logEvent);
	
}
