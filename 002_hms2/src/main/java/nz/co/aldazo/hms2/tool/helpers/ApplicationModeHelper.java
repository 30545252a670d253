package nz.co.aldazo.hms2.tool.helpers;

import nz.co.aldazo.hms2.client.ipc.InterProcessCommunicator;
import nz.co.aldazo.hms2.exception.CommunicationException;

/**
 * Finds out whether the client application runs on this machine, through its inter-process communication server.
 */
public class ApplicationModeHelper {

    /**
     * Tries to start the inter-process communication server: when that works no client runs, and the server is stopped
     * again. When the port is taken, a client that answers the list of active users is running.
     * 
     * @return true if the client application runs
     * @throws CommunicationException if the port is taken by something that does not answer as the client
     */
    public boolean isZalnoRenClientRunning() throws CommunicationException {
        try {
            // Only one process can hold the server port, so a successful start means no client
            // holds it.
            InterProcessCommunicator.startServer();
        } catch (Exception startFailed) {
            try {
                // An answer shows that the port holder is the client.
                InterProcessCommunicator.sendListActiveUsersCommand();
                return true;
            } catch (Exception listFailed) {
                throw new CommunicationException(listFailed.getMessage(), listFailed);
            }
        }
        // Stopped so that this check does not keep the port from a client started later.
        InterProcessCommunicator.stopServer();
        return false;
    }
}
