/*
 * Encodes and decodes a connection notification as a compact binary record: a type code byte, two
 * length-prefixed signature arrays, a mailbox string and a version string, then fields that appear
 * only for certain message types. The byte-array constructor parses a record in the same order
 * that getBytes writes it, so both must change together when a field is added or moved. getBytes
 * caches its output in the inherited bytes field, and the setters that clear that field force a
 * fresh encoding. Error texts for missing mandatory fields are built once by the static
 * initializer and indexed from getBytes.
 */
package nz.co.aldazo.hms2.connection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A null field means absent: the parser turns empty strings into null, and the encoder turns null
 * back into an empty string for mailbox, version and several optional fields.
 */
public class Notification extends ConnectionMessage {

    /**
     * For CONNECTED notifications the wire value holds mailbox and country joined by a delimiter;
     * for other types it holds the mailbox alone.
     */
    private String mailbox;
    private String country;
    /**
     * Shares one wire string with sessionID, joined by the same delimiter used for mailbox and
     * country.
     */
    private String version;
    private String sessionID;
    private String aliasFileVersion;
    private String installationID;
    private String certificateSerialNumber;
    private String certificateIssuerDN;
    private String certificateType;
    private DownloadConnectionData downloadConnectionData;
    private MessageReceivedData messageReceivedData;
    private MessageData messageSentData;
    private CertificateData certificateData;
    private UserData userData;
    /**
     * These three counters are encoded only for SENT, RECEIVED, SENT_65 and RECEIVED_65; writeInt
     * and writeLong carry their full ranges, negatives included.
     */
    private int fileCount;
    private long byteCount;
    private long uncompressedByteCount;
    /**
     * Read and written for LOOKUP_MAILBOX, RECEIVE_LARGE_FILE and REQUEST_USERDATA.
     */
    private String lookupName;
    /**
     * Four texts, filled by the static initializer, used as IOException messages when getBytes
     * finds a mandatory ACTIVATE_CERTIFICATE or CHECK_CURRENT_INSTALLATION_ID field null.
     */
    private static final String[] errorMessages;

    /**
     * Builds an empty notification for sending; setters fill the fields, and the first getBytes
     * call encodes them.
     */
    public Notification(ConnectionMessage.Type type) {
        super(type);
    }

    /**
     * Parses a record laid out as getBytes writes it. The inherited type decides which optional
     * fields are read, not the leading byte, so data must match that type. A truncated buffer
     * surfaces as EOFException from the DataInputStream reads.
     */
    public Notification(byte[] data) throws IOException {
        super(data);
        Timer.getErrors();

        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

        // Skips the type code byte that getBytes writes first.
        dataInputStream.readByte();

        // A length of zero or less leaves signature unassigned. Comparing with available() rejects
        // a length larger than the remaining buffer before an array of that size is allocated.
        int signatureLength = dataInputStream.readInt();
        if (signatureLength > 0) {
            if (signatureLength > dataInputStream.available()) throw new EOFException();
            signature = new byte[signatureLength];
            dataInputStream.readFully(signature);
        }

        // signatureData uses the same length-prefixed form; the variable is reused for the second
        // length.
        signatureLength = dataInputStream.readInt();
        if (signatureLength > 0) {
            if (signatureLength > dataInputStream.available()) throw new EOFException();
            signatureData = new byte[signatureLength];
            dataInputStream.readFully(signatureData);
        }

        // readUTF reads a two-byte length followed by modified UTF-8; an empty value means no
        // mailbox and therefore no country.
        mailbox = dataInputStream.readUTF();
        if (mailbox.length() == 0) {
            mailbox = null;
            country = null;
        } else {
            // Only CONNECTED carries a country; for other types the whole string stays in mailbox
            // and country keeps its default of null.
            if (type == ConnectionMessage.Type.CONNECTED) {
                int delimiterIndex = mailbox.indexOf("");

                // Splits only when the delimiter exists and is not the final character, so a
                // trailing delimiter stays inside mailbox. Example: a delimiter at index 4 of a
                // 7-character value gives country from characters 5 to 6 and mailbox from 0 to 3.
                // A delimiter at index 0 leaves mailbox empty rather than null.
                if ((delimiterIndex != -1) && (delimiterIndex != mailbox.length() - 1)) {
                    country = mailbox.substring(delimiterIndex + 1, mailbox.length());
                    mailbox = mailbox.substring(0, delimiterIndex);
                } else {
                    country = null;
                }
            }
        }

        version = dataInputStream.readUTF();
        if (version.length() == 0) {
            version = null;
            sessionID = null;
        } else {
            int delimiterIndex = version.indexOf("");

            // Same split rule as for mailbox: sessionID is taken from after the delimiter unless
            // the delimiter is missing or is the last character.
            if ((delimiterIndex != -1) && (delimiterIndex != version.length() - 1)) {
                sessionID = version.substring(delimiterIndex + 1, version.length());
                version = version.substring(0, delimiterIndex);
            } else {
                sessionID = null;
            }
        }

        if (type == ConnectionMessage.Type.REQUEST_ALIAS) {
            aliasFileVersion = dataInputStream.readUTF();
            if (aliasFileVersion.length() == 0) {
                aliasFileVersion = null;
            }
        }

        // REQUEST_USERDATA reads its lookup name here, while getBytes writes it at the end. The
        // positions still agree because no other type-specific field is written for that type.
        if ((type == ConnectionMessage.Type.LOOKUP_MAILBOX) ||
            (type == ConnectionMessage.Type.RECEIVE_LARGE_FILE) ||
            (type == ConnectionMessage.Type.REQUEST_USERDATA)) {
            lookupName = dataInputStream.readUTF();
            if (lookupName.length() == 0) {
                lookupName = null;
            }
        }

        // The three certificate strings are read in the order type, issuer DN, serial number,
        // matching getBytes.
        if (type == ConnectionMessage.Type.ACTIVATE_CERTIFICATE) {
            certificateType = dataInputStream.readUTF();
            if (certificateType.length() == 0) {
                certificateType = null;
            }
            certificateIssuerDN = dataInputStream.readUTF();
            if (certificateIssuerDN.length() == 0) {
                certificateIssuerDN = null;
            }
            certificateSerialNumber = dataInputStream.readUTF();
            if (certificateSerialNumber.length() == 0) {
                certificateSerialNumber = null;
            }
        }

        // The certificate list arrives as one encoded string that is handed to CertificateData; an
        // empty string means none.
        if (type == ConnectionMessage.Type.SENT_CURRENT_CERTIFICATES) {
            String certificates = dataInputStream.readUTF();

            if (certificates.length() > 0) {
                certificateData = new CertificateData();
                certificateData.setEncodedContent(certificates);
            } else {
                certificateData = null;
            }
        }

        if (type == ConnectionMessage.Type.CHECK_CURRENT_INSTALLATION_ID) {
            installationID = dataInputStream.readUTF();
            if (installationID.length() == 0) {
                installationID = null;
            }
        }

        // An int file count and then two longs, 20 bytes in all.
        if ((type == ConnectionMessage.Type.SENT) ||
            (type == ConnectionMessage.Type.RECEIVED) ||
            (type == ConnectionMessage.Type.SENT_65) ||
            (type == ConnectionMessage.Type.RECEIVED_65)) {
            fileCount = dataInputStream.readInt();
            byteCount = dataInputStream.readLong();
            uncompressedByteCount = dataInputStream.readLong();
        }

        // The _65 variants add a message log after the counters. Sent logs go through
        // setEncodedContent and received logs through setContent, mirroring the getters getBytes
        // uses.
        if (type == ConnectionMessage.Type.SENT_65) {
            String messageLog = dataInputStream.readUTF();

            if (messageLog.length() > 0) {
                messageSentData = new MessageData();
                messageSentData.setEncodedContent(messageLog);
            } else {
                messageSentData = null;
            }
        } else if (type == ConnectionMessage.Type.RECEIVED_65) {
            String messageLog = dataInputStream.readUTF();

            if (messageLog.length() > 0) {
                messageReceivedData = new MessageReceivedData();
                messageReceivedData.setContent(messageLog);
            } else {
                messageReceivedData = null;
            }
        } else if (type == ConnectionMessage.Type.UPDATE_RECEIVED_SESSIONID) {
            // UPDATE_RECEIVED_SESSIONID always gets a MessageReceivedData, even when the string
            // read is empty.
            messageReceivedData = new MessageReceivedData();
            messageReceivedData.setContent(dataInputStream.readUTF());
        }

        if ((type == ConnectionMessage.Type.DOWNLOAD_CONNECTED) ||
            (type == ConnectionMessage.Type.DOWNLOAD_DISCONNECTED) ||
            (type == ConnectionMessage.Type.DOWNLOAD_STILL_CONNECTED)) {
            downloadConnectionData = new DownloadConnectionData();
            downloadConnectionData.setContent(dataInputStream.readUTF());
        } else if (type == ConnectionMessage.Type.DOWNLOADED) {
            // DOWNLOADED uses the FileDownloadData subtype, and getBytes casts back to it when
            // encoding.
            downloadConnectionData = new FileDownloadData();
            ((FileDownloadData) downloadConnectionData).setContent(dataInputStream.readUTF());
        }

        dataInputStream.close();

    }

    /**
     * Writes the fields in the order the byte-array constructor reads them and caches the result
     * in bytes. Later calls return that same array until a clearing setter runs, so a caller that
     * modifies the returned array also modifies the cache.
     */
    @Override
    public byte[] getBytes() throws IOException {
        Timer.getErrors();

        // A cached encoding is returned as is, without checking the current field values.
        if (bytes != null) return bytes;

        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);

        // Each code is the leading byte the constructor skips, so changing a value here changes
        // the wire format.
        if (type == ConnectionMessage.Type.CONNECTED) {
            dataOutputStream.writeByte(0);
        } else if (type == ConnectionMessage.Type.DISCONNECTED) {
            dataOutputStream.writeByte(1);
        } else if (type == ConnectionMessage.Type.STILL_CONNECTED) {
            dataOutputStream.writeByte(2);
        } else if (type == ConnectionMessage.Type.SENT) {
            dataOutputStream.writeByte(3);
        } else if (type == ConnectionMessage.Type.SENT_65) {
            dataOutputStream.writeByte(17);
        } else if (type == ConnectionMessage.Type.RECEIVED) {
            dataOutputStream.writeByte(4);
        } else if (type == ConnectionMessage.Type.RECEIVED_65) {
            dataOutputStream.writeByte(18);
        } else if (type == ConnectionMessage.Type.DOWNLOAD_CONNECTED) {
            dataOutputStream.writeByte(5);
        } else if (type == ConnectionMessage.Type.DOWNLOAD_DISCONNECTED) {
            dataOutputStream.writeByte(6);
        } else if (type == ConnectionMessage.Type.DOWNLOAD_STILL_CONNECTED) {
            dataOutputStream.writeByte(7);
        } else if (type == ConnectionMessage.Type.DOWNLOADED) {
            dataOutputStream.writeByte(9);
        } else if (type == ConnectionMessage.Type.REQUEST_ALIAS) {
            dataOutputStream.writeByte(11);
        } else if (type == ConnectionMessage.Type.ACTIVATE_CERTIFICATE) {
            dataOutputStream.writeByte(12);
        } else if (type == ConnectionMessage.Type.CHECK_CURRENT_INSTALLATION_ID) {
            dataOutputStream.writeByte(13);
        } else if (type == ConnectionMessage.Type.UPDATE_RECEIVED_SESSIONID) {
            dataOutputStream.writeByte(14);
        } else if (type == ConnectionMessage.Type.DISCONNECTED_WITH_CERTIFICATES_NOT_ACTIVATED) {
            dataOutputStream.writeByte(15);
        } else if (type == ConnectionMessage.Type.LOOKUP_MAILBOX) {
            dataOutputStream.writeByte(16);
        } else if (type == ConnectionMessage.Type.RECEIVE_LARGE_FILE) {
            dataOutputStream.writeByte(19);
        } else if (type == ConnectionMessage.Type.SENT_CURRENT_CERTIFICATES) {
            dataOutputStream.writeByte(20);
        } else if (type == ConnectionMessage.Type.REQUEST_USERDATA) {
            dataOutputStream.writeByte(21);
        } else if (type == ConnectionMessage.Type.DISCONNECTED_WITH_CONNECTION_ERROR) {
            dataOutputStream.writeByte(22);
        }

        // A null array is written as length 0, which the constructor reads back as absent.
        if (signature != null) {
            dataOutputStream.writeInt(signature.length);
            dataOutputStream.write(signature, 0, signature.length);
        } else {
            dataOutputStream.writeInt(0);
        }

        if (signatureData != null) {
            dataOutputStream.writeInt(signatureData.length);
            dataOutputStream.write(signatureData, 0, signatureData.length);
        } else {
            dataOutputStream.writeInt(0);
        }

        // The country is appended only for CONNECTED; a country set on any other type is not
        // encoded.
        if (mailbox == null) {
            dataOutputStream.writeUTF("");
        } else if ((type == ConnectionMessage.Type.CONNECTED) && (country != null)) {
            // writeUTF throws UTFDataFormatException if the joined string exceeds 65535 encoded
            // bytes.
            dataOutputStream.writeUTF(mailbox + "" + country);
        } else {
            dataOutputStream.writeUTF(mailbox);
        }

        // A null version drops sessionID as well, since both share this one string.
        if (version == null) {
            dataOutputStream.writeUTF("");
        } else if (sessionID == null) {
            dataOutputStream.writeUTF(version);
        } else {
            dataOutputStream.writeUTF(version + "" + sessionID);
        }

        if (type == ConnectionMessage.Type.REQUEST_ALIAS) {
            if (aliasFileVersion == null) {
                dataOutputStream.writeUTF("");
            } else {
                dataOutputStream.writeUTF(aliasFileVersion);
            }
        }

        if ((type == ConnectionMessage.Type.LOOKUP_MAILBOX) || (type == ConnectionMessage.Type.RECEIVE_LARGE_FILE)) {
            dataOutputStream.writeUTF(lookupName);
        }

        if (type == ConnectionMessage.Type.ACTIVATE_CERTIFICATE) {
            // Each certificate field is mandatory here. The first null one aborts encoding with
            // its message before bytes is assigned, so nothing is cached.
            if (certificateType == null) throw new IOException(errorMessages[3]);
            dataOutputStream.writeUTF(certificateType);

            if (certificateIssuerDN == null) throw new IOException(errorMessages[2]);
            dataOutputStream.writeUTF(certificateIssuerDN);

            if (certificateSerialNumber == null) throw new IOException(errorMessages[0]);
            dataOutputStream.writeUTF(certificateSerialNumber);
        }

        if (type == ConnectionMessage.Type.SENT_CURRENT_CERTIFICATES) {
            if (certificateData != null) {
                dataOutputStream.writeUTF(certificateData.getEncodedContent());
            } else {
                dataOutputStream.writeUTF("");
            }
        }

        if (type == ConnectionMessage.Type.CHECK_CURRENT_INSTALLATION_ID) {
            // installationID is likewise mandatory for this type.
            if (installationID == null) throw new IOException(errorMessages[1]);
            dataOutputStream.writeUTF(installationID);
        }

        if ((type == ConnectionMessage.Type.SENT) ||
            (type == ConnectionMessage.Type.RECEIVED) ||
            (type == ConnectionMessage.Type.SENT_65) ||
            (type == ConnectionMessage.Type.RECEIVED_65)) {
            dataOutputStream.writeInt(fileCount);
            dataOutputStream.writeLong(byteCount);
            dataOutputStream.writeLong(uncompressedByteCount);
        }

        if (type == ConnectionMessage.Type.SENT_65) {
            if (messageSentData != null) {
                dataOutputStream.writeUTF(messageSentData.getEncodedContent());
            } else {
                dataOutputStream.writeUTF("");
            }
        } else if (type == ConnectionMessage.Type.RECEIVED_65) {
            if (messageReceivedData != null) {
                dataOutputStream.writeUTF(messageReceivedData.getContent());
            } else {
                dataOutputStream.writeUTF("");
            }
        }

        // Requires messageReceivedData to be set, because it is dereferenced without a null check.
        if (type == ConnectionMessage.Type.UPDATE_RECEIVED_SESSIONID) {
            dataOutputStream.writeUTF(messageReceivedData.getContent());
        }

        // Requires downloadConnectionData to be set, and for DOWNLOADED to be a FileDownloadData
        // instance, or the cast fails.
        if ((type == ConnectionMessage.Type.DOWNLOAD_CONNECTED) ||
            (type == ConnectionMessage.Type.DOWNLOAD_DISCONNECTED) ||
            (type == ConnectionMessage.Type.DOWNLOAD_STILL_CONNECTED)) {
            dataOutputStream.writeUTF(downloadConnectionData.getContent());
        } else if (type == ConnectionMessage.Type.DOWNLOADED) {
            dataOutputStream.writeUTF(((FileDownloadData) downloadConnectionData).getContent());
        }

        // Written last; this matches the constructor's earlier read position, as noted there.
        if (type == ConnectionMessage.Type.REQUEST_USERDATA) {
            dataOutputStream.writeUTF(lookupName);
        }

        dataOutputStream.close();
        
        // Stored in the inherited field so that later calls skip encoding.
        bytes = byteOutputStream.toByteArray();

        return bytes;
    }

    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    public String getMailbox() {
        return mailbox;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Encoded only when version is non-null.
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setInstallationID(String installationID) {
        this.installationID = installationID;
    }

    public String getInstallationID() {
        return installationID;
    }

    public void setAliasFileVersion(String aliasFileVersion) {
        this.aliasFileVersion = aliasFileVersion;
        // Clearing bytes makes the next getBytes call encode again.
        bytes = null;
    }

    public String getAliasFileVersion() {
        return aliasFileVersion;
    }

    public String getLookupName() {
        return lookupName;
    }

    public void setLookupName(String lookupName) {
        this.lookupName = lookupName;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public void setCertificateSerialNumber(String certificateSerialNumber) {
        this.certificateSerialNumber = certificateSerialNumber;
        bytes = null;
    }

    public String getCertificateSerialNumber() {
        return certificateSerialNumber;
    }

    public void setCertificateIssuerDN(String certificateIssuerDN) {
        this.certificateIssuerDN = certificateIssuerDN;
        bytes = null;
    }

    public String getCertificateIssuerDN() {
        return certificateIssuerDN;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
        bytes = null;
    }

    public String getCertificateType() {
        return certificateType;
    }

    /**
     * Clearing bytes forces re-encoding for any type, although the counters are written only for
     * the SENT and RECEIVED families.
     */
    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
        bytes = null;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setByteCount(long byteCount) {
        this.byteCount = byteCount;
        bytes = null;
    }

    public long getByteCount() {
        return byteCount;
    }

    public void setUncompressedByteCount(long uncompressedByteCount) {
        this.uncompressedByteCount = uncompressedByteCount;
        bytes = null;
    }

    public long getUncompressedByteCount() {
        return uncompressedByteCount;
    }

    public void setDownloadConnectionData(DownloadConnectionData downloadConnectionData) {
        this.downloadConnectionData = downloadConnectionData;
    }

    public DownloadConnectionData getDownloadConnectionData() {
        return downloadConnectionData;
    }

    /**
     * Read by getBytes for RECEIVED_65 and UPDATE_RECEIVED_SESSIONID.
     */
    public void setMessageReceivedLogData(MessageReceivedData messageReceivedData) {
        this.messageReceivedData = messageReceivedData;
    }

    public MessageReceivedData getMessageReceivedData() {
        return messageReceivedData;
    }

    /**
     * Encoded only for SENT_65.
     */
    public void setMessageSentLogData(MessageData messageSentData) {
        this.messageSentData = messageSentData;
    }

    public MessageData getMessageSentData() {
        return messageSentData;
    }

    public void setCertificateData(CertificateData certificateData) {
        this.certificateData = certificateData;
    }

    public CertificateData getCertificateData() {
        return certificateData;
    }

    static {
        // Builds the four error messages from two encoded blocks. Each block is a run of segments,
        // and each segment after the first is preceded by a character whose code gives its length.
        // The first segment's length is set directly.
        String[] decodedStrings = new String[4];
        int stringCount = 0;
        String encodedStrings = "";
        int encodedLength = encodedStrings.length();
        char partLength = 59;  // ';'
        int position = -1;
        int keyBase = 10;
        boolean secondBlock = false;

        // The loop ends after the last segment of the second block; the array has room for four
        // decoded strings across both blocks.
        while (true) {
            position++;
            String encodedString = encodedStrings.substring(position, position + partLength);
            char[] chars = encodedString.toCharArray();
            int index = 0;

            // each character is masked with the block's key base and a seven-step key
            do {
                int key;

                switch (index % 7) {
                    case 0:
                        key = 115;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 88;
                        break;
                    case 4:
                        key = 33;
                        break;
                    case 5:
                        key = 6;
                        break;
                    default:
                        key = 68;
                        break;
                }

                // Each character is XORed with the block's key base combined with a key that
                // cycles through seven values by position.
                chars[index] = (char) (chars[index] ^ (keyBase ^ key));
                index++;
            } while (index < chars.length);

            // Interned and stored in the next slot, in the order the indices used by getBytes
            // expect.
            decodedStrings[stringCount++] = new String(chars).intern();

            // position now points at the next length character, or past the end of the block.
            position += partLength;
            if (position < encodedLength) {
                partLength = encodedStrings.charAt(position);
                continue;
            }

            if (secondBlock) {
                break;
            }

            // Switches to the second block with its own starting length and key base; the flag
            // stops the loop after that block.
            encodedStrings = "";
            encodedLength = encodedStrings.length();
            partLength = '8';
            position = -1;
            keyBase = 1;
            secondBlock = true;
        }

        // Assigned once here, so the messages are ready before any getBytes call.
        errorMessages = decodedStrings;
    }
}
