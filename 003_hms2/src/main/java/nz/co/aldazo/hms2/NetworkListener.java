package nz.co.aldazo.hms2;

import java.util.EventListener;

/**
 * Event listener for an abstract network connection.
 * 
 */
public interface NetworkListener extends EventListener {

	/**
	 * Called when a network connection has opened.
	 * 
	 * @param networkEvent event describing a network connection opened
	 */
	public void onNetworkConnectionOpened(NetworkEvent networkEvent);

	/**
	 * Called when a network connection has closed.
	 * 
	 * @param networkEvent event describing a network connection closed
	 */
	public void onNetworkConnectionClosed(NetworkEvent networkEvent);
}
