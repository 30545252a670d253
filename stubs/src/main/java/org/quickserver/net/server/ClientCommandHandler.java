// Stand-in for QuickServer (org.quickserver:quickserver): not served by any registry in the version used; only the members this project calls.
package org.quickserver.net.server;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Handles the command lines a client sends.
 */
public interface ClientCommandHandler {

    /**
     * @param handler the client's connection
     * @param command one line sent by the client, without its line end
     */
    void handleCommand(ClientHandler handler, String command) throws SocketTimeoutException, IOException;
}
