package nz.co.aldazo.hms2.security;

import nz.co.aldazo.hms2.UserProfile;
import nz.co.aldazo.hms2.exception.HMSException;
import nz.co.aldazo.hms2.messaging.MessageProxy;

/**
 * Interface that defines base methods for a HMS encryption handler
 */
public interface IEncryptor {
	
    /**
     * Encrypts, signs, compresses and base64 encodes a message ready for transmission
     * This means the following actions on the message object:
     * 1. The message content in the msg object will be encrypted and signed
     * 2. The message content in the msg object will then be compressed and base 64 encoded
     * 3. The msg object content will be replaced with a compressed encrypted base64 String
     * @param msg message to process
     * @param user the user identity used to providing keystore information
     * @throws HMSException called methods throw an exception when fails
     */
    public void encrypt( MessageProxy msg, UserProfile user ) throws HMSException;

    /**
     * Decrypts, verifies, unzip a base64 encoded message
     * This means the following actions:
     * 1. The message type and direction will be determined from the root element of the message content
     * 2. The msg object will be populated with correct message type, direction and content
     * @param msg message to process
     * @param user the user identity used to providing keystore information
     * @throws HMSException called methods throw an exception when fails
     */
    public void decrypt( MessageProxy msg, UserProfile user ) throws HMSException;

    /**
     * Encrypts a message ready for transmission
     * This means the following actions on the message object:
     * 1. The message content in the msg object will be encrypted
     * 2. The msg object content will be replaced with a encrypted String
     * @param msg message to process
     * @param user the user identity used to providing keystore information
     * @throws HMSException called methods throw an exception when fails
     */
    public void encryptOnly( MessageProxy msg, UserProfile user ) throws HMSException;

    /**
     * Decrypts a message
     * This means the following actions:
     * 1. The msg object will be populated with correct message type, direction and content
     * @param msg message to process
     * @param user the user identity used to providing keystore information
     * @throws HMSException called methods throw an exception when fails
     */
    public void decryptOnly( MessageProxy msg, UserProfile user ) throws HMSException;

    /**
     * Signs and base64 encodes a message ready for transmission
     * The message contents can be retrieved using msg.getMessageContent
     * The signed content can be retrieved using msg.getOutgoingMessage()
     * @param msg
     *            The message to process
     * @param user the user identity used to providing keystore information
     * @throws HMSException called methods throw an exception when fails
     */
    public void signOnly( MessageProxy msg, UserProfile user ) throws HMSException;

    /**
     * Verifies a base64 encoded message
     * The method will assume that the message contents are correctly base64 encoded
     * The method will only verify the content and set the message direction and type as appropriate
     * The msg object will be populated accordingly so methods like getMessageType(), getMessageDirection()
     * and getMessageContent() will function correctly
     * @param msg the message to process
     * @param user the user identity used to providing keystore information
     * @throws HMSException called methods throw an exception when fails
     */
    public void verifySignatureOnly( MessageProxy msg, UserProfile user ) throws HMSException;

}
