package nz.co.aldazo.hms2.processor;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.AcknowledgementProxy;
import nz.co.aldazo.hms2.messaging.MessageProxy;
import nz.co.aldazo.hms2.messaging.MessageSpec;

public class ClientCertificateMessageProcessor3 extends AdminMessageProcessor {
    public static ParameterEditor parameterEditor;

    public ClientCertificateMessageProcessor3(MessageSpec messageSpec) {
        super(messageSpec);
    }

    /**
     * Processes the message in the outgoing message queue. Currently, this processor does not implement this method.
     * 
     * @param proxy the outgoing message.
     */
    @Override
    public void doProcess(MessageProxy proxy) throws ProcessingException {
    }

    /**
     * Processes the message in the incoming message queue. Currently, this processor does not implement this method.
     * 
     * @param proxy the incoming message.
     */
    @Override
    public void doDeprocess(MessageProxy proxy) throws ProcessingException {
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

    public static ParameterEditor getParameterEditor() {
        if (parameterEditor == null) {
            parameterEditor = new ClientCertificateParameterEditor();
        }

        return parameterEditor;
    }
}
