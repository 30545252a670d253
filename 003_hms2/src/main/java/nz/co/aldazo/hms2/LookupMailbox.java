package nz.co.aldazo.hms2;

/**
 * <p>
 * Splits a full mailbox address into its mailbox part and its router part,
 * separated by the last '@'.
 * </p>
 *
 */
public class LookupMailbox {

    private String fullMailbox;
    private String router;
    private String mailbox;

    public LookupMailbox(String fullMailbox) {
        this.fullMailbox = fullMailbox;
        int atSignPos = fullMailbox.lastIndexOf("@");
        if(atSignPos == -1) {
            this.mailbox = fullMailbox;
        } else {
            this.mailbox = fullMailbox.substring(0, atSignPos);
            if(fullMailbox.length() > atSignPos + 1) {
                this.router = fullMailbox.substring(atSignPos + 1, fullMailbox.length());
            }
        }
    }

    /**
     * Returns the full mailbox address as provided in the original call to the constructor.
     *
     * @return
     *      The mailbox address originally provided
     */
    public String getFullMailbox() {
        return this.fullMailbox;
    }

    /**
     * Returns the router part of the mailbox address.
     *
     * @return
     *      The part after the last '@', or null if there is none
     */
    public String getRouter() {
        return this.router;
    }

    /**
     * Returns the mailbox, without the router part at the end.
     *
     * @return
     *      The mailbox, without the part after the last '@'.
     */
    public String getMailbox() {
        return this.mailbox;
    }
}
