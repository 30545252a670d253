package nz.co.aldazo.hms2;

import nz.co.aldazo.hms2.exception.LDAPLookupException;
import nz.co.aldazo.hms2.exception.UnknownMailboxException;
import nz.co.aldazo.hms2.messaging.IMessaging;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * This interface defines the contract required to assign routing mailbox(s) to a message, based on
 * messaging spec(s).
 * 
 * The UnknownMailboxException is thrown from the getRecipientMailbox(IMessaging, MessageProxy) method.
 */
public interface IRouting {

    /**
     * Returns the recipient mailbox for the given message.
     */
    public String getRecipientMailbox(final IMessaging routine, final MessageProxy proxy) throws LDAPLookupException,
            UnknownMailboxException;

}
