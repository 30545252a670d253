/*
 * Decides whether a stored message should pass a filter. It accepts a URL only when the stored
 * content deserializes to a MessageProxy that is not an AcknowledgementProxy. The store is
 * supplied at construction and queried on every accept call. Any failure while retrieving,
 * deserializing or casting yields false, and the failure is logged in debug mode under a tag
 * decoded at class load.
 */
package nz.co.aldazo.hms2.client.task;

import java.net.URL;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.FileUtils;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageFilter;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageStore;

class MessageProxyFilter implements MessageFilter {

    private final static String debugTag;

    static {
        // Decodes the packed debug tag
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            // The key is chosen by character position modulo 7.
            switch (index % 7) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 33;
                    break;
                case 4:
                    key = 53;
                    break;
                case 5:
                    key = 20;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        debugTag = new String(chars).intern();
    }
    
    /**
     * Set once by the constructor and read on every accept call.
     */
    private MessageStore store;
    
    MessageProxyFilter(MessageStore store){
        super();
        this.store=store;
    }
    
    public boolean accept(URL url){
        try {        
            // Content that is not a MessageProxy fails this cast and ends up in the catch block. A
            // null result passes the cast, fails instanceof and is accepted.
            MessageProxy message=(MessageProxy) FileUtils.deserialize(store.retrieve(url));
            return (!(message instanceof AcknowledgementProxy));
        } catch (Exception ex){
            if (Debug.isDebugMode(this)){
                Debug.debug(debugTag, ex);
            }        
            // This method should never throw an exception on general
            // circumstances, and should simply return false, regardless of whether there is an
            // error.
        }
        // Reached only after an exception.
        return false;
    } 
}
