package nz.co.aldazo.hms2.connection;

import java.util.EventListener;

/**
 * The timer listener interface
 *
 */
public interface TimerListener extends EventListener {

	/**
	 * Executed when a time is expired
	 * @param te The time event
	 */
	public abstract void onTimeExpired(TimerEvent te);
}
