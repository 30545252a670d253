/*
 * Imports a certificate carried by an incoming administrative message and reports the outcome
 * through getResult and getText. doDeprocess hands the message to importCertificate. That method
 * chooses a key identifier from the file name and builds a certificate from the content, which is
 * Base64-decoded first when it sits between two markers. It then passes the certificate to the
 * ClientSecurityHandler singleton for the recipient's user profile. Outgoing processing and
 * acknowledgement creation do nothing. All message and log text comes from the strings table that
 * the static initializer builds.
 */
package nz.co.aldazo.hms2.processor;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.swing.JComponent;
import javax.swing.JPanel;

import nz.co.aldazo.hms2.Debug;
import nz.co.aldazo.hms2.SystemProfile;
import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.FileException;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;
import nz.co.aldazo.hms2.security.ClientSecurityHandler;
import nz.co.aldazo.hms2.security.SecurityProvider;

import org.bouncycastle.util.encoders.Base64;

public class ClientCertificateMessageProcessor2 extends AdminMessageProcessor implements CertificateMessageProcessor {
    /**
     * Written only by importCertificate: true after the handler accepts a certificate, false when
     * a rejected certificate is absorbed in mode 0.
     */
    private boolean success;
    /**
     * Holds the handler's acceptance or rejection text from the last import; clear() sets it back
     * to null.
     */
    private String resultText;
    /**
     * Shared by every instance; getParameterEditor creates it lazily.
     */
    public static ParameterEditor parameterEditor;
    /**
     * Filled once by the static initializer; the code reads entries by fixed index.
     */
    private static final String[] strings;

    public ClientCertificateMessageProcessor2(MessageSpec messageSpec) {
        super(messageSpec);
    }

    /**
     * Clears internal state.
     */
    @Override
    public void clear() {
        // Any Throwable from clearing is swallowed and logged only in debug mode, so callers never
        // see a clear fail.
        try {
            super.clear();
            resultText = null;
        } catch (Throwable e) {
            if (Debug.isDebugMode(this)) {
                Debug.debug(strings[6], e);
            }
        }
    }

    /**
     * Returns the result of the execution of the processor.
     * 
     * @return true if the processor completed successfully, otherwise false.
     */
    @Override
    public boolean getResult() {
        return success;
    }

    /**
     * Processes the message in the outgoing message queue. Currently, the ClientCertificateMessageProcessor does not
     * implement this method.
     * 
     * @param proxy the outgoing message.
     */
    @Override
    public void doProcess(MessageProxy proxy) throws ProcessingException {
    }

    /**
     * Processes the message in the incoming message queue by importing the certificate it carries.
     * 
     * @param proxy the incoming message.
     */
    @Override
    public void doDeprocess(MessageProxy proxy) throws ProcessingException {
        try {
            importCertificate(proxy);
        } catch (Exception e) {
            // Every failure, including a FileException or a ProcessingException thrown inside,
            // arrives as the cause of a new ProcessingException with an empty message.
            throw new ProcessingException("", e);
        }
    }

    /**
     * Returns the text that describes the result of the processing operation.
     */
    @Override
    public String getText() {
        return resultText;
    }

    private void importCertificate(MessageProxy messageProxy) throws Exception {
        ByteArrayInputStream inStream = null;
        // Read before any work; it later decides whether a rejected certificate is thrown or
        // absorbed.
        int currentMode = MessageProcessor.getMode();
        CertificateFactory factory = null;
        Certificate certificate = null;
        String keyID = null;

        // The recipient mailbox selects the user profile whose pending key import this reply
        // belongs to.
        UserProfile userProfile = SystemProfile.getUserProfileByMailbox(messageProxy.getRecipient());

        String fileName = messageProxy.getFilename();
        // The markers are searched in the lowercased name; if both occur, the first test wins.
        String filePrefix = fileName.toLowerCase();
        if (filePrefix.indexOf(strings[10]) != -1) {
            keyID = new String(strings[1]);
        } else if (filePrefix.indexOf(strings[8]) != -1) {
            keyID = new String(strings[13]);
        }

        // Without a recognised name the import stops here, before the handler is touched.
        if (keyID == null)
            throw new FileException(strings[4]);

        ClientSecurityHandler handler = ClientSecurityHandler.getInstance();

        // Zero or negative size skips parsing: the pending import file is deleted and the message
        // fails.
        if (messageProxy.getContentSize() > 0) {
            factory = CertificateFactory.getInstance(strings[7], SecurityProvider.getProviderName());

            byte[] data = messageProxy.getContent();

            String input = new String(data);
            String openToken = strings[2];
            String closeToken = strings[11];

            int start = input.indexOf(openToken);
            int finish = input.indexOf(closeToken);

            // Only decode when both markers are present
            if ((start != -1) && (finish != -1)) {
                // Cutting starts strings[14].length() past the open marker's position and stops
                // before the close marker; with start 10 and a 5-character strings[14], the kept
                // text begins at index 15.
                input = input.substring(start + strings[14].length(), finish);

                data = Base64.decode(input.getBytes());
            }

            // When either marker is missing, data still holds the raw bytes, so the factory
            // receives the content unchanged.
            inStream = new ByteArrayInputStream(data);

            try {
                certificate = factory.generateCertificate(inStream);
                handler.handleKeyImportReply(userProfile, certificate, keyID);

                resultText = userProfile.getName() + strings[15] + keyID.toLowerCase() + strings[12];
                success = true;
            } catch (Exception e) {
                if (Debug.isDebugMode(this)) {
                    Debug.debug(userProfile.getName() + strings[3] + keyID.toLowerCase() + strings[9], e);
                }
                // Only a CertificateException counts as a rejected certificate; any other failure
                // is rethrown whatever the mode.
                if (e instanceof CertificateException) {
                    // Bad Certificate!
                    resultText = handler.handleKeyImportReplyRejection(userProfile, messageProxy, keyID);
                    // A nonzero mode rethrows, while mode 0 deletes the pending file and returns
                    // normally with success false.
                    if (currentMode != 0) {
                        throw new ProcessingException(strings[5], e);
                    } else {
                        handler.deletePendingKeyImportFile(userProfile, keyID);
                        success = false;
                    }
                } else {
                    throw new ProcessingException(strings[5], e);
                }
            }

            // Reached after an accepted import or an absorbed rejection in mode 0.
            inStream.close();
        } else {
            handler.deletePendingKeyImportFile(userProfile, keyID);
            throw new ProcessingException(strings[0]);
        }
    }

    /**
     * Not used by this processor.
     * 
     * @return always null.
     */
    @Override
    protected AcknowledgementProxy doCreateNegativeAcknowledgement(MessageProxy proxy, Exception e) {
        return null;
    }

    /**
     * Not used by this processor.
     * 
     * @return always null.
     */
    @Override
    protected AcknowledgementProxy doCreateAcknowledgement(MessageProxy proxy) {
        return null;
    }

    /**
     * Supplies no parameters: an empty panel, never reports a change, ignores input and returns an
     * empty array.
     */
    private static class ClientCertificateParameterEditor implements ParameterEditor {
        @Override
        public JComponent getUserInterface() {
            return new JPanel(new BorderLayout(5, 5));
        }

        @Override
        public boolean hasChanged() {
            return false;
        }

        @Override
        public void setParameters(String[] params) {
        }

        @Override
        public void clear() {
        }

        @Override
        public String[] getParameters() {
            return new String[0];
        }
    }

    /**
     * Creates the editor on the first call and returns that same instance afterwards, unless the
     * public field is reassigned.
     */
    public static ParameterEditor getParameterEditor() {
        if (parameterEditor == null) {
            parameterEditor = new ClientCertificateParameterEditor();
        }

        return parameterEditor;
    }

    static {
        // Decodes two length-prefixed segments of XOR-masked strings
        String[] decryptedStrings = new String[16];
        int index = 0;
        String buffer = "";
        int length = buffer.length();
        // value is the length of the next string to read; key is the XOR key for the current
        // segment.
        char value = 51;
        int key = 122;
        int offset = -1;
        boolean secondSegment = false;
        while (true) {
            offset++;
            // Takes value characters starting at offset; offset begins at -1 and is incremented
            // first, so the first string starts at index 0.
            char[] chars = buffer.substring(offset, offset + value).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask cycles through seven constants by position within the string, and each
                // character is XORed with key ^ mask.
                switch (pos % 7) {
                    case 0:
                        mask = 101;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 64;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);

            decryptedStrings[index++] = new String(chars).intern();
            // After a string of length value read from offset 0, offset becomes value; the
            // character there is the next string's length, and the next loop's increment steps
            // past it.
            if ((offset += value) < length) {
                value = buffer.charAt(offset);
            } else if (!secondSegment) {
                secondSegment = true;
                buffer = "";
                length = buffer.length();
                value = 40;
                key = 13;
                offset = -1;
            } else {
                // The end of the second segment ends the loop.
                break;
            }
        }
        // Assigned only after every entry has been filled.
        strings = decryptedStrings;
    }
}
