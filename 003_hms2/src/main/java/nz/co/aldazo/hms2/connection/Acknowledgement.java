/*
 * Encodes and decodes an acknowledgement message of the connection protocol. The layout is fixed:
 * a type code byte, a length-prefixed signature and signature data, one acknowledgement code byte,
 * a section that only certain message types carry, and a trailing UTF message. Both parsing
 * constructors hand the input to readBody, which must read fields in exactly the order getBytes
 * writes them. getBytes builds the encoding once and caches it in bytes; setMessage,
 * setAliasFileVersion and setAckType reset that cache so the next call rebuilds it. A static
 * string table supplies the placeholder alias version written on output and the default version
 * ignored on input.
 */
package nz.co.aldazo.hms2.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Acknowledgement extends ConnectionMessage
{
	/**
	 * Optional free text sent last; null and the empty string both travel as an empty UTF string
	 * and decode back to null.
	 */
	private String message;
    /**
     * Alias version and content are only encoded for REQUEST_ALIAS messages, and content only
     * follows a non-empty version.
     */
    private String aliasFileVersion;
    private byte[] aliasFileContent;
    
    /**
     * Compared by identity against the four AckType constants; on the wire it becomes one of the
     * byte codes below.
     */
    private AckType ackType;
    private String lookupMailbox;
    
    /**
     * Only encoded for RECEIVE_LARGE_FILE messages; for any other type it stays false after
     * decoding.
     */
    private boolean canReceiveLargeFile;
    
    /**
     * Only carried by REQUEST_USERDATA messages, as a length-prefixed block handed to UserData.
     */
    private UserData userData;
    
    /**
     * Wire values of the acknowledgement code byte; readBody maps any value other than the OKAY
     * and the two specific failure codes to FAIL.
     */
    private final static byte OKAY_CODE = (byte) 0b00000000;
    private final static byte FAIL_CODE = (byte) 0b00000001;
    private final static byte FAIL_SIGNATURE_NOT_VERIFIED_CODE = (byte) 0b00000010;
    private final static byte FAIL_CONNECTION_NOT_ESTABLISHED_CODE = (byte) 0b00000011;
    
    /**
     * Filled once by the static block; index 0 is the alias version written when none is set and
     * index 1 backs defaultAliasFileVersion.
     */
    private final static String[] STRING_TABLE;
    
    static
    {
        // decodes the XOR-masked string table; every entry after the first is preceded by its length
        String encoded = "";
        int encodedLength = encoded.length();
        String[] decoded = new String[ 2 ];
        int count = 0;
        // The first entry's length is fixed at 7 rather than read from the string.
        int entryLength = 7;
        // Starts at -1 because the loop pre-increments: the first entry starts at 0, and for each
        // later entry the increment steps over its length character.
        int position = -1;
        while ( true )
        {
            position++;
            char[] chars = encoded.substring( position, position + entryLength ).toCharArray();
            int index = 0;
            do
            {
                int mask;
                // The key cycles with period seven over the character's position within the entry
                // and is applied as 71 ^ mask, so position 0 of each cycle (mask 71) is left
                // unchanged.
                switch ( index % 7 )
                {
                    case 0:
                        mask = 71;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 84;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 14;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[ index ] = (char) ( chars[ index ] ^ ( 71 ^ mask ) );
                index++;
            }
            while ( index < chars.length );
            
            decoded[ count++ ] = new String( chars ).intern();
            position += entryLength;
            if ( position >= encodedLength )
                break;
            // The character after each entry is taken as a number giving the next entry's length;
            // the increment at the top of the loop then moves past it.
            entryLength = encoded.charAt( position );
        }
        STRING_TABLE = decoded;
    }
    
	public Acknowledgement( Type type ) {
		super( type );
	}
	
	public Acknowledgement( byte[] bytes ) throws IOException
	{
		super( bytes );
		
		DataInputStream dataInputStream = new DataInputStream( new ByteArrayInputStream( bytes ) );
		// The byte array starts with the type code; it is consumed so readBody begins at the
		// signature length.
		dataInputStream.readByte(); // skip over type
		
		readBody( dataInputStream );
        
		dataInputStream.close();
	}
	
	public Acknowledgement( InputStream inputStream ) throws IOException
	{
		super( inputStream );
		
		// No byte is skipped here, so readBody reads from wherever super(inputStream) left the
		// stream.
		readBody( new DataInputStream( inputStream ) );
	}
	
	private void readBody( DataInputStream inputStream ) throws IOException
	{
		int length;
		
		// A length of zero or less leaves the field unset, matching getBytes, which writes 0 for a
		// null array.
		length = inputStream.readInt();
		if ( length > 0 )
		{
			signature = readBytes( inputStream, length );
		}
		
		length = inputStream.readInt();
		if ( length > 0 )
		{
			signatureData = readBytes( inputStream, length );
		}
		
		// The byte is compared as a signed int; FAIL_CODE and any unknown value both fall through
		// to FAIL.
		int ackTypeCode = inputStream.readByte();
		if ( ackTypeCode == OKAY_CODE )
			this.ackType = AckType.OKAY;
		else if ( ackTypeCode == FAIL_SIGNATURE_NOT_VERIFIED_CODE )
			this.ackType = AckType.FAIL_SIGNATURE_NOT_VERIFIED;
		else if ( ackTypeCode == FAIL_CONNECTION_NOT_ESTABLISHED_CODE )
			this.ackType = AckType.FAIL_CONNECTION_NOT_ESTABLISHED;
		else
			this.ackType = AckType.FAIL;
			
		// Each type-specific section depends on a single type, so at most one is read, and only in
		// this fixed position between the code byte and the message.
		if ( type == ConnectionMessage.Type.REQUEST_ALIAS )
		{
			aliasFileVersion = inputStream.readUTF();
			
			// An empty version or one equal to the default is treated as no version, and then no
			// content length is read; getBytes writes content only after a non-empty version, so
			// both sides must keep this rule in step.
			if ( aliasFileVersion.length() == 0 )
            	aliasFileVersion = null;
			else if ( aliasFileVersion.equals( defaultAliasFileVersion ) )
				aliasFileVersion = null;
			
			if ( aliasFileVersion != null )
			{
	            length = inputStream.readInt();
	            if ( length > 0 )
	            {
	                aliasFileContent = readBytes( inputStream, length );
	            }
			}
		}
		
		if ( type == ConnectionMessage.Type.LOOKUP_MAILBOX )
		{
            lookupMailbox = inputStream.readUTF();
            // An empty mailbox decodes to null, the inverse of getBytes writing an empty string
            // for null.
            if ( lookupMailbox.length() == 0 )
            	lookupMailbox = null;
		}
		
		if ( type == ConnectionMessage.Type.RECEIVE_LARGE_FILE )
		{
            canReceiveLargeFile = inputStream.readBoolean();
		}
		
        if ( type == ConnectionMessage.Type.REQUEST_USERDATA )
        {
        	length = inputStream.readInt();
            if ( length > 0 )
            {
                // A zero length leaves userData null, so a UserData that encodes to no bytes reads
                // back as null.
                byte[] bytes = readBytes( inputStream, length );
                userData = new UserData( bytes );
            }
        }
		
		// The trailing message is always present on the wire, so this read must stay last.
		message = inputStream.readUTF();
		if ( message.length() == 0 )
			message = null;
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 8192, so a large declared length is not
	 * allocated up front and short reads are looped over; for example 20000 is taken as at most
	 * 8192, 8192 and 3616 bytes. A stream that ends early raises EOFException rather than yielding
	 * a partial array.
	 */
	private static byte[] readBytes( DataInputStream inputStream, int length ) throws IOException
	{
		byte[] chunk = new byte[ Math.min( length, 8192 ) ];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream( chunk.length );
		int remaining = length;
		while ( remaining > 0 )
		{
			int read = inputStream.read( chunk, 0, Math.min( remaining, chunk.length ) );
			if ( read < 0 )
				throw new EOFException();
			buffer.write( chunk, 0, read );
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	@Override
	public byte[] getBytes() throws IOException
	{
		// Returns the cached encoding when present; only a clearing setter forces a rebuild.
		if ( bytes == null )
		{
	        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );
            
            // The byte for each type is fixed here and does not follow declaration order, for
            // example SENT_65 is 0x11 while SENT is 0x03.
            if ( type == ConnectionMessage.Type.CONNECTED )
                dataOutputStream.writeByte( (byte) 0x00 );
            else if ( type == ConnectionMessage.Type.DISCONNECTED )
                dataOutputStream.writeByte( (byte) 0x01 );
            else if ( type == ConnectionMessage.Type.STILL_CONNECTED )
                dataOutputStream.writeByte( (byte) 0x02 );
            else if ( type == ConnectionMessage.Type.SENT )
                dataOutputStream.writeByte( (byte) 0x03 );
            else if ( type == ConnectionMessage.Type.SENT_65 )
                dataOutputStream.writeByte( (byte) 0x11 );
            else if ( type == ConnectionMessage.Type.RECEIVED )
                dataOutputStream.writeByte( (byte) 0x04 );
            else if ( type == ConnectionMessage.Type.RECEIVED_65 )
                dataOutputStream.writeByte( (byte) 0x12 );
            else if ( type == ConnectionMessage.Type.ACTIVATE_CERTIFICATE )
                dataOutputStream.writeByte( (byte) 0x0c );
            else if ( type == ConnectionMessage.Type.CHECK_CURRENT_INSTALLATION_ID )
                dataOutputStream.writeByte( (byte) 0x0d );
            else if ( type == ConnectionMessage.Type.UPDATE_RECEIVED_SESSIONID )
                dataOutputStream.writeByte( (byte) 0x0e );
            else if ( type == ConnectionMessage.Type.REQUEST_ALIAS )
                dataOutputStream.writeByte( (byte) 0x0b );
            else if ( type == ConnectionMessage.Type.DISCONNECTED_WITH_CERTIFICATES_NOT_ACTIVATED )
                dataOutputStream.writeByte( (byte) 0x0f );
            else if ( type == ConnectionMessage.Type.LOOKUP_MAILBOX )
                dataOutputStream.writeByte( (byte) 0x10 );
            else if ( type == ConnectionMessage.Type.RECEIVE_LARGE_FILE )
                dataOutputStream.writeByte( (byte) 0x13 );
			else if ( type == ConnectionMessage.Type.SENT_CURRENT_CERTIFICATES )
				dataOutputStream.writeByte( (byte) 0x14 );
            else if ( type == ConnectionMessage.Type.REQUEST_USERDATA )
                dataOutputStream.writeByte( (byte) 0x15 );
            else if ( type == ConnectionMessage.Type.DISCONNECTED_WITH_CONNECTION_ERROR )
                dataOutputStream.writeByte( (byte) 0x16 );
            else if ( type == ConnectionMessage.Type.DOWNLOAD_CONNECTED )
                dataOutputStream.writeByte( (byte) 0x05 );
            else if ( type == ConnectionMessage.Type.DOWNLOAD_STILL_CONNECTED )
                dataOutputStream.writeByte( (byte) 0x07 );
            else if ( type == ConnectionMessage.Type.DOWNLOAD_DISCONNECTED )
                dataOutputStream.writeByte( (byte) 0x06 );
            else if ( type == ConnectionMessage.Type.DOWNLOADED )
                dataOutputStream.writeByte( (byte) 0x09 );
            
            // A null array is written as length 0 with no bytes, which readBody reads back as
            // null.
            if ( signature != null )
            {
                dataOutputStream.writeInt( signature.length );
                dataOutputStream.write( signature, 0, signature.length );
            }
            else
                dataOutputStream.writeInt( 0 );
            
            if ( signatureData != null )
            {
                dataOutputStream.writeInt( signatureData.length );
                dataOutputStream.write( signatureData, 0, signatureData.length );
            }
            else
                dataOutputStream.writeInt( 0 );
			
			// A null or unrecognised ackType is written as FAIL_CODE.
			if ( ackType == AckType.OKAY )
				dataOutputStream.writeByte( OKAY_CODE );
			else if ( ackType == AckType.FAIL_SIGNATURE_NOT_VERIFIED )
				dataOutputStream.writeByte( FAIL_SIGNATURE_NOT_VERIFIED_CODE );
			else if ( ackType == AckType.FAIL_CONNECTION_NOT_ESTABLISHED )
				dataOutputStream.writeByte( FAIL_CONNECTION_NOT_ESTABLISHED_CODE );
			else
				dataOutputStream.writeByte( FAIL_CODE );
			
			if ( type == ConnectionMessage.Type.REQUEST_ALIAS )
			{
				// With no version, the placeholder STRING_TABLE[0] is written and no content
				// length follows; with a version, a content length (0 when content is null) always
				// follows.
				if ( aliasFileVersion == null || aliasFileVersion.equalsIgnoreCase( "" ) )
					dataOutputStream.writeUTF( STRING_TABLE[ 0 ] );
				else
				{
					dataOutputStream.writeUTF( aliasFileVersion );
				
			        if ( aliasFileContent != null )
			        {
			            dataOutputStream.writeInt( aliasFileContent.length );
			            dataOutputStream.write( aliasFileContent, 0, aliasFileContent.length );
			        }
			        else
			            dataOutputStream.writeInt( 0 );
				}
			}
			
			if ( type == ConnectionMessage.Type.LOOKUP_MAILBOX )
			{
                if ( lookupMailbox != null )
                	dataOutputStream.writeUTF( lookupMailbox );
                else
                	dataOutputStream.writeUTF( "" );
			}
			
			if ( type == ConnectionMessage.Type.RECEIVE_LARGE_FILE )
			{
				dataOutputStream.writeBoolean( canReceiveLargeFile );
			}
			
            if ( type == ConnectionMessage.Type.REQUEST_USERDATA )
            {
                if ( userData != null )
                {
                    // The length prefix is written even when zero, so the reader always finds an
                    // int here.
                    byte[] userDataBytes = userData.getBytes();
                    
                    dataOutputStream.writeInt( userDataBytes.length );
                    if ( userDataBytes.length > 0 )
                        dataOutputStream.write( userDataBytes, 0, userDataBytes.length );
                }
                else
                    dataOutputStream.writeInt( 0 );
            }
			
			if ( message == null ) // ensure we write something for reading without a message
				dataOutputStream.writeUTF( "" );
			else
				dataOutputStream.writeUTF( message );
				
	        // Closing flushes the DataOutputStream into the byte array before it is copied; the
	        // result stays cached until a clearing setter runs.
	        dataOutputStream.close();
			this.bytes = byteArrayOutputStream.toByteArray();
		}
		
		return bytes;
	}
	
	/**
	 * The four constants are told apart only by identity; their wire values are the byte codes
	 * declared above.
	 */
	public static final class AckType
	{
		public static final AckType OKAY = new AckType();
		public static final AckType FAIL = new AckType();
		public static final AckType FAIL_SIGNATURE_NOT_VERIFIED = new AckType();
		public static final AckType FAIL_CONNECTION_NOT_ESTABLISHED = new AckType();
	}
	
	/**
	 * Resets the cached encoding so the new message is included on the next getBytes.
	 */
	public void setMessage( String message )
	{
		this.message = message;
		bytes = null;
	}

	public String getMessage()
	{
		return message;
	}

    public void setAliasFileVersion( String aliasFileVersion )
    {
        this.aliasFileVersion = aliasFileVersion;
        bytes = null;
    }

    public String getAliasFileVersion()
    {
        return aliasFileVersion;
    }

    public byte[] getAliasFileContent()
    {
        return aliasFileContent;
    }

	public void setLookupMailbox( String lookupMailbox )
	{
		this.lookupMailbox = lookupMailbox;
	}

	public String getLookupMailbox()
	{
		return lookupMailbox;
	}
    
    public void setUserData( UserData userData )
    {
        this.userData = userData;
    }
    
    public UserData getUserData()
    {
        return userData;
    }
    
    public void setCanReceiveLargeFile( boolean canReceiveLargeFile )
    {
        this.canReceiveLargeFile = canReceiveLargeFile;
    }

    public boolean getCanReceiveLargeFile()
    {
        return canReceiveLargeFile;
    }

    public void setAliasFileContent( byte[] aliasFileContent )
    {
        this.aliasFileContent = aliasFileContent;
    }

    public void setAckType( AckType ackType )
    {
        this.ackType = ackType;
        bytes = null;
    }

    public AckType getAckType()
    {
        return ackType;
    }

    /**
     * Must stay after the static block: static initialisers run in text order, and STRING_TABLE is
     * only assigned once the block has run. readBody compares incoming alias versions against this
     * value.
     */
    private final static String defaultAliasFileVersion = STRING_TABLE[ 1 ];
}
