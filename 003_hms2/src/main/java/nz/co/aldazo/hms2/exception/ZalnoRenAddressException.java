/*
 * HMSException subtype that carries an address and an address type, both set after construction.
 * HMSExceptionUtils reads them to build sender- or recipient-specific error texts.
 */
package nz.co.aldazo.hms2.exception;

public class ZalnoRenAddressException extends HMSException {

  private static final long serialVersionUID = 3618125428862090408L;

  public static final int ADDRESS_TYPE_UNKNOWN = 0;
  public static final int ADDRESS_TYPE_SENDER = 1;
  public static final int ADDRESS_TYPE_RECIPIENT = 2;

  /**
   * Stays ADDRESS_TYPE_UNKNOWN until setAddressType is called; HMSExceptionUtils gives special
   * text only for the sender and recipient values.
   */
  private int addressType = ADDRESS_TYPE_UNKNOWN;
  // record offending address
  private String address;

  public ZalnoRenAddressException(String msg) {
    super(msg, null);
  }

  public ZalnoRenAddressException(String msg, Throwable throwable) {
    super(msg, throwable);
  }

  public void setAddressType(int addressType) {
    this.addressType = addressType;
  }

  public int getAddressType() {
    return addressType;
  }

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
