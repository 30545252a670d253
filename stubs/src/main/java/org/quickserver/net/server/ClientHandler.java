// Stand-in for QuickServer (org.quickserver:quickserver): not served by any registry in the version used; only the members this project calls.
package org.quickserver.net.server;

import java.io.IOException;

/**
 * One client connection of a {@link QuickServer}.
 */
public interface ClientHandler {

    /**
     * Sends one line to the client.
     */
    void sendClientMsg(String msg) throws IOException;

    void closeConnection();

    QuickServer getServer();
}
