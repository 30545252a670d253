/*
 * Contract for IPC messages; MessageFactory writes the header and type code, then each message
 * handles only its own body.
 */
package nz.co.aldazo.hms2.client.ipc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

interface Message {
    public void readMessage(InputStream stream) throws IOException;
    public void writeMessage(OutputStream stream) throws IOException;
}
