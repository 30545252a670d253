package nz.co.aldazo.hms2.httpclient;

import java.io.InputStream;

/**
 * HttpResponse is a web response.
 */
public class HttpResponse {

	private String contentType;
    private String content;
    private InputStream contentStream;

    private int statusCode;

    private long lastModified;

	/**
	 * Class constructor.
	 * 
	 * @param statusCode the response code
	 * @param contentType Content-Type of the response
	 * @param content the response content
	 */
	public HttpResponse(int statusCode, String contentType, String content) {
		this.statusCode = statusCode;
		this.contentType = contentType;
		this.content = content;
	}

	/**
	 * Class constructor for stream based content.
	 * 
	 * @param statusCode the response code
	 * @param contentType the content type
	 * @param contentStream the input stream containing the data
	 */
	public HttpResponse(int statusCode,
                        String contentType, 
                        InputStream contentStream) 
	{
		this.statusCode = statusCode;
		this.contentType = contentType;
		this.contentStream = contentStream;
	}

	/**
	 * Gets the Content-Type of the HTTP response.
	 * 
	 * @return the Content-Type of the HTTP response
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Sets the Content-Type of the HTTP response.
	 * 
	 * @param contentType the Content-Type of the HTTP response
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return status code
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Sets the status code.
	 * @param statusCode the status code
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Gets the content of the HTTP response.
	 * 
	 * @return Returns the content of the HTTP response.
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Sets the content of the HTTP response.
	 * 
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

    /**
     * Returns the stream containing the content of the response.
     * 
     * @return the stream containing the content of the response
     */
    public InputStream getContentStream() {
        return contentStream;
    }

    /**
     * Sets the stream containing the content of the response.
     * 
     * @param contentStream the stream containing the content of the response
     */
    public void setContentStream(InputStream contentStream) {
        this.contentStream = contentStream;
    }


    /**
     * Gets the last modified time-stamp of the
     * document returned in the body of this response.
     * @return the last modified time-stamp
     */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Sets the last modified time-stamp of the document.
	 * @param lastModified the last modified time-stamp
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

}
