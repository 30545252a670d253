/*
 * Checks HttpSender against a local JDK HttpServer. A REST call writes the request bean as XML
 * into the body and reads the XML reply into the response class. An error status becomes an
 * HttpException naming the status, and a plain GET gives the body both as content and as a stream.
 * Each test sets reply and status, and the handler keeps the request body for the assertions.
 */
package nz.co.aldazo.hms2.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import net.zalnoren.smd.hlkapi.messaging.GetMsgCountRequest;
import net.zalnoren.smd.hlkapi.messaging.GetMsgCountResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpSenderTest {

    private HttpServer server;
    private HttpSender sender;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile; status
     * defaults to 200, and each test must set reply because the handler reads it.
     */
    private volatile String requestBody;
    private volatile int status = 200;
    private volatile String reply;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back to build the sender
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            requestBody = read(exchange.getRequestBody());
            // The response header carries the exact byte length of the reply, and closing the body
            // ends the exchange.
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        sender = new HttpSender("http", "127.0.0.1", server.getAddress().getPort(), null, 0, null, null, 5000, 5000,
                null, null, null, true, null);
    }

    @After
    public void stopServer() {
        // The sender's connection is closed first; stop(0) then stops the server without waiting
        // for open exchanges.
        sender.closeConnection();
        server.stop(0);
    }

    @Test
    public void restRequestIsPostedAsXmlAndReplyIsRead() throws Exception {
        reply = "<getMsgCountResponse><code>0</code><msgCount>3</msgCount></getMsgCountResponse>";
        GetMsgCountRequest request = new GetMsgCountRequest();
        request.setEdiAccount("alicebox");
        request.setSessionId("42");

        GetMsgCountResponse response = sender.serviceREST(new Class[] { GetMsgCountRequest.class },
                GetMsgCountResponse.class, request, "application/xml", "/rest/smdmsg/count", false);

        // The code and count come from the parsed reply, and the body checks show the bean's
        // fields were written as XML elements.
        assertEquals(0, response.getCode());
        assertEquals(3, response.getMsgCount());
        assertTrue(requestBody, requestBody.contains("<ediAccount>alicebox</ediAccount>"));
        assertTrue(requestBody, requestBody.contains("<sessionId>42</sessionId>"));
    }

    @Test
    public void restErrorStatusIsAnHttpException() throws Exception {
        status = 500;
        reply = "broken";
        try {
            sender.serviceREST(new Class[] { GetMsgCountRequest.class }, GetMsgCountResponse.class,
                    new GetMsgCountRequest(), "application/xml", "/rest/smdmsg/count", false);
            fail("HTTP 500 accepted");
        } catch (HttpException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("500"));
        }
    }

    @Test
    public void wholeResponseIsGivenAsContentAndAsStream() throws Exception {
        reply = "<schema/>";
        HttpResponse response = sender.get("/schema?mailbox=a", false);

        assertEquals(200, response.getStatusCode());
        assertEquals("<schema/>", response.getContent());
        // read drains the stream; the same text shows getContentStream and getContent both give
        // the whole body of one response.
        assertEquals("<schema/>", read(response.getContentStream()));
    }

    /**
     * Reads the stream to its end in 1 KB chunks and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
