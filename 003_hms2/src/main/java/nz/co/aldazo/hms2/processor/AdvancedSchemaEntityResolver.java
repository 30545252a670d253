/*
 * Resolves external entities for a SAX parser, such as referenced schemas, by trying three sources
 * in turn: a bundled resource named after the last path segment when the system id starts with a
 * configured prefix, a direct fetch of the system id URL, and a lookup request sent to a schema
 * proxy server for the mailbox given at construction. Each stage catches its own exceptions and
 * returns null, logging only in debug mode, so resolveEntity falls through to the next stage. If
 * all stages fail, null is returned, which under the EntityResolver contract leaves the parser to
 * use its default resolution. Message text comes from the MESSAGES table, built once at class
 * load. ServerUrlManager lookups are wrapped in setCurrentServerUrlSet and
 * unsetCurrentServerUrlSet calls.
 */
package nz.co.aldazo.hms2.processor;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.zalnoren.BadRequestException;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.Resources;
import nz.co.aldazo.hms2.ServerUrlManager;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.Utils;
import nz.co.aldazo.hms2.connection.global.ReplyDecoder;
import nz.co.aldazo.hms2.connection.global.request.RequestBeanUtils;
import nz.co.aldazo.hms2.connection.global.request.RequestProperty;
import nz.co.aldazo.hms2.connection.global.request.SchemaLookupRequest;
import nz.co.aldazo.hms2.connection.global.response.ResponseType;
import nz.co.aldazo.hms2.connection.global.response.SchemaLookupResponse;
import nz.co.aldazo.hms2.exception.NegativeAcknowledgementException;
import nz.co.aldazo.hms2.httpclient.HttpConnectionClient;
import nz.co.aldazo.hms2.httpclient.HttpException;
import nz.co.aldazo.hms2.httpclient.HttpResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.xerces.util.URI;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AdvancedSchemaEntityResolver implements EntityResolver {

    /**
     * Non-blank, as checked by the constructor; selects the user profile for the proxy client and
     * is sent as a field of each lookup request.
     */
    private String mailbox;

    /**
     * Twenty-one strings addressed by index throughout the class, filled once by the static
     * initializer and never reassigned.
     */
    private static final String[] MESSAGES;

    // decodes the message table used by this class
    static {
        String[] messages = new String[21];
        int count = 0;
        String encoded = "";
        // The first segment's length is set here; every later segment's length is read from the
        // character just before that segment.
        char partLength = '\u0013';
        int salt = 1;
        int index = 0;
        // Two passes are made, the first over one string with salt 1 and the second over another
        // with salt 15. The loop ends when the second string is used up, and the total segment
        // count must not exceed the 21 array slots.
        while (true) {
            messages[count++] = decode(encoded.substring(index, index + partLength), salt);
            index += partLength;
            if (index < encoded.length()) {
                partLength = encoded.charAt(index);
                index++;
            } else if (salt == 1) {
                encoded = "";
                partLength = '3';
                salt = 15;
                index = 0;
            } else {
                break;
            }
        }
        MESSAGES = messages;
    }

    /**
     * XORs each character with salt XOR a key that cycles through seven fixed values by position,
     * so position 7 reuses the key of position 0. The body runs before the length test, so the
     * part must be non-empty or indexing chars[0] throws. The result is interned.
     */
    private static String decode(String part, int salt) {
        char[] chars = part.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 7) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 49;
                    break;
                case 4:
                    key = 30;
                    break;
                case 5:
                    key = 101;
                    break;
                default:
                    key = 47;
                    break;
            }
            // XOR with the same combined key is its own inverse, so applying decode twice with the
            // same salt restores the input.
            chars[i] = (char) (chars[i] ^ (salt ^ key));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public AdvancedSchemaEntityResolver(String mailbox) {
        // isBlank rejects null, empty and whitespace-only mailboxes; Validate then throws
        // IllegalArgumentException.
        Validate.isTrue(!StringUtils.isBlank(mailbox), MESSAGES[10]);
        this.mailbox = mailbox;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // The bundled lookup comes first, so system ids with the prefix never touch the network
        // when the resource exists.
        InputSource source = resolveSchemaFile(publicId, systemId);
        if(source == null) {
            source = resolveLocally(publicId, systemId);
        }
        if(source == null) {
            source = resolveRemotely(publicId, systemId);
        }
        // Only successful resolutions are logged here; failures are logged inside each stage.
        if(Debug.isDebugMode(this) && source != null) {
            Debug.debug(MESSAGES[7] + publicId + MESSAGES[18] + systemId + "");
        }
        return source;
    }

    protected InputSource resolveSchemaFile(String publicId, String systemId) {
        // systemId must be non-null, since startsWith is called on it directly.
        if(!systemId.startsWith(MESSAGES[3])) {
            return null;
        }
        String schemaFile = stripPath(systemId);

        InputStream inputStream = null;
        try {
            inputStream = openResource(schemaFile);
        } catch (Exception e) {
            logError(e, MESSAGES[13] + systemId + "");
            // openResource threw, so inputStream is still null here; closeQuietly accepts null.
            closeQuietly(inputStream);
            return null;
        }
        return createInputSource(publicId, systemId, inputStream);
    }

    protected InputSource resolveLocally(String publicId, String systemId) {
        InputSource source = null;
        InputStream inputStream = null;
        URLConnection connection = null;
        try {
            URL fullSystemId = new URL(systemId);
            connection = fullSystemId.openConnection();
            // Conditionally adding authorization to the proxy server
            if (connection instanceof HttpURLConnection) {
                // Boolean.valueOf yields false for a missing setting or any value other than
                // "true" ignoring case, so proxy authorization is opt-in.
                boolean addProxyAuthorization = Boolean.valueOf(SystemProfile.getProfileSetting(MESSAGES[6])).booleanValue();
                if (addProxyAuthorization) {
                    ServerUrlManager.setCurrentServerUrlSet();
                    connection.setRequestProperty(MESSAGES[0], ServerUrlManager.getProxyAuthorization());
                    ServerUrlManager.unsetCurrentServerUrlSet();
                }
                // For HTTP, getResponseCode sends the request; any status other than 200 becomes
                // an IOException that the catch below logs.
                int responseCode = ((HttpURLConnection) connection).getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException(MESSAGES[11] + systemId + MESSAGES[12] + responseCode + MESSAGES[17] + Utils.getContentString(connection.getInputStream()));
                }
            }
            inputStream = connection.getInputStream();
            // The body is read fully into memory so the stream and connection can be released in
            // finally while the returned InputSource stays readable.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileUtils.transfer(inputStream, baos);
            byte[] data = baos.toByteArray();
            source = createInputSource(publicId, systemId, new ByteArrayInputStream(data));
            // use the final URL if the connection was redirected
            if (connection instanceof HttpURLConnection) {
                // After redirects getURL reports the final location; using it as the system id
                // lets relative references in the schema resolve against where it actually came
                // from.
                String url = connection.getURL().toString();
                if (!url.equals(systemId)) {
                    source.setSystemId(url);
                }
            }
        } catch (Exception e) {
            // On failure source stays null, so the caller moves on to the remote stage.
            logError(e, MESSAGES[19] + systemId + "");
        } finally {
            closeQuietly(inputStream);
            // release any resources associated with this connection
            if (connection != null) {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }
        return source;
    }

    protected InputSource resolveRemotely(String publicId, String systemId) {
        HttpConnectionClient client = null;
        try {
            // dynamic URL - This is the destination url
            ServerUrlManager.setCurrentServerUrlSet();
            String schemaProxyServerUrl = ServerUrlManager.getSchemaProxyServerUriStr();
            ServerUrlManager.unsetCurrentServerUrlSet();
            // create new HttpConnection client object
            client = HttpConnectionClient.getHttpConnectionClient(schemaProxyServerUrl, Utils.getBooleanValue(SystemProfile.getProfileSetting(MESSAGES[4]), true), SystemProfile.getUserProfileByMailbox(mailbox));
            client.openConnection();
            SchemaLookupRequest request = new SchemaLookupRequest();
            request.setMailbox(new RequestProperty(mailbox));
            request.setSchemaUrl(new RequestProperty(systemId));
            URI serverUri = new URI(schemaProxyServerUrl);
            // encode the get request parameter
            String getPath = null;
            try {
                // The GET path is the proxy URL's path, a separator from MESSAGES, then the
                // mailbox and schema URL encoded as request parameters.
                getPath = serverUri.getPath() + MESSAGES[20] + RequestBeanUtils.toHttpRequestParameters(request);
            } catch (BadRequestException e) {
                // Wrapped so that the outer catch logs it like any other failure.
                throw new HttpException(MESSAGES[16], e);
            }
            HttpResponse httpResponse = client.get(getPath, false);
            if (httpResponse == null) {
                throw new IOException(MESSAGES[15]);
            } else if (httpResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                SchemaLookupResponse response = null;
                // While decoding, the thread's context class loader is switched to this class's
                // loader so the decoder can find the response classes; it is restored in finally
                // only if it was changed.
                ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
                boolean shouldResetClassLoader = false;
                XMLDecoder xmlDecoder = null;
                try {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(httpResponse.getContentStream());
                    ClassLoader newClassLoader = getClass().getClassLoader();
                    if (oldClassLoader != newClassLoader) {
                        Thread.currentThread().setContextClassLoader(newClassLoader);
                        shouldResetClassLoader = true;
                    }
		     		xmlDecoder = ReplyDecoder.open(bufferedInputStream, null, SchemaLookupResponse.class.getPackage().getName());
                    response = (SchemaLookupResponse) xmlDecoder.readObject();
                } finally {
                    if (shouldResetClassLoader) {
                        Thread.currentThread().setContextClassLoader(oldClassLoader);
                    }
                    if (xmlDecoder != null) {
                        xmlDecoder.close();
                    }
                }
                // Four outcomes follow: no decoded object, no response type, OKAY which returns
                // the content, or any other type which throws with the server's error message.
                if (response == null) {
                    throw new IOException(MESSAGES[14] + Thread.currentThread().getContextClassLoader());
                } else if(response.getResponseType() == null) {
					throw new IOException(MESSAGES[8]);
                } else if (response.getResponseType().equals(ResponseType.OKAY)) {
                    String xmlContent = response.getContent();
                    // The response's URL, not the requested one, becomes the system id; getBytes
                    // encodes the content with the platform default charset.
                    return createInputSource(publicId, response.getUrl(), new ByteArrayInputStream(xmlContent.getBytes()));
                } else {
                    throw new NegativeAcknowledgementException(response.getErrorMessage());
                }
            } else {
                throw new IOException(MESSAGES[5] + httpResponse.getStatusCode() + MESSAGES[2] + Utils.getContentString(httpResponse.getContentStream()));
            }
        } catch (Exception e) {
            // Every failure in this stage ends here, and the method then returns null.
            logError(e, MESSAGES[9] + systemId + "");
        } finally {
            // always close the connection
            if (client != null) {
                // finally runs even after the OKAY return, so the client is closed on success as
                // well as failure.
                client.closeConnection();
            }
        }
        return null;
    }

    private InputSource createInputSource(String publicId, String systemId, InputStream inputStream) {
        InputSource inputSource = new InputSource(inputStream);
        inputSource.setPublicId(publicId);
        inputSource.setSystemId(systemId);
        return inputSource;
    }

    private InputStream openResource(String resource) throws IOException {
        InputStream in = Resources.getResourceAsInputStream(resource);
        if (in == null) {
            throw new IOException(MESSAGES[1] + resource + "");
        }
        return in;
    }

    private void logError(Exception exception, String message) {
        if (Debug.isDebugMode(this)) {
            Debug.debug(message, exception);
        }
    }

    private void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example "C:\\x\\y.xsd" gives "y.xsd", and a string with neither separator is returned
     * unchanged.
     */
    private String stripPath(String schemaUrl) {
        String schemaFile = schemaUrl;

        int index = schemaFile.lastIndexOf('/');
        if (index == -1) {
            index = schemaFile.lastIndexOf('\\');
        }
        if (index != -1) {
            schemaFile = schemaFile.substring(index + 1);
        }
        return schemaFile;
    }
}
