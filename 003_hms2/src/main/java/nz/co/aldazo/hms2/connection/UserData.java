package nz.co.aldazo.hms2.connection;

/**
 * User data block returned by the connection server in the acknowledgement of a user data
 * request; kept as the bytes it arrived in.
 */
public class UserData
{
	/**
	 * Held as given, not copied, so callers share the array.
	 */
	private final byte[] bytes;

	public UserData(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
