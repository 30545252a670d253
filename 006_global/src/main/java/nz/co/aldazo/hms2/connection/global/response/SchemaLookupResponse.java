package nz.co.aldazo.hms2.connection.global.response;

/**
 * A schema found by the schema proxy: its content and the URL it was read from.
 */
public class SchemaLookupResponse extends ConnectionServiceResponseImpl {

    private String content;
    /**
     * Sent with the content so that callers know where it came from. Null until set.
     */
    private String url;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
