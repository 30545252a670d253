/*
 * InterconnectMessageStoreException subtype that carries one boolean, fixed at construction with
 * no setter and read through isNackReturnedAndStored.
 */
package nz.co.aldazo.hms2.exception;

public class InvalidMessageStoreException extends InterconnectMessageStoreException {

	private static final long serialVersionUID = -3727229498579738010L;
	
	/**
	 * Set in both constructors after the superclass call, whether or not a cause is given.
	 */
	private boolean nackReturnedAndStored;

	public boolean isNackReturnedAndStored() {
		return nackReturnedAndStored;
	}

	public InvalidMessageStoreException(String msg, boolean nackReturnedAndStored) {
		super(msg);
		this.nackReturnedAndStored = nackReturnedAndStored;
	}
	
	public InvalidMessageStoreException(String message, Throwable cause, 
			boolean nackReturnedAndStored) {
    super(message, cause);
    this.nackReturnedAndStored = nackReturnedAndStored;
  }

}
