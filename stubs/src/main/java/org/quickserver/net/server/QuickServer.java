// Stand-in for QuickServer (org.quickserver:quickserver): not served by any registry in the version used; only the members this project calls.
package org.quickserver.net.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.quickserver.net.AppException;
import org.quickserver.util.xmlreader.AccessConstraintConfig;

/**
 * A line-based TCP server on the loopback address: each line a client sends
 * is handed, without its line end, to one shared instance of the command
 * handler class; replies are lines ending CR LF. Both sides use the
 * platform's default character set.
 */
public class QuickServer {

    private final String commandHandlerClassName;

    private final int port;

    private String name;

    private AccessConstraintConfig accessConstraintConfig;

    private ServerSocket serverSocket;

    public QuickServer(String commandHandlerClassName, int port) {
        this.commandHandlerClassName = commandHandlerClassName;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAccessConstraintConfig(AccessConstraintConfig accessConstraintConfig) {
        this.accessConstraintConfig = accessConstraintConfig;
    }

    /**
     * Loads the command handler, opens the port and accepts clients on a
     * thread of its own until {@link #stopServer()}.
     */
    public void startServer() throws AppException {
        final ClientCommandHandler commandHandler;
        try {
            commandHandler = (ClientCommandHandler) Class.forName(commandHandlerClassName)
                    .getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            throw new AppException("Could not load the command handler " + commandHandlerClassName, e);
        }
        try {
            // This stub listens on the loopback address only, unlike QuickServer, which by default
            // binds all local addresses, so remote clients cannot connect here.
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        catch (IOException e) {
            throw new AppException("Could not listen on port " + port, e);
        }
        final ServerSocket listening = serverSocket;
        new Thread(() -> accept(listening, commandHandler), String.valueOf(name)).start();
    }

    public void stopServer() throws AppException {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
        catch (IOException e) {
            throw new AppException("Could not close port " + port, e);
        }
    }

    private void accept(ServerSocket listening, ClientCommandHandler commandHandler) {
        while (!listening.isClosed()) {
            final Socket socket;
            try {
                socket = listening.accept();
            }
            catch (IOException e) {
                // closed by stopServer
                return;
            }
            if (accessConstraintConfig != null && accessConstraintConfig.getIpFilterConfig() != null
                    && !accessConstraintConfig.getIpFilterConfig().isAccepted(socket.getInetAddress().getHostAddress())) {
                close(socket);
                continue;
            }
            Thread client = new Thread(() -> serve(socket, commandHandler), name + " client");
            client.setDaemon(true);
            client.start();
        }
    }

    private void serve(final Socket socket, ClientCommandHandler commandHandler) {
        try {
            final Writer writer = new OutputStreamWriter(socket.getOutputStream());
            ClientHandler clientHandler = new ClientHandler() {
                public void sendClientMsg(String msg) throws IOException {
                    writer.write(msg + "\r\n");
                    writer.flush();
                }

                public void closeConnection() {
                    close(socket);
                }

                public QuickServer getServer() {
                    return QuickServer.this;
                }
            };
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String command;
            while ((command = reader.readLine()) != null) {
                commandHandler.handleCommand(clientHandler, command);
            }
        }
        catch (IOException e) {
            // the client or the handler closed the connection
        }
        finally {
            close(socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        }
        catch (IOException e) {
            // already closed
        }
    }
}
