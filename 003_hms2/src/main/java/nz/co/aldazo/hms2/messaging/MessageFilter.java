package nz.co.aldazo.hms2.messaging;

import java.net.URL;

/**
 * Decides whether a message spec, given by its URL, is accepted.
 */
public interface MessageFilter {
	public boolean accept(URL messageSpecURL);	
}
