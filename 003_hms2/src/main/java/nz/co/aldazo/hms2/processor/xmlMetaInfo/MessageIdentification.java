package nz.co.aldazo.hms2.processor.xmlMetaInfo;

import org.dom4j.Element;

/**
 * The identification part of an XML message meta-information descriptor: the
 * root element and target namespace of the messages it describes, and whether
 * they are responses (else the message spec their responses use).
 * <pre>
 * &lt;MessageIdentification&gt;
 *   &lt;RootElement&gt;...&lt;/RootElement&gt;
 *   &lt;TargetNamespace&gt;...&lt;/TargetNamespace&gt;
 *   &lt;ResponseMessage&gt;true|false&lt;/ResponseMessage&gt;
 *   &lt;ResponseMessageSpec&gt;...&lt;/ResponseMessageSpec&gt;
 * &lt;/MessageIdentification&gt;
 * </pre>
 */
public class MessageIdentification
{
    /**
     * Each text field is null when its child element is absent, and is otherwise trimmed.
     */
    private final String rootElement;
    private final String targetNamespace;
    private final boolean responseMessage;
    private final String responseMessageSpec;

    public MessageIdentification(Element element)
    {
        rootElement = element.elementTextTrim("RootElement");
        targetNamespace = element.elementTextTrim("TargetNamespace");
        // A missing element, or any text but "true" in any case, gives false. So a descriptor
        // without ResponseMessage describes a request.
        responseMessage = Boolean.valueOf(element.elementTextTrim("ResponseMessage")).booleanValue();
        responseMessageSpec = element.elementTextTrim("ResponseMessageSpec");
    }

    public String getRootElement()
    {
        return rootElement;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    public boolean isResponseMessage()
    {
        return responseMessage;
    }

    public String getResponseMessageSpec()
    {
        return responseMessageSpec;
    }
}
