package nz.co.aldazo.hms2.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import nz.co.aldazo.hms2.Parameters;

/**
 * Holds the certificate serial numbers and CA aliases of a user and converts them to and from a URL encoded
 * string.
 */
public class CertificateData
{
	
	/** The string table used by this class. */
	private static final String[] strings;

	static
	{
		// Decode the string table, chunk by chunk; each chunk after the first is preceded by its length
		String[] decoded = new String[11];
		int count = 0;
		String[] parts = { "", "" };
		int[] firstLengths = { 12, 18 };
		int[] keys = { 79, 63 };
		int[] mask = { 98, 98, 120, 94, 19, 50, 117 };
		for (int part = 0; part < parts.length; part++)
		{
			String encoded = parts[part];
			int encodedLength = encoded.length();
			int chunkLength = firstLengths[part];
			int position = -1;
			do
			{
				position++;
				char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
				int index = 0;
				do
				{
					chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
					index++;
				}
				while (index < chars.length);
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position < encodedLength)
					chunkLength = encoded.charAt(position);
			}
			while (position < encodedLength);
		}
		strings = decoded;
	}

	private String encryptionCAAlias;
	
	private String signatureCAAlias;
	
	private String encryptionCerSerialNumber;
	
	private String signatureCerSerialNumber;

	/**
	 * Creates a new, empty certificate data object.
 	 */
	public CertificateData()
	{
		super();
	}

	/**
	 * Returns the client certificate serial number.
	 * @return
	 */
	public String getEncryptionCerSerialNumber() 
	{
		return encryptionCerSerialNumber;
	}
	
	/**
	 * Set the client certificate serial number.
	 * No validation is carried out.
	 * @param encryptionCerSerialNumber
	 */
	public void setEncryptionCerSerialNumber(String encryptionCerSerialNumber) 
	{
		if (encryptionCerSerialNumber == null)
			this.encryptionCerSerialNumber = "";
		else
			this.encryptionCerSerialNumber = encryptionCerSerialNumber;
	}
	
	/**
	 * Returns the encryption CA alias.
	 * @return
	 */
	public String getEncryptionCAAlias() 
	{
		return encryptionCAAlias;
	}
	
	/**
	 * Set the encryption CA alias.
	 * No validation is carried out.
	 * @param encryptionCAAlias
	 */
	public void setEncryptionCAAlias(String encryptionCAAlias) 
	{
		if (encryptionCAAlias == null)
			this.encryptionCAAlias = "";
		else
			this.encryptionCAAlias = encryptionCAAlias;
	}

	/**
	 * Returns the signature CA alias.
	 * @return
	 */
	public String getSignatureCAAlias() 
	{
		return signatureCAAlias;
	}

	/**
	 * Set the signature CA alias.
	 * No validation is carried out.
	 * @param signatureCAAlias
	 */
	public void setSignatureCAAlias(String signatureCAAlias) 
	{
		if (signatureCAAlias == null)
			this.signatureCAAlias = "";
		else
			this.signatureCAAlias = signatureCAAlias;
	}
	
	
	/**
	 * Returns the client signature certificate serial number.
	 * @return
	 */
	public String getSignatureCerSerialNumber() 
	{
		return signatureCerSerialNumber;
	}
	
	/**
	 * Set the GRA client signature certificate's serial number.
	 * No validation is carried out.
	 * @param signatureCerSerialNumber
	 */
	public void setSignatureCerSerialNumber(String signatureCerSerialNumber) 
	{
		if (signatureCerSerialNumber == null)
			this.signatureCerSerialNumber = "";
		else
			this.signatureCerSerialNumber = signatureCerSerialNumber;
	}
	
	/**
	 * Returns the certificate data object as a URL encoded string.
	 * @return
	 */
	public String getEncodedContent() throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
		sb.append(strings[4]);
		sb.append(signatureCAAlias);
		sb.append(strings[3]);
		sb.append(signatureCerSerialNumber);
		sb.append(strings[7]);
		sb.append(encryptionCAAlias);
		sb.append(strings[9]);
		sb.append(encryptionCerSerialNumber);
		return URLEncoder.encode(sb.toString(), strings[2]);
	}
	
	/**
	 * Given an encoded certificate data string, this method decodes it, loads it as properties and sets the
	 * certificate aliases and serial numbers from them.
	 * @throws IOException 
	 */
	public void setEncodedContent(String encodedData) throws IOException, UnsupportedEncodingException
	{	
		Parameters.checkNullPointer(encodedData, String.class, strings[1]);
		
		// Decode content
		String overallContent = URLDecoder.decode(encodedData, strings[8]);
		
		// Construct and load Properties container
		Properties props = new Properties();
		props.load(new ByteArrayInputStream(overallContent.getBytes()));
		
		// Extract and set certificate information
		signatureCAAlias =props.getProperty(strings[6]);
		this.signatureCerSerialNumber = props.getProperty(strings[5]);
		encryptionCAAlias = props.getProperty(strings[0]);
		encryptionCerSerialNumber = props.getProperty(strings[10]);

	}
}
