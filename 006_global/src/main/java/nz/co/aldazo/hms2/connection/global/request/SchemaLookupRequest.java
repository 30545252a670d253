package nz.co.aldazo.hms2.connection.global.request;

/**
 * Asks the schema proxy for a schema on behalf of a mailbox.
 */
public class SchemaLookupRequest extends ConnectionServiceRequestImpl {

    /**
     * Each field is wrapped as a RequestProperty so it is sent as its own request parameter. Both
     * stay null until set.
     */
    private RequestProperty mailbox;
    private RequestProperty schemaUrl;

    public RequestProperty getMailbox() {
        return mailbox;
    }

    public void setMailbox(RequestProperty mailbox) {
        this.mailbox = mailbox;
    }

    public RequestProperty getSchemaUrl() {
        return schemaUrl;
    }

    public void setSchemaUrl(RequestProperty schemaUrl) {
        this.schemaUrl = schemaUrl;
    }
}
