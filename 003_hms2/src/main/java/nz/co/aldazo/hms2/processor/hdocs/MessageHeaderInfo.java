/*
 * Root JAXB element holding a message header, an optional acknowledgement and a type, plus a
 * static flag that the class initializer sets to true when the class loads.
 */
package nz.co.aldazo.hms2.processor.hdocs;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "messageHeader", "acknowledgement", "type" })
public class MessageHeaderInfo{
	@XmlElement(name = "MessageHeader")
	Header messageHeader;
	@XmlElement(name = "Acknowledgement")
	Acknowledgement acknowledgement;
	@XmlElement(name = "Type")
	Type type;

	// Read by MessageHeaderInfoUtil.fromMessageHeaderInfo. Once the class has loaded it stays true
	// unless setInitialized(false) is called.
	private static boolean initialized;

	static {
		if(MessageHeaderInfo.needsInitialization())
			MessageHeaderInfo.setInitialized(true);
	}

	public Type getType() {
		return type;
	}

	public Header getMessageHeader() {
		return messageHeader;
	}

	public Acknowledgement getAcknowledgement() {
		return acknowledgement;
	}

	public static void setInitialized(boolean initialized) {
		MessageHeaderInfo.initialized = initialized;
	}

	public static boolean getInitialized() {
		return initialized;
	}

	// True exactly while the static flag is false.
	public static boolean needsInitialization() {
		return !MessageHeaderInfo.getInitialized();
	}
}
