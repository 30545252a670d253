package nz.co.aldazo.hms2.client.ipc;

/**
 * The server side of an inter process request: executes a request message and
 * answers with a response message.
 */
interface Command {
    /**
     * Must return a response message, which the server writes back to the sender.
     */
    public Message execute(Message message);
}
