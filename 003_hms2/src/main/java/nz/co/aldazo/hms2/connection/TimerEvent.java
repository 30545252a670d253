package nz.co.aldazo.hms2.connection;

import java.util.EventObject;

/**
 * The TimerEvent class
 *
 */
public class TimerEvent extends EventObject {

	/**
	 * The serialVersionUID for the TimerEvent class
	 */
	private static final long serialVersionUID = -5610783703843548736L;

	/**Creates a generic timer event
	 * @param arg0 The source object which the timer is working by
	 */
	public TimerEvent(Object arg0) {
		super(arg0);
	}
}
