/*
 * Listener interface through which file-transfer progress events are delivered to subscribers.
 */
package nz.co.aldazo.hms2.largefile;

import java.util.EventListener;

public interface FileTranProgressingListener extends EventListener {
	public void onFileTransferProgressing(FileTranProgressingEvent event);
}
