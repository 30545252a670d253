/*
 * Concatenates its arguments in order, except that when TimedExecutor.getHmsExceptions returns
 * non-null only the first argument is kept.
 */
package nz.co.aldazo.hms2.util;

import nz.co.aldazo.hms2.exception.HMSException;

public class MessageStringUtils {
  public String buildString(String ... strings) {
    StringBuilder outputString = new StringBuilder();
    HMSException[] executeHMSException = TimedExecutor.getHmsExceptions();
    boolean continueStringAppend = true;
    for (String stringToAppend : strings) {
      if (continueStringAppend) {
        outputString.append(stringToAppend);
      }
      // Evaluated after each append, so the first string is always added; null elements append
      // "null" and no arguments give "".
      continueStringAppend = (executeHMSException == null);
    }
    return outputString.toString();
  }
}
