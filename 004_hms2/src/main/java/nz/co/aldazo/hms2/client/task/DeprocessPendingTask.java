package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import nz.co.aldazo.hms2.messaging.MessageSpecManager;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Deprocesses again the received messages that earlier failed for a passing
 * reason and wait in the receive pending directory.
 */
public class DeprocessPendingTask extends DeprocessTask {

    /**
     * Reads from the pending directory instead of the receive directory, so messages kept back
     * earlier are tried again each session.
     */
    @Override
    protected String getSourceDirectory(MessageSpecManager manager) {
        return manager.getReceivePendingDirectory();
    }

    /**
     * A message that fails again for a passing reason stays where it is.
     */
    @Override
    protected void keepPending(MessageStore store, MessageSpecManager manager, URL file) {
    }
}
