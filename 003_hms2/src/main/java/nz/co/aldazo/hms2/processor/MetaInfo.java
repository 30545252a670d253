package nz.co.aldazo.hms2.processor;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.exception.ZalnoRenAddressException;
import nz.co.aldazo.hms2.processor.xmlMetaInfo.MessageFields;
import nz.co.aldazo.hms2.processor.xmlMetaInfo.XMLMessageMetaInfoDescriptor;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.XPath;

/**
 * The header fields of an XML message, read from its document at the places its
 * meta-information descriptor names, and written back there by the update
 * methods. An address field is an element holding the namespace ID, universal ID
 * and universal ID type as child elements, or the address as its text.
 * <p>
 * Fields: a sending application, b sender, c receiving application, d recipient,
 * e creation date/time, f message ID, g message type (the root element), h
 * processing ID, i ID of the message responded to, j acknowledgement code, k
 * business transaction ID. A field the message doesn't have is null.
 */
public class MetaInfo {

	/**
	 * The prefix the descriptor paths use for the target namespace. find binds it only when a
	 * target namespace is set.
	 */
	private static final String PREFIX = "m";
	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Local time to the second, with no time zone and no fractions.
	 */
	private static final String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	public Name a;
	public Name b;
	public Name c;
	public Name d;
	public String e;
	public String f;
	public String g;
	public String h;
	public String i;
	public String j;
	public String k;

	private final Document document;
	private final MessageFields fields;
	private final String targetNamespace;

	/**
	 * @param descriptor the descriptor of the message type
	 * @param document the message
	 * @param addSchemaLocations true to name the schema of the target namespace on the root
	 *        element when the message names none
	 */
	public MetaInfo(XMLMessageMetaInfoDescriptor descriptor, Document document, boolean addSchemaLocations)
			throws ZalnoRenAddressException, ProcessingException {
		this.document = document;
		this.fields = descriptor.getMessageFields();
		this.targetNamespace = descriptor.getMessageIdentification().getTargetNamespace();

		Element root = document.getRootElement();
		// Added only on request, with a target namespace known and no xsi:schemaLocation on the
		// root yet, so an existing one is never replaced. For a root named Claim the value is
		// "<namespace> Claim.xsd".
		if (addSchemaLocations && StringUtils.isNotBlank(targetNamespace)
				&& root.attribute(new QName("schemaLocation", new Namespace("xsi", XSI_NAMESPACE))) == null) {
			root.addNamespace("xsi", XSI_NAMESPACE);
			root.addAttribute(new QName("schemaLocation", new Namespace("xsi", XSI_NAMESPACE)),
					targetNamespace + " " + root.getName() + ".xsd");
		}

		a = readName(fields.getSendingApplication());
		b = readName(fields.getSender());
		c = readName(fields.getReceivingApplication());
		d = readName(fields.getRecipient());
		e = readText(fields.getCreationDateTime());
		f = readText(fields.getMessageId());
		// The message type comes from the root element name, not from a descriptor path.
		g = root.getName();
		h = readText(fields.getProcessingId());
		i = readText(fields.getResponseToMessageId());
		j = readText(fields.getAcknowledgementCode());
		k = readText(fields.getBusinessTxId());
	}

	/**
	 * Returns null for a blank path (a field the descriptor leaves out), for no match, and for a
	 * match that is not an element, such as an attribute.
	 */
	private Element find(String path) {
		if (StringUtils.isBlank(path)) {
			return null;
		}
		XPath xpath = document.createXPath(path);
		if (StringUtils.isNotBlank(targetNamespace)) {
			xpath.setNamespaceURIs(Collections.singletonMap(PREFIX, targetNamespace));
		}
		Object node = xpath.selectSingleNode(document.getRootElement());
		return node instanceof Element ? (Element) node : null;
	}

	private Element require(String path, String field) throws ProcessingException {
		Element element = find(path);
		if (element == null) {
			throw new ProcessingException("The message has no " + field + " (" + path + ")");
		}
		return element;
	}

	private String readText(String path) {
		Element element = find(path);
		return element == null ? null : element.getTextTrim();
	}

	private Name readName(String path) throws ZalnoRenAddressException {
		Element element = find(path);
		if (element == null) {
			return null;
		}
		// With child elements, the first three are taken in order as namespace ID, universal ID
		// and universal ID type, whatever their names, and missing ones are null. Without
		// children, the text is the whole address, and blank text gives null.
		List parts = element.elements();
		if (parts.isEmpty()) {
			return StringUtils.isBlank(element.getTextTrim()) ? null : new Name(element.getTextTrim());
		}
		return new Name(partText(parts, 0), partText(parts, 1), partText(parts, 2));
	}

	private static String partText(List parts, int index) {
		return index < parts.size() ? ((Element) parts.get(index)).getTextTrim() : null;
	}

	private void writeText(String path, String field, String value) throws ProcessingException {
		// Null clears the element's text and leaves the element in place.
		require(path, field).setText(value == null ? "" : value);
	}

	/**
	 * @param required true when the message must have the field, false to skip a missing one
	 */
	private void writeName(String path, String field, Name name, boolean required) throws ProcessingException {
		// A missing required field throws. A missing optional one leaves the document unchanged.
		Element element = required ? require(path, field) : find(path);
		if (element == null) {
			return;
		}
		List parts = element.elements();
		// A text-only element gets the whole name; the components are not written.
		if (parts.isEmpty()) {
			element.setText(name.getName());
			return;
		}
		String[] values = {name.getNamespaceID(), name.getUniversalID(), name.getUniversalIDType()};
		// Writes as many components as there are child elements, at most three. Further children
		// keep their text, and a null component clears its child.
		for (int index = 0; index < parts.size() && index < values.length; index++) {
			((Element) parts.get(index)).setText(values[index] == null ? "" : values[index]);
		}
	}

	/** Replaces the namespace ID of the sender. */
	public void updateSender(String namespaceID) throws ProcessingException, ZalnoRenAddressException {
		// Keeps the universal ID and type already read and replaces only the namespace ID. Without
		// a current sender both are null.
		Name name = b == null ? new Name(namespaceID, null, null)
				: new Name(namespaceID, b.getUniversalID(), b.getUniversalIDType());
		updateSender(name, true);
	}

	public void updateSender(Name name, boolean required) throws ProcessingException {
		writeName(fields.getSender(), "sender", name, required);
		// Set even when an optional element was missing and nothing was written.
		b = name;
	}

	/** Replaces the namespace ID of the recipient. */
	public void updateRecipient(String namespaceID) throws ProcessingException, ZalnoRenAddressException {
		Name name = d == null ? new Name(namespaceID, null, null)
				: new Name(namespaceID, d.getUniversalID(), d.getUniversalIDType());
		updateRecipient(name, true);
	}

	public void updateRecipient(Name name, boolean required) throws ProcessingException {
		writeName(fields.getRecipient(), "recipient", name, required);
		d = name;
	}

	public void updateSendingApplication(Name name, boolean required) throws ProcessingException {
		writeName(fields.getSendingApplication(), "sending application", name, required);
		a = name;
	}

	public void updateReceivingApplication(Name name, boolean required) throws ProcessingException {
		writeName(fields.getReceivingApplication(), "receiving application", name, required);
		c = name;
	}

	/** Gives the message a new unique ID. */
	public void updateMessageId() throws ProcessingException {
		// A random UUID, 36 characters with hyphens.
		String id = UUID.randomUUID().toString();
		writeText(fields.getMessageId(), "message ID", id);
		f = id;
	}

	/** Sets the creation date/time to now. */
	public void updateCreationDateTime() throws ProcessingException {
		// A new formatter on each call, since SimpleDateFormat is not thread safe. It uses the
		// default time zone.
		String now = new SimpleDateFormat(DATETIME_PATTERN).format(new Date());
		writeText(fields.getCreationDateTime(), "creation date/time", now);
		e = now;
	}

	/**
	 * @param messageId the ID of the message responded to
	 * @param applicationType the application type of that message
	 */
	public void updateResponseToMessageId(String messageId, String applicationType) throws ProcessingException {
		// Checked before writing, so a blank ID never clears the field. applicationType only names
		// the message in the error.
		if (StringUtils.isBlank(messageId)) {
			throw new ProcessingException("No ID of the " + applicationType + " message responded to");
		}
		writeText(fields.getResponseToMessageId(), "ID of the message responded to", messageId);
		i = messageId;
	}

	public void updateProcessingId(String processingId) throws ProcessingException {
		writeText(fields.getProcessingId(), "processing ID", processingId);
		h = processingId;
	}

	public void updateBussinessTxId(String businessTxId) throws ProcessingException {
		writeText(fields.getBusinessTxId(), "business transaction ID", businessTxId);
		k = businessTxId;
	}

	public void updateErrorText(String errorText) throws ProcessingException {
		// No field of this object holds the error text; only the document changes.
		writeText(fields.getErrorText(), "error text", errorText);
	}

	/** @return the message as it stands now, UTF-8 encoded */
	public byte[] toXMLString() {
		// Includes every change the update methods made to the document.
		return document.asXML().getBytes(StandardCharsets.UTF_8);
	}
}
