package nz.co.aldazo.hms2;

import java.util.EventObject;

/**
 * General network status event.
 * 
 */
public class NetworkEvent extends EventObject {

	/** Generated serial version UID */
	private static final long serialVersionUID = 8382532843490093067L;
	
	/**
	 * Constructor
	 * 
	 * @param source the source of the event
	 */
	public NetworkEvent(Object source) {
		super(source);
	}
}
