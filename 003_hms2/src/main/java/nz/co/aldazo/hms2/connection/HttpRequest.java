/*
 * Models one HTTP request: the request line (method, URI, version), a header map, an entity body,
 * lazily parsed query parameters and a cached text form. readHttpRequest fills these fields from a
 * stream by parsing the request line, then the header lines up to a blank line, then exactly the
 * number of body bytes that a header value gives. writeHttpRequest serialises them back into one
 * buffer. Each literal it matches or writes comes from the static strings table, which is filled
 * once when the class loads. Method and version are kept as small int codes, with -1 for
 * unrecognised.
 */
package nz.co.aldazo.hms2.connection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.HMSException;

/**
 * Instances are mutable and unsynchronised, and every reader, writer and setter works on the same
 * fields.
 */
public class HttpRequest implements HttpConstants {

    // httpRequest facts.
    private int method = -1;
    /**
     * When readHttpRequest builds this from a request line that does not start with strings[3], it
     * prefixes strings[19] so that a relative path still forms an absolute URL.
     */
    private URL requestURI;
    /**
     * Holds 0, 1 or 2 for the three version strings the parsers match, and -1 otherwise.
     */
    private int httpVersion = -1;
    /**
     * Keys are trimmed and lower-cased by readHttpRequest but kept as given by addHeader and
     * readHttpRequest_old, so lookups depend on which path filled the map.
     */
    private Map headers = new HashMap();
    private byte[] entityBody;
    /**
     * Null until getQueryParameters first builds it; the read methods set it back to null after
     * replacing requestURI.
     */
    private Map queryParameters;
    /**
     * Memo for toString; setRequestURI, setHttpVersion, addHeader and setEntityBody clear it,
     * while setMethod and the read methods leave it unchanged.
     */
    private String cachedString;
    // debug info.
    private String ipAddress;

    public void setMethod(int method) {
        this.method = method;
    }

    public void setIpAddress(String adr) {
        this.ipAddress = adr;
    }

    public int getMethod() {
        return method;
    }

    public void setRequestURI(URL requestURI) {
        this.requestURI = requestURI;
        this.cachedString = null;
    }

    public URL getRequestURI() {
        return requestURI;
    }

    public void setHttpVersion(int httpVersion) {
        this.httpVersion = httpVersion;
        this.cachedString = null;
    }

    public int getHttpVersion() {
        return httpVersion;
    }

    /**
     * A null or empty name or value is silently ignored; a repeated name replaces the earlier
     * value.
     */
    public void addHeader(String header, String value) {
        if (header == null || value == null || header.length() == 0 || value.length() == 0)
            return;
        headers.put(header, value);
        cachedString = null;
    }

    /**
     * return all the headers and their associated values.
     * specifically returns a map that maps: header names, to values.
     */
    public Map getHeaders() {
        // Returns the live map, so changes made through it take effect directly and do not clear
        // the toString cache.
        return headers;
    }

    public void setEntityBody(byte[] entityBody) {
        this.entityBody = entityBody;
        cachedString = null;
    }

    public byte[] getEntityBody() {
        return entityBody;
    }

    /**
     * Needs requestURI to be set. The map is built on the first call from the text after the first
     * '?', and later calls return that same map.
     */
    public Map getQueryParameters() {
        if (queryParameters == null) {
            queryParameters = new HashMap();
            String requestURIString = requestURI.toString();
            int indexOfQuestionMark = requestURIString.indexOf('?');
            // A URI with no '?', or with '?' as its last character, gives an empty map.
            if (indexOfQuestionMark == -1 || indexOfQuestionMark == requestURIString.length() - 1)
                requestURIString = "";
            else
                requestURIString = requestURIString.substring(indexOfQuestionMark + 1);
            StringTokenizer st = new StringTokenizer(requestURIString, "");
            while (st.hasMoreTokens()) {
                String param = st.nextToken();
                int indexOfEquals = param.indexOf('=');
                // A token is skipped if it has no '=', starts with '=' (empty name) or ends with
                // '=' (empty value). For example, "Id=7" is stored as "id" → "7", because names
                // are lower-cased.
                if (indexOfEquals < 1 || indexOfEquals == param.length() - 1)
                    continue;
                queryParameters.put(param.substring(0, indexOfEquals).toLowerCase(), param
                    .substring(indexOfEquals + 1));
            }
        }

        return queryParameters;
    }

    /**
     * Older parser that buffers the whole request first. It keeps reading while available()
     * reports waiting bytes, so it only sees what has already arrived, and it takes everything
     * after the blank line as the body.
     */
    public void readHttpRequest_old(InputStream in)
        throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte data[] = new byte[1024];
        int size;
        do {
            if ((size = in.read(data)) != -1) {
                baos.write(data, 0, size);
            }
        } while (in.available() > 0);
        baos.close();
        byte requestBytes[] = baos.toByteArray();
        // find header/entity boundary.
        int indexOfHeaderEnd = -1;
        // The scan stops 3 bytes short so that i + 3 stays in bounds when looking for the CR LF CR
        // LF byte sequence.
        int length = requestBytes.length - 3; // -3 for safety.
        for (int i = 0; i < length; i++) {
            if (requestBytes[i] == (byte) 13 &&
                requestBytes[i + 1] == (byte) 10 &&
                requestBytes[i + 2] == (byte) 13 && requestBytes[i + 3] == (byte) 10) {
                // Points just past the blank line. For example, a CR LF CR LF starting at index 40
                // makes the body start at 44.
                indexOfHeaderEnd = i + 4;
                break;
            }
        }
        if (indexOfHeaderEnd == -1)
            throw new IOException(strings[20]);
        String headerString = new String(requestBytes, 0, indexOfHeaderEnd);
        StringTokenizer stHeaders = new StringTokenizer(headerString, strings[5]);
        if (stHeaders.countTokens() == 0)
            throw new IOException(strings[6]);
        String firstHeaderLine = stHeaders.nextToken();
        // setup the mapped headers.
        headers = new HashMap();
        while (stHeaders.hasMoreTokens()) {
            String headerLine = stHeaders.nextToken();
            // get the index of :
            int indexOfColonSpace = headerLine.indexOf(':');
            if (indexOfColonSpace == -1)
                continue;
            // The value starts two characters after the colon, which assumes one space. For
            // example, "Host: a" gives "Host" → "a".
            headers.put(headerLine.substring(0, indexOfColonSpace), headerLine
                .substring(indexOfColonSpace + 2));
        }
        // process first line of method/uri/httpVersion
        StringTokenizer stHeader = new StringTokenizer(firstHeaderLine, " ");
        if (stHeader.countTokens() != 3)
            throw new IOException(strings[41]);
        String methodString = stHeader.nextToken();
        if (methodString.equalsIgnoreCase(strings[30]))
            method = 10;
        else if (methodString.equalsIgnoreCase(strings[18]))
            method = 11;
        else if (methodString.equalsIgnoreCase(strings[12]))
            method = 9;
        else
            method = -1;
        // process the uri.
        try {
            // Unlike readHttpRequest, this path URL-decodes the target with the single-argument
            // decode before building the URL.
            String requestURIString = URLDecoder.decode(stHeader.nextToken());
            if (!requestURIString.startsWith(strings[34]))
                this.requestURI = new URL(strings[24] + requestURIString);
            else
                this.requestURI = new URL(requestURIString);
        } catch (Exception ex) {
            throw new IOException(strings[37]);
        }
        this.queryParameters = null;
        // process the version.
        String httpVersionString = stHeader.nextToken();
        if (httpVersionString.equalsIgnoreCase(strings[8]))
            httpVersion = 1;
        else if (httpVersionString.equalsIgnoreCase(strings[15]))
            httpVersion = 2;
        else if (httpVersionString.equalsIgnoreCase(strings[31]))
            httpVersion = 0;
        else
            httpVersion = -1;
        // create the entity body.
        entityBody = new byte[requestBytes.length - indexOfHeaderEnd];
        System.arraycopy(requestBytes, indexOfHeaderEnd, entityBody, 0, entityBody.length);
    }

    /**
     * Streaming parser. It reads CR-terminated lines one at a time, then reads exactly the body
     * length from the stream, so bytes after the body stay unread for whoever uses the stream
     * next.
     */
    public void readHttpRequest(InputStream suspectStream)
        throws IOException {
        // This result is taken once. When it is non-null, the header loop stops after one header
        // and the body loop stops after one read.
        HMSException[] loggedErrors = Timer.getErrors();
        // The stream is wrapped only when it is not already buffered, so single-byte reads in
        // readLine do not each go to the underlying stream.
        BufferedInputStream in = (suspectStream instanceof BufferedInputStream) ? (BufferedInputStream) suspectStream
            : new BufferedInputStream(suspectStream);
        String entireRequestString = "";
        String firstHeaderLine = null;
        // read the headers.
        String headerString = null;
        try {
            headerString = readLine(in);
            // Collects the request line and header lines for the debug dump written at the end.
            firstHeaderLine = headerString;
            StringTokenizer stHeader = new StringTokenizer(headerString, " ");
            // The request line must split on spaces into exactly three tokens; otherwise the
            // exception message carries the token count.
            if (stHeader.countTokens() != 3)
                throw new IOException(strings[38]
                    + stHeader.countTokens() + "");
            // process the first line: method, uri and version.
            // process the method of this HttpRequest.
            String methodString = stHeader.nextToken();
            if (methodString.equalsIgnoreCase(strings[17]))
                method = 10;
            else if (methodString.equalsIgnoreCase(strings[7]))
                method = 11;
            else if (methodString.equalsIgnoreCase(strings[1]))
                method = 9;
            else
                method = -1;
            // process the uri.
            try {
                String requestURIString = stHeader.nextToken();
                if (!requestURIString.startsWith(strings[3]))
                    this.requestURI = new URL(strings[19] + requestURIString);
                else
                    this.requestURI = new URL(requestURIString);
            } catch (Exception ex) {
                throw new IOException(strings[33]);
            }
            this.queryParameters = null;
            // process the version.
            String httpVersionString = stHeader.nextToken();
            if (httpVersionString.equalsIgnoreCase(strings[8]))
                httpVersion = 1;
            else if (httpVersionString.equalsIgnoreCase(strings[15]))
                httpVersion = 2;
            else if (httpVersionString.equalsIgnoreCase(strings[31]))
                httpVersion = 0;
            else
                httpVersion = -1;
        } catch (EOFException eofex) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[22], eofex);
            }
            // An end of stream during the request line is logged in debug mode, then reported to
            // the caller as a plain EOFException without the original message.
            throw new EOFException();
        }
        // The map is replaced rather than cleared, so maps that callers got earlier from
        // getHeaders keep their old contents.
        headers = new HashMap();
        // do the remaining headers.
        while (!(headerString = readLine(in)).equals("")) {
            firstHeaderLine = firstHeaderLine + "\n" + headerString;
            // get the index of :
            int indexOfColonSpace = headerString.indexOf(':');
            // Lines without a colon are kept in the debug text but not stored as headers.
            if (indexOfColonSpace != -1) {
                headers.put(
                    headerString.substring(0, indexOfColonSpace).trim().toLowerCase(),
                    headerString.substring(indexOfColonSpace + 1).trim()
                );
            }
            if (loggedErrors != null)
                break;
        }
        int contentLength = 0;
        try {
            // A missing header makes get return null, and parseInt(null) throws
            // NumberFormatException, so a request without it is read with a length of 0 and an
            // empty body.
            contentLength = Integer.parseInt((String) headers.get(strings[14]));
        } catch (NumberFormatException nfex) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[26], nfex);
            }
        }
        // The buffers below are sized from this value, so a negative length is rejected before
        // they are allocated.
        if (contentLength < 0) {
            throw new IOException("Invalid Content-Length: " + contentLength);
        }
        // read entity bytes, growing the body as the data arrives.
        ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(contentLength, 8192));
        byte[] chunk = new byte[Math.min(contentLength, 8192)];
        int inc;
        int index = 0;
        while (index < contentLength) {
            // Each read is capped at the bytes still owed, so the stream is never read past the
            // body.
            inc = in.read(chunk, 0, Math.min(chunk.length, contentLength - index));
            // A stream that ends before the declared length is reached fails instead of returning
            // a short body.
            if (inc == -1) {
                throw new IOException(strings[32]);
            }
            body.write(chunk, 0, inc);
            index += inc;
            if (loggedErrors != null) {
                break;
            }
        }
        entityBody = body.toByteArray();
        // Body bytes are turned into text with the platform default charset, and only for the
        // debug output.
        entireRequestString = firstHeaderLine + "\n" + new String(entityBody);
        if (Debug.isDebugMode(this)) {
            if (ipAddress != null) {
                Debug.debug(strings[11] + ipAddress + "\n" + entireRequestString);
            } else
                Debug.debug(strings[23] + entireRequestString);
        }
    }

    /**
     * Reads bytes up to a carriage return and returns them as text without it. It consumes one
     * more byte, expected to be the line feed, so an empty string means a blank line.
     */
    private String readLine(InputStream in)
        throws IOException {
        byte b[] = new byte[1024];
        HMSException[] loggedErrors = Timer.getErrors();
        // assumes an on-demand byte array is not too much
        // over-head for a request. assumes init to 0's.
        for (int i = 0; i < b.length; i++) {
            // in.read() returns -1 at end of stream, which the byte cast keeps as -1 for the check
            // below.
            b[i] = (byte) in.read();
            if (b[i] == (byte) '\r') {
                in.read();
                return new String(b, 0, i);
            }
            // -1 is the indicator of empty streams.
            if (b[i] == -1)
                throw new EOFException(strings[40]);
            if (loggedErrors != null) {
                break;
            }
        }
        // Reached when 1024 bytes pass without a carriage return, or after the early break, so
        // longer lines always fail.
        throw new IOException(strings[9]);
    }

    /**
     * Needs requestURI to be set. The whole request is built in memory and then given to out in a
     * single write call.
     */
    public void writeHttpRequest(OutputStream out)
        throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // write the initial line.
        if (method == 10) {
            baos.write(strings[30].getBytes());
        } else if (method == 9) {
            baos.write(strings[12].getBytes());
        } else {
            baos.write(strings[18].getBytes());
        }
        baos.write((byte) ' ');
        // getFile() yields the path plus any query, so the host part of the stored URL is not
        // written.
        baos.write(requestURI.getFile().getBytes());
        baos.write((byte) ' ');
        // write the http version.
        baos.write(strings[8].getBytes());
        baos.write((byte) 13);
        baos.write((byte) 10);
        if (headers.size() > 0) {
            Iterator iter = headers.entrySet().iterator();
            Map.Entry me;
            while (iter.hasNext()) {
                me = (Map.Entry) iter.next();
                baos.write((me.getKey() + strings[25] + me.getValue() + strings[36]).getBytes());
            }
        }
        // This CR LF ends the header block; with no headers it directly follows the request line.
        baos.write((byte) 13);
        baos.write((byte) 10);
        if (entityBody != null) {
            baos.write(entityBody);
        }
        baos.close();
        byte[] bytes = baos.toByteArray();
        // write data to outputstream.
        if (Debug.isDebugMode(this)) {
            Debug.debug(strings[13] + new String(bytes));
        }
        out.write(bytes);
    }

    @Override
    public String toString() {
        // A cached value is returned as is, so it reflects the state at the time it was built
        // unless a clearing setter ran since.
        if (cachedString != null)
            return cachedString;
        cachedString = getClass().getName() +
            strings[27] +
            methodName(method) +
            strings[35] +
            ((requestURI == null) ? "" : requestURI.toString()) +
            strings[2] + httpVersionName(httpVersion) + strings[28];
        if (headers.size() > 0) {
            Iterator it = headers.entrySet().iterator();
            // The first entry is taken before the loop so that the separator goes only between
            // entries.
            Map.Entry me = (Map.Entry) it.next();
            cachedString += me.getKey() + "" + me.getValue();
            while (it.hasNext()) {
                me = (Map.Entry) it.next();
                cachedString += "" +
                    me.getKey() + "" + me.getValue();
            }
        }
        cachedString +=
            strings[16] +
            ((entityBody == null) ? 0 : entityBody.length) + "" +
            "";
        return cachedString;
    }

    /**
     * Codes 10, 11 and 12 have their own names, and any other code, including -1, gets
     * strings[10].
     */
    private String methodName(int mn) {
        if (mn == 10)
            return strings[30];
        if (mn == 11)
            return strings[18];
        if (mn == 12)
            return strings[39];
        return strings[10];
    }

    /**
     * Versions 0, 1 and 2 have names, and anything else gets strings[21].
     */
    private String httpVersionName(int hvn) {
        if (hvn == 0)
            return strings[0];
        if (hvn == 1)
            return strings[29];
        if (hvn == 2)
            return strings[4];
        return strings[21];
    }

    /**
     * Filled once in the static block below; every literal the parsers and writers compare or emit
     * is read from here by index.
     */
    private static final String strings[] = new String[42];

    static {
        String encoded = "";
        char skip = 8;
        int start = -1,
            length = encoded.length(),
            strCount = 0,
            xor = 89;
        boolean lastPart = false;
        char[] chards;
        int index;
        int mask;
        String finalString;
        while (true) {
            // Each pass takes skip characters after the current position. The pre-increment moves
            // past the length character that follows the previous chunk.
            chards = encoded.substring(++start, start + skip).toCharArray();
            index = 0;
            // the first character is always decoded, the rest while any remain
            do {
                // The key for a character depends on its position within the chunk modulo 7, so
                // the same character decodes differently at different positions.
                switch (index % 7) {
                    case 0:
                        mask = 94;
                        break;
                    case 1:
                        mask = 109;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 70;
                        break;
                    case 5:
                        mask = 31;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                // Each character is XORed with the segment's xor value combined with the
                // positional mask.
                chards[index] = (char) (chards[index] ^ (xor ^ mask));
                index++;
            } while (index < chards.length);
            finalString = new String(chards).intern();
            strings[strCount++] = finalString;
            // The character right after a chunk gives the length of the next chunk. When it is
            // past the end, the segment is finished.
            if ((start += skip) < length) {
                skip = encoded.charAt(start);
                continue;
            }
            // There are two segments. After the first, the loop restarts on the second with a
            // fixed first length of 22 and xor 74, and it stops when the second is done.
            if (lastPart) {
                break;
            }
            encoded = "";
            length = encoded.length();
            skip = 22;
            start = -1;
            xor = 74;
            lastPart = true;
        }
    }
}
