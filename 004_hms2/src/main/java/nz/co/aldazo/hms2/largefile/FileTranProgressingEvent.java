/*
 * Event that carries a byte count for one file-transfer progress notification, with the source
 * object passed up to EventObject.
 */
package nz.co.aldazo.hms2.largefile;

import java.util.EventObject;

public class FileTranProgressingEvent extends EventObject{
	private static final long serialVersionUID = 4329530953607584505L;
	
	private long bytes; // byte read
	
	/**
	 * Static, so one counter is shared by every instance rather than held per event.
	 */
	public static int progressEventCount = 0;
	
	public FileTranProgressingEvent(Object source, long readBytes) {
		super(source);
		this.bytes = readBytes;
	}
	
	public long getBytes() {
		return bytes;
	}
}
