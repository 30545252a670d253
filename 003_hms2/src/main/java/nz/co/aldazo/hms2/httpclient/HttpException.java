package nz.co.aldazo.hms2.httpclient;

public class HttpException extends Exception {
    private static final long serialVersionUID = 6479194149575212606L;

    private static String[] strings;

	/**
	 * Class constructor. Create HttpException with the detail message.
	 * 
	 * @param s the detail message
	 */
	public HttpException(String s) {
		super(s);
	}

	/**
	 * Class constructor. Create HttpException with the detail message and
	 * exception.
	 * 
	 * @param s the detail message
	 * @param ex exception
	 */
	public HttpException(String s, Exception ex) {
		super(s, ex);
	}

	/**
	 * Sets the array of strings internally used by this class.
	 * 
	 * @param strings the array of strings.
	 */
	public static void setStrings(String[] strings) {
		HttpException.strings = strings;
	}

	/**
	 * Gets the array of strings internally used by this class.
	 * 
	 * @return strings[]
	 */
	public static String[] getStrings() {
		return strings;
	}
	
	static {
		if (getStrings() != null) setStrings(new String[3]);
	}
}
