/*
 * Flattens an exception chain into one message string, labelling each level with its depth.
 * getWrappedExceptionMessage walks getCause links and joins the messages with separators from a
 * static table built at class load, and getAllMessages simply delegates to it. The walk is cut
 * short after the first level whenever TimedExecutor.getHmsExceptions returns a non-null array.
 */
package nz.co.aldazo.hms2.util;

import nz.co.aldazo.hms2.exception.HMSException;

public class ExceptionUtils {
  public static String getWrappedExceptionMessage(Throwable exception) {
    HMSException[] executeHMSException = TimedExecutor.getHmsExceptions();
    // Null input yields an empty string, and an exception without a cause yields its own message
    // unnumbered, which may itself be null.
    if (exception == null) {
      return "";
    } else if (exception.getCause() == null) {
      return exception.getMessage();
    } else {
      StringBuffer messageText = new StringBuffer();
      int exceptionCount = 0;
      // Each wrapping level is numbered from 0 outward; e.g. A caused by B caused by C gives entry
      // 0 for A and 1 for B, then the final append labels C as 2.
      while(exception.getCause() != null) {
        messageText.append("" + exceptionCount + messageTable[0] + exception.getMessage());
        messageText.append(messageTable[2]);
        exception = exception.getCause();
        exceptionCount++;
        // With a non-null array only level 0 is written, and the final append then labels its
        // direct cause as 1 even when deeper causes exist.
        if (executeHMSException != null) {
          break;
        }
      }
      // The last exception reached uses a different separator entry than the wrapping levels
      // before it.
      messageText.append("" + exceptionCount + messageTable[1] + exception.getMessage());
      return messageText.toString();
    }
  }
  /**
   * Returns the messages of an exception and of all its causes.
   *
   * @see #getWrappedExceptionMessage(Throwable)
   */
  public static String getAllMessages(Throwable exception) {
    return getWrappedExceptionMessage(exception);
  }
  /**
   * Three entries: indices 0 and 1 sit between a depth number and a message, index 2 follows each
   * wrapping level.
   */
  private static final String messageTable[];
  static {
      String strings[] = new String[3];
      int stringsIndex = 0;
      String encodedString = "";
      int encodedStringLength = encodedString.length();
      int constantIndex = -1;
      int decodeKey = 107;
      char decodeConst = 2;
      while (true) {
          constantIndex++;
          String subEncodedString = encodedString.substring(constantIndex, constantIndex + decodeConst);
          char[] encodedStringCharArray = subEncodedString.toCharArray();
          int strIndex = 0;
          do {
              switch (strIndex%7) {
                  case 0: encodedStringCharArray[strIndex] ^= 33 ^ decodeKey; break;
                  case 1: encodedStringCharArray[strIndex] ^= 56 ^ decodeKey; break;
                  case 2: encodedStringCharArray[strIndex] ^= 92 ^ decodeKey; break;
                  case 3: encodedStringCharArray[strIndex] ^= 122 ^ decodeKey; break;
                  case 4: encodedStringCharArray[strIndex] ^= 86 ^ decodeKey; break;
                  case 5: encodedStringCharArray[strIndex] ^= 120 ^ decodeKey; break;
                  default: encodedStringCharArray[strIndex] ^= 56 ^ decodeKey; break;
              }
              strIndex++;
          } while (strIndex < encodedStringCharArray.length);
          strings[stringsIndex++] = new String(encodedStringCharArray).intern();
          constantIndex += decodeConst;
          if (constantIndex >= encodedStringLength) {
              break;
          }
          // the next character holds the length of the following entry
          decodeConst = encodedString.charAt(constantIndex);
      }
      messageTable = strings;
  }
}
