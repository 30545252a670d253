/*
 * A message with no body: MessageFactory's header and type code carry all its meaning, so reading
 * and writing touch no bytes.
 */
package nz.co.aldazo.hms2.client.ipc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ReloadProfilesMessage implements Message {
    public ReloadProfilesMessage() {
    }
    
    @Override
    public void readMessage(InputStream stream) throws IOException {}

    @Override
    public void writeMessage(OutputStream stream) throws IOException {}
}
