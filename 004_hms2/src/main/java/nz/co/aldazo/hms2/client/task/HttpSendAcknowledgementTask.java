package nz.co.aldazo.hms2.client.task;

import nz.co.aldazo.hms2.messaging.MessageFilter;
import nz.co.aldazo.hms2.messaging.MessageStore;

/**
 * Sends the acknowledgements waiting in the HTTP send directory of each
 * connected profile through the HTTP messaging server.
 */
public class HttpSendAcknowledgementTask extends HttpSendTask {

    /**
     * Sends the same way as HttpSendTask but picks only the acknowledgements in the HTTP send
     * directory.
     */
    @Override
    protected MessageFilter createFilter(MessageStore store) {
        return new AcknowledgmentFilter(store);
    }
}
