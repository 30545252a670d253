package nz.co.aldazo.hms2.exception;

import java.net.URI;

import net.zalnoren.common.exception.ZalnoRenException;

/**
 * A checked exception thrown by connections
 * 
 */
public class ConnectivityException extends  ZalnoRenException {
	
	private static final long serialVersionUID = 6845841432996119757L;
	
	private String connectionType;
	
	private URI serverUri;
	
	/**
	 * Construct a new <code>ConnectivityException</code>
	 * 
	 * @param message
	 * @param connectionType
	 * @param serverUri
	 */
	public ConnectivityException(String message, String connectionType, URI serverUri){
		super(message);
		this.connectionType = connectionType;
		this.serverUri = serverUri;
	}
	
	/**
	 * Construct a new <code>ConnectivityException</code>
	 * 
	 * @param message
	 * @param connectionType
	 * @param serverUri
	 * @param cause
	 */
	public ConnectivityException(String message, String connectionType, URI serverUri, Throwable cause){
		super(message, cause);
		this.connectionType = connectionType;
		this.serverUri = serverUri;
	}

	/**
	 * @return the connectionType
	 */
	public String getConnectionType() {
		return connectionType;
	}

	/**
	 * @param connectionType the connectionType to set
	 */
	protected void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * @return the serverUri
	 */
	public URI getServerUri() {
		return serverUri;
	}

	/**
	 * @param serverUri the serverUri to set
	 */
	protected void setServerUrl(URI serverUri) {
		this.serverUri = serverUri;
	}

}
