/*
 * Builds an HL7 v2 MDM^T02 message from a CDA document: convert parses the XML, reads the document
 * and patient values by XPath, writes MSH, EVN, PID, TXA and OBX segments each ended by CR, and
 * replaces the content with them. Each value passes through field so its delimiters cannot split
 * fields.
 */
package nz.co.aldazo.hms2.processor;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.ProcessingException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

import org.w3c.dom.Document;

/**
 * Turns a received structured document (HL7 CDA) into an HL7 v2 MDM^T02 message:
 * the patient (PID), the document details (TXA) and the whole document, base64
 * encoded, as an encapsulated OBX.
 */
public class SMDCDA2HL7MDMConverter implements IConverter {

	private static final String SEGMENT_END = "\r";

	public void convert(UserProfile userProfile, MessageProxy proxy) throws ProcessingException {
		byte[] cda = proxy.getContent();
		String documentId;
		String title;
		String effectiveTime;
		String patientId;
		String family;
		String given;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing is on and any DOCTYPE is refused, so the document cannot declare
			// or pull in external entities.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(cda));
			XPath xpath = XPathFactory.newInstance().newXPath();
			// local-name() matches elements whatever their namespace, so no prefix binding is
			// needed; a missing node evaluates to an empty string rather than an exception.
			documentId = xpath.evaluate("/*[local-name()='ClinicalDocument']/*[local-name()='id']/@extension", document);
			title = xpath.evaluate("/*[local-name()='ClinicalDocument']/*[local-name()='title']", document).trim();
			effectiveTime = xpath.evaluate("/*[local-name()='ClinicalDocument']/*[local-name()='effectiveTime']/@value", document);
			String patientRole = "/*[local-name()='ClinicalDocument']/*[local-name()='recordTarget']/*[local-name()='patientRole']";
			patientId = xpath.evaluate(patientRole + "/*[local-name()='id']/@extension", document);
			family = xpath.evaluate(patientRole + "//*[local-name()='name']/*[local-name()='family']", document).trim();
			given = xpath.evaluate(patientRole + "//*[local-name()='name']/*[local-name()='given']", document).trim();
		} catch (Exception e) {
			throw new ProcessingException("The message is not a readable CDA document", e);
		}

		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		StringBuilder mdm = new StringBuilder();
		// The application fields stay empty; the proxy's sender and recipient fill MSH-4 and
		// MSH-6, and its message ID becomes the control ID in MSH-10.
		mdm.append("MSH|^~\\&||").append(field(proxy.getSender())).append("||").append(field(proxy.getRecipient()))
				.append('|').append(now).append("||MDM^T02|").append(field(proxy.getMessageID())).append("|P|2.4")
				.append(SEGMENT_END);
		mdm.append("EVN|T02|").append(now).append(SEGMENT_END);
		mdm.append("PID|1||").append(field(patientId)).append("||").append(field(family)).append('^')
				.append(field(given)).append(SEGMENT_END);
		mdm.append("TXA|1|").append(field(title)).append("|TX|").append(field(effectiveTime)).append("||||||||")
				.append(field(documentId)).append("|||||AU").append(SEGMENT_END);
		// The original bytes, not the parsed document, go base64 encoded into OBX-5, so the CDA
		// arrives unchanged; base64 has no HL7 delimiters and needs no escaping.
		mdm.append("OBX|1|ED|").append(field(title)).append("||^text^XML^Base64^")
				.append(Base64.getEncoder().encodeToString(cda)).append("||||||F").append(SEGMENT_END);
		proxy.setContent(mdm.toString().getBytes());
	}

	/** A value put in a field, with the HL7 delimiters in it escaped. */
	private static String field(String value) {
		if (value == null) {
			return "";
		}
		// The backslash is replaced first, because each later escape adds backslashes that must
		// stay as they are; e.g. A|B becomes A\F\B.
		return value.replace("\\", "\\E\\").replace("|", "\\F\\").replace("^", "\\S\\").replace("&", "\\T\\")
				.replace("~", "\\R\\").replace("\r", " ").replace("\n", " ");
	}
}
