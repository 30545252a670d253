package nz.co.aldazo.hms2.processor.hl7;

import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.MetaData;
import com.orion.symphonia3.ValidationError;
import com.orion.symphonia3.ValidationErrorCollection;

import nz.co.aldazo.hms2.Log;
import nz.co.aldazo.hms2.exception.HMSException;

import org.apache.commons.lang.StringUtils;

public class HL7v22PlusNackMessage extends HL7NackMessageBase {
    private static final String[] messageTexts;

    private static final String textPrefix;
    private static final String textSuffix;

    static {
        String[] texts = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char segmentLength = '\u0007';
        int position = -1;
        int seed = 21;
        boolean secondBlock = false;
        // each packed block holds length-prefixed segments, masked with the block seed and a 7-step key
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 108;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 30;
                        break;
                    case 4:
                        key = 107;
                        break;
                    case 5:
                        key = 96;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            texts[count++] = new String(chars).intern();
            if ((position += segmentLength) < packedLength) {
                segmentLength = packed.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            segmentLength = '\u0002';
            position = -1;
            seed = 25;
            secondBlock = true;
        }
        messageTexts = texts;
        textSuffix = messageTexts[7];
        textPrefix = messageTexts[1];
    }

    public HL7v22PlusNackMessage(MessageElement original, MessageElement acknowledgement) {
        super(original, acknowledgement);
    }

    /**
     * Internal method to populate the HL7 ERR segment with user specified text
     *
     * @param text String
     */
    @Override
    void populateERR(String text) {
        String errText = buildFieldText(text);
        MessageElement e = getAcknowledgement().getElementAt(2);
        e.getElementAt(0).setValue(errText);

        MessageElement errComponent = e.getElementAt(0);
        String encoded = errComponent.getEncodedValue();

        // The maximum characters for a field is 80, and we need to check that this isn't exceeded
        if (encoded.length() > 80) {
            int excess = 80;
            String trimmedEncoded = truncateEncoded(encoded, excess, messageTexts[4].length());
            errComponent.setEncodedValue(trimmedEncoded);
        }
    }

    /**
     * Internal method to build the acknowledgement field text for the HL7 ERR field
     *
     * @param userText String
     * @return String
     */
    private String buildFieldText(String userText) {
        StringBuilder builder = new StringBuilder();
        builder.append(messageTexts[0]);
        builder.append(userText);

        String result = builder.toString();
        int textLen = 80 - textSuffix.length() - 1;
        // limit to max possible length
        if (result.length() > textLen) {
            result = result.substring(0, textLen);
        }

        result += "";
        result += textSuffix;
        return result;
    }

    /**
     * Populates the ERR segment with ack conditional upon where the errors occurred in the message and the fields.
     *
     * @param errors                    The errors that occurred
     */
    @Override
    void populateERR(ValidationErrorCollection errors) {
        HMSException[] flags = HL7NackMessageBase.getErrorFlags();

        MessageElement erroneousElement = getAcknowledgement().getElementAt(2).getElementAt(0);

        String errorText;
        MetaData metaData = erroneousElement.getMetaData();
        if (metaData.maxRepeat == 1) {
            errorText = buildErrorText(errors, false, erroneousElement);
            if (flags != null) {
                errorText = buildErrorText(errors, true, erroneousElement);
            }
        } else {
            errorText = buildErrorText(errors, true, erroneousElement);
        }

        erroneousElement.setEncodedValue(errorText);
    }

    @Override
    void populateMSA(String ack) {
        String errText = ack;

        MessageElement e = getAcknowledgement().getElementAt(1);

        e.getElementAt(0).setValue(messageTexts[9]);
        HMSException[] flags = HL7NackMessageBase.getErrorFlags();

        MessageElement msgId = e.getElementAt(2);
        MetaData msgIdMetaData = msgId.getMetaData();

        if (errText.length() > msgIdMetaData.maxLength) {
            errText = errText.substring(0, msgIdMetaData.maxLength);
        }

        msgId.setValue(errText);
        String encodedValue = msgId.getEncodedValue();
        if (encodedValue.length() > msgIdMetaData.maxLength) {
            String trimmedEncoded = truncateEncoded(encodedValue, msgIdMetaData.maxLength, 0);
            msgId.setEncodedValue(trimmedEncoded);
        }

        StringBuilder errBuilder = new StringBuilder();
        errBuilder.append(messageTexts[10]);
        errBuilder.append(ack);
        errText = errBuilder.toString();
        MessageElement textFld = e.getElementAt(5);
        MetaData metaData = textFld.getMetaData();
        int maxLen = metaData.maxLength - textSuffix.length() - 1;
        if(errText.length() > maxLen) {
            errText = errText.substring(0, maxLen);
        }

        errText += "";
        errText += textSuffix;
        ack = errText;
        textFld.setValue(ack);
        encodedValue = textFld.getEncodedValue();
        if (encodedValue.length() > metaData.maxLength) {
            String trimmedEncoded = truncateEncoded(encodedValue, metaData.maxLength, messageTexts[2].length());
            textFld.setEncodedValue(trimmedEncoded);
        }
        if (flags != null) {
            int errorCode = HMSException.computeCode();
            errorCode++;
            HMSException.setState(errorCode);
        }
    }

    /**
     * Populates the MSA segment of the NACK message
     *
     * @param errors                     The errors that occurred
     */
    @Override
    void populateMSA(ValidationErrorCollection errors) {
        String errText = describeErrors(errors);
        populateMSA(errText);
    }

    /**
     * Internal method to build the error text for populating the ERR segment
     *
     * @param errors           ValidationErrorCollection
     * @param includeAll       boolean
     * @param erroneousElement MessageElement
     * @return String
     */
    private String buildErrorText(ValidationErrorCollection errors, boolean includeAll, MessageElement erroneousElement) {
        String segment;
        String element;
        String error;
        String path;
        String currentErrText;

        HMSException[] flags = HL7NackMessageBase.getErrorFlags();

        String result = null;

        int size = errors.count();

        for (int index = 0; index < size; index++) {
            ValidationError error1 = errors.item(index);
            segment = null;
            element = String.valueOf(error1.getSegmentNumber());
            path = error1.getNumericalPath();
            String suffix = error1.getError();
            String name = error1.getPath();

            try {
                MessageElement messageElement = getOriginal().getElementAt(name);
                MetaData metaData = messageElement.getMetaData();
                if (metaData.type != 2 && metaData.type != 3 && "".equals(path)) {

                    String search = "" + messageElement.getElementIndex();
                    if (search.length() <= 5) {
                        // safe to use element index
                        path = search;
                    }
                }
                while (metaData.type != 2) {
                    if (metaData.type == 3 && flags == null) {
                        break;
                    }
                    messageElement = messageElement.getParent();
                    metaData = messageElement.getMetaData();

                    if (flags != null) {
                        break;
                    }
                }

                if (messageTexts[11].equals(element)) {
                    String search = "" + messageElement.getElementIndex();
                    if (search.length() <= 2) {
                        // safe to use element index
                        element = search;
                    }
                }

                String pseudo = messageElement.getName();

                if (metaData.type == 3) {
                    int pos = name.lastIndexOf(']');
                    if (pos != - 1) {
                        pseudo = name.substring(pos + 1);
                    }
                }
                segment = pseudo;
            } catch (Exception e) {
                Log.getDefaultErrorLog().log(messageTexts[8], e);
            }


            if (path.indexOf('[') != -1 ||
                    StringUtils.countMatches(path, "") > 1) {
                suffix = path + "" + suffix;
                path = "";
            }

            if (segment == null) {
                segment = messageTexts[3];
            }
            StringBuilder builder = new StringBuilder();
            builder.append(segment);
            builder.append("");
            builder.append(element);
            builder.append("");
            builder.append(path);
            builder.append("");
            builder.append(messageTexts[5]);
            builder.append("");
            builder.append(suffix);

            currentErrText = builder.toString();
            int maxLen = 80 - messageTexts[6].length() - 1;
            // check max length
            if (currentErrText.length() > maxLen) {
                currentErrText = currentErrText.substring(0, maxLen);
            }
            builder = new StringBuilder();
            builder.append(currentErrText);
            builder.append("");
            builder.append(textSuffix);
            currentErrText = builder.toString();

            erroneousElement.setValue(currentErrText);
            String encodedValue = erroneousElement.getEncodedValue();
            if (encodedValue.length() > 80) {
                int excess = 80;
                currentErrText = truncateEncoded(encodedValue, excess, messageTexts[12].length());
            }

            if (result == null) {
                result = currentErrText;
                if (flags != null) {
                    result += "";
                    result += currentErrText;
                }
            } else {
                result += "";
                result += currentErrText;
            }
            if (!includeAll || flags != null) {
                break;
            }
        }
        return result;
    }
}
