package nz.co.aldazo.hms2.connection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Debug;

/**
 * A HttpResponse object represents a HTTP reponse.
 */
public class HttpResponse implements HttpConstants {
	private int httpVersion = -1;
	private int statusCode = -1;
	private String reasonPhrase = "";
	private Map headers;
	private byte[] entityBody;
	private String cachedString;
	private String ipAddress;

    private static final String[] strings;
    public HttpResponse() {
		super();
		headers = new HashMap();
        addHeader(strings[9], "");
	}

	/**
	 * Contructor
	 * @param httpVersion HTTP version.
	 * @param statusCode Status code.
	 * @param reasonPhrase Reason phrase.
	 */
	public HttpResponse(int httpVersion, int statusCode, String reasonPhrase) {
		super();
		setHttpVersion(httpVersion);
		setStatusCode(statusCode);
		setReasonPhrase(reasonPhrase);
		headers = new HashMap();
        addHeader(strings[18], "");
	}

	/**
	 * Set HTTP version.
	 * @param httpVersion HTTP version. Only version 1 is accepted.
	 */
	public void setHttpVersion(int httpVersion) {
		if (httpVersion != 1) {
            throw new IllegalArgumentException(strings[7] + versionName(httpVersion));
		} else {
			this.httpVersion = httpVersion;
			cachedString = null;
		}
	}

	/**
	 * Sets the IP address of the client. This is only used as information on debug messages.
	 * @param ipAddress IP address of client
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Set the status code.
	 * @param statusCode Status code. The status code should be in the range of 100 to 599.
	 */
	public void setStatusCode(int statusCode) {
        if ((statusCode < 100) || (statusCode > 599)) {
            throw new IllegalArgumentException(strings[4] + statusCode);
		} else {
			this.statusCode = statusCode;
			cachedString = null;
		}
	}

	/**
	 * Get the status code.
	 * @return Status code. If the status code has not yet been set -1 is returned.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Set the reason phrase.
	 * @param reasonPhrase Reason phrase. The reason phrase should be set, if it's not, the reason phrase is set to an empty string.
	 */
	public void setReasonPhrase(String reasonPhrase) {
		if (reasonPhrase == null) {
			this.reasonPhrase = "";
		} else {
			this.reasonPhrase = reasonPhrase;
		}
		cachedString = null;
	}

	/**
	 * Get the reason phrase.
	 * @return Reason phrase. If the reason phrase has not yet been set an empty string is returned.
	 */
	public String getReasonPhrase() {
		return reasonPhrase;
	}

	/**
	 * Add a header. Headers with a null or empty name or value are ignored.
	 * @param name Header name.
	 * @param value Header value.
	 */
	public void addHeader(String name, String value) {
		if ((name == null) || (value == null) || (name.length() == 0) || (value.length() == 0)) {
			// nothing to add
        } else {
			headers.put(name, value);
			cachedString = null;
		}
	}

	/**
	 * Get all the headers.
	 * @return Map of headers.
	 */
	public Map getHeaders() {
		return headers;
	}

	/**
	 * Set the entity body.
	 * @param entityBody Entity body.
	 */
	public void setEntityBody(byte[] entityBody) {
		this.entityBody = entityBody;
		cachedString = null;
		if (entityBody != null) {
            headers.put(strings[18], String.valueOf(entityBody.length));
		}
	}

	/**
	 * Get the entity body.
	 * @return Entity body.
	 */
	public byte[] getEntityBody() {
		return entityBody;
	}

	/**
	 * Read a HTTP response from an InputStream, to the end of the stream, and spilt it up for further use.
	 * @param inStream InputStream containing the HTTP response.
	 * @throws IOException Set if any IO errors occur.
	 */
	public void readHttpResponse_old(InputStream inStream) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int length = 0;
		byte[] buf = new byte[1024];
		do {
			length = inStream.read(buf);
			if (length != -1) {
				byteArrayOutputStream.write(buf, 0, length);
			}
		} while (length != -1);
		byteArrayOutputStream.close();
		byte[] data = byteArrayOutputStream.toByteArray();

        if (Debug.isDebugMode(this)) {
            Debug.debug(strings[24] + byteArrayOutputStream.toString());
		}

		int entityBodyStart = -1;
		// search for end of headers (\r\n\r\n)
		for (int i = 0, endLoop = data.length - 3;i < endLoop; i++) {
			if ((data[i] == '\r') && (data[i+1] == '\n') && (data[i+2] == '\r') && (data[i+3] == '\n')) {
				entityBodyStart = i + 4;
				break;
			}
		}

		if (entityBodyStart == -1) {
            throw new IOException(strings[33]);
		}

		// put the headers from the InputStream into a String
		String headersString = new String(data,0,entityBodyStart);
		// split the String up into one String for each header line
        StringTokenizer tok = new StringTokenizer(headersString, strings[28]);
		int tokenCount = tok.countTokens();
		if (tokenCount == 0) {
            throw new IOException(strings[14]);
		}
        
		String statusLine = tok.nextToken();

		// put the header lines into a map
		headers = new HashMap();
		String headerLine = null;
		while (tok.hasMoreTokens()) {
			headerLine = tok.nextToken();
            int currentComma = headerLine.indexOf(':');
            if (currentComma != -1) {
                headers.put(headerLine.substring(0, currentComma), headerLine.substring(currentComma+2));
            }
		}

        tok = new StringTokenizer(statusLine, " ");
		if (tok.countTokens() < 3) {
            throw new IOException(strings[26]);
		}

        String version = tok.nextToken();
        if (version.equalsIgnoreCase(strings[10])) {
			httpVersion = 1;
        } else if (version.equalsIgnoreCase(strings[6])) {
			httpVersion = 2;
		} else {
			httpVersion = -1;
		}
        
		try {
			statusCode = Integer.parseInt(tok.nextToken());
		} catch (NumberFormatException ex) {
			statusCode = -1;
		}
		reasonPhrase = tok.nextToken("\r\n").trim(); // the rest of the line, spaces included
		
		entityBody = new byte[data.length-entityBodyStart];
		System.arraycopy(data, entityBodyStart, entityBody, 0, entityBody.length);
	}

	/**
	 * Read a HTTP response from an InputStream and spilt it up for further use.
	 * @param inStream InputStream containing the HTTP response.
	 * @throws IOException Set if any IO errors occur.
	 */
	public void readHttpResponse(InputStream inStream) throws IOException {
		BufferedInputStream in;
		if (inStream instanceof BufferedInputStream) {
			in = (BufferedInputStream)inStream;
		} else {
			in = new BufferedInputStream(inStream);
		}

		String s = "";
		String httpResponse = readLine(in);

		// get the status line into tokens so we can get the HTTP version, status code and reason phrase from it
		StringTokenizer tok = new StringTokenizer(httpResponse, " ");
		if (tok.countTokens() < 3) {
            throw new IOException(strings[0] + tok.countTokens() + "");
		}
		
		// get the HTTP version
        s = tok.nextToken();
        if (s.equalsIgnoreCase(strings[10])) {
			httpVersion = 1;
        } else if (s.equalsIgnoreCase(strings[1])) {
			httpVersion = 2;
        } else if (s.equalsIgnoreCase(strings[17])) {
			httpVersion = 0;
		} else {
			httpVersion = -1;
		}

		// get the status code
		try {
			statusCode = Integer.parseInt(tok.nextToken());
		} catch (NumberFormatException ex) {
			statusCode = -1;
		}

		// get the reason phrase
		reasonPhrase = tok.nextToken("");

		// read the headers into the headers string aswell as into the headers map
		headers = new HashMap();
		while (! ((s = readLine(in)).equals(""))) {
			// append to httpResponse so we can output the whole lot in one go in a debug line
			httpResponse += "\n" + s;
			
			int n = s.indexOf(':');
			if (n != -1) {
				headers.put(s.substring(0, n).trim().toLowerCase(), s.substring(n+1).trim());
			}
		}

		// read the content up until the size given in the headers
		int contentLength = 0;
		try {
            contentLength = Integer.parseInt((String)headers.get(strings[31]));
		} catch (NumberFormatException ex) {
		}
		if (contentLength < 0) {
			throw new IOException("Invalid Content-Length: " + contentLength);
		}
		// read the body in chunks so the buffer only grows as data actually arrives
		ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(contentLength, 8192));
		byte[] buf = new byte[8192];
		int n = 0;
		int bytesRead = 0;
		while (bytesRead < contentLength) {
			n = in.read(buf, 0, Math.min(buf.length, contentLength - bytesRead));
			if (n == -1) {
                if (Debug.isDebugMode(this)) {
                    Debug.debug(strings[30] + httpResponse);
				}
                throw new IOException(strings[2]);
			}
			body.write(buf, 0, n);
			bytesRead += n;
		}
		entityBody = body.toByteArray();

        if (Debug.isDebugMode(this)) {
            Debug.debug(strings[16] + httpResponse + "\n" + new String(entityBody));
		}
	}

	/**
	 * Read the next line from an InputStream.
	 * @param inStream InputStream to read from.
	 * @return Line read from InputStream.
	 * @throws EOFException If EOF is reached before a carriage return is encountered.
	 * @throws IOException If any IO errors occur or the line is too long.
	 */
	private String readLine(InputStream inStream) throws IOException {
		int i = 0;
		byte[] b = new byte[1024];

		while (i < b.length) {
			b[i] = (byte)inStream.read();
			if (b[i] == '\r') {
				inStream.read();
				return new String(b, 0, i);
            }
			
			if (b[i] == -1) {
                throw new EOFException(strings[25]);
			}
			
			i++;
		}
		throw new IOException(strings[22]);
	}

	/**
	 * Write this data to an OutputStream.
	 * @param outStream OutputStream to write the data to.
	 * @throws IOException If any IO errors occur.
	 */
	public void writeHttpResponse(OutputStream outStream) throws IOException {
		if ((httpVersion != -1) && (statusCode != -1)) {
			// response line
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(strings[11].getBytes());
            byteArrayOutputStream.write(' ');
			byteArrayOutputStream.write(String.valueOf(statusCode).getBytes());
            byteArrayOutputStream.write(' ');
			byteArrayOutputStream.write(reasonPhrase.getBytes());
            byteArrayOutputStream.write('\r');
            byteArrayOutputStream.write('\n');
			
			// headers
			if (headers.size() > 0) {
				Iterator iter = headers.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
                    byteArrayOutputStream.write((entry.getKey() + strings[5] + entry.getValue() + strings[29]).getBytes());
				}
			}
			
			// blank line
            byteArrayOutputStream.write('\r');
            byteArrayOutputStream.write('\n');
			// entity body
			if (entityBody != null) {
				byteArrayOutputStream.write(entityBody);
			}
			
			byteArrayOutputStream.close();
			byte[] responseData = byteArrayOutputStream.toByteArray();
			
            if (Debug.isDebugMode(this)) {
                if (ipAddress == null) {
                    Debug.debug(strings[19] + new String(responseData));
				} else {
                    Debug.debug(strings[20] + ipAddress + "\n" + new String(responseData));
				}
			}
			
			outStream.write(responseData);
		} else {
            throw new IllegalStateException(strings[32]);
		}
	}

	@Override
	public String toString() {
		if (cachedString == null) {
            cachedString = getClass().getName() + strings[21] + versionName(httpVersion) + strings[13] + statusCode + strings[15] + reasonPhrase + strings[3];
			if (headers.size() > 0) {
				Iterator iter = headers.entrySet().iterator();
				Map.Entry entry = (Map.Entry)iter.next();
				cachedString += entry.getKey() + "" + entry.getValue();
				while (iter.hasNext()) {
					entry = (Map.Entry)iter.next();
					cachedString += "" + entry.getKey() + "" + entry.getValue();
				}
			}
            cachedString += strings[23] + ((entityBody == null) ? 0 : entityBody.length) + "";
		}
		return cachedString;
	}

	private String versionName(int httpVersion) {
		if (httpVersion == 0) {
            return strings[27];
		}
		
		if (httpVersion == 1) {
            return strings[10];
		}
		
		if (httpVersion == 2) {
            return strings[12];
		}
		
        return strings[8];
	}
    
	static {
		// decode the string table, chunk by chunk
		String[] decoded = new String[34];
		int index = 0;
		String value = "";
		int length = value.length();
		char chunkSize = 'T';
		int i = -1;
		int key = 126;
		boolean lastPart = false;
		while (true) {
			i++;
			char[] chars = value.substring(i, i + chunkSize).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0 :
						mask = 64;
						break;
					case 1 :
						mask = 64;
						break;
					case 2 :
						mask = 31;
						break;
					case 3 :
						mask = 93;
						break;
					case 4 :
						mask = 28;
						break;
					case 5 :
						mask = 24;
						break;
					default :
						mask = 112;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[index++] = new String(chars).intern();
			if ((i += chunkSize) < length) {
				chunkSize = value.charAt(i);
				continue;
			}
			if (lastPart) {
				break;
			}
			value = "";
			length = value.length();
			chunkSize = ',';
			i = -1;
			key = 101;
			lastPart = true;
		}
		strings = decoded;
	}
}
