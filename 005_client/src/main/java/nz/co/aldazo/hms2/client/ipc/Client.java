package nz.co.aldazo.hms2.client.ipc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import nz.co.aldazo.hms2.ApplicationDefaults;

/**
 * The inter process client: connects to the server on a local port and sends
 * it request messages.
 */
class Client {
    private final int port;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * @param port The local port the server listens on.
     */
    public Client(int port) {
        this.port = port;
    }

    /**
     * Connect to the server.
     *
     * @throws IOException if no server listens on the port.
     */
    public void start() throws IOException {
        // The connection goes to the loopback address, which is the only address the server binds
        // to.
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // A server that never answers makes the read in sendMessage throw SocketTimeoutException
        // instead of blocking.
        socket.setSoTimeout(ApplicationDefaults.DEFAULT_SOCKET_TIMEOUT);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * Close the connection to the server.
     */
    public void stop() {
        // Stopping twice, or before start, does nothing.
        if (socket == null)
            return;

        try {
            socket.close();
        } catch (IOException e) {
            // closing only
        }

        // Clearing the socket makes sendMessage refuse until start is called again.
        socket = null;
        in = null;
        out = null;
    }

    /**
     * Send a request message and read the server's response.
     *
     * @param message The request.
     * @return The response.
     * @throws IOException if there is an error communicating with the server.
     */
    public Message sendMessage(Message message) throws IOException {
        if (socket == null)
            throw new IOException("The inter process client is not started");

        MessageFactory.writeMessage(message, out);
        // Flush before reading, or the request could stay buffered while both sides wait.
        out.flush();

        return MessageFactory.readMessage(in);
    }
}
