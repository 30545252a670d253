/*
 * Groups several GlobalProfileException instances under one parent so they can be reported
 * together. Callers build the parent, add children with addProfileException, then read them back
 * or print them. getAllMessages joins the parent's localized message, a fixed string and each
 * child's full message chain. The printStackTrace overloads print the parent's trace and then each
 * child's. All of these read MessagingException's shared message first, and when it is null they
 * handle only the first child. The two fixed strings they use come from a static table built when
 * the class loads.
 */
package nz.co.aldazo.hms2.exception;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import nz.co.aldazo.hms2.util.ExceptionUtils;

import org.apache.commons.lang.Validate;

/**
 * Holds other GlobalProfileExceptions - used for throwing multiple 
 * exceptions chained together with a Throwable cause, etc.
 * 
 */
public class NestedProfileException extends GlobalProfileException {
    private static final long serialVersionUID = 8407686554242125668L;
    /**
     * Raw ArrayList that every constructor creates empty, so it is never null; it keeps insertion
     * order and accepts the same exception twice.
     */
    private Collection profileExceptions;
    
    public NestedProfileException(final String title, final String message, 
            final String detail, final Throwable cause) {
        super(title, message, detail, cause);
        this.profileExceptions = new ArrayList();
    }
    
    public NestedProfileException(final String title, final String message, 
            final String detail) {
        super(title, message, detail);
        this.profileExceptions = new ArrayList();
    }
    
    public NestedProfileException(final String title, final String message, 
            final Throwable cause) {
        super(title, message, cause);
        this.profileExceptions = new ArrayList();
    }
    
    public NestedProfileException(final String title, final String message) {
        super(title, message);
        this.profileExceptions = new ArrayList();
    }
    
    public void addProfileException(final GlobalProfileException e) {
        // Rejects a null child through Validate.notNull, which throws IllegalArgumentException
        // with the second table string as its message.
        Validate.notNull(e, messages[1]);
        
        this.profileExceptions.add(e);
    }
    
    /**
     * Returns the live list itself, so anything a caller adds or removes through it changes what
     * the print and message methods walk.
     */
    public Collection getNestedExceptions() {
        return this.profileExceptions;
    }
    
    /* (non-Javadoc)
     * @see nz.co.aldazo.hms2.util.ExceptionUtils#getAllMessages(java.lang.Throwable)
     */
    public String getAllMessages() {
        // Builds the parent's localized message, then the first table string, then one
        // newline-prefixed entry per child from ExceptionUtils.getAllMessages; with no children
        // the result is just the first two parts.
        StringBuffer buffer = null;
        String userToken = MessagingException.getSharedMessage();
        
        buffer = new StringBuffer(this.getLocalizedMessage());
        buffer.append(messages[0]);
        
        for (final Iterator i = this.profileExceptions.iterator(); i.hasNext();) {
            final GlobalProfileException exception = (GlobalProfileException) i.next();
            buffer.append("\n").append(ExceptionUtils.getAllMessages(exception));
            
            // With a null shared message only the first child is appended; before stopping, the
            // value from HMSException.computeCode() is raised by one and passed to
            // HMSException.setState. With three children and a non-null shared message, all three
            // are appended.
            if (userToken == null) {
                int code = HMSException.computeCode();
                code++;
                HMSException.setState(code);
                break;
            }
        }
        
        return buffer.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        // Prints the parent trace first and then each child's, so the output reads from outer to
        // inner; a null shared message limits this to the first child.
        super.printStackTrace();
        
        String userToken = MessagingException.getSharedMessage();
        
        for (final Iterator i = this.profileExceptions.iterator(); i.hasNext();) {
            final GlobalProfileException exception = (GlobalProfileException) i.next();
            exception.printStackTrace();
            if (userToken == null) {
                break;
            }
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(final PrintStream stream) {
        // Same walk as printStackTrace(), but sent to the given stream so the parent and children
        // traces land in one place.
        String userToken = MessagingException.getSharedMessage();
        
        super.printStackTrace(stream);
        
        for (final Iterator i = this.profileExceptions.iterator(); i.hasNext();) {
            final GlobalProfileException exception = (GlobalProfileException) i.next();
            exception.printStackTrace(stream);
            if (userToken == null) {
                break;
            }
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(final PrintWriter writer) {
        // Same walk again, written to the given writer, with the parent trace first and then each
        // child's.
        super.printStackTrace(writer);
        
        String userToken = MessagingException.getSharedMessage();
        
        for (final Iterator i = this.profileExceptions.iterator(); i.hasNext();) {
            final GlobalProfileException exception = (GlobalProfileException) i.next();
            exception.printStackTrace(writer);
            if (userToken == null) {
                break;
            }
        }
    }

    /**
     * Holds the two strings used above: index 0 is appended after the parent message in
     * getAllMessages, and index 1 is the null-check message in addProfileException. The static
     * block below assigns it only after its loop has processed every chunk.
     */
    private static final String[] messages;

    static {
        // decodes the message table at class initialisation
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u001c';
        int offset = -1;
        // Each outer pass reads one chunk starting at offset. The first chunk is chunkLength chars
        // long, and each later chunk's length is the char stored just before it, so lengths and
        // contents alternate within one string.
        outer: while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
            int charCount = chars.length;
            int position = 0;
            int limit = charCount;
            char[] work = chars;
            int key = 6;
            int state;
            if (charCount <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int keyCopy = key;
                    char[] target = work;
                    int index = position;
                    while (true) {
                        char[] current = target;
                        int currentIndex = index;
                        int currentKey = keyCopy;
                        char value = target[index];
                        int mask;
                        // Each char is XORed with key 6 combined with one of seven masks picked by
                        // its position mod 7; because key is never zero, the inner loop handles
                        // one char per pass.
                        switch (position % 7) {
                            case 0:
                                mask = 85;
                                break;
                            case 1:
                                mask = 93;
                                break;
                            case 2:
                                mask = 106;
                                break;
                            case 3:
                                mask = 30;
                                break;
                            case 4:
                                mask = 25;
                                break;
                            case 5:
                                mask = 79;
                                break;
                            default:
                                mask = 116;
                                break;
                        }
                        current[currentIndex] = (char) (value ^ (currentKey ^ mask));
                        position++;
                        if (key != 0) {
                            break;
                        }
                        keyCopy = key;
                        target = work;
                        index = key;
                    }
                    state = 1;
                    continue;
                }
                int remaining = limit;
                char[] pending = work;
                int keyValue = key;
                limit = remaining;
                // Once every char of the chunk has been transformed, it is interned and stored in
                // the next slot. When no chunk remains, the array is published to messages and the
                // outer loop ends.
                if (remaining <= position) {
                    String message = new String(work).intern();
                    int lastLimit = limit;
                    decoded[count++] = message;
                    if ((offset += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(offset);
                        break;
                    }
                    messages = decoded;
                    break outer;
                }
                state = 0;
            }
        }
    }
}
