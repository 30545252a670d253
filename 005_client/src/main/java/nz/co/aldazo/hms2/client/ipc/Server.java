package nz.co.aldazo.hms2.client.ipc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import nz.co.aldazo.hms2.ApplicationDefaults;
import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.client.Scheduler;

/**
 * The inter process server. Listens on a local port; each connection carries
 * one request message, which is executed by its command, and the response
 * message is written back.
 */
class Server implements Runnable {
    private final int port;
    private final String name;

    private ServerSocket serverSocket;
    private Thread thread;

    /**
     * @param port The local port to listen on.
     * @param name The name of the server thread.
     */
    public Server(int port, String name) {
        this.port = port;
        this.name = name;
    }

    /**
     * Start listening.
     *
     * @throws Exception if the port cannot be bound, for example because
     * another process already listens on it.
     */
    public synchronized void start() throws Exception {
        // Starting an already started server does nothing.
        if (thread != null)
            return;

        // Backlog of 50, bound to the loopback address only, so only processes on this machine can
        // connect.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

        thread = new Thread(this, name);
        // Daemon thread, so a running server does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stop listening and wait for the server thread to end.
     */
    public void stop() {
        Thread stopped;

        synchronized (this) {
            if (thread == null)
                return;

            try {
                // Closing the server socket makes the blocked accept() in run() throw, which ends
                // its loop.
                serverSocket.close();
            } catch (IOException e) {
                Debug.debug("Error closing the inter process server socket", e);
            }

            stopped = thread;
            // Clearing the thread lets start() bind a new server later.
            thread = null;
        }

        // A command running on the server thread may call stop(); joining its own thread would
        // only stall for the timeout.
        if (stopped != Thread.currentThread()) {
            try {
                // Waits at most the socket timeout, so a request still in progress may outlive
                // stop().
                stopped.join(ApplicationDefaults.DEFAULT_SOCKET_TIMEOUT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        // Keeps the socket this thread started with, so a later start() replacing the field does
        // not change this loop.
        ServerSocket socket = serverSocket;

        while (!socket.isClosed()) {
            // Each connection is closed after one request and its response.
            try (Socket connection = socket.accept()) {
                handle(connection);
            } catch (SocketException e) {
                // The server socket was closed by stop()
                if (!socket.isClosed())
                    Debug.debug("Inter process connection failed", e);
            } catch (IOException | RuntimeException | LinkageError e) {
                // One failed request leaves the server listening
                Debug.debug("Inter process request failed", e);
            }
        }
    }

    private void handle(Socket connection) throws IOException {
        // A peer that stops sending makes the read throw after the timeout instead of blocking the
        // only server thread.
        connection.setSoTimeout(ApplicationDefaults.DEFAULT_SOCKET_TIMEOUT);

        Message request = MessageFactory.readMessage(new BufferedInputStream(connection.getInputStream()));
        // Requests run one at a time on this thread, so a slow command delays every other
        // connection.
        Message response = commandFor(request).execute(request);

        OutputStream out = new BufferedOutputStream(connection.getOutputStream());
        MessageFactory.writeMessage(response, out);
        out.flush();
    }

    /**
     * An unknown message type throws IOException, which run() logs; the connection is closed
     * without a response.
     */
    private static Command commandFor(Message request) throws IOException {
        if (request instanceof LogonMessage)
            return new LogonCommand();
        else if (request instanceof ListActiveUsersMessage)
            return new ListActiveUsersCommand();
        else if (request instanceof ReloadProfilesMessage)
            return new ReloadProfilesCommand();
        else if (request instanceof ShutdownMessage)
            return new ShutdownCommand();
        else if (request instanceof RunClientMessage)
            return message -> {
                // The waiting scheduler starts a session at once
                Scheduler.runNow();
                // The positive response to a run request is an empty RunClientMessage.
                return new RunClientMessage();
            };
        else
            throw new IOException("No command for " + request.getClass().getName());
    }
}
