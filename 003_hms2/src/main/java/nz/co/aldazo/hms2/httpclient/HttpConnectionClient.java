package nz.co.aldazo.hms2.httpclient;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import net.zalnoren.IRequest;
import net.zalnoren.IResponse;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.Parameters;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.HMSException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * Provides pooling of HTTP connections. Pooled clients are shared per URL
 * endpoint (scheme, host and port); other clients are shared per user and
 * URL endpoint.
 * 
 * Reference counting is used so that nested open and close calls only shut
 * the underlying sender down once the last user closes the connection.
 * 
 * Request methods forward to the underlying HttpSender.
 */
public final class HttpConnectionClient {
    /**
     * Shared HttpConnectionClient instances. The key identifies the URL (or
     * user and URL) which each HttpConnectionClient corresponds to.
     */
    private static final Map cache = new HashMap();

    /**
     * HTTP servers URL.
     */
    private URL url = null;

    /**
     * User profile.
     */
    private UserProfile profile;

    /**
     * Number of times connection has been open. This is used for tracking
     * nested connections as well as caching purposes.
     */
    private int openCount = 0;

    /**
     * HttpSender instance.
     */
    private HttpSender sender = null;

    /**
     * Whether or not the HttpConnectionClient is stored within the global pool.
     */
    private boolean pooled = false;
    
    /**
	 * Restricted list of ciphers handed to the HTTP sender when the connection
	 * is opened. Only set when a non-empty list is given.
	 */
    private String[] restrictCipherSet;

	private HttpConnectionClient() {
	}

	/**
	 * Gets an HTTP connection for the given URL. If there exists a HTTP
	 * connection for the URL then use it, else create a new one.
	 * ThreadSafe.
	 * 
	 * @param s
	 *            request url
	 * @param pooled
	 *            flag indicating whether the connection is to be stored within
	 *            the global pool.
	 * @param profile
	 *            user profile
	 * @param cipherSet
	 *            restricted cipher set, may be null
	 * @return the connection client
	 * @throws URIException
	 */
    public synchronized static HttpConnectionClient getHttpConnectionClient(
    								String s, 
    								boolean pooled, 
    								UserProfile profile,
    								String[] cipherSet)
            																throws URIException
    {
    	Parameters.checkEmptyString(s, messages[6]);

        URL url = new URL(s);
        HttpConnectionClient obj = null;
        boolean b = HttpException.getStrings() != null;
        if (pooled) {
        	//get client from cache
            obj = (HttpConnectionClient) cache.get(url);
        }
        else {
        	if (profile != null) {
                if (profile.getName() != null) {
                    UserURL key = new UserURL(profile.getName(), url);
                	obj = (HttpConnectionClient) cache.get(key);
                }
           	}
        }
        
        if (obj == null) {
            //this is a new connection
            obj = new HttpConnectionClient();
            obj.url = url;
            obj.profile = profile;
            obj.pooled = pooled;
            
            if (cipherSet != null) {
            	if (cipherSet.length > 0) {
            		obj.restrictCipherSet = cipherSet;
            	}
            }
            
            if (pooled) {
            	//if connection is pooled place in the cache
            	cache.put(url, obj);
            	if (!b) {
            		return obj;
            	}
            }
            //cache by user and URL
            if (profile != null) {
            	if (profile.getName() != null) {
            		UserURL uu = new UserURL(profile.getName(), url);
            		cache.put(uu, obj);
            	}
            }
        }

		return obj;
	}

    /**
	 * Gets an HTTP connection for the given URL. If there exists a HTTP
	 * connection for the URL then use it, else create a new one.
	 * ThreadSafe.
	 * 
	 * @param s
	 *            request url
	 * @param pooled
	 *            flag indicating whether the connection is to be stored within
	 *            the global pool.
	 * @param profile
	 *            user profile
	 * @return the connection client
	 * @throws URIException
	 */
    public synchronized static HttpConnectionClient getHttpConnectionClient(
    								String s,
    								boolean pooled, 
    								UserProfile profile)
            																throws URIException
    {
		return getHttpConnectionClient(s, pooled, profile, null);
	}

    public String[] getRestrictCipherSet() {
    	return this.restrictCipherSet;
    }

	/**
	 * Opens the connection, or increments the open count if it is already
	 * open.
	 */
    public synchronized void openConnection() 
                                throws URIException, 
                                       GeneralSecurityException,
                                       nz.co.aldazo.hms2.exception.SecurityException
    {
        if (openCount > 0) {
            openCount++;
            return;
        }
        
        sender = HttpSenderUtils.createHttpSender(url.key, profile, getRestrictCipherSet());
        openCount = 1;
    }

	/**
	 * Closes the connection. Does nothing if the connection is not open;
	 * nested opens only decrement the open count.
	 */
    public synchronized void closeConnection() 
    {
        if (openCount < 1) {
            //do nothing if we have not opened the connection
            return;
        }

        if (openCount > 1) {
            //nested open, only decrement the count
            openCount--;
            return;
        }
    
        //we only close the connection if there is a valid http sender
        if (sender != null) {
            sender.closeConnection();
            sender = null;

            //if the given http connection is pooled then
            //remove it from the global pool
            if (pooled) {
                cache.remove(url);
            }
            if (!pooled || HttpException.getStrings() != null) {
                if (profile != null) {
                    if (profile.getName() != null) {
                        UserURL uu = new UserURL(profile.getName(), url);
                        cache.remove(uu);
                    }
                }
            }
        }
        openCount = 0;
    }

	/**
	 * Indicates whether or not a connection is already established.
	 * 
	 * @return true if the connection is open
	 */
	public boolean isConnected() {
        return (openCount != 0);
	}
    
    /**
     * Triggers an HTTP GET.
     * 
     * @param s the request
     * @return the http response
     * @throws HttpException 
     */
    public synchronized HttpResponse get(String s) throws HttpException {
        
        if (!isConnected())
            throw new IllegalStateException(messages[2]);
        return sender.get(s);
    }

    /**
     * Triggers an HTTP GET, optionally stream based.
     * 
     * @param s the request
     * @param bStream stream flag
     * @return the http response
     * @throws HttpException 
     */
    public synchronized HttpResponse get(String s, boolean bStream)
            throws HttpException {
        if (!isConnected()) {
            throw new IllegalStateException(messages[0]);
        }
        return sender.get(s, bStream);
    }

    /**
     * Triggers an HTTP GET with parameters, optionally stream based.
     * 
     * @param s the request
     * @param params request parameters
     * @param bStream stream flag
     * @return the http response
     * @throws HttpException 
     */
    public synchronized HttpResponse get(String s,
                                         NameValuePair[] params,
                                         boolean bStream) 
    													throws HttpException
    {
        if (!isConnected()) {
            throw new IllegalStateException(messages[0]);
        }
        return sender.get(s, params, bStream);
    }

    /**
     * Downloads the requested data to the requested local file.
     * 
     * @param s the request
     * @param localFile the local file to be downloaded
     * @return the http response
     * @throws HttpException 
     */
    public synchronized HttpResponse download(String s, String localFile) 
    														throws HttpException
    {
        if (!isConnected()) {
            throw new IllegalStateException(messages[0]);
        }
        return sender.download(s, localFile);
    }

    /**
     * Uploads the given files.
     * 
     * @param s the request
     * @param file   the files to be uploaded
     * @return the http response
     * @throws HttpException 
     */
    public synchronized HttpResponse fileUpload(String s, File[] file) 
    														throws HttpException
    {
        if (!isConnected()) {
            throw new IllegalStateException(messages[0]);
        }
        return sender.fileUpload(s, file);
    }

    /**
     * Triggers an HTTP POST.
     * 
     * @param object request object instance
     * @param s the request
     * @return the http response
     * @throws HttpException 
     */
    public synchronized HttpResponse post(IRequest object, String s)
            throws HttpException {
        HttpResponse hr = null;
        try {
            hr = sender.post(s, object);
        } catch (HttpException e) {
            //log this error then rethrow
            if (Debug.isDebugMode(HttpConnectionClient.class)) {
                Debug.debug(messages[5], e);
            }
            throw e;
        }
        return hr;
    }

    /**
     * Triggers an HTTP GET to send the given data.
     * 
     * @param s the request
     * @param data the data to be sent to the server
     * @return the http response
     * @throws HttpException 
     */
    public synchronized HttpResponse getStream(String s,
                                               NameValuePair[] data) 
    														throws HttpException
    {
        HttpResponse hr = null;
        try {
        	hr = sender.graGetStream(s, data);
        } catch (HttpException e) {
            //log this error then rethrow
            if (Debug.isDebugMode(HttpConnectionClient.class)) {
                Debug.debug(messages[7], e);
            }
            throw e;
        }
        return hr;
    }

    /**
     * Triggers an HTTP GET returning bytes.
     * 
     * @param s the request
     * @return the http response
     * @throws HttpException
     */
    public synchronized HttpResponse getBytes(String s) throws HttpException {
        HttpResponse httpResponse = null;
        try {
        	httpResponse = sender.graGetBytes(s, null);
        } catch (HttpException e) {
            //log this error then rethrow
            if (Debug.isDebugMode(HttpConnectionClient.class)) {
                Debug.debug(messages[3], e);
            }
            throw e;
        }
        return httpResponse;
    }

    /**
     * Sends a REST request to the server through the sender.
     * 
     * @param cls2 classes passed to the sender
     * @param cls1 class passed to the sender
     * @param request message
     * @param path the request path
     * @param debit flag passed to the sender
     * @return iresponse
     */
    public synchronized <T extends IResponse> T postRest(Class<?>[] cls2,
    									   Class<T> cls1,  
									       IRequest request, 
									       String path,
									       boolean debit)
					   throws JAXBException, IOException, 
					       	  HttpException, HMSException
	{
        if (!isConnected()) {
            throw new IllegalStateException(messages[0]);
        }
    	Exception ex = null;
        try {
            return sender.serviceREST(cls2, 
			       						  cls1, 
			       						  request, 
			       						  messages[1], 
			       						  path, 
			       						  debit);
        } 
        catch (Exception e) {
        	ex = e;
        }
        //log this error then rethrow
	    if (Debug.isDebugMode(HttpConnectionClient.class)) {
	        Debug.debug(messages[8], ex);
	    }
		if (ex instanceof IOException) {
		    throw (IOException) ex;
		} else 
		if (ex instanceof JAXBException) {
		    throw (JAXBException) ex;
		} else
	    if (ex instanceof HttpException) {
	        throw (HttpException) ex;
	    }
	    if (ex instanceof org.apache.commons.httpclient.HttpException) {
	        throw new HttpException(messages[4], ex);
	    }
	    throw new HMSException(ex);
	}
	    

	/**
	 * Gets reference to the underlying http client.
	 * 
	 * @return Http client, or null if there is no sender
	 */
    public synchronized HttpClient getHttpClient() {
        if (sender == null) {
            return null;
        }
        return sender.getHttpClient();
    }

	/**
	 * @return the underlying http sender
	 */
    public HttpSender getHttpSender() {
        return sender;
    }
    
    private static final String[] messages;

    //decodes one encoded chunk of the string table
    private static String decode(String s, int key) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 4;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 6;
                    break;
                case 4:
                    mask = 56;
                    break;
                case 5:
                    mask = 51;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
    
    private static final class URL {
        /**
         * URL scheme, lower-cased.
         */
        String scheme;
        
        /**
         * The host name of HTTP servers.
         */
        String host;
        
        /**
         * The port number at which the HTTP servers listens for incoming
         * requests.
         */
        int port;
        
        /**
         * Unique key representing this URL. This uniquely identifies a URL.
         */
        String key;

        private static final String[] urlStrings;

        static {
            String[] strings = new String[3];
            int count = 0;
            String data = "";
            int length = data.length();
            int chunk = 4;
            int pos = -1;
            while (true) {
                pos++;
                strings[count++] = decode(data.substring(pos, pos + chunk));
                if ((pos += chunk) < length) {
                    chunk = data.charAt(pos);
                    continue;
                }
                break;
            }
            urlStrings = strings;
        }

        //decodes one encoded chunk of this class's string table
        private static String decode(String s) {
            char[] chars = s.toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 64;
                        break;
                    case 1:
                        mask = 24;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    case 4:
                        mask = 21;
                        break;
                    case 5:
                        mask = 56;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (120 ^ mask));
                i++;
            } while (i < chars.length);
            return new String(chars).intern();
        }
    
        public URL(String url) throws URIException {
            URI uri = new URI(url);
            scheme = uri.getScheme();
            host = uri.getHost();
            port = uri.getPort();

            Parameters.checkEmptyString(scheme, urlStrings[1]);
            Parameters.checkEmptyString(host, urlStrings[0]);

            scheme = scheme.toLowerCase();
            key = new StringBuffer().append(scheme)
                                    .append(urlStrings[2])
                                    .append(host)
                                    .append("")
                                    .append(port).toString();
        }
    
        @Override
        public int hashCode() {
            return key.hashCode();
        }
    
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
    
            if (!(obj instanceof URL)) {
                return false;
            }
    
            URL url = (URL) obj;
            if (scheme.equals(url.scheme) && host.equals(url.host)
                && port == url.port)
                return true;
            else
                return false;
        }
    }
    

	private static final class UserURL {
        /**
         * Username.
         */
        String userName;
        
        /**
         * The URL of the HTTP servers.
         */
        URL url;
    
        public UserURL(String userName, URL url) {
            this.url = url;
            this.userName = userName;
        }
    
        @Override
        public int hashCode() {
            return (userName + url.key).hashCode();
        }
    
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
    
            if (!(obj instanceof UserURL)) {
                return false;
            }
    
            UserURL uu = (UserURL) obj;
            if (userName.equals(uu.userName) && url.equals(uu.url))
                return true;
            else
                return false;
        }
    }


static {
    String[] strings = new String[9];
    int count = 0;
    String data = "";
    int length = data.length();
    int chunk = '0';
    int pos = -1;
    int key = 24;
    boolean second = false;
    while (true) {
        pos++;
        strings[count++] = decode(data.substring(pos, pos + chunk), key);
        if ((pos += chunk) < length) {
            chunk = data.charAt(pos);
            continue;
        }
        if (second) {
            break;
        }
        //switch to the second encoded segment
        second = true;
        data = "";
        length = data.length();
        chunk = ';';
        pos = -1;
        key = 44;
    }
    messages = strings;
}
}
