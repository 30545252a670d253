package nz.co.aldazo.hms2.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import nz.co.aldazo.hms2.Parameters;

public abstract class ConnectionMessage
{
	protected Type type;
	protected byte[] bytes;
	protected byte[] signature;
	protected byte[] signatureData;

	protected static final byte CONNECTED_MESSAGE							= (byte) 0x00;
	protected static final byte DISCONNECTED_MESSAGE						= (byte) 0x01;
	protected static final byte STILL_CONNECTED_MESSAGE					= (byte) 0x02;
	protected static final byte SENT_MESSAGE									= (byte) 0x03;
	protected static final byte RECEIVED_MESSAGE							= (byte) 0x04;
	protected static final byte DOWNLOAD_CONNECTED_MESSAGE				= (byte) 0x05;
	protected static final byte DOWNLOAD_DISCONNECTED_MESSAGE			= (byte) 0x06;
	protected static final byte DOWNLOAD_STILL_CONNECTED_MESSAGE		= (byte) 0x07;
	protected static final byte DOWNLOADED_MESSAGE							= (byte) 0x09;
	protected static final byte REQUEST_ALIAS_FILE_MESSAGE				= (byte) 0x0B;
	protected static final byte ACTIVATE_CERTIFICATE_MESSAGE				= (byte) 0x0C;
	protected static final byte CHECK_CURRENT_INSTALLATION_ID			= (byte) 0x0D;
	protected static final byte UPDATE_MESSAGE_RECEIVED_SESSIONID		= (byte) 0x0E;
	protected static final byte DISCONNECTED_WITH_CERTIFICATES_NOT_ACTIVATED_MESSAGE = (byte) 0x0F;
	protected static final byte LOOKUP_MAILBOX							= (byte) 0x10;
	protected static final byte SENT_MESSAGE_65								= (byte) 0x11;
	protected static final byte RECEIVED_MESSAGE_65							= (byte) 0x12;
	protected static final byte RECEIVE_LARGE_FILE							= (byte) 0x13;
	protected static final byte SENT_CURRENT_CERTIFICATES					= (byte) 0x14;
	protected static final byte REQUEST_USERDATA								= (byte) 0x15;
	protected static final byte DISCONNECTED_WITH_CONNECTION_ERROR		= (byte) 0x16;
	
	protected ConnectionMessage(Type v_type)
	{
		Parameters.checkNullPointer(v_type,Type.class,strings[1]);
		
		type = v_type;
	}
	
	protected ConnectionMessage(byte[] v_bytes)
	{
		Parameters.checkZeroLengthArray(v_bytes,byte[].class,strings[3]);
		
		bytes = v_bytes;
		
		setTypeByCode(v_bytes[0]);
	}
	
	protected ConnectionMessage(InputStream v_is) throws IOException
	{
		Parameters.checkZeroLengthArray(v_is,InputStream.class,strings[2]);
		
		setTypeByCode(new DataInputStream(v_is).readByte());
	}
	
	private void setTypeByCode(byte v_code)
	{
		if (v_code == CONNECTED_MESSAGE) type = Type.CONNECTED;
		else if (v_code == DISCONNECTED_MESSAGE) type = Type.DISCONNECTED;
		else if (v_code == STILL_CONNECTED_MESSAGE) type = Type.STILL_CONNECTED;
		else if (v_code == SENT_MESSAGE) type = Type.SENT;
		else if (v_code == SENT_MESSAGE_65) type = Type.SENT_65;
		else if (v_code == RECEIVED_MESSAGE) type = Type.RECEIVED;
		else if (v_code == RECEIVED_MESSAGE_65) type = Type.RECEIVED_65;
		else if (v_code == DOWNLOAD_CONNECTED_MESSAGE) type = Type.DOWNLOAD_CONNECTED;
		else if (v_code == DOWNLOAD_DISCONNECTED_MESSAGE) type = Type.DOWNLOAD_DISCONNECTED;
		else if (v_code == DOWNLOAD_STILL_CONNECTED_MESSAGE) type = Type.DOWNLOAD_STILL_CONNECTED;
		else if (v_code == DOWNLOADED_MESSAGE) type = Type.DOWNLOADED;
		else if (v_code == REQUEST_ALIAS_FILE_MESSAGE) type = Type.REQUEST_ALIAS;
		else if (v_code == ACTIVATE_CERTIFICATE_MESSAGE) type = Type.ACTIVATE_CERTIFICATE;
		else if (v_code == CHECK_CURRENT_INSTALLATION_ID) type = Type.CHECK_CURRENT_INSTALLATION_ID;
		else if (v_code == UPDATE_MESSAGE_RECEIVED_SESSIONID) type = Type.UPDATE_RECEIVED_SESSIONID;
		else if (v_code == DISCONNECTED_WITH_CERTIFICATES_NOT_ACTIVATED_MESSAGE) type = Type.DISCONNECTED_WITH_CERTIFICATES_NOT_ACTIVATED;
		else if (v_code == LOOKUP_MAILBOX) type = Type.LOOKUP_MAILBOX;
		else if (v_code == RECEIVE_LARGE_FILE) type = Type.RECEIVE_LARGE_FILE;
		else if (v_code == SENT_CURRENT_CERTIFICATES) type = Type.SENT_CURRENT_CERTIFICATES;
		else if (v_code == REQUEST_USERDATA) type = Type.REQUEST_USERDATA;
		else if (v_code == DISCONNECTED_WITH_CONNECTION_ERROR) type = Type.DISCONNECTED_WITH_CONNECTION_ERROR;
		else
		{
			throw new IllegalArgumentException(strings[0]+v_code);
		}
	}
	
	public Type getType()
	{
		return type;
	}

	public abstract byte[] getBytes() throws IOException;

	public void setSignature(byte[] v_signature)
	{
		signature = v_signature;
		
		bytes = null;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignatureData(byte[] v_signatureData)
	{
		signatureData = v_signatureData;
		
		bytes = null;
	}

	public byte[] getSignatureData()
	{
		return signatureData;
	}
	
	public final static class Type
	{
		private static final int[] XOR_TABLE = { 47, 110, 71, 89, 116, 40, 40 };
		
		private static final String[] strings = unpackStrings();
		
		public static final Type CONNECTED									= new Type(strings[1]);
		public static final Type DISCONNECTED								= new Type(strings[3]);
		public static final Type STILL_CONNECTED							= new Type(strings[13]);
		public static final Type DOWNLOAD_CONNECTED						= new Type(strings[0]);
		public static final Type DOWNLOAD_DISCONNECTED					= new Type(strings[7]);
		public static final Type DOWNLOAD_STILL_CONNECTED				= new Type(strings[10]);
		public static final Type SENT											= new Type(strings[20]);
		public static final Type SENT_65										= new Type(strings[11]);
		public static final Type RECEIVED									= new Type(strings[6]);
		public static final Type RECEIVED_65								= new Type(strings[12]);
		public static final Type DOWNLOADED									= new Type(strings[4]);
		public static final Type REQUEST_ALIAS								= new Type(strings[15]);
		public static final Type ACTIVATE_CERTIFICATE					= new Type(strings[8]);
		public static final Type CHECK_CURRENT_INSTALLATION_ID		= new Type(strings[9]);
		public static final Type UPDATE_RECEIVED_SESSIONID				= new Type(strings[2]);
		public static final Type LOOKUP_MAILBOX							= new Type(strings[16]);
		public static final Type DISCONNECTED_WITH_CERTIFICATES_NOT_ACTIVATED	= new Type(strings[14]);
		public static final Type RECEIVE_LARGE_FILE						= new Type(strings[17]);
		public static final Type SENT_CURRENT_CERTIFICATES				= new Type(strings[19]);
		public static final Type REQUEST_USERDATA							= new Type(strings[5]);
		public static final Type DISCONNECTED_WITH_CONNECTION_ERROR	= new Type(strings[18]);
		
		private String name;
		
		private Type(String v_name)
		{
			name = v_name;
		}
		
		public String toString()
		{
			return name;
		}
		
		// Strings are stored XOR-encoded as length-prefixed chunks in two packed literals
		private static String[] unpackStrings()
		{
			String[] v_result = new String[21];
			int v_count = 0;
			String[] v_packed = { "", "" };
			int[] v_firstLength = { '\u0012', '\u0019' };
			int[] v_key = { 127, 59 };
			
			for (int v_part = 0; v_part < v_packed.length; v_part++)
			{
				String v_data = v_packed[v_part];
				int v_length = v_firstLength[v_part];
				int v_pos = 0;
				
				while (true)
				{
					v_result[v_count++] = decode(v_data.substring(v_pos, v_pos + v_length), v_key[v_part]);
					v_pos += v_length;
					if (v_pos >= v_data.length()) break;
					v_length = v_data.charAt(v_pos);
					v_pos++;
				}
			}
			
			return v_result;
		}
		
		private static String decode(String v_chunk, int v_key)
		{
			char[] v_chars = v_chunk.toCharArray();
			int v_index = 0;
			
			do
			{
				v_chars[v_index] ^= v_key ^ XOR_TABLE[v_index % 7];
				v_index++;
			}
			while (v_index < v_chars.length);
			
			return new String(v_chars).intern();
		}
	}
	
	private static final int[] XOR_TABLE = { 90, 120, 25, 59, 30, 95, 40 };
	
	static private final String[] strings = unpackStrings();
	
	// Strings are stored XOR-encoded as length-prefixed chunks in two packed literals
	private static String[] unpackStrings()
	{
		String[] v_result = new String[4];
		int v_count = 0;
		String[] v_packed = { "", "" };
		int[] v_firstLength = { '!', '\u0002' };
		int[] v_key = { 80, 64 };
		
		for (int v_part = 0; v_part < v_packed.length; v_part++)
		{
			String v_data = v_packed[v_part];
			int v_length = v_firstLength[v_part];
			int v_pos = 0;
			
			while (true)
			{
				v_result[v_count++] = decode(v_data.substring(v_pos, v_pos + v_length), v_key[v_part]);
				v_pos += v_length;
				if (v_pos >= v_data.length()) break;
				v_length = v_data.charAt(v_pos);
				v_pos++;
			}
		}
		
		return v_result;
	}
	
	private static String decode(String v_chunk, int v_key)
	{
		char[] v_chars = v_chunk.toCharArray();
		int v_index = 0;
		
		do
		{
			v_chars[v_index] ^= v_key ^ XOR_TABLE[v_index % 7];
			v_index++;
		}
		while (v_index < v_chars.length);
		
		return new String(v_chars).intern();
	}
}
