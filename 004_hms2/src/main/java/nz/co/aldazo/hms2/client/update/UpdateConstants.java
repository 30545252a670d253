package nz.co.aldazo.hms2.client.update;

/**
 * Values shared by the update classes.
 */
public class UpdateConstants
{
	public static boolean flag = false;

	public static boolean b = false;

	public static boolean controlFlag = false;

	public static boolean controlFlowFlag = false;

	/** The message processors an update may give a message spec. */
	public static final String[] AVAILABLE_MESSAGE_PROCESSORS = {
		"GenericMessageProcessor",
		"HL7MessageProcessor",
		"XMLMessageProcessor",
		"EmbeddedRecipientMessageProcessor",
		"EmbeddedPropertiesMessageProcessor",
		"SegmentMessageProcessor",
		"PITMessageProcessor",
		"message.DiabetesMessageProcessor"
	};
}
