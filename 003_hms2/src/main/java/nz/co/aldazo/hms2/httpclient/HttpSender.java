package nz.co.aldazo.hms2.httpclient;

import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import net.zalnoren.IRequest;
import net.zalnoren.IResponse;

import nz.co.aldazo.hms2.Debug;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

/**
 * Sends HTTP(S) requests to one server (scheme, host and port), through a proxy if one is
 * configured. HTTPS connections present the client key store and trust the given trust store
 * through {@link SSLClientSocketFactory}.
 * <p>
 * Paths are relative to the server. A response is either read whole (its content and a stream
 * over it) or, for the stream variants, left as a stream that releases the connection when it is
 * closed.
 */
public class HttpSender {

    /**
     * Compared with the configured scheme ignoring case, so "HTTPS" also gets the key and trust
     * store socket factory.
     */
    private static final String HTTPS = "https";

    private static final int DEFAULT_HTTPS_PORT = 443;

    private static final String XML_CONTENT_TYPE = "text/xml";

    private static final String UTF_8 = "UTF-8";

    private final HttpSenderConfig config;

    private final MultiThreadedHttpConnectionManager connectionManager;

    private final HttpClient httpClient;

    public HttpSender(String scheme, String host, int port, String proxyHost, int proxyPort, String proxyUserName,
            String proxyPassword, int connectionTimeout, int soTimeout, KeyStore keyStore, char[] keyStorePass,
            KeyStore trustStore, boolean verifyHostname, String[] enabledCiphers) throws GeneralSecurityException {
        this(HttpSenderConfig.builder(scheme, host, port)
                .proxy(proxyHost, proxyPort)
                .proxyCredentials(proxyUserName, proxyPassword)
                .connectionTimeout(connectionTimeout)
                .soTimeout(soTimeout)
                .keyStore(keyStore, keyStorePass)
                .trustStore(trustStore)
                .verifyHostname(verifyHostname)
                .enabledCiphers(enabledCiphers)
                .build());
    }

    public HttpSender(HttpSenderConfig config) throws GeneralSecurityException {
        this.config = config;
        // A multi-threaded manager lets several threads send through this one sender. The timeouts
        // set on its params apply to every connection it opens.
        connectionManager = new MultiThreadedHttpConnectionManager();
        connectionManager.getParams().setConnectionTimeout(config.getConnectionTimeout());
        connectionManager.getParams().setSoTimeout(config.getSoTimeout());
        httpClient = new HttpClient(connectionManager);

        HostConfiguration hostConfiguration = httpClient.getHostConfiguration();
        // Only https gets the custom socket factory. Any other scheme uses the protocol the
        // library has registered under that name.
        if (HTTPS.equalsIgnoreCase(config.getScheme())) {
            ProtocolSocketFactory socketFactory = new SSLClientSocketFactory(config.getKeyStore(),
                    config.getKeyStorePass(), config.getTrustStore(), config.isVerifyHostname(),
                    config.getEnabledCiphers());
            // The host is set with the configured port, not this default.
            Protocol protocol = new Protocol(HTTPS, socketFactory, DEFAULT_HTTPS_PORT);
            hostConfiguration.setHost(config.getHost(), config.getPort(), protocol);
        } else {
            hostConfiguration.setHost(config.getHost(), config.getPort(), config.getScheme());
        }
        // Credentials are only used when a proxy host is set. AuthScope.ANY offers them for any
        // proxy host and realm.
        if (config.getProxyHost() != null) {
            hostConfiguration.setProxy(config.getProxyHost(), config.getProxyPort());
            if (config.getProxyUserName() != null) {
                httpClient.getState().setProxyCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(config.getProxyUserName(), config.getProxyPassword()));
            }
        }
    }

    /**
     * GETs the path and reads the whole response.
     */
    public HttpResponse get(String path) throws HttpException {
        return get(path, false);
    }

    /**
     * GETs the path.
     *
     * @param stream whether the response is left as a stream
     */
    public HttpResponse get(String path, boolean stream) throws HttpException {
        return execute(new GetMethod(path), stream);
    }

    /**
     * GETs the path with the given request headers.
     *
     * @param stream whether the response is left as a stream
     */
    public HttpResponse get(String path, NameValuePair[] headers, boolean stream) throws HttpException {
        GetMethod method = new GetMethod(path);
        if (headers != null) {
            for (NameValuePair header : headers) {
                method.setRequestHeader(header.getName(), header.getValue());
            }
        }
        return execute(method, stream);
    }

    /**
     * GETs the path into the local file; the response has no content.
     */
    public HttpResponse download(String path, String localFile) throws HttpException {
        // The body is streamed and copied in 8192-byte chunks, so a large file is never held whole
        // in memory.
        HttpResponse response = execute(new GetMethod(path), true);
        InputStream in = response.getContentStream();
        try {
            // Any status other than 200 writes no file and throws nothing. The caller must check
            // the status code of the returned response.
            if (response.getStatusCode() == 200) {
                OutputStream out = new FileOutputStream(localFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            throw new HttpException("Download of " + path + " to " + localFile + " failed", e);
        } finally {
            // Closing this stream also releases the connection (see execute), even when the copy
            // fails.
            closeQuietly(in);
        }
        // The stream is already closed, so it is cleared to stop callers from reading it.
        response.setContentStream(null);
        return response;
    }

    /**
     * POSTs the files as a multipart form, one part per file named after the file.
     */
    public HttpResponse fileUpload(String path, File[] files) throws HttpException {
        PostMethod method = new PostMethod(path);
        try {
            // files must not be null. An empty array posts a multipart form with no parts.
            Part[] parts = new Part[files.length];
            for (int i = 0; i < files.length; i++) {
                parts[i] = new FilePart(files[i].getName(), files[i]);
            }
            method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
        } catch (IOException e) {
            throw new HttpException("Cannot upload to " + path, e);
        }
        return execute(method, false);
    }

    /**
     * POSTs the request bean in its XMLEncoder form.
     */
    public HttpResponse post(String path, IRequest request) throws HttpException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // close flushes the XML document into the buffer, so it must come before toByteArray.
        XMLEncoder encoder = new XMLEncoder(body);
        encoder.writeObject(request);
        encoder.close();
        PostMethod method = new PostMethod(path);
        method.setRequestEntity(new ByteArrayRequestEntity(body.toByteArray(), XML_CONTENT_TYPE));
        return execute(method, false);
    }

    /**
     * POSTs the pairs as a URL-encoded form.
     */
    public HttpResponse postForm(String path, NameValuePair[] form) throws HttpException {
        PostMethod method = new PostMethod(path);
        method.setRequestBody(form);
        return execute(method, false);
    }

    /**
     * GETs the path with the pairs as query parameters; the response is left as a stream.
     */
    public HttpResponse graGetStream(String path, NameValuePair[] parameters) throws HttpException {
        // The caller must close the content stream, or the connection is never released back to
        // the manager.
        return execute(queryMethod(path, parameters), true);
    }

    /**
     * GETs the path with the pairs as query parameters and reads the whole response.
     */
    public HttpResponse graGetBytes(String path, NameValuePair[] parameters) throws HttpException {
        return execute(queryMethod(path, parameters), false);
    }

    private static GetMethod queryMethod(String path, NameValuePair[] parameters) {
        GetMethod method = new GetMethod(path);
        if (parameters != null) {
            method.setQueryString(parameters);
        }
        return method;
    }

    /**
     * POSTs a request bean to a REST service as XML and reads the XML reply into the response
     * class.
     *
     * @param requestClasses classes that bind the request
     * @param responseClass class of the reply
     * @param contentType content type of the request
     * @param trace whether the request and reply are written to the debug log
     * @throws HttpException if the service does not reply HTTP 200
     */
    public <T extends IResponse> T serviceREST(Class<?>[] requestClasses, Class<T> responseClass, IRequest request,
            String contentType, String path, boolean trace) throws JAXBException, IOException, HttpException {
        StringWriter requestXml = new StringWriter();
        // A new JAXBContext is built on every call, for both the request and the reply.
        JAXBContext.newInstance(requestClasses).createMarshaller().marshal(request, requestXml);
        if (trace) {
            Debug.debug("REST request to " + path + ": " + requestXml);
        }

        PostMethod method = new PostMethod(path);
        // The body is always encoded as UTF-8, whatever charset contentType names.
        method.setRequestEntity(new StringRequestEntity(requestXml.toString(), contentType, UTF_8));
        HttpResponse response = execute(method, false);
        if (trace) {
            Debug.debug("REST reply " + response.getStatusCode() + " from " + path + ": " + response.getContent());
        }
        // The status is checked after the trace, so a failing reply is still logged.
        if (response.getStatusCode() != 200) {
            throw new HttpException("REST service " + path + " replied HTTP " + response.getStatusCode());
        }
        // The reply text was decoded with the response charset before it is parsed here.
        Object reply = JAXBContext.newInstance(responseClass).createUnmarshaller()
                .unmarshal(new StringReader(response.getContent()));
        return responseClass.cast(reply);
    }

    /**
     * Shuts down the connections of this sender.
     */
    public void closeConnection() {
        connectionManager.shutdown();
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    private HttpResponse execute(final HttpMethod method, boolean stream) throws HttpException {
        // The connection is released in finally unless a stream that owns it is handed to the
        // caller.
        boolean release = true;
        try {
            int statusCode = httpClient.executeMethod(method);
            Header contentTypeHeader = method.getResponseHeader("Content-Type");
            String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
            HttpResponse response;
            if (stream) {
                InputStream body = method.getResponseBodyAsStream();
                // A missing body becomes an empty stream, so the caller always has something to
                // close, and closing it still releases the connection.
                InputStream content = new FilterInputStream(body == null ? new ByteArrayInputStream(new byte[0]) : body) {
                    public void close() throws IOException {
                        try {
                            super.close();
                        } finally {
                            method.releaseConnection();
                        }
                    }
                };
                response = new HttpResponse(statusCode, contentType, content);
                // From here the caller owns the connection: it stays open until the content stream
                // is closed.
                release = false;
            } else {
                // The whole body is read here, before the finally block releases the connection.
                byte[] body = method.getResponseBody();
                if (body == null) {
                    body = new byte[0];
                }
                // The cast holds for every method built in this class, since GetMethod and
                // PostMethod extend HttpMethodBase. The charset comes from the Content-Type
                // header, or the library default when none is named.
                String charset = ((HttpMethodBase) method).getResponseCharSet();
                response = new HttpResponse(statusCode, contentType, new String(body, charset));
                response.setContentStream(new ByteArrayInputStream(body));
            }
            // An unreadable Last-Modified value is dropped and logged only in debug mode. The
            // response then keeps whatever last-modified value it had.
            Header lastModified = method.getResponseHeader("Last-Modified");
            if (lastModified != null) {
                try {
                    // Stored as milliseconds since the epoch.
                    response.setLastModified(DateUtil.parseDate(lastModified.getValue()).getTime());
                } catch (DateParseException e) {
                    if (Debug.isDebugMode(this)) {
                        Debug.debug("Unreadable Last-Modified " + lastModified.getValue(), e);
                    }
                }
            }
            return response;
        } catch (IOException e) {
            throw new HttpException(method.getName() + " " + config.getScheme() + "://" + config.getHost() + ":"
                    + config.getPort() + method.getPath() + " failed", e);
        } finally {
            if (release) {
                method.releaseConnection();
            }
        }
    }

    private static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            // already closed or broken; nothing left to release
        }
    }
}
