/*
 * Represents an acknowledgement as a MessageProxy with two extra values: an int acknowledgement
 * type and the digest of the payload being acknowledged. The copying constructor reads each
 * property of a source message through its getters and passes it to the matching inherited setter.
 * It then files the source's digest under originalPayloadDigest and sets the type to incoming
 * transport.
 */
package nz.co.aldazo.hms2.messaging;

public class AcknowledgementProxy extends MessageProxy
{
	private static final long serialVersionUID = -2726657581548840597L;
	
    private int acknowledgementType;
    private byte[] originalPayloadDigest;
    
    
    /**
     * Acknowledgement code strings offered as constants to callers; nothing in this class reads
     * them.
     */
    public final static String ACK_CODE_AA = "AA";
    public final static String ACK_CODE_AE = "";
    public final static String ACK_CODE_AR = "";

    /**
     * Leaves acknowledgementType at the int default 0, which equals ACK_TYPE_INCOMING_NACK, not
     * the incoming-transport type that the copying constructor picks.
     */
    public AcknowledgementProxy()
    {
        super();
    }

    
    
	/**
	 * @param messageProxy
	 */
	public AcknowledgementProxy(MessageProxy messageProxy)
	{
		// super() runs first so the setters below overwrite whatever the parent constructor set;
		// messageProxy must be non-null, since its getters are called directly.
		super();
		setAckPayload( messageProxy.isAckPayload() );
		setAcknowledgementEnabled( messageProxy.isAcknowledgementEnabled() );
		setAcknowledgementType(ACK_TYPE_INCOMING_TRANSPORT);  // defaults to incoming transport ack.
		setApplicationType( messageProxy.getApplicationType() );
		setBusinessTxId( messageProxy.getBusinessTxId() );
		setClearOriginalContent( messageProxy.getClearOriginalContent() );
		setCompressionEnabled( messageProxy.isCompressionEnabled() );
		setContentSize( messageProxy.getContentSize() );
		setCreationDateTime( messageProxy.getCreationDateTime() );
		setDeprocessedLevel( messageProxy.getDeprocessedLevel() );
        // The source's digest is stored as originalPayloadDigest; no line here passes it to an
        // inherited digest setter, so it stays apart from this proxy's own digest.
        setOriginalPayloadDigest( messageProxy.getDigest() );
		setEncryptionCertificate( messageProxy.getEncryptionCertificate() );
		setEncryptionEnabled( messageProxy.isEncryptionEnabled() );
		setEncryptionInterface( messageProxy.getEncryptionInterface() );
		setEncryptionType( messageProxy.getEncryptionType() );
		setExtMessageStructure( messageProxy.getExtMessageStructure() );
		setFilename( messageProxy.getFilename() );
		setGatewayLookupMailbox( messageProxy.getGatewayLookupMailbox() );
		setGatewayRouted( messageProxy.isGatewayRouted() );
		setIncomingArchiveUrl( messageProxy.getIncomingArchiveUrl() );
		setLoincCode( messageProxy.getLoincCode() );
		setMessageID( messageProxy.getMessageID() );
		setMessageType( messageProxy.getMessageType() );
		setMessagingInterface( messageProxy.getMessagingInterface() );
		setOriginalContent( messageProxy.getOriginalContent() );
		setOriginalContentHashed( messageProxy.isOriginalContentHashed() );
		setOtherInfo( messageProxy.getOtherInfo() );
		setOutgoingArchiveUrl( messageProxy.getOutgoingArchiveUrl() );
		setPayloadId( messageProxy.getPayloadId() );
		setProcessedLevel( messageProxy.getProcessedLevel() );
		setProcessingId( messageProxy.getProcessingId() );
		setRecipient( messageProxy.getRecipient() );
		setRecipientAddress( messageProxy.getRecipientAddress() );
		setRecipientAlias( messageProxy.getRecipientAlias() );
		setRecipientLookupMailbox( messageProxy.getRecipientLookupMailbox() );
		setResponseTo( messageProxy.getResponseTo() );
		setSealedSessionKey( messageProxy.getSealedSessionKey() );
		setSender( messageProxy.getSender() );
		setSenderAddress( messageProxy.getSenderAddress() );
		setSenderAlias( messageProxy.getSenderAlias() );
		setSenderClientVersion( messageProxy.getSenderClientVersion() );
		setSendingApplication( messageProxy.getSendingApplication() );
		setServiceCategory( messageProxy.getServiceCategory() );
		setSessionID( messageProxy.getSessionID() );
		setSignature( messageProxy.getSignature() );
		setSigner( messageProxy.getSigner() );
		setTimestamp( messageProxy.getTimestamp() );
		setUncompressedContentSize( messageProxy.getUncompressedContentSize() );
		setValidationEnabled( messageProxy.isValidationEnabled() );
	}
	
	public int getAcknowledgementType()
	{
		return acknowledgementType;
	}
	
	public void setAcknowledgementType(int acknowledgementType)
	{
		this.acknowledgementType = acknowledgementType;
	}
	
	/**
	 * Type codes kept in acknowledgementType; 0 is also the value a proxy built with the
	 * no-argument constructor starts with.
	 */
	final static public int ACK_TYPE_INCOMING_TRANSPORT = 1;
	final static public int ACK_TYPE_OUTGOING_NACK = 2;
	final static public int ACK_TYPE_INCOMING_NACK = 0;

	final public static String HMS_DOWNLOAD_SUCCESS = "HMS_DOWNLOAD_SUCCESS";
	
	/**
	 * Stores the array reference as given, so later changes the caller makes to that array show
	 * through getOriginalPayloadDigest; null is accepted.
	 */
	public void setOriginalPayloadDigest(byte[] payloadDigest)
	{
		this.originalPayloadDigest = payloadDigest;
		
	}

	public byte[] getOriginalPayloadDigest()
	{
		return originalPayloadDigest;
	}

}
