package nz.co.aldazo.hms2.processor.message;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.ValidationErrorCollection;

import java.util.Date;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.exception.CommunicationException;
import nz.co.aldazo.hms2.exception.ConnectionException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.processor.FlatFileMessageProcessor;
import nz.co.aldazo.hms2.processor.Name;

/**
 *  This class is used to preform the message specific processing for the
 * diabetes specific messages.  This includes: 
 * <ul>
 *  <li>Setting the QRY responseTo tag of the proxy.</li>
 *  <li>Adding the sender details if they are missing</li>
 *  <li>Mapping the recipient code for the message to an alias</li>
 *  <li>Creating the NACK messages correctly.</li>
 * </ul>
 *
 */
public class DiabetesMessageProcessor extends FlatFileMessageProcessor {
    
    //Decrypted strings
    private static final String[] STRS;

    // Decodes the packed string table into STRS
    static {
        String[] decoded = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = 'E';
        int pos = -1;
        decode: while (true) {
            int seed = 66;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                int passCopy = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int seedValue = seed;
                int mode;
                if (charCount <= 1) {
                    mode = 0;
                } else {
                    mode = 1;
                }
                while (true) {
                    if (mode != 0) {
                        int limitCopy = limit;
                        char[] bufferCopy = buffer;
                        int seedCopy = seedValue;
                        limit = limitCopy;
                        if (limitCopy <= charIndex) {
                            String value = new String(buffer).intern();
                            int limitValue = limit;
                            switch (currentPass) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(pos);
                                        break;
                                    }
                                    STRS = decoded;
                                    break decode;
                                default:
                                    decoded[count++] = value;
                                    if ((pos += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(pos);
                                        continue decode;
                                    }
                                    packed = "";
                                    packedLength = "".length();
                                    chunkLength = '\n';
                                    pos = -1;
                                    break;
                            }
                            seed = 114;
                            pos++;
                            chunk = packed.substring(pos, pos + chunkLength);
                            pass = 0;
                            break;
                        }
                        mode = 0;
                        continue;
                    }
                    int keyBase = seedValue;
                    char[] target = buffer;
                    int targetIndex = charIndex;
                    while (true) {
                        char[] targetChars = target;
                        int slot = targetIndex;
                        int base = keyBase;
                        char original = target[targetIndex];
                        int mask;
                        switch (charIndex % 7) {
                            case 0:
                                mask = 123;
                                break;
                            case 1:
                                mask = 112;
                                break;
                            case 2:
                                mask = 57;
                                break;
                            case 3:
                                mask = 38;
                                break;
                            case 4:
                                mask = 52;
                                break;
                            case 5:
                                mask = 16;
                                break;
                            default:
                                mask = 15;
                                break;
                        }
                        targetChars[slot] = (char) (original ^ (base ^ mask));
                        charIndex++;
                        if (seedValue != 0) {
                            mode = 1;
                            break;
                        }
                        keyBase = seedValue;
                        target = buffer;
                        targetIndex = seedValue;
                    }
                }
            }
        }
    }
    
    /**
     *  This is the default constructor.  
     *
     * @param  spec        The specification of the message that needs to be processed.
     * @see                nz.co.aldazo.hms2.messaging.MessageSpec
     *
     */
    public DiabetesMessageProcessor(MessageSpec spec) {
        super(spec);
    }

    /**
     *  This is the template method that implements the messaging requirements specific to the Diabetes messages.
     *
     * @param  proxy                                                             The message proxy to process.
     * @exception  nz.co.aldazo.hms2.exception.ProcessingException              If there are any problems during processing the message.
     * @exception  nz.co.aldazo.hms2.exception.CommunicationException           If there are any problems should be sent back to the sender.
     * @exception  nz.co.aldazo.hms2.exception.ConnectionException               If there are any problems connecting to the remote system.
     * @see                                                                      nz.co.aldazo.hms2.messaging.MessageProxy
     *
     */
    @Override
    public void doProcess(MessageProxy proxy) throws ProcessingException, CommunicationException, ConnectionException {
        try {
            //This will attempt to pad the message.  The difference between
            // this and the utility method pad is that rather than set the content
            // on the proxy it returns the padded content
            proxy.setContent(addNewLines(proxy.getContent()));        

            //Parse the content of the proxy into a message element tree
            MessageElement msg = parseMessage(new String(proxy.getContent()));
            
            validateMessage(msg);
            
            //Get the header element.
            MessageElement header = msg.getElementAt(0);

            //Find out if a responseTo field exists
            MessageElement responseTo = null;
            try {
                responseTo = msg.getElementAt(STRS[7]);
            }catch (Exception e){}//The rsd doesn't have a responseTo so just 
            //let it default to null, if the field is null the responseTo field 
            //on the proxy won't be set
                        
            //Set the recipient on the proxy
            setMessageProxyRecipient(header.getElementAt(0).getEncodedValue(), proxy);
                    
            //This will deal with the nack messages.
            if(msg.getName().equals(STRS[11])) {
                //Set the message type from the nack header
                proxy.setMessageType(header.getElementAt(1).getValue());
            }
            else {
                //Set the message type
                proxy.setMessageType(header.getElementAt(6).getValue());
                    
                //Set the message id
                proxy.setMessageID(header.getElementAt(7).getValue());
                    
            }
                    
            // a missing field is given empty, so an empty date is filled in
            if(header.getElementAt(5).getValue().length() == 0) {
                header.getElementAt(5).setValue(dateFormat.format(new Date()));
            }                
            
            if(proxy.getResponseTo() != null && responseTo != null) {
                //Set the query identifier
                proxy.setOtherInfo(responseTo.getElementAt(0).getValue());
            }
                    
            //RSD specific mapping adds the namespace specification if it is 
            // missing.
            checkNamespaceAlias(header, 2, proxy.getSender());
            //Map the recipient code to the correct DRS alias
            checkNamespaceAlias(header, 4, proxy.getRecipient());

            //Set the alias of the sender.
            setSenderAlias(new Name(header.getElementAt(2).getEncodedValue()), proxy);        

            //Set the content of the message
            proxy.setContent(msg.getValue().getBytes());
        } catch (ConnectionException e) {
            throw e;
        } catch (CommunicationException e) {
            throw e;
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(STRS[6], e);
            }
            if (e instanceof ProcessingException) {
                throw (ProcessingException) e;
            }
            throw new ProcessingException(STRS[3], e);
        }
    }

    /**
     *  Helper method to find out if a message element represents an acknowledgement message.
     *
     * @param  el  The element to test.
     * @return     True if the element is a NACK element else false.
     * @see        com.orion.symphonia3.MessageElement
     *
     */
    @Override
    protected boolean isAcknowledgement(MessageElement el) {
        return el.getName().equals(STRS[4]);
    }    

    /**
     *  This is the template method implementation for the Diabetes message processor.
     *
     * @param  proxy                                                           The message proxy to process.
     * @exception  nz.co.aldazo.hms2.exception.ProcessingException            If there is any problems during the deprocessing stage.
     * @exception  nz.co.aldazo.hms2.exception.ConnectionException              If there is any problems during the communication with the connector set in the message specification.
     * @see                                                                    nz.co.aldazo.hms2.messaging.MessageProxy
     *
     */
    @Override
    public void doDeprocess(MessageProxy proxy) throws ProcessingException, CommunicationException, ConnectionException {
        try {
            //This will attempt to pad the message.  The difference between
            // this and the utility method pad is that rather than set the content
            // on the proxy it returns the padded content
            proxy.setContent(addNewLines(proxy.getContent()));        
            
            //Parse the content of the proxy into a message element tree
            MessageElement msgEl = parseMessage(new String(proxy.getContent()));

            validateMessage(msgEl);
                    
            //Get the root header element
            MessageElement header = msgEl.getElementAt(0);
                    
            //Set message namespace alias
            checkNamespaceAlias(header, 0, proxy.getSender());
            
            //Set sender namespace alias
            checkNamespaceAlias(header, msgEl.getName().equals(STRS[11])?3:2, 
                proxy.getSender());
            
            //Set the recipient alias
            checkNamespaceAlias(header, 4, proxy.getRecipient());
                    
            //Set the proxy content
            proxy.setContent(msgEl.getValue().getBytes());
        } catch (ConnectionException e) {
            throw e;
        } catch (CommunicationException e) {
            throw e;
        } catch (Exception e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(STRS[8], e);
            }
            if (e instanceof ProcessingException) {
                throw (ProcessingException) e;
            }
            throw new ProcessingException(STRS[0], e);
        }
    }

    /**
     *  Helper method to create a nack message from the validation error collection.
     *
     * @param  msg                      The message the nack is responding to.
     * @param  errors                   The validation error collection, at this level only the first error is used
     * @param  proxy                    The message proxy that is being processed.
     * @return                          The message element for the nack to send back to the sender.
     * @exception  java.lang.Exception  If there are any problems during the creation of the nack.
     * @see                             com.orion.symphonia3.MessageElement
     * @see                             com.orion.symphonia3.ValidationErrorCollection
     *
     */
    @Override
    protected MessageElement createNackMessage(MessageElement msg, ValidationErrorCollection errors, MessageProxy proxy) throws Exception {
        return createNackMessage(msg, createErrorMessage(errors, msg), proxy);
    }

    /**
     *  This will create a message element tree for ack message in response to the msg.
     *
     * @param  msg                      The message that the nack is send in response to
     * @param  msgStr                   The error message for the ack message.
     * @param  proxy                    The message proxy to process.
     * @return                          The root element of the ack message to send back to the sender.
     * @exception  java.lang.Exception  If there is any problems creating the nack message.
     * @see                             com.orion.symphonia3.MessageElement
     *
    */
    @Override
    protected MessageElement createNackMessage(MessageElement msg, String msgStr, MessageProxy proxy) throws Exception {

        //Chop off any message that is too long
        if(msgStr.length() > 255)
            msgStr = msgStr.substring(0, 255);
        
        MessageElement ackEl = createMessage(STRS[11]);
        
        //Header of the message being responded to
        MessageElement msgHeader = msg.getElementAt(STRS[5]);
        
        //Populate the header element of the nack.
        MessageElement header = ackEl.getElementAt(STRS[10]);
        
        header.getElementAt(0).setValue(msgHeader.getElementAt(0).getValue());
        header.getElementAt(1).setValue(STRS[11]);
        header.getElementAt(2).setValue(STRS[2]);
        header.getElementAt(3).setValue(msgHeader.getElementAt(4).getValue());
        header.getElementAt(4).setValue(msgHeader.getElementAt(2).getValue());

        //Populate the details element of the nack.
        MessageElement details = ackEl.getElementAt(STRS[1]);
        
        details.getElementAt(0).setValue(STRS[12]);
        details.getElementAt(1).setValue(STRS[9]);
        details.getElementAt(2).setValue(msgStr);
        
        return ackEl;
        
    }
        
    /**
     *  Returns the path to the PCF file.
     *
     * @return    The PCF file path.
     *
     */
    @Override
    protected String getPCF() {
        return getPCF0();
    }

}
